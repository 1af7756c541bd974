/*
 * Tracks the retry state of a task as an immutable value. Each setter returns a changed copy
 * rather than mutating the object, so callers must keep the returned value.
 */
package com.garvozo.eam.gateway.tasks

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.ListType

/**
 * scheduleMode has no default, so every construction must pass it; every other field has a
 * default.
 */
data class RetryTaskData constructor(
    val taskName: String = "",
    val resourceName: String = "",
    val attemptCount: Int = 0,
    val lastError: String = "",
    @ListType(String::class)
    val failedServerIds: List<String> = emptyList(),
    val retryFolder: String = "",
    val scheduleMode: ScheduleMode,
    val taskOwner: String = "eam",
) {
    fun setRetryFolder(updatedRetryFolder: String): RetryTaskData = copy(retryFolder = updatedRetryFolder)

    fun setAttemptCount(updatedAttemptCount: Int): RetryTaskData = copy(attemptCount = updatedAttemptCount)

    fun setLastError(updatedLastError: String): RetryTaskData = copy(lastError = updatedLastError)

    fun setFailedServerIds(updatedFailedServerIds: List<String>): RetryTaskData = copy(failedServerIds = updatedFailedServerIds)
}
