/*
 * Builds an agent metrics report and an agent system-info object and turns each into its protobuf
 * message. Each message is serialized to bytes, parsed back and rebuilt with the same serializer.
 * The assertions show which fields survive the wire form: event ids, sources, levels, data and
 * millisecond timestamps; metric values with their full metric definitions; licence keys, projects
 * and module versions.
 */
package com.garvozo.eam.gateway.protoserializers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garvozo.eam.events.EventLevel;
import com.garvozo.eam.gateway.events.EventId;
import com.garvozo.eam.gateway.events.EventInstance;
import com.garvozo.eam.gateway.metrics.AgentMetric;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.MetricValue;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentProjectDetail;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentSystemInfo;
import com.garvozo.eam.protocolbuffers.AgentMetricsReportProto.AgentMetricsReportPB;
import com.garvozo.eam.protocolbuffers.AgentSystemInfoProto.AgentSystemInfoPB;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.metro.api.ServerId;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The agent's reports cross the gateway network as the bytes of their protobuf messages. */
class AgentPayloadSerializersTest {

    @Test
    void metricsReportKeepsItsEventsAndValues() throws Exception {
        AgentMetricsReport report = new AgentMetricsReport();
        // A well-known metric event with no source or data; both read back as null in the first
        // expected string.
        report.addEvent(new EventInstance(WellKnownAgentMetrics.CPU_USAGE.getEventId(), EventLevel.ERROR)
            .setTimeStamp(new Date(1_700_000_000_000L)));
        report.addEvent(new EventInstance(new EventId("task", "completed"), "Nightly backup", EventLevel.WARNING, "1 of 3 failed")
            .setTimeStamp(new Date(1_700_000_060_000L)));
        report.addValue(WellKnownAgentMetrics.CPU_USAGE, 42.5);
        // A metric that is not one of the well-known ones, with entity id q1 besides its value.
        report.addValue(new AgentMetric("queue_depth", "Queue Depth", "Custom", DataTypeClass.Integer), "q1", 17);

        AgentMetricsReportSerializer serializer = new AgentMetricsReportSerializer();
        // Going through toByteArray and parseFrom tests the byte form, not only the in-memory
        // message.
        AgentMetricsReport back = serializer.fromProtobufMessage(
            AgentMetricsReportPB.parseFrom(serializer.toProtobufMessage(report).toByteArray()));

        // Each event is flattened to category/type, source, level, data and epoch milliseconds.
        // The two events come back in the order they were added.
        assertEquals(List.of("metric/cpu null ERROR null 1700000000000",
                "task/completed Nightly backup WARNING 1 of 3 failed 1700000060000"),
            back.getEvents().stream().map(e -> "%s/%s %s %s %s %d".formatted(e.getEventId().getCategory(),
                e.getEventId().getType(), e.getEventSource(), e.getLevel(), e.getData(), e.getTimeStamp().getTime())).toList());

        MetricValue cpu = back.getValues().get(0);
        // The well-known metric is restored as a WellKnownMetricValue that refers to the very same
        // CPU_USAGE instance, not to an equal copy.
        assertInstanceOf(MetricValue.WellKnownMetricValue.class, cpu);
        assertSame(WellKnownAgentMetrics.CPU_USAGE, cpu.getMetric());
        assertEquals(42.5, cpu.getValue());
        MetricValue custom = back.getValues().get(1);
        // The custom metric keeps its id, display name, category and Integer type, along with
        // entity q1 and value 17.
        assertEquals("queue_depth Queue Depth Custom Integer q1 17", "%s %s %s %s %s %s".formatted(custom.getMetric().getId(),
            custom.getMetric().getDisplayName(), custom.getMetric().getCategory(), custom.getMetric().getType(),
            custom.getEntityId(), custom.getValue()));
    }

    @Test
    void systemInfoOfALeasedOnlyAgentKeepsProjectsModulesAndKeys() throws Exception {
        AgentSystemInfo info = new AgentSystemInfo();
        info.setServerId(new ServerId("agent1", ServerId.Role.Master));
        info.setVersion(new Version(8, 3, 1, 2024, 0, 0, false, false));
        info.setBrowserUrl("http://127.0.0.1:8088");
        info.setPlatformEdition("standard");
        // There is no cloud key and no licence key, only a leased key, so the agent is
        // leased-only.
        info.setCloudPlatformKey(null);
        info.setLicenseKey(null);
        info.setLeasedLicenseKeys(Set.of("LEASE-1"));
        info.setSupplementalHardwareLicenseKeys(Set.of("HW-2", "HW-3"));
        info.setProjectDetails(List.of(new AgentProjectDetail("hmi", "Plant HMI")));
        info.setModuleVersions(Map.of("Perspective", "2.3.1"));

        AgentSystemInfoSerializer serializer = new AgentSystemInfoSerializer();
        AgentSystemInfo back = serializer.fromProtobufMessage(
            AgentSystemInfoPB.parseFrom(serializer.toProtobufMessage(info).toByteArray()));

        // The null licence key stays null across the trip, and isLeasedLicenseOnly still holds.
        assertNull(back.getLicenseKey());
        assertTrue(back.isLeasedLicenseOnly());
        // These are compared as a set and a map, so order plays no part.
        assertEquals(Set.of("HW-2", "HW-3"), back.getSupplementalHardwareLicenseKeys());
        assertEquals(Map.of("Perspective", "2.3.1"), back.getModuleVersions());
        assertEquals("hmi Plant HMI", back.getProjectDetails().get(0).getProjectName() + " "
            + back.getProjectDetails().get(0).getProjectTitle());
    }
}
