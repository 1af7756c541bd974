// Stand-in for the platform's one-time schema change, applied once per feature key: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.localdb;

import java.sql.SQLException;

public interface SchemaFeature {
    String getFeatureKey();

    void apply(DBInterface db) throws SQLException;
}
