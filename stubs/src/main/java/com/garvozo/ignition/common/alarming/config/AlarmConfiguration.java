// Stand-in for the platform's alarm configuration: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.alarming.config;

import java.util.List;

public interface AlarmConfiguration {
    List<BasicAlarmDefinition> getDefinitions();
}
