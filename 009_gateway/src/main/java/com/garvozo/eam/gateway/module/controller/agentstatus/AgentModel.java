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
 * Holds a real time model of state for all agent objects known to the controller.
 */
public class AgentModel implements AgentStateListener {
  private static final String AGENT_UPDATE_ID = "agentupdate";
  /**
   * Agent statistics are refreshed once per second.
   */
  private static final int AGENT_UPDATE_RATE = 1000; // ms
  private final LoggerEx logger = LoggerEx.newBuilder().build("EAM.AgentModel");

  private final LoggerEx agentLogger = LoggerEx.newBuilder().build("EAM.AgentModel.Agent");

  private final ControllerHook controllerHook;
  private boolean demoExpired = false;
  private final List<AgentStateListener> agentStateListeners = new CopyOnWriteArrayList<>();
  private EventThresholds eventThresholds;

  private final Map<ServerId, AgentImpl> agentMap = new ConcurrentHashMap<>();

  private final Set<ServerId> agentQuarantine = new CopyOnWriteArraySet<>();

  private volatile boolean agentsLoaded = false;

  public AgentModel(ControllerHook controllerHook) {
    this.controllerHook = controllerHook;
    EventThresholdHandler thresholdHandler = EAMGatewayHook.getInstance().getEventThresholdsHandler();
    EAMGatewayHook.getInstance()
        .getEventThresholdsHandler()
        .addListener("AgentModel", this::onEventThresholdsChanged);

    // Thresholds are read after the listener is added, so a change made in between still reaches
    // this model.
    eventThresholds = (EventThresholds) thresholdHandler.getResource();
    // Make sure the event thresholds resource type is registered
    ResourceTypeMetaRegistry registry =
        context().getConfigurationManager().getResourceTypeMetaRegistry();
    registry.register(EamResourceTypeMetas.EVENT_THRESHOLDS_META);
  }

  protected GatewayContext context() {
    return controllerHook.getGatewayContext();
  }

  /** Load the configured agents and start the periodic statistics refresh, if not done yet. */
  public synchronized void startup() {
    // The flag makes repeated calls a no-op, so agents are not reloaded and the refresh task is
    // not registered twice.
    if (!agentsLoaded) {
      List<DecodedResource<AgentManagement>> agentResources = controllerHook.getAgentMgmtResources();
      agentResources.forEach(dr -> {
        initAgentImpl(dr, null);
      });
      agentsLoaded = true;

      context()
          .getExecutionManager()
          .register("eam", AGENT_UPDATE_ID, this::refreshAgentStats, AGENT_UPDATE_RATE);
    }
  }

  /** Stops the statistics refresh and stops listening for threshold changes. */
  public void shutdown() {
    logger.info("Shutting down EAM agent model...");
    context().getExecutionManager().unRegister("eam", AGENT_UPDATE_ID);
    EAMGatewayHook.getInstance().getEventThresholdsHandler().removeListener("AgentModel");
  }

  /**
   * Uninstall and delete the given agent.
   *
   * @param agentId uid of the agent to uninstall.
   */
  public void uninstallAgent(ServerId agentId) {
    logger.infof("Uninstalling agent '%s'", agentId.toDescriptiveString());

    // Only the stored resource is deleted here. The entry stays in agentMap until agentDeleted
    // removes it.
    AgentImpl a = agentMap.get(agentId);
    if (a != null) {
      try {
        controllerHook.deleteAgentMgmtResource(agentId.toDescriptiveString());
      } catch (PushException e) {
        logger.error("Error when deleting agent '%s'".formatted(agentId.toDescriptiveString()), e);
      }
    }
  }

  /** Pulls all the statistics for all known agents so that the UI can view them. */
  protected void refreshAgentStats() {
    // The try wraps the whole loop, so one agent's exception skips the remaining agents until the
    // next run.
    try {
      for (AgentImpl a : agentMap.values()) {
        a.refreshStatistics();
      }
    } catch (Exception e) {
      logger.error("Error updating agent statistics.", e);
    }
  }

  /**
   * Create the model object for an agent from either its stored resource or a new config.
   * Agents whose resource is not enabled are put into quarantine.
   */
  public void initAgentImpl(@Nullable DecodedResource<AgentManagement> resource, @Nullable AgentManagement newConfig) {
    if (resource == null && newConfig == null) {
      throw new IllegalStateException("Both resource and newConfig were null");
    }
    // newConfig is read only when resource is null.
    ServerId serverId = resource != null ? resource.config().getServerIdObject() : newConfig.getServerIdObject();

    // An existing entry is kept as is, so a repeated call for the same id neither replaces the
    // model object nor reapplies properties. The quarantine check below still runs on every call.
    agentMap.computeIfAbsent(
        serverId,
        (theServerId) -> {
          AgentImpl theImpl = new AgentImpl(controllerHook, theServerId, this, eventThresholds, agentLogger);
          theImpl.initialize();
          // An agent created after expiry starts in the same locked-out state as existing ones.
          if (demoExpired) {
            theImpl.setDemoExpired(demoExpired, true);
          }
          theImpl.updateProperties(resource, newConfig);
          return theImpl;
        });
    // Only a stored resource can be unapproved, via its enabled flag. A new config is always
    // treated as approved. Nothing here takes an id back out of quarantine.
    boolean approved;
    if (resource != null) {
      approved = resource.enabled();
    } else {
      approved = true;
    }
    if (!approved) {
      agentQuarantine.add(serverId);
    }
    logger.debugf("Model object successfully created for agent '%s'.", serverId.toDescriptiveString());
  }

  public void agentConfigUpdated(DecodedResource<AgentManagement> updatedResource) {
    ServerId serverId = updatedResource.config().getServerIdObject();
    AgentImpl agentImpl = agentMap.get(serverId);
    if (agentImpl == null) {
      logger.errorf("Agent object with name '%s' could not be found in the state model.",
          serverId.toDescriptiveString());
    } else {
      agentImpl.updateProperties(updatedResource, null);
    }
  }

  /**
   * Remove the given agent from the state model and shut its model object down.
   *
   * @param deletedResource the resource we want gone
   */
  public void agentDeleted(DecodedResource<AgentManagement> deletedResource) {
    ServerId serverId = deletedResource.config().getServerIdObject();
    AgentImpl agent = agentMap.remove(serverId);
    if (agent != null) {
      agent.shutdown();
      logger.debugf("Agent '%s' removed from state model", serverId.toDescriptiveString());
    } else {
      logger.warnf("Agent object with name '%s' could not be found in the state model.",
          serverId.toDescriptiveString());
    }
  }

  @Override
  public void agentStateChanged(
      ServerId serverId, AgentConnectionState prevState, AgentConnectionState currentState) {
    // Each listener's exception is caught, so one failing listener does not stop the others.
    // Iterating the copy-on-write list sees a snapshot, so listeners may be added or removed
    // during dispatch.
    agentStateListeners.forEach(
        l -> {
          try {
            l.agentStateChanged(serverId, prevState, currentState);
          } catch (Exception e) {
            logger.error("Error executing agent change listener", e);
          }
        });
  }

  /**
   * Add a listener to be run when any agent's state changes.
   *
   * @param listener the listener to add
   */
  public void addAgentListener(AgentStateListener listener) {
    agentStateListeners.add(listener);
  }

  /**
   * Remove a listener to be run when any agent's state changes.
   *
   * @param listener the listener to remove
   */
  public void removeAgentListener(AgentStateListener listener) {
    agentStateListeners.remove(listener);
  }

  /**
   * Fetch the full list of agents currently known of and being kept up to date by this class.
   *
   * @return the list of agent objects
   */
  public List<Agent> getAgents() {
    // toList() returns an unmodifiable list.
    return agentMap.values().stream().map(Agent.class::cast).toList();
  }

  /**
   * Fetch a list of agents currently known of and being kept up to date by this class that pass the given filters,
   * sorted by server name.
   *
   * @param filter a predicate by whom all returned objects will pass
   * @return the list of agent objects
   */
  public List<Agent> queryAgents(AgentFilter filter) {
    List<Agent> agents =
        agentMap.values().stream().filter(a -> filter.passes(a)).collect(Collectors.toList());

    // Names are compared with String.compareTo, so the order is case-sensitive. The sort is
    // stable, so agents with equal names keep map iteration order.
    agents.sort(
        (agentA, agentB) ->
            agentA.getServerId().getServerName().compareTo(agentB.getServerId().getServerName()));

    return agents;
  }

  /**
   * Get the {@link Agent} object for the given id. If it isn't known, it is either put into
   * quarantine pending approval (when creation is allowed), or a connected master or backup
   * agent with the same server name is returned instead.
   *
   * @param id          the id to base discovery off
   * @param allowCreate whether an unknown agent should be quarantined pending approval
   * @return the discovered object, or null if not present
   */
  public @Nullable Agent getAgent(ServerId id, boolean allowCreate) {
    // Startup runs lazily on first lookup. The volatile flag keeps this check cheap, and startup()
    // checks the flag again under its lock, so concurrent callers load agents only once.
    if (!agentsLoaded) {
      startup();
    }
    AgentImpl ret = agentMap.get(id);
    if (ret == null) {
      // With creation allowed, an unknown agent is only quarantined, and the method still returns
      // null.
      if (allowCreate) {
        if (!agentQuarantine.contains(id)) {
          logger.info(
              String.format(
                  "New agent '%s' has connected to this controller. It needs to be approved.",
                  id.toDescriptiveString()));
          agentQuarantine.add(id);
        }
      } else {
        // When creation is not allowed, an unknown id falls back to a connected gateway with the
        // same server name. A master is preferred over a backup, and other roles are ignored. If
        // several share a role, the last in the list wins. If none match, null is returned.
        List<ServerStatus> servers = context().getGatewayNetworkManager().getServerStatus();
        AgentImpl master = null;
        AgentImpl backup = null;
        for(ServerStatus ss : servers) {
          ServerId serverId = ss.getServerId();
          ServerState state = ss.getState();
          if(serverId.getServerName().equals(id.getServerName()) && ServerState.Connected == state) {
            if(serverId.getRole() == ServerId.Role.Master) {
              master = agentMap.get(serverId);
            } else if(serverId.getRole() == ServerId.Role.Backup){
              backup = agentMap.get(serverId);
            }
          }
        }
        if(master != null) {
          ret = master;
        } else if(backup != null) {
          ret = backup;
        }
      }
    }
    return ret;
  }

  /**
   * Fetch the list of agents that are still awaiting approval.
   *
   * @return unvetted agents as a new set
   */
  public Set<ServerId> getQuarantinedAgents() {
    // A copy is returned, so callers neither see nor cause later changes to the quarantine set.
    return new HashSet<>(agentQuarantine);
  }

  /**
   * Remove the given agent from quarantine by force.
   *
   * @param serverId the id to remove
   * @return true if removed, false if it wasn't quarantined
   */
  public boolean removeQuarantinedAgent(ServerId serverId) {
    return agentQuarantine.remove(serverId);
  }

  /**
   * Approve the given agent id. An existing agent config is approved; otherwise a new config is
   * created for a quarantined agent.
   *
   * @param serverId the id to approve
   */
  public void approveAgent(ServerId serverId) throws IOException, IllegalArgumentException {
    Optional<DecodedResource<AgentManagement>> agentOpt = controllerHook.getAgentMgmtResource(serverId);
    if (agentOpt.isPresent()) {
      // config already exists, approve it
      DecodedResource<AgentManagement> resource = agentOpt.get();
      try {
        // Quarantine is cleared only after the approval push succeeds. A failed push surfaces as
        // IOException and leaves the id quarantined.
        controllerHook.approveAgentMgmtResource(resource);
        agentQuarantine.remove(serverId);
      } catch (PushException e) {
        throw new IOException("Could not approve agent", e);
      }
    } else {
      // no config yet, create a new one
      if (!agentQuarantine.contains(serverId)) {
        throw new IllegalArgumentException(
            "Agent with id %s is not currently in the quarantine list"
                .formatted(serverId.toEncodedString()));
      }
      AgentManagement newMgmt = new AgentManagement(serverId.toEncodedString(), "Default Group");
      try {
        // On PushException the agent stays in quarantine with no model object, and the caller gets
        // an IOException.
        controllerHook.addAgentMgmtResource(serverId.toDescriptiveString(), newMgmt);
        agentQuarantine.remove(serverId);
        initAgentImpl(null, newMgmt);
      } catch (PushException e) {
        throw new IOException("Could not create new agent config", e);
      }
    }
  }

  /**
   * Fetch how many agents are known.
   *
   * @return a number value
   */
  public int getAgentCount() {
    return agentMap.size();
  }

  /**
   * Fetch the count of agents that are currently running.
   *
   * @return a number value
   */
  public int getConnectedAgentCount() {
    // This lock orders the count with setDemoExpired and onEventThresholdsChanged. Map updates
    // elsewhere do not take it.
    synchronized (agentMap) {
      return agentMap.values().stream().mapToInt(a -> a.isRunning() ? 1 : 0).sum();
    }
  }

  /**
   * Lock out agents.
   *
   * @param value <code>true</code> to kill agents, <code>false</code> to let them live.
   */
  public synchronized void setDemoExpired(boolean value) {
    // An unchanged value returns early, so agents are not forced through another disconnect push.
    if (demoExpired == value) {
      return; // no point in force pushing the disconnect
    } else {
      logger.debugf("Demo expired has changed to '%s'. Will update agents in model.", value);
      demoExpired = value;
    }
    synchronized (agentMap) {
      for (AgentImpl a : agentMap.values()) {
        a.setDemoExpired(demoExpired, true);
      }
    }
  }

  /**
   * Internal event handler to fetch updated setting objects every time they are changed.
   *
   * @param settings the new event threshold object
   */
  protected void onEventThresholdsChanged(EventThresholds settings) {
    logger.debug("Agent event thresholds have changed, sending new values to all agents.");
    // The field is replaced before agents are updated, so agents created from now on also get the
    // new thresholds.
    eventThresholds = settings;
    synchronized (agentMap) {
      for (AgentImpl a : agentMap.values()) {
        a.updateThresholdSettings(settings);
      }
    }
  }
}
