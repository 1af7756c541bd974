/*
 * Four run states an agent can be in, from disconnected to errored.
 */
package com.garvozo.eam.agentstatus;

public enum AgentRunState {
    Disconnected,Running,Warned,Errored
}
