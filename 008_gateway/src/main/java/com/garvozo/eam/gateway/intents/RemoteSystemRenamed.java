/*
 * Updates an agent's stored controller name when the controller reports a rename. receive parses a
 * payload such as "oldSystemName=A,newSystemName=B" and requires both names to be non-blank. It
 * then writes the new name into the AgentSettingsRecord, saves the record and passes it to the
 * AgentHook's updateSettings. On a hook that is not an AgentHook, the payload is ignored and
 * nothing is parsed.
 */
package com.garvozo.eam.gateway.intents;

import com.garvozo.eam.gateway.module.InstallTypeHook;
import com.garvozo.eam.gateway.module.agent.AgentHook;
import com.garvozo.eam.gateway.module.agent.config.AgentSettingsRecord;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.utils.StringUtils;

import java.util.StringTokenizer;

import simpleorm.dataset.SQuery;

/**
 * Controller intent that executes when a remote gateway has changed its system name.
 * 
 *
 */
@IntentInfo(system="EAM", task="controllerRename", description="Executes when a remote machine has changed its system name")
public class RemoteSystemRenamed implements Intent<String, Void> {
	public static final String NAME = "EAM_REMOTE_RENAMED";
	private static final LoggerEx logger = LoggerEx.newBuilder().build("EAM.intents.EAM_RemoteRenamed");
	
	private InstallTypeHook hook;
	

	public RemoteSystemRenamed(InstallTypeHook hook){
		this.hook = hook;
	}
	
	@Override
	public String getName() {
		return NAME;
	}



	@Override
	public Void receive(ServerId sourceServerAddr, String data) throws Exception {
		/*
		 * This intent applies only to agents. Ignore if we end up on a controller.
		 */
		if(!(hook instanceof AgentHook))
			return null;
		
		/*
		 * Parse the comma separated name=value args.
		 */
		StringTokenizer tk = new StringTokenizer(data, ",");
		// Each comma-separated pair is split at '='. Keys other than the two names are skipped,
		// and a repeated key keeps its last value.
		String oldSystemName = null, newSystemName = null;
		
		while(tk.hasMoreElements()) {
			String next = (String)tk.nextElement();
			
			StringTokenizer elementTk = new StringTokenizer(next, "=");
			// A pair with no '=', such as "oldSystemName", has only one token, so the second
			// nextElement throws NoSuchElementException. For "a=b=c" the value is just "b".
			String name = (String)elementTk.nextElement();
			String value = (String)elementTk.nextElement();
			
			if("oldSystemName".equals(name))
				oldSystemName = value;
			else if("newSystemName".equals(name))
				newSystemName = value;
		}
		
		// validate
		if(StringUtils.isBlank(oldSystemName)){
			String msg = String.format("oldSystemName arg was not found, remote sent '%s'", data);
			
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		if(StringUtils.isBlank(newSystemName)){
			String msg = String.format("newSystemName arg was not found, remote sent '%s'", data);
			
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		}
		
		PersistenceInterface pi = hook.getGatewayContext().getPersistenceInterface();
		
		// oldSystemName appears only in this message; the record update uses newSystemName alone.
		logger.info(String.format("Updating agent settings due to remote rename: controller name being changed from '%s' to '%s'", oldSystemName, newSystemName));
		// The query has no condition, and the single record queryOne returns is treated as the
		// agent's settings.
		AgentSettingsRecord record = pi.queryOne(new SQuery<AgentSettingsRecord>(AgentSettingsRecord.META));
		record.setControllerServerName(newSystemName);
		// The record is saved before updateSettings receives it, so the hook gets the values
		// already persisted.
		pi.save(record);
		((AgentHook)hook).updateSettings(record);
		
		return null;
	}

}
