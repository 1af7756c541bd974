// Stand-in for the platform's internal database schema updater: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.localdb;

import java.sql.SQLException;
import java.util.List;

import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

public class SchemaUpdater {
    private static final String FEATURES = "SCHEMA_FEATURES";

    private final DBInterface db;
    private final boolean newDatabase;

    public SchemaUpdater(DBInterface db) throws SQLException {
        this.db = db;
        this.newDatabase = !db.tableExists(FEATURES);
        db.runPrepUpdate("CREATE TABLE IF NOT EXISTS " + FEATURES + " (MODULE_ID VARCHAR, FEATURE_KEY VARCHAR, PRIMARY KEY (MODULE_ID, FEATURE_KEY))");
    }

    /** True when the database did not exist before this gateway start. */
    public boolean isNewDatabase() {
        return newDatabase;
    }

    public void updatePersistentRecords(RecordMeta<?>... metas) throws SQLException {
        for (RecordMeta<?> meta : metas) {
            db.ensureTable(meta);
        }
    }

    public void updateSchema(String moduleId, List<? extends SchemaFeature> features) throws SQLException {
        for (SchemaFeature feature : features) {
            if (db.runQuery("SELECT 1 FROM " + FEATURES + " WHERE MODULE_ID = ? AND FEATURE_KEY = ?",
                    moduleId, feature.getFeatureKey()).isEmpty()) {
                feature.apply(db);
                db.runPrepUpdate("INSERT INTO " + FEATURES + " (MODULE_ID, FEATURE_KEY) VALUES (?, ?)", moduleId, feature.getFeatureKey());
            }
        }
    }
}
