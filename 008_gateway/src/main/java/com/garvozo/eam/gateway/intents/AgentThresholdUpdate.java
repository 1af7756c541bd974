/*
 * Applies threshold settings pushed as a JSON string. receive loads the stored
 * EventThresholdRecord, overwrites it from the JSON, saves it and then announces the update
 * through the persistence interface. Any failure, including a missing record, is logged and
 * rethrown to the caller.
 */
package com.garvozo.eam.gateway.intents;

import com.garvozo.eam.gateway.module.controller.agentstatus.EventThresholdRecord;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;

/**
 * Triggers agents to update their threshold level settings.
 * This will be executed by the controller service.
 * 
 *
 */
@IntentInfo(system="EAM", task="agentThresholdUpdate", description="Updates system health threshold levels on an agent")
public class AgentThresholdUpdate implements Intent<String, Void> {
	public static final String NAME = "AGENT_THRESHOLD_UPD";
	
	LoggerEx logger;
	GatewayContext context;
	

	public AgentThresholdUpdate(GatewayContext context, LoggerEx logger){
		this.logger = logger;
		this.context = context;
	}
	
	@Override
	public String getName() {
		return NAME;
	}



	@Override
	public Void receive(ServerId sourceServerAddr, String data) throws Exception {
		try {
			logger.debugf("Received updated agent event threshold settings: %s", data);
    		// The record is always looked up under id 0, and no other row is read or created here.
    		EventThresholdRecord r = context.getPersistenceInterface().find(EventThresholdRecord.META, 0L);
    		
    		// This exception is thrown inside the try, so the catch below logs it before it
    		// reaches the caller.
    		if(r == null)
    			throw new IllegalArgumentException("Could not find event threshold record.");
    		
    		r.fromJson(data);
    		context.getPersistenceInterface().save(r);
    		
    		// Notification runs only after save has returned without throwing, so it never
    		// announces an unsaved change.
    		context.getPersistenceInterface().notifyRecordUpdated(r);
		} catch(Exception ex) {
			logger.error("Error updating agent event threshold settings.", ex);
			throw ex;
		}
		return null;
	}

}
