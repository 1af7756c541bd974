/*
 * Stores agent events as rows in a database table and reads them back for history queries. The
 * constructor and updateSettings choose the table and datasource. The table is checked or created
 * through maybeTryInitialize, at startup or on a later insert, and repeated attempts are
 * throttled. updateEvent feeds insertNewRecord, which skips storage when no datasource is set and
 * logs failures instead of throwing them. queryEvents builds a parameterized SELECT and lets its
 * errors reach the caller. Both paths share the QueryCache built on first use, and each call opens
 * and closes its own connection.
 */
package com.garvozo.eam.gateway.module.controller.agentstatus;

import com.garvozo.eam.events.EventLevel;
import com.garvozo.eam.gateway.events.EventInstance;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.ControllerSettings;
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

/**
 * Manager class responsible for handling the storage and retrieval of events concerning agents.
 */
public class AgentEventManager
{

	/**
	 * Minimum gap between table verification attempts: after an attempt at time T, the next one
	 * can run only after T + 60000 ms.
	 */
	private static final long RETRY_FREQUENCE = 60000; // in ms
	
    public static final String TABLE_NAME    = "agent_events";
    public static final String COL_ID          = "id";
    
    public static final String COL_AGENT_NAME     = "agent_name";
    public static final String COL_AGENT_ROLE     = "agent_role";
    public static final String COL_EVENT_TIME     = "event_time";
    public static final String COL_EVENT_CATEGORY = "event_category";
    public static final String COL_EVENT_TYPE     = "event_type";
    public static final String COL_EVENT_SOURCE   = "event_source";
    public static final String COL_EVENT_LEVEL = "event_level";
    public static final String COL_EVENT_LEVEL_INT = "event_level_int";
    public static final String COL_MESSAGE = "message";
		
    /**
     * The first format argument is the literal "%s", so the result keeps a placeholder that
     * insertNewRecord fills with the table name. The $-wrapped column names pass through
     * QueryCache before the statement runs. These nine columns must stay in the same order as the
     * nine values given to runPrepUpdate.
     */
    private static final String INSERT_EVT_RECORD = String.format(
            "INSERT INTO %s($%s$,$%s$,$%s$,$%s$,$%s$,$%s$,$%s$,$%s$,$%s$) VALUES (?,?,?,?,?,?,?,?,?)",
            "%s", COL_AGENT_NAME, COL_AGENT_ROLE, COL_EVENT_TIME, COL_EVENT_CATEGORY, COL_EVENT_TYPE, COL_EVENT_SOURCE, 
            COL_EVENT_LEVEL, COL_EVENT_LEVEL_INT, COL_MESSAGE
        );
    
    
	/**
	 * Built on first use from the datasource translator's column quote character. It is set back
	 * to null when the datasource or table changes, so the next statement builds a new one.
	 */
	protected QueryCache qc;
	
	private ControllerHook hook;
	private LoggerEx logger;
	
	/**
	 * Volatile because updateSettings clears it under the lock while inserts read it without one;
	 * false makes the next insert verify the table first.
	 */
	private volatile boolean initialized = false;
	
	/** Timestamp of the last attempt to verify the table's existence. */
	private long lastInitTry = 0;
	
	/**
	 * The name of the table used to store events.
	 */
	private String tableName;
	
	/**
	 * When null, no event is stored and table verification is never attempted.
	 */
	private String datasourceName;
	
	public AgentEventManager(ControllerHook hook) {
		this.hook = hook;
		logger = LoggerEx.newBuilder().build("EAM.Status.AgentEventRecorder");
		
		ControllerSettings cSettings = hook.getControllerSettings();
		// A missing settings object or a missing event table name falls back to TABLE_NAME.
		tableName = StringUtils.defaultString(cSettings == null ? null : cSettings.getEventTableName(), TABLE_NAME);
		datasourceName = cSettings == null ? null : cSettings.getDatasource();
	}
	
	public void updateSettings(ControllerSettings resource) {
		// Table names are compared case-insensitively, so a change of case alone keeps the current
		// table, QueryCache and initialized state.
		if(!StringUtils.equalsIgnoreCase(tableName, StringUtils.defaultString(resource.getEventTableName(), TABLE_NAME)) ||
				!	StringUtils.equalsIgnoreCase(datasourceName, resource.getDatasource())) {
			synchronized(this) {
				tableName = StringUtils.defaultString(resource.getEventTableName(), TABLE_NAME);
				datasourceName = resource.getDatasource();
				qc = null;

				// lastInitTry is left as it is, so re-verification after a settings change waits
				// until RETRY_FREQUENCE has passed since the previous attempt.
				initialized = false;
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
	 * Callers must make sure datasourceName is set, because getConnection returns null otherwise;
	 * maybeTryInitialize checks this first. The connection is closed whether verifyAndUpdate
	 * succeeds or throws.
	 */
	protected void verifyTable() throws Exception {
		SRConnection conn = getConnection();
		try {
			DBTableSchema schema = new DBTableSchema(tableName, conn.getParentDatasource().getTranslator());
	
			// The id column is auto-increment and primary key, which is why the insert statement
			// lists every column except this one.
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
			
			schema.verifyAndUpdate(conn);
		}
		finally {
			DBUtilities.close(conn);
		}
	}

	protected boolean maybeTryInitialize() {
		// A lastInitTry of 0 means no attempt has been made yet, so the first call always tries
		// when a datasource is set.
		if(datasourceName != null && (lastInitTry == 0 || System.currentTimeMillis() - lastInitTry > RETRY_FREQUENCE)) {
			logger.debugf("Attempting to verify event record table.");
			
			try {
				// Recorded before verifying, so a failed attempt also starts the 60-second wait
				// and inserts during an outage do not each hit the database.
				lastInitTry = System.currentTimeMillis();
				
				// Verify tables exist
				verifyTable();
				
				logger.infof("%s event record table successfully verified.", "EAM");
				initialized = true;
				return true;
			} catch (Exception e) {
				logger.error(String.format("Error while verifying table %s", tableName), e);
				return false;
			}
		} else {
			logger.tracef("Event record table will not be verified, time limit has not been surpassed, or db "
					+ "connection is not specified.");
			return false;
		}
	}
	
	public void startup() {
		// Try to initialize the table if there is a datasource specified
		maybeTryInitialize();
	}
	
	private SRConnection getConnection() throws Exception {
		// Returns null when no datasource is configured, and each caller checks for that case.
		return datasourceName == null ? null : context().getDatasourceManager().getConnection(datasourceName);
	}
	
	public void updateEvent(ServerId source, EventInstance event) {
		// After the trial expires, events are dropped with only a debug log.
		if(hook.isTrialExpired()) {
			logger.debugf("Event not logged: trial is expired. Agent: %s, Event: %s", source.toDescriptiveString(), event.toString());
			return;
		}
		
		insertNewRecord(source, event.getTimeStamp(), event.getEventId().getCategory(), event.getEventId().getType(), event.getEventSource(), event.getLevel(), event.getData());
	}
	
	private void insertNewRecord(ServerId agentId, Date eventTime, String eventCategory, String eventType, 
			String eventSource, EventLevel eventLevel, String msg) {
		// An empty datasource name counts as unset here, although maybeTryInitialize checks only
		// for null.
		if(datasourceName != null && !datasourceName.isEmpty()) {
			logger.tracef("Inserting event for agent '%s'. Target table: '%s'. Event: [category=%s, type=%s, level=%s, t_stamp=%s, message=%s]", agentId, tableName, eventCategory, eventType, eventLevel, eventTime, msg);
			SRConnection connection = null;
				
			try {
				// If it failed to initate the first time, we can assume the table has not been created
				if(!initialized && !maybeTryInitialize()) {
					logger.debugf("Could not insert agent event record for agent '%s'. Agent event table is not initialized. Event: [category=%s, type=%s, source=%s, level=%s]", agentId.toDescriptiveString(), eventCategory, eventType, eventSource, eventLevel);
					return;
				}
				
				connection = getConnection();
	
				if(connection == null) {
					throw new Exception("Database connection is not defined for EAM event storage.");
				}
				
				if(qc == null) {
					qc = new QueryCache(connection.getParentDatasource().getTranslator().getColumnQuoteChar());
				}
				
				// The table name is formatted into the template before QueryCache sees it. Because
				// qc is cleared when the table changes, each QueryCache instance serves the key
				// "ins" for one table.
				String query = qc.getQuery("ins", String.format(INSERT_EVT_RECORD, tableName));
				
				// Role and level are stored by enum name. The level is also stored as its ordinal,
				// so queryEvents can filter it with a numeric comparison.
				connection.runPrepUpdate(query, agentId.getServerName(), agentId.getRole().name(), eventTime,
						eventCategory, eventType, eventSource, eventLevel.name(), eventLevel.ordinal(), msg);
			} catch(Exception e) {
				logger.error(String.format("Could not insert agent event record for agent '%s'. Event: [category=%s, type=%s, source=%s, level=%s]", agentId.toDescriptiveString(), eventCategory, eventType, eventSource, eventLevel), e);
			} finally {
				DBUtilities.close(connection);
			}
		} else {
			logger.tracef("Database connection not defined for EAM event manager, won't store event for agent '%s'. Target table: '%s'. Event: [category=%s, type=%s, level=%s, t_stamp=%s, message=%s]", agentId, tableName, eventCategory, eventType, eventLevel, eventTime, msg);
		}
	}
	
	/**
	 * Runs a query to fetch historical event data.
	 * @param agents the agents to look up history for; if null, query all agents
	 * @param startTime beginning of the time window to query
	 * @param endTime end of the time window to query (non-inclusive)
	 * @param limit maximum number of records to retrieve
	 * @param eventLevel the lowest level of events to include in the query results
	 * @return A Dataset with resultset data, if any. Ordered by {@link AgentEventManager#COL_EVENT_TIME} descending.
	 * @throws Exception if any issues arise running the query
	 */

	public Dataset queryEvents(final @Nullable List<Agent> agents, Date startTime, Date endTime, int limit, int eventLevel) throws Exception {
		SRConnection conn  = null;
		Dataset ret = null;
		long start = System.currentTimeMillis();

		try {
			// The time window is half-open: a row whose event_time equals startTime matches, and
			// one that equals endTime does not.
			StringBuilder agentClause = new StringBuilder(String.format("$%s$>=? and $%s$<?",COL_EVENT_TIME, COL_EVENT_TIME));
			// Parameters are added in the same order as their ? markers are appended to the
			// clause.
			List<Object> params = new ArrayList<>();
			params.add(startTime);
			params.add(endTime);

			// For example, two agents give "and (($agent_name$ = ? and $agent_role$ = ?)
			// OR($agent_name$ = ? and $agent_role$ = ?) OR 1=0)" with the parameters start, end,
			// name1, role1, name2, role2. A null list adds no clause and matches every agent.
			if (agents != null) {
				agentClause.append(" and (");
				for (Agent a : agents) {
					ServerId id = a.getServerId();
					agentClause.append(String.format("($%s$ = ? and $%s$ = ?) OR", COL_AGENT_NAME, COL_AGENT_ROLE));
					params.add(id.getServerName());
					params.add(id.getRole().name());
				}

				// The last OR joins a false term, so an empty agent list matches no rows
				agentClause.append(" 1=0)");
			}

			// An eventLevel of 0 or below turns off level filtering. Otherwise it is compared with
			// the stored ordinal, so 2 keeps rows whose level ordinal is 2 or more.
			if (eventLevel > 0) {
				agentClause.append(" and $").append(COL_EVENT_LEVEL_INT).append("$>=?");
				params.add(eventLevel);
			}

			conn = getConnection();
			// Queries skip the initialized check and throw instead of logging, so an unset
			// datasource or a failing query reaches the caller.
			if (conn == null) {
				throw new Exception("Database connection is not defined for EAM event storage.");
			}

			String rawquery = String.format("SELECT * FROM %s WHERE %s ORDER BY $%s$ DESC", tableName, agentClause,
			                                COL_EVENT_TIME);

			if (qc == null) {
				qc = new QueryCache(conn.getParentDatasource().getTranslator().getColumnQuoteChar());
			}

			String query = qc.getQuery(null, rawquery);

			Object[] paramObjs = params.toArray();

			// A limit of 0 or below returns every matching row.
			if (limit > 0) {
				ret = conn.runPrepLimitQuery(query, limit, paramObjs);
			} else {
				ret = conn.runPrepQuery(query, paramObjs);
			}
		} finally {
			DBUtilities.close(conn);
		}

		// The timing log is written only when the query call returned a Dataset.
		if (ret != null) {
			logger.debugf("[QUERY] Agent history query finished in %s with %d results", FormatUtil.formatDurationSince(start), ret.getRowCount());
		}

		return ret;
	}
}
