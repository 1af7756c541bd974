/*
 * Base for agent statuses. Each poll adds a metric value to an AgentMetricsReport and compares
 * that value with a warning and an error threshold. When the level for that entity changes, it
 * adds events to the same report. Levels are remembered per entity id, so update must see
 * successive values of the same entity to detect a transition. Subclasses set thresholds in their
 * constructors and call update from their own poll methods.
 */
package com.garvozo.eam.gateway.module.agent.events;

import com.garvozo.eam.events.EventLevel;
import com.garvozo.eam.gateway.events.EventInstance;
import com.garvozo.eam.gateway.metrics.AgentMetric;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractAgentStatus implements AgentStatus {

    protected GatewayContext context;

    /**
     * A value above warningThreshold and at or below errorThreshold counts as WARNING, and a value
     * above errorThreshold counts as ERROR. Both thresholds are 0 until setThresholds is called.
     */
    private int warningThreshold;
    private int errorThreshold;

    /**
     * The current level of each entityId passed to update (null for the metric as a whole).
     */
    private final Map<String, EventLevel> levels = new HashMap<>();

    /**
     * Its event id tags every event this status sends, including events raised by update calls
     * made for another metric.
     */
    private AgentMetric metric;

    public AbstractAgentStatus(GatewayContext context, AgentMetric metric) {
        this.context = context;
        this.metric = metric;
    }

    @Override
    public void setThresholds(int warningThreshold, int errorThreshold) {
        this.warningThreshold = warningThreshold;
        this.errorThreshold = errorThreshold;
    }

    /**
     * Adds this status's current value to the report. Statuses polled another way (per
     * datasource) leave it as is.
     */
    void poll(AgentMetricsReport report) {
    }

    protected void update(AgentMetricsReport report, String entityId, int value) {
        update(report, this.metric, entityId, value);
    }

    /**
     * Worked trace with warning 70 and error 90: from NORMAL, a value of 95 adds a WARNING event
     * and then an ERROR event. A following 80 lowers the level to WARNING with no event, and a
     * later 50 adds a NORMAL event. A value of exactly 90 stays in the warning band.
     */
    protected void update(AgentMetricsReport report, AgentMetric metric, String entityId, int value) {
        report.addValue(metric, entityId, TypeUtilities.coerce(value, metric.getType().getJavaType()));
        // An entity seen for the first time counts as NORMAL, so a first value in the normal band
        // adds no event.
        EventLevel currentStatus = levels.getOrDefault(entityId, EventLevel.NORMAL);

        if (value > this.errorThreshold) {
            if (currentStatus != EventLevel.ERROR) {
                // A jump straight from NORMAL to ERROR adds a WARNING event and then the ERROR
                // event.
                if (currentStatus == EventLevel.NORMAL) {
                    sendEvent(report, entityId, EventLevel.WARNING);
                }
                sendEvent(report, entityId, EventLevel.ERROR);
                currentStatus = EventLevel.ERROR;
            }
        } else if (value > this.warningThreshold && value <= this.errorThreshold) {
            if (currentStatus == EventLevel.NORMAL) {
                sendEvent(report, entityId, EventLevel.WARNING);
            }
            // This branch is also reached from ERROR, where the level falls to WARNING without an
            // event.
            currentStatus = EventLevel.WARNING;
        } else if (value <= this.warningThreshold) {
            if (currentStatus != EventLevel.NORMAL) {
                sendEvent(report, entityId, EventLevel.NORMAL);
                currentStatus = EventLevel.NORMAL;
            }
        }
        // The level is stored even when unchanged, which also records an entity seen for the first
        // time.
        levels.put(entityId, currentStatus);
    }

    public void sendEvent(AgentMetricsReport report, String source, EventLevel eventLevel) {
        sendEvent(report, source, eventLevel, null);
    }

    /**
     * The source is the entity id passed to update, which is null for gateway-wide values.
     */
    public void sendEvent(AgentMetricsReport report, String source, EventLevel eventLevel, String data) {
        report.addEvent(new EventInstance(metric.getEventId(), source, eventLevel, data));
    }

}
