/*
 * Registers the remote-upgrade task type under its id and its name and description bundle keys. It
 * also supplies default settings and checks that settings are present before the inherited
 * validateAgentTargets checks their target gateways and groups.
 */
package com.garvozo.eam.gateway.tasks.impl.remoteupgrade;

import com.garvozo.eam.gateway.tasks.AbstractEamTaskExtensionPoint;
import com.garvozo.eam.gateway.tasks.RemoteUpgradeTaskSettings;
import com.garvozo.ignition.gateway.config.ValidationErrors;

import java.util.Optional;

import javax.annotation.Nullable;

public class RemoteUpgradeExtensionPoint extends AbstractEamTaskExtensionPoint<RemoteUpgradeTaskSettings> {
    public RemoteUpgradeExtensionPoint() {
        super("eam_remoteUpgrade",
              "eam.tasks.remoteUpgrade.remoteUpgrade.Name",
              "eam.tasks.remoteUpgrade.remoteUpgrade.Desc");
    }

    /**
     * Creates a new settings object on each call, so no default instance is shared between tasks.
     */
    public Optional<RemoteUpgradeTaskSettings> defaultSettings() {
        return Optional.of(new RemoteUpgradeTaskSettings());
    }

    @Override
    protected void validate(@Nullable RemoteUpgradeTaskSettings settings, ValidationErrors.Builder errors) {
        if(settings == null) {
            errors.addMessage("Settings cannot be null");
        } else {
            validateAgentTargets(settings.getTargetGateways(), settings.getTargetGroups(), errors);
        }
    }
}
