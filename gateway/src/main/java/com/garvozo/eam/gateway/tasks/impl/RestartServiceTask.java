/*
 * Restarts remote gateways by making an asynchronous doRestart call on RestartService for each
 * target server whose agent is available. queueOperation only issues the calls and does not wait
 * for them. Each result arrives later in a callback that reports success or failure for its server
 * through the base task. The callback also uses the base task's stopped flag, completed count and
 * totalServers. The nested type builds task instances from an extension point config whose
 * settings record holds the target gateways and groups.
 */
package com.garvozo.eam.gateway.tasks.impl;

import com.garvozo.eam.gateway.services.RestartService;
import com.garvozo.eam.gateway.tasks.AbstractEAMTask;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.EAMTaskListener;
import com.garvozo.eam.gateway.tasks.GatewayTaskConfig;
import com.garvozo.eam.gateway.tasks.RestartServiceTaskSettings;
import com.garvozo.eam.gateway.tasks.api.Task;
import com.garvozo.eam.gateway.tasks.api.TaskContext;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.gateway.config.ExtensionPointConfig;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;

import org.jetbrains.annotations.Nullable;

public class RestartServiceTask extends AbstractEAMTask
{
    public static final String TASK_TYPE = "restart";

    /**
     * Read from the resource bundle once per task instance, when the field is initialized during
     * construction.
     */
    private final String updateMsg = BundleUtil.get().getString("eam.tasks.restart.update.msg");

    public RestartServiceTask(UUID id,
                              RestartServiceTaskSettings settings,
                              EAMTaskListener taskListener,
                              GatewayTaskConfig profile,
                              String taskName,
                              String resourceName,
                              @Nullable JsonObject retrySettings)
    {
        // Both the gateway list and the group list from settings go to the base class, and
        // retrySettings may be null.
        super(profile,
              taskName,
              TASK_TYPE,
              id,
              taskListener,
              settings.getTargetGateways(),
              settings.getTargetGroups(),
              resourceName,
              retrySettings);
    }


    @Override
    protected String getLoggerName()
    {
        // This fixed name is separate from TASK_TYPE, so log output for this task does not depend
        // on the type id.
        return "EAM.Tasks.RestartServiceTask";
    }

    @Override
    protected void queueOperation(TaskContext context, List<ServerId> servers) throws Exception
    {
        // Including getId() ties this log line to one task instance when several run at once.
        getLogger().debugf("(id=%s) Starting restart task for %d servers. Servers: %s",
                           getId(), servers.size(), servers.toString());

        // Servers are handled in list order, and each available one gets exactly one call.
        for (int i = 0; i < servers.size(); i++)
        {
            ServerId svr = servers.get(i);
            // Unreachable servers get no call and no report from this method.
            if(isAgentAvailable(context, svr)) {
                // The callback runs once the remote call completes, with throwable null on success
                // and returnObj unused.
                Future<?> future = context.getGatewayContext().getGatewayNetworkManager().getServiceManager()
                        .invokeAsync(svr, RestartService.class, "doRestart", null, ((returnObj, throwable) -> {
                            try {
                                // Results that arrive after the task stopped are dropped, so no
                                // success or failure is reported then.
                                if (isStopped())
                                    return;

                                // A CancellationException comes from a cancelled call and is not
                                // counted as a failure.
                                if (throwable == null) {
                                    reportSuccess(context, svr);
                                    // Status text takes the completed count then totalServers,
                                    // e.g. 3 and 10.
                                    context.updateStatusMessage(String.format(updateMsg,
                                            getCompletedServers(), totalServers));
                                } else if (!(throwable instanceof CancellationException)) {
                                    // The cast assumes an Exception; an Error here throws
                                    // ClassCastException, which the catch below reports as this
                                    // server's failure.
                                    reportFailure(context, svr, (Exception) throwable);
                                }
                            } catch (Exception t) {
                                // Any exception while reporting or updating status is reported as
                                // a failure for this server.
                                reportFailure(context, svr, t);
                            }
                        }));
                // Each queued future is handed to the task through addServiceCall, one per server
                // that got a call.
                addServiceCall(future);
            }

        }
    }


    /**
     * Owner "eam" and TASK_TYPE give fullId "eam_restart", matching the extension point id.
     */
    public static class RestartServiceTaskType extends AbstractEAMTaskType
    {
        public RestartServiceTaskType(EAMTaskListener taskListener)
        {
            // The bundle key prefix and the two true flags go to the base type along with
            // taskListener.
            super("eam", TASK_TYPE, "eam.tasks.restart", true, true, taskListener);
        }


        /**
         * The GatewayContext argument is not used; the task is built only from config's settings
         * and profile plus the passed names.
         */
        @Override
        public Task createInstance(GatewayContext context,
                                   ExtensionPointConfig<GatewayTaskConfig, ?> config,
                                   String taskName,
                                   String resourceName,
                                   @Nullable JsonObject retrySettings)
        {
            // An absent settings record throws IllegalStateException; a record of another class
            // fails the cast with ClassCastException instead.
            RestartServiceTaskSettings settings = config.settings()
                    .map(s -> (RestartServiceTaskSettings) s)
                    .orElseThrow(() -> new IllegalStateException("Settings record is not class RestartServiceTaskSettings"));
            // Each instance gets a new random id.
            return new RestartServiceTask(UUID.randomUUID(),
                                          settings,
                                          getTaskListener(),
                                          config.profile(),
                                          taskName,
                                          resourceName,
                                          retrySettings);
        }

    }
}
