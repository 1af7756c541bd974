/*
 * Runs one operation against a set of target gateways and keeps one EAMTaskResult per target,
 * keyed by ServerId. Both constructors check the controller trial, create an Incomplete result for
 * each configured target and hook each result's future to notifyResult. doTaskWork queues the
 * subclass operation once for the incomplete targets and yields; subclasses report each target
 * through reportSuccess or reportFailure, which also advance the completion percent. When no
 * result is Incomplete, notifyResult resumes the yielded task and the next doTaskWork call runs
 * onCompletion. The results map is the shared state, and many accesses lock on the map itself.
 */
package com.garvozo.eam.gateway.tasks;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.InstallType;
import com.garvozo.eam.gateway.module.InstallTypeHook;
import com.garvozo.ignition.gateway.tasks.AbstractTask;
import com.garvozo.ignition.gateway.tasks.Task;
import com.garvozo.ignition.gateway.tasks.TaskContext;
import com.garvozo.ignition.gateway.tasks.TaskStatusEvent;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ex.AccessDeniedException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public abstract class AbstractEAMTask extends AbstractTask {

    public static final String LOCAL_GATEWAY = "__local__";
    public static final String TEMP_FILE_INFO_KEY = "tempFileInfo";
    public static final String FILE_PATH_KEY = "filePath";

    AbstractEAMTaskSettings taskSettings;

    /**
     * One result per target gateway; filled by the constructors, extended by manuallyAddServer and
     * replaced wholesale by applyTaskStateModel. Its monitor also guards the completion checks.
     */
    Map<ServerId, EAMTaskResult> results;

    EAMTaskListener taskListener;

    String taskName;
    String taskType;

    /**
     * Set by yieldUntilCompletion and run by notifyResult once every result has left Incomplete,
     * then cleared so a later notification cannot resume the task a second time.
     */
    Runnable completionHandler = null;

    /**
     * Makes doTaskWork queue the operation only once per run; volatile so a write on one thread is
     * seen on others, and reset to false when state is restored.
     */
    volatile boolean operationsQueued = false;

    /**
     * Futures registered by subclasses through addServiceCall, cancelled on cancel or suspend.
     */
    private List<Future<?>> serverFutures;
    /**
     * completedIncrement is each target's share of the whole; completedAccumulator sums those
     * shares under this object's lock in updateProgress.
     */
    private BigDecimal completedIncrement;
    private AtomicInteger completedServers = new AtomicInteger(0);
    private double completedAccumulator = 0d;

    /**
     * Uses the task type as the display name as well; otherwise the same as the constructor below.
     */
    @Deprecated
    public AbstractEAMTask(String taskType, UUID id, AbstractEAMTaskSettings settings, EAMTaskListener taskListener) {
        super(id);

        results = new HashMap<>();
        serverFutures = new ArrayList<>();

        this.taskType = taskType;
        this.taskName = taskType;
        this.taskListener = taskListener;
        this.taskSettings = settings;
        InstallTypeHook hook = EAMGatewayHook.getInstance().getInstallTypeHook();
        checkControllerTrialTimer(hook);

        // Targets are resolved once here through database queries; a target outside this set gets
        // no result unless it is added later with manuallyAddServer.
        settings.getTargetGateways().forEach(si -> results.put(si, new EAMTaskResult(si)));

        registerCompletionEvents();
    }

    public AbstractEAMTask(String taskName, String taskType, UUID id, AbstractEAMTaskSettings settings, EAMTaskListener taskListener) {
        super(id);

        results = new HashMap<>();
        serverFutures = new ArrayList<>();

        this.taskType = taskType;
        this.taskName = taskName;
        this.taskListener = taskListener;
        this.taskSettings = settings;
        InstallTypeHook hook = EAMGatewayHook.getInstance().getInstallTypeHook();
        checkControllerTrialTimer(hook);

        settings.getTargetGateways().forEach(si -> results.put(si, new EAMTaskResult(si)));

        registerCompletionEvents();
    }

    /**
     * Throws only when an install type hook exists, the install is a Controller and its trial has
     * expired; a null hook or any other install type lets the task run. taskName is assigned
     * before this runs, so the log can name the task.
     */
    private void checkControllerTrialTimer(InstallTypeHook hook) {
        if (hook != null) {
            if (hook.getInstallType() == InstallType.Controller) {
                if(hook.isTrialExpired()) {
                    getLogger().errorf("Cannot run task %s. Trial timer is expired.", taskName);
                    throw new AccessDeniedException("Trial timer is expired.");
                }
            }
        }
    }

    /**
     * Must be called before the first result is reported, since updateProgress reads
     * completedIncrement. The share is rounded to four places, so 3 servers give 0.3333 each and
     * 0.9999 in total; zero or a negative count gives a zero share and progress stays at 0.
     */
    protected void setCompletedIncrement(int servers) {
        if (servers > 0)
            completedIncrement = BigDecimal.valueOf((1.0 / servers)).setScale(4, BigDecimal.ROUND_HALF_DOWN);
        else
            completedIncrement = BigDecimal.ZERO;
    }

    /**
     * Counts one more finished target and adds its share, capping the total at 1.0. For 7 servers
     * the share rounds up to 0.1429 and seven of them sum to 1.0003, which the cap brings back to
     * 1.0. Synchronized so concurrent reports don't lose an addition to the double.
     */
    protected synchronized double updateProgress() {
        completedServers.incrementAndGet();
        completedAccumulator += completedIncrement.doubleValue();

        if ( completedAccumulator > 1.0)
            completedAccumulator = 1.0;

        return completedAccumulator;
    }

    protected int getCompletedServers() {
        return completedServers.intValue();
    }

    public long getSettingsRecordId() {
        return taskSettings.getLong(taskSettings.getProfileIdFld());
    }

    /**
     * Unchecked cast to whatever type the caller expects; a mismatched type surfaces as
     * ClassCastException where the caller uses the result.
     */
    public <T extends AbstractEAMTaskSettings> T getSettingsRecord() {
        // Cast with warning suppression
        @SuppressWarnings("unchecked") final
        T settingsCopy = (T) taskSettings;
        return settingsCopy;
    }

    /**
     * A live view of the map's values, read without taking the lock.
     */
    public Collection<EAMTaskResult> getResults() {
        return results.values();
    }

    /**
     * Marking the result completes its future, which runs notifyResult on this thread while the
     * map lock is still held; progress is updated afterward.
     */
    protected void reportSuccess(TaskContext context, ServerId id) {
        getLogger().infof("[%s/%s] Success result received for '%s'", taskType, getId(), id);
        synchronized (results) {
            getResultFor(id).success();
        }

        context.updateCompletionPercent(updateProgress());
    }

    /**
     * Same flow as reportSuccess; the future completes exceptionally here, but whenComplete still
     * fires notifyResult.
     */
    protected void reportFailure(TaskContext context, ServerId id, Exception e) {
        getLogger().debugf("[%s/%s] Failure result received for '%s'", taskType, getId(), id, e);
        synchronized (results) {
            getResultFor(id).failed(e);
        }

        context.updateCompletionPercent(updateProgress());
    }

    /**
     * Attaches notifyResult only to Incomplete results whose future has no dependents yet, so
     * calling it again after a restore does not add a second listener; finished results are
     * skipped because their state is already final.
     */
    protected void registerCompletionEvents() {
        synchronized (results) {
            results.values().forEach(r -> {
                // A result restored from the live snapshot already has its listener.
                if ( r.getResult() == EAMTaskResult.ResultState.Incomplete && r.getCF().getNumberOfDependents() == 0 )
                    r.getCF().whenComplete((o, o2) -> notifyResult(r));
            });
        }
    }

    /**
     * If results are still pending, stores a handler that resumes the task, then yields;
     * notifyResult runs that handler once the last result finishes. When everything is already
     * complete, nothing is yielded and the caller carries on.
     */
    protected void yieldUntilCompletion(TaskContext context) {
       synchronized (results) {
           if (!isComplete()) {
               if ( completionHandler == null ) {
                   completionHandler = () -> {
                       getLogger().debugf("(id=%s) Task has completed, will resume to process completion.", getId());
                       context.resumeTask();
                   };
               }

               context.yieldExecution();

               getLogger().debugf("(id=%s) Task yielding execution.", getId());
           }
        }
    }

    /**
     * Called from each result future's completion. Informs the listener, then, when a task context
     * is current, reports a status event whose level mirrors the result (Incomplete falls to the
     * default and is reported as Success). Finally runs the resume handler if no result is left
     * pending.
     */
    protected void notifyResult(EAMTaskResult result) {
        if ( taskListener != null ) {
            taskListener.taskCompleted(taskType, result);
        }

        TaskStatusEvent evt = null;
        if (getCurrentContext() != null) {
            evt = new TaskStatusEvent();
            evt.setTaskName(taskName);
            evt.setTaskType(taskType);
            evt.setTarget(result.getTargetNode().toDescriptiveString());

            TaskStatusEvent.Level lvl;
            switch (result.getResult()) {
                case Good: lvl = TaskStatusEvent.Level.Success;
                    break;
                case Errored: lvl = TaskStatusEvent.Level.Failed;
                    break;
                case Canceled: lvl = TaskStatusEvent.Level.Canceled;
                    break;
                default:
                    lvl = TaskStatusEvent.Level.Success;
            }
            evt.setLevel(lvl);

            // Get reason
            if ( result.getError() != null ) {
                Exception e = result.getError();
                String msg = e.getMessage();
                if (msg == null) {
                    msg = e.getClass().getName();
                }
                evt.setDetail(msg);
            }

            getCurrentContext().reportStatusEvent(evt);
        }

        if ( isComplete() ) {
            if ( completionHandler != null ) {
                completionHandler.run();
                completionHandler = null;
            }
        }
    }

    /**
     * This is the list doTaskWork hands to queueOperation, so after a restore only unfinished
     * targets are worked again.
     */
    protected List<ServerId> getIncompleteIds() {
        synchronized (results) {
            return results.values().stream()
                    .filter(r -> r.getResult() == EAMTaskResult.ResultState.Incomplete)
                    .map(EAMTaskResult::getTargetNode)
                    .collect(Collectors.toList());
        }
    }

    protected EAMTaskResult getResultFor(ServerId id) {
        return results.get(id);
    }

    /**
     * Also true when there are no results at all.
     */
    protected boolean isComplete() {
        synchronized (results) {
            return results.values().stream()
                    .noneMatch(r -> r.getResult() == EAMTaskResult.ResultState.Incomplete);
        }
    }

    /**
     * Entry point on each run or resume. The first pass queues work for the incomplete targets and
     * yields; once the handler resumes the task, the completion branch logs, calls onCompletion
     * and returns without yielding. An empty result set counts as complete at once and only adds a
     * warning.
     */
    protected void doTaskWork(TaskContext context) throws Exception {
        synchronized (results) {
            boolean yield = true;
            if (isComplete()) {
                if (results.isEmpty())
                    getLogger().warnf("(id=%s) Task type '%s' completed, but no servers were processed!", getId(), getClass().getSimpleName());
                else
                    getLogger().debugf("(id=%s) Task type '%s' has completed.", getId(), getClass().getSimpleName());

                onCompletion(context);
                yield = false;
            } else if (!operationsQueued) {
                queueOperation(context, getIncompleteIds());
                operationsQueued = true;
            }

            if (yield)
                yieldUntilCompletion(context);
        }
    }

    /**
     * Implementations start the work for the given targets and must call reportSuccess or
     * reportFailure for each one, or the task stays yielded.
     */
    protected abstract void queueOperation(TaskContext context, List<ServerId> ids) throws Exception;

    protected void onCompletion(TaskContext context) {
        // Nothing to do
    }

    /**
     * Collects the stored exception of each result that has one, in map iteration order.
     */
    public List<Throwable> getErrors(){
        ArrayList<Throwable> errors = new ArrayList<>();
        results.forEach((serverId, eamTaskResult) -> {
            if (eamTaskResult.getError() != null)
                errors.add(eamTaskResult.getError());
        });
        return errors;
    }

    @Override
    protected Optional<Task.TaskStateModel> getTaskStateModel() {
        return Optional.of(new MultiNodeTaskStateModel(new ArrayList<>(results.values())));
    }

    @Override
    protected void applyTaskStateModel(Task.TaskStateModel model) {
        if ( model instanceof MultiNodeTaskStateModel ) {
            MultiNodeTaskStateModel mns = (MultiNodeTaskStateModel) model;
            synchronized (results) {
                results.clear();
                mns.getTargetResults().forEach(r -> results.put(r.getTargetNode(), r));
            }

            registerCompletionEvents();

            // Restored state re-queues the operations for the incomplete targets
            operationsQueued = false;
        }
    }

    @Override
    public void cancel(long timeoutMS) throws TimeoutException, InterruptedException {
        killServiceCalls();

        getLogger().debugf("Task type '%s' has been cancelled", taskType);
        super.cancel(timeoutMS);
    }

    @Override
    public Optional<Task.TaskStateModel> suspend(long timeoutMS) throws TimeoutException, InterruptedException {
        killServiceCalls();

        getLogger().debugf("Task type '%s' has been paused", taskType);
        return super.suspend(timeoutMS);
    }

    /**
     * Registers a future so cancel and suspend can interrupt it.
     */
    protected void addServiceCall(Future<?> future) {
        serverFutures.add(future);
    }

    /**
     * Cancels, with interruption, any future not yet done, then empties the list so the same
     * futures are not cancelled again.
     */
    protected void killServiceCalls() {
        serverFutures.forEach(future -> {
            if ( !future.isDone())
                future.cancel(true);
        });
        serverFutures.clear();
    }

    /**
     * Convenience method so derived tasks can quickly get their unique task id
     * @return the task id
     */
    protected long getTaskId() {
        // Reads the same field as getSettingsRecordId.
        return taskSettings.getLong(taskSettings.getProfileIdFld());
    }

    /**
     * Allows derived classes to manually add servers to the targets
     * @param server the server to add to the set
     */
    protected void manuallyAddServer(ServerId server) {
        // Unlike registerCompletionEvents, this attaches the listener unconditionally and without
        // the results lock; a server already present is replaced by a fresh Incomplete result.
        EAMTaskResult r = new EAMTaskResult(server);
        results.put(server, r);
        r.getCF().whenComplete((o1, o2) -> notifyResult(r));
    }

    /**
     * Suspended-state holder carrying the per-target results handed back to applyTaskStateModel.
     */
    protected static class MultiNodeTaskStateModel implements Task.TaskStateModel {

        List<EAMTaskResult> targetResults;

        public MultiNodeTaskStateModel(List<EAMTaskResult> targetResults) {
            this.targetResults = targetResults;
        }

        public List<EAMTaskResult> getTargetResults() {
            return targetResults;
        }
    }

}
