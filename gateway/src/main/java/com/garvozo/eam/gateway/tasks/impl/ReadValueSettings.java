/*
 * Read-only access to a settings value by its string key.
 */
package com.garvozo.eam.gateway.tasks.impl;

public interface ReadValueSettings {

    Object get(String key);
}
