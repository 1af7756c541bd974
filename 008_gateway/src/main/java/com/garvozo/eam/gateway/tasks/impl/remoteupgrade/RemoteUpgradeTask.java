/*
 * Sends upgrade zips to remote agents and tracks each agent's progress in a persisted
 * RemoteUpgradeRecord. queueOperation reads the task settings JSON. parseJson turns it into one
 * UpgradeServer per agent, and createUpgradeRecords filters these down to connected, known agents
 * whose installed modules can be fetched, saving a fresh record for each. buildAltIgnitionZips
 * then writes one reduced zip per architecture. That zip keeps only the modules some accepted
 * agent has installed and adds any selected custom modules. Uploads run asynchronously with at
 * most three in flight, and the static helpers update or clear the persisted status. The nested
 * RemoteUpgradeTaskType creates task instances and adds the zip and custom module wizard steps.
 */
package com.garvozo.eam.gateway.tasks.impl.remoteupgrade;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.services.UpgradeService;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.BasicEAMTaskSettingsRecord;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.JSONKeyValueSettings;
import com.garvozo.eam.gateway.tasks.impl.ReadValueSettings;
import com.garvozo.eam.gateway.tasks.web.EAMTaskSummaryPanel;
import com.garvozo.eam.gateway.tasks.web.SelectCustomModulesStep;
import com.garvozo.eam.gateway.tasks.web.SelectUpgradeZipStep;
import com.garvozo.eam.upgrader.ArchType;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.modules.ModuleInfoParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ModuleIdTranslations;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.Task;
import com.garvozo.ignition.gateway.tasks.TaskContext;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServiceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.wicket.extensions.wizard.WizardModel;
import org.apache.wicket.model.IModel;
import org.json.JSONArray;
import org.json.JSONObject;

import simpleorm.dataset.SQuery;

/**
 * Per-run state lives in instance fields. upgradeServers is filled only by createUpgradeRecords
 * and is read by every later step, so the steps in queueOperation must run in the order shown.
 */
public class RemoteUpgradeTask extends AbstractEAMTask {
    /**
     * Used both as this instance's task type and as the registered type id in
     * RemoteUpgradeTaskType.
     */
    public static final String TASK_TYPE = "remoteUpgrade";
    public static final String SETTINGS_INSTALL_DATA = "installData";
    public static final String SETTINGS_CUSTOM_DO_UPGRADE_MODULES = "customDoUpgradeModules";
    /**
     * Keys read from the installData and tempFileInfo settings arrays in parseJson.
     */
    public static final String ARCH_KEY = "arch";
    public static final String PLATFORM_VERSION_KEY = "version";
    public static final String ZIP_FILE_PATH_KEY = "zipFilePath";
    public static final String SERVERS_KEY = "servers";
    public static final String SERVER_ID_KEY = "serverId";
    public static final String MODULES_KEY = "modules";
    public static final String IN_ZIP_KEY = "inZip";

    private static final String LOGGER_NAME = "EAM.Tasks.RemoteUpgrade";
    /**
     * Prefix for reduced zip names, so a source "upgrade.zip" becomes "_truncated_upgrade.zip"
     * inside the temp folder.
     */
    private static final String ZIP_SMALL = "_truncated_";
    /**
     * Maximum wait per server for an upload slot before that server is failed.
     */
    private static final int SEMAPHORE_WAIT_MINS = 60;

    /**
     * STATUS_CHANGE_MSG_ALL is formatted with a status name and a server count,
     * STATUS_CHANGE_MSG_AGENT with a status name, a descriptive server id and a message, and
     * SEND_MSG with the completed and total server counts.
     */
    private static final String STATUS_CHANGE_MSG_ALL = BundleUtil.get().getString("eam.tasks.remoteUpgrade.taskMessage.statusChange");
    private static final String STATUS_CHANGE_MSG_AGENT = BundleUtil.get().getString("eam.tasks.remoteUpgrade.taskMessage.statusChange.agent");
    private static final String SEND_MSG = BundleUtil.get().getString("eam.tasks.remoteUpgrade.taskMessage.send");


    /**
     * Keyed by architecture; onCompletion deletes each file here and then its parent folder once
     * that folder is empty.
     */
    private Map<ArchType, File> zipsToSend = new HashMap<>();
    //Agents locked in for the task duration. Agents within this list have all their information for the task
    private List<UpgradeServer> upgradeServers = new ArrayList<>();
    /**
     * Permits are taken in the queueOperation loop and given back in the upload callback, so a
     * fourth upload waits until one of three running uploads finishes.
     */
    private Semaphore semaphore = new Semaphore(3); //prevent the gateway from uploading too many files at once


    public RemoteUpgradeTask(UUID id, BasicEAMTaskSettingsRecord settings, EAMTaskListener taskListener, String name) {
        super(name, TASK_TYPE, id, settings, taskListener);
    }

    protected String getLoggerName() {
        return LOGGER_NAME;
    }

    @Override
    protected void queueOperation(TaskContext context, List<ServerId> servers) throws Exception {
        // The cast assumes the record behind this task is a JSONKeyValueSettings; any other type
        // throws ClassCastException.
        JSONKeyValueSettings settings = (JSONKeyValueSettings) getSettingsRecord();

        // installData groups servers by architecture, tempFileInfo gives each architecture's file
        // path and platform version, and the custom module array may be absent, hence the
        // Optional.
        JSONArray installSettings = (JSONArray) settings.get(SETTINGS_INSTALL_DATA);
        JSONArray filePathSettings = (JSONArray) settings.get("tempFileInfo");
        JSONArray modulesArr = (JSONArray) settings.get(SETTINGS_CUSTOM_DO_UPGRADE_MODULES);
        Optional<JSONArray> customModulesOpt = Optional.ofNullable(modulesArr);

        getLogger().debugf("(id=%s) Starting remote upgrade distribution task for %d servers. Servers: %s",
                getId(), servers.size(), servers.toString());

        // Counts servers already finished plus those still to run, e.g. 2 completed and 3
        // remaining gives 5, the total shown in SEND_MSG.
        int totalServers = getCompletedServers() + servers.size();
        setCompletedIncrement(totalServers);

        //parse the input data to determine the paths, architectures, and servers to which to send files
        List<UpgradeServer> serversFromSettings = parseJson(installSettings, filePathSettings);
        // Must run before buildAltIgnitionZips, which iterates upgradeServers and expects a saved
        // record for each of them.
        createUpgradeRecords(serversFromSettings, servers, context);
        // generate the smaller upgrade zip
        buildAltIgnitionZips(customModulesOpt,  context);

        // Only servers accepted by createUpgradeRecords get QueueZip; the rejected ones already
        // carry a failure status.
        updateUpgradeStatusAll(RemoteUpgradeStatus.QueueZip, context);

        for(UpgradeServer us : upgradeServers) {

            // Blocks this loop, not the uploads, for up to SEMAPHORE_WAIT_MINS minutes.
            boolean acquired = semaphore.tryAcquire(SEMAPHORE_WAIT_MINS, TimeUnit.MINUTES);
            if(!acquired) {
                Exception e = new Exception(String.format("Task could not reserve upload slot after waiting %d minutes", SEMAPHORE_WAIT_MINS));
                // On timeout no permit is held, so the loop moves on without releasing anything.
                reportUploadFailure(us, RemoteUpgradeStatus.SendFail, context, e);
                continue;
            }

            getLogger().debugf("Upload slot reserved, the zip upload will now begin. %d upload slot(s) remain.", semaphore.availablePermits());
            updateUpgradeStatusAgent(RemoteUpgradeStatus.SendZip, us.serverId, "", getLogger());
            // Asks the agent's UpgradeService to run sendUpgradeZip with the absolute path of the
            // reduced zip; the lambda runs once that call completes or fails.
            Future<?> future = context.getGatewayContext().getGatewayAreaNetworkManager()
                    .getServiceManager()
                    .invokeAsync(us.serverId, UpgradeService.class, "sendUpgradeZip",
                            new Object[]{us.getSmallUpgradeZip().getAbsolutePath()},
                            (returnObj, throwable) -> {
                                // Released first so the slot frees up whatever the outcome, even
                                // when the task has stopped.
                                semaphore.release();
                                getLogger().debugf("Upload slot released. %d upload slot(s) remain.", semaphore.availablePermits());
                                try {
                                    // Results are ignored once the task is stopped, and a
                                    // CancellationException is not reported as a failure.
                                    if (!isStopped()) {
                                        if (throwable == null) {
                                            reportUploadSuccess(us,  context);
                                            context.updateStatusMessage(String.format(SEND_MSG, getCompletedServers(), totalServers));
                                        } else if (!(throwable instanceof CancellationException)) {
                                            // A throwable that is not an Exception makes this cast
                                            // throw; the catch below then reports it as SendFail.
                                            reportUploadFailure(us, RemoteUpgradeStatus.SendFail, context, (Exception) throwable);
                                        }
                                    }
                                } catch(Exception t) {
                                    reportUploadFailure(us, RemoteUpgradeStatus.SendFail, context, t);
                                }
                            });

            // Hands the future to the base task, which keeps it with the task's other service
            // calls.
            addServiceCall(future);
        }
    }

    /**
     * Builds one UpgradeServer for each server entry under each installData item, and resolves
     * that item's zip and platform version through its architecture string.
     */
    private List<UpgradeServer> parseJson(JSONArray installSettings, JSONArray filePathSettings) throws Exception {
        List<UpgradeServer> theUpgradeServers = new ArrayList<>();

        // Both maps are keyed by the raw architecture string, so a later tempFileInfo entry for
        // the same architecture overwrites an earlier one.
        HashMap<String, String> fileMap = new HashMap<>();
        HashMap<String, Version> versionMap = new HashMap<>();
        for (int i = 0; i < filePathSettings.length(); i++) {
            JSONObject fileInfo = filePathSettings.getJSONObject(i);
            String archStr = fileInfo.getString(ARCH_KEY);
            String filePath = fileInfo.getString("filePath");
            fileMap.put(archStr, filePath);

            Version zipPlatformVersion = Version.parse(fileInfo.getString(PLATFORM_VERSION_KEY));
            versionMap.put(archStr, zipPlatformVersion);
        }
        for (int i = 0; i < installSettings.length(); i++) {
            JSONObject json = installSettings.getJSONObject(i);
            String archStr = json.getString(ARCH_KEY);
            ArchType arch = ArchType.fromString(archStr);

            String settingZipPath = fileMap.get(archStr);
            Version zipPlatformVersion = versionMap.get(archStr);

            long taskId = getTaskId();
            // Only the file name is taken from the stored path: for "/x/y/a.zip" with "/" as the
            // separator this gives "a.zip".
            String filename = settingZipPath.substring(settingZipPath.lastIndexOf(File.separator) + 1, settingZipPath.length());
            // The zip is looked up under the EAM temp folder in a subfolder named by the task id,
            // e.g. temp "/t", task 12 and "a.zip" give "/t/12/a.zip".
            String zipFilePath = EAMHelper.getEAMSystemTempFolder().getPath() + File.separator + taskId + File.separator + filename;
            File zipFile = new File(zipFilePath);
            // A missing zip throws out of queueOperation before any record is created for any
            // server.
            if (!zipFile.exists()) {
                throw new Exception(String.format("Upgrade zip %s no longer exists!", zipFile.getAbsolutePath()));
            }
            JSONArray servers = json.getJSONArray(SERVERS_KEY);
            for (int j = 0; j < servers.length(); j++) {
                //create a new instance of UpgradeServer
                JSONObject server = servers.getJSONObject(j);
                String serverIdStr = server.getString(SERVER_ID_KEY);
                ServerId serverId = ServerId.fromString(serverIdStr);
                UpgradeServer us = new UpgradeServer(arch, zipFile, serverId, zipPlatformVersion);

                //parse the "modules" object
                JSONArray modulesJson = server.optJSONArray(MODULES_KEY);
                // Modules from the settings are optional; for servers that pass the checks,
                // createUpgradeRecords later replaces this list with what the agent reports.
                if (modulesJson != null) {
                    for (int k = 0; k < modulesJson.length(); k++) {
                        JSONObject theModuleJson = modulesJson.getJSONObject(k);
                        AgentUpgradeInfo.AgentModuleInfo moduleInfo = new AgentUpgradeInfo.AgentModuleInfo(theModuleJson);
                        us.addModule(moduleInfo);
                    }
                }
                theUpgradeServers.add(us);
            }
        }
        return theUpgradeServers;
    }

    /**
     * Each server that fails a check is reported and skipped. Only servers passing every check get
     * a PrepZip record and join upgradeServers.
     */
    private void createUpgradeRecords(List<UpgradeServer> serversFromSettings, List<ServerId> servers, TaskContext taskContext) {
        GatewayContext context = taskContext.getGatewayContext();
        PersistenceInterface pi = context.getPersistenceInterface();
        for(UpgradeServer us : serversFromSettings) {
            //skip the servers that were already done
            if(!servers.contains(us.serverId)) {
                getLogger().debugf("Server '%s' has already been processed by the task, skipping.", us.serverId.toDescriptiveString());
                continue;
            }

            //if a record already exists, delete it
            List<RemoteUpgradeRecord> records = pi.query(new SQuery<>(RemoteUpgradeRecord.META)
                    .eq(RemoteUpgradeRecord.ServerIdFld, us.serverId.toEncodedString()));
            // Only the first matching record is removed. Its folder is checked after the delete is
            // saved, so this record no longer counts as a user of that folder.
            if(!records.isEmpty()) {
                RemoteUpgradeRecord record = records.get(0);
                String upgradeZipFolder = record.getUpgradeZipFolder();
                record.deleteRecord();
                pi.save(record);
                maybeDeleteUpgradeZip(upgradeZipFolder);
            }

            //check if the agent is online
            ServerState state = context.getGatewayAreaNetworkManager().getServerState(us.serverId);
            // Any state other than Connected fails the server with AgentNotConnected.
            if (state != ServerState.Connected) {
                reportUploadFailure(us, RemoteUpgradeStatus.AgentNotConnected, taskContext, new Exception(String.format("Server '%s' is not connected", us.serverId.toDescriptiveString())));
                continue;
            }

            //check if we can find its record in the db
            List<AgentRecord> agentRecords = pi.query(new SQuery<>(AgentRecord.META)
                    .eq(AgentRecord.ServerId_2, us.serverId.toEncodedString()));
            if (agentRecords.isEmpty()) {
                String msg = String.format("Agent '%s' not found", us.serverId.toDescriptiveString());
                reportUploadFailure(us, RemoteUpgradeStatus.AgentNotFound, taskContext, new Exception(msg));
                continue;
            }
            AgentRecord agentRecord = agentRecords.get(0);

            //we should have an agent with its state, call it for installation info
            try {
                ServiceManager sm = context.getGatewayAreaNetworkManager().getServiceManager();
                @SuppressWarnings("OptionalGetWithoutIsPresent") //we would catch the exception
                String jsonStr = sm.getService(us.serverId, UpgradeService.class).get().getInstallationInfo();
                JSONObject json = new JSONObject(jsonStr);

                // The agent's JSON must contain an "installedModules" array; otherwise JSONObject
                // throws and the server fails with TaskException.
                JSONArray modulesArr = json.getJSONArray("installedModules");
                List<AgentUpgradeInfo.AgentModuleInfo> modules = new ArrayList<>(modulesArr.length());
                for (int i = 0; i < modulesArr.length(); i++) {
                    JSONObject moduleJson = modulesArr.getJSONObject(i);
                    AgentUpgradeInfo.AgentModuleInfo moduleInfo = new AgentUpgradeInfo.AgentModuleInfo(moduleJson);
                    modules.add(moduleInfo);
                }
                // The agent's own list replaces any modules given in the settings and drives which
                // modules stay in the reduced zip.
                us.replaceModules(modules);
            }
            catch (Exception e) {
                reportUploadFailure(us, RemoteUpgradeStatus.TaskException, taskContext, e);
                continue;
            }

            //create and save a new record for this agent
            RemoteUpgradeRecord record = pi.createNew(RemoteUpgradeRecord.META);
            record.setServerId(us.serverId);
            record.setAgentGroup(agentRecord.getGroupName());
            record.setUpgradeStatus(RemoteUpgradeStatus.PrepZip);
            pi.save(record);
            upgradeServers.add(us);
        }
    }

    /**
     * Records the failure with the base task, then stores the new status on the agent's record
     * with the exception message.
     */
    protected void reportUploadFailure(UpgradeServer us, RemoteUpgradeStatus newStatus, TaskContext context, Exception e) {
        super.reportFailure(context, us.serverId, e);
        updateUpgradeStatusAgent(newStatus, us.serverId, e.getMessage(), getLogger());
    }

    protected void reportUploadSuccess(UpgradeServer us, TaskContext context) {
        super.reportSuccess(context, us.serverId);
        // Master role servers still end at ReadyToUpgrade, but their status message carries the
        // redundancy warning text.
        if (ServerId.Role.Master == us.serverId.getRole()) {
            updateUpgradeStatusAgent(RemoteUpgradeStatus.ReadyToUpgrade, us.serverId,
                    BundleUtil.i18n("eam.tasks.remoteUpgrade.redundancy.warning"), getLogger());
        } else {
            updateUpgradeStatusAgent(RemoteUpgradeStatus.ReadyToUpgrade, us.serverId, "", getLogger());
        }
    }

    /**
     * The required module ids are the union over all accepted servers, so every reduced zip keeps
     * a module if any agent of any architecture has it.
     */
    private void buildAltIgnitionZips(Optional<JSONArray> customModulesOpt, TaskContext context) throws Exception {
        Set<String> requiredModuleIds = new HashSet<>();
        List<File> customModules = new ArrayList<>();

        if(customModulesOpt.isPresent()) {
            JSONArray customModulesArr = customModulesOpt.get();
            for(int i = 0; i < customModulesArr.length(); i++) {
                JSONObject json = customModulesArr.getJSONObject(i);
                SelectCustomModulesStep.SimpleModule sm = SelectCustomModulesStep.SimpleModule.fromJson(json);
                File modlFile = new File(sm.filePath);
                if(!modlFile.exists()) {
                   // One missing custom module file aborts the whole operation before any zip is
                   // written.
                   throw new Exception(String.format("Module '%s' was not found at file location '%s'", sm.name, sm.filePath));
                }
                customModules.add(modlFile);
            }
        }

        //reduce the set of zips to create, prevent duplicates for architectures
        Map<ArchType, File> existingZips = new HashMap<>();

        //build the list of modules which are needed for upgrading
        for(UpgradeServer upgradeServer : upgradeServers) {
            // The first server seen for an architecture supplies the source zip, and later servers
            // with that architecture share it.
            if(!existingZips.containsKey(upgradeServer.arch)) {
                existingZips.put(upgradeServer.arch, upgradeServer.getFullUpgradeZip());
            }

            List<AgentUpgradeInfo.AgentModuleInfo> modules = upgradeServer.getModules();

            // For a zip platform version whose major number is above 7, each id goes through
            // ModuleIdTranslations.translate; for 7 or below it is added as reported.
            if(upgradeServer.zipPlatformVersion.getMajor() > 7) {
                modules.forEach(info -> requiredModuleIds.add(ModuleIdTranslations.translate(info.id)));
            } else {
                modules.forEach(info -> requiredModuleIds.add(info.id));
            }
        }

        //create a new zip file
        PersistenceInterface pi = context.getGatewayContext().getPersistenceInterface();

        // A single temp folder holds the reduced zips for all architectures, and its path is
        // stored on every affected record.
        File tempFolder = EAMHelper.newEAMTempFolder();
        String modlPath = "user-lib/modules/";
        String modlSuffix = ".modl";

        //for each architecture, create an upgrade zip
        for(Map.Entry<ArchType, File> entry :  existingZips.entrySet()) {
            File sourceZip = entry.getValue();
            File zipTruncated = new File(tempFolder + File.separator + ZIP_SMALL + sourceZip.getName());

            //build a way to reference each module file to exclude (if found to be unnecessary)
            List<String> moduleFiles = new ArrayList<>();

            try(ZipFile zf = new ZipFile(sourceZip)) {
                Enumeration e = zf.entries();
                while(e.hasMoreElements()) {
                    ZipEntry ze = (ZipEntry) e.nextElement();
                    // Only entries named like "user-lib/modules/<name>.modl" count as candidate
                    // modules.
                    if(ze.getName().startsWith(modlPath) && ze.getName().endsWith(modlSuffix)) {
                        moduleFiles.add(ze.getName());
                    }
                }

                Set<String> toRemove = new HashSet<>();

                for(String moduleFilePath : moduleFiles) {
                    byte[] moduleXml = null;
                    // An IOException leaves moduleXml null, so the module is logged below and
                    // stays in the zip.
                    try (InputStream is = zf.getInputStream(zf.getEntry(moduleFilePath))) {
                        moduleXml  = GatewayUtils.unzipFile(is, "module.xml");
                    } catch (IOException  ignored) {}

                    ModuleInfo moduleInfo = moduleXml != null && moduleXml.length != 0
                            ? ModuleInfoParser.fromXML(new ByteArrayInputStream(moduleXml))
                            : null;

                    if(moduleInfo != null) {
                        String moduleId = moduleInfo.getId();
                        // A module whose id no agent reports is excluded; one whose info could not
                        // be read is never excluded.
                        if(!requiredModuleIds.contains(moduleId)) {
                            toRemove.add(moduleFilePath);
                        }
                    } else {
                        getLogger().errorf("Unable to extract module info for module '%s'\n", moduleFilePath);
                    }
                }

                try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipTruncated))) {
                    // Copies every entry not in toRemove, then adds the custom modules.
                    writeToFile(zos, zf, customModules, toRemove);
                    zos.flush();
                }

                for(UpgradeServer us : upgradeServers) {
                   // Every server with this architecture gets the same reduced zip. get(0) relies
                   // on the record saved in createUpgradeRecords.
                   if(us.arch == entry.getKey()) {
                       us.setSmallUpgradeZipFile(zipTruncated);
                       List<RemoteUpgradeRecord> records = pi.query(new SQuery<>(RemoteUpgradeRecord.META)
                               .eq(RemoteUpgradeRecord.ServerIdFld, us.serverId.toEncodedString()));
                       RemoteUpgradeRecord record = records.get(0);
                       record.setUpgradeZipFolder(tempFolder.getAbsolutePath());
                       pi.save(record);
                   }
                }
            }
        }
    }

    /**
     * Each kept entry is read fully into memory and written under a new ZipEntry that carries only
     * its name, so the other attributes come from ZipOutputStream defaults.
     */
    private void writeToFile(ZipOutputStream zos, ZipFile sourceZip, List<File> customModules, Set<String> toExclude) throws IOException {
        Enumeration e = sourceZip.entries();
        while (e.hasMoreElements()) {
            ZipEntry sourceZipEntry = (ZipEntry) e.nextElement();
            if(!toExclude.contains(sourceZipEntry.getName())) {
                getLogger().tracef("Zipping '%s'", sourceZipEntry.getName());
                ZipEntry newEntry = new ZipEntry(sourceZipEntry.getName());
                zos.putNextEntry(newEntry);
                byte[] bytes;
                try (InputStream is = sourceZip.getInputStream(sourceZipEntry)) {
                    bytes = IOUtils.toByteArray(is);
                }
                zos.write(bytes);
                zos.closeEntry();
            }
        }

        String baseModlPath = "user-lib/modules/%s";
        for(File customModule : customModules) {
            // Custom modules go under user-lib/modules/ with their file name. If that name was
            // already written, putNextEntry throws a ZipException for the duplicate entry.
            ZipEntry entry = new ZipEntry(String.format(baseModlPath, customModule.getName()));
            zos.putNextEntry(entry);
            byte[] bytes = FileUtils.readFileToByteArray(customModule);
            zos.write(bytes);
            zos.closeEntry();
            getLogger().tracef("Zipping '%s'", entry.getName());
        }
    }

    /**
     * Logs and shows one summary message, then sets every accepted server's record to the status
     * with an empty message.
     */
    private void updateUpgradeStatusAll(RemoteUpgradeStatus newStatus, TaskContext context) {
        String msg = String.format(STATUS_CHANGE_MSG_ALL, newStatus.name(), upgradeServers.size());
        getLogger().info(msg);
        context.updateStatusMessage(msg);
        upgradeServers.forEach(us -> updateUpgradeStatusAgent(newStatus, us.serverId, "", getLogger()));
    }

    /**
     * Looks up the record by the encoded server id; when none exists the change is only logged and
     * nothing is saved.
     */
    public static void updateUpgradeStatusAgent(RemoteUpgradeStatus newStatus, ServerId serverId, String msg, LoggerEx logger) {
        logger.debugf(STATUS_CHANGE_MSG_AGENT, newStatus.name(), serverId.toDescriptiveString(), msg);

        PersistenceInterface pi = EAMGatewayHook.getInstance().getContext().getPersistenceInterface();
        List<RemoteUpgradeRecord> records = pi.query(new SQuery<>(RemoteUpgradeRecord.META)
                .eq(RemoteUpgradeRecord.ServerIdFld, serverId.toEncodedString()));
        if(records.isEmpty()) {
            logger.errorf("RemoteUpgradeRecord was not found for agent '%s'", serverId.toDescriptiveString());
        } else {
            RemoteUpgradeRecord record = records.get(0);
            record.setUpgradeStatus(newStatus);
            record.setStatusMessage(msg);
            pi.save(record);
        }
    }

    /**
     * Returns an empty Optional when the server has no record.
     */
    public static Optional<RemoteUpgradeStatus> getCurrentStatus(ServerId serverId) {
        PersistenceInterface pi = EAMGatewayHook.getInstance().getContext().getPersistenceInterface();
        RemoteUpgradeRecord record = pi.queryOne(new SQuery<>(RemoteUpgradeRecord.META)
                .eq(RemoteUpgradeRecord.ServerIdFld, serverId.toEncodedString()));
        return Optional.ofNullable(record != null ? record.getUpgradeStatus() : null);
    }

    /**
     * Deletes the file and then its parent folder; deleteQuietly also removes a folder that still
     * has contents.
     */
    public static void deleteOldFile(File theFile) {
        File parentFolder = theFile.getParentFile();
        FileUtils.deleteQuietly(theFile);
        FileUtils.deleteQuietly(parentFolder);
    }

    /**
     * A null path does nothing. The folder is deleted only when no record still names it as its
     * upgrade zip folder.
     */
    public static void maybeDeleteUpgradeZip(String upgradeZipFolderStr) {
        if(upgradeZipFolderStr == null) return;
        PersistenceInterface pi = EAMGatewayHook.getInstance().getContext().getPersistenceInterface();
        List<RemoteUpgradeRecord> records = pi.query(new SQuery<>(RemoteUpgradeRecord.META)
                .eq(RemoteUpgradeRecord.UpgradeZipFolder, upgradeZipFolderStr));
        if(records.isEmpty()) {
            File theZipFolder = new File(upgradeZipFolderStr);
            FileUtils.deleteQuietly(theZipFolder);
        }
    }

    @Override
    protected void onCompletion(TaskContext context) {
        zipsToSend.forEach((archType, truncatedFile) -> {
            //get the parent folder to delete later
            String parentFolderStr = truncatedFile.getParent();
            //delete the truncated file
            FileUtils.deleteQuietly(truncatedFile);

            //delete the folder, if it's empty
            File parentFolder = new File(parentFolderStr);
            // The folder is deleted only when the listing shows nothing left in it.
            String[] remainingFiles = parentFolder.list();
            if (remainingFiles.length == 0) {
                FileUtils.deleteQuietly(parentFolder);
            }
        });
    }

    public static class RemoteUpgradeTaskType extends AbstractEAMTaskType {

        public RemoteUpgradeTaskType(EAMTaskListener taskListener) {
            super(TASK_TYPE, "eam.tasks.remoteUpgrade", true, true, taskListener);
        }

        /**
         * Each instance gets a new random UUID and the settings record found for the gateway task
         * record.
         */
        public Task createInstance(GatewayContext context, GatewayTaskRecord gatewayRecord) {
            return new RemoteUpgradeTask(UUID.randomUUID(), (BasicEAMTaskSettingsRecord) findProfileSettingsRecord(context, gatewayRecord), getTaskListener(), gatewayRecord.getName());
        }

        @Override
        public void buildWizardModel(WizardModel model, IModel<? extends List<? extends PersistentRecord>> dataModel) {
            super.buildWizardModel(model, dataModel);

            model.add(new SelectUpgradeZipStep(dataModel));
            model.add(new SelectCustomModulesStep(dataModel));
            super.addWizardSummary(model, dataModel);
        }

        public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
            return BasicEAMTaskSettingsRecord.META;
        }

        public ReferenceField<GatewayTaskRecord> getSettingsRecordForeignKey() {
            return BasicEAMTaskSettingsRecord.Profile;
        }

        @Override
        public List<EAMTaskSummaryPanel.SummaryItem> getSummaryItems() {
            ArrayList<EAMTaskSummaryPanel.SummaryItem> items = new ArrayList<>(1);

            EAMTaskSummaryPanel.SummaryItem zips = new EAMTaskSummaryPanel.SummaryItem(BundleUtil.get().getStringLenient("eam.tasks.remoteUpgrade.selectedZips")) {
                @Override
                public String mapValue(ReadValueSettings settings) throws Exception {
                    JSONArray jsonArray = (JSONArray) settings.get("tempFileInfo");
                    StringBuilder buffer = new StringBuilder();
                    for(int i = 0; i < jsonArray.length(); i++) {
                        if(buffer.length() > 0) buffer.append(", ");
                        JSONObject json = jsonArray.getJSONObject(i);
                        String zipName = json.getString("filePath");
                        String fileName = zipName.substring(zipName.lastIndexOf(File.separator)+1, zipName.length());
                        buffer.append(fileName);
                    }
                    return buffer.toString();
                }
            };
            // The item is bound to the installData key, and its value text comes from mapValue.
            zips.setRequiresMapping(true);
            zips.setJsonKey(SETTINGS_INSTALL_DATA);

            items.add(zips);
            return items;
        }
    }

    /**
     * Holds one agent's architecture, zips, platform version and module list for the run. It is an
     * inner class, so each instance belongs to the task that created it.
     */
    private class UpgradeServer {
        public final ArchType arch;
        private File fullUpgradeZipFile;
        private File smallUpgradeZipFile;
        public final ServerId serverId;
        public final Version zipPlatformVersion;
        /**
         * Starts with the modules from the settings; replaceModules swaps in a new list rather
         * than copying into this one.
         */
        private List<AgentUpgradeInfo.AgentModuleInfo> modules = new ArrayList<>();


        public UpgradeServer(ArchType arch, File fullUpgradeZip, ServerId serverId, Version zipPlatformVersion) {
            this.arch = arch;
            fullUpgradeZipFile = fullUpgradeZip;
            this.serverId = serverId;
            this.zipPlatformVersion = zipPlatformVersion;
        }

        public void addModule(AgentUpgradeInfo.AgentModuleInfo module) {
            modules.add(module);
        }

        public List<AgentUpgradeInfo.AgentModuleInfo> getModules() {
            return modules;
        }

        public void replaceModules(List<AgentUpgradeInfo.AgentModuleInfo> newList) {
            modules = newList;
        }

        public File getFullUpgradeZip() {
            return fullUpgradeZipFile;
        }

        public void setFullUpgradeZip(File newZip) {
            fullUpgradeZipFile = newZip;
        }

        public File getSmallUpgradeZip() {
            return smallUpgradeZipFile;
        }

        public void setSmallUpgradeZipFile(File newZip) {
            smallUpgradeZipFile = newZip;
        }
    }
}
