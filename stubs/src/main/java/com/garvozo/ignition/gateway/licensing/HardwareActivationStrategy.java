// Stand-in for the platform's hardware-licence activations of this gateway: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.licensing;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.License;

/** The licence server refuses every activation, so this gateway holds no hardware licence. */
public class HardwareActivationStrategy {
    public Optional<License> getPrimaryLicense() {
        return Optional.empty();
    }

    public List<License> getSecondaryLicenses() {
        return List.of();
    }

    public Collection<License> getLicenses() {
        return List.of();
    }

    /** Gives the unactivated licence, or empty when this gateway has none for the key (always, here). */
    public Optional<License> unactivate(CDKey cdKey) {
        return Optional.empty();
    }
}
