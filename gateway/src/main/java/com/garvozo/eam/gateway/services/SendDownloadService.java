/*
 * Declares the remote calls that make a gateway push a file to another server: an archived module,
 * an agent's license, or a gateway backup. Each call is tagged with a caller-chosen download ID.
 * The sendBackup overloads differ in source and target: one sends agentId's archived backup to
 * destination, the other sends a local file to agentId itself.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.ServiceDescription;

@TrialPeriodProtected(moduleId = "com.garvozo.eam")
@ServiceDescription(
        name = "EAM File Service",
        description = "Sends a file download to a remote EAM agent")
public interface SendDownloadService {
    @ServiceDescription(
            description = "Triggers an agent to send a module to the controller"
    )
    void sendModule(ServerId destination, int downloadId, String moduleName, String moduleVersion);

    @ServiceDescription(
            description = "Sends a license to an agent"
    )
    void sendLicense(ServerId destination, int downloadId, ServerId agentId);

    @ServiceDescription(
            description = "Sends the most recent gateway backup to an agent"
    )
    void sendBackup(ServerId destination, int downloadId, ServerId agentId);

    @ServiceDescription(
            description = "Sends a gateway backup to an agent"
    )
    void sendBackup(String localFilePath, int downloadId, ServerId agentId) throws Exception;
}
