// Stand-in for the platform's alarm manager, in memory: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.alarming;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmEvaluator;

/** Keeps the most recent alarm events, active and cleared. */
public class AlarmManager {
    private static final int MAX_EVENTS = 1000;
    private final List<AlarmEvent> events = new ArrayList<>();

    /**
     * displayPath is used for definitions without their own DisplayPath; the listener, if any, hears
     * each event as it goes active and as it clears.
     */
    public AlarmEvaluator registerAlarm(QualifiedPath source, String displayPath, AlarmConfiguration configuration,
                                        Consumer<AlarmEvent> listener) {
        return new AlarmEvaluator(this, source, displayPath, configuration, listener);
    }

    public synchronized void record(AlarmEvent event) {
        events.add(event);
        if (events.size() > MAX_EVENTS) {
            events.stream().filter(e -> !e.isActive()).findFirst().ifPresent(events::remove);
        }
    }

    public synchronized List<AlarmEvent> getActiveAlarms() {
        return events.stream().filter(AlarmEvent::isActive).toList();
    }

    public synchronized List<AlarmEvent> getAlarmEvents() {
        return List.copyOf(events);
    }
}
