// Stand-in for the platform's migration of a settings table into a singleton resource (from its first record): written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

public class SingletonRecordMigrationStrategy extends NamedRecordMigrationStrategy {
    public SingletonRecordMigrationStrategy(RecordMeta<?> meta, ResourceType resourceType,
                                            DefaultRecordEncodingDelegate encodingDelegate) {
        super(meta, resourceType, encodingDelegate);
    }

    @Override
    protected String getName(PersistentRecord record) {
        return "";
    }

    @Override
    public MigrationResult migrate(MigrationContext context) {
        MigrationResult all = super.migrate(context);
        return new MigrationResult(all.resources().stream().limit(1).toList(), all.tableNames());
    }
}
