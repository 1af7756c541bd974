/*
 * Serves JSON status data and control actions for gateway tasks owned by "eam" through a
 * RouteGroup. mountRoutes must be called once to register six routes: three read-only endpoints
 * and three DELETE endpoints that cancel, resume or pause a task by numeric id. The read handlers
 * query the gateway task manager on every request and build org.json objects. They swallow any
 * JSONException, so a failed put only leaves a key or entry out of the response. The control
 * handlers return null after delegating to the task manager.
 */
package com.garvozo.eam.gateway.module.controller.web;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.ignition.gateway.dataroutes.HttpMethod;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tasks.TaskState;
import com.garvozo.ignition.gateway.tasks.TaskStatus;
import com.garvozo.ignition.gateway.tasks.TaskStatusEvent;
import com.garvozo.ignition.gateway.tasks.TaskType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskStatusRoutes {

    /**
     * The route group passed in by the caller; every route is created and mounted on it, and the
     * constructor ignores its GatewayContext argument.
     */
    private final RouteGroup routes;

    public TaskStatusRoutes(GatewayContext context, RouteGroup group) {
        routes = group;
    }

    public void mountRoutes() {
        // Every route below is limited to callers with access to the status section and declares a
        // JSON content type.
        routes.newRoute("/status/tasks")
              .handler(this::getTasks)
              .type("application/json")
              .restrict(WicketAccessControl.STATUS_SECTION)
              .mount();

        routes.newRoute("/status/agentcount")
              .handler(this::getAgentCount)
              .type("application/json")
              .restrict(WicketAccessControl.STATUS_SECTION)
              .mount();

        routes.newRoute("/status/recenttasks")
              .handler(this::getRecentTasks)
              .type("application/json")
              .restrict(WicketAccessControl.STATUS_SECTION)
              .mount();

        // The three control routes use DELETE and take the task id from the ":id" path segment,
        // which each handler parses as a long.
        routes.newRoute("/status/canceltask/:id")
              .method(HttpMethod.DELETE)
              .handler((req, res) -> cancelTask(req, res, req.getParameter("id")))
              .type("application/json")
              .restrict(WicketAccessControl.STATUS_SECTION)
              .mount();

        routes.newRoute("/status/resumetask/:id")
              .method(HttpMethod.DELETE)
              .handler((req, res) -> resumeTask(req, res, req.getParameter("id")))
              .type("application/json")
              .restrict(WicketAccessControl.STATUS_SECTION)
              .mount();

        routes.newRoute("/status/pausetask/:id")
              .method(HttpMethod.DELETE)
              .handler((req, res) -> pauseTask(req, res, req.getParameter("id")))
              .type("application/json")
              .restrict(WicketAccessControl.STATUS_SECTION)
              .mount();
    }

    /**
     * Keeps only tasks whose type owner id is exactly "eam", in the order the task manager returns
     * them; the filter calls equals on ownerId(), so that value must not be null.
     */
    private List<TaskStatus> getTaskList(GatewayContext context) {
        return context.getTaskManager().getTaskStatus()
                      .stream().filter(taskStatus -> taskStatus.getTaskType().ownerId().equals("eam"))
                      .collect(Collectors.toList());
    }

    private List<TaskStatusEvent> getRecentTaskList(int quantity, GatewayContext context) {
        // Copies the events into a new list so that trimming it cannot change the task manager's
        // own collection.
        List<TaskStatusEvent> events = new ArrayList<>(context.getTaskManager().getTaskEvents());
        if (events.size() > quantity) {
            // Keeps the first quantity events in the returned order, e.g. 15 events with quantity
            // 10 clears indices 10 to 14 and leaves 10.
            events.subList(quantity, events.size()).clear();
        }
        return events;
    }

    /**
     * Splits the "eam" tasks into current and upcoming arrays and adds a count for each; only
     * current tasks carry a progress value.
     */
    private Object getTasks(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        JSONObject json = new JSONObject();
        JSONArray currentArray = new JSONArray();
        JSONArray upcomingArray = new JSONArray();
        int currentCount = 0;
        int upcomingCount = 0;
        List<TaskStatus> taskList = getTaskList(requestContext.getGatewayContext());
        for (TaskStatus taskStatus : taskList) {
            TaskType taskType = taskStatus.getTaskType();
            TaskState taskState = taskStatus.getState();
            boolean canResume = taskState == TaskState.Suspended;
            boolean repeats = !taskStatus.isOneShot();

            JSONObject taskJson = new JSONObject();
            // If any put before the classification throws, the task is left out of both arrays and
            // both counts.
            try {
                taskJson.put("taskID", taskStatus.getId());
                taskJson.put("taskName", taskStatus.getName());
                taskJson.put("taskType", taskType.getTypeName());
                Date taskStartTime = taskStatus.getStartTime();
                // A task that has not started yields null here, and org.json drops a key when put
                // is given a null value, so "execStart" is then absent.
                Long startTimestamp = taskStartTime != null ? taskStartTime.getTime() : null;
                taskJson.put("execStart", startTimestamp);
                taskJson.put("message", taskStatus.getCurrentMessage());

                taskJson.put("repeats", repeats);
                taskJson.put("canPause", taskCanPause(taskStatus));
                taskJson.put("canResume", canResume);
                taskJson.put("canCancel", taskCanCancel(taskStatus));

                taskJson.put("taskState", taskState);

                // Running tasks are always current; any other state counts as current only if
                // isCurrent() holds and the task is one-shot, so a repeating task in Scheduled
                // state goes to the upcoming array.
                if ((TaskState.Running == taskState) || (taskState.isCurrent() && !repeats)) {
                    currentCount++;
                    taskJson.put("progress", taskStatus.getCurrentCompletionPercent());
                    currentArray.put(taskJson);
                } else {
                    upcomingCount++;
                    upcomingArray.put(taskJson);
                }
            }
            catch (JSONException ignored) {
            }
        }
        try {
            json.put("currentTasks", currentArray);
            json.put("upcomingTasks", upcomingArray);
            json.put("currentCount", currentCount);
            json.put("upcomingCount", upcomingCount);
        }
        catch (JSONException ignored) {
        }
        return json;

    }

    /**
     * Pausing needs a Scheduled, Running or Waiting state and a task type that allows suspension;
     * canResume above checks only for Suspended and ignores the type.
     */
    private boolean taskCanPause(TaskStatus taskStatus) {
        TaskState taskState = taskStatus.getState();
        boolean canPause = taskState == TaskState.Scheduled || taskState == TaskState.Running || taskState == TaskState.Waiting;
        canPause &= taskStatus.getTaskType().canSuspend();
        return canPause;
    }

    /**
     * Cancelling accepts the same states as pausing plus Suspended, and also needs the task type
     * to allow cancelling.
     */
    private boolean taskCanCancel(TaskStatus taskStatus) {
        TaskState taskState = taskStatus.getState();
        boolean canCancel = taskState == TaskState.Scheduled || taskState == TaskState.Running || taskState == TaskState.Waiting || taskState == TaskState.Suspended;
        canCancel &= taskStatus.getTaskType().canCancel();
        return canCancel;
    }


    private Object getAgentCount(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        JSONObject json = new JSONObject();
        try {
            // Counts the agents known to the module's agent model, reached through the hook
            // singleton, not through the request's GatewayContext.
            json.put("agentCount", EAMGatewayHook.getInstance().getControllerHook().getAgentModel().getAgents().size());
        }
        catch (JSONException ignored) {
        }
        return json;
    }

    private Object getRecentTasks(RequestContext requestContext, HttpServletResponse httpServletResponse) {
        int listMax = 10;
        JSONObject json = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        // Asks for at most 10 of the task manager's recent events.
        List<TaskStatusEvent> taskList = getRecentTaskList(listMax, requestContext.getGatewayContext());
        try {
            // The array is added before it is filled, and org.json keeps the array itself, so the
            // entries put in the loop below still appear under "agentStatus".
            json.put("agentStatus", jsonArray);
            json.put("quantity", taskList.size());
        }
        catch (JSONException ignored) {
        }
        for (TaskStatusEvent taskStatus : taskList) {
            String taskName = taskStatus.getTaskName();
            // Falls back to the task name when an event has no task type.
            String taskType = StringUtils.defaultString(taskStatus.getTaskType(), taskName);

            JSONObject taskJson = new JSONObject();
            try {
                taskJson.put("taskName", taskName);
                taskJson.put("taskType", taskType);
                taskJson.put("execStart", taskStatus.getTimestamp());
                taskJson.put("agent", taskStatus.getTarget());
                taskJson.put("taskResult", taskStatus.getLevel());
                taskJson.put("message", taskStatus.getDetail());
            }
            catch (JSONException ignored) {
            }
            jsonArray.put(taskJson);
        }
        return json;
    }

    private Object cancelTask(RequestContext requestContext, HttpServletResponse httpServletResponse, String id) {
        // A non-numeric id makes parseLong throw NumberFormatException before the task manager is
        // called.
        Long taskId = Long.parseLong(id);
        GatewayContext context = requestContext.getGatewayContext();

        Boolean isOneShot = false;
        if (isOneShot) {
            context.getTaskManager().deleteTask(taskId);
        } else {
            context.getTaskManager().cancelTask(taskId);
        }


        return null;
    }

    private Object resumeTask(RequestContext requestContext, HttpServletResponse httpServletResponse, String id) {
        Long taskId = Long.parseLong(id);
        GatewayContext context = requestContext.getGatewayContext();

        // Resume and pause pass the id straight to the task manager and return null without
        // checking that the task exists or is in a suitable state.
        context.getTaskManager().resumeTask(taskId);
        return null;
    }

    private Object pauseTask(RequestContext requestContext, HttpServletResponse httpServletResponse, String id) {
        Long taskId = Long.parseLong(id);
        GatewayContext context = requestContext.getGatewayContext();

        context.getTaskManager().suspendTask(taskId);
        return null;
    }
}
