package com.garvozo.eam.gateway.services;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.intents.ReceiveDownloadIntent;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.agent.AgentSettings;
import com.garvozo.eam.gateway.module.agent.config.AgentSetupItem;
import com.garvozo.eam.gateway.module.controller.AgentManagement;
import com.garvozo.eam.gateway.module.controller.util.ArchivedFile;
import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.tasks.impl.gatewaybackup.GatewayBackupTask;
import com.garvozo.eam.gateway.tasks.impl.gatewayrestore.RestoreBackupTask;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.licensing.License;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManagerImpl;
import com.garvozo.ignition.gateway.gan.WSConnectionSettingsResource;
import com.garvozo.ignition.gateway.licensing.LicenseManagerImpl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.ignition.gateway.modules.ModuleManagerImpl;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.util.BackupRestoreDelegate;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.impl.codecs.SimpleStreamAwareObject;
import com.garvozo.metro.utils.StringUtils;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.xml.sax.SAXException;

public class BackupServiceImpl implements BackupService {

    /**
     * GatewayContext instance for block access to manager instances in Ignition
     */
    private final GatewayContext context;
    private final ServiceManager serviceManager;
    private static final LoggerEx logger = LoggerEx.newBuilder().build("EAM.Services.BackupService");
    private static final int TIMEOUT_MINUTES = 59;
    private static final int MODULE_TIMEOUT_MINUTES = 10;

    public BackupServiceImpl(GatewayContext context, ServiceManager serviceManager) {
        this.context = context;
        this.serviceManager = serviceManager;
    }

    /**
     * Generates a gateway backup locally on the EAM agent's machine and then streams the
     * backup to the controller through a <code>ReceiveDownloadIntent</code>.
     *
     * @param intentId Unique ID for the intent request, sent along with the file stream
     * @throws Exception any errors for the backup process will be propagated up to the caller
     */
    @Override
    public void requestGatewayBackupAsync(int intentId) throws Exception {
        // Stays null when generateGatewayBackup returns null. In that case nothing is uploaded and
        // no exception is thrown.
        String savedBackupPath = null;

        // The backup is generated synchronously on the calling thread. Only the upload to the
        // controller runs asynchronously.
        String responseText = IgnitionGateway.get().generateGatewayBackup();
        if (responseText != null) {
            // backup failed, stop here
            // otherwise responseText is the path to the local backup
            if (responseText.startsWith("FAIL")) {
                throw new Exception(responseText);
            }
            else {
                savedBackupPath = responseText;
            }
        }

        if (savedBackupPath != null) {
            // The upload runs once on the execution manager, so this method returns before the
            // transfer starts.
            UploadBackupRunner runner = new UploadBackupRunner(intentId, savedBackupPath);
            context.getExecutionManager().executeOnce(runner);
        }
    }

    /**
     * Generates an XML manifest of the EAM agent's information
     * @return XML string of the manifest
     */
    @Override
    public String getManifest() {
        Manifest mf = new Manifest();
        mf.setPlatformVersion(BundleUtil.get().getPlatformVersion());

        // Casts to LicenseManagerImpl to reach the hardware activation. "N/A" is used when there
        // is no primary license.
        LicenseManagerImpl licenseManager = (LicenseManagerImpl) context.getLicenseManager();
        String licenseKey =
                licenseManager.getHardwareActivation().getPrimaryLicense().map(License::getCDKey).map(CDKey::toString)
                        .orElse("N/A");
        mf.setLicenseKey(licenseKey);

        // JVM start time in milliseconds since the epoch.
        mf.setStartupTimestamp(ManagementFactory.getRuntimeMXBean().getStartTime());
        mf.setInternalDbRevision(IgnitionGateway.get().getInternalDBUpdateCount());
        mf.setPlatformEdition(PlatformEdition.get());

        List<GatewayModule> modules = context.getModuleManager().getModules();
        for (GatewayModule gwModule : modules) {
            mf.addModule(Manifest.InstalledModule.fromModuleInfo(gwModule.getInfo(), gwModule.getState().toString()));
        }

        StringWriter sw = new StringWriter();
        Marshaller mar;
        try {
            // This local JAXBContext shadows the GatewayContext field, so inside this try block
            // "context" no longer refers to the gateway.
            JAXBContext context = JAXBContext.newInstance(Manifest.class);
            mar = context.createMarshaller();
            mar.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            mar.marshal(mf, sw);
        }
        catch (JAXBException e) {
            logger.error("Could not marshall manifest to XML", e);
            // Callers must handle a null manifest when marshalling fails.
            return null;
        }

        return sw.toString();
    }

    @Override
    public Map<String, ResourceCollectionManifest> getProjectManifests() {
        return context.getProjectManager().getManifests();
    }

    @Override
    public List<String> getProjects(List<String> requestedProjects) {
        List<String> projects = new ArrayList<>();

        for (String projectName : requestedProjects) {
            try {
                // A project that cannot be found or fails validation is logged and skipped. The
                // returned list can therefore be shorter than the request and does not line up
                // with it by index.
                RuntimeResourceCollection proj =
                        context.getProjectManager().find(projectName, 7).orElseThrow(() -> new ResourceCollectionNotFoundException(projectName)).validateOrThrow();

                projects.add(ProjectEncoder.get().resourceCollectionToJson(proj));
            }
            catch (Exception e) {
                logger.warn("unable to get project: " + projectName, e);
            }
        }
        return projects;
    }

    @Override
    public List<String> getProjectsLongWait(List<String> requestedProjects) {
        // Returns the same result as getProjects. This method adds no behavior of its own.
        return getProjects(requestedProjects);
    }

    /**
     * Utility method returning the project names of the configured projects
     * @return a list of the project names
     */
    @Override
    public List<String> getProjectNames() {
        return context.getProjectManager().getNames();
    }

    @Override
    public JsonArray getProjectResourcesMeta(String projectName) throws ResourceCollectionNotFoundException {
        return EAMHelper.getLocalProjectResources(context, projectName);
    }

    /**
     * Hands a zipped project file located on this EAM Agent gateway to the agent's project installer.
     *
     * @param projectFilePath Path to the zipped project file located on this EAM Agent machine
     * @param sourceServerAddr the <code>ServerId</code> of the remote server that called this method
     * @throws Exception any exception thrown by the delegate install method
     */
    @Override
    public void dispatchProjectFile(String projectFilePath, ServerId sourceServerAddr) throws Exception {
        EAMGatewayHook.getInstance().getAgentHook().getProjectInstaller().processProjectFile(projectFilePath,
                sourceServerAddr);
    }

    /**
     * Hands a project resources file located on this EAM Agent gateway to the agent's project installer,
     * which installs the resources into the project specified by the <code>targetProjectName</code>.
     *
     * @param resourceFilePath Path to the project resources file located on the agent gateway machine
     * @param targetProjectName name of the project to perform a merge installation on
     * @param sourceServerAddr the remote server ID that called this method
     * @throws Exception any exception throw by the delegate install method
     */
    @Override
    public void dispatchProjectResourcesFile(
            String resourceFilePath, String targetProjectName,
            ServerId sourceServerAddr
    )
            throws Exception {
        EAMGatewayHook.getInstance()
                .getAgentHook()
                .getProjectInstaller()
                .processProjectResourcesFile(resourceFilePath, targetProjectName, sourceServerAddr);
    }

    /**
     * Returns the manifest .xml file contents of an archived agent.
     *
     * @param agentId the remote ID of the agent gateway
     * @return String contents of the manifest.xml file on disk
     */
    @Override
    public String getArchivedManifest(ServerId agentId) {
        Optional<DecodedResource<AgentManagement>> mgmtOpt =
                EAMGatewayHook.getInstance().getControllerHook().getAgentMgmtResource(agentId);

        if (mgmtOpt.isPresent()) {
            DecodedResource<AgentManagement> resource = mgmtOpt.get();
            if (!resource.enabled()) {
                // Failures are returned as strings starting with "FAIL: " instead of thrown, so
                // callers must check the prefix. On success the raw manifest file contents are
                // returned.
                return "FAIL: Agent Not Approved";
            }

            List<ArchivedFile> files = Archiver.getInstance().getAgentFiles(agentId, "manifest.xml");
            if (!files.isEmpty()) {

                // Only the first archived manifest.xml is read when several match.
                ArchivedFile theManifest = files.get(0);
                File theFile = theManifest.getTheFile();

                String manifestStr;
                try {
                    manifestStr = FileUtils.readFileToString(theFile, StandardCharsets.UTF_8.displayName());
                }
                catch (IOException e) {
                    manifestStr = "FAIL: IOException: " + e.getMessage();
                }

                return manifestStr;
            }

            return "FAIL: Manifest Not Found";
        }

        return "FAIL: Agent Not Found";
    }

    /**
     * Utility method for accessing the agent archiver instance.
     *
     * @return The Archiver instance
     */
    protected Archiver getArchiver() {
        return Archiver.getInstance();
    }

    /**
     * Saves a single module file into the module archive.
     *
     * @param filePath the system-absolute path of the module file
     * @return a simple success or failure message
     */
    @Override
    public String streamModule(String filePath) {
        File moduleFile = new File(filePath);
        String result;
        // The path is checked on the machine where this method runs. The result is a single
        // string, SUCCESS or "FAIL: <reason>", which UploadModulesRunner embeds in its report.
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
     * Restores the provided backup (.gwbk) file onto this EAM Agent's installation.
     *
     * @param backupFilePath the system-absolute path of the backup file
     * @param restoreDisabled passed through to the gateway restore
     * @return a simple success message, or null if the restore gave no response
     * @throws Exception any exception during restoration, with a "FAIL: " prefixed message
     */
    public static String restoreGatewayBackupExternal(String backupFilePath, boolean restoreDisabled) throws Exception {
        // Returns SUCCESS, returns null when restoreBackup gives no response, or throws an
        // Exception whose message starts with "FAIL: ".
        String result = null;

        GatewayContext context = EAMGatewayHook.getInstance().getContext();

        // Both property files are written into the data dir before restoreBackup is called.
        // Failing to write either one aborts the method before any restore is attempted. Each file
        // is overwritten, not appended to.
        try {
            // create an eam-install.properties file in the data dir
            File eamInstallFile = context.getSystemManager()
                    .getDataDir()
                    .toPath()
                    .resolve("eam-install.properties")
                    .toFile();

            // Without agent settings, orElseThrow raises NoSuchElementException. The outer catch
            // reports it as a "FAIL: " message.
            AgentSettings agentSettings = EAMGatewayHook.getInstance().getAgentSettings().orElseThrow();
            AgentSetupItem setup = AgentSetupItem.toSetupItem(agentSettings);
            Properties props = setup.toProperties();
            props.setProperty("setup.installSelection", "Agent");
            try (FileWriter eamPropsWriter = new FileWriter(eamInstallFile, StandardCharsets.UTF_8, false)) {
                props.store(eamPropsWriter, "Generated by EAM RestoreService during an agent restoration");
                eamPropsWriter.flush();
            }
            catch (IOException e) {
                // TODO: cancel restore?
                throw new Exception("Could not write eam-install.properties to data dir, you may need to reconfigure the EAM agent manually",
                        e);
            }

            Properties initProps = new Properties();
            try {
                NamedResourceHandler<WSConnectionSettingsResource> handler =
                        ((GatewayNetworkManagerImpl) context.getGatewayNetworkManager()).getChannelMgr()
                                .getOutgoingConnectionsHandler();

                List<WSConnectionSettingsResource> outgoingRecords =
                        handler.getResources().stream().map(DecodedResource::config).toList();

                // The index i is used both for getAllProperties and for the key prefix, so each
                // outgoing connection gets its own namespace. For example, the second connection's
                // keys start with "gateway.network.1.".
                for (int i = 0; i < outgoingRecords.size(); i++) {
                    WSConnectionSettingsResource outgoingRecord = outgoingRecords.get(i);
                    Properties ganProps = outgoingRecord.getAllProperties(i);
                    String key = "gateway.network." + i + ".";

                    // Enabled and Description come from the resource wrapper rather than the
                    // config record, so the wrapper is looked up again by host and port. If
                    // several resources share a host and port, the first match supplies both
                    // values.
                    handler.getResources()
                            .stream()
                            .filter(r -> r.config().host().equals(outgoingRecord.host())
                                    && r.config().port().equals(outgoingRecord.port()))
                            .findFirst()
                            .ifPresent(resource -> {
                                ganProps.setProperty(key + "Enabled", Boolean.toString(resource.enabled()));
                                ganProps.setProperty(key + "Description", resource.description());
                            });

                    // Keys and values are cast to String. A non-String entry throws
                    // ClassCastException, which the catch below turns into the network-settings
                    // failure.
                    ganProps.forEach((k, value) -> initProps.setProperty((String) k, (String) value));
                }
            }

            catch (Exception e) {
                // TODO: cancel restore?
                throw new Exception("Error occurred when trying to look up connection settings for controller gateway connection. You may need to reconfigure network settings manually",
                        e);
            }

            // add the agent's current system name to init.properties
            SystemPropertiesManager mgr = context.getSystemPropertiesManager();

            String systemName = mgr.getSystemName();
            RedundancySettings redundantSettings = context.getRedundancyManager().getSettings();

            boolean autoNetworkAddr = redundantSettings.getAutoDetectLocalInterface();
            String networkAddr = redundantSettings.getLocalInterfaceBind();
            // Properties.setProperty rejects null values, so a missing bind address is stored as
            // an empty string.
            if (networkAddr == null) {
                networkAddr = "";
            }
            initProps.setProperty("SystemName", systemName);
            initProps.setProperty("AutoDetectLocal", Boolean.toString(autoNetworkAddr));
            initProps.setProperty("LocalInterface", networkAddr);

            File initFile = context.getSystemManager().getDataDir().toPath().resolve("init.properties").toFile();
            try (FileWriter initPropsWriter = new FileWriter(initFile, StandardCharsets.UTF_8, false)) {
                initProps.store(initPropsWriter, "Generated by EAM RestoreService during an agent restoration");
                initPropsWriter.flush();
            }
            catch (IOException e) {
                // TODO: cancel restore?
                throw new Exception("Could not write init.properties to data dir, you may need to reconfigure network settings manually",
                        e);
            }

            // Only the exact text "Gateway backup restored" counts as success. A null response
            // leaves result null, and DownloadBackupRunner then reports it as SUCCESS.
            String responseText = IgnitionGateway.get().restoreBackup(backupFilePath, restoreDisabled, false);

            if (responseText != null) {
                // any response other than the success text means the restore failed

                if (!"Gateway backup restored".equals(responseText)) {
                    throw new Exception(responseText);
                }

                result = "SUCCESS";
            }
        }
        catch (Exception e) {
            // Every failure above, including the wrapped write errors, is rethrown as a bare
            // Exception whose message starts with "FAIL: ". The original cause is not attached, so
            // only its message survives. DownloadBackupRunner prefixes it again, giving e.g.
            // "FAIL: Could not perform gateway restoration, FAIL: Could not write init.properties
            // ...".
            result = "FAIL: " + e.getMessage();
            throw new Exception(result);
        }

        return result;
    }

    /**
     * See api docs
     *
     * @param intentId              the remote requesters intent id
     * @param backupFilePath        the remote gwbk file path
     * @param manifestXml           the remote agent manifest xml as a string
     * @param restoreDisabled       passed through to the gateway restore
     */
    @Override
    public void restoreGatewayBackupAsync(
            String intentId, String backupFilePath,
            String manifestXml, boolean restoreDisabled
    ) {
        // Runs asynchronously. The outcome is posted to the controller as "_restore_result:" plus
        // intentId.
        DownloadBackupRunner runner =
                new DownloadBackupRunner(intentId, backupFilePath, manifestXml, restoreDisabled);
        context.getExecutionManager().executeOnce(runner);
    }

    @Override
    public void requestModulesAsync(String intentId, String requestedModuleIds) {
        // requestedModuleIds is a comma-separated list of module ids. The result is posted back as
        // "_backupmodules:" plus intentId.
        UploadModulesRunner runner = new UploadModulesRunner(intentId, requestedModuleIds);
        context.getExecutionManager().executeOnce(runner);
    }

    /**
     * Executor class for streaming a locally saved gateway backup to the controller
     * (this gateway is the agent)
     */
    private class UploadBackupRunner implements Runnable {
        final int intentId;
        final String localBackupPath;

        public UploadBackupRunner(int intentId, String localBackupFilePath) {
            this.intentId = intentId;
            localBackupPath = localBackupFilePath;
        }

        @Override
        public void run() {
            ServerId controllerId = EAMGatewayHook.getInstance().getAgentHook().getControllerId();
            ServerInterface controller = context.getGatewayNetworkManager().getServer(controllerId);
            File savedBackup = new File(localBackupPath);
            SimpleStreamAwareObject sso = new SimpleStreamAwareObject(localBackupPath, intentId, savedBackup.getName());

            // prefer the long wait queue, otherwise fall back to the EAM queue
            MessageQueue queue = controller.getQueue("longWaitQueue").orElseGet(() -> controller.getQueue("EAM").orElseThrow());
            // Uses the same transfer timeout setting as GatewayBackupTask.
            int timeoutMillis = GatewayBackupTask.getBackupTransferTimeoutMillis();
            EAMHelper.queueSend("RECV_DOWNLOAD", ReceiveDownloadIntent.class, queue, sso, timeoutMillis,
                    (success, throwable) -> {
                        // the local backup is removed once the transfer has ended
                        FileUtils.deleteQuietly(savedBackup);
                        // throwable is null when the transfer succeeded.
                        if (throwable != null) {
                            logger.error("Exception when streaming gateway backup to controller", throwable);
                        }
                    });
        }
    }

    /**
     * Executor class for requesting modules and sending them synchronously to the controller
     * (this gateway is the agent)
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
            ServerInterface server = context.getGatewayNetworkManager().getServer(controllerId);
            StringBuilder builder = new StringBuilder();

            // Blank covers null, empty and whitespace-only input. An empty body is still posted so
            // the controller's waiting side completes.
            if (StringUtils.isBlank(moduleIds)) {
                logger.debug("moduleIds list had no entries, no modules will be archived");
                // just send an empty response to the controller
                MessageQueue queue = server.getQueue("EAM").orElse(server);
                EAMHelper.queuePost("_backupmodules:" + intentId, GatewayBackupTask.AsyncBackupIntent.class, queue, "");
            }
            else {
                String[] ids = moduleIds.split(",");
                for (String id : ids) {
                    GatewayModule theModule = context.getModuleManager().getModule(id);
                    if (theModule == null) {
                        logger.warnf("Module %s is not installed on this gateway, it will not be archived", id);
                        continue;
                    }
                    ModuleInfo moduleInfo = theModule.getInfo();

                    logger.debugf("Begin streaming module %s, elapsed milliseconds is %d",
                            id,
                            begin.until(Instant.now(), ChronoUnit.MILLIS));

                    // sends the module file to the controller synchronously
                    // will report the result as a single string e.g. SUCCESS or FAIL: <reason>
                    String archiveResult =
                            serviceManager.getService(controllerId, BackupService.class).get().streamModule(moduleInfo.getInstallPath());

                    logger.debugf("Finish streaming module %s, elapsed milliseconds is %d",
                            id,
                            begin.until(Instant.now(), ChronoUnit.MILLIS));

                    // Each entry ends with a comma. For two modules the report reads
                    // "<nameA>(<versionA>)=SUCCESS,<nameB>(<versionB>)=FAIL: <reason>,".
                    String formattedResult = String.format("%s(%s)=%s,",
                            moduleInfo.getName(),
                            moduleInfo.getVersion().toParseableString(),
                            archiveResult);
                    builder.append(formattedResult);
                }

                // send the result back to the controller through a queue submission
                MessageQueue queue = server.getQueue("EAM").orElse(server);
                EAMHelper.queuePost("_backupmodules:" + intentId, GatewayBackupTask.AsyncBackupIntent.class, queue, builder.toString());
            }
        }
    }

    /**
     * Runs on the agent and performs these steps in order: fetch the .gwbk from the controller,
     * check its platform version, install any differing modules, restore, and post the result.
     * Each step runs only while result is still null, so the first failure skips the rest but is
     * still reported.
     */
    private class DownloadBackupRunner implements Runnable {
        final String intentId;
        final String remoteBackupFilePath;
        final String manifestXml;
        final boolean restoreDisabled;

        public DownloadBackupRunner(
                String intentId, String remoteBackupFilePath,
                String manifestXml,
                boolean restoreDisabled
        ) {
            this.intentId = intentId;
            this.remoteBackupFilePath = remoteBackupFilePath;
            this.manifestXml = manifestXml;
            this.restoreDisabled = restoreDisabled;
        }

        @Override
        public void run() {
            GatewayNetworkManager gm = context.getGatewayNetworkManager();
            String result = null;

            ServerId localServerId = gm.getServerAddress();
            ServerId controllerId = EAMGatewayHook.getInstance().getAgentHook().getControllerId();
            ServerInterface server = context.getGatewayNetworkManager().getServer(controllerId);
            ReceiveDownloadIntent downloadIntent =
                    (ReceiveDownloadIntent) gm.retrieveIntent("RECV_DOWNLOAD").orElseThrow();

            String localGwbkPath = null;
            CompletableFuture<String> downloadFuture = new CompletableFuture<>();
            // The pending future is registered under a fresh intent id before sendBackup is
            // called, so the incoming download already has a future to complete when it arrives.
            int nextId = EAMGatewayHook.getInstance().getNextIntentId();
            downloadIntent.addPendingFuture(nextId, downloadFuture);
            try {
                gm.getServiceManager().getService(controllerId, SendDownloadService.class)
                        .get()
                        .sendBackup(remoteBackupFilePath, nextId, localServerId);
                // Waits up to TIMEOUT_MINUTES (59). A timeout or any remote error lands in the
                // catch below, which drops the pending future so the intent no longer holds it.
                localGwbkPath = downloadFuture.get(TIMEOUT_MINUTES, TimeUnit.MINUTES);
            }
            catch (Exception e) {
                // no point in proceeding with restoration, no local backup to restore from
                downloadIntent.removePendingFuture(nextId);

                String msg = "Backup .gwbk file could not be retrieved from controller";
                logger.error(msg, e);
                result = String.format("FAIL: %s, %s", msg, e.getMessage());
            }

            if (result == null) {
                try {
                    verifyMinimumVersion(localGwbkPath);
                }
                catch (SAXException | IOException e) {
                    String msg = "Exception thrown when extracting backupinfo.xml from the .gwbk file";
                    logger.error(msg, e);
                    result = String.format("FAIL: %s, %s", msg, e.getMessage());
                }
                catch (VersionException e) {
                    String msg = "Problem found with the platform version of the backup .gwbk";
                    logger.error(msg, e);
                    result = String.format("FAIL: %s, %s", msg, e.getMessage());
                }
            }

            // attempt to install any missing modules that were part of the controller's gateway
            // if one or more modules could not be restored, it will be logged but will not prevent a full gateway restoration
            if (result == null && manifestXml != null) {
                downloadAndInstallModules(manifestXml, downloadIntent, gm.getServiceManager(), localServerId, controllerId);
            }

            if (result == null) {
                try {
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

            // send completion message
            MessageQueue queue = server.getQueue("EAM").orElse(server);
            EAMHelper.queuePost("_restore_result:" + intentId, RestoreBackupTask.AsyncRestoreIntent.class, queue, result);
        }

        private void verifyMinimumVersion(String localGwbkPath) throws SAXException, IOException, VersionException {
            File gwbk = new File(localGwbkPath);

            try {
                // Any NullPointerException from extracting or parsing backupinfo.xml is reported
                // as an IOException, as is a SAXException. The caller's IO branch therefore
                // handles both.
                BackupRestoreDelegate.BackupInfo backupInfo = BackupRestoreDelegate.BackupInfo.fromXML(new ByteArrayInputStream(GatewayUtils.unzipFile(gwbk,
                        "backupinfo.xml")));

                // Throws VersionException rather than IOException, so run() can report a version
                // mismatch separately from an unreadable archive.
                if (!BackupRestoreDelegate.isValidVersion(backupInfo.getVersion())) {
                    throw new VersionException(BundleUtil.get()
                            .getString("Config.System.Backup.RestoreFileVersionMismatch"));
                }
            }
            catch (SAXException e) {
                throw new IOException("SAXException thrown when processing backupinfo.xml", e);
            }
            catch (NullPointerException e) {
                throw new IOException("Can not retrieve file 'backupinfo.xml' from Gateway backup", e);
            }
        }

        /**
         * Parses the manifestXml of the remote controller for a list of installed modules,
         * requests a module download and installs each module by delegating to the installer in the gateway module manager.
         */
        private void downloadAndInstallModules(
            String manifestXml,
            ReceiveDownloadIntent downloadIntent,
            ServiceManager sm,
            ServerId localServerId,
            ServerId controllerId
        ) {
            Manifest manifest;
            try {
                // An unparseable manifest skips all module installs but does not stop the restore.
                manifest = Manifest.parseXmlString(manifestXml);
            }
            catch (Exception e) {
                logger.error("Cannot parse manifest.xml, modules cannot be installed", e);
                return;
            }

            // send a request to the controller for each module in the manifest
            List<Manifest.InstalledModule> modules = manifest.getModules();
            for (Manifest.InstalledModule module : modules) {
                GatewayModule localModule = context.getModuleManager().getModule(module.getId());
                // don't bother downloading any modules if the crc's match
                if (localModule != null && module.getCrc() == localModule.getInfo().getCrc()) {
                    logger.debugf("Local agent has same module crc as the archived module from the controller. Skipping installation of module '%s'",
                            module.getName());
                }
                else {
                    CompletableFuture<String> downloadFuture = new CompletableFuture<>();
                    // Each module gets its own intent id and future. The finally block removes the
                    // future whether the download succeeded, failed or timed out.
                    Integer nextId = EAMGatewayHook.getInstance().getNextIntentId();

                    // wait for the future to complete meaning the downloaded module was completely sent to the agent
                    downloadIntent.addPendingFuture(nextId, downloadFuture);
                    String localModulePath = null;
                    try {
                        sm.getService(controllerId, SendDownloadService.class)
                                .get()
                                .sendModule(localServerId, nextId, module.getName(), module.getModuleVersion().toParseableString());
                        // Waits up to MODULE_TIMEOUT_MINUTES (10) per module. Modules are fetched
                        // one at a time, so three differing modules can wait up to 30 minutes in
                        // total.
                        localModulePath = downloadFuture.get(MODULE_TIMEOUT_MINUTES, TimeUnit.MINUTES);
                    }
                    catch (Exception e) {
                        logger.warn(String.format(
                                "Module %s could not be retrieved from controller, it will not be installed during restoration",
                                module.getName()), e);
                    }
                    finally {
                        downloadIntent.removePendingFuture(nextId);
                    }

                    // read the saved module locally to install it
                    if (localModulePath != null) {
                        // The module is installed under "<name>.modl", built from the manifest
                        // name rather than from the downloaded file's name.
                        String moduleFileName = "%s.modl".formatted(module.getName());
                        byte[] fileBytes = null;
                        // The whole module file is read into memory before installing.
                        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(localModulePath))) {
                            fileBytes = IOUtils.toByteArray(bis);
                        }
                        catch (FileNotFoundException e) {
                            String errMsg = String.format("Could not locate file '%s': %s", localModulePath, e.getMessage());
                            logger.error(errMsg, e);
                        }
                        catch (IOException e) {
                            String errMsg = String.format("IOException when opening '%s': %s", localModulePath, e.getMessage());
                            logger.error(errMsg, e);
                        }

                        // A null fileBytes means the read failed and was logged. This module is
                        // skipped and the loop moves on to the next one.
                        if (fileBytes != null) {
                            try {
                                // install the module locally on the agent machine
                                ((ModuleManagerImpl) context.getModuleManager()).installModule(moduleFileName, fileBytes);
                            }
                            catch (Exception e) {
                                String errMsg = String.format("Could not install module '%s': %s", moduleFileName, e.getMessage());
                                logger.error(errMsg, e);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Checked type used only to separate a backup version mismatch from IO and parsing failures in
     * DownloadBackupRunner.
     */
    private static class VersionException extends Exception {
        public VersionException(String msg) {
            super(msg);
        }
    }
}
