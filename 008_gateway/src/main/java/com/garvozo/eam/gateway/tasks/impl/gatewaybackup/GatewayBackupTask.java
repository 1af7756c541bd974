/*
 * Runs a backup task across agent gateways. queueOperation asks each server for its manifest, and
 * each reply drives runGatewayBackup, which may skip the transfer when the manifest matches the
 * archived one, then waits on a download future for the backup file and archives it.
 * requestModulesAsync then asks the agent for modules whose name and CRC are not yet archived, and
 * registers an AsyncBackupIntent whose receive reports the server's outcome. An agent that throws
 * RemoteException on the async request is handled by tryLegacyGatewayBackup through blocking
 * calls. The pendingIntents list is shared by these callbacks and is cleared on suspend, cancel
 * and completion.
 */
package com.garvozo.eam.gateway.tasks.impl.gatewaybackup;

import com.garvozo.eam.gateway.intents.ReceiveDownloadIntent;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.util.ArchivedFile;
import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.services.BackupService;
import com.garvozo.eam.gateway.services.Manifest;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.Task;
import com.garvozo.ignition.gateway.tasks.TaskContext;
import com.garvozo.metro.api.CentralManager;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.ex.RemoteException;
import com.garvozo.metro.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.wicket.extensions.wizard.WizardModel;
import org.apache.wicket.model.IModel;

/**
 * Collects gateway backups and modules from agent gateways into the archive.
 */
public class GatewayBackupTask extends AbstractEAMTask {

	/**
	 * Shared by the task and BackupServiceTaskType, so instances and their type carry the same
	 * type name.
	 */
	public static final String TASK_TYPE = "backup";
	public static final String ID_DELIMITER = ",";
	/**
	 * Format text filled with the completed server count and then totalServers whenever a server
	 * succeeds.
	 */
	public static final String UPDATE_MSG = BundleUtil.get().getString("eam.tasks.backup.update.msg");

	// Default: 1 hour.
	private static final int DEFAULT_BACKUP_TRANSFER_TIMEOUT_MILLIS = Math.toIntExact(TimeUnit.HOURS.toMillis(1));

	/**
	 * Completed servers plus the servers queued by the latest queueOperation; AsyncBackupIntent
	 * reads it through getTotalServers.
	 */
	private int totalServers;
	/**
	 * Module intents registered with the network manager and not yet answered; every access locks
	 * the list, since callbacks add and remove entries while suspend, cancel and completion clear
	 * it.
	 */
	private final List<AsyncBackupIntent> pendingIntents = new ArrayList<>();

	public GatewayBackupTask(UUID id, GatewayBackupSettingsRecord settings, EAMTaskListener taskListener, String name) {
		super(name, TASK_TYPE, id, settings, taskListener);
	}

	protected String getLoggerName() {
		return "EAM.Tasks.BackupGateway";
	}

	@Override
	public Optional<Task.TaskStateModel> suspend(long timeoutMS) throws TimeoutException, InterruptedException {
		// Unregisters every outstanding module intent before handing over to the base suspend.
		clearAsyncIntents(getCurrentContext());
		return super.suspend(timeoutMS);
	}

	@Override
	public void cancel(long timeoutMS) throws TimeoutException, InterruptedException {
		// Same cleanup as suspend, ahead of the base cancel.
		clearAsyncIntents(getCurrentContext());
		super.cancel(timeoutMS);
	}

	@Override
	protected void onCompletion(TaskContext context) {
		killServiceCalls();
		// Unregisters module intents still waiting for a reply once the run completes.
		clearAsyncIntents(context);
	}

	@Override
	protected void queueOperation(
		TaskContext context,
		List<ServerId> servers) throws Exception {

		ServiceManager sm = context.getGatewayContext().getGatewayAreaNetworkManager().getServiceManager();
		GatewayBackupSettingsRecord record = context.getGatewayContext().getPersistenceInterface().find(GatewayBackupSettingsRecord.META, getSettingsRecordId());

		boolean forceBackup = true;
		// Counts earlier completions too, e.g. 2 servers already completed and 3 passed in give
		// totalServers 5.
		totalServers = getCompletedServers() + servers.size();
		setCompletedIncrement(totalServers);

		getLogger().infof("Starting backup task for %d server(s). Servers: %s", servers.size(), servers.toString());
		for(int i = 0; i < servers.size(); i++) {
			final ServerId svr = servers.get(i);

			// Each server gets a non-blocking getManifest call; its callback receives either the
			// manifest XML or the error, and all further work for that server happens in
			// runGatewayBackup.
			Future<?> future = sm.invokeAsync(svr, BackupService.class, "getManifest", null, (returnObj, throwable) -> {
				try {
					// Replies arriving after the task stopped are dropped without a success or
					// failure report.
					if(!isStopped()) {
						getLogger().debugf("Received backup manifest for %s", svr);
						if(throwable != null) {
							// Any other error marks this server failed, with the throwable cast to
							// Exception.
							if(!(throwable instanceof CancellationException))
								reportFailure(context, svr, (Exception) throwable);
							// else: the service call was cancelled, ignore this exception.
						} else {
							runGatewayBackup(context, forceBackup, svr, ((String) returnObj));
						}
					}
				} catch(Exception t) {
					// Exceptions thrown by runGatewayBackup also end as a failure report for this
					// server.
					reportFailure(context, svr, t);
				}
			});
			addServiceCall(future);
		}
	}

	/**
	 * Handles one agent's manifest: parses it, decides whether a backup is needed, pulls the
	 * backup file through the RECV_DOWNLOAD intent, archives it and starts the module request.
	 * Success is reported later by requestModulesAsync or the module intent; failures are reported
	 * here.
	 */
	private void runGatewayBackup(TaskContext context, boolean forceBackup, ServerId svr, String manifestXml) {
		Instant begin = Instant.now();
		GatewayNetworkManager gm = context.getGatewayContext().getGatewayAreaNetworkManager();
		ServiceManager sm = gm.getServiceManager();
		boolean valid = true;
		Manifest manifest = null;
		try {
			manifest = Manifest.parseXmlString(manifestXml);
		} catch(Exception e) {
			// An unparsable manifest is reported as a failure and leaves valid false, so no backup
			// is requested.
			valid = false;
			getLogger().errorf("Exception thrown when trying to parse manifest from agent: '%s'", new String[]{manifestXml}, e);
			reportFailure(context, svr, e);
		}

		boolean backupNeeded = true;
		// With forceBackup set the archive comparison is skipped and backupNeeded stays true;
		// otherwise a null manifest from a failed parse also yields true.
		if(!forceBackup) {
			backupNeeded = isBackupNeeded(svr, manifest);
		}

		getLogger().debugf("For %s, valid=%b and backupNeeded=%b", svr, valid, backupNeeded);
		if(valid && backupNeeded) {
			getLogger().debugf("Will request backup from %s, elapsed milliseconds=%d", svr, begin.until(Instant.now(), ChronoUnit.MILLIS));

			// Register a pending download future, then ask the agent to send its backup; the future is
			// always removed again once the wait is over.
			CompletableFuture<String> downloadFuture = new CompletableFuture<>();
			ReceiveDownloadIntent downloadIntent = (ReceiveDownloadIntent) gm.retrieveIntent("RECV_DOWNLOAD").get();
			// The intent id links the agent's later upload to this downloadFuture.
			Integer nextId = EAMGatewayHook.getInstance().getNextIntentId();
			String downloadPath = null;

			try {
				// Registering before the request is sent means a quick upload from the agent
				// already finds the future.
				downloadIntent.addPendingFuture(nextId, downloadFuture);
				sm.getService(svr, BackupService.class).get().requestGatewayBackupAsync(nextId);
				int timeoutMillis = getBackupTransferTimeoutMillis();
				// Blocks this callback until the download yields a local file path or the timeout
				// passes; a TimeoutException falls into the generic catch and is reported as a
				// failure.
				downloadPath = downloadFuture.get(timeoutMillis, TimeUnit.MILLISECONDS);
			} catch(RemoteException e) {
				getLogger().debugf(
					"Backup retrieval task threw RemoteException for agent '%s'. This may be because the agent " +
						"is an older version. Will attempt legacy backup retrieval task.",
					svr.toDescriptiveString()
				);
				// The fallback handles the server fully, including its success or failure report,
				// and leaves downloadPath null.
				tryLegacyGatewayBackup(context, svr, manifestXml, manifest);
			} catch(Exception e) {
				reportFailure(context, svr, e);
			} finally {
				// Runs on success, fallback and failure alike, so no stale future stays in the
				// download intent.
				downloadIntent.removePendingFuture(nextId);
			}

			// downloadPath is null after the fallback or any failure, so only a completed download
			// is archived.
			if(downloadPath != null) {
				try {
					saveBackup(svr, downloadPath, manifestXml);
				} catch(IOException e) {
					reportFailure(context, svr, e);
					// Returning here skips the module request when the backup could not be
					// archived.
					return;
				}

				requestModulesAsync(context, manifest, svr);
			}
		}
	}

	/**
	 * Reads the system property ignition.eam.task.collectBackup.transferTimeout in milliseconds;
	 * Integer.getInteger falls back to 3,600,000 (one hour) when it is absent or not a valid
	 * integer.
	 */
	public static int getBackupTransferTimeoutMillis() {
		return Integer.getInteger(
			"ignition.eam.task.collectBackup.transferTimeout",
			DEFAULT_BACKUP_TRANSFER_TIMEOUT_MILLIS
		);
	}

	/**
	 * Hands the downloaded file and its manifest XML to the archiver; an IOException propagates to
	 * runGatewayBackup.
	 */
	private void saveBackup(ServerId svr, String backupFilePath, String manifestXml) throws IOException {
		File theFile = new File(backupFilePath);
		Archiver archiver = Archiver.getInstance();
		archiver.saveGwbk(svr, theFile, manifestXml);
	}

	/**
	 * Tries the legacy way of getting a backup right off of the APIs.
	 */
	private void tryLegacyGatewayBackup(TaskContext context, ServerId svr, String manifestXml, Manifest manifest) {
		Instant begin = Instant.now();
		ServiceManager sm = context.getGatewayContext().getGatewayAreaNetworkManager().getServiceManager();
		ServerId localAddr = context.getGatewayContext().getGatewayAreaNetworkManager().getServerAddress();
		Exception error = null;

		getLogger().debugf("Will request backup from %s, elapsed milliseconds=%d", svr, begin.until(Instant.now(), ChronoUnit.MILLIS));
		// Blocking call: the agent receives the local server address and the manifest XML and
		// answers with text starting with FAIL or with a file path.
		String result = sm.getService(svr, BackupService.class).get().requestGatewayBackup(localAddr, manifestXml);
		if(result.startsWith("FAIL")) {
			error = new Exception(result);
		} else {
			File backupFile = new File(result);
			// A returned path that does not exist locally counts as a failure.
			if(!backupFile.exists()) {
				error = new Exception(String.format("%s was not found in archive folder '%s'", "backup.gwbk", result));
			}
		}

		// Without a parsed manifest the module check is skipped.
		if(manifest != null) {
			try {
				getLogger().debugf("Will run archive module check for %s, elapsed milliseconds=%d", svr, begin.until(Instant.now(), ChronoUnit.MILLIS));
				String moduleList = determineModules(manifest, svr);
				if(StringUtils.isBlank(moduleList)) {
					getLogger().debugf("No modules need to be backed up for this agent");
				} else {
					List<String> results = requestModules(svr, moduleList);
					if(!results.isEmpty()) {
						getLogger().infof("Elapsed milliseconds=%d, the following modules have been successfully archived: %s", begin.until(Instant.now(), ChronoUnit.MILLIS), results);
					}
				}
			} catch(Exception e) {
				// A module error replaces any earlier backup error, so only the last error is
				// reported.
				error = e;
			}
		}

		getLogger().debugf("Marking task as complete for %s, elapsed milliseconds=%d", svr, begin.until(Instant.now(), ChronoUnit.MILLIS));
		// The server is reported once, as a success only when neither the backup nor the module
		// step set an error.
		if(error == null) {
			reportSuccess(context, svr);
			context.updateStatusMessage(String.format(UPDATE_MSG, getCompletedServers(), totalServers));
		} else {
			reportFailure(context, svr, error);
		}
	}

	/**
	 * Returns false only when the new manifest and the first archived manifest.xml for this server
	 * agree on internal database revision and startup timestamp; no archive, a null manifest or an
	 * unreadable previous manifest all give true.
	 */
	private boolean isBackupNeeded(ServerId svr, Manifest manifest) {
		Archiver archiver = Archiver.getInstance();

		boolean backupNeeded = true; // assume true, then disprove if needed.
		getLogger().debugf("Checking archive for %s", svr);
		List<ArchivedFile> previousFiles = archiver.getAgentFiles(svr, "manifest.xml");

		if(manifest != null && !previousFiles.isEmpty()) {
			ArchivedFile lastArchive = previousFiles.get(0);
			File manifestFile = lastArchive.getTheFile();
			try {
				Manifest previousManifest = Manifest.parseFile(manifestFile);
				long dbRevision = manifest.getInternalDbRevision();
				long startTime = manifest.getStartupTimestamp();
				long prevDbRevision = previousManifest.getInternalDbRevision();
				long previousStartTime = previousManifest.getStartupTimestamp();

				// E.g. revision 12 and startup 1000 in both manifests skip the backup, while
				// revision 13 against 12 requests one.
				if(dbRevision == prevDbRevision && startTime == previousStartTime) {
					getLogger().debugf("Gateway startup timestamp and internal database revision are the same as the most recent backup. A backup is not needed for %s", svr);
					backupNeeded = false;
				}
			} catch(Exception e) {
				getLogger().errorf("Exception thrown when trying to parse previous manifest located at '%s'",
					new String[]{manifestFile.getAbsolutePath()}, e);
			}
		}
		return backupNeeded;
	}

	/**
	 * Returns the ids of the agent's modules that need archiving as one comma-separated string, or
	 * an empty string when none do; archived files without a simple name are not considered.
	 */
	private String determineModules(Manifest manifest, ServerId svr) throws Exception {
		Archiver archiver = Archiver.getInstance();
		StringBuilder buffer = new StringBuilder();

		// Group the archived modules by their simple name.
		List<ArchivedFile> archivedModules = archiver.getModules();
		HashMap<String, List<ArchivedFile>> archiveMap = new HashMap<>();

		archivedModules.stream().filter((module) -> {
			return module.getSimpleName().isPresent();
		}).forEach((module) -> {
			List<ArchivedFile> moduleList = archiveMap.getOrDefault(module.getSimpleName().get(), new ArrayList<>());
			moduleList.add(module);
			archiveMap.put(module.getSimpleName().get(), moduleList);
		});

		// Gather the IDs of the agent's modules that are not yet in the archive with the same CRC.
		List<Manifest.InstalledModule> agentModules = manifest.getModules();
		List<String> neededModuleIds = new ArrayList<>();
		boolean moduleFound;

		// A module is needed when no archived file shares its name, or when none of the files with
		// that name has the same CRC.
		for(Manifest.InstalledModule module : agentModules) {
			if(!archiveMap.containsKey(module.getName())) {
				neededModuleIds.add(module.getId());
			} else {
				List<ArchivedFile> moduleList = archiveMap.get(module.getName());
				moduleFound = false;

				for(ArchivedFile theModule : moduleList) {
					if(module.getCrc() == theModule.getCrc()) {
						moduleFound = true;
						break;
					}
				}

				if(!moduleFound) {
					neededModuleIds.add(module.getId());
				}
			}
		}

		// The id com.garvozo.eam is never requested from an agent.
		neededModuleIds.remove("com.garvozo.eam");
		if(!neededModuleIds.isEmpty()) {
			// Each id is followed by a comma, so ids a and b yield "a,b,".
			neededModuleIds.forEach((moduleId) -> {
				buffer.append(moduleId + ",");
			});
			if(this.getLogger().isDebugEnabled()) {
				this.getLogger().debugf("Will request the following modules from agent '%s': %s", new Object[]{svr, buffer.toString()});
			}
		}

		return buffer.toString();
	}

	/**
	 * Archives missing modules without waiting: reports success at once when determineModules
	 * finds none, otherwise registers an AsyncBackupIntent and asks the agent to answer it later.
	 * Any exception, including one from determineModules, marks the server failed.
	 */
	private void requestModulesAsync(TaskContext context, Manifest manifest, ServerId svr) {
		ServiceManager sm = context.getGatewayContext().getGatewayAreaNetworkManager().getServiceManager();

		try {
			String moduleList = determineModules(manifest, svr);
			if(StringUtils.isBlank(moduleList)) {
				getLogger().debug("No modules needed to be backed up for this agent");
				reportSuccess(context, svr);
				return;
			}

			Integer nextId = EAMGatewayHook.getInstance().getNextIntentId();
			AsyncBackupIntent asyncIntent = new AsyncBackupIntent(this, svr, nextId.toString());

			// Registered before the request goes out, so the agent's answer finds the intent under
			// its id.
			registerAsyncIntent(context, asyncIntent);
			sm.getService(svr, BackupService.class).get().requestModulesAsync(nextId.toString(), moduleList);
		} catch(Exception e) {
			reportFailure(context, svr, e);
		}
	}

	/**
	 * Blocking counterpart for the legacy path; it takes the network manager from
	 * getCurrentContext rather than a passed context.
	 */
	private List<String> requestModules(ServerId svr, String moduleList) {
		ServiceManager sm = getCurrentContext().getGatewayContext().getGatewayAreaNetworkManager().getServiceManager();
		ServerId localAddr = getCurrentContext().getGatewayContext().getGatewayAreaNetworkManager().getServerAddress();

		return sm.getService(svr, BackupService.class).get().requestModules(localAddr, moduleList);
	}

	private void registerAsyncIntent(TaskContext context, AsyncBackupIntent intent) {
		GatewayNetworkManager gm = context.getGatewayContext().getGatewayAreaNetworkManager();

		// Registration with the network manager and the pendingIntents entry are made together, so
		// clearAsyncIntents can later unregister the intent by name.
		gm.registerIntent(intent);

		synchronized(pendingIntents) {
			pendingIntents.add(intent);
		}
	}

	private void unregisterAsyncIntent(TaskContext context, AsyncBackupIntent intent) {
		GatewayNetworkManager gm = context.getGatewayContext().getGatewayAreaNetworkManager();

		gm.unregisterIntent(intent.getName());

		synchronized(pendingIntents) {
			pendingIntents.remove(intent);
		}
	}

	private void clearAsyncIntents(TaskContext context) {
		GatewayNetworkManager gm = context.getGatewayContext().getGatewayAreaNetworkManager();

		synchronized(pendingIntents) {
			// Unregisters every pending intent by name and empties the list under one lock.
			pendingIntents.stream()
				.map(Intent::getName)
				.forEach(((CentralManager) gm)::unregisterIntent);
			pendingIntents.clear();
		}
	}

	private synchronized int getTotalServers() {
		return totalServers;
	}

	/**
	 * Task type that builds GatewayBackupTask instances from a task record and names
	 * GatewayBackupSettingsRecord, linked through Profile, as its settings table.
	 */
	public static class BackupServiceTaskType extends AbstractEAMTaskType {

		public BackupServiceTaskType(EAMTaskListener taskListener) {
			super(GatewayBackupTask.TASK_TYPE, "eam.tasks.backup", true, true, taskListener);
		}

		public Task createInstance(
			GatewayContext context,
			GatewayTaskRecord gatewayRecord) {
			GatewayBackupSettingsRecord settings = (GatewayBackupSettingsRecord) findProfileSettingsRecord(context, gatewayRecord);
			// Each created task gets a fresh random UUID and the task record's name.
			return new GatewayBackupTask(UUID.randomUUID(), settings, getTaskListener(), gatewayRecord.getName());
		}

		@Override
		public void buildWizardModel(
			WizardModel model,
			IModel<? extends List<? extends PersistentRecord>> dataModel) {
			super.buildWizardModel(model, dataModel);
			super.addWizardSummary(model, dataModel, getSummaryItems());
		}

		public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
			return GatewayBackupSettingsRecord.META;
		}

		public ReferenceField<GatewayTaskRecord> getSettingsRecordForeignKey() {
			return GatewayBackupSettingsRecord.Profile;
		}
	}

	/**
	 * Temporary intent named by a prefix and an intent id; receive turns the agent's module result
	 * into a success or failure report for the server it was created for and then unregisters
	 * itself, and failed does the same for a transport error.
	 */
	@IntentInfo(
		system = "EAM",
		task = "agentBackup",
		description = "Sends a gateway backup from an agent to the controller"
	)
	public static class AsyncBackupIntent implements Intent<String, Void> {

		public static final String NAME = "_backupmodules:";

		private final GatewayBackupTask task;
		private final ServerId server;
		private final String intentId;

		public AsyncBackupIntent(GatewayBackupTask task, ServerId server, String intentId) {
			this.task = task;
			this.server = server;
			this.intentId = intentId;
		}

		@Override
		public String getName() {
			// E.g. intent id 42 gives the name _backupmodules:42.
			return NAME + intentId;
		}

		public boolean isTemporaryIntent() {
			return true;
		}

		public String getDisplayName() {
			return "GatewayBackupTask:" + server.toDescriptiveString();
		}

		@Override
		public Void receive(ServerId sourceServerAddr, String result) throws Exception {
			// After the task stops the result is only logged; the intent stays in pendingIntents
			// until clearAsyncIntents removes it.
			if(task.isStopped()) {
				task.getLogger().debug("Task is not running, result will not be reported. Result was: " + result);
				return null;
			}

			TaskContext context = task.getCurrentContext();

			// Any FAIL text fails the whole server; only the comma-separated entries that contain
			// FAIL are listed, e.g. "a,FAIL b" appends ", FAIL b" to the message.
			if(result.contains("FAIL")) {
				StringBuilder msg = new StringBuilder();
				msg.append(String.format("Failures were reporting while collecting modules from agent '%s':", sourceServerAddr.toDescriptiveString()));
				String[] results = result.split(ID_DELIMITER);
				for(String module : results) {
					if(module.contains("FAIL")) {
						msg.append(", ");
						msg.append(module);
					}
				}

				// Reported against the server stored at creation, not sourceServerAddr.
				task.reportFailure(context, server, new Exception(msg.toString()));
			} else {
				task.reportSuccess(context, server);
				context.updateStatusMessage(String.format(UPDATE_MSG, task.getCompletedServers(), task.getTotalServers()));
			}

			task.unregisterAsyncIntent(context, this);
			return null;
		}

		public void failed(ServerId sourceServerAddr, Throwable error) {
			// A transport error fails the server and removes the intent, as a FAIL result does.
			task.reportFailure(task.getCurrentContext(), server, new Exception(error));
			task.unregisterAsyncIntent(task.getCurrentContext(), this);
		}
	}
}
