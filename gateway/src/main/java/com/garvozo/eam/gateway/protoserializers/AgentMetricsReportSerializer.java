/*
 * Converts an AgentMetricsReport, made of event instances and metric values, to its protobuf
 * message and back. Each direction walks the events first and then the metric values, building one
 * entry per item. Values of any type go through a shared AnyObjectSerializer. Metric definitions
 * travel either as a bare id for well-known metrics or as a full embedded definition for custom
 * ones.
 */
package com.garvozo.eam.gateway.protoserializers;

import com.google.protobuf.Message;
import com.garvozo.eam.events.EventLevel;
import com.garvozo.eam.gateway.events.EventId;
import com.garvozo.eam.gateway.events.EventInstance;
import com.garvozo.eam.gateway.metrics.AgentMetric;
import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.metrics.MetricValue;
import com.garvozo.eam.gateway.metrics.WellKnownAgentMetrics;
import com.garvozo.eam.protocolbuffers.AgentMetricsReportProto.AgentMetricPB;
import com.garvozo.eam.protocolbuffers.AgentMetricsReportProto.AgentMetricsReportPB;
import com.garvozo.eam.protocolbuffers.AgentMetricsReportProto.EventIdPB;
import com.garvozo.eam.protocolbuffers.AgentMetricsReportProto.EventInstancePB;
import com.garvozo.eam.protocolbuffers.AgentMetricsReportProto.MetricValuePB;
import com.garvozo.ignition.common.model.exception.ProtobufDeserializationException;
import com.garvozo.ignition.common.model.exception.ProtobufSerializationException;
import com.garvozo.ignition.common.protocolbuffers.AnyObjectProto.AnyObjectPB;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.metro.api.ProtobufSerializable;
import com.garvozo.metro.impl.protoserializers.AnyObjectSerializer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AgentMetricsReportSerializer implements ProtobufSerializable<AgentMetricsReport, AgentMetricsReportPB> {

    /**
     * Reused for every metric value in both directions; turns an arbitrary value object into an
     * AnyObjectPB and back.
     */
    private final AnyObjectSerializer objectSerializer = new AnyObjectSerializer();

    @Override
    public AgentMetricsReportPB getProtoMsgInstance() {
        return AgentMetricsReportPB.getDefaultInstance();
    }

    @Override
    public AgentMetricsReportPB toProtobufMessage(AgentMetricsReport report) throws ProtobufSerializationException {

        AgentMetricsReportPB.Builder builder = AgentMetricsReportPB.newBuilder();

        List<EventInstancePB> pbEvents = new ArrayList<>(report.getEvents().size());

        for (EventInstance event : report.getEvents()) {
            EventId eventId = event.getEventId();
            EventIdPB eventIdPB = EventIdPB.newBuilder().setCategory(eventId.getCategory()).setType(eventId.getType()).build();
            // The timestamp goes as epoch milliseconds and the level as its enum ordinal, which
            // the reader maps back with EventLevel.fromInt, so the ordinals and fromInt must stay
            // in step.
            EventInstancePB.Builder eventPBBuilder = EventInstancePB.newBuilder().setEventId(eventIdPB).setTimestamp(event.getTimeStamp().getTime())
                    .setLevelValue(event.getLevel().ordinal());

            // Optional fields are set only when present because protobuf builder setters reject
            // null; the reader checks hasEventSource and hasData to restore the nulls.
            if (event.getEventSource() != null) {
                eventPBBuilder.setEventSource(event.getEventSource());
            }
            if (event.getData() != null) {
                eventPBBuilder.setData(event.getData());
            }
            pbEvents.add(eventPBBuilder.build());
        }

        builder.addAllEventInstances(pbEvents);

        List<MetricValuePB> pbMetricValues = new ArrayList<>(report.getValues().size());

        for (MetricValue metricValue : report.getValues()) {
            MetricValuePB.Builder metricValBuilder = MetricValuePB.newBuilder();

            if (metricValue.getEntityId() != null) {
                metricValBuilder.setEntityId(metricValue.getEntityId());
            }

            AgentMetric metric = metricValue.getMetric();
            // A well-known metric is sent as its id alone, which the reader resolves through
            // WellKnownAgentMetrics.getMetric; any other metric embeds id, display name, category
            // and the data type's ordinal.
            if (metricValue instanceof MetricValue.WellKnownMetricValue wmv) {
                metricValBuilder.setId(wmv.getMetric().getId());
            } else {
                AgentMetricPB customMetricPB = AgentMetricPB.newBuilder().setId(metric.getId()).setDisplayName(metric.getDisplayName())
                        .setCategory(metric.getCategory()).setDataTypeClassValue(metric.getType().ordinal()).build();
                metricValBuilder.setMetric(customMetricPB);
            }

            Object value = metricValue.getValue();
            // A null value leaves the value field unset, which the reader sees as hasValue false
            // and turns back into null.
            if (value != null) {
                AnyObjectPB objPb = objectSerializer.toProtobufMessage(value);
                metricValBuilder.setValue(objPb);
            }

            pbMetricValues.add(metricValBuilder.build());
        }

        builder.addAllMetrics(pbMetricValues);

        return builder.build();
    }

    @Override
    public AgentMetricsReport fromProtobufMessage(Message theMessage) throws ProtobufDeserializationException {

        // The message must be an AgentMetricsReportPB; any other type fails this cast with
        // ClassCastException.
        AgentMetricsReportPB pb = (AgentMetricsReportPB) theMessage;
        AgentMetricsReport report = new AgentMetricsReport();

        for (EventInstancePB eventPB : pb.getEventInstancesList()) {
            EventIdPB eventIdPB = eventPB.getEventId();
            EventId eventId = new EventId(eventIdPB.getCategory(), eventIdPB.getType());
            EventLevel eventLevel = EventLevel.fromInt(eventPB.getLevelValue());
            String eventSource = eventPB.hasEventSource() ? eventPB.getEventSource() : null;
            String eventData = eventPB.hasData() ? eventPB.getData() : null;
            EventInstance event = new EventInstance(eventId, eventSource, eventLevel, eventData)
                    .setTimeStamp(new Date(eventPB.getTimestamp()));
            report.addEvent(event);
        }

        for (MetricValuePB metricValuePB : pb.getMetricsList()) {
            // Read without a presence check, so an entity id that was null when written comes back
            // as the field's default value rather than null.
            String entityId = metricValuePB.getEntityId();

            Object value = null;
            if (metricValuePB.hasValue()) {
                AnyObjectPB objectPB = metricValuePB.getValue();
                value = objectSerializer.fromProtobufMessage(objectPB);
            }

            AgentMetric metric;
            // Presence of the id field picks the well-known lookup; otherwise the embedded
            // definition is rebuilt, with its stored type number mapped through
            // DataTypeClass.getTypeForValue.
            if (metricValuePB.hasId()) {
                metric = WellKnownAgentMetrics.getMetric(metricValuePB.getId());
            } else {
                AgentMetricPB agentMetricPB = metricValuePB.getMetric();
                metric = new AgentMetric(agentMetricPB.getId(), agentMetricPB.getDisplayName(), agentMetricPB.getCategory(),
                        DataTypeClass.getTypeForValue(agentMetricPB.getDataTypeClassValue()));
            }

            report.addValue(metric, entityId, value);
        }

        return report;
    }
}
