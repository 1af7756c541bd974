// Stand-in for the platform's alarm configuration: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.alarming.config;

import java.util.List;

public class BasicAlarmConfiguration implements AlarmConfiguration {
    private final List<BasicAlarmDefinition> definitions;

    public BasicAlarmConfiguration(List<? extends BasicAlarmDefinition> definitions) {
        this.definitions = List.copyOf(definitions);
    }

    @Override
    public List<BasicAlarmDefinition> getDefinitions() {
        return definitions;
    }
}
