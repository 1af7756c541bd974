/*
 * Holds the controller's configuration, giving every field a default and a description read
 * through the OpenAPI annotations. Each setter returns a copy with one field replaced and leaves
 * the receiver unchanged, so callers must keep the returned value. Changes can be chained, as in
 * settings.setArchivePath(p).setDatasource(d).
 */
package com.garvozo.eam.gateway.module.controller

import com.garvozo.ignition.gateway.dataroutes.openapi.annotations.Description

/**
 * With no arguments this gives table agent_events, automatic archive location with no path, a 1024
 * MB low-disk threshold, no datasource, five retained backups per agent, and a retention age of 0
 * in Days.
 */
data class ControllerSettings(
    @field:Description("The database table name that will be used to store EAM events")
    val eventTableName: String = "agent_events",
    @field:Description("If 'Automatic', the system will manage the location of the Agent archive. If 'Manual', the archivePath value will be used.")
    val archiveLocationMode: ControllerSettingsRecord.ArchiveLocation = ControllerSettingsRecord.ArchiveLocation.Automatic,
    @field:Description("The file path to save Gateway backups, archived modules, and other files.")
    val archivePath: String? = null,
    @field:Description("Value is in megabytes. Errors will be reported in this Gateway when the disk used for archiving drops below this value.")
    val lowDiskThresholdMB: Int = 1024,
    @field:Description("The database connection to use for recording agent history.")
    val datasource: String? = null,
    @field:Description("Maximum number of backups that will be retained for each agent.")
    val maxRetainedBackupCount: Int = 5,
    @field:Description("Maximum age of backups that will be retained for each agent. Age time unit is determined by the backupRetentionTimeUnit setting.")
    val backupRetentionAge: Int = 0,
    val backupRetentionTimeUnit: ControllerSettingsRecord.PurgeTimeUnit = ControllerSettingsRecord.PurgeTimeUnit.Days
) {
    fun setEventTableName(eventTableName: String): ControllerSettings {
        return copy(eventTableName = eventTableName)
    }

    fun setArchiveLocationMode(archiveLocationMode: ControllerSettingsRecord.ArchiveLocation): ControllerSettings {
        return copy(archiveLocationMode = archiveLocationMode)
    }

    /**
     * Accepts null; per its description, this path is used only when archiveLocationMode is
     * Manual.
     */
    fun setArchivePath(path: String?): ControllerSettings {
        return copy(archivePath = path)
    }

    /**
     * Value is in megabytes, so a 2 GB threshold is passed as 2048.
     */
    fun setLowDiskThresholdMB(lowDiskThresholdMB: Int): ControllerSettings {
        return copy(lowDiskThresholdMB = lowDiskThresholdMB)
    }

    fun setDatasource(datasource: String?): ControllerSettings {
        return copy(datasource = datasource)
    }

    /**
     * Count is applied per agent, so 5 keeps up to five backups for each agent.
     */
    fun setMaxRetainedBackupCount(retainedBackupCount: Int): ControllerSettings {
        return copy(maxRetainedBackupCount = retainedBackupCount)
    }

    /**
     * Read together with backupRetentionTimeUnit: age 7 with Days means seven days.
     */
    fun setBackupRetentionAge(backupRetentionAge: Int): ControllerSettings {
        return copy(backupRetentionAge = backupRetentionAge)
    }

    /**
     * Changing the unit alone rescales the age, so 7 goes from seven days to seven of the new
     * unit.
     */
    fun setBackupRetentionTimeUnit(backupRetentionTimeUnit: ControllerSettingsRecord.PurgeTimeUnit): ControllerSettings {
        return copy(backupRetentionTimeUnit = backupRetentionTimeUnit)
    }
}
