/*
 * Schedules, runs, suspends, resumes and cancels gateway tasks, and keeps their status history and
 * retry data as JSON files under a transient module folder. Task types register under a lowercase
 * owner_type key, and each owner's resource handler stores the task configs. scheduleTask turns
 * those configs into TaskExecution entries keyed by task name, with forced copies kept under "name
 * (forced)". Recurring runs go through a cron4j Scheduler and delayed or timed runs through the
 * gateway execution manager. Each finished run returns through markTaskExecutionFinished to be
 * rescheduled or removed. setup must come first, since the folder helpers read the stored gateway
 * context.
 */
package com.garvozo.eam.gateway.tasks;

import com.garvozo.eam.gateway.tasks.api.Task;
import com.garvozo.eam.gateway.tasks.api.TaskContext;
import com.garvozo.eam.gateway.tasks.api.TaskManager;
import com.garvozo.eam.gateway.tasks.api.TaskState;
import com.garvozo.eam.gateway.tasks.api.TaskStatus;
import com.garvozo.eam.gateway.tasks.api.TaskType;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.config.NamedResourceHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.RedundancyManager;
import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.ClusterPeerConnectionStatus;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;
import com.garvozo.metro.api.ServerId;

import it.sauronsoftware.cron4j.Predictor;
import it.sauronsoftware.cron4j.Scheduler;
import it.sauronsoftware.cron4j.SchedulingPattern;
import it.sauronsoftware.cron4j.TaskExecutionContext;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts both as the task manager and as a redundancy listener, so a change of the node's activity
 * level can suspend or resume every entry. Two locks are in use: the scheduledTasks map guards
 * lookups and changes of entries, and the instance itself guards the event cache.
 */
public class TaskManagerImpl implements TaskManager, RedundancyStateListener {

    /**
     * Upper bound on the number of history events, not files, kept on disk; trimTaskHistoryFolder
     * removes the files of the oldest events beyond it.
     */
    private static final int MAX_HISTORY_SIZE = 1000;
    private static final String SAVED_TASKS_FILE = ".taskstate";
    /**
     * Maps retry file JSON onto RetryTaskData; no custom adapters are registered.
     */
    private static final Gson GSON = new GsonBuilder().create();

    LoggerEx logger = LoggerEx.newBuilder().build("Gateway.TaskManager");
    GatewayContext context;
    /**
     * Keyed by taskKey. scheduleTask looks entries up by the lowercased profile type, so that
     * value must already be in the same owner_type form to match.
     */
    Map<String, TaskType> registeredTypes = Collections.synchronizedMap(new HashMap<>());
    Scheduler scheduler;
    /**
     * Maps each task name to its live execution; forced runs sit beside their source entry with "
     * (forced)" appended to the name. Compound check-then-act steps lock on this map, because
     * separate single calls are not atomic together.
     */
    final Map<String, TaskExecution> scheduledTasks = Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds one handler per owner id, used to find, modify and delete the persisted task configs;
     * getResourceHandler throws when an owner has none.
     */
    final Map<String, NamedResourceHandler<ExtensionPointConfig<GatewayTaskConfig, ?>>> taskHandlers =
        Collections.synchronizedMap(new HashMap<>());
    /**
     * Holds configs received while redundancy is enabled but this node is not active; they are
     * scheduled when the node turns Active and then dropped.
     */
    List<QuarantineItem> quarantine = new ArrayList<>();
    /**
     * Wait limit in milliseconds passed to a task's suspend and cancel calls.
     */
    long taskCancelTimeoutMS = 5000;
    volatile boolean started = false;

    public TaskManagerImpl() {
        // A fixed guid gives the scheduler a stable identity instead of a generated one.
        scheduler = new Scheduler() {
            public Object getGuid() {
                return "taskmanager";
            }
        };
    }

    /**
     * Records the context first, because the schema updater, the redundancy manager and the task
     * data folder all come from it. A schema failure here is only logged, so setup still registers
     * the listener and loads the event cache.
     */
    public void setup(GatewayContext context) {
        this.context = context;

        try {
            context.getSchemaUpdater()
                     .updatePersistentRecords(GatewayTaskRecord.META);
        } catch (Exception e) {
            logger.errorf( "Error starting gateway task manager.", e);
        }

        // Registered here and removed in shutdown; from this point on, activity level changes
        // reach redundancyStateChanged.
        context.getRedundancyManager().addRedundancyStateListener(this);
        // Reading the history creates the eam-tasks, retry and history folders if they are
        // missing.
        loadTaskEventCache();
    }

    public void startup() throws Exception {
        // Unlike in setup, a failure here propagates, and the scheduler is then never started.
        context.getSchemaUpdater()
               .updatePersistentRecords(GatewayTaskRecord.META, TaskStatusEventRecord.META);

        // Runs before the scheduler starts, so the history is cut back to MAX_HISTORY_SIZE events
        // before any task can append to it.
        trimTaskHistoryFolder();

        /*
         * Start before we get more tasks scheduled, everything should be in a
         * state where it makes sense to execute.
         */
        scheduler.start();

        // The flag is written under the instance lock here but without a lock in shutdown; because
        // it is volatile, readers see either write.
        synchronized (this) {
            started = true;
        }
    }

    /**
     * Dropping the quarantine means a later activation schedules nothing that arrived before
     * shutdown. The stop call is skipped when the scheduler never started, and an
     * IllegalStateException from it is only logged, so started is still reset.
     */
    public void shutdown() {
        context.getRedundancyManager().removeRedundancyStateListener(this);
        quarantine.clear();

        if (scheduler.isStarted()) {
            try {
                scheduler.stop();
            } catch (IllegalStateException e) {
                logger.error("Could not stop scheduler", e);
            }
        }

        started = false;
    }


    /**
     * Builds a snapshot under the map lock, with one status row per entry, forced copies included.
     * Completion is stored as a fraction and reported as a percentage: for example, 0.42 becomes
     * 42.0. A null start date stays null rather than turning into zero.
     */
    @Override
    public List<ScheduledTaskStatus> getTaskStatus() {
        synchronized (scheduledTasks) {
            return scheduledTasks.values()
                .stream()
                .map(task -> new ScheduledTaskStatus(
                    task.taskName,
                    task.type.ownerId(),
                    task.type.getTypeName().toString(),
                    task.startDate != null ? task.startDate.getTime() : null,
                    task.currentMessage,
                    isRepeating(task),
                    canPause(task),
                    canResume(task),
                    canCancel(task),
                    task.getState().name(),
                    task.isForced,
                    isRunning(task),
                    task.getCurrentCompletionPercent() * 100)
            ).toList();
        }
    }

    /**
     * A forced copy never counts as repeating, even when it was copied from a Scheduled task.
     * Otherwise only the Scheduled mode repeats; AtDelay, AtTime, Immediate and OnDemand do not.
     */
    private boolean isRepeating(TaskExecution task) {
        if (task.isForced) {
            return false;
        }

        return ScheduleMode.Scheduled == task.config.profile().scheduleMode();
    }

    /**
     * Only a Scheduled entry whose type supports suspension can be paused here. Running or Waiting
     * entries are not offered, although suspendTask accepts those states.
     */
    private boolean canPause(TaskStatus taskStatus) {
        var taskState = taskStatus.getState();
        var canPause = taskState == TaskState.Scheduled;
        canPause &= taskStatus.getTaskType().canSuspend();
        return canPause;
    }

    private boolean canResume(TaskStatus taskStatus) {
        return taskStatus.getState() == TaskState.Suspended;
    }

    /**
     * Cancelling needs both a live state (Scheduled, Running, Waiting or Suspended) and a type
     * that allows cancel; Completed or Errored entries are never cancellable.
     */
    private boolean canCancel(TaskStatus taskStatus) {
        var taskState = taskStatus.getState();
        var canCancel = taskState == TaskState.Scheduled || taskState == TaskState.Running
            || taskState == TaskState.Waiting || taskState == TaskState.Suspended;
        canCancel &= taskStatus.getTaskType().canCancel();
        return canCancel;
    }

    /**
     * Waiting counts as running because a task that yielded is still mid-run and is relaunched by
     * its own resumeTask call.
     */
    private boolean isRunning(TaskStatus taskStatus) {
        return TaskState.Running.equals(taskStatus.getState()) || TaskState.Waiting.equals(taskStatus.getState());
    }

    /**
     * Returns all task status events, loading the event cache first if it is empty.
     */
    @Override
    public List<TaskStatusEvent> getAllTaskStatusEvents() {
        long start = System.currentTimeMillis();
        List<TaskStatusEvent> taskHistory = new ArrayList<>();
        // ensure we grab it within a synchronization block
        synchronized(this) {
            // The cache is read under the same instance lock that loadTaskEventCache and
            // updateCache take. Events are copied into a new list, so callers never hold the
            // shared cache. While the history folder is empty the cache stays empty, and every
            // call reads the folder again.
            if (!taskEventCache.isEmpty()) {
                taskEventCache.forEach(item -> taskHistory.add(item.event));
                logger.debugf("Retrieved %d task events in %s.", taskHistory.size(), FormatUtil.formatDurationSince(start));
                return taskHistory;
            }
        }

        // if we're here then we don't have a cached version yet.
        loadTaskEventCache();
        synchronized(this) {
            taskEventCache.forEach(item -> taskHistory.add(item.event));
        }
        logger.debugf("Retrieved %d task events in %s.", taskHistory.size(), FormatUtil.formatDurationSince(start));
        return taskHistory;
    }

    /**
     * Follows the same two steps as getAllTaskStatusEvents, filtered by exact task name. The
     * result is in cache order, newest first, and cannot be modified because it comes from toList.
     */
    @Override
    @NotNull
    public List<TaskStatusEvent> getTaskStatusEvents(String taskName) {
        synchronized(this) {
            if (!taskEventCache.isEmpty()) {
                return taskEventCache.stream()
                                     .filter(cacheItem -> cacheItem.taskName.equals(taskName))
                                     .map(cacheItem -> cacheItem.event)
                                     .toList();
            }
        }

        // if we're here then we don't have a cached version yet.
        loadTaskEventCache();
        synchronized(this) {
            return taskEventCache.stream()
                                 .filter(cacheItem -> cacheItem.taskName.equals(taskName))
                                 .map(cacheItem -> cacheItem.event)
                                 .toList();
        }
    }

    /**
     * Fills the cache only while it is empty and never clears it. Every
     * history entry needs a numeric taskEnd, or the sort throws.
     */
    private void loadTaskEventCache() {
        synchronized (this) {
            if (!taskEventCache.isEmpty()) {
                return;
            }
            // The emptiness check and the load happen under one lock, so two readers at once
            // cannot both fill the cache and duplicate its entries.
            List<JsonObject> toSort = new ArrayList<>();
            getTaskHistory(toSort);

            // newest events first
            toSort.stream()
                  .sorted((obj1, obj2) ->
                      Long.compare(obj2.get("taskEnd").getAsLong(), obj1.get("taskEnd").getAsLong()))
                  .forEach(item -> {
                      // Events are appended in sorted order, so index 0 holds the latest taskEnd;
                      // updateCache keeps that order by inserting new events at the front.
                      var event = TaskStatusEvent.fromJson(item);
                      taskEventCache.add(new CachedTaskEvent(event.getTaskName(), event));
                  });
        }
    }

    /**
     * Returns each .tsk retry file parsed as one JSON object, in the order the file system lists
     * them; other files in the folder are ignored. A read failure propagates as IOException and
     * ends the whole listing.
     */
    @Override
    public JsonArray getRetryTasks() throws IOException {
        Path tasksDir = getTaskDataDir().resolve("retry");
        JsonArray jsonArr = new JsonArray();

        if (Files.notExists(tasksDir)) {
            return jsonArr;
        }

        File[] files = tasksDir.toFile().listFiles(candidate -> candidate.getName().endsWith(".tsk"));
        if (files != null) {
            for (File file : files) {
                String jsonStr = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
                JsonObject json = JsonParser.parseString(jsonStr).getAsJsonObject();
                jsonArr.add(json);
            }
        }

        return jsonArr;
    }

    /**
     * Returns the failed agents from a task's retry file as descriptive server ids joined by ", ".
     * It returns an empty string when no retry file exists or the file cannot be read.
     * getTaskStats treats a non-empty result as the Errored state.
     */
    public String isTaskErrored(String taskName) {
        Path tasksDir = getTaskDataDir().resolve("retry");

        if (Files.notExists(tasksDir)) {
            return "";
        }

        String taskFileName = taskName + ".tsk";
        // Both the plain and the forced retry file count; if both exist, whichever the file system
        // lists first is used.
        String forcedTaskName = taskName + " (forced).tsk";
        File[] matching = tasksDir.toFile().listFiles(
            candidate -> candidate.getName().equals(taskFileName)
                || candidate.getName().equals(forcedTaskName)
        );

        if (matching != null && matching.length > 0) {
            var erroredTaskFile = matching[0];
            try {
                String jsonStr = FileUtils.readFileToString(erroredTaskFile, StandardCharsets.UTF_8);
                JsonObject retrySettings = JsonParser.parseString(jsonStr).getAsJsonObject();
                RetryTaskData retryData = GSON.fromJson(retrySettings, RetryTaskData.class);
                return String.join(", ", AbstractEAMTask.getFailedAgentIds(retryData)
                    .stream()
                    .map(ServerId::toDescriptiveString).toList());
            } catch (IOException e) {
                logger.error(String.format("Could not read task retry file '%s'", erroredTaskFile.getName()), e);
            }
        }

        return "";
    }

    /**
     * Counts status events written since the last trim; each successful write in
     * reportStatusEventInternal adds one.
     */
    int histEventCounter = 0;
    /**
     * Newest-first copy of the on-disk history, with each event paired with its task name for
     * filtering. An empty list means the history is not loaded yet; a trim clears it, and the next
     * read fills it again.
     */
    List<CachedTaskEvent> taskEventCache = new ArrayList<>();

    /**
     * Reads every event in the history folder and, when there are more than MAX_HISTORY_SIZE,
     * deletes the files of the oldest by taskEnd. For example, 1030 events give toDelete = 30.
     * Each file is named by task id and holds all of that task's events, so several of those 30
     * can share one file, and deleting a file also removes its newer events.
     */
    protected void trimTaskHistoryFolder() {
        List<JsonObject> toSort = new ArrayList<>();
        getTaskHistory(toSort);

        long toDelete = Math.max(toSort.size() - MAX_HISTORY_SIZE, 0);

        if (toDelete > 0) {
            logger.debug("Trimming task history files: %d tasks to be removed.".formatted(toDelete));
            // Sorting ascending by taskEnd lets limit keep the oldest events. Each entry must
            // carry a numeric taskEnd and a string taskId, or the stream throws.
            toSort.stream()
                  .sorted(Comparator.comparingLong(obj -> obj.get("taskEnd").getAsLong()))
                  .limit(toDelete)
                  .forEach(item -> {
                      try {
                          // deletable files are named by their task ID
                          Files.deleteIfExists(getTaskDataDir().resolve("history")
                                                  .resolve("%s.tsk".formatted(item.get("taskId").getAsString())));
                          logger.trace("Task %s deleted from disc history".formatted(item.get("taskId")));
                      } catch (IOException e) {
                          logger.error("Could not delete task history file", e);
                      }
                  });

            // make sure to clear the task cache as well.
            synchronized (this) {
                // Clearing the cache makes the next read reload it from disk, where the deleted
                // events are gone.
                taskEventCache.clear();
            }
        }
    }

    /**
     * Fills the given list with every event object from every file in the history folder; each
     * file must hold a JSON array of objects. A file that cannot be read is logged and skipped,
     * and a failure to list the folder leaves the list unchanged.
     */
    private void getTaskHistory(List<JsonObject> toSort) {
        Path historyDir = getTaskDataDir().resolve("history");
        try (var pathStream = Files.list(historyDir)) {
            pathStream.forEach(thePath -> {
                try {
                    String contents = FileUtils.readFileToString(thePath.toFile(), StandardCharsets.UTF_8);
                    var loaded = JsonParser.parseString(contents).getAsJsonArray();
                    loaded.asList().stream()
                          .map(JsonObject.class::cast)
                          .forEach(toSort::add);
                } catch (IOException e) {
                    logger.error("Could not read task history file '%s'".formatted(thePath), e);
                }
            });
        } catch (IOException e) {
            logger.error("Could not load task history files", e);
        }
    }

    /**
     * A second type with the same owner and type id replaces the first.
     */
    @Override
    public void registerTaskType(TaskType type) {
        synchronized (this) {
            registeredTypes.put(taskKey(type), type);
        }
    }

    @Override
    public void unregisterTaskType(TaskType type) {
        // The two-argument remove drops the entry only while it still maps to an equal type, so
        // unregistering an old instance leaves a newer registration in place.
        registeredTypes.remove(taskKey(type), type);
    }

    @Override
    public List<TaskType> getRegisteredTypes(boolean allowPrivate) {
        // Returns a new mutable list either way; private types are filtered out unless
        // allowPrivate is set.
        return new ArrayList<>(allowPrivate ? registeredTypes.values() : registeredTypes.values().stream().filter(t -> !t.isPrivate()).toList());
    }

    /**
     * taskKey lowercases the ids, so lookups ignore case.
     */
    @Override
    public TaskType getType(String owner, String typeId) {
        return registeredTypes.get(taskKey(owner, typeId));
    }

    /**
     * @return true if the task was suspended
     */
    @Override
    public boolean suspendTask(String taskName) {
        // Decides under the map lock. For a Running or Waiting task, the call into the task
        // happens outside the lock, so a slow suspend (up to taskCancelTimeoutMS) does not block
        // other users of the map. A Scheduled task returns true at once, after its pending run is
        // removed and its stored config is marked suspended.
        String err = null;
        TaskExecution t;

        synchronized (scheduledTasks) {
            t = scheduledTasks.get(taskName);

            if (t == null) {
                err = "Task not found.";
            } else if (!t.getType().canSuspend()) {
                err = "Task does not support suspension.";
            } else if (t.getState() == TaskState.Scheduled) {
                // A null schedule id means an AtDelay or AtTime run is pending in the execution
                // manager, so its future is cancelled; otherwise the cron registration is removed.
                if (t.getScheduleId() == null) {
                    t.getDelayedTaskHandle().ifPresent(future -> future.cancel(true));
                } else {
                    scheduler.deschedule(t.getScheduleId());
                }
                // The previous state is kept as Scheduled so it can be read back later.
                t.setScheduleId(null);
                t.setPreviousState(t.getState());
                t.setState(TaskState.Suspended);

                // if it was previously scheduled to run, then we need to update its config resource so that
                // it is not rescheduled
                var handler = getResourceHandler(t.type.ownerId());

                // Looks the config up by task name through the owner's handler; a missing config
                // throws NoSuchElementException. A failed modify is only logged, so the task still
                // counts as suspended in memory.
                var resourceOpt = handler.findResource(taskName);
                var resource = resourceOpt.orElseThrow();
                // Persisting the suspended flag means that when scheduleTask gets this config
                // again, it sets the state to Suspended instead of scheduling it.
                GatewayTaskConfig profile = resource.config().profile().updateIsSuspended(true);
                var updated = new ExtensionPointConfig<>(
                    profile,
                    resource.config().settings().orElseThrow(
                        () -> new IllegalStateException("No settings found for " + taskName))
                );

                String actor = context.getAuditManager().getAuditContext().map(AuditContext::getActor).orElse("unknown");
                try {
                    handler.modify(taskName, updated, actor);
                } catch (PushException e) {
                    logger.error("Error updating resource for task '%s'".formatted(taskName), e);
                }
                return true;
            } else if (t.getState() == TaskState.Running || t.getState() == TaskState.Waiting) {
                // The state changes before TaskExecution.suspend runs; that method sets Suspended
                // again and then asks the task itself to stop within the timeout.
                t.setPreviousState(t.getState());
                t.setState(TaskState.Suspended);
            } else {
                err = "Task is in a state that cannot be suspended.";
            }

            /* Don't return null from the synchronized block or it
             * will not be synchronized as we think. */
            if (err != null) {
                // Clearing t marks the failure, so the call into the task below is skipped.
                t = null;
            }
        }

        if (t != null) {
            try {
                // A timeout is reported as a failed suspend, with the limit in the message.
                t.suspend(taskCancelTimeoutMS);
            } catch (TimeoutException te) {
                err = String.format("The task took longer than the allowed timeout of %d ms.", taskCancelTimeoutMS);
            } catch (Exception e) {
                // Other failures leave the task Errored, so the suspend is reported as failed.
                logger.error("Error attempting to suspend task '" + t.getName() + "'", e);
                err = "The task could not be suspended.";
            }
        }

        if (err != null) {
            logger.warnf("Attempt to suspend task '%s' failed, reason: %s", taskName, err);
            return false;
        }

        return true;
    }

    /**
     * Returns false only when the entry exists but cannot be suspended or is not Suspended. A
     * missing entry still goes on to the stored config, so a task known only on disk can be
     * unsuspended there. No handler holding the name gives an IOException.
     */
    @Override
    public boolean resumeTask(String taskName) throws IOException {
        TaskExecution t;

        synchronized (scheduledTasks) {
            t = scheduledTasks.get(taskName);

            String err = null;

            if (t != null) {
                if (!t.getType().canSuspend()) {
                    err = "Task does not support suspension.";
                } else if (t.getState() != TaskState.Suspended) {
                    err = "Task is not currently suspended.";
                }
            }

            if (err != null) {
                logger.debugf("Attempt to resume task '%s' failed, reason: %s", taskName, err);
                return false;
            }
        }

        // Searches every owner's handler for the name, because resumeTask gets no owner argument.
        var handler = getHandlerByTaskName(taskName);

        if (handler == null) {
            throw new IOException("No NamedResourceHandler found for task '%s'".formatted(taskName));
        }

        var resourceOpt = handler.findResource(taskName);
        var resource = resourceOpt.orElseThrow();

        // make sure the persisted version of the task config is unsuspended.
        boolean wasSuspended = resource.config().profile().isSuspended();
        // When the stored config is marked suspended, it is rewritten as unsuspended and the entry
        // is only set back to Scheduled, without a relaunch here. Otherwise the entry was
        // suspended mid-run, and TaskExecution.resume hands the task its saved state and
        // relaunches it.
        if (wasSuspended) {
            GatewayTaskConfig profile = resource.config().profile().updateIsSuspended(false);
            updateTaskConfigResource(taskName, handler, resource, profile);

            // does nothing if t is null
            Optional.ofNullable(t).ifPresent(task -> task.setState(TaskState.Scheduled));
        } else {
            if (t != null) {
                t.resume();
            }
        }

        return true;
    }


    /**
     * Marks the task execution as finished if the task can be canceled and is configured
     * to be deleted when it is done.
     *
     * @return true if the task was marked as finished
     */
    public boolean maybeDeleteTask(String taskName) {
        // Unlike cancelTaskInternal, this reads the map without its lock. It finishes the run
        // through markTaskExecutionFinished, which deletes the stored config and removes the entry
        // later.
        var t = scheduledTasks.get(taskName);

        if (t != null && t.getType().canCancel() && t.deleteAfterCompletion()) {
            markTaskExecutionFinished(t);
            return true;
        }

        return false;
    }

    @Override
    public boolean cancelTask(String taskName) {
        return cancelTaskInternal(taskName);
    }

    /**
     * Removes the entry under the map lock before anything else, so a cancelled task fails
     * isTaskValid and any later launch finishes it instead of running it. A missing entry still
     * has its retry data cleared and returns true.
     */
    boolean cancelTaskInternal(String taskName) {
        synchronized (scheduledTasks) {
            TaskExecution t = scheduledTasks.remove(taskName);

            if (t == null) {
                logger.debugf("Task '%s' was not found in scheduled tasks map, no scheduling change was made", taskName);

                // there is one last place to look - if there is a retry file, we need to get rid of that too
                try {
                    maybeRemoveRetryData(taskName);
                } catch (IOException e) {
                    logger.error("Could not delete retry data for task '%s'".formatted(taskName), e);
                }
            } else {
                if (!t.getType().canCancel()) {
                    logger.warnf("Attempt to cancel task '%s' failed, reason: Task does not allow cancel.", taskName);
                    return false;
                } else {
                    // Cancel the next scheduled run if it was rescheduled.
                    if (t.getScheduleId() != null) {
                        // Only cron registrations are removed here. A pending delayed run is left
                        // in place; when it fires, launchTask finds the name gone and finishes the
                        // run.
                        scheduler.deschedule(t.getScheduleId());
                    }

                    logger.debugf("Attempting to cancel task '%s'...", taskName);

                    try {
                        maybeRemoveRetryData(taskName);
                    } catch (IOException e) {
                        logger.error("Could not delete retry data for task '%s'".formatted(taskName), e);
                    }

                    // t.cancel does nothing when no task instance exists yet, for example a
                    // Scheduled entry that never ran.
                    try {
                        t.cancel(taskCancelTimeoutMS);
                        logger.debugf("Task '%s' canceled successfully.", taskName);
                    } catch (Exception e) {
                        logger.error("Unable to cancel task '" + taskName + "'", e);
                        return false;
                    }
                }
            }

            return true;
        }
    }

    @Override
    public void deleteTask(String taskName) {
        cancelTaskInternal(taskName);
    }

    /**
     * Runs a task now, outside its normal schedule, in one of three ways. A task with no entry
     * (only OnDemand tasks or retries) gets a new forced entry. A Scheduled task gets a forced
     * copy beside it. An AtDelay or AtTime task has its stored schedule mode switched to
     * Immediate. Returns false when the task may not be forced.
     */
    @SuppressWarnings("unchecked")
    @Override
    public boolean forceImmediateExecution(String taskName, String taskOwner, boolean isRetry) throws IOException, ForcedTaskExistsException {
        // For example, "Nightly" becomes "Nightly (forced)", which is both the key of the copy in
        // scheduledTasks and the base name of its retry file.
        String forcedTaskName = taskName + " (forced)";
        Path forcedTaskPath = getTaskDataDir().resolve("retry").resolve("%s.tsk".formatted(forcedTaskName));
        // A forced retry file takes priority over the task's own, so retrying a forced run reads
        // the forced copy's failures.
        Path retryPath = Files.exists(forcedTaskPath) ? forcedTaskPath : getRetryFilePath(taskName);

        // if we are retrying then the failed agents come from the force task retry file, else from the task's own.
        // If we are not retrying then a force task retry file that already exists is an error.
        JsonObject retryData = null;
        // Reads as: the forced file exists, or this is a retry and a retry file exists. With a
        // forced file, a non-retry call throws and a retry reads that file. Without one, only a
        // retry with the plain file is read; otherwise retryData stays null.
        if (Files.exists(forcedTaskPath) || isRetry && Files.exists(retryPath)) {
            if (!isRetry) {
                throw new ForcedTaskExistsException(String.format(
                    "Task '%s' already exists! It must be completed or deleted before another task of this type can be force executed.",
                    forcedTaskName
                ));
            }

            try {
                String jsonStr = FileUtils.readFileToString(retryPath.toFile(), StandardCharsets.UTF_8);
                retryData = JsonParser.parseString(jsonStr).getAsJsonObject();
            } catch (IOException e) {
                throw new IOException("File '%s' could not be read".formatted(retryPath.toString()), e);
            }
        }

        TaskExecution te;
        synchronized (scheduledTasks) {
            te = scheduledTasks.get(taskName);
        }

        // if task execution is null then we neither knew about nor had it actively scheduled.
        if (te == null) {
            // Only check on config settings
            var handler = getResourceHandler(taskOwner);

            var resourceOpt = handler.findResource(taskName);

            // The supplier logs and then throws the IllegalArgumentException itself, so that
            // exception leaves orElseThrow directly.
            var resource = resourceOpt
                .orElseThrow(() -> {
                    var msg = "Resource for task '%s' not found.".formatted(taskName);
                    logger.error(msg);
                    throw new IllegalArgumentException(msg);
                });

            var config = resource.config();
            // A task with no entry can be forced only when it is OnDemand or when this call is a
            // retry, for example a failed AtTime task already removed from the map.
            if (!isRetry && ScheduleMode.OnDemand != config.profile().scheduleMode()) {
                logger.errorf(
                    "Task '%s' is not on the upcoming schedule, and is not an On-Demand task or a retry attempt. This task cannot be force executed.",
                    taskName
                );
                return false;
            }

            // True for every mode other than OnDemand. It becomes the new entry's
            // deleteAfterCompletion flag, so such a forced run takes the delete path in
            // markTaskExecutionFinished.
            boolean isOneShot = ScheduleMode.OnDemand != resource.config().profile().scheduleMode();
            TaskType taskType = registeredTypes.get(config.profile().type().toLowerCase());

            // The retry data becomes the entry's retry settings and reaches the task through
            // createInstance.
            te = new TaskExecution(taskType, forcedTaskName, isOneShot, config, resource.name(), retryData, true);

            if (te.getScheduleId() != null) {
                scheduler.deschedule(te.getScheduleId());
                te.setScheduleId(null);
            }

            // Stored under the forced name, so the plain name stays free for the regular schedule.
            scheduledTasks.put(forcedTaskName, te);

            // set date and launch
            te.updateExpectedStartDate(new Date());
            launchTask(te);

        } else if (ScheduleMode.AtDelay != te.config.profile().scheduleMode()
            && ScheduleMode.AtTime != te.config.profile().scheduleMode()) {

            // Reached by Immediate or OnDemand entries, which are already due, so nothing is
            // forced.
            if (ScheduleMode.Scheduled != te.config.profile().scheduleMode()) {
                logger.warn("Task '%s' is already set to run immediately, no action will be taken".formatted(taskName));
                return false;
            }

            // A forced copy that is still live blocks another one; a terminal or Errored copy is
            // replaced by the new one.
            TaskExecution existingForced = scheduledTasks.get(forcedTaskName);
            if (existingForced != null && !existingForced.getState().isTerminal()
                && existingForced.getState() != TaskState.Errored) {
                throw new ForcedTaskExistsException(String.format(
                    "Task '%s' already exists! It must be completed or deleted before another task of this type can be force executed.",
                    forcedTaskName
                ));
            }

            // make a copy of the task so we don't affect the main one
            te = new TaskExecution(te.type, forcedTaskName, false, te.config, te.getResourceName(), null, true);

            // The copy has deleteAfterCompletion false and no retry settings, and launchTask hands
            // it straight to the scheduler.
            scheduledTasks.put(forcedTaskName, te);
            te.updateExpectedStartDate(new Date());
            launchTask(te);
        } else {
            // get handlers, get resource
            var handler = getResourceHandler(taskOwner);

            // Here the entry is waiting on a delayed future. This method launches nothing; it only
            // changes the stored config to Immediate.
            var resourceOpt = handler.findResource(taskName);
            var resource = resourceOpt.orElseThrow();

            // update schedule mode to immediate
            // set resource
            GatewayTaskConfig updatedProfile = resource.config().profile()
                                                       .updateScheduleMode(ScheduleMode.Immediate);
            // A failed modify surfaces as an IOException from updateTaskConfigResource.
            updateTaskConfigResource(taskName, handler, resource, updatedProfile);
        }

        return true;
    }

    /**
     * For example, task "Nightly" maps to retry/Nightly.tsk under the task data folder.
     */
    public Path getRetryFilePath(String taskName) {
        return getTaskDataDir().resolve("retry").resolve("%s.tsk".formatted(taskName));
    }

    /**
     * Removes all retry state for a task. When the task's own retry file records AtDelay or AtTime
     * mode, the stored resource it names is deleted first. Then every retry file whose
     * resourceName equals taskName is removed, which covers forced copies too. An unreadable own
     * file aborts with IOException before anything is deleted.
     */
    private void maybeRemoveRetryData(String taskName) throws IOException {
        Path retryTaskPath = getRetryFilePath(taskName);
        JsonObject retryJson = null;

        if (Files.exists(retryTaskPath)) {
            try {
                String jsonStr = FileUtils.readFileToString(retryTaskPath.toFile(), StandardCharsets.UTF_8);
                retryJson = JsonParser.parseString(jsonStr).getAsJsonObject();
            } catch (IOException e) {
                throw new IOException("File '%s' could not be read".formatted(retryTaskPath.toString()), e);
            }
        }

        if (retryJson != null) {
            RetryTaskData retryData = GSON.fromJson(retryJson, RetryTaskData.class);
            ScheduleMode scheduleMode = retryData.getScheduleMode();
            String owner = retryData.getTaskOwner();

            // we have to make sure to remove the retry resource for tasks scheduled to run at delay/time
            if (ScheduleMode.AtDelay == scheduleMode || ScheduleMode.AtTime == scheduleMode) {
                // getResourceHandler throws when the owner recorded in the file has no handler.
                var handler = getResourceHandler(owner);

                try {
                    if (handler.findResource(retryData.getResourceName()).isPresent()) {
                        handler.delete(retryData.getResourceName());
                    }
                } catch (PushException e) {
                    throw new IOException("Could not delete task '%s'".formatted(taskName), e);
                }
            }
        }

        // Each retry file must parse to an object carrying string resourceName and taskName
        // fields, or the filter and the delete below throw.
        List<JsonObject> retryTasks = new ArrayList<>();
        Path retryDir = getTaskDataDir().resolve("retry");
        try (var pathStream = Files.list(retryDir)) {
            pathStream.forEach(thePath -> {
                try {
                    String contents = FileUtils.readFileToString(thePath.toFile(), StandardCharsets.UTF_8);
                    retryTasks.add(JsonParser.parseString(contents).getAsJsonObject());
                } catch (IOException e) {
                    logger.error("Could not read task retry file '%s'".formatted(thePath), e);
                }
            });
        } catch (IOException e) {
            logger.error("Could not load task retry files", e);
        }

        // taskName and resourceName are the same, for now.
        logger.debug("Deleting task retry files for task '%s'".formatted(taskName));
        // Deletes each file by the taskName recorded inside it, for example "Nightly (forced)",
        // which matches the file name that getRetryFilePath builds.
        retryTasks.stream()
                  .filter(task -> task.get("resourceName").getAsString().equals(taskName))
                  .forEach(task -> {
                      try {
                          Files.deleteIfExists(retryDir.resolve("%s.tsk".formatted(task.get("taskName").getAsString())));
                          logger.trace("Task retry %s deleted".formatted(task.get("taskName")));
                      } catch (IOException e) {
                          logger.error("Could not delete task retry file", e);
                      }
                  });
    }


    /**
     * Builds the same key as the two-argument form, from the type's own ids.
     */
    protected String taskKey(TaskType type) {
        return taskKey(type.ownerId(), type.typeId());
    }

    /**
     * Formats first and then lowercases, so "Core" and "BACKUP" give "core_backup".
     */
    protected String taskKey(String ownerId, String typeId) {
        return String.format("%s_%s", ownerId, typeId).toLowerCase();
    }

    /**
     * Wraps the handler's PushException in an IOException; a missing handler throws
     * IllegalStateException.
     */
    protected void deleteTaskResource(String taskName, String ownerId) throws IOException {
        var handler = getResourceHandler(ownerId);

        try {
            handler.delete(taskName);
        } catch (PushException e) {
            throw new IOException("Error deleting task '%s'.".formatted(taskName), e);
        }
    }

    /**
     * Schedules a task for execution.
     *
     * @param taskName     The name of the task to schedule.
     * @param config       This task configuration.
     * @param resourceName The key by which this configuration was stored.
     */
    public void scheduleTask(String taskName, ExtensionPointConfig<GatewayTaskConfig, ?> config, String resourceName) {
        // The redundancy manager comes from the gateway singleton, not from the stored context.
        // With redundancy on, an inactive node quarantines the config and an active non-master
        // node drops it. With redundancy off, every node schedules.
        RedundancyManager rm = IgnitionGateway.get().getRedundancyManager();

        if (rm.isRedundancyEnabled()) {
            if (!rm.isActive()) {
                quarantine.add(new QuarantineItem(config, taskName, resourceName));
                return;
            }

            if (!rm.isMaster()) {
                logger.debugf("Task '%s' ['%s'] is not allowed to execute on a redundant backup", taskName, config.profile().type());
                return;
            }
        }

        // A null mode or a blank schedule is treated as immediate below.
        ScheduleMode mode = config.profile().scheduleMode();
        String schedule = config.profile().scheduleDetails();
        // An unregistered type or an OnDemand mode returns before any entry is put in the map.
        TaskType taskType = registeredTypes.get(config.profile().type().toLowerCase());

        if (taskType == null) {
            logger.debugf("Cannot find type '%s' for task '%s'. Task will not be executed.", config.type(), taskName);
            return;
        }

        if (ScheduleMode.OnDemand.equals(mode)) {
            logger.debugf("Task '%s' ['%s'] is set to On Demand. This task must be triggered manually by the user.", taskName, config.type());
            return;
        }

        boolean deleteAfterCompletion;

        TaskExecution te;
        // An existing entry is reused with the new config; its cron registration and any pending
        // delayed run are cleared here, and the schedule below is rebuilt from the new config.
        if (scheduledTasks.containsKey(taskName)) {
            // Reusing the entry keeps its id, state, task instance and start date, so an AtDelay
            // or AtTime entry that already holds a start time keeps that time below.
            logger.debugf("Task '%s' ['%s'] already registered for execution, it will be rescheduled.", taskName, config.profile().type());
            te = scheduledTasks.get(taskName);
            te.config = config;
            te.resourceName = resourceName;
            // Immediate, AtDelay and AtTime runs are one-off, so their stored config is deleted
            // after completion; Scheduled entries keep theirs.
            te.deleteAfterCompletion = mode == ScheduleMode.Immediate
                || mode == ScheduleMode.AtDelay
                || mode == ScheduleMode.AtTime;

            if (te.getScheduleId() != null) {
                scheduler.deschedule(te.getScheduleId());
                te.setScheduleId(null);
            }
            // cancel(false) does not interrupt a delayed launch that is already in progress.
            te.getDelayedTaskHandle().ifPresent(future -> future.cancel(false));
        } else {
            deleteAfterCompletion = mode == ScheduleMode.Immediate
                || mode == ScheduleMode.AtDelay
                || mode == ScheduleMode.AtTime;
            te = new TaskExecution(taskType, taskName, deleteAfterCompletion, config, resourceName, null, false);
            scheduledTasks.put(taskName, te);
        }

        // A suspended config keeps its entry, so getTaskStatus lists it and resumeTask can find
        // it.
        if (config.profile().isSuspended()) {
            logger.debugf("Task '%s' ['%s'] is currently suspended.", taskName, config.profile().type());
            te.setState(TaskState.Suspended);
            return;
        }

        // An immediate run gets the current time as its expected start and goes straight to
        // launchTask.
        if (mode == null || StringUtils.isBlank(schedule) || mode == ScheduleMode.Immediate) {
            logger.debugf("Will schedule task '%s' for immediate execution", taskName);
            te.updateExpectedStartDate(new Date());
            launchTask(te);
        } else if (mode == ScheduleMode.AtDelay || mode == ScheduleMode.AtTime) {
            long delay;

            // an already expected start time takes precedence over the configured delay/time
            if (te.getStartTime() != null) {
                // The delay has a floor of 1 ms, so a time already in the past fires almost at
                // once rather than getting a negative delay.
                delay = Math.max(te.getStartTime().getTime() - System.currentTimeMillis(), 1);
            } else {
                Long timeValue;
                if (mode == ScheduleMode.AtDelay) {
                    DelayModel delayModel = DelayModel.fromString(schedule);
                    // The schedule has the form "delay;UNIT": for example, "30;MINUTES" adds 30 ×
                    // 60000 = 1800000 ms to the current time.
                    timeValue = System.currentTimeMillis() + delayModel.getDelayUnits().toMillis(TypeUtilities.toLong(delayModel.getDelay()));
                } else {
                    // For AtTime, the schedule holds an absolute time in epoch milliseconds,
                    // matching currentTimeMillis.
                    timeValue = TypeUtilities.toLong(schedule);
                }

                delay = Math.max(timeValue - System.currentTimeMillis(), 1);
                te.updateExpectedStartDate(new Date(timeValue));
            }
            logger.debugf("Will schedule task '%s' for execution in %s ms", taskName, delay);
            // The future is kept so that suspend and reschedule can cancel it; launchTask runs on
            // an execution manager thread when the delay ends.
            var future = context.getExecutionManager().executeOnce(() -> launchTask(te), delay, TimeUnit.MILLISECONDS);
            te.setDelayedTaskHandle(future);
        } else {
            try {
                logger.debugf("Will schedule task '%s' for execution with pattern '%s'", taskName, schedule);
                // cron4j returns an id that is used later to deschedule and to read the pattern
                // back, and the Predictor supplies the next match as the expected start. An
                // invalid pattern is logged, and the entry stays in the map with no schedule.
                String sid = scheduler.schedule(schedule, te);
                te.updateExpectedStartDate(new Predictor(schedule).nextMatchingDate());
                te.setScheduleId(sid);
            } catch (Exception e) {
                logger.errorf("Invalid pattern for task '%s'. Pattern: %s", taskName, schedule, e);
            }
        }
    }

    /**
     * Called when the task execution has finished.  If the task is schedule mode Scheduled, this will
     * reschedule the task.  The TaskExecution's scheduleId should be non-null in that case.
     */
    protected void markTaskExecutionFinished(TaskExecution te) {
        // The log line reads the start time, so the execution must have one set by the time it
        // finishes.
        logger.debugf(
            "The task execution for task name '%s' has completed in %s. Delete task config=%s",
            te.getName(),
            FormatUtil.formatDurationSince(te.getStartTime().getTime()),
            te.deleteAfterCompletion()
        );

        // check for existing resource...
        var handler = getResourceHandler(te.type.ownerId());
        // Looked up by resource name, which can differ from the entry name, as it does for forced
        // copies.
        var maybeTask = handler.findResource(te.getResourceName());

        if (maybeTask.isEmpty()) {
            // This can happen if a task is resumed after the project resource has been deleted
            // In this case we shouldn't add the task back to the list and let it eventually get GC'ed.
            logger.debugf("Task '%s' has already been deleted, no further action needed.", te.getName());
        } else if (te.deleteAfterCompletion()) {
            // A transient run deletes its stored config and leaves the map only after a delay, so
            // getTaskStatus still lists its final state in the meantime.
            try {
                deleteTaskResource(te.getResourceName(), te.type.ownerId());
            } catch (IOException e) {
                logger.errorf("Could not delete task resource '%s'", te.getResourceName(), e);
            }

            // delay the deletion of the Task object from the in-flight records
            context.getExecutionManager().executeOnce(() -> scheduledTasks.remove(te.getName()), 10_000);
        } else {
            // A recurring run stays in the map and is prepared for its next cron match.
            updateRecurringTask(te);
        }

        // If the schedule mode is OnDemand then we don't want these
        // simply to hang around in the task manager UI.
        if (te.config.profile().scheduleMode() == ScheduleMode.OnDemand) {
            // Runs whichever branch was taken above, so a finished OnDemand entry leaves the map
            // on the next execution manager pass.
            context.getExecutionManager().executeOnce(() -> scheduledTasks.remove(te.getName()));
        }
    }

    /**
     * Acts only when the entry has a cron pattern. The next run then finds isStale set and builds
     * a new task instance, starting from zero progress and an empty message.
     */
    protected void updateRecurringTask(TaskExecution te) {
        /* Update the expected (next) start time, set the stale
         * flag on the task, because we'll want to have tasks
         * rebuilt for each run, and set the task to scheduled. */

        SchedulingPattern p = scheduler.getSchedulingPattern(te.getScheduleId());
        if (p != null) {
            te.updateExpectedStartDate(new Predictor(p).nextMatchingDate());
            te.updateCompletionPercent(0.0);
            te.updateStatusMessage("");
            te.setStale(true);
            te.setState(TaskState.Scheduled);
        }
    }

    /**
     * An entry removed from the map, by a cancel or by a delayed removal, is no longer valid even
     * if its state is still live.
     */
    protected boolean isTaskValid(TaskExecution te) {
        return !te.getState().isTerminal() && scheduledTasks.containsKey(te.getName());
    }

    /*
     * Launches the task.
     */
    protected void launchTask(TaskExecution te) {
        // An invalid entry is finished instead of run, which also deletes a transient task's
        // stored config.
        if (!isTaskValid(te) || scheduler == null) {
            markTaskExecutionFinished(te);
        } else {
            logger.debugf("Launching task '%s'".formatted(te.getName()));
            scheduler.launch(te);
        }
    }

    /**
     * Active resumes every entry, which relaunches those suspended mid-run, and then schedules the
     * quarantined configs. Any other level except Undecided suspends every entry; Undecided
     * changes nothing. An IOException from one resume is logged, and the loop goes on.
     */
    public void redundancyStateChanged(RedundancyState newState) {
        if (ActivityLevel.Active == newState.getActivityLevel()) {
            scheduledTasks.values().forEach(theTask -> {
                try {
                    resumeTask(theTask.getName());
                } catch (IOException e) {
                    logger.error("Could not resume task", e);
                }
            });
            // Each item goes back through scheduleTask, which checks redundancy again before
            // adding it.
            quarantine.forEach(item -> scheduleTask(item.taskName, item.config, item.resourceName));
            quarantine.clear();
        } else if (ActivityLevel.Undecided != newState.getActivityLevel()) {
            scheduledTasks.values().forEach(theTask -> suspendTask(theTask.getName()));
        }
    }

    public void redundancyConnStatusChanged(ClusterPeerConnectionStatus status) { }

    /**
     * A later call for the same owner replaces the earlier handler.
     */
    public void registerTaskHandler(NamedResourceHandler<ExtensionPointConfig<GatewayTaskConfig, ?>> handler,
                                    String owner) {
        taskHandlers.put(owner, handler);
    }

    /**
     * Each call makes sure the eam-tasks folder and its retry and history subfolders exist. The
     * results of mkdirs are not checked, so a failed creation shows up later as an IOException on
     * read or write.
     */
    @Override
    public Path getTaskDataDir() {
        Path tasksDir = context.getSystemManager().getModuleTransientDir("com.garvozo.eam")
                               .resolve("eam-tasks");

        if (Files.notExists(tasksDir)) {
            //noinspection ResultOfMethodCallIgnored
            tasksDir.toFile().mkdirs();
        }

        Path retryDir = tasksDir.resolve("retry");
        if (Files.notExists(retryDir)) {
            //noinspection ResultOfMethodCallIgnored
            retryDir.toFile().mkdirs();
        }

        Path historyDir = tasksDir.resolve("history");
        if (Files.notExists(historyDir)) {
            //noinspection ResultOfMethodCallIgnored
            historyDir.toFile().mkdirs();
        }
        return tasksDir;
    }

    /**
     * Copies the id, type, flags, progress, message, states and start time into a
     * PersistentTaskExecution. The config slot is passed as null, and the previous and suspend
     * states are copied only when present.
     */
    private PersistentTaskExecution convertTask(TaskExecution te) {
        PersistentTaskExecution savedTask = new PersistentTaskExecution(te.getUUID(), te.getTaskType(),
            te.deleteAfterCompletion(), null, te.getName(), te.isForced());

        savedTask.setCompletionPercent(te.getCurrentCompletionPercent());
        savedTask.setCurrentMessage(te.getCurrentMessage());
        savedTask.setState(te.getState());

        te.getPreviousState().ifPresent(previousState -> savedTask.setPreviousState(previousState));

        savedTask.setStartTime(te.getStartTime());

        te.getSuspendState().ifPresent(suspendState -> savedTask.setSuspendState(suspendState));
        return savedTask;
    }

    public NamedResourceHandler<ExtensionPointConfig<GatewayTaskConfig, ?>> getResourceHandler(String taskOwner) {
        var handler = taskHandlers.get(taskOwner);
        if (handler == null) {
            throw new IllegalStateException("No resource handler registered for " + taskOwner);
        }
        return handler;
    }

    /**
     * Returns the first handler, in map iteration order, that holds a resource with this name, or
     * null when none does.
     */
    @Nullable
    public NamedResourceHandler<ExtensionPointConfig<GatewayTaskConfig, ?>> getHandlerByTaskName(String taskName) {
        NamedResourceHandler<ExtensionPointConfig<GatewayTaskConfig, ?>> ret = null;

        for (var handler : taskHandlers.values()) {
            if (handler.findResource(taskName).isPresent()) {
                ret = handler;
                break;
            }
        }

        return ret;
    }

    /**
     * Keeps the stored settings, swaps in the new profile and pushes the change under the audit
     * actor, or "unknown" when there is no audit context. Missing settings throw
     * IllegalStateException; a push failure becomes an IOException.
     */
    protected ExtensionPointConfig<GatewayTaskConfig, ?> updateTaskConfigResource(
        String taskName,
        NamedResourceHandler<ExtensionPointConfig<GatewayTaskConfig, ?>> handler,
        DecodedResource<ExtensionPointConfig<GatewayTaskConfig, ?>> resource,
        GatewayTaskConfig updatedProfile
    ) throws IOException {
        var updated = new ExtensionPointConfig<>(
            updatedProfile,
            resource.config().settings().orElseThrow(
                () -> new IllegalStateException("No settings found for " + taskName)
            )
        );

        String actor = context.getAuditManager()
            .getAuditContext().map(AuditContext::getActor).orElse("unknown");
        try {
            handler.modify(taskName, updated, actor);
            return updated;
        } catch (PushException e) {
            throw new IOException("Error updating resource for task '%s'".formatted(taskName), e);
        }
    }

    /**
     * One summary row per task: repeat flag, next-run text, state name and the comma-joined failed
     * servers.
     */
    public record TaskStats(
        String taskName,
        String taskOwner,
        boolean repeats,
        String nextScheduled,
        String currentState,
        String erroredServers) {}

    /**
     * Uses the live entry when the plain or forced name is present and not suspended; otherwise it
     * builds the row from the stored config. The order of precedence there is Suspended, then
     * Errored when a retry file lists failures, then Stopped for OnDemand, then Scheduled for
     * scheduled modes, else Unknown. For example, an OnDemand config with no retry file gives
     * Stopped with next run "On Demand".
     */
    public TaskStats getTaskStats(String taskResourceName, String taskOwner) {
        TaskExecution te = null;
        String taskName = taskResourceName;
        boolean onSchedule = false;

        synchronized(scheduledTasks) {
            if (scheduledTasks.containsKey(taskResourceName)) {
                te = scheduledTasks.get(taskResourceName);
                if (!TaskState.Suspended.equals(te.getState())) {
                    onSchedule = true;
                }
            } else if (scheduledTasks.containsKey(taskResourceName + " (forced)")) {
                taskName = taskResourceName + " (forced)";
                te = scheduledTasks.get(taskName);
                if (!TaskState.Suspended.equals(te.getState())) {
                    onSchedule = true;
                }
            }
        }

        if (!onSchedule) {
            var handler = getResourceHandler(taskOwner);

            var resourceOpt = handler.findResource(taskName);

            var resource = resourceOpt
                .orElseThrow(() -> {
                    var msg = "Resource for task '%s' not found.".formatted(taskResourceName);
                    logger.error(msg);
                    throw new IllegalArgumentException(msg);
                });

            var config = resource.config();

            TaskState taskState = TaskState.Unknown;
            var erroredServerIds = isTaskErrored(taskResourceName);
            var nextScheduled = "N/A";

            if (config.profile().isSuspended()) {
                taskState = TaskState.Suspended;
            } else if (!erroredServerIds.isEmpty()) {
                taskState = TaskState.Errored;
            } else if (ScheduleMode.OnDemand == config.profile().scheduleMode()) {
                taskState = TaskState.Stopped;
                nextScheduled = "On Demand";
            } else if (config.profile().scheduleMode().isScheduled()) {
                taskState = TaskState.Scheduled;
            }

            return new TaskStats(
                taskName,
                taskOwner,
                ScheduleMode.Scheduled == config.profile().scheduleMode(),
                nextScheduled,
                taskState.name(),
                erroredServerIds
            );
        }

        // For a live entry, the next run is its start date in epoch milliseconds as text, and the
        // failed servers are always empty.
        return new TaskStats(
            taskName,
            taskOwner,
            isRepeating(te),
            Long.toString(te.startDate.getTime()),
            te.getState().name(),
            ""
        );
    }

    /**
     * Represents one scheduled task as cron4j sees it: the scheduler schedules or launches this
     * object, which creates its Task instance lazily. It passes itself to Task.run as the context
     * for status, yield and resume calls. Reads and writes of the state are synchronized on this
     * object.
     */
    protected class TaskExecution extends it.sauronsoftware.cron4j.Task implements TaskContext, TaskStatus {

        /**
         * Random for each execution, so a forced copy gets an id of its own.
         */
        UUID id;
        Task task;
        TaskType type;
        String resourceName;
        String taskName;
        ExtensionPointConfig<GatewayTaskConfig, ?> config;

        // DeleteAfterCompletion is really "isTransientTask" where transient means not a permanent part of the schedule.
        boolean deleteAfterCompletion;
        // NOT part of the serialized object.
        JsonObject retrySettings = null;
        /**
         * Set only for forced runs; isRepeating reports those as one-off.
         */
        boolean isForced;

        /**
         * Set after a recurring run, so the next execute builds a fresh task instance.
         */
        boolean isStale;
        /**
         * The cron4j id while the entry is on a cron schedule; null for delayed, immediate and
         * forced runs.
         */
        String scheduleId;
        /**
         * Saved by suspend and handed back to the task on resume.
         */
        Optional<Task.TaskStateModel> suspendState = Optional.empty();
        Date startDate = null;
        /**
         * Starts as Scheduled; written by the manager and by execute, and read from other threads.
         */
        volatile TaskState currentState = TaskState.Scheduled;
        Optional<TaskState> previousState = Optional.empty();
        /**
         * Present only for AtDelay or AtTime runs waiting on the execution manager.
         */
        Optional<ScheduledFuture<?>> delayedTaskHandle = Optional.empty();
        String currentMessage = "";
        /**
         * Completion as a fraction, capped at 1.0 by updateCompletionPercent.
         */
        double currentPct = 0;

        public TaskExecution(TaskType type, String taskName, boolean deleteAfterCompletion,
                             ExtensionPointConfig<GatewayTaskConfig, ?> config, String resourceName,
                             @Nullable JsonObject retrySettings, boolean isForced) {
            this.id = UUID.randomUUID();
            this.type = type;
            this.taskName = taskName;
            this.resourceName = resourceName;
            this.deleteAfterCompletion = deleteAfterCompletion;
            this.config = config;
            this.retrySettings = retrySettings;
            this.isForced = isForced;
        }

        public UUID getUUID() {
            return id;
        }

        @Override
        public TaskType getTaskType() {
            return type;
        }

        @Override
        public String getName() {
            return taskName;
        }

        public String getResourceName() {
            return resourceName;
        }

        @Override
        public String getCurrentMessage() {
            return currentMessage;
        }

        @Override
        public double getCurrentCompletionPercent() {
            return currentPct;
        }

        @Override
        public Date getStartTime() {
            return startDate;
        }

        /**
         * Holds the expected next start and, once execute runs, the actual start time.
         */
        public void updateExpectedStartDate(Date date) {
            startDate = date;
        }

        @Override
        public synchronized TaskState getState() {
            return currentState;
        }

        protected synchronized void setState(TaskState state) {
            currentState = state;
        }

        @Override
        public synchronized Optional<TaskState> getPreviousState() {
            return previousState;
        }

        public synchronized void setPreviousState(TaskState previousState) {
            this.previousState = Optional.of(previousState);
        }

        public void setScheduleId(String scheduleId) {
            this.scheduleId = scheduleId;
        }

        @Nullable
        public String getScheduleId() {
            return scheduleId;
        }

        public TaskType getType() {
            return type;
        }

        public Task getTask() {
            return task;
        }

        public boolean isStale() {
            return isStale;
        }

        public void setStale(boolean isStale) {
            this.isStale = isStale;
        }

        @Override
        public void reportStatusEvent(TaskStatusEvent event) {
            reportStatusEventInternal(event);
        }

        // appends the event to the task's history file and to the event cache
        public synchronized void reportStatusEventInternal(TaskStatusEvent event) {
            // Each event is appended to the file named by its task id: the file is read whole,
            // extended and written back whole. A read failure skips writing, counting and caching
            // the event, and file content that is not a JSON array throws.
            var json = event.toJson();
            var taskFile = getTaskDataDir().resolve("history")
                                           .resolve("%s.tsk".formatted(event.getTaskId()));

            JsonArray jsonArray;
            if (Files.exists(taskFile)) {
                String jsonStr = null;
                try {
                    jsonStr = FileUtils.readFileToString(taskFile.toFile(), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    logger.error("Could not read task status file '%s'".formatted(taskFile), e);
                    return;
                }
                jsonArray = JsonParser.parseString(jsonStr).getAsJsonArray();
            } else {
                jsonArray = new JsonArray();
            }

            jsonArray.add(json);

            try {
                FileUtils.writeStringToFile(taskFile.toFile(), jsonArray.toString(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                logger.error("Could not write task status file '%s'".formatted(taskFile), e);
                return;
            }

            // The counter is compared before it is incremented, so it runs from 0 to 51 and a trim
            // happens on every 52nd written event. A trim empties the event cache before
            // updateCache runs.
            if (histEventCounter++ > 50) {
                trimTaskHistoryFolder();
                histEventCounter = 0;
            }

            updateCache(event);
        }

        private void updateCache(TaskStatusEvent event) {
            synchronized(TaskManagerImpl.this) {
                // An empty cache is loaded from disk on the next read, which already holds this event.
                if (taskEventCache.isEmpty()) {
                    return;
                }
                // Inserting at index 0 keeps the newest-first order that the loader produced.
                taskEventCache.add(0, new CachedTaskEvent(event.getTaskName(), event));
            }
        }

        @Override
        public boolean deleteAfterCompletion() {
            return deleteAfterCompletion;
        }

        @Override
        public boolean isForced() {
            return isForced;
        }

        /**
         * The state is set before the task is asked to suspend, so observers see Suspended while
         * it stops. Any failure, a timeout included, leaves the state Errored and is rethrown for
         * suspendTask to report.
         */
        public void suspend(long timeout) throws Exception {
            try {
                setState(TaskState.Suspended);
                suspendState = task.suspend(timeout);
            } catch (Exception e) {
                setState(TaskState.Errored);
                throw e;
            }
        }

        /**
         * When no instance exists yet, one is built from the config and retry settings; if that
         * fails, the state becomes Errored and nothing is launched. An entry that is no longer
         * valid is marked Completed instead.
         */
        public void resume() {
            if (isTaskValid(this)) {
                if (task == null) {
                    try {
                        task = instantiateTask();
                    } catch (Exception e) {
                        logger.error(String.format("Could not create new task instance '%s' upon resume", taskName), e);
                        setState(TaskState.Errored);
                        return;
                    }
                }

                // Passes null when no suspend state was saved.
                this.task.resume(suspendState.orElse(null));
                setState(TaskState.Scheduled);
                launchTask(this);
            } else {
                logger.warnf("(id=%s) Attempted to resume task '%s' that is no longer valid.", id, taskName);
                setState(TaskState.Completed);
            }
        }

        /**
         * Reaches the task only when an instance exists, and changes no state here;
         * cancelTaskInternal has already removed the entry from the map.
         */
        public void cancel(long timeout) throws Exception {
            if (task != null) {
                task.cancel(timeout);
            }
        }

        /**
         * Wraps any creation failure in an exception that names the task and its owner and type
         * ids, keeping the original cause.
         */
        protected Task instantiateTask() throws Exception {
            try {
                return type.createInstance(context, config, taskName, resourceName, retrySettings);
            } catch (Exception e) {
                throw new Exception(String.format(
                    "Unable to instantiate task '%s' of type '%s/%s'.", taskName, type.ownerId(), type.typeId()),
                    e
                );
            }
        }

        /**
         * Runs on a scheduler thread. A new task instance is built when none exists, when the
         * previous run ended, or when the entry is stale; otherwise the same instance continues,
         * as after a yield or a resume. After the run, Waiting, Suspended and terminal states set
         * by the task are kept. Otherwise, errors reported by the task give Errored, and no errors
         * give Completed.
         */
        public void execute(TaskExecutionContext taskExecutionContext) throws RuntimeException {
            startDate = new Date();
            long start = System.currentTimeMillis();
            logger.debugf("(id=%s) Starting/resuming task execution.", id);

            try {
                if (task == null || getState().isTerminal() || isStale()) {
                    task = instantiateTask();
                    setStale(false);
                }

                setState(TaskState.Running);
                task.run(this);

                if (getState() != TaskState.Waiting && getState() != TaskState.Suspended && !getState().isTerminal()) {
                    if (!task.getErrors().isEmpty()) {
                        setState(TaskState.Errored);
                    } else {
                        setState(TaskState.Completed);
                    }
                }
            } catch (Exception e) {
                logger.errorf("Task id '%s' failed with error.", id, e);
                setState(TaskState.Errored);
            }

            logger.debugf("(id=%s) Task execution finished in %s, task state: %s", id, FormatUtil.formatDurationSince(start), getState());

            // Errored is tested apart from the terminal states. Dropping a transient errored run
            // removes only its map entry and leaves its stored config and retry files in place.
            // Waiting and Suspended runs skip both branches and stay open.
            if (getState().isTerminal()) {
                markTaskExecutionFinished(this);
            } else if (TaskState.Errored == getState()) {
                // errored transient tasks are dropped; recurring tasks are rescheduled.
                if (deleteAfterCompletion()) {
                    synchronized (scheduledTasks) {
                        scheduledTasks.remove(getName());
                    }
                } else {
                    markTaskExecutionFinished(this);
                }
            }
        }

        @Override
        public void updateStatusMessage(String message) {
            currentMessage = message;
        }

        @Override
        public void updateCompletionPercent(double pct) {
            // Only the top is capped: 1.5 becomes 1.0, while a negative value is kept as it is.
            currentPct = Math.min(pct, 1.0d);
        }

        public boolean supportsCompletenessTracking() {
            return true;
        }

        public boolean supportsStatusTracking() {
            return true;
        }

        @Override
        public GatewayContext getGatewayContext() {
            return TaskManagerImpl.this.context;
        }

        /**
         * A relaunch requested by a task that yielded; it is ignored with a warning once the entry
         * has left the map or ended.
         */
        @Override
        public void resumeTask() {
            logger.debugf("(id=%s) Task '%s' has requested that it be re-awoken.", id, taskName);
            if (isTaskValid(this)) {
                setState(TaskState.Scheduled);
                launchTask(this);
            } else {
                logger.warnf("(id=%s) Attempted to awaken task '%s' that is no longer valid.", id, taskName);
            }
        }

        /**
         * Waiting makes execute leave the state alone and skip the finish step, so the run stays
         * open until resumeTask is called.
         */
        @Override
        public void yieldExecution() {
            logger.debugf("(id=%s) Task '%s' is yielding execution.", id, taskName);
            setState(TaskState.Waiting);
        }

        public Optional<ScheduledFuture<?>> getDelayedTaskHandle() {
            return delayedTaskHandle;
        }

        public void setDelayedTaskHandle(ScheduledFuture<?> delayedTaskHandle) {
            this.delayedTaskHandle = Optional.of(delayedTaskHandle);
        }

        public Optional<Task.TaskStateModel> getSuspendState() {
            return suspendState;
        }

        public void setSuspendState(Task.TaskStateModel suspendState) {
            this.suspendState = Optional.of(suspendState);
        }
    }

    /**
     * Holds the arguments of a deferred scheduleTask call; items are replayed in the order they
     * were received.
     */
    private record QuarantineItem(
        ExtensionPointConfig<GatewayTaskConfig, ?> config,
        String taskName,
        String resourceName){}

    /**
     * Keeps the task name beside the event for the per-task filter.
     */
    private record CachedTaskEvent(String taskName, TaskStatusEvent event) {}

    /**
     * Thrown when a live forced copy or a forced retry file already exists for the task.
     */
    public static class ForcedTaskExistsException extends Exception {
        public ForcedTaskExistsException(String message) {
            super(message);
        }
    }

    /*
     * A delay amount and its time unit, parsed from and written as "delay;UNIT".
     */
    private static class DelayModel implements Serializable {
        /**
         * Kept as text and converted with TypeUtilities.toLong when the delay is computed.
         */
        String delay = "";
        TimeUnit units = TimeUnit.SECONDS;

        public DelayModel() {
        }

        /**
         * Splits at the first ";" and uppercases the rest as a TimeUnit name, so "5;seconds" gives
         * delay "5" and SECONDS. Blank input, or a ";" that is missing or comes first, keeps the
         * defaults. An unknown unit name throws IllegalArgumentException from TimeUnit.valueOf.
         */
        public static DelayModel fromString(String value) {
            var ret = new DelayModel();

            if (!StringUtils.isBlank(value)) {
                int ndx = value.indexOf(";");
                if (ndx > 0) {
                    ret.setDelay(value.substring(0, ndx));
                    ret.setDelayUnits(TimeUnit.valueOf(value.substring(ndx + 1).toUpperCase()));
                }
            }

            return ret;
        }

        public String getDelay() {
            return delay;
        }

        public void setDelay(String delay) {
            this.delay = delay;
        }

        public TimeUnit getDelayUnits() {
            return units;
        }

        public void setDelayUnits(TimeUnit units) {
            this.units = units;
        }

        /**
         * Writes a blank delay as "1", so the default model prints "1;SECONDS".
         */
        @Override
        public String toString() {
            return StringUtils.defaultIfBlank(delay, "1") + ";" + units;
        }
    }
}
