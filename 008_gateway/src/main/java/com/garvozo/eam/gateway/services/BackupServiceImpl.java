/*
 * Moves gateway backups (.gwbk files), module files and project data between an agent gateway and
 * the server that asks for them, and restores an agent from a backup. For uploads, the agent
 * creates the file locally and hands it to a remote BackupService, whose streamGatewayBackup or
 * streamModule stores it through the Archiver. The asynchronous variants run on the execution
 * manager and report back by posting to the controller's EAM queue, keyed by the caller's intent
 * id. Downloads register a CompletableFuture with the RECV_DOWNLOAD intent under a fresh intent id
 * before each request, so the arriving file path can complete it. Results travel as strings: a
 * path, SUCCESS, or text starting with FAIL.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.intents.ReceiveDownloadIntent;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.agent.config.AgentSettingsRecord;
import com.garvozo.eam.gateway.module.agent.config.AgentSetupItem;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.module.controller.util.ArchivedFile;
import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.tasks.impl.gatewaybackup.GatewayBackupTask;
import com.garvozo.eam.gateway.tasks.impl.gatewayrestore.RestoreBackupTask;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.RuntimeProjectJsonSerializer;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.gan.WSConnectionSettings;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.GatewaySystemProperties;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.impl.codecs.SimpleStreamAwareObject;
import com.garvozo.metro.utils.StringUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.FileUtils;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SQueryMode;

public class BackupServiceImpl implements BackupService {
    private final GatewayContext context;
    /**
     * Used to reach BackupService on another server by its ServerId, so the streaming calls below
     * execute on the requester or the controller rather than here.
     */
    private final ServiceManager serviceManager;
    private static final LoggerEx logger = LoggerEx.newBuilder().build("EAM.Services.BackupService");
    /**
     * Minutes DownloadBackupRunner waits for the controller to deliver the backup file before the
     * restore is reported as failed.
     */
    private static final int TIMEOUT_MINUTES = 59;
    /**
     * Minutes allowed for each module download in downloadAndInstallModules; a timeout only skips
     * that one module.
     */
    private static final int MODULE_TIMEOUT_MINUTES = 10;

    public BackupServiceImpl(final GatewayContext context, final ServiceManager serviceManager) {
        this.context = context;
        this.serviceManager = serviceManager;
    }

    /**
     * Generates a backup on this gateway and synchronously pushes it to the requesting server's
     * streamGatewayBackup, returning that call's result: an archive path or a FAIL text. Returns a
     * FAIL text if generation throws or replies FAIL, and null if generation returned null,
     * because finalResult is then never set.
     */
    @Override
    @Deprecated(since = "8.0.2")
    public String requestGatewayBackup(ServerId requestingServerId, String manifestXml) {
        String savedBackupPath = null;
        String finalResult = null;
        try {
            // The platform replies with either the saved file's path or a message starting with
            // FAIL; throwing the latter sends it to the same catch as real exceptions.
            String responseText = IgnitionGateway.get().generateGatewayBackup();
            if (responseText != null) {
                if (responseText.startsWith("FAIL")) {
                    throw new Exception(responseText);
                }
                savedBackupPath = responseText;
            }
        } catch (Exception e) {
            finalResult = "FAIL: " + e.getMessage();
            logger.error("Exception thrown when attempting to retrieve backup from gateway getGatewayContext", e);
        }

        // Passed as backupServerId to the receiver's saveGwbk, identifying which gateway the
        // backup came from.
        ServerId localServerId = context.getGatewayAreaNetworkManager().getServerAddress();

        if (savedBackupPath != null) {
            try {
                finalResult = serviceManager.getService(requestingServerId, BackupService.class)
                        .get()
                        .streamGatewayBackup(savedBackupPath, localServerId, manifestXml);
            } catch (Exception e) {
                finalResult = "FAIL: Error streaming backup to controller. See error log on agent '" +
                        localServerId.toDescriptiveString() +
                        "'";
                logger.error("Exception thrown while streaming backup to controller.", e);
            }

            // The local copy is deleted whether streaming succeeded or failed, so a failed
            // transfer leaves no copy on this gateway.
            File savedBackup = new File(savedBackupPath);
            FileUtils.deleteQuietly(savedBackup);
        }
        return finalResult;
    }

    /**
     * Same generation step as requestGatewayBackup, but a FAIL reply is thrown to the caller and
     * the upload runs later on the execution manager. This method therefore returns before the
     * controller has the file, and intentId travels with the upload.
     */
    @Override
    public void requestGatewayBackupAsync(int intentId) throws Exception {
        String savedBackupPath = null;
        String responseText = IgnitionGateway.get().generateGatewayBackup();
        if (responseText != null) {
            if (responseText.startsWith("FAIL")) {
                throw new Exception(responseText);
            }
            savedBackupPath = responseText;
        }
        if (savedBackupPath != null) {
            UploadBackupRunner runner = new UploadBackupRunner(intentId, savedBackupPath);
            context.getExecutionManager().executeOnce(runner);
        }
    }

    /**
     * Sends one generated backup to the controller as a RECV_DOWNLOAD message and deletes the
     * local file once the send completes.
     */
    private class UploadBackupRunner implements Runnable {
        final int intentId;
        final String localBackupPath;

        public UploadBackupRunner(final int intentId, final String localBackupFilePath) {
            this.intentId = intentId;
            this.localBackupPath = localBackupFilePath;
        }

        @Override
        public void run() {
            final ServerId controllerId = EAMGatewayHook.getInstance().getAgentHook().getControllerId();
            final ServerInterface controller = context.getGatewayAreaNetworkManager().getServer(controllerId);
            final File savedBackup = new File(localBackupPath);
            // Carries the local path, the intent id from the request and the bare file name of the
            // backup.
            final SimpleStreamAwareObject sso = new SimpleStreamAwareObject(localBackupPath
                    , intentId
                    , savedBackup.getName()
            );
            // Prefers the controller's longWaitQueue and falls back to its EAM queue. If neither
            // exists, orElseThrow ends the run before the delete callback is registered.
            MessageQueue queue = controller.getQueue("longWaitQueue")
                    .orElseGet(() -> controller.getQueue("EAM").orElseThrow());
            int timeoutMillis = GatewayBackupTask.getBackupTransferTimeoutMillis();
            // The callback runs on completion either way and deletes the temporary backup whether
            // or not the send succeeded; the success flag itself is not inspected.
            EAMHelper.queueSend("RECV_DOWNLOAD", ReceiveDownloadIntent.class, queue, sso, timeoutMillis, (success, throwable) -> {
                FileUtils.deleteQuietly(savedBackup);
                if (throwable != null) {
                    logger.error("Exception when streaming gateway backup to controller", throwable);
                }
            });
        }
    }

    /**
     * Receiver side of requestGatewayBackup: stores the file at backupFilePath, together with the
     * sender's id and manifest, through getArchiver(). Returns the archive path, or FAIL plus the
     * IOException message when saving fails.
     */
    @Override
    @Deprecated(since = "8.0.2")
    public String streamGatewayBackup(String backupFilePath, ServerId backupServerId, String manifestXml) {
        boolean success = true;
        File theFile = new File(backupFilePath);
        IOException failure = null;
        Archiver archiver = getArchiver();
        String archivePath = null;
        try {
            archivePath = archiver.saveGwbk(backupServerId, theFile, manifestXml);
        } catch (IOException e) {
            logger.error("Could not save the gwbk in the archive", e);
            failure = e;
            success = false;
        }

        String finalResult;
        if (success) {
            finalResult = archivePath;
        }
        else {
            // failure is non-null here, because success is only cleared in the catch that also
            // sets failure.
            finalResult = "FAIL: " + failure.getMessage();
        }
        return finalResult;
    }

    /**
     * Builds an XML snapshot of this gateway: platform version, primary license key (N/A when
     * there is none), JVM start time in epoch milliseconds, internal DB revision, edition, and
     * every installed module with its current state. Returns null if JAXB marshalling fails.
     */
    @Override
    public String getManifest() {
        Manifest mf = new Manifest();
        mf.setPlatformVersion(BundleUtil.get().getPlatformVersion());
        // The cast relies on the license manager being LicenseManagerImpl, whose hardware
        // activation supplies the primary license.
        LicenseManagerImpl licenseManager = (LicenseManagerImpl)context.getLicenseManager();
        String licenseKey = licenseManager.getHardwareActivation().getPrimaryLicense()
                .map(License::getCDKey)
                .map(CDKey::toString)
                .orElse("N/A");
        mf.setLicenseKey(licenseKey);
        mf.setStartupTimestamp(ManagementFactory.getRuntimeMXBean().getStartTime());
        mf.setInternalDbRevision(IgnitionGateway.get().getInternalDBUpdateCount());
        mf.setPlatformEdition(PlatformEdition.get());
        List<GatewayModule> modules = context.getModuleManager().getModules();
        for (GatewayModule gwModule : modules) {
            mf.addModule(Manifest.InstalledModule.fromModuleInfo(gwModule.getInfo(), gwModule.getState().toString()));
        }
        StringWriter sw = new StringWriter();
        try {
            // This local JAXBContext hides the gateway context field for the rest of the try
            // block.
            JAXBContext context = JAXBContext.newInstance(Manifest.class);
            Marshaller mar = context.createMarshaller();
            mar.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            mar.marshal(mf, sw);
        }
        catch (JAXBException e) {
            logger.error("Could not marshall manifest to XML", e);
            return null;
        }
        return sw.toString();
    }

    @Override
    public Map<String, ProjectManifest> getProjectManifests() {
        return context.getProjectManager().getProjectManifests();
    }

    /**
     * Serializes each named project to JSON after validation. A project that is missing, fails
     * validation or fails to serialize is logged and skipped, so the list can be shorter than the
     * request. An empty request gives an empty list.
     */
    @Override
    public List<String> getProjects(List<String> requestedProjects) {
        List<String> projects = new ArrayList<>();
        for (String projectName : requestedProjects) {
            try {
                // The empty Optional is turned into ProjectNotFoundException, so a missing name
                // lands in the same catch as the other failures.
                RuntimeProject proj = ((RuntimeProject) context.getProjectManager().getProject(projectName, 7)
                        .orElseThrow(() -> new ProjectNotFoundException(projectName)))
                        .validateOrThrow();
                projects.add(RuntimeProjectJsonSerializer.toJson(proj));
            }
            catch (Exception e) {
                logger.warn("unable to get project: " + projectName, e);
            }
        }
        return projects;
    }

    @Override
    public List<String> getProjectsLongWait(List<String> requestedProjects) {
        return getProjects(requestedProjects);
    }

    @Override
    public List<String> getProjectNames() {
        return context.getProjectManager().getProjectNames();
    }

    /**
     * Looks up the agent's record by its encoded server id and returns the text of its archived
     * manifest.xml only for an approved agent. Otherwise it returns a FAIL text naming the first
     * check that failed: agent not found, not approved, no manifest, or the read's IOException.
     */
    @Override
    public String getArchivedManifest(ServerId agentId) {
        PersistenceInterface pi = EAMGatewayHook.getInstance().getContext().getPersistenceInterface();
        AgentRecord record = pi.queryOne(
                new SQuery<>(AgentRecord.META, SQueryMode.SREAD_ONLY)
                        .eq(AgentRecord.ServerId_2, agentId.toEncodedString())
        );
        if (record == null) {
            return "FAIL: Agent Not Found";
        }
        if (!record.isApproved()) {
            return "FAIL: Agent Not Approved";
        }

        List<ArchivedFile> files = Archiver.getInstance().getAgentFiles(agentId, "manifest.xml");
        if (files.isEmpty()) {
            return "FAIL: Manifest Not Found";
        }

        // Only the first file the archiver lists is read, so which manifest is returned depends on
        // the archiver's ordering.
        ArchivedFile theManifest = files.get(0);
        File theFile = theManifest.getTheFile();
        String manifestStr;
        try {
            // StandardCharsets.UTF_8.displayName() is "UTF-8", the charset name this FileUtils
            // overload takes.
            manifestStr = FileUtils.readFileToString(theFile, StandardCharsets.UTF_8.displayName());
        }
        catch (IOException e) {
            manifestStr = "FAIL: IOException: " + e.getMessage();
        }
        return manifestStr;
    }

    /**
     * streamGatewayBackup gets the archiver through this method, while getArchivedManifest and
     * streamModule call Archiver.getInstance() directly. Overriding this therefore changes only
     * where backups are saved.
     */
    protected Archiver getArchiver() {
        return Archiver.getInstance();
    }

    /**
     * Synchronous module upload: for each comma-separated id, asks the requesting server's
     * streamModule to archive that module's install file and collects one text per id. Ids are not
     * trimmed, so "a, b" looks up " b". A blank string yields an empty list.
     */
    @Override
    @Deprecated(since = "8.0.2")
    public List<String> requestModules(ServerId requestingServerId, String requestedModuleIds) {
        List<String> results = new ArrayList<>();
        Instant begin = Instant.now();
        if (!StringUtils.isBlank(requestedModuleIds)) {
            String[] ids = requestedModuleIds.split(",");
            for (String id : ids) {
                GatewayModule theModule = context.getModuleManager().getModule(id);
                if (theModule == null) {
                    // Unknown ids still get an entry, so the results follow the ids one for one
                    // and in order.
                    results.add(id + "=FAIL: no module found with id " + id);
                    continue;
                }
                ModuleInfo moduleInfo = theModule.getInfo();
                logger.debugf("Begin streaming module %s, elapsed milliseconds is %d",
                        id,
                        begin.until(Instant.now(), ChronoUnit.MILLIS)
                );
                String archiveResult = serviceManager.getService(requestingServerId, BackupService.class).get().streamModule(moduleInfo.getInstallPath());
                logger.debugf("Finish streaming module %s, elapsed milliseconds is %d",
                        id,
                        begin.until(Instant.now(), ChronoUnit.MILLIS)
                );
                // Example: module Foo at version V replying SUCCESS gives "Foo=SUCCESS, version V
                // has been archived"; any other reply R is kept as "Foo=R".
                String formattedResult = moduleInfo.getName() + "=" + archiveResult;
                if ("SUCCESS".equals(archiveResult)) {
                    formattedResult = formattedResult + String.format(", version %s has been archived", moduleInfo.getVersion().toParseableString());
                }
                results.add(formattedResult);
            }
        } else {
            logger.debug("requestModules called with empty module id list, no modules will be archived.");
        }
        return results;
    }

    /**
     * Archives the module file at filePath through the archiver. Returns SUCCESS, or FAIL when the
     * path does not exist in this process's file system or when saving throws an IOException.
     */
    @Override
    public String streamModule(String filePath) {
        File moduleFile = new File(filePath);
        String result;
        if (!moduleFile.exists()) {
            result = String.format("FAIL: no module found at %s", filePath);
        }
        else {
            try {
                Archiver.getInstance().saveModule(moduleFile);
                result = "SUCCESS";
            }
            catch (IOException e) {
                String errMsg = String.format("Could not save %s to archive", filePath);
                logger.error(errMsg, e);
                result = "FAIL: " + errMsg;
            }
        }
        return result;
    }

    /**
     * Prepares this gateway to start again as an EAM agent, then restores the backup at
     * backupFilePath. All settings are read from the running gateway before restoreBackup is
     * called, so the written files hold the values from before the restore. Returns SUCCESS only
     * when the platform replies exactly "Gateway backup restored", and null when it replies null.
     * In every other case it throws an Exception whose message is FAIL followed by the cause's
     * message.
     */
    public static String restoreGatewayBackupExternal(String backupFilePath, boolean restoreDisabled) throws Exception {
        String result = null;

        final GatewayContext context = EAMGatewayHook.getInstance().getContext();
        try {
            // modify eam-install.properties file to install as agent
            File eamInstallFile = context.getSystemManager().getDataDir().toPath().resolve("eam-install.properties").toFile();
            // Takes the stored agent settings and overrides only installSelection, keeping every
            // other setup property as it is.
            AgentSettingsRecord record = context.getPersistenceInterface().queryOne(new SQuery<>(AgentSettingsRecord.META));
            AgentSetupItem setup = record.toPojo();
            Properties props = setup.toProperties();
            props.setProperty("setup.installSelection", "Agent");
            // append is false, so any existing eam-install.properties is replaced rather than
            // extended.
            try (FileWriter eamPropsWriter = new FileWriter(eamInstallFile
                    , StandardCharsets.UTF_8
                    , false)
            ) {
                props.store(eamPropsWriter, "Generated by EAM RestoreService during an agent restoration");
                eamPropsWriter.flush();
            }
            catch (IOException e) {
                throw new Exception("Could not write eam-install.properties to data dir, you may need to reconfigure the EAM agent manually", e);
            }

            // create init.properties files with SSL, networkAddr, and other settings read from GAN connection info
            Properties initProps = new Properties();
            try {
                // Each connection record adds its properties, built with its position in the query
                // result. A key repeated by a later record replaces the earlier value.
                List<WSConnectionSettings> ganRecords = context.getPersistenceInterface()
                        .query(new SQuery<>(WSConnectionSettings.META));
                for (int i = 0; i < ganRecords.size(); i++) {
                    WSConnectionSettings ganRecord = ganRecords.get(i);
                    Properties ganProps = ganRecord.getAllProperties(i);
                    ganProps.forEach((key, value) -> initProps.setProperty((String)key, (String)value));
                }
            }
            catch (Exception e) {
                throw new Exception("Error occurred when trying to look up connection settings for controller gateway connection. You may need to reconfigure network settings manually", e);
            }

            // get system name, use ssl and SPM
            SystemPropertiesManager mgr = context.getSystemPropertiesManager();
            String systemName = mgr.getSystemName();
            boolean useSSL = mgr.getPropertyValue(GatewaySystemProperties.UseSSL);

            // get auto detect local and local interface
            RedundancySettings redundantSettings = context.getRedundancyManager().getSettings();
            boolean autoNetworkAddr = redundantSettings.getAutoDetectLocalInterface();
            String networkAddr = redundantSettings.getLocalInterfaceBind();
            // A missing bind address is stored as an empty string, because Properties rejects null
            // values.
            if (networkAddr == null) { networkAddr = ""; }

            // These four keys are set after the connection properties, so they win if a connection
            // record used the same key.
            initProps.setProperty("SystemName", systemName);
            initProps.setProperty("UseSSL", Boolean.toString(useSSL));
            initProps.setProperty("AutoDetectLocal", Boolean.toString(autoNetworkAddr));
            initProps.setProperty("LocalInterface", networkAddr);

            // save to init.properties in data dir
            File initFile = context.getSystemManager().getDataDir().toPath().resolve("init.properties").toFile();
            try (FileWriter initPropsWriter = new FileWriter(initFile
                    , StandardCharsets.UTF_8
                    , false)
            ) {
                initProps.store(initPropsWriter, "Generated by EAM RestoreService during an agent restoration");
                initPropsWriter.flush();
            }
            catch (IOException e) {
                throw new Exception("Could not write init.properties to data dir, you may need to reconfigure network settings manually", e);
            }

            // Only the exact text "Gateway backup restored" counts as success; any other non-null
            // reply becomes the exception message.
            String responseText = IgnitionGateway.get().restoreBackup(backupFilePath, restoreDisabled);
            if (responseText != null) {
                if (!"Gateway backup restored".equals(responseText)) {
                    throw new Exception(responseText);
                }
                result = "SUCCESS";
            }
        }
        catch (Exception e) {
            // Every failure above, including the exceptions thrown here with their own text, is
            // rewrapped. The message therefore always starts with "FAIL: ", and the original cause
            // is not attached.
            result = "FAIL: " + e.getMessage();
            throw new Exception(result);
        }
        return result;
    }

    /**
     * Returns restoreGatewayBackupExternal's result or, on failure, its exception message, which
     * already starts with "FAIL: ".
     */
    @Override
    @Deprecated(since = "8.0.2")
    public String restoreGatewayBackup(String backupFilePath, boolean restoreDisabled) {
        String result;
        try {
            result = restoreGatewayBackupExternal(backupFilePath, restoreDisabled);
        }
        catch (Exception e) {
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Hands the download and restore to the execution manager and returns at once; the outcome
     * reaches the controller later as a post to _restore_result:<intentId>.
     */
    @Override
    public void restoreGatewayBackupAsync(String intentId
            , String backupFilePath
            , String manifestXml
            , boolean restoreDisabled) {
        DownloadBackupRunner runner = new DownloadBackupRunner(intentId, backupFilePath, manifestXml, restoreDisabled);
        context.getExecutionManager().executeOnce(runner);
    }

    /**
     * Runs the agent side of an asynchronous restore: download the backup from the controller,
     * fetch modules named in the manifest, restore, then report. The restore runs only if the
     * download set no result, so the first FAIL text is the one reported.
     */
    private class DownloadBackupRunner implements Runnable {
        final String intentId;
        final String remoteBackupFilePath;
        final String manifestXml;
        final boolean restoreDisabled;

        public DownloadBackupRunner(String intentId
                , String remoteBackupFilePath
                , String manifestXml
                , boolean restoreDisabled) {
            this.intentId = intentId;
            this.remoteBackupFilePath = remoteBackupFilePath;
            this.manifestXml = manifestXml;
            this.restoreDisabled = restoreDisabled;
        }

        @Override
        public void run() {
            final GatewayNetworkManager gm = context.getGatewayAreaNetworkManager();
            String result = null;
            ServerId localServerId = gm.getServerAddress();
            ServerId controllerId = EAMGatewayHook.getInstance().getAgentHook().getControllerId();
            ServerInterface server = context.getGatewayAreaNetworkManager().getServer(controllerId);
            // If the RECV_DOWNLOAD intent is not registered, orElseThrow ends the run and no
            // result is posted.
            ReceiveDownloadIntent downloadIntent = gm.retrieveIntent("RECV_DOWNLOAD")
                    .orElseThrow();
            String localGwbkPath = null;
            // The future is registered under a fresh intent id before sendBackup is called with
            // that id, so the delivered file can complete it with its local path.
            CompletableFuture<String> downloadFuture = new CompletableFuture<>();
            int nextId = EAMGatewayHook.getInstance().getNextIntentId();
            downloadIntent.addPendingFuture(nextId, downloadFuture);
            try {
                gm.getServiceManager().getService(controllerId, SendDownloadService.class)
                        .get()
                        .sendBackup(remoteBackupFilePath, nextId, localServerId);
                // Blocks this worker thread for up to TIMEOUT_MINUTES (59) while waiting for the
                // local .gwbk path.
                localGwbkPath = downloadFuture.get(TIMEOUT_MINUTES, TimeUnit.MINUTES);
            }
            catch (Exception e) {
                // On failure the pending future is removed from the intent; on success it is not
                // removed here.
                downloadIntent.removePendingFuture(nextId);
                String msg = "Backup .gwbk file could not be retrieved from controller";
                logger.error(msg, e);
                result = String.format("FAIL: %s, %s", msg, e.getMessage());
            }

            // Module problems are only logged inside downloadAndInstallModules and never change
            // result, so the restore still runs.
            if (result == null) {
                if (manifestXml != null) {
                    // only attempt to download modules if controller sent manifest
                    downloadAndInstallModules(manifestXml, downloadIntent, gm.getServiceManager(), localServerId, controllerId);
                }
            }

            if (result == null) {
                // no failure has occurred yet
                try {
                    // A null return from the restore leaves result null, and the next check turns
                    // that into SUCCESS.
                    result = restoreGatewayBackupExternal(localGwbkPath, restoreDisabled);
                }
                catch (Exception e) {
                    String msg = "Could not perform gateway restoration";
                    logger.error(msg, e);
                    result = String.format("FAIL: %s, %s", msg, e.getMessage());
                }
            }

            if (result == null) {
                result = "SUCCESS";
            }

            // Falls back to posting on the server interface itself when the controller exposes no
            // EAM queue.
            final MessageQueue queue = server.getQueue("EAM").orElse(server);
            // Example: intentId "42" posts SUCCESS or the FAIL text to _restore_result:42.
            EAMHelper.queuePost("_restore_result:" + intentId
                    , RestoreBackupTask.AsyncRestoreIntent.class
                    , queue
                    , result);
        }

        /**
         * For each module in the controller's manifest that is not installed, or whose crc differs
         * from the local copy, downloads the file and copies it into the user lib modules
         * directory as <name>.modl. Failures are logged per module and never stop the loop or
         * reach the caller. A manifest that cannot be parsed skips all modules.
         */
        private void downloadAndInstallModules(String manifestXml
                , ReceiveDownloadIntent downloadIntent
                , ServiceManager sm
                , ServerId localServerId
                , ServerId controllerId) {
            List<Manifest.InstalledModule> modules;
            Manifest manifest;
            try {
                manifest = Manifest.parseXmlString(manifestXml);
            }
            catch (Exception e) {
                logger.error("Cannot parse manifest.xml, modules cannot be installed", e);
                return;
            }

            modules = manifest.getModules();
            File userLibDir = context.getSystemManager().getUserLibDir();
            for (Manifest.InstalledModule module : modules) {
                GatewayModule localModule = context.getModuleManager().getModule(module.getId());
                if (localModule != null && // module is already installed, so check crc
                    module.getCrc() == localModule.getInfo().getCrc()) {
                    logger.debugf("Local agent has same module crc as the archived module from the controller." +
                            " Skipping installation of module '%s'", module.getName());
                    continue;
                }

                // Same future handshake as the backup download, but here the finally block removes
                // the registration on every path, success included.
                CompletableFuture<String> downloadFuture = new CompletableFuture<>();
                Integer nextId = EAMGatewayHook.getInstance().getNextIntentId();
                downloadIntent.addPendingFuture(nextId, downloadFuture);
                String localModulePath = null;
                try {
                    sm.getService(controllerId, SendDownloadService.class).get()
                            .sendModule(localServerId
                                            , nextId
                                            , module.getName()
                                            , module.getModuleVersion().toParseableString()
                                    );
                    // Waits up to MODULE_TIMEOUT_MINUTES (10); a timeout or error leaves
                    // localModulePath null, and the module is skipped.
                    localModulePath = downloadFuture.get(MODULE_TIMEOUT_MINUTES, TimeUnit.MINUTES);
                }
                catch (Exception e) {
                    logger.warn(String.format("Module %s could not be retrieved from controller, it will not be installed during restoration",
                            module.getName()), e);
                }
                finally {
                    downloadIntent.removePendingFuture(nextId);
                }

                // copy module to userlib directory
                if (localModulePath != null) {
                    try {
                        // The existing module is uninstalled before the copy. A failure here is
                        // expected when the module is not installed, and is only logged at debug
                        // level.
                        context.getModuleManager().uninstallModule(module.getId());
                    }
                    catch(Exception e) {
                        logger.debug(String.format("Could not uninstall module %s, it may not be installed", module.getName()));
                    }

                    try {
                        File srcFile = new File(localModulePath);
                        File modulesDir = new File(userLibDir.getPath() + File.separator + "modules");
                        // Example: a module named Foo is copied to <userlib>/modules/Foo.modl.
                        File destFile = new File(userLibDir.getPath() + File.separator +
                                "modules" + File.separator +
                                module.getName() + ".modl");
                        // Both paths are made canonical before comparing, so a name containing
                        // ../, or a link leading out of modules, is refused with an IOException
                        // instead of being copied.
                        if (!destFile.getCanonicalFile().toPath().startsWith(modulesDir.getCanonicalFile().toPath())) {
                            throw new IOException(String.format("Module file for %s resolves outside of the modules directory",
                                    module.getName()));
                        }
                        // FileUtils.copyFile creates the modules directory if needed and
                        // overwrites an existing file of the same name.
                        FileUtils.copyFile(srcFile, destFile);
                    }
                    catch (IOException e) {
                        logger.error(String.format("Could not copy modl file %s", module.getName()), e);
                    }
                }
            }
        }
    }

    /**
     * Schedules UploadModulesRunner and returns at once; results reach the controller as a post to
     * _backupmodules:<intentId>.
     */
    @Override
    public void requestModulesAsync(String intentId, String requestedModuleIds) {
        UploadModulesRunner runner = new UploadModulesRunner(intentId, requestedModuleIds);
        context.getExecutionManager().executeOnce(runner);
    }

    /**
     * Asynchronous counterpart of requestModules: uploads each module through the controller's
     * streamModule and posts one combined result string instead of returning a list.
     */
    private class UploadModulesRunner implements Runnable {
        final String intentId;
        final String moduleIds;

        public UploadModulesRunner(String intentId, String moduleIds) {
            this.intentId = intentId;
            this.moduleIds = moduleIds;
        }

        @Override
        public void run() {
            Instant begin = Instant.now();
            ServerId controllerId = EAMGatewayHook.getInstance().getAgentHook().getControllerId();
            ServerInterface server = context.getGatewayAreaNetworkManager().getServer(controllerId);
            StringBuilder builder = new StringBuilder();

            // A blank id list still posts an empty string, so the controller gets a reply for this
            // intent id.
            if (StringUtils.isBlank(moduleIds)) {
                // nothing to archive, report an empty result to the controller
                logger.debug("moduleIds list had no entries, no modules will be archived");
                MessageQueue queue = server.getQueue("EAM").orElse(server);
                EAMHelper.queuePost("_backupmodules:"+intentId
                        , GatewayBackupTask.AsyncBackupIntent.class
                        , queue, "");

            }
            else {
                String[] ids = moduleIds.split(",");
                for (String id : ids) {
                    GatewayModule theModule = context.getModuleManager().getModule(id);
                    if (theModule == null) {
                        // Every entry, failures included, ends with a comma, so the posted string
                        // has a trailing comma whenever any id was given.
                        builder.append(String.format("%s=FAIL: no module found with id %s,", id, id));
                        continue;
                    }
                    ModuleInfo moduleInfo = theModule.getInfo();
                    logger.debugf("Begin streaming module %s, elapsed milliseconds is %d",
                            id,
                            begin.until(Instant.now(), ChronoUnit.MILLIS)
                    );
                    // streamModule executes on the controller and is given this gateway's install
                    // path for the module.
                    String archiveResult = serviceManager.getService(controllerId, BackupService.class)
                            .get()
                            .streamModule(moduleInfo.getInstallPath());
                    logger.debugf("Finish streaming module %s, elapsed milliseconds is %d",
                            id,
                            begin.until(Instant.now(), ChronoUnit.MILLIS)
                    );
                    // Example: module Foo at version V with reply SUCCESS appends
                    // "Foo(V)=SUCCESS,". Unlike requestModules, the version is included for every
                    // reply, not only SUCCESS.
                    String formattedResult = String.format("%s(%s)=%s,",
                                    moduleInfo.getName(),
                                    moduleInfo.getVersion().toParseableString(),
                                    archiveResult
                            );
                    builder.append(formattedResult);
                }

                // The post happens only after all ids are processed, so the controller receives
                // one message per request.
                MessageQueue queue = server.getQueue("EAM").orElse(server);
                EAMHelper.queuePost("_backupmodules:"+intentId
                        , GatewayBackupTask.AsyncBackupIntent.class
                        , queue, builder.toString());
            }
        }
    }
}
