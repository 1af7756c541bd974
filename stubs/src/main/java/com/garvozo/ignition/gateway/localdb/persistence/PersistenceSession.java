// Stand-in for the platform's persistence session: reads and writes records as rows of the embedded H2 database: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.localdb.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import simpleorm.dataset.SDataSet;
import simpleorm.dataset.SFieldMeta;
import simpleorm.dataset.SFieldScalar;
import simpleorm.dataset.SQuery;
import simpleorm.dataset.SRecordInstance;
import simpleorm.dataset.SRecordMeta;
import simpleorm.utils.SException;

public class PersistenceSession {
    private final DBInterface db;
    private SDataSet dataSet;

    public PersistenceSession(DBInterface db) {
        this.db = db;
    }

    PersistenceSession(DBInterface db, SDataSet dataSet) {
        this.db = db;
        this.dataSet = dataSet;
    }

    /** The stand-in binds no session to a thread: a new session on the running gateway's internal database. */
    public static PersistenceSession getThreadLocalSession() {
        return IgnitionGateway.get().getPersistenceInterface().getSession();
    }

    /** Saves the records of the session's data set and lets go of it. */
    public void commitAndDetachDataSet() {
        if (dataSet != null) {
            dataSet.getRecords().forEach(r -> save((PersistentRecord) r));
            dataSet = null;
        }
    }

    public void close() {
        dataSet = null;
    }

    void delete(PersistentRecord record) {
        StringJoiner where = new StringJoiner(" AND ");
        List<Object> args = new ArrayList<>();
        for (SFieldScalar s : record.getMeta().getPrimaryKeyFields()) {
            where.add(DBInterface.quote(s.getColumnName()) + " = ?");
            args.add(record.getObject(s));
        }
        try (PreparedStatement ps = db.getConnection().prepareStatement(
                "DELETE FROM " + DBInterface.quote(record.getMeta().getTableName()) + " WHERE " + where)) {
            bind(ps, args);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new SException("Could not delete from " + record.getMeta().getTableName(), e);
        }
    }

    public <T extends PersistentRecord> T createNew(RecordMeta<T> meta) {
        T record = meta.newInstance();
        for (SFieldMeta f : meta.getFieldMetas()) {
            Object def = f.getUserProperty(PersistentRecord.DEFAULT_VALUE);
            if (def != null) {
                record.setObject(f, def);
            }
        }
        record.session = this;
        return record;
    }

    public <T extends PersistentRecord> T find(RecordMeta<T> meta, Object... keys) {
        SQuery<T> query = new SQuery<>(meta);
        List<SFieldScalar> pk = meta.getPrimaryKeyFields();
        for (int i = 0; i < pk.size(); i++) {
            query.eq(pk.get(i), keys[i]);
        }
        return queryOne(query);
    }

    public <T extends SRecordInstance> T queryOne(SQuery<T> query) {
        List<T> rows = query(query);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public <T extends SRecordInstance> List<T> query(SQuery<T> query) {
        SRecordMeta<T> meta = query.getMeta();
        StringJoiner where = new StringJoiner(" AND ", " WHERE ", "").setEmptyValue("");
        List<Object> args = new ArrayList<>();
        for (int i = 0; i < query.getConditionFields().size(); i++) {
            Object v = query.getConditionValues().get(i);
            String col = DBInterface.quote(query.getConditionFields().get(i).getColumnName());
            if (v == null) {
                where.add(col + " IS NULL");
            } else if (v instanceof Object[] in) {
                where.add(in.length == 0 ? "FALSE" : col + " IN (" + "?, ".repeat(in.length - 1) + "?)");
                args.addAll(java.util.Arrays.asList(in));
            } else {
                where.add(col + " = ?");
                args.add(v);
            }
        }
        String sql = "SELECT * FROM " + DBInterface.quote(meta.getTableName()) + where;
        try {
            db.ensureTable(meta);
            Connection c = db.getConnection();
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                bind(ps, args);
                List<T> out = new ArrayList<>();
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        T record = meta.newInstance();
                        for (SFieldMeta f : meta.getFieldMetas()) {
                            if (f instanceof SFieldScalar s) {
                                record.setObject(s, rs.getObject(s.getColumnName().toUpperCase(java.util.Locale.ROOT)));
                            }
                        }
                        if (record instanceof PersistentRecord p) {
                            p.session = this;
                            p.persisted = true;
                        }
                        out.add(record);
                    }
                }
                return out;
            }
        } catch (SQLException e) {
            throw new SException("Query failed: " + sql, e);
        }
    }

    public void save(PersistentRecord record) {
        RecordMeta<?> meta = record.getMeta();
        List<SFieldScalar> pk = meta.getPrimaryKeyFields();
        List<SFieldScalar> cols = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        String sql;
        if (record.persisted) {
            StringJoiner set = new StringJoiner(", ");
            for (SFieldMeta f : meta.getFieldMetas()) {
                if (f instanceof SFieldScalar s && !pk.contains(s)) {
                    set.add(DBInterface.quote(s.getColumnName()) + " = ?");
                    args.add(record.getObject(s));
                }
            }
            StringJoiner where = new StringJoiner(" AND ");
            for (SFieldScalar s : pk) {
                where.add(DBInterface.quote(s.getColumnName()) + " = ?");
                args.add(record.getObject(s));
            }
            sql = set.length() == 0 ? null : "UPDATE " + DBInterface.quote(meta.getTableName()) + " SET " + set + " WHERE " + where;
        } else {
            StringJoiner names = new StringJoiner(", ", "(", ")");
            StringJoiner marks = new StringJoiner(", ", "(", ")");
            for (SFieldMeta f : meta.getFieldMetas()) {
                if (f instanceof SFieldScalar s && record.getObject(s) != null) {
                    cols.add(s);
                    names.add(DBInterface.quote(s.getColumnName()));
                    marks.add("?");
                    args.add(record.getObject(s));
                }
            }
            sql = "INSERT INTO " + DBInterface.quote(meta.getTableName())
                    + (cols.isEmpty() ? " DEFAULT VALUES" : " " + names + " VALUES " + marks);
        }
        if (sql == null) {
            return;
        }
        try {
            db.ensureTable(meta);
            try (PreparedStatement ps = db.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                bind(ps, args);
                ps.executeUpdate();
                if (!record.persisted) {
                    for (SFieldScalar s : pk) {
                        if (s instanceof IdentityField && record.getObject(s) == null) {
                            try (ResultSet keys = ps.getGeneratedKeys()) {
                                if (keys.next()) {
                                    record.setObject(s, keys.getObject(1));
                                }
                            }
                        }
                    }
                }
            }
            record.persisted = true;
            record.session = this;
        } catch (SQLException e) {
            throw new SException("Could not save to " + meta.getTableName(), e);
        }
    }

    private static void bind(PreparedStatement ps, List<Object> args) throws SQLException {
        for (int i = 0; i < args.size(); i++) {
            Object v = args.get(i);
            ps.setObject(i + 1, v instanceof Enum<?> e ? e.name() : v);
        }
    }
}
