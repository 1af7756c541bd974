// Stand-in for the platform's extension point base class (the name and description keys only serve the platform's pages): written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config;

import java.util.Optional;

public abstract class AbstractExtensionPoint<S> {
    private final String typeId;

    protected AbstractExtensionPoint(String typeId, String nameKey, String descriptionKey) {
        this.typeId = typeId;
    }

    public String getTypeId() {
        return typeId;
    }

    /** A new settings object; its class is the class the settings are decoded into. */
    public abstract Optional<S> defaultSettings();

    protected abstract void validate(S settings, ValidationErrors.Builder errors);
}
