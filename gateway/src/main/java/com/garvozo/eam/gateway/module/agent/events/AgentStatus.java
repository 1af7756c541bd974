/*
 * Lets callers set a status's warning and error thresholds without knowing which metric it checks.
 */
package com.garvozo.eam.gateway.module.agent.events;

public interface AgentStatus {
    void setThresholds(int warningThreshold, int errorThreshold);
}
