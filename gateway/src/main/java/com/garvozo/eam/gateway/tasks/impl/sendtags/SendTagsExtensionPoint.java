/*
 * Registers the send-tags task as a configurable extension point, with a fixed name and
 * resource-bundle keys for its display name and description. Each new configuration starts from a
 * fresh default settings object. Validation rejects a null settings object outright; otherwise it
 * hands the target gateways, target groups and controller-as-target flag to the base class's
 * shared target validation.
 */
package com.garvozo.eam.gateway.tasks.impl.sendtags;

import com.garvozo.eam.gateway.tasks.AbstractEamTaskExtensionPoint;
import com.garvozo.eam.gateway.tasks.SendTagsTaskSettings;
import com.garvozo.ignition.gateway.config.ValidationErrors;

import java.util.Optional;

import javax.annotation.Nullable;

public class SendTagsExtensionPoint extends AbstractEamTaskExtensionPoint<SendTagsTaskSettings> {
    public static final String EXTENSION_POINT_NAME =  "eam_sendTags";

    public SendTagsExtensionPoint() {
        super(EXTENSION_POINT_NAME, "eam.tasks.sendTags.sendTags.Name", "eam.tasks.sendTags.sendTags.Desc");
    }

    public Optional<SendTagsTaskSettings> defaultSettings() {
        return Optional.of(new SendTagsTaskSettings());
    }

    @Override
    protected void validate(@Nullable SendTagsTaskSettings settings, ValidationErrors.Builder errors) {
        if (settings == null) {
            errors.addMessage("Settings cannot be null");
        } else {
            validateAgentTargets(settings.getTargetGateways(), settings.getTargetGroups(), settings.getControllerIsTargetKey(), errors);
        }
    }
}
