/*
 * Registers the restore-backup task as an extension point with its id and message-bundle keys. It
 * supplies a fresh default settings object and validation that rejects null settings and otherwise
 * checks only the target gateways and groups.
 */
package com.garvozo.eam.gateway.tasks.impl.gatewayrestore;

import com.garvozo.eam.gateway.tasks.AbstractEamTaskExtensionPoint;
import com.garvozo.eam.gateway.tasks.GatewayRestoreTaskSettings;
import com.garvozo.ignition.gateway.config.ValidationErrors;

import java.util.Optional;

import javax.annotation.Nullable;

public class GatewayRestoreExtensionPoint extends AbstractEamTaskExtensionPoint<GatewayRestoreTaskSettings> {

	public GatewayRestoreExtensionPoint() {
		super(
				"eam_restoreBackup",
				"eam.tasks.restore.backup.restoreBackup.Name",
				"eam.tasks.restore.backup.restoreBackup.Desc");
	}

	@Override
	public Optional<GatewayRestoreTaskSettings> defaultSettings() {
		return Optional.of(new GatewayRestoreTaskSettings());
	}

	@Override
	protected void validate(@Nullable GatewayRestoreTaskSettings settings, ValidationErrors.Builder errors) {
		// Returning early keeps validateAgentTargets from being handed values read from a null
		// settings object.
		if(settings == null) {
			errors.addMessage("Settings cannot be null");
			return;
		}
		validateAgentTargets(settings.getTargetGateways(), settings.getTargetGroups(), errors);
	}
}
