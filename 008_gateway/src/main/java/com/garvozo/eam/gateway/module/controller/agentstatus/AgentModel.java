/*
 * Keeps an in-memory map from server id to live agent objects, mirrored from the stored agent
 * records and kept in step by record listeners that fire on add, update and delete. startup loads
 * the event thresholds and every existing record, then registers a task that refreshes agent
 * statistics every 1000 ms; getAgent calls startup itself if loading has not happened yet. The two
 * maps are read and written only while holding the agentMap lock. Connection state changes
 * reported by agents arrive through agentStateChanged and are passed on to every registered
 * listener.
 */
package com.garvozo.eam.gateway.module.controller.agentstatus;

import com.garvozo.eam.gateway.module.controller.AgentGroupRecord;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServerStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.log4j.LogManager;

import simpleorm.dataset.SQuery;

public class AgentModel implements AgentStateListener {

    private static final String AGENT_UPDATE_ID = "agentupdate";
    private static final int AGENT_UPDATE_RATE = 1000;

    private LoggerEx logger = new LoggerEx(LogManager.getLogger("EAM.AgentModel"));
    private LoggerEx agentLogger = new LoggerEx(LogManager.getLogger("EAM.AgentModel.Agent"));
    private ControllerHook hook;

    /**
     * Applied to each agent that already exists when the flag changes, and to each agent created
     * later in updateAgent.
     */
    private boolean demoExpired = false;

    /**
     * Copy-on-write so listeners can be added or removed while agentStateChanged is iterating,
     * without locking.
     */
    private List<AgentStateListener> agentStateListeners = new CopyOnWriteArrayList<>();

    private EventThresholdRecord eventThresholds;

    private Map<ServerId, AgentImpl> agentMap = new HashMap<>();
    /**
     * Volatile so the flag can be read without the lock; startup still sets and checks it inside
     * the agentMap lock, so loading runs at most once.
     */
    private volatile boolean agentsLoaded = false;
    // local map of agent record keys to serverIds, so a deleted record can be matched to its agent
    private Map<Long, ServerId> agentKeyMap = new HashMap<>();

    IRecordListener<AgentRecord> agentRecordListener = new IRecordListener<AgentRecord>() {

        @Override
        public void recordUpdated(AgentRecord agent) {
            updateAgent(agent);
        }

        @Override
        public void recordAdded(AgentRecord agent) {
            updateAgent(agent);
        }

        @Override
        public void recordDeleted(KeyValue key) {
            agentDeleted(key.getAsLong());
        }
    };

    IRecordListener<EventThresholdRecord> thresholdListener = new RecordListenerAdapter<EventThresholdRecord>() {
        @Override
        public void recordUpdated(EventThresholdRecord record) {
            onEventThresholdsChanged(record);
        }
    };

    public AgentModel(ControllerHook hook) {
        this.hook = hook;
    }

    protected GatewayContext context() {
        return hook.getGatewayContext();
    }

    public void startup() {
        synchronized (agentMap) {
            if (!agentsLoaded) {
                // Thresholds are read before any agent is built, so agents created by the query
                // below receive them; the row with key 0 is the one used.
                eventThresholds = context().getPersistenceInterface().find(EventThresholdRecord.META, 0L);
                // Listeners are added before the initial query, so a record changed during loading
                // is still seen; updateAgent tolerates seeing the same record twice.
                AgentRecord.META.addRecordListener(agentRecordListener);
                EventThresholdRecord.META.addRecordListener(thresholdListener);
                context().getPersistenceInterface().query(new SQuery<>(AgentRecord.META)).forEach(this::updateAgent);
                agentsLoaded = true;
                // register a task that will update all model stats periodically...
                context().getExecutionManager().register("eam", AGENT_UPDATE_ID, this::refreshAgentStats, AGENT_UPDATE_RATE);
            }
        }
    }

    public void shutdown() {
        logger.info("Shutting down EAM agent model...");
        // Only the refresh task and the record listeners are removed; the agents stay in the map
        // and are not shut down here.
        hook.getGatewayContext().getExecutionManager().unRegister("eam", AGENT_UPDATE_ID);
        AgentRecord.META.removeRecordListener(agentRecordListener);
        EventThresholdRecord.META.removeRecordListener(thresholdListener);
    }

    public void uninstallAgent(ServerId agent) {
        logger.infof("Uninstalling agent '%s'", agent.toDescriptiveString());
        AgentImpl a;
        synchronized (agentMap) {
            // Only the lookup is locked; the database work below runs outside the lock.
            a = agentMap.get(agent);
        }
        if (a != null) {
            Long id = a.getDbId();
            AgentRecord record = null;
            PersistenceSession session = context().getPersistenceInterface().getSession();
            try {
                record = session.find(AgentRecord.META, id);
                if (record != null) {
                    // The agent is not removed from the model, only marked as not approved in its
                    // stored record.
                    record.setApproved(false);
                    session.commitAndDetachDataSet();
                }
            } catch (Exception e) {
                logger.error("Error updating agent record due to disconnect.", e);
            }
            finally {
                // Errors while closing the session are swallowed so they cannot hide the outcome
                // of the update.
                try {
                    if (session != null) {
                        session.close();
                    }
                }
                catch (Exception ignored) {
                }
            }
            // The change is announced only after the session is closed, and only if the record was
            // found.
            if (record != null) {
                try {
                    context().getPersistenceInterface().notifyRecordUpdated(record);
                }
                catch (Exception e) {
                    logger.error("Error notifying record update after disconnect.", e);
                }
            }
        }
    }

    protected void refreshAgentStats() {
        try {
            synchronized (agentMap) {
                // An exception from one agent ends this pass for the rest; the next scheduled run
                // tries them all again.
                for (AgentImpl a : agentMap.values()) {
                    a.refreshStatistics();
                }
            }
        }
        catch (Exception e) {
            logger.error("Error updating agent statistics.", e);
        }
    }
    
    protected AgentImpl updateAgent(AgentRecord record) {
        ServerId id;
        AgentImpl agent = null;
        synchronized (agentMap) {
            // The server id is fixed the first time a record key is seen. For example, if record 5
            // first arrives with server A and later with server B, the key still maps to A and the
            // update goes to A's agent.
            id = agentKeyMap.computeIfAbsent(record.getId(), k->record.getServerId());
            agent = agentMap.get(id);
            if (agent == null) {
                agent = new AgentImpl(hook, id, record.getId(), this, eventThresholds, agentLogger);
                // A new agent is initialized and placed in the map under the lock, so a concurrent
                // call for the same record cannot build a second agent.
                agent.initialize();
                agentMap.put(id, agent);
                if (demoExpired) {
                    agent.setDemoExpired(demoExpired, true);
                }
            }
        }
        // Settings are applied outside the lock, so a slow update does not block other map users.
        agent.updateSettings(record);
        logger.debugf("Agent id '%s' successfully updated.", id);
        return agent;
    }

    protected void agentDeleted(Long key) {
        ServerId id;
        AgentImpl agent = null;
        synchronized (agentMap) {
            id = agentKeyMap.remove(key);
            // An unknown key yields a null id, and no map lookup is made.
            agent = id == null ? null : agentMap.remove(id);
        }
        if (agent != null) {
            agent.shutdown();
            logger.debugf("Agent '%s' removed from state model", id);
        } else {
            logger.warnf("Agent for record id '%s' could not be found.", key);
        }
    }

    @Override
    public void agentStateChanged(ServerId serverId, AgentConnectionState prevState, AgentConnectionState currentState) {
        // Each listener's exceptions are caught and logged, so one failing listener does not stop
        // the rest from being called.
        agentStateListeners.forEach(l->{
            try {
                l.agentStateChanged(serverId, prevState, currentState);
            }
            catch (Exception e) {
                logger.error("Error executing agent change listener",e );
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
        ArrayList<Agent> list = null;
        synchronized (agentMap) {
            list = new ArrayList<>(agentMap.values());
        }
        return list;
    }

    public List<Agent> queryAgents(AgentFilter filter) {
        List<Agent> agents = null;
        synchronized (agentMap) {
            agents = agentMap.values().stream().filter(a -> filter.passes(a)).collect(Collectors.toList());
            // The sort is by server name using case-sensitive String ordering, so "Zeta" comes
            // before "alpha".
            agents.sort((agentA, agentB) -> agentA.getServerId().getServerName().compareTo(agentB.getServerId().getServerName()));
        }
        return agents;
    }

    public Agent getAgent(ServerId id, boolean allowCreate) {
        AgentImpl ret = null;
        synchronized (agentMap) {
            // startup takes the same lock again; Java monitors are reentrant, so calling it here
            // does not deadlock.
            if (!agentsLoaded)
                startup();
            ret = agentMap.get(id);
            if (ret == null) {
                if (allowCreate) {
                    logger.info(String.format("New agent '%s' has connected to this controller. It needs to be approved.", id.toDescriptiveString()));
                    // create agent record
                    PersistenceSession session = context().getPersistenceInterface().getSession();
                    AgentRecord newRecord;
                    try {
                        newRecord = context().getPersistenceInterface().createNew(AgentRecord.META, session.getDataSet());
                        newRecord.setServerId(id);
                        newRecord.setGroup(AgentGroupRecord.getDefaultGroup(session));
                        // The record is committed before updateAgent runs, so the agent is built
                        // with the stored record's key.
                        session.commitAndDetachDataSet();
                    } finally {
                        session.close();
                    }
                    // updateAgent maps by record key, so if the add listener also reports this
                    // record it reaches the same agent.
                    ret = updateAgent(newRecord);
                }
                else { // no agent under this exact id; fall back to the connected master or backup of the same server name
                    List<ServerStatus> servers = context().getGatewayAreaNetworkManager().getServerStatus();
                    AgentImpl master = null;
                    AgentImpl backup = null;
                    for (ServerStatus ss : servers) {
                        ServerId serverId = ss.getServerId();
                        ServerState state = ss.getState();
                        // Only servers that are currently connected and have exactly the requested
                        // name are considered.
                        if (serverId.getServerName().equals(id.getServerName()) &&
                            ServerState.Connected == state) {
                            if (serverId.getRole() == ServerId.Role.Master) {
                                // The map may hold no agent for this id, so master or backup can
                                // remain null even when a server matches.
                                master = agentMap.get(serverId);
                            } else if (serverId.getRole() == ServerId.Role.Backup) {
                                backup = agentMap.get(serverId);
                            }
                        }
                    }
                    // A master is preferred over a backup; if neither is found, null is returned.
                    if (master != null) {
                        ret = master;
                    } else if (backup != null) {
                        ret = backup;
                    }
                }
            }
            
        }
        return ret;
    }

    public int getAgentCount() {
        synchronized (agentMap) {
            return agentMap.size();
        }
    }

    public int getConnectedAgentCount() {
        int sum = 0;
        synchronized (agentMap) {
            // Counts agents that report running, not those that report connected.
            sum = agentMap.values().stream().mapToInt(a->a.isRunning() ? 1 : 0).sum();
        }
        return sum;
    }

    /**
     * Synchronized on the model, and it also takes the agentMap lock to push the value to each
     * agent. Setting the current value again returns early without touching any agent.
     */
    public synchronized void setDemoExpired(boolean value) {
        if (this.demoExpired == value) {
            return;
        }
        logger.debugf("Demo expired has changed to '%s'. Will update agents in model.", value);
        this.demoExpired = value;
        synchronized (agentMap) {
            for(AgentImpl a : agentMap.values()) {
                a.setDemoExpired(demoExpired, true);
            }
        }
    }

    protected void onEventThresholdsChanged(EventThresholdRecord settings) {
        logger.debug("Agent event thresholds have changed, sending new values to all agents.");
        // Stored so that agents created later are built with the new thresholds, not the ones read
        // at startup.
        this.eventThresholds = settings;
        synchronized (agentMap) {
            for (AgentImpl a : agentMap.values()) {
                a.updateThresholdSettings(settings);
            }
        }
    }
}
