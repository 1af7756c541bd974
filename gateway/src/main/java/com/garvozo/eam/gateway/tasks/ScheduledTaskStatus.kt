/*
 * Immutable snapshot of a scheduled task's identity, allowed pause, resume and cancel actions,
 * state and progress; only execStart may be null.
 */
package com.garvozo.eam.gateway.tasks

data class ScheduledTaskStatus(
    val name: String,
    val owner: String,
    val type: String,
    val execStart: Long?,
    val message: String,
    val repeats: Boolean,
    val canPause: Boolean,
    val canResume: Boolean,
    val canCancel: Boolean,
    val taskState: String,
    val isForced: Boolean,
    val isRunning: Boolean,
    val progress: Double
)
