/*
 * Base for tasks that act on several gateways at once. The constructor turns the targets into a
 * map holding one result per server. Each run calls doTaskWork, which fails servers it cannot
 * reach, hands the rest to the subclass's queueOperation and then yields. When a result's future
 * completes, notifyResult sends a status event, updates the on-disk retry file, and resumes the
 * task once no result is Incomplete, so the next run calls onCompletion. A one-permit semaphore
 * lets suspend and cancel wait for an active run to end, and the results map is locked on itself
 * wherever it is read or changed.
 */
package com.garvozo.eam.gateway.tasks;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.InstallType;
import com.garvozo.eam.gateway.module.InstallTypeHook;
import com.garvozo.eam.gateway.module.controller.AgentManagement;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentModel;
import com.garvozo.eam.gateway.tasks.api.Task;
import com.garvozo.eam.gateway.tasks.api.TaskContext;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.annotations.GuardedBy;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.gan.services.FileService;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.PartialFileInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ex.AccessDeniedException;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractEAMTask implements Task {

    public static final String LOCAL_GATEWAY = "__local__";
    public static final String TEMP_FILE_INFO_KEY = "tempFileInfo";
    public static final String FILE_PATH_KEY = "filePath";
    public static final String TARGET_AGENTS = "targetGateways";
    public static final String TARGET_AGENT_GROUPS = "targetGroups";
    /**
     * Shared by the constructor, persistTaskFailState, notifyResult and getRetryFileContents to
     * read and write RetryTaskData as JSON.
     */
    private static final Gson GSON = new GsonBuilder().create();
    UUID id;

    LoggerEx logger;
    /**
     * Set by suspend and cancel and cleared at the start of every run; subclasses poll it through
     * isStopped() to stop work early.
     */
    volatile boolean isStopped = false;
    @GuardedBy("this")
    TaskContext currentContext;

    /**
     * Its only permit is held for the whole of run, so suspend and cancel can wait for a run in
     * progress by acquiring it.
     */
    Semaphore                   smp             = new Semaphore(1);
    /**
     * One entry per target server, guarded by synchronizing on the map itself; entries change only
     * in the constructor, applyTaskStateModel and manuallyAddServer.
     */
    Map<ServerId, EAMTaskResult> results         = new HashMap();
    EAMTaskListener             taskListener;
    String                      taskName;
    String                      resourceName;

    String taskType;
    /**
     * Installed by yieldUntilCompletion and taken, then cleared, by notifyResult under the results
     * lock, so each installed handler runs at most once.
     */
    Runnable completionHandler = null;

    // We set this if this.run has queued the remote invocation of operations.
    volatile boolean operationsQueued  = false;

    /**
     * Remote calls registered through addServiceCall, guarded by locking the list;
     * killServiceCalls cancels and empties it.
     */
    private final List<Future<?>> serverFutures       = new ArrayList<>();

    /**
     * Progress that each finished server adds; it stays zero until doTaskWork derives it from the
     * server count.
     */
    private BigDecimal completedIncrement   = BigDecimal.ZERO;
    private final AtomicInteger completedServers = new AtomicInteger(0);

    private double completedAccumulator;
    private final Date startTime = new Date();

    /**
     * 1 for a fresh task, or the stored attempt count plus one for a retry; it is written to the
     * retry file and shown in failure details.
     */
    private final int attempts;
    private final Optional<RetryTaskData> previousRetryData;

    protected int totalServers;
    private final GatewayTaskConfig profile;


    protected AbstractEAMTask(GatewayTaskConfig profile,
                              String taskName,
                              String taskType,
                              UUID id,
                              EAMTaskListener taskListener,
                              List<String> targetGateways,
                              List<String> targetGroups,
                              String resourceName,
                              @Nullable JsonObject retrySettings) {
        this.completedAccumulator = 0.0D;
        this.id = id;
        this.taskType = taskType;
        this.taskName = taskName;
        this.resourceName = resourceName;
        this.taskListener = taskListener;
        this.profile = profile;
        // The trial check throws AccessDeniedException before any targets are resolved, so a
        // controller with an expired trial cannot create the task.
        ControllerHook hook = ((ControllerHook) EAMGatewayHook.getInstance().getInstallTypeHook());
        this.checkControllerTrialTimer(hook);
        // A retry targets only the servers recorded as failed, and targetGateways and targetGroups
        // are ignored.
        if (retrySettings != null) {
            RetryTaskData retryData = GSON.fromJson(retrySettings, RetryTaskData.class);
            this.attempts = retryData.getAttemptCount() + 1;
            this.previousRetryData = Optional.of(retryData);
            getFailedAgentIds(retryData).forEach((si) -> {
                this.results.put(si, new EAMTaskResult(si));
            });
        } else {
            this.previousRetryData = Optional.empty();
            this.attempts = 1;

            // Keys are ServerIds, so a server named directly and again through a group gets a
            // single result.
            targetGateways.stream().map(ServerId::fromString).forEach((si) -> {
                this.results.put(si, new EAMTaskResult(si));
            });

            Iterator<String> groupIterator = targetGroups.iterator();

            while (groupIterator.hasNext()) {
                String targetGroup = groupIterator.next();
                List<AgentManagement> mgmt = hook.getAgentMgmtResources(targetGroup);
                mgmt.stream().map(item -> ServerId.fromString(item.getServerId())).forEach((si) -> {
                    this.results.put(si, new EAMTaskResult(si));
                });
            }
        }

        // Runs after the map is filled so that every initial Incomplete result calls notifyResult
        // when its future completes.
        this.registerCompletionEvents();
    }

    public UUID getId() {
        return this.id;
    }

    protected abstract String getLoggerName();

    /**
     * Built lazily on first use, with the name supplied by the subclass's getLoggerName.
     */
    protected synchronized LoggerEx getLogger() {
        if (this.logger == null) {
            this.logger = LoggerEx.newBuilder().build(this.getLoggerName());
        }

        return this.logger;
    }

    protected synchronized TaskContext getCurrentContext() {
        return this.currentContext;
    }

    protected synchronized boolean isStopped() {
        return this.isStopped;
    }

    /**
     * The context is stored under the object lock so that getCurrentContext, and with it
     * notifyResult, see the context of the latest run.
     */
    public final void run(TaskContext context) throws Exception {
        this.smp.acquire();

        try {
            synchronized (this) {
                this.currentContext = context;
            }

            this.isStopped = false;
            this.doTaskWork(context);
        } finally {
            this.smp.release();
        }

    }

    /**
     * Cancels outstanding remote calls, raises the stop flag, then waits up to timeoutMS for run
     * to release the permit; the permit is given back at once, because only the wait matters. It
     * returns a snapshot of the results so that resume can restore them.
     */
    public Optional<TaskStateModel> suspend(long timeoutMS) throws TimeoutException, InterruptedException {
        this.killServiceCalls();

        synchronized (this) {
            this.isStopped = true;
        }

        if (!this.smp.tryAcquire(timeoutMS, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException();
        } else {
            this.smp.release();
            this.getLogger().debugf("Task type '%s' has been paused", this.taskType);
            return this.getTaskStateModel();
        }
    }

    public void resume(TaskStateModel state) {
        this.applyTaskStateModel(state);
    }

    /**
     * Same sequence as suspend, but no state is kept for a later resume.
     */
    public void cancel(long timeoutMS) throws TimeoutException, InterruptedException {
        this.killServiceCalls();

        synchronized (this) {
            this.isStopped = true;
        }

        if (!this.smp.tryAcquire(timeoutMS, TimeUnit.MILLISECONDS)) {
            throw new TimeoutException();
        } else {
            this.smp.release();
            this.getLogger().debugf("Task type '%s' has been cancelled", this.taskType);
        }

    }

    protected Optional<TaskStateModel> getTaskStateModel() {
        synchronized (this.results) {
            // The list is new, but it holds the same EAMTaskResult objects that the task keeps
            // updating.
            return Optional.of(new MultiNodeTaskStateModel(new ArrayList<>(this.results.values())));
        }
    }

    /**
     * Replaces every result with the saved ones and clears operationsQueued, so the next run
     * queues operations again for servers still Incomplete; any other model type is ignored.
     */
    protected void applyTaskStateModel(TaskStateModel model) {
        if (model instanceof MultiNodeTaskStateModel) {
            MultiNodeTaskStateModel mns = (MultiNodeTaskStateModel) model;
            synchronized (this.results) {
                this.results.clear();
                mns.getTargetResults().forEach((r) -> {
                    this.results.put(r.getTargetNode(), r);
                });
            }

            this.operationsQueued = false;
        }

    }

    public String getTaskName() {
        return this.taskName;
    }

    public String getResourceName() {
        return this.resourceName;
    }

    /**
     * Only a controller install with an expired trial is rejected; a null hook passes.
     */
    private void checkControllerTrialTimer(InstallTypeHook hook) {
        if (hook != null && hook.getInstallType() == InstallType.Controller && hook.isTrialExpired()) {
            this.getLogger().errorf("Cannot run task %s. Trial timer is expired.", this.taskName);
            throw new AccessDeniedException("Trial timer is expired.");
        }
    }

    /**
     * Example: 6 servers gives 1/6 = 0.16666…, rounded HALF_DOWN to four places as 0.1667; a count
     * of zero or less gives an increment of zero.
     */
    protected void setCompletedIncrement(int servers) {
        if (servers > 0) {
            this.completedIncrement = BigDecimal.valueOf(1.0D / servers).setScale(4, RoundingMode.HALF_DOWN);
        } else {
            this.completedIncrement = BigDecimal.ZERO;
        }

    }

    /**
     * The cap absorbs rounding: six steps of 0.1667 add up to 1.0002, which is reported as 1.0.
     */
    protected synchronized double updateProgress() {
        this.completedServers.incrementAndGet();
        this.completedAccumulator += this.completedIncrement.doubleValue();
        if (this.completedAccumulator > 1.0D) {
            this.completedAccumulator = 1.0D;
        }

        return this.completedAccumulator;
    }

    protected int getCompletedServers() {
        return this.completedServers.intValue();
    }

    protected GatewayTaskConfig getProfile() {
        return this.profile;
    }

    /**
     * ID must be a key of results, because the entry is looked up directly; progress is pushed to
     * the context after the result is marked.
     */
    protected void reportSuccess(TaskContext context, ServerId ID) {
        this.getLogger().infof("[%s/%s] Success result received for '%s'", this.taskType, this.getId(), ID);
        synchronized (this.results) {
            this.results.get(ID).success();
        }

        context.updateCompletionPercent(this.updateProgress());
    }

    /**
     * Same as reportSuccess, but it records the exception and logs only at debug level.
     */
    protected void reportFailure(TaskContext context, ServerId ID, Exception e) {
        this.getLogger().debugf("[%s/%s] Failure result received for '%s': %s", this.taskType, this.getId(), ID, e.getMessage());
        synchronized (this.results) {
            this.results.get(ID).failed(e);
        }

        context.updateCompletionPercent(this.updateProgress());
    }

    /**
     * Results already finished, such as ones restored from a saved state, get no callback.
     */
    protected void registerCompletionEvents() {
        synchronized (this.results) {
            this.results.values().forEach((r) -> {
                if (r.getResult() == EAMTaskResult.ResultState.Incomplete) {
                    // we only want to register for incomplete results
                    r.getCF().whenComplete((o, o2) -> this.notifyResult(r));
                }

            });
        }
    }

    // Yields until all results are complete; notifyResult runs the completion handler to resume the task.
    protected void yieldUntilCompletion(TaskContext context) {
        // The check and the handler installation happen under the same lock that notifyResult uses
        // to take the handler, so a result finishing in between cannot slip past unseen.
        synchronized (this.results) {
            if (!this.isComplete()) {
                // A handler left over from an earlier yield is kept rather than replaced.
                if (this.completionHandler == null) {
                    this.completionHandler = () -> {
                        this.getLogger().debugf("(id=%s) Task has completed, will resume to process completion.", this.getId());
                        context.resumeTask();
                    };
                }

                context.yieldExecution();
                this.getLogger().debugf("(id=%s) Task yielding execution.", this.getId());
            }

        }
    }

    /**
     * Steps run in this order: listener callback, status event, retry-file cleanup, then the
     * completion handler once every result has finished.
     */
    protected void notifyResult(EAMTaskResult result) {
        if (this.taskListener != null) {
            this.taskListener.taskCompleted(this.taskType, result);
        }

        TaskStatusEvent evt = null;
        // No context exists before the first run, so results that finish earlier reach only the
        // listener.
        if (this.getCurrentContext() != null) {
            evt = new TaskStatusEvent(this.getId().toString());
            evt.setTaskName(this.taskName);
            evt.setTaskType(this.taskType);
            evt.setTarget(result.getTargetNode().toDescriptiveString());
            TaskStatusEvent.Level level;
            // Errored maps to Failed and Canceled to Canceled; any other state, Incomplete
            // included, is reported as Success.
            switch (result.getResult()) {
                case Errored:
                    level = TaskStatusEvent.Level.Failed;
                    break;
                case Canceled:
                    level = TaskStatusEvent.Level.Canceled;
                    break;
                default:
                    level = TaskStatusEvent.Level.Success;
            }

            evt.setLevel(level);
            if (TaskStatusEvent.Level.Failed == level) {
                String reportedError;
                // The detail falls back from the exception message to the exception class name,
                // and to "Unknown error" when no exception is stored.
                if (result.getError() != null) {
                    Exception e = result.getError();
                    reportedError = e.getMessage();
                    if (reportedError == null) {
                        reportedError = e.getClass().getName();
                    }
                } else {
                    reportedError = "Unknown error";
                }

                // Any mode other than Scheduled counts as one-shot: the failure goes into the
                // retry file and the detail gets the attempt prefix, e.g. "Attempt 2: …" on the
                // first retry.
                boolean isOneShot = ScheduleMode.Scheduled != this.profile.scheduleMode();
                if (isOneShot) {
                    this.persistTaskFailState(result, reportedError);
                    reportedError = String.format("Attempt %s: %s", this.attempts, reportedError);
                }

                evt.setDetail(reportedError);
            }

            evt.setTaskStart(this.startTime);
            this.getCurrentContext().reportStatusEvent(evt);
        }

        // A result that did not error (success or cancel) removes its server from the retry file,
        // and the file is deleted once no failed server is left.
        if (EAMTaskResult.ResultState.Errored != result.result) {
            File retryFile = this.getRetryTaskFile();
            // Locks on this, as persistTaskFailState and getRetryFileContents do, so
            // read-modify-write cycles on the file do not overlap.
            synchronized (this) {
            if (retryFile.exists()) {
                RetryTaskData retry = this.getRetryFileContents(retryFile);
                if (retry != null) {
                    String encodedId = result.targetNode.toEncodedString();
                    if (retry.getFailedServerIds().contains(encodedId)) {
                        // The list returned by the record is edited in place and then stored back
                        // with setFailedServerIds.
                        List<String> updatedFailed = retry.getFailedServerIds();
                        updatedFailed.remove(encodedId);
                        if (updatedFailed.isEmpty()) {
                            FileUtils.deleteQuietly(retryFile);
                        } else {
                            retry = retry.setFailedServerIds(updatedFailed);
                            synchronized (this) {
                                try {
                                    FileUtils.writeStringToFile(retryFile, GSON.toJson(retry), StandardCharsets.UTF_8);
                                } catch (IOException ex) {
                                    this.getLogger().error("Could not write updated task state to '%s'".formatted(retryFile.getAbsolutePath()), ex);
                                }
                            }
                        }
                    }
                }
            }
            }
        }

        // Cleared before running so that it fires once per yield.
        Runnable handler = null;
        // The handler is taken and cleared under the lock but run outside it, so resuming the task
        // does not hold the results lock.
        synchronized (this.results) {
            if (this.isComplete() && this.completionHandler != null) {
                handler = this.completionHandler;
                this.completionHandler = null;
            }
        }
        if (handler != null) {
            handler.run();
        }

    }

    /**
     * With an existing file, the attempt count is overwritten, the server is appended if not
     * already listed and the last error is replaced. Otherwise a new record lists only this
     * server.
     */
    private synchronized void persistTaskFailState(EAMTaskResult result, String errMsg) {
        RetryTaskData retry;
        File taskFile = this.getRetryTaskFile();
        if (taskFile.exists()) {
            retry = this.getRetryFileContents(taskFile);
            if (retry != null) {
                retry = retry.setAttemptCount(this.attempts);
                List<String> failedServerIds = retry.getFailedServerIds();
                if (!failedServerIds.contains(result.targetNode.toEncodedString())) {
                    failedServerIds.add(result.targetNode.toEncodedString());
                    retry = retry.setFailedServerIds(failedServerIds);
                }

                // The last error comes from the result's own exception message, not from the
                // errMsg fallback passed in.
                retry = retry.setLastError(result.getError().getMessage());
            }
        } else {
            List<String> failedServerIds = new ArrayList<>();
            ServerId serverId = result.getTargetNode();
            failedServerIds.add(serverId.toEncodedString());
            retry = new RetryTaskData(
                this.taskName,
                this.resourceName,
                this.attempts,
                errMsg,
                failedServerIds,
                "",
                this.profile.scheduleMode(),
                "eam");

            // On a first attempt the retry folder is set to the task id, the same folder that
            // generatePartialFileInfo uses as the upload parent, so a later retry can find the
            // partly sent file.
            if (this.previousRetryData.isEmpty()) {
                retry = retry.setRetryFolder(this.getId().toString());
            }
        }

        try {
            FileUtils.writeStringToFile(taskFile, GSON.toJson(retry), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            this.getLogger().error("Could not write error task state to '%s'".formatted(taskFile.getAbsolutePath()), ex);
        }
    }

    /**
     * Resolves to <task data dir>/retry/<taskName>.tsk, so tasks with the same name share one
     * retry file.
     */
    private File getRetryTaskFile() {
        Path tasksDir = EAMGatewayHook.getInstance().getControllerHook().getTaskManager().getTaskDataDir().resolve("retry");
        String taskFileName = "%s.tsk".formatted(this.taskName);
        return tasksDir.resolve(taskFileName).toFile();
    }

    @Nullable
    private synchronized RetryTaskData getRetryFileContents(File taskFile) {
        RetryTaskData retry = null;

        try {
            String jsonText = FileUtils.readFileToString(taskFile, StandardCharsets.UTF_8);
            retry = GSON.fromJson(jsonText, RetryTaskData.class);
        } catch (IOException ex) {
            this.getLogger().error("Could not read retry task state from '%s'".formatted(taskFile.getAbsolutePath()), ex);
        }

        return retry;
    }

    protected List<ServerId> getIncompleteIds() {
        synchronized (this.results) {
            return this.results.values().stream()
                    .filter(r -> r.getResult() == EAMTaskResult.ResultState.Incomplete)
                    .map(EAMTaskResult::getTargetNode).collect(Collectors.toList());
        }
    }

    /**
     * Also true when the map is empty, which doTaskWork reports as a warning.
     */
    protected boolean isComplete() {
        synchronized (this.results) {
            return this.results.values().stream().noneMatch(r -> r.getResult() == EAMTaskResult.ResultState.Incomplete);
        }
    }

    /**
     * There are three cases: all complete runs onCompletion without yielding; not yet queued
     * screens and queues the servers, then yields; already queued only yields again.
     */
    protected void doTaskWork(TaskContext context) throws Exception {
        boolean shouldYield = true;
        if (this.isComplete()) {
            synchronized (this.results) {
                if (this.results.isEmpty()) {
                    this.getLogger().warnf("(id=%s) Task type '%s' completed, but no servers were processed!", this.getId(), this.getClass().getSimpleName());
                } else {
                    this.getLogger().debugf("(id=%s) Task type '%s' has completed.", this.getId(), this.getClass().getSimpleName());
                }
            }

            this.onCompletion(context);
            shouldYield = false;
        } else if (!this.operationsQueued) {
            // The local gateway counts as connected without any network or agent check.
            ServerId localId = context.getGatewayContext().getGatewayNetworkManager().getServerAddress();
            List<ServerId> allServerIds = this.getIncompleteIds();
            List<ServerId> connectedServerIds = new ArrayList<>();
            AgentModel agentModel = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();
            GatewayNetworkManager mgr = context.getGatewayContext().getGatewayNetworkManager();

            for (ServerId s : allServerIds) {
                if (localId.equals(s)) {
                    connectedServerIds.add(s);
                } else {
                    ServerState state = mgr.getServerState(s);
                    // A server without a connected gateway network, or without a running agent,
                    // fails at once and is counted in completedServers.
                    if (ServerState.Connected != state) {
                        this.reportFailure(context, s,
                            new Exception(
                                String.format(
                                    "Gateway network for agent '%s' is currently not connected, the connection status is '%s'",
                                    s.getServerName(), state)));
                    } else {
                        Agent agent = agentModel.getAgent(s, false);
                        if (agent == null || !agent.isRunning()) {
                            this.reportFailure(context, s, new Exception(String.format("Agent '%s' is currently not connected", s.getServerName())));
                        } else {
                            connectedServerIds.add(s);
                        }
                    }
                }
            }

            // Failures reported in the loop used the previous increment, which is zero on a first
            // run. Example: 5 targets with 2 failing the checks gives total 2 + 3 = 5 and an
            // increment of 0.2.
            this.totalServers = this.getCompletedServers() + connectedServerIds.size();
            this.setCompletedIncrement(this.totalServers);
            this.queueOperation(context, connectedServerIds);
            // Set only after queueOperation returns; if it throws, the flag stays false and the
            // exception leaves run.
            this.operationsQueued = true;
        }

        if (shouldYield) {
            this.yieldUntilCompletion(context);
        }

    }

    /**
     * The task resumes only after every result leaves Incomplete, so each server passed here has
     * to have its result finished for the task to end.
     */
    protected abstract void queueOperation(TaskContext context, List<ServerId> serverIds) throws Exception;

    /**
     * Called by doTaskWork once no result is Incomplete; the default does nothing.
     */
    protected void onCompletion(TaskContext context) {
    }

    /**
     * Collects the exception of every result that holds one, whatever its state.
     */
    public List<Throwable> getErrors() {
        ArrayList<Throwable> errors = new ArrayList<>();
        synchronized (this.results) {
            this.results.forEach((serverId, eamTaskResult) -> {
                if (eamTaskResult.getError() != null) {
                    errors.add(eamTaskResult.getError());
                }
            });
        }
        return errors;

    }

    protected void addServiceCall(Future<?> future) {
        synchronized (serverFutures) {
            serverFutures.add(future);
        }
    }

    /**
     * Interrupts each call not yet done, then empties the list so later calls skip them.
     */
    protected void killServiceCalls() {
        synchronized (serverFutures) {
            serverFutures.forEach(future -> {
                if (!future.isDone()) {
                    future.cancel(true);
                }
            });
            serverFutures.clear();
        }
    }

    /**
     * Adds a target after construction, replacing any existing result for that server;
     * totalServers and the progress increment are not recomputed.
     */
    protected void manuallyAddServer(ServerId server) {
        EAMTaskResult r = new EAMTaskResult(server);
        synchronized (this.results) {
            this.results.put(server, r);
        }

        r.getCF().whenComplete((o1, o2) -> {
            this.notifyResult(r);
        });
    }

    /**
     * The saved form of the per-server results that suspend returns and resume applies.
     */
    protected static class MultiNodeTaskStateModel implements TaskStateModel {

        List<EAMTaskResult> targetResults;

        public MultiNodeTaskStateModel(List<EAMTaskResult> targetResults) {
            this.targetResults = targetResults;
        }

        public List<EAMTaskResult> getTargetResults() {
            return this.targetResults;
        }
    }

    @NotNull
    public static Set<ServerId> getFailedAgentIds(RetryTaskData retry) {
        Set<ServerId> ret = new HashSet<>();
        retry.getFailedServerIds().forEach(agent -> {
            ServerId serverId = ServerId.fromString(agent);
            ret.add(serverId);
        });
        return ret;
    }

    protected boolean isTaskRetry() {
        return this.previousRetryData.isPresent();
    }

    /**
     * Resumes a transfer: on a retry with a non-blank retry folder, startByte is the size of the
     * partial file already stored under retryFolder/fileName, otherwise 0. The parent path is the
     * retry folder, or the task id when the folder is blank.
     */
    protected PartialFileInfo generatePartialFileInfo(GatewayContext context, @NotNull FileService fileService, File fileToSend) {
        long startByte = 0L;
        String retryFolder = null;
        if (this.previousRetryData.isPresent()) {
            retryFolder = this.previousRetryData.get().getRetryFolder();
        }

        if (this.isTaskRetry() && StringUtils.isNotBlank(retryFolder)) {
            startByte = fileService.getPartialFileSize(new String[]{retryFolder, fileToSend.getName()});
        }

        String parentPath = StringUtils.isBlank(retryFolder) ? this.getId().toString() : retryFolder;
        return new PartialFileInfo(fileToSend.getAbsolutePath(), startByte, parentPath);
    }

    /**
     * Reports the failure itself and returns false when the agent is unknown or its trial has
     * expired; the caller only has to skip the server.
     */
    protected boolean isAgentAvailable(TaskContext context, ServerId svr) {
        boolean available = true;
        Agent theAgent = EAMGatewayHook.getInstance()
            .getControllerHook()
            .getAgentModel()
            .getAgent(svr, false);
        if (theAgent == null) {
            Exception e = new Exception("Agent is not available. It may have been removed");
            this.reportFailure(context, svr, e);
            available = false;
        } else if (theAgent.agentTrialExpired()) {
            Exception e = new Exception("Trial expired on agent");
            this.reportFailure(context, svr, e);
            available = false;
        }

        return available;
    }
}
