package com.garvozo.eam.gateway.tasks.impl.installmodules;

import com.garvozo.eam.gateway.services.ModuleService;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.web.EAMTaskSummaryPanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.ScheduleMode;
import com.garvozo.ignition.gateway.tasks.Task;
import com.garvozo.ignition.gateway.tasks.TaskContext;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.utils.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.wicket.extensions.wizard.WizardModel;
import org.apache.wicket.model.IModel;

/**
 * This task is responsible for installing/upgrading modules on the target gateway/servers. The module file paths
 * stored in the settings record are passed to {@link ModuleService} on each target server, which performs the
 * installation.
 */
public class InstallModulesTask extends AbstractEAMTask {
    /**
     * Task type key, shared by the task and its wizard type.
     */
    public static final String TASK_TYPE = "installModules";

    /**
     * JSON key under which the summary panel looks up the module list.
     */
    public static final String MODULE_INFO_KEY = "moduleInfoKey";
    /**
     * Keys of each module object that InstallModulesStep writes into the module info array.
     */
    public static final String NAME_KEY = "nameKey";
    public static final String VERSION_KEY = "versionKey";

    /**
     * Formatted with two numbers: servers completed so far and total servers, for example 3 of 5.
     */
    private final String updateMsg = BundleUtil.get().getString("eam.tasks.installmodule.update.msg");


    /**
     * Creates a task without a name
     *
     * @param id             an ID that uniquely identifies this task
     * @param settings       the {@link InstallModulesSettingsRecord} from which we can retrieve all needed information to execute
     * @param taskListener the task listener
     */
    @Deprecated
    public InstallModulesTask(UUID id, InstallModulesSettingsRecord settings, EAMTaskListener taskListener) {
        super(TASK_TYPE, id, settings, taskListener);
    }

    /**
     * The default constructor
     * @param id an ID that uniquely identifies this task
     * @param settings the settings record
     * @param taskListener the task listener
     * @param name the name
     */
    public InstallModulesTask(UUID id, InstallModulesSettingsRecord settings, EAMTaskListener taskListener, String name) {
        super(name, TASK_TYPE, id, settings, taskListener);
    }

    @Override
    protected String getLoggerName() {
        return "EAM.Tasks.InstallModules";
    }

    // override to get a final pass to do any clean up
    @Override
    protected void onCompletion(TaskContext context) {
        // Both records are looked up with getSettingsRecordId().
        InstallModulesSettingsRecord record = context.getGatewayContext().getPersistenceInterface().
            find(InstallModulesSettingsRecord.META, getSettingsRecordId());

        GatewayTaskRecord taskRecord =
            (GatewayTaskRecord) context.getGatewayContext().getPersistenceInterface().find(GatewayTaskRecord.META, getSettingsRecordId());

        ScheduleMode mode = taskRecord.getMode();

        // Don't proceed with cleanup tasks if our schedule mode is scheduled or on demand.
        List<String> modulePaths = record.getModulePaths();

        // Scheduled and on-demand tasks run again later, and queueOperation skips paths that no
        // longer exist. Their files must therefore survive this step.
        if (mode != ScheduleMode.OnDemand && mode != ScheduleMode.Scheduled) {
            modulePaths.forEach((modulePath) -> {
                File theFile = new File(modulePath);
                File parentFolder = theFile.getParentFile();
                // keep the modules folder around, remove the rest
                if (!"modules".equals(parentFolder.getName())) {
                    FileUtils.deleteQuietly(theFile);
                    FileUtils.deleteQuietly(parentFolder);
                }
            });
            getLogger().debugf("EAM Install Modules task successfully cleaned up %d cached modules", modulePaths.size());
        }
    }

    /**
     * Distribute the work configured by the user by passing the module paths that are stored in the settings record
     * to each target server
     *
     * @param context our current context, allowing us to access all other gateway stuff
     * @param servers all servers which belong to the current processing group
     */
    @Override
    protected void queueOperation(TaskContext context, List<ServerId> servers) throws Exception {

        ServiceManager sm = context.getGatewayContext().getGatewayAreaNetworkManager().getServiceManager();
        List<File> moduleFiles = new ArrayList<>();
        InstallModulesSettingsRecord record = context.getGatewayContext().getPersistenceInterface().
                find(InstallModulesSettingsRecord.META, getSettingsRecordId());

        // Missing files are logged and left out. The other modules are still sent.
        List<String> modulePaths = record.getModulePaths();
        for (String modulePath : modulePaths) {
            File moduleFile = new File(modulePath);
            if (!moduleFile.exists()) {
                String errMsg = String.format("Module file could not be located at '%s', it will not be sent", modulePath);
                getLogger().error(errMsg);
                continue;
            }
            moduleFiles.add(moduleFile);
        }

        // Prep the remaining servers for calling back when completed or failed
        int totalServers = getCompletedServers() + servers.size();
        setCompletedIncrement(totalServers);

        getLogger().infof("Starting install modules task for %d server(s). Servers: %s", servers.size(), servers.toString());
        // Stopping is checked before each server and each module, so a stop sends no further
        // calls.
        for (int i = 0; i < servers.size() && !isStopped(); i++) {
            ServerId svr = servers.get(i);
            // Counts only the files that were found. With none, no call is made and this server is
            // reported as failed here.
            final int totalTasks = moduleFiles.size(); // this needs to be final so that it can be accessed in a lambda
            if (totalTasks == 0) {
                reportFailure(context, svr, new Exception("None of the module files could be located"));
                continue;
            }
            // Fresh for each server. Every callback for that server shares these maps and this
            // counter. The map keys are file names, so two files with the same name share one
            // entry.
            ConcurrentHashMap<String,String> errorsMap = new ConcurrentHashMap<>();
            ConcurrentHashMap<String,String> statusMap = new ConcurrentHashMap<>();
            AtomicInteger completedInstalls = new AtomicInteger(0);
            for (File moduleFile : moduleFiles) {
                if (isStopped()) {
                    break;
                }

                final String moduleName = moduleFile.getName(); // final for use in the lambda
                getLogger().debugf("Installing module %s on server %s", moduleName, svr.getServerName());
                Object[] params = new Object[] {
                        moduleFile.getPath(),
                        moduleName
                };
                Future<?> future = sm.invokeAsync(svr, ModuleService.class, "installModule", params,
                        (returnObj, throwable) -> {
                    try {
                        String result = (String) returnObj;

                        String error = null;

                        // A cancelled call returns without being counted, so it never triggers the
                        // final report for its server.
                        if (throwable instanceof CancellationException) {
                            return;
                        }
                        if (throwable != null) {    // check for errors
                            error = throwable.getMessage();
                            if (StringUtils.isBlank(error)) {
                                error = throwable.toString();
                            }
                        } else {
                            // a null result is treated as a failure
                            if (result == null) {
                                error = String.format("No result was returned when installing module %s on server %s", moduleName, svr.getServerName());
                            } else {
                                // a result starting with "FAIL" means the install failed, otherwise it succeeded
                                if (result.startsWith("FAIL")) {
                                    error = result;
                                }
                            }
                        }

                        if (error != null) {
                            // save to errors map (so it can be included in the report)
                            errorsMap.put(moduleName, error);

                            // save to status map
                            statusMap.put(moduleName, error);
                        } else {
                            statusMap.put(moduleName, "SUCCESS");
                        }

                        StringBuffer buffer = new StringBuffer();
                        statusMap.forEach((theModuleName, theStatus) -> {
                            if (buffer.length() > 0) {
                                buffer.append(" ,");
                            }
                            buffer.append(theModuleName);
                            buffer.append("=");
                            buffer.append(theStatus);
                        });
                        getLogger().debugf("Task status for server '%s': %s", svr.getServerName(), buffer);

                        // count finished installs to know when all modules for this server are done
                        int finished = completedInstalls.incrementAndGet();
                        if (finished == totalTasks) {
                            // report the server's success or failure here
                            if (errorsMap.size() > 0) {
                                StringBuffer errBuffer = new StringBuffer();
                                errorsMap.forEach((theModuleName, theError) -> {
                                    if (errBuffer.length() > 0) {
                                        errBuffer.append(" ,");
                                    }
                                    errBuffer.append(theModuleName);
                                    errBuffer.append("=");
                                    errBuffer.append(theError);
                                });

                                reportFailure(context, svr, new Exception(errBuffer.toString()));
                            } else {
                                reportSuccess(context, svr);

                                // The progress message is updated only after a success.
                                context.updateStatusMessage(String.format(updateMsg, getCompletedServers(), totalServers));
                            }
                        }
                    } catch (Exception t) {
                        // report any unexpected exception as a failure
                        reportFailure(context, svr, t);
                    }
                });
                // Registers the call with the task so it can be tracked while running.
                addServiceCall(future);
            }
        }
    }

    /**
     * Defines how this task type is created, configured in the wizard and summarized.
     */
    public static class InstallModulesTaskType extends AbstractEAMTaskType {

        public InstallModulesTaskType(EAMTaskListener taskListener) {
            super(TASK_TYPE, "eam.tasks.installmodules", true, true, taskListener);
        }


        /**
         * Creates an instance of the Task Type that we associate with this interface
         */
        @Override
        public Task createInstance(GatewayContext context, GatewayTaskRecord gatewayRecord) {
            // Every instance gets a new random ID and reuses the settings record linked to the
            // gateway record.
            return new InstallModulesTask(UUID.randomUUID(),
                    (InstallModulesSettingsRecord) findProfileSettingsRecord(context, gatewayRecord),
                        getTaskListener(), gatewayRecord.getName());
        }

        @Override
        public void buildWizardModel(WizardModel model, IModel<? extends List<? extends PersistentRecord>> dataModel) {
            super.buildWizardModel(model, dataModel);
            model.add(new InstallModulesStep(dataModel));
            // The confirmation step is shown only if applyState recorded at least one license,
            // certificate or unsigned module. It reads the settings record at index 1, the same as
            // InstallModulesStep.
            model.add(new LicenseCertConfirmStep(dataModel), new WizardModel.ICondition() {
                @Override
                public boolean evaluate() {
                    boolean showLicenseAccept = true;
                    List<? extends PersistentRecord> items = (List<? extends PersistentRecord>) dataModel.getObject();
                    InstallModulesSettingsRecord settings = (InstallModulesSettingsRecord) items.get(1);
                    if (settings.getLicenseMap().isEmpty() && settings.getCertMap().isEmpty() &&
                            settings.getUnsignedModules().isEmpty()) {
                        showLicenseAccept = false;
                    }
                    return showLicenseAccept;
                }
            });
            super.addWizardSummary(model, dataModel, getSummaryItems());
        }

        @Override
        public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
            return InstallModulesSettingsRecord.META;
        }

        @Override
        public ReferenceField<GatewayTaskRecord> getSettingsRecordForeignKey() {
            return InstallModulesSettingsRecord.Profile;
        }

        /**
         * Used by the Wizard superclass to know what expand/collapse items to display in the task summary panel
         */
        @Override
        public List<EAMTaskSummaryPanel.SummaryItem> getSummaryItems() {
            List<EAMTaskSummaryPanel.SummaryItem> summaryItems = new ArrayList<>();
            // The summary item reads the module list from the MODULE_INFO_KEY entry of the task
            // JSON.
            EAMTaskSummaryPanel.SummaryItem modules = new EAMTaskSummaryPanel.SummaryItem(BundleUtil.get().getStringLenient("eam.tasks.installmodule.summary.modules"));
            modules.setJsonKey(MODULE_INFO_KEY);
            summaryItems.add(modules);
            return summaryItems;
        }
    }
}
