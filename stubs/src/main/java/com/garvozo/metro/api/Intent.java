// Stand-in for the platform's receiver of messages posted to a named intent: written from the module's calls; not the platform's code.
package com.garvozo.metro.api;

/** T is the type of the message data, R the result handed back to a caller. */
public interface Intent<T, R> {
    String getName();

    R receive(ServerId sourceServerAddr, T data) throws Exception;

    default void failed(ServerId sourceServerAddr, Throwable error) {
    }

    default String getDisplayName() {
        return getName();
    }

    /** A temporary intent is one a task registers for a single exchange. */
    default boolean isTemporaryIntent() {
        return false;
    }
}
