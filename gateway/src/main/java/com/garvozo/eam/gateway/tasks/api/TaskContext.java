/*
 * Callback surface given to a running task for posting status messages, completion percent and
 * status events, reaching the gateway context, and controlling its own execution.
 */
package com.garvozo.eam.gateway.tasks.api;

import com.garvozo.eam.gateway.tasks.TaskStatusEvent;
import com.garvozo.ignition.gateway.model.GatewayContext;

public interface TaskContext
{
    void updateStatusMessage(String msg);

    void updateCompletionPercent(double percent);

    GatewayContext getGatewayContext();

    void resumeTask();

    void yieldExecution();

    void reportStatusEvent(TaskStatusEvent statusEvent);
}
