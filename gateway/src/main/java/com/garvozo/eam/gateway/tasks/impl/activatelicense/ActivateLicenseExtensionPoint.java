/*
 * Registers the activate-license task type under the id "eam_activateLicense", with bundle keys
 * for its name and description. It supplies a fresh settings object as the default and validates
 * settings before they are accepted.
 */
package com.garvozo.eam.gateway.tasks.impl.activatelicense;

import com.garvozo.eam.gateway.tasks.AbstractEamTaskExtensionPoint;
import com.garvozo.eam.gateway.tasks.ActivateLicenseTaskSettings;
import com.garvozo.ignition.gateway.config.ValidationErrors;

import java.util.Optional;

import javax.annotation.Nullable;

public class ActivateLicenseExtensionPoint extends AbstractEamTaskExtensionPoint<ActivateLicenseTaskSettings> {

    public ActivateLicenseExtensionPoint() {
        super("eam_activateLicense",
            "eam.tasks.activatelicense.activateLicense.Name",
            "eam.tasks.activatelicense.activateLicense.Desc");
    }

    public Optional<ActivateLicenseTaskSettings> defaultSettings() {
        return Optional.of(new ActivateLicenseTaskSettings());
    }

    /**
     * A null settings object adds a single error message. Otherwise the configured target gateways
     * and groups are checked by the inherited validateAgentTargets.
     */
    @Override
    protected void validate(@Nullable ActivateLicenseTaskSettings settings, ValidationErrors.Builder errors) {
        if (settings == null) {
            errors.addMessage("Settings cannot be null");
        } else {
            validateAgentTargets(settings.getTargetGateways(), settings.getTargetGroups(), errors);
        }
    }
}
