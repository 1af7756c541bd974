package com.garvozo.eam.gateway.metrics;

import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.LogManager;

/**
 * Provides built in support for the well known metrics, so they can be serialized as enumerators rather than entire
 * objects.
 * This is the list of metrics that were known of at the time this class was compiled. Agents can still support
 * non-well-known metrics, but these wouldn't be able to benefit from enumerator serialization, which means more data
 * sent over the wire.
 * 
 *
 */
public class WellKnownAgentMetrics {
	public static final String CAT_SYSTEM = "System";
	public static final String CAT_DB = "Database";
	public static final String CAT_LOGGING = "Logging";
	public static final String CAT_CLIENTSESSIONS = "Sessions";
	
	public static final AgentMetric CPU_USAGE = new AgentMetric("cpu", "CPU Usage", CAT_SYSTEM, DataTypeClass.Float);
	public static final AgentMetric MEM_USAGE = new AgentMetric("mem", "Memory Usage", CAT_SYSTEM, DataTypeClass.Float);
	
	public static final AgentMetric DB_ACTIVEQUERIES = new AgentMetric("db_activequeries", "Active Queries", CAT_DB, DataTypeClass.Integer);
	public static final AgentMetric DB_ACTIVECONNECTIONS = new AgentMetric("db_activeconnections", "Active Connections", CAT_DB, DataTypeClass.Integer);
	public static final AgentMetric DB_AVGDURATION = new AgentMetric("db_avgduration", "Active Query Duration", CAT_DB, DataTypeClass.Integer);
	public static final AgentMetric DB_AVGTHROUGHPUT = new AgentMetric("db_avgthroughput", "Average Throughput Per Sec", CAT_DB, DataTypeClass.Integer);

	public static final AgentMetric LOG_ERRORSPERHOUR = new AgentMetric("log_errhour", "Errors Per Hour", CAT_LOGGING, DataTypeClass.Integer);
	public static final AgentMetric LOG_ERRORSPERMIN= new AgentMetric("log_errmin", "Errors Per Minute", CAT_LOGGING, DataTypeClass.Integer);
	
	public static final AgentMetric CLIENT_COUNT = new AgentMetric("client_count", "Clients", CAT_CLIENTSESSIONS, DataTypeClass.Integer);
	public static final AgentMetric DESIGNER_COUNT = new AgentMetric("designer_count", "Designers", CAT_CLIENTSESSIONS, DataTypeClass.Integer);
	public static final AgentMetric PERSPECTIVE_SESSIONS = new AgentMetric("perspective_sessions", "Perspective Sessions", CAT_CLIENTSESSIONS, DataTypeClass.Integer);

	/**
	 * This must be declared before the static block below, or the block would put into a null map.
	 * Entries are keyed by metric id, so two constants with the same id would leave only one
	 * entry.
	 */
	private static Map<String, AgentMetric> wellknownMetrics = new HashMap<>();

	/*
	 * Add each of the above-defined metrics to the cache. 
	 */
	static {
		// getFields returns only public fields, so a metric constant must be public static to be
		// registered. The category strings are skipped because their type is not AgentMetric.
		Field[] fields = WellKnownAgentMetrics.class.getFields();

		if(fields != null) {
			try {
				for(Field f : fields) {
					if(Modifier.isStatic(f.getModifiers()) && AgentMetric.class.isAssignableFrom(f.getType())) {
						// Static initializers run in textual order, so every constant above is
						// already set when this reads it with f.get(null).
						AgentMetric m = (AgentMetric)f.get(null);
						wellknownMetrics.put(m.getId(), m);
					}
				}
			} catch(IllegalArgumentException e) {
				LogManager.getLogger(WellKnownAgentMetrics.class).fatal("Error retrieving static member variables.", e);
			} catch(IllegalAccessException e) {
				LogManager.getLogger(WellKnownAgentMetrics.class).fatal("Error retrieving static member variables.", e);
			}
		}
	}
	
	/**
	 * containsValue uses AgentMetric.equals, which is not overridden, so only the constant
	 * instances count. A deserialized or newly built metric with the same id is not well-known.
	 * The check scans every entry.
	 */
	public static boolean isWellKnown(AgentMetric m) {
		return wellknownMetrics.containsValue(m);
	}
	
	/**
	 * Returns null for an id that is not in the table.
	 */
	public static AgentMetric getMetric(String id) {
		return wellknownMetrics.get(id);
	}

}
