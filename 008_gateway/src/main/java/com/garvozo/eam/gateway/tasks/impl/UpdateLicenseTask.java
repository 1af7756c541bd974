/*
 * Renews the licenses of a list of gateway agents in three steps per server. First, an async call
 * to getActivationDataForUpdate on the agent's LicensingService returns encoded activation data.
 * Next, the gateway passes that data to the activation server through reloadActivation and gets
 * license data back. Last, the license data is Base64-decoded, sent to the agent with sendLicense,
 * and saved locally through Archiver. Each step returns early after reporting a failure, so a
 * server is reported as successful only when every step, including the local save, succeeds. The
 * nested type creates instances from saved gateway task records.
 */
package com.garvozo.eam.gateway.tasks.impl;

import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.services.LicensingService;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.BasicEAMTaskSettingsRecord;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.Task;
import com.garvozo.ignition.gateway.tasks.TaskContext;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServiceManager;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.apache.wicket.extensions.wizard.WizardModel;
import org.apache.wicket.model.IModel;

public class UpdateLicenseTask extends AbstractEAMTask {

    public static final String TASK_TYPE = "updateLicense";

    private final String updateMsg = BundleUtil.get().getString("eam.tasks.updatelicense.update.msg");

    @Deprecated
    public UpdateLicenseTask(UUID id, BasicEAMTaskSettingsRecord settings, EAMTaskListener taskListener) {
        super(TASK_TYPE, id, settings, taskListener);
    }

    public UpdateLicenseTask(UUID id, BasicEAMTaskSettingsRecord settings, EAMTaskListener taskListener, String name) {
        super(name, TASK_TYPE, id, settings, taskListener);
    }

    protected String getLoggerName() {
        return "EAM.Tasks.UpdateLicenseTask";
    }

    @Override
    protected void queueOperation(final TaskContext context, List<ServerId> servers) throws Exception {
        // The same service manager serves both the async fetch and the later direct service lookup
        // inside each callback.
        final ServiceManager sm = context.getGatewayContext().getGatewayAreaNetworkManager().getServiceManager();
        getLogger().debugf("Starting update license task for %d servers. Servers: %s", servers.size(), servers.toString());
        // Counts servers finished earlier plus this batch. With 2 completed and 5 new servers, the
        // progress message reads against 7.
        int totalServers = getCompletedServers() + servers.size();
        setCompletedIncrement(totalServers);
        // The callbacks of this call share this lock so their activation-server requests run one
        // at a time. Each queueOperation call makes a new lock.
        final Object activationLock = new Object();
        for (int i = 0; i < servers.size(); i++) {
            final ServerId svr = servers.get(i);
            Future<?> future = sm.invokeAsync(svr,
                    LicensingService.class,
                    "getActivationDataForUpdate",
                    null,
                    (returnObj, throwable) -> {
                try {
                    if (!isStopped()) {
                        // A failed remote call ends processing for this server. Cancellation is
                        // skipped, and any other error is reported.
                        if (throwable != null) {
                            if (!(throwable instanceof CancellationException)) {
                                reportFailure(context, svr, (Exception) throwable);
                            }
                            return;
                        }
                        String activationEncoded = (String) returnObj;
                        // Only null is rejected at this point. A reply starting with FAIL carries
                        // the agent's error text and is reported unchanged.
                        if (activationEncoded == null) {
                            reportFailure(context, svr, new Exception(String.format("No result returned when requesting updated activation data from server %s", svr)));
                            return;
                        } else if (activationEncoded.startsWith("FAIL")) {
                            // The agent returned a failure message; report it as is.
                            reportFailure(context, svr, new Exception(activationEncoded));
                            return;
                        }

                        // don't do anything further if the activation server information could not be fetched.
                        boolean activationSuccessful = true;

                        String licenseData = null;
                        try {
                            // The cast expects an IgnitionGateway. A failed cast is caught below
                            // and reported like any other activation error.
                            IgnitionGateway gateway = (IgnitionGateway) context.getGatewayContext();
                            // wrap any contacting of the activation server in this synchronized block to only contact the activation server with one agent at a time.
                            synchronized (activationLock) {
                                licenseData = gateway.reloadActivation(activationEncoded);
                            }
                            // A null or empty reply, or one starting with FAIL, is thrown so the
                            // catch below logs it and reports the failure.
                            if (licenseData == null || licenseData.length() == 0)
                                throw new Exception("No response returned from IA activation server");
                            if (licenseData.startsWith("FAIL"))
                                throw new Exception(licenseData);
                        } catch (Exception e) {
                            // The flag lets the code after this catch return once the failure has
                            // been reported here.
                            activationSuccessful = false;
                            getLogger().error("Exception thrown when attempting to contact IA activation server", e);
                            reportFailure(context, svr, e);
                        }

                        // if we received activation information, send it to the agent.
                        if (!activationSuccessful) {
                            return;
                        }

                        // Looks up the agent's LicensingService and calls sendLicense directly
                        // within the callback with the decoded bytes. A decode or lookup error
                        // falls to the outer catch and is reported.
                        LicensingService lsvc = sm.getService(svr, LicensingService.class).get();
                        String licenseResult = lsvc.sendLicense(Base64.decode(licenseData));
                        // The agent's install reply is checked the same way: null, empty or
                        // FAIL-prefixed means failure.
                        if (licenseResult == null || licenseResult.length() == 0) {
                            reportFailure(context, svr, new Exception(String.format("No result was returned when installing license on server %s", svr)));
                            return;
                        } else if (licenseResult.startsWith("FAIL")) {
                            reportFailure(context, svr, new Exception(licenseResult));
                            return;
                        }

                        // The license has been applied on the agent; now it just needs to be saved locally.
                        boolean writeSuccess = true;
                        try {
                            // What gets saved for this server is the encoded licenseData text
                            // returned by the activation server, not the decoded bytes.
                            Archiver.getInstance().saveLicenseFile(licenseData, svr);
                        } catch (IOException e) {
                            writeSuccess = false;
                            reportFailure(context, svr, e);
                        }
                        // Success and the progress message follow only a completed save.
                        if (writeSuccess) {
                            reportSuccess(context, svr);
                            context.updateStatusMessage(String.format(updateMsg, getCompletedServers(), totalServers));
                        }
                    }
                }
                catch (Exception t) {
                    // Any other exception thrown inside the callback is reported as a failure for
                    // this server.
                    reportFailure(context, svr, t);
                }
            });
            addServiceCall(future);
        }
    }

    public static class UpdateLicenseTaskType extends AbstractEAMTaskType {

        public UpdateLicenseTaskType(EAMTaskListener taskListener) {
            super(UpdateLicenseTask.TASK_TYPE, "eam.tasks.updatelicense", true, true, taskListener);
        }

        @Override
        public Task createInstance(GatewayContext context, GatewayTaskRecord gatewayRecord) {
            // Each instance gets a random id, the settings found through the gateway record's
            // profile, and the gateway record's name.
            return new UpdateLicenseTask(UUID.randomUUID(),
                    (BasicEAMTaskSettingsRecord) findProfileSettingsRecord(context, gatewayRecord),
                    getTaskListener(), gatewayRecord.getName());
        }

        @Override
        public void buildWizardModel(WizardModel model, IModel<? extends List<? extends PersistentRecord>> dataModel) {
            super.buildWizardModel(model, dataModel);
            // The summary step is added after the base wizard steps.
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
