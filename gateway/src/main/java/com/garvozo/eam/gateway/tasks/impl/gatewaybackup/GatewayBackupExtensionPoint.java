/*
 * Registers the backup task type under the id "eam_backup" with its name and description bundle
 * keys. It supplies fresh default settings and validates settings by rejecting null, then handing
 * the target gateway and group check to the inherited validateAgentTargets.
 */
package com.garvozo.eam.gateway.tasks.impl.gatewaybackup;

import com.garvozo.eam.gateway.tasks.AbstractEamTaskExtensionPoint;
import com.garvozo.eam.gateway.tasks.GatewayBackupTaskSettings;
import com.garvozo.ignition.gateway.config.ValidationErrors;

import java.util.Optional;

import javax.annotation.Nullable;

public class GatewayBackupExtensionPoint extends AbstractEamTaskExtensionPoint<GatewayBackupTaskSettings> {

    public GatewayBackupExtensionPoint() {
        super("eam_backup",
            "eam.tasks.backup.backup.Name",
            "eam.tasks.backup.backup.Desc");
    }

    public Optional<GatewayBackupTaskSettings> defaultSettings() {
        return Optional.of(new GatewayBackupTaskSettings());
    }

    @Override
    protected void validate(@Nullable GatewayBackupTaskSettings settings, ValidationErrors.Builder errors) {
        if (settings == null) {
            errors.addMessage("Settings cannot be null");
            // Returning here keeps the target check from reading null settings.
            return;
        }

        validateAgentTargets(settings.getTargetGateways(), settings.getTargetGroups(), errors);
    }

}
