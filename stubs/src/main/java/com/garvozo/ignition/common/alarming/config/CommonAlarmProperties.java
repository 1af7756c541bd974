// Stand-in for the platform's common alarm properties: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.alarming.config;

public enum CommonAlarmProperties implements AlarmProperty {
    AckPipeline, ActivePipeline, DisplayPath, NotifyInitialEvent, Priority
}
