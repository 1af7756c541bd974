/*
 * Gateway task that activates a license on each selected server. queueOperation reloads the
 * settings, maps each encoded server id to its key, and asks each server asynchronously for
 * activation data. The gateway sends that data to the activation server under a lock, sends the
 * decoded license back to the server through its LicensingService, and archives the license file.
 * Each server ends in reportSuccess or reportFailure, and each future goes to addServiceCall. The
 * nested task type builds task instances and the wizard, which adds the license step and a
 * summary.
 */
package com.garvozo.eam.gateway.tasks.impl.activatelicense;

import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.services.LicensingService;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.web.EAMTaskSummaryPanel;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.apache.wicket.extensions.wizard.WizardModel;
import org.apache.wicket.model.IModel;

public class ActivateLicenseTask extends AbstractEAMTask {

	public static final String TASK_TYPE = "activateLicense";

	/**
	 * Read from the bundle when the task is constructed; its format takes the completed-server
	 * count and totalServers.
	 */
	private final String updateMsg = BundleUtil.get().getString("eam.tasks.activatelicense.update.msg");

	@Deprecated
	public ActivateLicenseTask(UUID id, ActivateLicenseSettingsRecord settings, EAMTaskListener taskListener) {
		super(TASK_TYPE, id, settings, taskListener);
	}

	public ActivateLicenseTask(UUID id, ActivateLicenseSettingsRecord settings, EAMTaskListener taskListener, String name) {
		super(name, TASK_TYPE, id, settings, taskListener);
	}

	@Override
	protected String getLoggerName() {
		return "EAM.Tasks.ActivateLicense";
	}

	@Override
	protected void queueOperation(TaskContext context, List<ServerId> servers) throws Exception {
		ServiceManager sm = context.getGatewayContext().getGatewayAreaNetworkManager().getServiceManager();
		// Reloads the record by id instead of using the one passed to the constructor, so the
		// latest saved pairs are used.
		ActivateLicenseSettingsRecord record = context.getGatewayContext().getPersistenceInterface().find(
			ActivateLicenseSettingsRecord.META,
			getSettingsRecordId()
		);
		List<String> keyList = record.getLicenseKeys();
		HashMap<String, String> keyMap = new HashMap<>();
		// Keys are encoded server strings, matching ServerKey.toString. An entry without "="
		// throws and ends the whole operation. Only the text between the first and second "=" is
		// used as the key.
		keyList.forEach(keyProp -> {
			String[] elements = keyProp.split("=");
			keyMap.put(elements[0], elements[1]);
		});
		// Already completed servers plus this batch, used as the total in status messages.
		int totalServers = getCompletedServers() + servers.size();
		setCompletedIncrement(totalServers);
		getLogger().infof("Starting activate license task for %d server(s). Servers: %s", servers.size(), servers.toString());

		// Shared by every callback from this call, so only one sendActivation request runs at a
		// time.
		Object activationLock = new Object();

		for (int i = 0; i < servers.size(); i++) {
			ServerId svr = servers.get(i);
			// A server with no key fails at once and no remote call is made.
			if (!keyMap.containsKey(svr.toEncodedString())) {
				reportFailure(context, svr, new Exception(
					String.format("Server %s was not in the license keys list in the settings record. License will not be applied", svr)));
				continue;
			}
			String licenseKey = keyMap.get(svr.toEncodedString());
			Future<?> future = sm.invokeAsync(
				svr,
				LicensingService.class,
				"requestActivationData",
				new Object[]{licenseKey},
				(returnObj, throwable) -> {
					try {
						// Once the task is stopped, callbacks report nothing.
						if (!isStopped()) {
							if (throwable != null) {
								// A cancelled call is not reported as a failure.
								if (!(throwable instanceof CancellationException)) {
									reportFailure(context, svr, (Exception) throwable);
								}
							} else {
								String activationEncoded = (String) returnObj;
								if (activationEncoded == null) {
									reportFailure(context, svr, new Exception(
										String.format("No result returned when requesting activation data from server %s", svr)));
								} else if (activationEncoded.startsWith("FAIL")) {
									reportFailure(context, svr, new Exception(activationEncoded));
								} else {
									String licenseData = null;
									boolean licenseValid = true;
									try {
										// If the gateway context is not an IgnitionGateway, the
										// cast throws inside this try and the server is reported
										// as failed.
										IgnitionGateway gateway = (IgnitionGateway) context.getGatewayContext();
										synchronized (activationLock) {
											// Throwing an exception from inside the lock will still release the lock
											licenseData = gateway.sendActivation(activationEncoded);
										}
										// Empty and "FAIL" replies are turned into exceptions so
										// the one catch below logs and reports them.
										if (licenseData == null || licenseData.length() == 0) {
											throw new Exception("No response returned from IA activation server");
										} else if (licenseData.startsWith("FAIL")) {
											throw new Exception(licenseData);
										}
									} catch (Exception e) {
										licenseValid = false;
										getLogger().error("Exception thrown when attempting to contact IA activation server", e);
										reportFailure(context, svr, e);
									}
									if (licenseValid) {
										// Waits for the service, then installs the Base64-decoded
										// license; an exception thrown here reaches the outer
										// catch.
										String licenseResult = sm.getService(svr, LicensingService.class).get().sendLicense(Base64.decode(licenseData));
										if (licenseResult == null || licenseResult.length() == 0) {
											reportFailure(context, svr, new Exception(String.format("No result was returned when installing license on server %s", svr)));
										} else if (licenseResult.startsWith("FAIL")) {
											reportFailure(context, svr, new Exception(licenseResult));
										} else {
											boolean writeSuccess = true;
											try {
												// Archives licenseData in its still-encoded form.
												Archiver.getInstance().saveLicenseFile(licenseData, svr);
											} catch (IOException e) {
												writeSuccess = false;
												reportFailure(context, svr, e);
											}
											if (writeSuccess) {
												// Success is reported only after both the install
												// and the archive have worked.
												reportSuccess(context, svr);
												context.updateStatusMessage(
													String.format(updateMsg, getCompletedServers(), totalServers));
											}
										}
									}
								}
							}
						}
					} catch (Exception t) {
						reportFailure(context, svr, t);
					}
				}
			);
			addServiceCall(future);
		}
	}


	public static class ActivateLicenseTaskType extends AbstractEAMTaskType {

		public ActivateLicenseTaskType(EAMTaskListener taskListener) {
			super(TASK_TYPE, "eam.tasks.activatelicense", true, true, taskListener);
		}

		@Override
		public Task createInstance(GatewayContext context, GatewayTaskRecord gatewayRecord) {
			// Each instance gets a new random UUID, and the profile's settings record must be an
			// ActivateLicenseSettingsRecord.
			return new ActivateLicenseTask(
				UUID.randomUUID(),
				(ActivateLicenseSettingsRecord) findProfileSettingsRecord(context, gatewayRecord),
				getTaskListener(),
				gatewayRecord.getName());
		}

		@Override
		public void buildWizardModel(WizardModel model, IModel<? extends List<? extends PersistentRecord>> dataModel) {
			super.buildWizardModel(model, dataModel);
			model.add(new ActivateLicenseSettingsStep(dataModel));
			super.addWizardSummary(model, dataModel, getSummaryItems());
		}

		@Override
		public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
			return ActivateLicenseSettingsRecord.META;

		}

		@Override
		public ReferenceField<GatewayTaskRecord> getSettingsRecordForeignKey() {
			return ActivateLicenseSettingsRecord.Profile;
		}

		@Override
		public List<EAMTaskSummaryPanel.SummaryItem> getSummaryItems() {
			List<EAMTaskSummaryPanel.SummaryItem> summaryItems = new ArrayList<>();
			// The summary item is tied to LICENSE_SETTINGS_KEY, and getStringLenient is used for
			// its bundle text.
			EAMTaskSummaryPanel.SummaryItem licenses = new EAMTaskSummaryPanel.SummaryItem(BundleUtil.get().getStringLenient("eam.tasks.activatelicense.summary.licenses"));
			licenses.setJsonKey(ActivateLicenseSettingsRecord.LICENSE_SETTINGS_KEY);
			summaryItems.add(licenses);
			return summaryItems;
		}
	}
}
