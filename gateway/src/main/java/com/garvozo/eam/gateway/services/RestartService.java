/*
 * Declares the remote service through which a controller asks an agent gateway to restart.
 * doRestart takes no arguments and returns nothing.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.metro.api.services.ServiceDescription;

@TrialPeriodProtected(moduleId = "com.garvozo.eam")
@ServiceDescription(
        name = "EAM Agent Restart Service",
        description = "Restarts an agent Gateway")
public interface RestartService {
    @ServiceDescription(
            description = "Restarts an agent gateway"
    )
    void doRestart();
}
