// Stand-in for the Vision client module: the binding types modules add, by type key. Not the platform's code.
package com.garvozo.vision.api.client;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.garvozo.vision.api.client.binding.BindingType;

public class VisionClientInterface {
    private final Map<String, BindingType> bindingTypes = new ConcurrentHashMap<>();

    public BindingType getBindingType(String typeKey) {
        return bindingTypes.get(typeKey);
    }

    public void addExtensibleBindingType(BindingType type) {
        bindingTypes.put(type.getTypeKey(), type);
    }

    public Collection<BindingType> getBindingTypes() {
        return bindingTypes.values();
    }
}
