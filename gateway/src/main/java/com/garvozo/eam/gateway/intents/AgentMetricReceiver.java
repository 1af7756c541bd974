/*
 * Handles the metrics intent a remote agent sends to the controller. The sender's server id is
 * resolved to an agent through the controller hook. The report is applied to that agent only when
 * the agent exists and is approved; anything else is just logged at debug level. The intent
 * returns no value.
 */
package com.garvozo.eam.gateway.intents;

import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentImpl;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;

import org.apache.log4j.LogManager;

@IntentInfo(
    system = "EAM",
    task = "agentMetrics",
    description = "Sends system health metrics to the EAM controller"
)

public class AgentMetricReceiver implements Intent<AgentMetricsReport, Void> {

    public static final String NAME = "AGENT_METRIC_REC";

    private ControllerHook hook;

    public AgentMetricReceiver(ControllerHook hook) {
        this.hook = hook;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public Void receive(ServerId sourceServerAddr, AgentMetricsReport metricReport) throws Exception {

        // The cast assumes the agent model hands back AgentImpl instances; any other
        // implementation would throw ClassCastException here.
        AgentImpl agent = (AgentImpl) hook.getAgentModel().getAgent(sourceServerAddr, true);

        // Reports from unknown or unapproved servers are dropped without an error, so the sender
        // is not told they were ignored.
        if (agent != null && agent.isApproved()) {
            agent.updateMetrics(metricReport);
        } else {
            LogManager.getLogger("EAM.Agents.DataReceiver").debug(String.format("Update received for unknown or unapproved server '%s'", sourceServerAddr));
        }

        return null;
    }
}
