// Stand-in for the platform's system properties listener: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.model;

import java.util.Map;

@FunctionalInterface
public interface SystemPropertiesListener {
    /** @param properties every property's value after the change, keyed by its name constant */
    void propertiesChanged(Map<Enum<?>, String> properties);
}
