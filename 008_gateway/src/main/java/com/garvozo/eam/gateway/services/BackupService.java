/*
 * Declares the remote service contract EAM gateways use for backup work. This covers requesting
 * and streaming gateway backups, reading backup manifests, fetching projects, sending modules, and
 * restoring a backup on an agent. Results come back mostly as strings, and the constants here are
 * the fixed success, failure and status texts. Several methods are routed through "longWaitQueue"
 * by @Queue with either call or send dispatch. The streaming methods carry
 * @FileStream(filePathField = 0), and deprecated synchronous methods sit alongside asynchronous
 * ones.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.impl.services.annotations.FileStream;
import com.garvozo.metro.impl.services.annotations.Queue;

import java.util.List;
import java.util.Map;

@TrialPeriodProtected(moduleId="com.garvozo.eam")
@ServiceDescription(name = "EAM Backup Service",
        description = "Processes Gateway backups, projects and modules for EAM backup tasks")
public interface BackupService {

    /**
     * Message returned as a success from the service
     */
    String SUCCESS_MSG = "SUCCESS";

    /**
     * Message returned on failure of the service
     */
    String FAIL_MSG = "FAIL";

    String MANIFEST_NOT_FOUND = "Manifest Not Found";

    String AGENT_NOT_FOUND = "Agent Not Found";

    String AGENT_NOT_APPROVED = "Agent Not Approved";

    String SRGATEWAY_SUCCESS = "Gateway backup restored";

    /**
     * This uses dispatch "call", while the asynchronous variant below uses "send" and returns
     * void.
     */
    @Queue(queue = "longWaitQueue", dispatch = "call")
    @Deprecated
    String requestGatewayBackup(ServerId remoteServer, String serverName);

    /**
     * Identifies the request only by an int id and may throw a checked Exception to the caller.
     */
    @Queue(queue = "longWaitQueue", dispatch = "send")
    @ServiceDescription(description = "Requests an agent send a gateway back to the controller")
    void requestGatewayBackupAsync(final int requestId) throws Exception;

    @FileStream(filePathField = 0)
    @Queue(queue = "longWaitQueue", dispatch = "call")
    @Deprecated
    String streamGatewayBackup(String fileName, ServerId serverId, String serverName);

    @Queue(queue = "longWaitQueue", dispatch = "call")
    @ServiceDescription(description = "Returns a manifest containing items that need to be backed up on an agent")
    String getManifest();

    @ServiceDescription(description = "Returns project manifests from a remote gateway")
    Map<String, ProjectManifest> getProjectManifests();

    @ServiceDescription(description = "Returns projects from a remote gateway")
    List<String> getProjects(List<String> projects);

    @ServiceDescription(description = "Returns a list of project names from a remote gateway")
    List<String> getProjectNames();

    /**
     * Declares the same parameters, return type and description as getProjects. The only declared
     * difference is the long-wait queue annotation.
     */
    @Queue(queue = "longWaitQueue", dispatch = "call")
    @ServiceDescription(description = "Returns projects from a remote gateway")
    List<String> getProjectsLongWait(List<String> projects);

    @ServiceDescription(description = "Returns an manifest containing items in the most recent agent backup")
    String getArchivedManifest(ServerId server);

    @Queue(queue = "longWaitQueue", dispatch = "call")
    @Deprecated
    List<String> requestModules(ServerId serverId, final String host);

    @FileStream(filePathField = 0)
    @Queue(queue = "longWaitQueue", dispatch = "call")
    @ServiceDescription(description = "Sends a module to the controller")
    String streamModule(String packageName);

    @ServiceDescription(description = "Triggers an agent to send modules to the controller")
    void requestModulesAsync(final String packageName, final String host);

    @FileStream(filePathField = 0)
    @Queue(queue = "longWaitQueue", dispatch = "call")
    @Deprecated
    String restoreGatewayBackup(String fileName, boolean deleteExisting);

    @ServiceDescription(description = "Triggers an agent to download backup files and modules from the controller")
    void restoreGatewayBackupAsync(String backupFilePath, String filename, String host, boolean deleteExisting);
}
