package com.garvozo.eam.gateway.module.controller.agentstatus;

import com.garvozo.eam.events.EventLevel;
import com.garvozo.eam.gateway.events.EventInstance;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.ControllerSettingsRecord;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;
import com.garvozo.metro.api.ServerId;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

/**
 * Manages the Event recorder and writes event messages to the database.
 * This can be disabled by not setting a datasource.
 */
public class AgentEventManager {
    /**
     * 60 * 1000 ms, so table verification is retried at most about once a minute.
     */
    private static final long RETRY_FREQUENCE = 60 * 1000;

    public static final String TABLE_NAME = "agent_events";
    public static final String COL_ID = "id";
    public static final String COL_AGENT_NAME = "agent_name";
    public static final String COL_AGENT_ROLE = "agent_role";
    public static final String COL_EVENT_TIME = "event_time";
    public static final String COL_EVENT_CATEGORY = "event_category";
    public static final String COL_EVENT_TYPE = "event_type";
    public static final String COL_EVENT_SOURCE = "event_source";
    public static final String COL_EVENT_LEVEL = "event_level";
    public static final String COL_EVENT_LEVEL_INT = "event_level_int";
    public static final String COL_MESSAGE = "message";

    /**
     * Formatted in two passes: this one fills in the column names and leaves "%s" for the table
     * name, which is filled in per insert. The $...$ markers around column names are left for the
     * QueryCache, which is built with the datasource's column quote character.
     */
    private static final String INSERT_EVT_RECORD = String.format("INSERT INTO %s($%s$,$%s$,$%s$,$%s$,$%s$,$%s$,$%s$,$%s$,$%s$) VALUES (?,?,?,?,?,?,?,?,?)",
            "%s", COL_AGENT_NAME, COL_AGENT_ROLE, COL_EVENT_TIME, COL_EVENT_CATEGORY, COL_EVENT_TYPE, COL_EVENT_SOURCE, COL_EVENT_LEVEL,
            COL_EVENT_LEVEL_INT, COL_MESSAGE);

    protected QueryCache qc;

    private ControllerHook hook;

    private LoggerEx logger;
    private volatile boolean initialized = false;

    private long lastInitTry = 0;
    private String tableName;
    private Long datasourceId;

    public AgentEventManager(ControllerHook hook) {
        this.hook = hook;
        this.logger = new LoggerEx(LogManager.getLogger("EAM.Status.AgentEventRecorder"));
        ControllerSettingsRecord cSettings = hook.getSettings();
        // With no settings or no configured name, the table name falls back to "agent_events".
        this.tableName = StringUtils.defaultString(cSettings == null ? null : cSettings.getEventTableName(), TABLE_NAME);
        // A null datasourceId disables event storage entirely. Inserts are then dropped at trace
        // level, and queries throw.
        this.datasourceId =
                cSettings == null || cSettings.isNull(ControllerSettingsRecord.DefaultDatasourceId) ? null : cSettings.getDatasourceId();
    }

    public void updateSettings(ControllerSettingsRecord record) {
        if (!StringUtils.equalsIgnoreCase(this.tableName, record.getEventTableName()) ||
                this.datasourceId != record.getDatasourceId()) {
            //we need to re-initialize database connection and table
            synchronized (this) {
                this.tableName = StringUtils.defaultString(record.getEventTableName(), TABLE_NAME);
                this.datasourceId = record.getDatasourceId();
                // The quote character and the cached insert depend on the datasource and the
                // table, so both are rebuilt lazily on the next event.
                qc = null; //this table/connection info will be potentially invalid
                initialized = false; //move to a degraded state.
            }
            logger.debugf("Agent event manager settings updated. Will attempt to initialize on next event storage.");
        }
    }

    protected GatewayContext context() {
        return hook.getGatewayContext();
    }

    public void shutdown() {
    }

    /**
     * Verify that event records table is configured properly.
     *
     * @throws Exception if there is a problem verifying or updating the table.
     */
    protected void verifyTable() throws Exception {
        SRConnection conn = getConnection();
        try {
            DBTableSchema schema = new DBTableSchema(tableName, conn.getParentDatasource().getTranslator());
            schema.addRequiredColumn(COL_ID, DataType.Int4, EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
            schema.addRequiredColumn(COL_AGENT_NAME, DataType.String, EnumSet.of(ColumnProperty.NotNull, ColumnProperty.Indexed));
            schema.addRequiredColumn(COL_AGENT_ROLE, DataType.String);
            schema.addRequiredColumn(COL_EVENT_TIME, DataType.DateTime);
            schema.addRequiredColumn(COL_EVENT_CATEGORY, DataType.String);
            schema.addRequiredColumn(COL_EVENT_TYPE, DataType.String);
            schema.addRequiredColumn(COL_EVENT_SOURCE, DataType.String);
            schema.addRequiredColumn(COL_EVENT_LEVEL, DataType.String);
            schema.addRequiredColumn(COL_EVENT_LEVEL_INT, DataType.Int4);
            schema.addRequiredColumn(COL_MESSAGE, DataType.Text);
            schema.verifyAndUpdate(conn); //creates table
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Verifies the database table is in an usable state. Assumption is that the caller of this method does not care if the
     * check was made, or successful.  If an internal time limit has not been reached, or the db configuration isn't present,
     * this method will short-circuit and a check won't be made. If this method is called many times in succession (by a concurrent
     * mechanism, for example) it's possible that the table will be verified many times. No action will be perfomed for successful verifications.
     *
     * @return True if the database table is in an usable state.
     */
    protected boolean maybeTryInitialize() {
        // A lastInitTry of 0 means no attempt has been made yet. After that, attempts are spaced
        // by more than RETRY_FREQUENCE. This check is not synchronized, so concurrent callers may
        // each verify.
        if (datasourceId != null && (lastInitTry == 0 || System.currentTimeMillis() - lastInitTry > RETRY_FREQUENCE)) {
            logger.debugf("Attempting to verify event record table.");
            try {
                // The timestamp is set before verifying, so a failed verification also waits out
                // the retry interval instead of retrying on every event.
                lastInitTry = System.currentTimeMillis();
                verifyTable();
                logger.infof("%s event record table successfully verified.", "EAM");
                initialized = true;
            } catch (Exception e) {
                logger.error(String.format("Error while verifying table %s", TABLE_NAME), e);
                return false;
            }
            return true;
        } else {
            logger.tracef("Event record table will not be verified, time limit has not been surpassed, or db connection is not specified.");
            return false;
        }
    }

    public void startup() {
        // Startup verification is only attempted when a datasource is set. A failure is logged
        // here and retried on a later insert.
        maybeTryInitialize();
    }

    /**
     * Get a connection to the table that stores events.
     * This will return null if datasource specified is "None"
     *
     * @return connection reference or null if datasource is not storing events.
     * @throws Exception if there are problems getting a connection.
     */
    private SRConnection getConnection() throws Exception {
        // A null result means no datasource is configured. Both callers turn it into an exception.
        return this.datasourceId == null ? null : context().getDatasourceManager().getConnection(this.datasourceId.longValue());
    }

    /**
     * Will insert a new record of the event.
     */
    public void updateEvent(ServerId source, EventInstance event) {
        // Events arriving after trial expiry are discarded, with only a debug log.
        if (hook.isTrialExpired()) {
            logger.debugf("Event not logged: trial is expired. Agent: %s, Event: %s", source.toDescriptiveString(),
                    event.toString());
            return;
        }

        insertNewRecord(source, event.getTimeStamp(), event.getEventId().getCategory(), event.getEventId().getType(),
                event.getEventSource(), event.getLevel(), event.getData());
    }

    private void insertNewRecord(ServerId agentId, Date eventTime, String eventCategory, String eventType,
                                 String eventSource, EventLevel eventLevel, String msg) {
        // Without a datasource the event is dropped quietly rather than treated as an error.
        if (datasourceId == null) {
            logger.tracef(
                    "Database connection not defined for EAM event manager, won't store event for agent '%s'. Target table: '%s'. Event: [category=%s, type=%s, level=%s, t_stamp=%s, message=%s]",
                    agentId, tableName, eventCategory, eventType, eventLevel, eventTime, msg);
            return;
        }

        logger.tracef(
                "Inserting event for agent '%s'. Target table: '%s'. Event: [category=%s, type=%s, level=%s, t_stamp=%s, message=%s]",
                agentId, tableName, eventCategory, eventType, eventLevel, eventTime, msg);
        SRConnection connection = null;
        try {
            // If verification is skipped or fails, the insert is still attempted. Any resulting
            // error is logged by the catch below.
            if (!initialized) {
                if (!maybeTryInitialize()) {
                    logger.debugf(
                            "Could not insert agent event record for agent '%s'. Agent event table is not initialized. Event: [category=%s, type=%s, source=%s, level=%s]",
                            agentId.toDescriptiveString(), eventCategory, eventType, eventSource, eventLevel);
                }
            }
            connection = getConnection();

            if (connection == null) {
                throw new Exception("Database connection is not defined for EAM event storage.");
            }

            if (qc == null) {
                qc = new QueryCache(connection.getParentDatasource().getTranslator().getColumnQuoteChar());
            }

            // The insert is cached under the key "ins", so its text reflects the table name at
            // first use. updateSettings clears qc so that a renamed table or a new datasource is
            // not served a stale statement.
            String query = qc.getQuery("ins", String.format(INSERT_EVT_RECORD, tableName));
            // The argument order must match the column order in INSERT_EVT_RECORD. The level is
            // stored both by name and by ordinal, and queryEvents filters on the ordinal, so
            // reordering EventLevel constants changes the meaning of stored rows.
            connection.runPrepUpdate(query, agentId.getServerName(), agentId.getRole().name(), eventTime,
                    eventCategory, eventType, eventSource, eventLevel.name(), eventLevel.ordinal(), msg);
        } catch (Exception e) { //catch and log error, don't propagate
            logger.error(
                    String.format("Could not insert agent event record for agent '%s'. Event: [category=%s, type=%s, source=%s, level=%s]",
                            agentId.toDescriptiveString(), eventCategory, eventType, eventSource, eventLevel), e);
        } finally {
            DBUtilities.close(connection);
        }
    }

    /**
     * Gets the list of all events, based on a set of criteria. This method will query the event table every time it is called,
     * newest events first.
     *
     * @param agents    The list of agents to get events for. If null or empty, it is considered as "all agents".
     * @param startTime Search range will include inclusively events on or after this time
     * @param endTime   Search range will include exclusively events before this time
     * @param limit     Maximum number of events, 0 or less for no limit.
     * @param eventLevel Minimum priority of events to include.
     * @throws Exception if there's an issue querying the table.
     */
    public Dataset queryEvents(@Nullable List<Agent> agents, Date startTime, Date endTime, int limit, int eventLevel) throws Exception {
        SRConnection conn = null;
        Dataset ret = null;
        long start = System.currentTimeMillis();
        try {
            // The time range is half-open: it includes startTime and excludes endTime.
            StringBuilder agentClause = new StringBuilder(String.format("$%s$>=? and $%s$<?", COL_EVENT_TIME, COL_EVENT_TIME));
            List<Object> params = new ArrayList<>();
            params.add(startTime);
            params.add(endTime);

            if (agents != null && !agents.isEmpty()) {
                agentClause.append(" and (");
                for (Agent agent : agents) {
                    ServerId id = agent.getServerId();
                    // Each agent matches on its name and role together. Agents are OR'd, and the
                    // group is AND'd with the time range.
                    agentClause.append(String.format("($%s$ = ? and $%s$ = ?) OR", COL_AGENT_NAME, COL_AGENT_ROLE));
                    params.add(id.getServerName());
                    params.add(id.getRole().name());
                }
                // Every agent appends "(...) OR", so this trims the trailing " OR" before closing
                // the group. For two agents this gives "((a) OR(b))".
                agentClause.setLength(agentClause.length() - 3);
                agentClause.append(")");
            }

            // A level of 0 or less adds no level filter. Otherwise only rows whose stored ordinal
            // is at or above it are kept.
            if (eventLevel > 0) {
                agentClause.append(" and $").append(COL_EVENT_LEVEL_INT).append("$>=?");
                params.add(eventLevel);
            }

            conn = getConnection();
            if (conn == null) {
                throw new Exception("Database connection is not defined for EAM event storage.");
            }
            String rawquery = String.format("SELECT * FROM %s WHERE %s ORDER BY $%s$ DESC",
                    tableName, agentClause, COL_EVENT_TIME);
            if (qc == null) {
                qc = new QueryCache(conn.getParentDatasource().getTranslator().getColumnQuoteChar());
            }

            String query = qc.getQuery(null, rawquery);
            Object[] paramObjs = params.toArray();

            // A limit of 0 or less returns all matching rows.
            if (limit > 0) {
                ret = conn.runPrepLimitQuery(query,
                        limit,
                        paramObjs);
            } else {
                ret = conn.runPrepQuery(query, paramObjs);
            }

        } finally {
            DBUtilities.close(conn);
        }
        if (ret != null) {
            logger.debugf("[QUERY] Agent history query finished in %s with %d results",
                    FormatUtil.formatDurationSince(start), ret.getRowCount());
        }
        return ret;
    }
}
