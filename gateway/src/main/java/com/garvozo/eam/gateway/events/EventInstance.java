/*
 * Represents one occurrence of an event as a serializable record: its EventId, an optional source,
 * a level, an optional data string and a timestamp. Instances come from the constructors, or from
 * the id factory followed by the setters, which can be chained because each returns this. Two
 * strings are derived from these fields: a readable line and a compact id.
 */
package com.garvozo.eam.gateway.events;

import com.garvozo.eam.events.EventLevel;

import java.io.Serializable;
import java.util.Date;

public class EventInstance implements Serializable {

    private EventId eventId;
    private String eventSource;
    /**
     * Set when the instance is constructed, unless it is replaced later through setTimeStamp.
     */
    private Date timeStamp = new Date();
    private EventLevel level;
    private String data;

    /**
     * Default constructor - do not use. For serialization only.
     */
    public EventInstance() {
    }

    public EventInstance(EventId event, EventLevel level) {
        this(event, null, level, null);
    }

    public EventInstance(EventId event, String eventSource, EventLevel level) {
        this(event, eventSource, level, null);
    }

    public EventInstance(EventId event, EventLevel level, String data) {
        this(event, null, level, data);
    }

    /**
     * Source and data may be null; the string methods below leave them out when they are null.
     */
    public EventInstance(EventId event, String eventSource, EventLevel level, String data){
        this();
        this.eventId = event;
        this.eventSource = eventSource;
        this.level = level;
        this.data = data;
    }

    /**
     * Source, level and data stay null until they are set. Set the level before formatting, or it
     * prints as "null".
     */
    public static EventInstance id(EventId id){
        EventInstance ret = new EventInstance();
        ret.setEventId(id);
        return ret;
    }

    public EventId getEventId() {
        return eventId;
    }

    public EventInstance setEventId(EventId id){
        eventId = id;
        return this;
    }

    public String getEventSource() {
        return eventSource;
    }

    public EventInstance setEventSource(String eventSource){
        this.eventSource = eventSource;
        return this;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public EventInstance setTimeStamp(Date timeStamp){
        this.timeStamp = timeStamp;
        return this;
    }

    public EventLevel getLevel() {
        return level;
    }

    public EventInstance setLevel(EventLevel level) {
        this.level = level;
        return this;
    }

    public String getData() {
        return data;
    }

    public EventInstance setData(String data) {
        this.data = data;
        return this;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Needs eventId to be set. With source "pump1", type "started" and data "x", the result is
     * "pump1 - started [level]: x". With no source and no data it is just "started [level]".
     */
    public String toDisplayString() {
        String prefix = eventSource == null ? "" : eventSource + " - ";
        String type = eventId.getType();
        String suffix = data == null ? "" : ": " + data;
        return String.format("%s%s [%s]%s", prefix, type, level, suffix);
    }

    /**
     * Uses the same prefix and type as toDisplayString, but joins the level with a hyphen and
     * leaves out the data, so the result looks like "pump1 - started-level".
     */
    public String getFullId() {
        String prefix = eventSource == null ? "" : eventSource + " - ";
        String type = eventId.getType();
        return String.format("%s%s-%s", prefix, type, level);
    }
}
