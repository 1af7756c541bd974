/*
 * Implements the restart service by logging the request and then calling the gateway's restart at
 * once, with none of the delay that installModuleAndRestart uses.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;

public class RestartServiceImpl implements RestartService {

    LoggerEx logger = LoggerEx.newBuilder().build("EAM.Services.RestartService");

    @Override
    public void doRestart() {
        logger.info("The Restart Task has been invoked by the controller. The gateway will now shut down.");
        IgnitionGateway.get().restart();
    }
}
