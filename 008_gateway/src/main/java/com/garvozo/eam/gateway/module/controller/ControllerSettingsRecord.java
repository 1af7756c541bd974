/*
 * Defines the stored controller settings row (table "EamControllerSettings") as field descriptors
 * with defaults, and converts between that row and the ControllerSetupItem transfer object. toPojo
 * reads each field and uses the gateway persistence interface to turn the stored datasource id
 * into an id/name selection. fromPojo writes the values back and links the datasource reference
 * only when a matching record is found. defaultPojo builds a transfer object from the field
 * defaults without reading storage.
 */
package com.garvozo.eam.gateway.module.controller;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import simpleorm.dataset.SFieldFlags;
import simpleorm.dataset.SFieldScalar;

/**
 * Persistent settings for the Controller module
 */
public class ControllerSettingsRecord extends PersistentRecord
{
	public enum ArchiveLocation
	{
		Automatic, Manual
	}

	public enum PurgeTimeUnit
	{
		Days, Weeks, Months, Years
	}

	/**
	 * Shared by the LowDiskThresholdMB field default and defaultPojo, so new rows and default
	 * transfer objects start at the same 1024 MB.
	 */
	public static final int DEFAULT_LOW_DISK_MB = 1024;

	/**
	 * Binds this class to the "EamControllerSettings" table; every field below registers against
	 * this metadata.
	 */
	public static final RecordMeta<ControllerSettingsRecord> META =
			new RecordMeta<>(ControllerSettingsRecord.class, "EamControllerSettings");

	public static final IdentityField Id = new IdentityField(META);
	public static final StringField EventTableName = new StringField(META, "EventTableName").setDefault("agent_events");
	public static final EnumField<ArchiveLocation> ArchiveLocationMode = new EnumField<>(META, "ArchiveLocationMode", ArchiveLocation.class).setDefault(ArchiveLocation.Automatic);
	public static final StringField ArchivePath = new StringField(META, "ArchivePath");
	/**
	 * Mandatory, so a stored row always has a value here.
	 */
	public static final IntField LowDiskThresholdMB = new IntField(META, "LowDiskThresholdMB", SFieldFlags.SMANDATORY).setDefault(DEFAULT_LOW_DISK_MB);
	/**
	 * Raw id column behind DefaultDatasource: the reference field uses it as its key, which is why
	 * clearing the datasource nulls both.
	 */
	public static final LongField DefaultDatasourceId = new LongField(META, "DefaultDatasourceId");
	public static final ReferenceField<DatasourceRecord> DefaultDatasource =
		new ReferenceField<>(META, DatasourceRecord.META, "DefaultDatasource", DefaultDatasourceId);
	public static final IntField MaxRetainedBackupCount = new IntField(META, "MaxRetainedBackupCount", SFieldFlags.SMANDATORY).setDefault(5);
	/**
	 * Read together with BackupRetentionTimeUnit, e.g. 3 with Weeks; the default is 0 with Days.
	 */
	public static final IntField BackupRetentionAge = new IntField(META, "BackupRetentionAge", SFieldFlags.SMANDATORY).setDefault(0);

	public static final EnumField<PurgeTimeUnit> BackupRetentionTimeUnit =
			new EnumField<>(META, "BackupRetentionTimeUnit", PurgeTimeUnit.class).setDefault(PurgeTimeUnit.Days);

	@Override
	public RecordMeta<?> getMeta()
	{
		return META;
	}

	public ArchiveLocation getArchiveLocationMode()
	{
		return getEnum(ArchiveLocationMode);
	}

	public void setArchiveLocationMode(ArchiveLocation archiveLocationMode)
	{
		setEnum(ArchiveLocationMode, archiveLocationMode);
	}

	public String getArchivePath()
	{
		return getString(ArchivePath);
	}

	public void setArchivePath(String archivePath)
	{
		setString(ArchivePath, archivePath);
	}

	public String getEventTableName()
	{
		return getString(EventTableName);
	}

	public void setEventTableName(String value)
	{
		setString(EventTableName, value);
	}

	/**
	 * Returns null rather than a primitive 0 when the column is unset, so callers can tell "no
	 * datasource" from id 0.
	 */
	public Long getDatasourceId()
	{
		return isNull(DefaultDatasourceId) ? null : getLong(DefaultDatasourceId);
	}

	public int getLowDiskThresholdMB()
	{
		return getInt(LowDiskThresholdMB);
	}

	public void setLowDiskThresholdMB(int lowDiskThresholdMB)
	{
		setInt(LowDiskThresholdMB, lowDiskThresholdMB);
	}

	public ControllerSetupItem toPojo()
	{
		ControllerSetupItem settings = new ControllerSetupItem();
		settings.setArchiveLocation(getArchiveLocationMode());
		settings.setArchivePath(getArchivePath());

		// Goes through the gateway hook singleton, so the hook and its context must exist before
		// this is called.
		PersistenceInterface pi =
			EAMGatewayHook.getInstance().getContext().getPersistenceInterface();

		Long datasourceId = isNull(DefaultDatasourceId) ? null : getLong(DefaultDatasourceId);

		// A stored id whose record no longer exists gives null, the selection is left unset, and
		// the transfer object then reports NO_DATASOURCE.
		DatasourceRecord ds = (datasourceId == null) ? null :
			pi.find(DatasourceRecord.META, datasourceId);

		if (ds != null)
		{
			settings.setDatasource(new ControllerSetupItem.DataSourceSelection(ds.getId(), ds.getName()));
		}

		settings.setEventTableName(getString(EventTableName));
		settings.setLowDiskThresholdMB(getInt(LowDiskThresholdMB));
		settings.setMaxRetainedBackupCount(getInt(MaxRetainedBackupCount));
		settings.setMaxRetainedBackupAge(getInt(BackupRetentionAge));
		settings.setMaxRetainedBackupTimeUnit(getEnum(BackupRetentionTimeUnit));

		return settings;
	}

	public void fromPojo(ControllerSetupItem settings)
	{
		setArchiveLocationMode(settings.getArchiveLocation());
		setArchivePath(settings.getArchivePath());

		ControllerSetupItem.DataSourceSelection ds = settings.getDatasource();

		// getDatasource never returns null; it returns NO_DATASOURCE with id -1, so in practice
		// the negative-id test is what sends "none" to the clearing branch.
		if (ds != null && ds.getId() >= 0)
		{
			// Unlike toPojo, this lookup passes this record's own dataset to find.
			DatasourceRecord dataRecord =
				EAMGatewayHook.getInstance().getContext().getPersistenceInterface()
													 .find(getDataSet(), DatasourceRecord.META, ds.getId());

			// A non-negative id with no matching record leaves the previously stored reference
			// unchanged.
			if (dataRecord != null)
			{
				setReference(DefaultDatasource, dataRecord);
			}
		}
		else
		{
			// Both the reference and its id column are cleared so getDatasourceId and toPojo both
			// see no datasource.
			setNull(DefaultDatasource);
			setNull(DefaultDatasourceId);
		}

		setString(EventTableName, settings.getEventTableName());
		setLowDiskThresholdMB(settings.getLowDiskThresholdMB());
		setInt(MaxRetainedBackupCount, settings.getMaxRetainedBackupCount());
		setInt(BackupRetentionAge, settings.getMaxRetainedBackupAge());
		setEnum(BackupRetentionTimeUnit, settings.getMaxRetainedBackupTimeUnit());
	}

	/**
	 * The table-name literal repeats EventTableName's default and must be kept equal to it by
	 * hand; archive location and datasource keep the transfer object's own defaults (Automatic,
	 * none).
	 */
	public static ControllerSetupItem defaultPojo()
	{
		ControllerSetupItem toRet = new ControllerSetupItem();
		toRet.setLowDiskThresholdMB(DEFAULT_LOW_DISK_MB);
		toRet.setEventTableName("agent_events");
		toRet.setMaxRetainedBackupCount(MaxRetainedBackupCount.getDefault());
		toRet.setMaxRetainedBackupAge(BackupRetentionAge.getDefault());
		toRet.setMaxRetainedBackupTimeUnit(BackupRetentionTimeUnit.getDefault());
		return toRet;
	}
}
