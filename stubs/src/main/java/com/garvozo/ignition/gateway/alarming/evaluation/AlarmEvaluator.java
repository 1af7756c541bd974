// Stand-in for the platform's alarm evaluator: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.alarming.evaluation;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.gateway.alarming.AlarmEvent;
import com.garvozo.ignition.gateway.alarming.AlarmManager;

/**
 * Evaluates values against AnyChange definitions: a changed value (the first one only with
 * NotifyInitialEvent; every one with OnEachEvaluation) clears the definition's active event and
 * makes a new one active. release() clears all and ignores values until reattach().
 */
public class AlarmEvaluator {
    private final AlarmManager manager;
    private final QualifiedPath source;
    private final String displayPath;
    private final AlarmConfiguration configuration;
    private final Consumer<AlarmEvent> listener;
    private final Map<BasicAlarmDefinition, AlarmEvent> active = new HashMap<>();
    private boolean evaluated;
    private Object lastValue;
    private boolean released;

    public AlarmEvaluator(AlarmManager manager, QualifiedPath source, String displayPath,
                          AlarmConfiguration configuration, Consumer<AlarmEvent> listener) {
        this.manager = manager;
        this.source = source;
        this.displayPath = displayPath;
        this.configuration = configuration;
        this.listener = listener;
    }

    public synchronized void evaluate(BasicQualifiedValue value) {
        if (released) {
            return;
        }
        boolean changed = !Objects.equals(lastValue, value.getValue());
        for (BasicAlarmDefinition def : configuration.getDefinitions()) {
            boolean fire = evaluated
                ? changed || Boolean.TRUE.equals(def.get(AlarmModeProperties.OnEachEvaluation))
                : Boolean.TRUE.equals(def.get(CommonAlarmProperties.NotifyInitialEvent));
            if (fire) {
                clear(def);
                Object path = def.get(CommonAlarmProperties.DisplayPath);
                AlarmEvent event = new AlarmEvent(source, def.getName(), path != null ? path.toString() : displayPath,
                    (AlarmPriority) def.get(CommonAlarmProperties.Priority), value.getValue());
                active.put(def, event);
                manager.record(event);
                notifyListener(event);
            }
        }
        evaluated = true;
        lastValue = value.getValue();
    }

    private void clear(BasicAlarmDefinition def) {
        AlarmEvent previous = active.remove(def);
        if (previous != null) {
            previous.clear();
            notifyListener(previous);
        }
    }

    private void notifyListener(AlarmEvent event) {
        if (listener != null) {
            listener.accept(event);
        }
    }

    public synchronized void release() {
        configuration.getDefinitions().forEach(this::clear);
        released = true;
    }

    public synchronized void reattach() {
        released = false;
    }
}
