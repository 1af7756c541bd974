/*
 * Contract for a unit of work identified by a UUID, which is run with a TaskContext and can be
 * suspended to a serializable state, resumed from it, or cancelled within a timeout.
 */
package com.garvozo.eam.gateway.tasks.api;

import java.io.Serializable;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

public interface Task
{
    UUID getId();

    void run(TaskContext context) throws Exception;

    Optional<TaskStateModel> suspend(long timeoutMillis) throws TimeoutException, InterruptedException;

    void resume(TaskStateModel stateModel);

    void cancel(long timeoutMillis) throws TimeoutException, InterruptedException;

    List<Throwable> getErrors();


    interface TaskStateModel extends Serializable {}
}
