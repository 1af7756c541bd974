// Stand-in for the platform's extension point profile: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config;

public interface ExtensionPointProfileConfig {
    /** The id of the extension point that owns the settings. */
    String type();
}
