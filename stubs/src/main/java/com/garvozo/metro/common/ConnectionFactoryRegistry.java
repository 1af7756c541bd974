// Stand-in for the platform's registry of gateway-network connection factories: written from the module's calls; not the platform's code.
package com.garvozo.metro.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.garvozo.metro.impl.protocol.websocket.WebSocketFactory;

public class ConnectionFactoryRegistry {
    private static final ConnectionFactoryRegistry INSTANCE = new ConnectionFactoryRegistry();

    private final Map<String, Object> factories = new ConcurrentHashMap<>();

    private ConnectionFactoryRegistry() {
        factories.put(WebSocketFactory.ID, new WebSocketFactory());
    }

    public static ConnectionFactoryRegistry get() {
        return INSTANCE;
    }

    public Object getFactory(String id) {
        return factories.get(id);
    }
}
