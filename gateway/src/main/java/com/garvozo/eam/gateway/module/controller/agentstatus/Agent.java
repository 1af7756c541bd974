package com.garvozo.eam.gateway.module.controller.agentstatus;

import com.garvozo.eam.gateway.events.EventInstance;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.metro.api.ServerId;

import java.util.List;

/**
 * Controller-side view of one agent, identified by its ServerId, with status flags, lifecycle
 * hooks and property access.
 */
public interface Agent {
    /**
     * Return the server ID for this Agent
     */
    ServerId getServerId();

    /**
     * Return true if the Agent is connected
     */
    boolean isConnected();

    /**
     * Return true if the Agent is approved
     */
    boolean isApproved();

    /**
     * Returns true if the Agent should currently be running
     */
    boolean isRunning();

    /**
     * Returns true if the controller's trial has expired
     */
    boolean controllerTrialExpired();

    /**
     * Returns true if the agent's trial has expired
     */
    boolean agentTrialExpired();

    /**
     * Agent-specific initialization
     */
    void initialize();

    /**
     * Agent-specific shutdown
     */
    void shutdown();

    List<AgentProjectDetail> getKnownProjects();

    EventInstance getLatestEvent();

    <T> void updateProperty(Property<T> prop, T value);

    <T> T getProperty(Property<T> prop);

    PropertySet getProperties(List<Property> properties);

    <T> T getPropertyOrElse(Property<T> prop, T defValue);
}
