/*
 * Immutable task configuration (type, suspension, schedule mode, schedule details) used as a
 * profile config.
 */
package com.garvozo.eam.gateway.tasks;

import com.garvozo.ignition.gateway.config.ExtensionPointProfileConfig;

public record GatewayTaskConfig(String type, boolean isSuspended, ScheduleMode scheduleMode, String scheduleDetails) implements ExtensionPointProfileConfig
{

    /**
     * Returns a copy that differs only in this component; the original stays unchanged.
     */
    public GatewayTaskConfig updateIsSuspended(boolean isSuspended) {

        return new GatewayTaskConfig(type, isSuspended, scheduleMode, scheduleDetails);
    }

    public GatewayTaskConfig updateScheduleMode(ScheduleMode scheduleMode) {

        return new GatewayTaskConfig(type, isSuspended, scheduleMode, scheduleDetails);
    }
}
