/*
 * Callback for agents moving from one connection state to another.
 */
package com.garvozo.eam.gateway.module.controller.agentstatus;

import com.garvozo.metro.api.ServerId;

public interface AgentStateListener {

    public void agentStateChanged(ServerId serverId, AgentConnectionState prevState, AgentConnectionState currentState);
}
