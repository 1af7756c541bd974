// Stand-in for the platform's internal database access, over one embedded H2 connection: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.localdb;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SFieldReference;
import simpleorm.dataset.SFieldScalar;
import simpleorm.dataset.SRecordMeta;

public class DBInterface implements AutoCloseable {
    private final String url;
    private final Set<SRecordMeta<?>> ensured = ConcurrentHashMap.newKeySet();
    private Connection connection;

    /** @param url a JDBC URL, e.g. jdbc:h2:/path/to/data/db/config */
    public DBInterface(String url) {
        this.url = url;
    }

    /** Identifiers are stored upper case, as H2 stores unquoted names, so hand-written SQL matches them. */
    public static String quote(String identifier) {
        return '"' + identifier.toUpperCase(Locale.ROOT) + '"';
    }

    public synchronized Connection getConnection() throws SQLException {
        if (connection == null || connection.isClosed()) {
            connection = DriverManager.getConnection(url, "sa", "");
        }
        return connection;
    }

    public int runPrepUpdate(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            return ps.executeUpdate();
        }
    }

    public List<List<Object>> runQuery(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                ps.setObject(i + 1, args[i]);
            }
            List<List<Object>> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    List<Object> row = new ArrayList<>(n);
                    for (int i = 1; i <= n; i++) {
                        row.add(rs.getObject(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    public boolean tableExists(String table) throws SQLException {
        return !runQuery("SELECT 1 FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ?",
                table.toUpperCase(Locale.ROOT)).isEmpty();
    }

    /** Creates the record's table, and the tables it references, and adds missing columns. */
    public synchronized void ensureTable(SRecordMeta<?> meta) throws SQLException {
        if (ensured.contains(meta)) {
            return;
        }
        ensured.add(meta);
        for (SFieldMeta f : meta.getFieldMetas()) {
            if (f instanceof SFieldReference<?> ref && ref.getReferencedRecordMeta() != meta) {
                ensureTable(ref.getReferencedRecordMeta());
            }
        }
        String table = quote(meta.getTableName());
        StringJoiner cols = new StringJoiner(", ");
        StringJoiner pk = new StringJoiner(", ", ", PRIMARY KEY (", ")");
        for (SFieldMeta f : meta.getFieldMetas()) {
            if (f instanceof SFieldScalar s) {
                cols.add(quote(s.getColumnName()) + " " + s.getSqlType());
            }
        }
        for (SFieldScalar s : meta.getPrimaryKeyFields()) {
            pk.add(quote(s.getColumnName()));
        }
        try {
            runPrepUpdate("CREATE TABLE IF NOT EXISTS " + table + " (" + cols
                    + (meta.getPrimaryKeyFields().isEmpty() ? "" : pk.toString()) + ")");
            for (SFieldMeta f : meta.getFieldMetas()) {
                if (f instanceof SFieldScalar s && !s.isPrimary()) {
                    runPrepUpdate("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + quote(s.getColumnName()) + " " + s.getSqlType());
                }
            }
        } catch (SQLException e) {
            ensured.remove(meta);
            throw e;
        }
    }

    @Override
    public synchronized void close() throws SQLException {
        if (connection != null) {
            connection.close();
        }
    }
}
