// Stand-in for the platform's pooled database connection with query helpers: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.datasource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.garvozo.ignition.common.BasicDataset;
import com.garvozo.ignition.common.Dataset;

public class SRConnection implements AutoCloseable {
    private final Datasource parent;
    private final Connection connection;
    private boolean closed;

    SRConnection(Datasource parent, Connection connection) {
        this.parent = parent;
        this.connection = connection;
    }

    public Datasource getParentDatasource() {
        return parent;
    }

    public Connection getConnection() {
        return connection;
    }

    public int runPrepUpdate(String sql, Object... args) throws SQLException {
        long started = parent.queryStarted(sql);
        try (PreparedStatement ps = prepare(sql, args)) {
            return ps.executeUpdate();
        } finally {
            parent.queryEnded(sql, started);
        }
    }

    public Dataset runPrepQuery(String sql, Object... args) throws SQLException {
        return runPrepLimitQuery(sql, 0, args);
    }

    public Dataset runPrepLimitQuery(String sql, int limit, Object... args) throws SQLException {
        long started = parent.queryStarted(sql);
        try (PreparedStatement ps = prepare(sql, args)) {
            if (limit > 0) {
                ps.setMaxRows(limit);
            }
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                List<String> names = new ArrayList<>();
                List<Class<?>> types = new ArrayList<>();
                List<List<Object>> cols = new ArrayList<>();
                for (int i = 1; i <= n; i++) {
                    names.add(md.getColumnLabel(i));
                    try {
                        types.add(md.getColumnType(i) == Types.CLOB ? String.class : Class.forName(md.getColumnClassName(i)));
                    } catch (ClassNotFoundException e) {
                        types.add(Object.class);
                    }
                    cols.add(new ArrayList<>());
                }
                while (rs.next()) {
                    for (int i = 1; i <= n; i++) {
                        cols.get(i - 1).add(types.get(i - 1) == String.class ? rs.getString(i) : rs.getObject(i));
                    }
                }
                Object[][] data = new Object[n][];
                for (int i = 0; i < n; i++) {
                    data[i] = cols.get(i).toArray();
                }
                return new BasicDataset(names, types, data);
            }
        } finally {
            parent.queryEnded(sql, started);
        }
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            Object v = args[i];
            ps.setObject(i + 1, v instanceof Date d && !(v instanceof java.sql.Date) ? new Timestamp(d.getTime()) : v);
        }
        return ps;
    }

    @Override
    public synchronized void close() throws SQLException {
        if (!closed) {
            closed = true;
            parent.released();
            connection.close();
        }
    }
}
