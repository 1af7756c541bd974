// Stand-in for the platform's named database connection pool (a JDBC URL and a connection limit): written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.datasource;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class Datasource {
    private final String name;
    private final String url;
    private final String user;
    private final String password;
    private final int maxConnections;
    private final DBTranslator translator;
    private final AtomicInteger active = new AtomicInteger();
    private final List<String> activeQueries = new CopyOnWriteArrayList<>();
    private final Statistics statistics = new Statistics();

    public Datasource(String name, String url, String user, String password, int maxConnections, DBTranslator translator) {
        this.name = name;
        this.url = url;
        this.user = user;
        this.password = password;
        this.maxConnections = maxConnections;
        this.translator = translator;
    }

    public String getName() {
        return name;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public int getActiveConnections() {
        return active.get();
    }

    public DBTranslator getTranslator() {
        return translator;
    }

    public SRConnection getConnection() throws SQLException {
        if (active.incrementAndGet() > maxConnections) {
            active.decrementAndGet();
            throw new SQLException("Datasource '" + name + "' has no free connection (max " + maxConnections + ")");
        }
        try {
            return new SRConnection(this, DriverManager.getConnection(url, user, password));
        } catch (SQLException e) {
            active.decrementAndGet();
            throw e;
        }
    }

    void released() {
        active.decrementAndGet();
    }

    /** The SQL of the queries running now. */
    public List<String> getActiveQueries() {
        return activeQueries;
    }

    public Statistics getStatistics() {
        return statistics;
    }

    long queryStarted(String sql) {
        activeQueries.add(sql);
        return System.nanoTime();
    }

    void queryEnded(String sql, long started) {
        activeQueries.remove(sql);
        statistics.add((System.nanoTime() - started) / 1e6);
    }

    /** Average query duration (ms) and queries per second since the first query. */
    public static class Statistics {
        private long count;
        private double totalMillis;
        private long firstAt;

        synchronized void add(double millis) {
            if (count++ == 0) {
                firstAt = System.currentTimeMillis();
            }
            totalMillis += millis;
        }

        public synchronized double getAvg() {
            return count == 0 ? 0 : totalMillis / count;
        }

        public synchronized double getThroughput() {
            return count == 0 ? 0 : count * 1000.0 / Math.max(1, System.currentTimeMillis() - firstAt);
        }
    }
}
