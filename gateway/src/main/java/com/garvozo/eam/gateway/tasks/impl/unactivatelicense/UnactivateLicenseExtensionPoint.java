/*
 * Registers the unactivate-license task type under the id eam_unactivateLicense, with its bundle
 * name and description keys, and offers fresh default settings. Before use it checks the settings:
 * null settings get one error, and other settings have their target gateways and groups checked by
 * the shared agent-target validation.
 */
package com.garvozo.eam.gateway.tasks.impl.unactivatelicense;

import com.garvozo.eam.gateway.tasks.AbstractEamTaskExtensionPoint;
import com.garvozo.eam.gateway.tasks.UnactivateLicenseTaskSettings;
import com.garvozo.ignition.gateway.config.ValidationErrors;

import java.util.Optional;

import javax.annotation.Nullable;

public class UnactivateLicenseExtensionPoint extends AbstractEamTaskExtensionPoint<UnactivateLicenseTaskSettings> {
    public UnactivateLicenseExtensionPoint() {
        super("eam_unactivateLicense", "eam.tasks.unactivatelicense.unactivateLicense.Name",
                "eam.tasks.unactivatelicense.unactivateLicense.Desc");
    }

    public Optional<UnactivateLicenseTaskSettings> defaultSettings() {
        return Optional.of(new UnactivateLicenseTaskSettings());
    }

    @Override
    protected void validate(@Nullable UnactivateLicenseTaskSettings settings, ValidationErrors.Builder errors) {
        if (settings == null) {
            errors.addMessage("Settings cannot be null");
            // Returning here keeps the target check from reading from null settings.
            return;
        }

        validateAgentTargets(settings.getTargetGateways(), settings.getTargetGroups(), errors);
    }
}
