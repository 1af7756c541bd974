/*
 * Serializable transfer object for controller settings, filled by ControllerSettingsRecord.toPojo
 * or defaultPojo and written back by fromPojo. A null datasource field stands for "none"; the
 * getter turns that into NO_DATASOURCE, so callers never get null. The name-based setter queries
 * gateway persistence to resolve a datasource.
 */
package com.garvozo.eam.gateway.module.controller;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;

import java.io.Serializable;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SQueryMode;

public class ControllerSetupItem implements Serializable
{
	/**
	 * Sentinel for "no datasource" with id -1; setDatasource maps it back to null, so it survives
	 * a set and get round trip.
	 */
	public static final DataSourceSelection NO_DATASOURCE = new DataSourceSelection(-1, "-none-");

	/**
	 * Archive location and time unit start at the record's defaults, but the int fields start at 0
	 * until set; defaultPojo supplies the record defaults.
	 */
	private ControllerSettingsRecord.ArchiveLocation archiveLocation = ControllerSettingsRecord.ArchiveLocation.Automatic;
	private String archivePath;
	private DataSourceSelection dataSource;
	private String eventTableName;
	private int lowDiskThresholdMB;
	private int maxRetainedBackupCount;
	private int maxRetainedBackupAge;
	private ControllerSettingsRecord.PurgeTimeUnit maxRetainedBackupTimeUnit = ControllerSettingsRecord.PurgeTimeUnit.Days;

	public ControllerSetupItem()
	{
	}

	public DataSourceSelection getDatasource()
	{
		return dataSource == null ? NO_DATASOURCE : dataSource;
	}

	public void setDatasource(DataSourceSelection dataSource)
	{
		// Matching is by id only, so any selection with id -1, whatever its name, is also stored
		// as none.
		this.dataSource = dataSource == null || dataSource.getId() == NO_DATASOURCE.getId()
			? null : dataSource;
	}

	/**
	 * Resolves the name with a read-only query through the gateway hook; if no record is returned
	 * the selection is cleared rather than the old one kept.
	 */
	public void setDatasource(String dataSourceName)
	{
		DatasourceRecord record = EAMGatewayHook.getInstance().getContext().getPersistenceInterface()
									   .queryOne(new SQuery<>(DatasourceRecord.META, SQueryMode.SREAD_ONLY).eq(DatasourceRecord.Name, dataSourceName));

		dataSource = record == null ? null : new DataSourceSelection(record.getId(), record.getName());
	}

	public ControllerSettingsRecord.ArchiveLocation getArchiveLocation()
	{
		return archiveLocation;
	}

	public void setArchiveLocation(ControllerSettingsRecord.ArchiveLocation archiveLocation)
	{
		this.archiveLocation = archiveLocation;
	}

	public String getArchivePath()
	{
		return archivePath;
	}

	public void setArchivePath(String archivePath)
	{
		this.archivePath = archivePath;
	}

	public String getEventTableName()
	{
		return eventTableName;
	}

	public void setEventTableName(String eventTableName)
	{
		this.eventTableName = eventTableName;
	}

	public int getLowDiskThresholdMB()
	{
		return lowDiskThresholdMB;
	}

	public void setLowDiskThresholdMB(int lowDiskThresholdMB)
	{
		this.lowDiskThresholdMB = lowDiskThresholdMB;
	}

	public int getMaxRetainedBackupCount()
	{
		return maxRetainedBackupCount;
	}

	public void setMaxRetainedBackupCount(int maxRetainedBackupCount)
	{
		this.maxRetainedBackupCount = maxRetainedBackupCount;
	}

	public int getMaxRetainedBackupAge()
	{
		return maxRetainedBackupAge;
	}

	public void setMaxRetainedBackupAge(int maxRetainedBackupAge)
	{
		this.maxRetainedBackupAge = maxRetainedBackupAge;
	}

	public ControllerSettingsRecord.PurgeTimeUnit getMaxRetainedBackupTimeUnit()
	{
		return maxRetainedBackupTimeUnit;
	}

	public void setMaxRetainedBackupTimeUnit(ControllerSettingsRecord.PurgeTimeUnit maxRetainedBackupTimeUnit)
	{
		this.maxRetainedBackupTimeUnit = maxRetainedBackupTimeUnit;
	}

	/**
	 * Immutable id/name pair with no equals override, so compare selections by getId, as
	 * setDatasource does.
	 */
	public static class DataSourceSelection implements Serializable
	{
		private String name;
		private long id;

		public DataSourceSelection(long id, String name)
		{
			this.id = id;
			this.name = name;
		}

		public String getName()
		{
			return name;
		}

		public long getId()
		{
			return id;
		}
	}
}
