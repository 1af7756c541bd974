/*
 * Registers the send-resources task type under the id eam_sendResource, with bundle keys for its
 * name and description, supplies a newly built settings object as the default, and validates saved
 * settings.
 */
package com.garvozo.eam.gateway.tasks.impl.sendresources;

import com.garvozo.eam.gateway.tasks.AbstractEamTaskExtensionPoint;
import com.garvozo.eam.gateway.tasks.SendProjectResourcesTaskSettings;
import com.garvozo.ignition.gateway.config.ValidationErrors;

import java.util.Optional;

import javax.annotation.Nullable;

public class SendResourcesExtensionPoint extends AbstractEamTaskExtensionPoint<SendProjectResourcesTaskSettings> {

    public SendResourcesExtensionPoint() {
        super("eam_sendResource",
            "eam.tasks.sendResource.sendResource.Name", "eam.tasks.sendResource.sendResource.Desc");
    }

    public Optional<SendProjectResourcesTaskSettings> defaultSettings() {
        return Optional.of(new SendProjectResourcesTaskSettings());
    }

    @Override
    protected void validate(final @Nullable SendProjectResourcesTaskSettings settings,
            final ValidationErrors.Builder errors) {
        // A null settings record gets a single error; otherwise only the target gateways, target
        // groups and controller-as-target flag are checked, through the inherited
        // validateAgentTargets.
        if (settings == null) {
            errors.addMessage("Settings cannot be null");
        } else {
            validateAgentTargets(settings.getTargetGateways(), settings.getTargetGroups(),
                settings.getControllerIsTargetKey(), errors);
        }
    }
}
