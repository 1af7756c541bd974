/*
 * Collects metric values and events into one serializable report. The getters return the live
 * lists, so callers read and change the report's contents directly.
 */
package com.garvozo.eam.gateway.metrics;

import com.garvozo.eam.gateway.events.EventInstance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A report of metric data sent from the agent to the controller machine. 
 * 
 *
 */
public class AgentMetricsReport implements Serializable {

	List<MetricValue> values = new ArrayList<>();
	List<EventInstance> events = new ArrayList<>();


	public AgentMetricsReport() { }
	
	public List<MetricValue> getValues() {
		return values;
	}

	public List<EventInstance> getEvents() {
		return events;
	}
	
	public void addValue(AgentMetric metric, String entityId, Object value) {
		// isWellKnown matches by identity because AgentMetric does not override equals. Only the
		// WellKnownAgentMetrics constants get a WellKnownMetricValue, while new AgentMetric("cpu")
		// becomes a CustomMetricValue.
		MetricValue v = WellKnownAgentMetrics.isWellKnown(metric) ? 
				new MetricValue.WellKnownMetricValue(metric, entityId, value) : new MetricValue.CustomMetricValue(metric, entityId, value);
		values.add(v);
	}
	
	public void addValue(AgentMetric metric, Object value) {
		addValue(metric, null, value);
	}
	
	public void addEvent(EventInstance event) {
		events.add(event);
	}

	@Override
	public String toString() {
		return String.format("values=[%s], events=[%s]", values.toString(), events.toString());
	}
	
	
	
}
