// Stand-in for the platform's alarm mode properties: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.alarming.config;

public enum AlarmModeProperties implements AlarmProperty {
    Mode, OnEachEvaluation
}
