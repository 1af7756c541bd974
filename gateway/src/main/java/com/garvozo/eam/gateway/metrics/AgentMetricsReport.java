package com.garvozo.eam.gateway.metrics;

import com.garvozo.eam.gateway.events.EventInstance;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A message payload that communicates metric values and system events from the agents to the controller.
 *
 */
public class AgentMetricsReport implements Serializable {

    List<MetricValue> values;
    List<EventInstance> events;

    public AgentMetricsReport() {
        this.values = new ArrayList<>();
        this.events = new ArrayList<>();
    }

    /**
     * Returns the live list, not a copy, so changes made by callers change the report itself.
     */
    public List<MetricValue> getValues() {
        return values;
    }

    public List<EventInstance> getEvents() {
        return events;
    }

    public void addValue(AgentMetric metric, String entityId, Object value) {

        // Each value is classed as well-known or custom when it is added, based on the metric
        // alone.
        MetricValue uv = WellKnownAgentMetrics.isWellKnown(metric)
            ? new MetricValue.WellKnownMetricValue(metric, entityId, value)
            : new MetricValue.CustomMetricValue(metric, entityId, value);

        values.add(uv);
    }

    /**
     * Convenience for adding a value without an associated entity id.
     *
     * @param metric the metric the value is associated with
     * @param value the value
     */
    public void addValue(AgentMetric metric, Object value) {
        // The entity id is passed as null, so the value applies to the metric as a whole.
        addValue(metric, null, value);
    }

    public void addEvent(EventInstance event) {
        events.add(event);
    }

    @Override
    public String toString() {
        return String.format("values=[%s], events=[%s]", values, events);
    }

}
