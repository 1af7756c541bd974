/*
 * Lets another gateway announce that it is no longer an agent. receive ignores the empty payload
 * and asks the controller hook's agent model to uninstall the agent for the sending server,
 * identified only by its ServerId. Nothing is returned to the sender, and any exception from
 * uninstallAgent propagates out of receive.
 */
package com.garvozo.eam.gateway.intents;

import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;

import org.apache.log4j.Logger;

/**
 * Informs the controller that a gateway is no longer an agent.
 * 
 *
 */
@IntentInfo(system="EAM", task="agentDisconnectReq", description="Informs the controller that a gateway is no longer an EAM agent")
public class AgentDisconnectRequest implements Intent<Void, Void> {
	public static final String NAME = "AGENT_DISCONNECT";
	private static final String DESCR="Indicates that the remote machine is no longer an EAM agent";
	private final static LoggerEx logger = new LoggerEx(Logger.getLogger("EAM.intents.AgentDisconnectRequest"));
	
	private ControllerHook hook;
	

	public AgentDisconnectRequest(ControllerHook hook){
		this.hook = hook;
	}
	
	@Override
	public String getName() {
		return NAME;
	}



	@Override
	public Void receive(ServerId sourceServerAddr, Void data) throws Exception {
		hook.getAgentModel().uninstallAgent(sourceServerAddr);
		return null;
	}

}
