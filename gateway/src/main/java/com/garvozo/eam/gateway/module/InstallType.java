package com.garvozo.eam.gateway.module;

/**
 * The mode an install runs in; each has its own {@link InstallTypeHook}.
 */
public enum InstallType {
    Controller,
    Agent,
    Setup
}
