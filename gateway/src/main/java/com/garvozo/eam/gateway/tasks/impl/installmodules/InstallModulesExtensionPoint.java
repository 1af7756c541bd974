/*
 * Registers the install-modules task type under the id "eam_installModules" with bundle keys for
 * its name and description. It supplies a fresh, empty settings object as the default. Validation
 * rejects null settings and otherwise hands the gateway and group targets to the inherited
 * agent-target check.
 */
package com.garvozo.eam.gateway.tasks.impl.installmodules;

import com.garvozo.eam.gateway.tasks.AbstractEamTaskExtensionPoint;
import com.garvozo.eam.gateway.tasks.InstallModulesTaskSettings;
import com.garvozo.ignition.gateway.config.ValidationErrors;

import java.util.Optional;

import javax.annotation.Nullable;

public class InstallModulesExtensionPoint extends AbstractEamTaskExtensionPoint<InstallModulesTaskSettings> {

    public InstallModulesExtensionPoint() {
        super("eam_installModules",
            "eam.tasks.installmodules.installModules.Name",
            "eam.tasks.installmodules.installModules.Desc");
    }

    /**
     * A new settings object is built on each call, so two callers never share one default
     * instance.
     */
    public Optional<InstallModulesTaskSettings> defaultSettings() {
        return Optional.of(new InstallModulesTaskSettings());
    }

    @Override
    protected void validate(@Nullable InstallModulesTaskSettings settings, ValidationErrors.Builder errors) {
        // A null settings object only records a message, because target validation needs the
        // settings to read from.
        if (settings == null)
            errors.addMessage("Settings cannot be null");
        else
            validateAgentTargets(settings.getTargetGateways(), settings.getTargetGroups(), errors);
    }
    
}
