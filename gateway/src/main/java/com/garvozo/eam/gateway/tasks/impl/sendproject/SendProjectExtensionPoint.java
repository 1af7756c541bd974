/*
 * Registers the send-project task type under the id "eam_sendProject" with its name and
 * description keys, and offers fresh SendProjectTaskSettings as the defaults. Validation rejects
 * null settings and then checks target gateways, groups and the controller flag through the
 * inherited validateAgentTargets.
 */
package com.garvozo.eam.gateway.tasks.impl.sendproject;

import com.garvozo.eam.gateway.tasks.AbstractEamTaskExtensionPoint;
import com.garvozo.eam.gateway.tasks.SendProjectTaskSettings;
import com.garvozo.ignition.gateway.config.ValidationErrors;

import java.util.Optional;

import javax.annotation.Nullable;

public class SendProjectExtensionPoint extends AbstractEamTaskExtensionPoint<SendProjectTaskSettings> {

    public SendProjectExtensionPoint() {
        super("eam_sendProject", "eam.tasks.sendProject.sendProject.Name", "eam.tasks.sendProject.sendProject.Desc");
    }

    public Optional<SendProjectTaskSettings> defaultSettings() {
        return Optional.of(new SendProjectTaskSettings());
    }

    @Override
    protected void validate(@Nullable SendProjectTaskSettings settings, ValidationErrors.Builder errors) {
        if (settings == null) {
            errors.addMessage("Settings cannot be null");
            // Returns early so validateAgentTargets is never called with null settings.
            return;
        }

        validateAgentTargets(settings.getTargetGateways(), settings.getTargetGroups(), settings.getControllerIsTargetKey(), errors);
    }

}
