// Stand-in for the platform's alarm definition property key: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.alarming.config;

public interface AlarmProperty {
}
