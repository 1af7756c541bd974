// Stand-in for the platform's log query result: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.logging;

import java.util.List;

public record LogResults(List<LogEvent> events) {
    public List<LogEvent> getEvents() {
        return events;
    }
}
