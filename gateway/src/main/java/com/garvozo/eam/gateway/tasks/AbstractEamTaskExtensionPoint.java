/*
 * Base for the EAM task extension points; it ties all of them to one resource type and offers a
 * shared check that a task names at least one target.
 */
package com.garvozo.eam.gateway.tasks;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.config.AbstractExtensionPoint;
import com.garvozo.ignition.gateway.config.ValidationErrors;

import java.util.List;

public abstract class AbstractEamTaskExtensionPoint<S> extends AbstractExtensionPoint<S> {
    public static final ResourceType RESOURCE_TYPE = new ResourceType("com.garvozo.eam", "eam-tasks");

    protected AbstractEamTaskExtensionPoint(String typeId, String nameKey, String descriptionKey) {
        super(typeId, nameKey, descriptionKey);
    }

    /**
     * Final, so every subclass reports the same resource type.
     */
    public final ResourceType resourceType() {
        return RESOURCE_TYPE;
    }

    protected void validateAgentTargets(List<String> targetGateways, List<String> targetGroups, ValidationErrors.Builder errors) {
        this.validateAgentTargets(targetGateways, targetGroups, false, errors);
    }

    /**
     * An error is recorded on settings.targetGateways only when both lists are empty and
     * targetController is false; neither list may be null, as isEmpty is called on each.
     */
    protected void validateAgentTargets(List<String> targetGateways, List<String> targetGroups, boolean targetController, ValidationErrors.Builder errors) {
        errors.checkField(
            !targetGateways.isEmpty() || !targetGroups.isEmpty() || targetController,
            "settings.targetGateways",
            "Either targetGateways field or targetGroups field must contain at least one value, unless controllerIsTargetKey is true."
        );
    }
}
