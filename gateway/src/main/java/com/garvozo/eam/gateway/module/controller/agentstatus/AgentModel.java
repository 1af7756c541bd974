package com.garvozo.eam.gateway.module.controller.agentstatus;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.EamResourceTypeMetas;
import com.garvozo.eam.gateway.module.EventThresholdHandler;
import com.garvozo.eam.gateway.module.controller.AgentManagement;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.EventThresholds;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.DecodedResource;
import com.garvozo.ignition.gateway.config.ResourceTypeMetaRegistry;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServerStatus;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;

/**
 * Holds the model objects of all agents known to this controller, along with the quarantine of unapproved agents.
 *
 */
public class AgentModel implements AgentStateListener {

	/**
	 * Key used to register the statistics refresh task under "eam"; shutdown unregisters with the
	 * same key.
	 */
	private static final String AGENT_UPDATE_ID = "agentupdate";
	/**
	 * Statistics of every agent are refreshed once per second.
	 */
	private static final int AGENT_UPDATE_RATE = 1000; // in ms
	private final LoggerEx logger;
	private final LoggerEx agentLogger;
	private final ControllerHook controllerHook;
	private boolean demoExpired = false;
	private final List<AgentStateListener> agentStateListeners = new CopyOnWriteArrayList<>();
	private EventThresholds eventThresholds;
	/**
	 * Keyed by full ServerId, so a master and a backup with the same server name are separate
	 * entries.
	 */
	private final Map<ServerId, AgentImpl> agentMap = new ConcurrentHashMap<>();
	/**
	 * Ids awaiting approval. An id can be here and also have a model object when its persisted
	 * resource is disabled.
	 */
	private final Set<ServerId> agentQuarantine = new CopyOnWriteArraySet<>();
	/**
	 * Volatile because getAgent reads it without holding the lock that startup takes.
	 */
	private volatile boolean agentsLoaded = false;


	public AgentModel(ControllerHook controllerHook) {
		this.logger = LoggerEx.newBuilder().build("EAM.AgentModel");
		this.agentLogger = LoggerEx.newBuilder().build("EAM.AgentModel.Agent");
		this.controllerHook = controllerHook;
		EventThresholdHandler thresholdHandler = EAMGatewayHook.getInstance().getEventThresholdsHandler();

		// Registered under the simple class name; shutdown removes the listener with the same key.
		EAMGatewayHook.getInstance().getEventThresholdsHandler().
				addListener(AgentModel.class.getSimpleName(), this::onEventThresholdsChanged);

		eventThresholds = thresholdHandler.getResource();
		ResourceTypeMetaRegistry registry = context().getConfigurationManager().getResourceTypeMetaRegistry();
		registry.register(EamResourceTypeMetas.EVENT_THRESHOLDS_META);
	}

	protected GatewayContext context() {
		return controllerHook.getGatewayContext();
	}

	/**
	 * Synchronized with the flag, so persisted agents are loaded once and the refresh task is
	 * registered once, even when getAgent triggers this concurrently.
	 */
	public synchronized void startup() {
		if (!agentsLoaded) {
			List<DecodedResource<AgentManagement>> agentResources = controllerHook.getAgentMgmtResources();
			agentResources.forEach(dr -> initAgentImpl(dr, null));
			agentsLoaded = true;

			context().getExecutionManager().register("eam", AGENT_UPDATE_ID, this::refreshAgentStats, AGENT_UPDATE_RATE);
		}
	}

	public void shutdown() {
		logger.info("Shutting down EAM agent model...");
		context().getExecutionManager().unRegister("eam", AGENT_UPDATE_ID);
		EAMGatewayHook.getInstance().getEventThresholdsHandler().removeListener(AgentModel.class.getSimpleName());
	}

	/**
	 * Deletes the agent from the persisted agent configs, if it is present in the model.
	 *
	 * @param agentId id of the agent to uninstall
	 */
	public void uninstallAgent(ServerId agentId) {
		logger.infof("Uninstalling agent '%s'", agentId.toDescriptiveString());

		AgentImpl a = agentMap.get(agentId);
		// Only agents with a model object are deleted. A failed delete is logged, not thrown, and
		// the model entry is not removed here.
		if (a != null) {
			try {
				controllerHook.deleteAgentMgmtResource(agentId.toDescriptiveString());
			} catch (PushException e) {
				logger.error("Error when deleting agent '%s'".formatted(agentId.toDescriptiveString()), e);
			}
		}
	}

	/**
	 * One agent that throws ends this cycle for the agents after it; the next cycle starts over.
	 */
	protected void refreshAgentStats() {
		try {
			for (AgentImpl a : agentMap.values()) {
				a.refreshStatistics();
			}
		} catch (Exception e) {
			logger.error("Error updating agent statistics.", e);
		}
	}

	/**
	 * Creates and initializes the AgentImpl object. This is called either during startup of this model,
	 * or when a quarantined agent without an {@link AgentManagement} resource is approved.
	 *
	 * @param resource  optionally, an already persisted resource that will be used to initialize the agent's values
	 * @param newConfig optionally, a newly created AgentManagement object that will be used to seed the local cache values
	 *                  of the new AgentImpl
	 */
	public void initAgentImpl(@Nullable DecodedResource<AgentManagement> resource, @Nullable AgentManagement newConfig) {
		// At least one argument is required. When both are given, the resource supplies the id.
		if (resource == null && newConfig == null) {
			throw new IllegalStateException("Both resource and newConfig were null");
		}

		ServerId serverId = resource != null ?
				resource.config().getServerIdObject() :
				newConfig.getServerIdObject();

		// An id that already has a model object is left as it is; the factory, with its property
		// update, runs only for a new id.
		agentMap.computeIfAbsent(serverId, (theServerId) -> {
			AgentImpl theImpl = new AgentImpl(controllerHook, theServerId, this, eventThresholds, agentLogger);
			theImpl.initialize();

			// Keep it up to date, for new agents
			if (demoExpired) {
				// New agents take on the model's current demo state.
				theImpl.setDemoExpired(demoExpired, true);
			}

			theImpl.updateProperties(resource, newConfig);

			return theImpl;
		});

		// Agents whose persisted resource is disabled are kept in the quarantine.
		boolean approved;
		if (resource != null) {
			approved = resource.enabled();
		} else {
			approved = true;
		}

		// This only adds to the quarantine; an existing quarantine entry is never cleared here.
		if (!approved) {
			agentQuarantine.add(serverId);
		}

		logger.debugf("Model object successfully created for agent '%s'.", serverId.toDescriptiveString());
	}

	public void agentConfigUpdated(DecodedResource<AgentManagement> updatedResource) {
		ServerId serverId = updatedResource.config().getServerIdObject();
		AgentImpl agentImpl = agentMap.get(serverId);

		// An update for an unknown agent is only logged; no model object is created.
		if (agentImpl == null) {
			logger.errorf("Agent object with name '%s' could not be found in the state model.", serverId.toDescriptiveString());
		} else {
			agentImpl.updateProperties(updatedResource, null);
		}
	}

	public void agentDeleted(DecodedResource<AgentManagement> deletedResource) {
		ServerId serverId = deletedResource.config().getServerIdObject();
		AgentImpl agent = agentMap.remove(serverId);

		if (agent != null) {
			// Shut down after removal from the map. Quarantine membership is not changed.
			agent.shutdown();
			logger.debugf("Agent '%s' removed from state model", serverId.toDescriptiveString());
		} else {
			logger.warnf("Agent object with name '%s' could not be found in the state model.", serverId.toDescriptiveString());
		}
	}

	@Override
	public void agentStateChanged(ServerId serverId, AgentConnectionState prevState, AgentConnectionState currentState) {
		// Inform listeners
		agentStateListeners.forEach(l -> {
			try {
				l.agentStateChanged(serverId, prevState, currentState);
			} catch (Exception e) {
				logger.error("Error executing agent change listener", e);
			}
		});
	}

	public void addAgentListener(AgentStateListener listener) {
		agentStateListeners.add(listener);
	}

	public void removeAgentListener(AgentStateListener listener) {
		agentStateListeners.remove(listener);
	}

	public List<Agent> getAgents() {
		// Returns an unmodifiable snapshot.
		return agentMap.values().stream().map(Agent.class::cast).toList();
	}

	/**
	 * Get agents that are in this model's agent map by running a filter on agent fields
	 *
	 * @param filter A filter with AgentProperty fields as conditions
	 * @return list of agents that pass the filter, sorted by server name
	 */
	public List<Agent> queryAgents(AgentFilter filter) {
		List<Agent> agents = agentMap.values().stream().filter(a -> filter.passes(a)).collect(Collectors.toList());
		// Master and backup of the same server name compare equal, so their order between each
		// other is unspecified.
		agents.sort((agentA,agentB) -> agentA.getServerId().getServerName().compareTo(agentB.getServerId().getServerName()));
		return agents;
	}

	/**
	 * Retrieves an agent from the internal cache.
	 *
	 * @param id          id of the agent to retrieve
	 * @param allowCreate if true, an agent without a model object and without a persisted resource is placed in
	 *                    the quarantine. Otherwise, the connected master (or else backup) agent with the same
	 *                    server name is looked up.
	 * @return the agent object, or null if none was found.
	 */
	@Nullable
	public Agent getAgent(ServerId id, boolean allowCreate) {
		// Make sure the persisted agents have been loaded
		if (!agentsLoaded) {
			startup();
		}

		AgentImpl ret = agentMap.get(id);

		if (ret == null) {
			if (allowCreate) {
				// If the agent is neither quarantined nor persisted, put it in the quarantine.
				if (!agentQuarantine.contains(id) && controllerHook.getAgentMgmtResource(id).isEmpty()) {
					logger.info(String.format("New agent '%s' has connected to this controller. It needs to be approved.", id.toDescriptiveString()));
					agentQuarantine.add(id);
				}
			} else {
				// Get the gw network manager's list of servers. Prefer the connected master with the same
				// server name, otherwise the connected backup.
				List<ServerStatus> servers = context().getGatewayNetworkManager().getServerStatus();

				AgentImpl master = null;
				AgentImpl backup = null;


				for (ServerStatus ss : servers) {
					ServerId serverId = ss.getServerId();
					ServerState state = ss.getState();

					// Only connected servers with the same name count. A matching server without a
					// model object leaves its slot null.
					if (serverId.getServerName().equals(id.getServerName()) && ServerState.Connected == state) {

						if (serverId.getRole() == ServerId.Role.Master) {
							master = agentMap.get(serverId);
						} else if (serverId.getRole() == ServerId.Role.Backup) {
							backup = agentMap.get(serverId);
						}
					}
				}

				// Master wins over backup; null if neither is modeled.
				if (master != null) {
					ret = master;
				} else if (backup != null) {
					ret = backup;
				}
			}
		}

		return ret;
	}

	/**
	 * Checks if the agent is quarantined. Quarantined agents are those agents connected to the controller, but have a <code>false</code>
	 * value for the <code>enabled</code> field in the {@link AgentManagement} resource. Values are added to the quarantine when agents connect to the controller
	 * and <b>do not have an existing {@link AgentManagement} resource not disabled</b>.
	 *
	 * @param id id of the agent to check.
	 * @return true if quarantined, otherwise false.
	 */
	public boolean isAgentQuarantined(ServerId id) {
		return agentQuarantine.contains(id);
	}

	public Set<ServerId> getQuarantinedAgents() {
		// Copy, so callers cannot change the quarantine.
		return new HashSet<>(agentQuarantine);
	}

	public boolean removeQuarantinedAgent(ServerId serverId) {
		return agentQuarantine.remove(serverId);
	}

	/**
	 * Flags an agent to allow it to operate like a normal agent.
	 *
	 * @param serverId id of the agent to remove from quarantine.
	 * @throws IOException              When the agent can't be approved (push to controller fails).
	 * @throws IllegalArgumentException When the agent is neither in the quarantine list nor has an existing agent mgmt resource present
	 */
	public void approveAgent(ServerId serverId) throws IOException, IllegalArgumentException {
		Optional<DecodedResource<AgentManagement>> agentOpt = controllerHook.getAgentMgmtResource(serverId);

		if (agentOpt.isPresent()) {
			DecodedResource<AgentManagement> resource = agentOpt.get();
			try {
				controllerHook.approveAgentMgmtResource(resource);
				// Leaves the quarantine only after the push succeeds.
				agentQuarantine.remove(serverId);
			} catch (PushException e) {
				throw new IOException("Could not approve agent", e);
			}
		} else {
			if (!agentQuarantine.contains(serverId)) {
				throw new IllegalArgumentException("Agent with id %s is not currently in the quarantine list".formatted(serverId.toEncodedString()));
			}

			// Create a new AgentManagement resource in the default group.
			AgentManagement newMgmt = new AgentManagement(serverId.toEncodedString(), "Default Group");

			try {
				controllerHook.addAgentMgmtResource(serverId.toDescriptiveString(), newMgmt);
				// Removed before the model object is created; initAgentImpl with only newConfig
				// treats the agent as approved.
				agentQuarantine.remove(serverId);
				// Inform the model to create an agent implementation object.
				initAgentImpl(null, newMgmt);

			} catch (PushException e) {
				// A push failure is thrown, and the agent stays quarantined.
				throw new IOException("Could not create new agent config", e);
			}
		}
	}

	/**
	 * Gets the number of agents (AgentImpl objects) registered in the current model.
	 *
	 * @return the number of agents (both connected and disconnected) registered to this model.
	 */
	public int getAgentCount() {
		return agentMap.size();
	}

	public int getConnectedAgentCount() {
		// Locks agentMap like setDemoExpired and onEventThresholdsChanged. Counts agents whose
		// isRunning is true.
		synchronized (agentMap) {
			return agentMap.values().stream().mapToInt((a) -> (a.isRunning() ? 1 : 0)).sum();
		}
	}

	public synchronized void setDemoExpired(boolean value) {
		// No change means no repeat notification to the agents.
		if (demoExpired == value) {
			return;
		}

		logger.debugf("Demo expired has changed to '%s'. Will update agents in model.", value);
		demoExpired = value;

		synchronized (agentMap) {
			for (AgentImpl a : agentMap.values()) {
				a.setDemoExpired(demoExpired, true);
			}
		}
	}

	protected void onEventThresholdsChanged(EventThresholds settings) {
		logger.debug("Agent event thresholds have changed, sending new values to all agents.");
		// Stored first, so agents created after this point get the new thresholds.
		eventThresholds = settings;

		synchronized (agentMap) {
			for (AgentImpl a : agentMap.values()) {
				a.updateThresholdSettings(settings);
			}
		}
	}
}
