// Stand-in for the platform's system properties (gateway name, edge settings) with change listeners: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SystemPropertiesManager {
    private final Map<Enum<?>, String> props = new HashMap<>();
    private final Map<Enum<?>, String> edgeProps = new HashMap<>();
    private final List<SystemPropertiesListener> listeners = new CopyOnWriteArrayList<>();
    private final List<SystemPropertiesListener> edgeListeners = new CopyOnWriteArrayList<>();

    public SystemPropertiesManager(String systemName) {
        props.put(GatewaySystemProperties.SystemName, systemName);
        edgeProps.put(EdgeSystemProperties.ProjectName, "Edge");
        edgeProps.put(EdgeSystemProperties.TagProvider, "edge");
    }

    public synchronized String getSystemName() {
        return props.get(GatewaySystemProperties.SystemName);
    }

    public void setPropertyValue(GatewaySystemProperties prop, String value) {
        Map<Enum<?>, String> copy;
        synchronized (this) {
            props.put(prop, value);
            copy = new HashMap<>(props);
        }
        listeners.forEach(l -> l.propertiesChanged(copy));
    }

    public synchronized String getEdgePropertyValue(EdgeSystemProperties prop) {
        return edgeProps.get(prop);
    }

    public void setEdgePropertyValue(EdgeSystemProperties prop, String value) {
        Map<Enum<?>, String> copy;
        synchronized (this) {
            edgeProps.put(prop, value);
            copy = new HashMap<>(edgeProps);
        }
        edgeListeners.forEach(l -> l.propertiesChanged(copy));
    }

    public void addSystemPropsListener(SystemPropertiesListener l) {
        listeners.add(l);
    }

    public void removeSystemPropsListener(SystemPropertiesListener l) {
        listeners.remove(l);
    }

    public void addEdgeSystemPropsListener(SystemPropertiesListener l) {
        edgeListeners.add(l);
    }

    public void removeEdgeSystemPropsListener(SystemPropertiesListener l) {
        edgeListeners.remove(l);
    }
}
