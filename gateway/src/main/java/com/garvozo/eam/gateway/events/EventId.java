package com.garvozo.eam.gateway.events;

import java.io.Serializable;

/**
 * Names an event kind by category and type, e.g. ("agent", "connected").
 */
public class EventId implements Serializable {

    private final String category;
    private final String type;

    public EventId(String category, String type) {
        this.category = category;
        this.type = type;
    }

    public String getCategory() {
        return category;
    }

    public String getType() {
        return type;
    }
}
