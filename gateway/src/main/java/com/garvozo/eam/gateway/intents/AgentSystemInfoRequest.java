package com.garvozo.eam.gateway.intents;

import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;

/**
 * Asks remote agents to send in their system info.
 * This is executed by the controller, but will trigger the agent to return its system info.
 * 
 *
 */
@IntentInfo(system="EAM", task="requestAgentInfo", description="Triggers an agent to send in its system info to the EAM controller")
public class AgentSystemInfoRequest implements Intent<Void, Void> {
	public static final String NAME = "AGENT_SYSINFO_REQ";
	
	public VoidHandler handler;
	

	/**
	 * The handler runs once for every request received.
	 */
	public AgentSystemInfoRequest(VoidHandler handler){
		this.handler = handler;
	}
	
	@Override
	public String getName() {
		return NAME;
	}



	@Override
	public Void receive(ServerId sourceServerAddr, Void nullObj) throws Exception {
		// The sender and payload are ignored and all work is left to the handler, which must not
		// be null.
		handler.accept();
		return null;
	}

}
