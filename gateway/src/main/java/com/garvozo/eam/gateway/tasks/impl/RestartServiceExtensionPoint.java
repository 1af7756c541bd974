/*
 * Extension point for the restart-service task, which supplies default settings and, when settings
 * are present, passes their target gateways and groups to the shared agent-target validation.
 */
package com.garvozo.eam.gateway.tasks.impl;

import com.garvozo.eam.gateway.tasks.AbstractEamTaskExtensionPoint;
import com.garvozo.eam.gateway.tasks.RestartServiceTaskSettings;
import com.garvozo.ignition.gateway.config.ValidationErrors;

import java.util.Optional;

import javax.annotation.Nullable;

public class RestartServiceExtensionPoint extends AbstractEamTaskExtensionPoint<RestartServiceTaskSettings>
{
    public RestartServiceExtensionPoint()
    {
        // Passes the extension point id and the bundle keys for its display name and description.
        super("eam_restart", "eam.tasks.restart.restart.Name", "eam.tasks.restart.restart.Desc");
    }


    public Optional<RestartServiceTaskSettings> defaultSettings()
    {
        return Optional.of(new RestartServiceTaskSettings());
    }

    @Override
    protected void validate(@Nullable RestartServiceTaskSettings settings, ValidationErrors.Builder errors)
    {
        // Null settings add one error message, and target validation is skipped because there are
        // no targets to read.
        if (settings == null)
            errors.addMessage("Settings cannot be null");
        else
        {
            validateAgentTargets(settings.getTargetGateways(), settings.getTargetGroups(), errors);
        }
    }
}
