/*
 * Declares the remote service for installing module files on an EAM agent. The module file is
 * streamed as the first argument, each call is queued on longWaitQueue with call dispatch, and the
 * result comes back as a string.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.impl.services.annotations.FileStream;
import com.garvozo.metro.impl.services.annotations.Queue;

/**
 * A set of generic services related to modules.
 */
@TrialPeriodProtected(moduleId = "com.garvozo.eam")
@ServiceDescription(
        name = "EAM Module Service",
        description = "Provides services for installing and retrieving modules on an EAM agent")
public interface ModuleService {
    String SUCCESS_MSG = "SUCCESS";
    String FAIL_MSG = "FAIL";

    /**
     * Deprecated since 8.3.0. It takes the same path and name as installModuleAndRestart but has
     * no restart flag.
     */
    @FileStream(filePathField = 0)
    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(description = "Installs a module on an agent")
    @Deprecated(since = "8.3.0")
    String installModule(String moduleFilePath, String moduleName);

    /**
     * restartGateway chooses whether the agent restarts once the install has been queued.
     */
    @FileStream(filePathField = 0)
    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(description = "Queues a module install on an agent and restarts agent if specified")
    String installModuleAndRestart(String moduleFilePath, String moduleName, boolean restartGateway);
}
