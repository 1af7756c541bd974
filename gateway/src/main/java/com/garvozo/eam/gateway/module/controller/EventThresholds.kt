/*
 * An immutable settings record for agent monitoring alarms: switches for which kinds of alarm to
 * raise, the priorities for warning and error conditions, the notification pipeline names, and
 * paired warning and error thresholds for each measured agent metric. Every field has a default,
 * and each carries a Description annotation that supplies its human-readable text. The companion
 * object adds one shared ResourceType value built from a namespace string and the type name
 * "event-thresholds".
 */
package com.garvozo.eam.gateway.module.controller

import com.garvozo.ignition.common.alarming.AlarmPriority
import com.garvozo.ignition.common.resourcecollection.ResourceType
import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

/**
 * Being a data class, equality, hashCode, toString and copy all cover every constructor field, so
 * changing one setting is written as copy(cpuWarning = 60) and leaves the rest as they were.
 * Because every parameter has a default, Kotlin also emits a no-argument JVM constructor that
 * yields the default set, for example cpuWarning 70 and cpuError 90. The class does no validation:
 * each value is stored as given, so nothing here checks that a warning threshold sits below its
 * error partner or that the counts and percentages are within any range.
 */
data class EventThresholds(
  @Description("If true, alarms will be generated for agent events such as disconnection.") val alarmOnActivity: Boolean = true,
  @Description("If true, alarms will be generated for out-of-range metrics.") val alarmOnMetrics: Boolean = false,
  @Description("If true, alarms will be generated when an EAM scheduled task fails.") val alarmOnTasks: Boolean = true,
  @Description("The priority to set on alarms when a warning condition is encountered.") val warningPriority: AlarmPriority = AlarmPriority.Low,
  @Description("The priority to set on alarms when an error condition is encountered.") val errorPriority: AlarmPriority = AlarmPriority.High,
  @Description("The alarm notification pipeline to use when reporting EAM alarm events.") val activePipeline: String = "",
  @Description("The alarm notification pipeline to use when acknowledging EAM alarm events.") val ackPipeline: String = "",
  @Description("Creates a warning event after contact is lost with an agent. Value is in minutes.") val connectionWarning: Int = 5,
  @Description("Creates an error event after contact is lost with an agent. Value is in minutes.") val connectionError: Int = 15,
  @Description("Creates a warning event if an agent's CPU usage exceeds this threshold. Value is in percent.") val cpuWarning: Int = 70,
  @Description("Creates an error event if an agent's CPU usage exceeds this threshold. Value is in percent.") val cpuError: Int = 90,
  @Description("Creates a warning event if an agent's memory usage exceeds this threshold. The threshold is calculated as a percentage of the total memory allocation to the Gateway.") val memWarning: Int = 70,
  @Description("Creates an error event if an agent's memory usage exceeds this threshold. The threshold is calculated as a percentage of the total memory allocation to the Gateway.") val memError: Int = 90,
  @Description("Creates a warning event if an agent has been throwing errors within the last minute, and the number of thrown errors has exceeded this threshold.") val errPerMinWarning: Int = 2,
  @Description("Creates an error event if an agent has been throwing errors within the last minute, and the number of thrown errors has exceeded this threshold.") val errPerMinError: Int = 5,
  @Description("Creates a warning event if an agent has been throwing errors within the last hour, and the number of thrown errors has exceeded this threshold.") val errPerHourWarning: Int = 20,
  @Description("Creates an error event if an agent has been throwing errors within the last hour, and the number of thrown errors has exceeded this threshold.") val errPerHourError: Int = 60,
  @Description("Creates a warning event if the number of Vision clients connected to the agent exceeds this value.") val connectedClientsWarning: Int = 50,
  @Description("Creates an error event if the number of Vision clients connected to the agent exceeds this value.") val connectedClientsError: Int = 100,
  @Description("Creates a warning event if the number of Perspective sessions on the agent exceeds this value.") val perspectiveSessionsWarning: Int = 50,
  @Description("Creates an error event if the number of Perspective sessions on the agent exceeds this value.") val perspectiveSessionsError: Int = 100,
  @Description("Creates a warning event when the utilization of the agent's database connection pool exceeds the specified percentage.") val dbConnUtilWarning: Int = 80,
  @Description("Creates an error event when the utilization of the agent's database connection pool exceeds the specified percentage.") val dbConnUtilError: Int = 100,
) {
  // Holds only the resource type constant, so no EventThresholds instance is needed to reach it.
  companion object {
    /**
     * JvmField turns the property into a public static field on EventThresholds itself, so Java
     * code reads EventThresholds.resourceType directly instead of going through the Companion
     * getter.
     */
    @JvmField
    val resourceType: ResourceType = ResourceType("com.garvozo.eam", "event-thresholds")
  }
}
