/*
 * Callback given each finished target result along with its task type.
 */
package com.garvozo.eam.gateway.tasks;

public interface EAMTaskListener {
    void taskCompleted(String taskType, EAMTaskResult result);
}
