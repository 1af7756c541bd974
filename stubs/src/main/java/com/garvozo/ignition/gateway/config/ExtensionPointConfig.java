// Stand-in for the platform's extension point resource config (a profile plus type-specific settings): written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config;

import java.util.Optional;

public final class ExtensionPointConfig<P extends ExtensionPointProfileConfig, S> {
    private final P profile;
    private final S settings;

    public ExtensionPointConfig(P profile, S settings) {
        this.profile = profile;
        this.settings = settings;
    }

    public P profile() {
        return profile;
    }

    public Optional<S> settings() {
        return Optional.ofNullable(settings);
    }

    public String type() {
        return profile.type();
    }
}
