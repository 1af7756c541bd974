// Stand-in for the platform's migration of internal-database records into config resources: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config.migration;

import java.util.List;

import com.garvozo.ignition.common.resourcecollection.Resource;

import simpleorm.dataset.SRecordInstance;
import simpleorm.dataset.SRecordMeta;

public interface IdbMigrationStrategy {
    /** The resources made from the records, and the tables they came from. */
    record MigrationResult(List<Resource> resources, List<String> tableNames) {
    }

    String getStrategyName();

    List<SRecordMeta<? extends SRecordInstance>> getRecordMetas();

    default List<String> getTableNames() {
        return getRecordMetas().stream().map(SRecordMeta::getTableName).toList();
    }

    MigrationResult migrate(MigrationContext context);
}
