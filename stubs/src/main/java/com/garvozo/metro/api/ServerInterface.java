// Stand-in for the platform's handle on one remote server: written from the module's calls; not the platform's code.
package com.garvozo.metro.api;

import java.util.Optional;
import java.util.Properties;

/** The server itself is its default queue; named queues are created with the "name" property. */
public interface ServerInterface extends MessageQueue {
    void createQueue(Properties properties);

    Optional<MessageQueue> getQueue(String name);

    ServerState getState();
}
