// Stand-in for the platform's record encoding context: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

public class RecordEncodingContext {
    private final MigrationContext migrationContext;
    private final PersistentRecord persistentRecord;

    public RecordEncodingContext(MigrationContext migrationContext, PersistentRecord persistentRecord) {
        this.migrationContext = migrationContext;
        this.persistentRecord = persistentRecord;
    }

    public MigrationContext getMigrationContext() {
        return migrationContext;
    }

    public PersistentRecord getPersistentRecord() {
        return persistentRecord;
    }
}
