/*
 * Restarts a list of gateway agents by calling doRestart on each agent's RestartService
 * asynchronously. Each server's success or failure is reported back to the task as its call
 * finishes. queueOperation fires all calls without waiting, hands each Future to addServiceCall,
 * and lets the callbacks advance the progress message. The nested task type builds instances from
 * saved gateway task records and supplies the settings record type and wizard pages.
 */
package com.garvozo.eam.gateway.tasks.impl;

import com.garvozo.eam.gateway.services.RestartService;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.BasicEAMTaskSettingsRecord;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.Task;
import com.garvozo.ignition.gateway.tasks.TaskContext;
import com.garvozo.metro.api.ServerId;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.apache.wicket.extensions.wizard.WizardModel;
import org.apache.wicket.model.IModel;

public class RestartServiceTask extends AbstractEAMTask {

    public static final String TASK_TYPE = "restart";

    /**
     * Format string from the resource bundle. It is filled with the completed count and the total
     * count each time a restart succeeds.
     */
    private final String updateMsg = BundleUtil.get().getString("eam.tasks.restart.update.msg");

    @Deprecated
    public RestartServiceTask(UUID id, BasicEAMTaskSettingsRecord settings, EAMTaskListener taskListener) {
        super(TASK_TYPE, id, settings, taskListener);
    }

    public RestartServiceTask(UUID id, BasicEAMTaskSettingsRecord settings, EAMTaskListener taskListener, String name) {
        super(name, TASK_TYPE, id, settings, taskListener);
    }

    protected String getLoggerName() {
        return "EAM.Tasks.RestartServiceTask";
    }

    @Override
    protected void queueOperation(TaskContext context, List<ServerId> servers) throws Exception {
        getLogger().debugf("(id=%s) Starting restart task for %d servers. Servers: %s",
                getId(), servers.size(), servers.toString());
        // Adds this batch to the servers already completed so the progress count spans batches.
        // With 3 completed and 2 new servers, totalServers is 5 and messages read against 5.
        int totalServers = getCompletedServers() + servers.size();
        setCompletedIncrement(totalServers);
        for (int i = 0; i < servers.size(); i++) {
            final ServerId svr = servers.get(i);
            Future<?> future = context.getGatewayContext().getGatewayAreaNetworkManager().getServiceManager().invokeAsync(svr,
                    RestartService.class,
                    "doRestart",
                    null,
                    (returnObj, throwable) -> {
                try {
                    if (!isStopped()) {
                        if (throwable == null) {
                            reportSuccess(context, svr);
                            context.updateStatusMessage(String.format(updateMsg, getCompletedServers(), totalServers));
                        }
                        else {
                            if (!(throwable instanceof CancellationException)) {
                                reportFailure(context, svr, (Exception) throwable);
                            }
                        }
                    }
                }
                catch (Exception t) {
                    reportFailure(context, svr, t);
                }

            });
            // Registers the pending call with the base task; nothing in this loop waits for it.
            addServiceCall(future);
        }
    }

    public static class RestartServiceTaskType extends AbstractEAMTaskType {

        public RestartServiceTaskType(EAMTaskListener taskListener) {
            super(RestartServiceTask.TASK_TYPE, "eam.tasks.restart", true, true, taskListener);
        }

        @Override
        public Task createInstance(GatewayContext context, GatewayTaskRecord gatewayRecord) {
            return new RestartServiceTask(UUID.randomUUID(),
                    (BasicEAMTaskSettingsRecord) findProfileSettingsRecord(context, gatewayRecord),
                    getTaskListener(), gatewayRecord.getName());
        }

        @Override
        public void buildWizardModel(WizardModel model, IModel<? extends List<? extends PersistentRecord>> dataModel) {
            // The base wizard steps are added first and the summary step after them.
            super.buildWizardModel(model, dataModel);
            super.addWizardSummary(model, dataModel);
        }

        @Override
        public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
            return BasicEAMTaskSettingsRecord.META;
        }

        @Override
        public ReferenceField<GatewayTaskRecord> getSettingsRecordForeignKey() {
            return BasicEAMTaskSettingsRecord.Profile;
        }
    }
}
