// Stand-in for the platform's registry of configured datasources: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.datasource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DatasourceManager {
    private final Map<String, Datasource> datasources = new ConcurrentHashMap<>();

    public void addDatasource(Datasource datasource) {
        datasources.put(datasource.getName().toLowerCase(), datasource);
    }

    public List<Datasource> getDatasources() {
        return new ArrayList<>(datasources.values());
    }

    public SRConnection getConnection(String name) throws SQLException {
        Datasource ds = datasources.get(name.toLowerCase());
        if (ds == null) {
            throw new SQLException("Datasource '" + name + "' does not exist");
        }
        return ds.getConnection();
    }
}
