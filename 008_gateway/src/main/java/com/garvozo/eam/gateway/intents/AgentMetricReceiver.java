/*
 * Handles metric reports sent in by other gateways. receive looks up the sending server in the
 * controller hook's agent model and passes the report to that agent's updateMetrics. A report is
 * logged at debug level and dropped if the server has no agent entry or its agent is not approved.
 * The intent always returns null to the sender.
 */
package com.garvozo.eam.gateway.intents;

import com.garvozo.eam.gateway.metrics.AgentMetricsReport;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentImpl;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;

import org.apache.log4j.LogManager;

/**
 * Receives metric updates from remote EAM agents
 *
 * 
 */
@IntentInfo(system="EAM", task="agentMetrics", description="Sends system health metrics to the EAM controller")
public class AgentMetricReceiver implements Intent<AgentMetricsReport, Void> {
	public static final String NAME = "AGENT_METRIC_REC";
	
	private ControllerHook hook;
	

	public AgentMetricReceiver(ControllerHook hook){
		this.hook = hook;
	}
	
	@Override
	public String getName() {
		return NAME;
	}



	@Override
	public Void receive(ServerId sourceServerAddr, AgentMetricsReport metricReport) throws Exception {
	    // The result is cast to AgentImpl, so any non-null agent the model returns must be of that
	    // type.
	    AgentImpl agent = (AgentImpl)hook.getAgentModel().getAgent(sourceServerAddr, false);
	    
	    if(agent == null || !agent.isApproved())
	        LogManager.getLogger("EAM.Agents.DataReceiver").debug(String.format("Update received for unknown or unapproved server '%s'", sourceServerAddr));
	    else {
	    	agent.updateMetrics(metricReport);
	    }
	    
		return null;
	}

}
