/*
 * Defines the stored controller settings row for the EamControllerSettings table. Each static
 * field describes one column, and the instance getters and setters read or write those columns
 * through the inherited PersistentRecord accessors. Several columns carry defaults that apply when
 * no value is supplied. A datasource is referenced by its numeric id through a reference field
 * bound to that id column. The two nested enums list the allowed values for the archive location
 * column and the backup retention unit column.
 */
package com.garvozo.eam.gateway.module.controller;

import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;

public class ControllerSettingsRecord extends PersistentRecord {

    /**
     * Used as the default for the mandatory LowDiskThresholdMB column, so that column starts at
     * 1024.
     */
    public static final int DEFAULT_LOW_DISK_MB = 1024;

    public static final RecordMeta<ControllerSettingsRecord> META =
            new RecordMeta<>(ControllerSettingsRecord.class, "EamControllerSettings");

    public static final IdentityField Id = new IdentityField(META);
    public static final StringField EventTableName =
            new StringField(META, "EventTableName").setDefault("agent_events");
    public static final EnumField<ArchiveLocation> ArchiveLocationMode =
            new EnumField<ArchiveLocation>(META, "ArchiveLocationMode", ArchiveLocation.class).setDefault(ArchiveLocation.Automatic);

    public static final StringField ArchivePath = new StringField(META, "ArchivePath");
    /**
     * Marked mandatory, so the column must hold a value; the default supplies DEFAULT_LOW_DISK_MB
     * when nothing else is set.
     */
    public static final IntField LowDiskThresholdMB = new IntField(META, "LowDiskThresholdMB", SFieldFlags.SMANDATORY)
        .setDefault(ControllerSettingsRecord.DEFAULT_LOW_DISK_MB);

    public static final LongField DefaultDatasourceId = new LongField(META, "DefaultDatasourceId");
    /**
     * The reference field holds no value of its own: it ties the DefaultDatasourceId column, which
     * stores the datasource record's id, to DatasourceRecord's metadata.
     */
    public static final ReferenceField<DatasourceRecord> DefaultDatasource =
        new ReferenceField<>(META, DatasourceRecord.META, "DefaultDatasource", DefaultDatasourceId);

    /**
     * Mandatory like the threshold column, with a default of 5 retained backups.
     */
    public static final IntField MaxRetainedBackupCount = new IntField(META, "MaxRetainedBackupCount", SFieldFlags.SMANDATORY)
        .setDefault(5);

    /**
     * Defaults to an age of zero and is read together with BackupRetentionTimeUnit, whose default
     * is Days.
     */
    public static final IntField BackupRetentionAge = new IntField(META, "BackupRetentionAge", SFieldFlags.SMANDATORY).setDefault(0);

    public static final EnumField<PurgeTimeUnit> BackupRetentionTimeUnit =
            new EnumField<PurgeTimeUnit>(META, "BackupRetentionTimeUnit", PurgeTimeUnit.class).setDefault(PurgeTimeUnit.Days);

    /**
     * Returns the shared static META, so the persistence layer maps every instance to the same
     * table and columns.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public ArchiveLocation getArchiveLocationMode() {
        return getEnum(ArchiveLocationMode);
    }

    public void setArchiveLocationMode(ArchiveLocation archiveLocationMode) {
        setEnum(ArchiveLocationMode, archiveLocationMode);
    }

    public String getArchivePath() {
        return getString(ArchivePath);
    }

    public void setArchivePath(String archivePath) {
        setString(ArchivePath, archivePath);
    }

    public String getEventTableName() {
        return getString(EventTableName);
    }

    public void setEventTableName(String value) {
        setString(EventTableName, value);
    }

    /**
     * Checks isNull first, so an unset datasource column yields null rather than whatever getLong
     * returns for a missing value.
     */
    public Long getDatasourceId() {
        return isNull(DefaultDatasourceId) ? null : getLong(DefaultDatasourceId);
    }

    public int getLowDiskThresholdMB() {
        return getInt(LowDiskThresholdMB);
    }

    public void setLowDiskThresholdMB(int lowDiskThresholdMB) {
        setInt(LowDiskThresholdMB, lowDiskThresholdMB);
    }

    public enum ArchiveLocation {
        Automatic, Manual
    }

    public enum PurgeTimeUnit {
        Days, Weeks, Months, Years
    }
}
