/*
 * Unactivates the licenses of a list of gateway agents. For each server it asynchronously calls
 * unactivateLicense on the agent's LicensingService and decodes the returned text as an
 * UnactivationNotice. It then forwards the notice to the activation server through the gateway
 * and, on confirmation, removes the agent's stored license file through Archiver. A server counts
 * as a success only when every step succeeds. An empty reply, a reply starting with FAIL, a decode
 * error or a file error is each reported as a failure for that server. The nested type creates
 * instances from saved gateway task records.
 */
package com.garvozo.eam.gateway.tasks.impl;

import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.services.LicensingService;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.BasicEAMTaskSettingsRecord;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.licensing.UnactivationNotice;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.Task;
import com.garvozo.ignition.gateway.tasks.TaskContext;
import com.garvozo.metro.api.ServerId;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.apache.wicket.extensions.wizard.WizardModel;
import org.apache.wicket.model.IModel;

public class UnactivateLicenseTask extends AbstractEAMTask {

    public static final String TASK_TYPE = "unactivateLicense";

    /**
     * Format string filled with the completed count and the total count after each successful
     * unactivation.
     */
    private final String updateMsg = BundleUtil.get().getString("eam.tasks.unactivatelicense.update.msg");

    @Deprecated
    public UnactivateLicenseTask(UUID id, BasicEAMTaskSettingsRecord settings, EAMTaskListener taskListener) {
        super(TASK_TYPE, id, settings, taskListener);
    }

    public UnactivateLicenseTask(UUID id, BasicEAMTaskSettingsRecord settings, EAMTaskListener taskListener, String name) {
        super(name, TASK_TYPE, id, settings, taskListener);
    }

    protected String getLoggerName() {
        return "EAM.Tasks.UnactivateLicenseTask";
    }

    @Override
    protected void queueOperation(final TaskContext context, List<ServerId> servers) throws Exception {
        getLogger().infof("Starting unactivate license task for %d servers. Servers: %s", servers.size(), servers.toString());
        // Counts servers finished earlier plus this batch. For example, 4 completed and 3 new
        // gives a total of 7 in the progress message.
        int totalServers = getCompletedServers() + servers.size();
        setCompletedIncrement(totalServers);
        // Only the callbacks of this one queueOperation call share this lock, so agents queued
        // together reach the activation server one at a time. A later call creates its own lock.
        final Object activationLock = new Object();
        for (int i = 0; i < servers.size(); i++) {
            final ServerId svr = servers.get(i);
            Future<?> future = context.getGatewayContext().getGatewayAreaNetworkManager().getServiceManager().invokeAsync(svr,
                    LicensingService.class,
                    "unactivateLicense",
                    null,
                    (returnObj, throwable) -> {
                try {
                    if (!isStopped()) {
                        if (throwable == null) {
                            String result = (String) returnObj;
                            // A null or empty agent reply counts as a failure that names the
                            // server.
                            if (result == null || result.length() == 0)
                                reportFailure(context, svr, new Exception(String.format("No response returned from '%s'", svr.getServerName())));
                            else {
                                // result holds an encoded UnactivationNotice; send it to the activation server
                                if (result.startsWith("FAIL")) {
                                    // A reply starting with FAIL is the agent's own error text,
                                    // and it becomes the failure message.
                                    reportFailure(context, svr, new Exception(result));
                                }
                                else {
                                    UnactivationNotice un = null;
                                    try {
                                        un = new UnactivationNotice(result);
                                    }
                                    catch (Exception e) {
                                        // A decode error leaves un null, so the activation and
                                        // file steps below are skipped after the failure is
                                        // reported.
                                        getLogger().error("Could not decode UnactivationNotice", e);
                                        reportFailure(context, svr, e);
                                    }
                                    if (un != null) {
                                        try {
                                            // The cast expects the gateway context to be an
                                            // IgnitionGateway. If the cast fails, the catch below
                                            // reports a failure.
                                            IgnitionGateway gateway = (IgnitionGateway) context.getGatewayContext();
                                            String result2;
                                            // Synchronized to only talk to the activation server one at a time
                                            synchronized (activationLock) {
                                                result2 = gateway.sendUnactivation(un);
                                            }
                                            // The activation server's reply follows the same rules
                                            // as the agent's reply. A null or empty reply, or one
                                            // with a FAIL prefix, is thrown and then reported by
                                            // the catch below.
                                            if (result2 == null || result2.length() == 0)
                                                throw new Exception("No response returned from IA activation server");
                                            else if (result2.startsWith("FAIL"))
                                                throw new Exception(result2);
                                            else {
                                                // Unactivation confirmed, so the agent's license file is removed
                                                try {
                                                    // The file is removed only after the activation
                                                    // server confirms, and success is reported only
                                                    // after removal. If removal fails, the server is
                                                    // reported as failed even though the unactivation
                                                    // already went through.
                                                    Archiver.getInstance().removeLicenseFile(svr);
                                                    reportSuccess(context, svr);
                                                    context.updateStatusMessage(String.format(updateMsg, getCompletedServers(), totalServers));
                                                }
                                                catch (IOException ioe) {
                                                    // Wraps the I/O error with the agent's name so the
                                                    // enclosing catch reports a readable message.
                                                    throw new Exception(String.format("Could not delete license.ipl for agent '%s': %s", svr.getServerName(), ioe.getMessage()));
                                                }
                                            }
                                        }
                                        catch (Exception e) {
                                            reportFailure(context, svr, e);
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // A cancelled call is not treated as a failure; any other error from
                            // the remote call is reported.
                            if (!(throwable instanceof CancellationException)) {
                                reportFailure(context, svr, (Exception) throwable);
                            }
                        }
                    }
                }
                catch (Exception t) {
                    // Anything thrown outside the inner handlers, such as from reporting or status
                    // updates, is reported as a failure for this server.
                    reportFailure(context, svr, t);
                }

            });
            addServiceCall(future);
        }
    }

    public static class UnactivateLicenseTaskType extends AbstractEAMTaskType {

        public UnactivateLicenseTaskType(EAMTaskListener taskListener) {
            super(UnactivateLicenseTask.TASK_TYPE, "eam.tasks.unactivatelicense", true, true, taskListener);
        }

        @Override
        public Task createInstance(GatewayContext context, GatewayTaskRecord gatewayRecord) {
            // Each instance gets a random id, the settings found through the gateway record's
            // profile, and the gateway record's name.
            return new UnactivateLicenseTask(UUID.randomUUID(),
                    (BasicEAMTaskSettingsRecord) findProfileSettingsRecord(context, gatewayRecord),
                    getTaskListener(), gatewayRecord.getName());
        }

        @Override
        public void buildWizardModel(WizardModel model, IModel<? extends List<? extends PersistentRecord>> dataModel) {
            super.buildWizardModel(model, dataModel);
            // The base wizard steps come first and the summary step is appended after them.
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
