/*
 * Holds one reading of a metric, with an optional entity id and the time the object was built. It
 * also carries a threshold level that stays null until set. WellKnownMetricValue stores only the
 * metric id and looks the metric up in WellKnownAgentMetrics on each getMetric call.
 * CustomMetricValue keeps the full AgentMetric object.
 */
package com.garvozo.eam.gateway.metrics;

import com.garvozo.eam.events.EventLevel;

import java.io.Serializable;
import java.util.Date;

public abstract class MetricValue implements Serializable {
	Object value;
	Date timestamp;
	String entityId;
	EventLevel thresholdEventLevel;
	
	public abstract AgentMetric getMetric();
	
	public MetricValue(String entityId, Object value) {
		this.value = value;
		this.entityId = entityId;
		timestamp = new Date();
	}
	
	public String getEntityId() {
		return entityId;
	}
	
	public Object getValue() {
		return value;
	}
	
	public Date getTimestamp() {
		return timestamp;
	}
	
	public void setThresholdEventLevel(EventLevel level) {
		this.thresholdEventLevel = level;
	}
	
	public EventLevel getThresholdEventLevel() {
		return thresholdEventLevel;
	}
	
	public String toString() {
		// For metric cpu, entity "core0" and value 12.5 this gives "cpu[core0]=12.5". With a null
		// entity it gives "cpu=12.5".
		return String.format("%s%s=%s", getMetric().getId(), entityId == null ? "" : '['+entityId+']', value);
	}
	
	
	public static class WellKnownMetricValue extends MetricValue {
		String id;
		
		public WellKnownMetricValue(AgentMetric metric, Object value) {
			this(metric, null, value);
		}
		
		public WellKnownMetricValue(AgentMetric metric, String entityId, Object value) {
			super(entityId, value);
			this.id = metric.getId();
		}
		
		@Override
		public AgentMetric getMetric() {
			// This returns null if the stored id is not in the registry.
			return WellKnownAgentMetrics.getMetric(id);
		}
		
	}
	
	
	public static class CustomMetricValue extends MetricValue {
		AgentMetric metric;
		
		public CustomMetricValue(AgentMetric metric, Object value) {
			this(metric, null, value);
		}

		public CustomMetricValue(AgentMetric metric, String entityId, Object value) {
			super(entityId, value);
			this.metric = metric;
		}
		
		@Override
		public AgentMetric getMetric() {
			return metric;
		}
		
	}
	
	
}
