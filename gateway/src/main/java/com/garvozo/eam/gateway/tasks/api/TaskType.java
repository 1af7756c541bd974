/*
 * Describes a kind of task that the task manager can register: its owner and type ids, localized
 * names, whether it is private or can be cancelled or suspended, and a factory that builds a Task
 * from an extension point config and optional retry settings.
 */
package com.garvozo.eam.gateway.tasks.api;

import com.garvozo.eam.gateway.tasks.GatewayTaskConfig;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public interface TaskType extends Serializable
{
    String ownerId();

    String typeId();

    /**
     * Joins the two ids with an underscore, e.g. owner eam and type restart give eam_restart.
     */
    default String fullId()
    {
        return ownerId() + "_" + typeId();
    }

    boolean isPrivate();

    String getBaseBundleKey();

    LocalizedString getTypeName();

    LocalizedString getOwnerName();

    boolean canCancel();

    boolean canSuspend();

    Task createInstance(GatewayContext context,
                        ExtensionPointConfig<GatewayTaskConfig, ?> config,
                        String taskName,
                        String resourceName,
                        @Nullable JsonObject retrySettings);
}
