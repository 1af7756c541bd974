/*
 * Declares the remote service that an EAM controller and its agents use to exchange gateway
 * backups, project files and resources, module files and manifests. Methods that carry a file use
 * FileStream with index 0, which is the position of their path parameter. Several long-running
 * calls go to the longWaitQueue. Outcomes are plain strings, using the constants declared first,
 * and the whole service is marked TrialPeriodProtected for the com.garvozo.eam module.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.services.ServiceDescription;
import com.garvozo.metro.impl.services.annotations.FileStream;
import com.garvozo.metro.impl.services.annotations.Queue;

import java.util.List;
import java.util.Map;

@TrialPeriodProtected(moduleId = "com.garvozo.eam")
@ServiceDescription(
        name = "EAM Backup Service",
        description = "Processes Gateway backups, projects and modules for EAM backup tasks")
public interface BackupService {
    /**
     * SUCCESS_MSG and FAIL_MSG have the same text as the same-named constants in LicensingService
     * and ModuleService, so results from any of the three compare equal by value.
     */
    String SUCCESS_MSG = "SUCCESS";
    String FAIL_MSG = "FAIL";
    String MANIFEST_NOT_FOUND = "Manifest Not Found";
    String AGENT_NOT_FOUND = "Agent Not Found";
    String AGENT_NOT_APPROVED = "Agent Not Approved";
    String SRGATEWAY_SUCCESS = "Gateway backup restored";

    /**
     * This method returns nothing, so it uses send dispatch. In this service every void queued
     * method uses send, and every queued method that returns a value uses call.
     */
    @ServiceDescription(description = "Requests an agent send a gateway back to the controller")
    @Queue(dispatch = "send", queue = "longWaitQueue")
    void requestGatewayBackupAsync(int backupId) throws Exception;

    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(description = "Returns a manifest containing items that need to be backed up on an agent")
    String getManifest();

    @ServiceDescription(description = "Returns project manifests from a remote gateway")
    Map<String, ResourceCollectionManifest> getProjectManifests();

    /**
     * Unlike getProjectsLongWait, this method has no Queue annotation, although both take and
     * return a list of strings.
     */
    @ServiceDescription(description = "Returns projects from a remote gateway")
    List<String> getProjects(List<String> templates);

    @ServiceDescription(description = "Returns a list of project names from a remote gateway")
    List<String> getProjectNames();

    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(description = "Returns projects from a remote gateway")
    List<String> getProjectsLongWait(List<String> projectName);

    @ServiceDescription(description = "Returns a JsonArray of project resource paths and types")
    JsonArray getProjectResourcesMeta(String projectName) throws ResourceCollectionNotFoundException;

    /**
     * FileStream index 0 marks projectFilePath as the file argument, and serverId picks the
     * receiving gateway.
     */
    @ServiceDescription(description = "Dispatches a file containing a project to a remote gateway")
    @Queue(dispatch = "send", queue = "longWaitQueue")
    @FileStream(filePathField = 0)
    void dispatchProjectFile(String projectFilePath, ServerId serverId) throws Exception;

    /**
     * This method streams its first argument like dispatchProjectFile, but it also names the
     * project that the resources belong to.
     */
    @ServiceDescription(description = "Dispatches a file containing project resources to a remote gateway")
    @Queue(dispatch = "send", queue = "longWaitQueue")
    @FileStream(filePathField = 0)
    void dispatchProjectResourcesFile(String projectResourcesFilePath, String projectName, ServerId serverId)
            throws Exception;

    @ServiceDescription(description = "Returns an manifest containing items in the most recent agent backup")
    String getArchivedManifest(ServerId agentId);

    /**
     * This method pairs FileStream with call dispatch and a String return, unlike the void
     * dispatch methods above that use send.
     */
    @FileStream(filePathField = 0)
    @Queue(dispatch = "call", queue = "longWaitQueue")
    @ServiceDescription(description = "Sends a module to the controller")
    String streamModule(String moduleFilePath);

    /**
     * This method has no Queue annotation. requestedModuleIds arrives as a single string rather
     * than a collection.
     */
    @ServiceDescription(description = "Triggers an agent to send modules to the controller")
    void requestModulesAsync(String intentId, String requestedModuleIds);

    /**
     * The manifest travels as an XML string, which Manifest.parseXmlString can turn back into a
     * Manifest.
     */
    @ServiceDescription(description = "Triggers an agent to download backup files and modules from the controller")
    void restoreGatewayBackupAsync(
            String intentId,
            String backupFilePath,
            String manifestXml,
            boolean restoreDisabled
    );
}
