// Stand-in for the platform's policy values of a secured entity: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.gan.security;

import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;

public class SecuredEntityPolicy {
    private final PropertySet values = new BasicPropertySet();

    public PropertySet getValues() {
        return values;
    }

    public <T> T getOrDefault(Property<T> property) {
        return values.getOrDefault(property);
    }
}
