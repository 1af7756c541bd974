/*
 * Declares the remote service an EAM agent exposes for installing a module from a file path.
 * installModule returns SUCCESS_MSG, or text starting with FAIL_MSG when it fails.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.impl.services.annotations.FileStream;
import com.garvozo.metro.impl.services.annotations.Queue;

@TrialPeriodProtected(moduleId = "com.garvozo.eam")
@ServiceDescription(
        name = "EAM Module Service",
        description = "Provides services for installing and retrieving modules on an EAM agent")
public interface ModuleService {
    /**
     * The implementation appends ": " and a reason to FAIL_MSG, for example "FAIL: Could not
     * install module 'x': ...".
     */
    public static final String SUCCESS_MSG = "SUCCESS";
    public static final String FAIL_MSG = "FAIL";

    @FileStream(filePathField = 0)
    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(
            description = "Installs a module on an agent"
    )
    String installModule(String modulePath, String moduleName);

}
