/*
 * Settings that can be written by key as well as read.
 */
package com.garvozo.eam.gateway.tasks;

import com.garvozo.eam.gateway.tasks.impl.ReadValueSettings;

public interface JSONKeyValueSettings extends ReadValueSettings {

    void set(String key, Object value);
}
