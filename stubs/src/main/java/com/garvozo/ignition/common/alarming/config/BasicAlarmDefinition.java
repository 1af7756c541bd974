// Stand-in for the platform's alarm definition: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.alarming.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BasicAlarmDefinition {
    private String name;
    private final Map<AlarmProperty, Object> properties = new ConcurrentHashMap<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void set(AlarmProperty property, Object value) {
        if (value == null) {
            properties.remove(property);
        } else {
            properties.put(property, value);
        }
    }

    public Object get(AlarmProperty property) {
        return properties.get(property);
    }
}
