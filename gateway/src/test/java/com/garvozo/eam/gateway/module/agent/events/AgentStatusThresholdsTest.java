/*
 * Polls a DbConnectionUtilizationAgentStatus over two in-memory H2 datasources once per cycle,
 * collecting events into a fresh report each time. Holding the busy datasource's single connection
 * drives it to full use. The test checks that the status reports a datasource only when its level
 * changes, and that it keeps that level separately for each datasource from one cycle to the next.
 */
package com.garvozo.eam.gateway.module.agent.events;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.ignition.gateway.datasource.DBTranslator;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Threshold events as AgentStatusMonitor collects them: one report per cycle, the utilization polled per datasource. */
class AgentStatusThresholdsTest {

    /**
     * One status object serves every cycle, so the level it last reported for each datasource
     * carries over; 80 and 90 are the warning and error thresholds.
     */
    private final DbConnectionUtilizationAgentStatus status = new DbConnectionUtilizationAgentStatus(null, 80, 90);
    /**
     * Its limit of 1 connection, against 10 for idle, means one held connection is 1 of 1 in use,
     * or 100%.
     */
    private final Datasource busy = new Datasource("busy", "jdbc:h2:mem:busy", "sa", "", 1, new DBTranslator("\""));
    private final Datasource idle = new Datasource("idle", "jdbc:h2:mem:idle", "sa", "", 10, new DBTranslator("\""));

    /**
     * Each cycle is one new report, polled for busy and then for idle, and flattened to "source
     * level" strings in event order.
     */
    private List<String> cycle() {
        AgentMetricsReport report = new AgentMetricsReport();
        status.poll(report, busy);
        status.poll(report, idle);
        return report.getEvents().stream().map(e -> e.getEventSource() + " " + e.getLevel()).toList();
    }

    @Test
    void eachDatasourceRaisesAndClearsItsOwnLevelOnce() throws Exception {
        try (SRConnection held = busy.getConnection()) {
            // 100% jumps past both thresholds and ends on the level it is at
            assertEquals(List.of("busy WARNING", "busy ERROR"), cycle());
            // Still held, so busy stays at ERROR and nothing new is reported.
            assertEquals(List.of(), cycle());
        }
        // Once the connection is released busy falls back and reports NORMAL once; idle never left
        // normal, so it never appears.
        assertEquals(List.of("busy NORMAL"), cycle());
    }
}
