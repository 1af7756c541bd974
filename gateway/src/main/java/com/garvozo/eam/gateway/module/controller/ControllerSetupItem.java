/*
 * Holds the controller settings as plain serializable fields and converts them into a
 * ControllerSettings object. Callers fill the fields through the setters and then call
 * toControllerSettings. That method starts from the existing ControllerSettings when one is given,
 * or from a new one otherwise, and copies every field onto it. Only the archive location and the
 * time unit start with non-null defaults; the three int fields start at zero and the strings start
 * at null.
 */
package com.garvozo.eam.gateway.module.controller;

import java.io.Serializable;
import java.util.Optional;

import com.garvozo.eam.gateway.module.controller.ControllerSettingsRecord.ArchiveLocation;
import com.garvozo.eam.gateway.module.controller.ControllerSettingsRecord.PurgeTimeUnit;
import org.jetbrains.annotations.Nullable;

public class ControllerSetupItem implements Serializable {

    /**
     * Starts as Automatic, which matches the record column's default.
     */
    private ArchiveLocation archiveLocation = ArchiveLocation.Automatic;
    private String archivePath;
    private String dataSource;
    private String eventTableName;
    /**
     * Has no initializer, so it stays 0 until set, unlike the record column's default of 1024.
     */
    private int lowDiskThresholdMB;
    private int maxRetainedBackupCount;
    private int maxRetainedBackupAge;
    private PurgeTimeUnit maxRetainedBackupTimeUnit = PurgeTimeUnit.Days;

    @Nullable
    public String getDatasource() {
        return dataSource;
    }

    public void setDatasource(String dataSourceName) {
        this.dataSource = dataSourceName;
    }

    public ArchiveLocation getArchiveLocation() {
        return archiveLocation;
    }

    public void setArchiveLocation(ArchiveLocation archiveLocation) {
        this.archiveLocation = archiveLocation;
    }

    @Nullable
    public String getArchivePath() {
        return archivePath;
    }

    public void setArchivePath(String archivePath) {
        this.archivePath = archivePath;
    }

    public String getEventTableName() {
        return eventTableName;
    }

    public void setEventTableName(String eventTableName) {
        this.eventTableName = eventTableName;
    }

    public int getLowDiskThresholdMB() {
        return lowDiskThresholdMB;
    }

    public void setLowDiskThresholdMB(int lowDiskThresholdMB) {
        this.lowDiskThresholdMB = lowDiskThresholdMB;
    }

    public int getMaxRetainedBackupCount() {
        return maxRetainedBackupCount;
    }

    public void setMaxRetainedBackupCount(int maxRetainedBackupCount) {
        this.maxRetainedBackupCount = maxRetainedBackupCount;
    }

    public int getMaxRetainedBackupAge() {
        return maxRetainedBackupAge;
    }

    public void setMaxRetainedBackupAge(int maxRetainedBackupAge) {
        this.maxRetainedBackupAge = maxRetainedBackupAge;
    }

    public PurgeTimeUnit getMaxRetainedBackupTimeUnit() {
        return maxRetainedBackupTimeUnit;
    }

    public void setMaxRetainedBackupTimeUnit(PurgeTimeUnit maxRetainedBackupTimeUnit) {
        this.maxRetainedBackupTimeUnit = maxRetainedBackupTimeUnit;
    }

    /**
     * Each setter's return value is assigned back to settings, so the chain works whether a setter
     * changes the object in place or returns a new one.
     */
    public ControllerSettings toControllerSettings(Optional<ControllerSettings> existingResource) {
        // orElse builds a new ControllerSettings even when an existing one is present, but returns
        // the existing one whenever the Optional holds it.
        ControllerSettings settings = existingResource.orElse(new ControllerSettings());

        // A null table name falls back to agent_events, the same default as the record's
        // EventTableName column; an empty string passes through unchanged.
        settings = settings.setEventTableName(eventTableName == null ? "agent_events" : eventTableName);
        settings = settings.setArchiveLocationMode(archiveLocation);
        settings = settings.setArchivePath(archivePath);
        settings = settings.setLowDiskThresholdMB(lowDiskThresholdMB);
        // dataSource may be null and is passed on as it is.
        settings = settings.setDatasource(dataSource);
        settings = settings.setMaxRetainedBackupCount(maxRetainedBackupCount);
        settings = settings.setBackupRetentionAge(maxRetainedBackupAge);
        settings = settings.setBackupRetentionTimeUnit(maxRetainedBackupTimeUnit);

        return settings;
    }
}
