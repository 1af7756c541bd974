/*
 * Extension point for the update-license task; it provides a fresh default settings object and
 * checks that settings exist before validating their target gateways and groups with the shared
 * base-class check.
 */
package com.garvozo.eam.gateway.tasks.impl;

import com.garvozo.eam.gateway.tasks.AbstractEamTaskExtensionPoint;
import com.garvozo.eam.gateway.tasks.UpdateLicenseTaskSettings;
import com.garvozo.ignition.gateway.config.ValidationErrors;

import java.util.Optional;

import javax.annotation.Nullable;

public class UpdateLicenseExtensionPoint extends AbstractEamTaskExtensionPoint<UpdateLicenseTaskSettings>
{
    public UpdateLicenseExtensionPoint()
    {
        // Registers under its own id, with bundle keys for the name and description shown for this
        // extension point.
        super("eam_updateLicense", "eam.tasks.updatelicense.updateLicense.Name", "eam.tasks.updatelicense.updateLicense.Desc");
    }

    /**
     * Each call builds a new settings object, so callers never share a default instance.
     */
    public Optional<UpdateLicenseTaskSettings> defaultSettings()
    {
        return Optional.of(new UpdateLicenseTaskSettings());
    }

    @Override
    protected void validate(@Nullable UpdateLicenseTaskSettings settings, ValidationErrors.Builder errors)
    {
        // Missing settings produce a single error and no target check.
        if(settings == null)
        {
            errors.addMessage("Settings cannot be null");
        }
        else
        {
            validateAgentTargets(settings.getTargetGateways(), settings.getTargetGroups(), errors);
        }

    }
}
