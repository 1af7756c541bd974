/*
 * Raises gateway alarms for events reported by agents. Each agent, keyed by lowercased server
 * name, gets a RedundantAgentEvaluators holding one alarm evaluator per event full id; updateEvent
 * finds or registers that evaluator and evaluates it. Priorities and pipelines come from the
 * EventThresholdRecord with id 0, or from built-in defaults, and are held in alarmDefProps; a
 * record listener refreshes them and releases all evaluators so that new ones are built with the
 * new values. Master and backup nodes of one agent share a single entry, which is dropped only
 * after both have released it.
 */
package com.garvozo.eam.gateway.module.controller.agentstatus;

import com.garvozo.eam.events.EventLevel;
import com.garvozo.eam.gateway.events.EventInstance;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.alarming.AlarmPriority;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmMode;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.BasicAlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.BasicAlarmDefinition;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.alarming.AlarmManager;
import com.garvozo.ignition.gateway.alarming.evaluation.AlarmEvaluator;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.metro.api.ServerId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AgentAlarmManager {

    private final LoggerEx logger = LoggerEx.newBuilder().build("EAM.AlarmManager");

    /**
     * Last segment of each alarm's path, sys/<server>/prov/EAM.
     */
    public static final String TYPE = "EAM";
    public static final String PART_SEPARATOR = "/";
    private static final String WARNING_PRIORITY= "warningPriority";
    private static final String ERROR_PRIORITY = "errorPriority";
    private static final String ACTIVE_PIPELINE = "activePipeline";
    private static final String ACK_PIPELINE = "ackPipeline";

    private final ControllerHook hook;
    /**
     * Guarded by synchronized(alarms) everywhere it is touched; the HashMap itself has no locking.
     */
    private final Map<String, RedundantAgentEvaluators> alarms;
    private final EventRecordListener recordListener;
    /**
     * Values are AlarmPriority under the two priority keys and String under the two pipeline keys,
     * cast back when a definition is built.
     */
    private final ConcurrentHashMap<String, Object> alarmDefProps;

    /**
     * Added and updated records both rebuild the props; a deleted record restores defaults without
     * releasing existing evaluators.
     */
    private class EventRecordListener implements IRecordListener<EventThresholdRecord> {
        @Override
        public void recordAdded(EventThresholdRecord theRecord) {
            recordUpdated(theRecord);
        }

        @Override
        public void recordUpdated(EventThresholdRecord theRecord) {
            // Releasing before the update means every evaluator created afterwards reads the new
            // props; evaluators already built keep the definition they were created with.
            releaseAlarms();
            updateSettings(theRecord);
        }

        public void recordDeleted(KeyValue key) {
            useDefaultSettings();
        }
    }

    public AgentAlarmManager(ControllerHook hook) {
        this.hook = hook;
        this.alarmDefProps = new ConcurrentHashMap<>();

        // The threshold settings live in the row with key 0; with no such row the defaults apply.
        EventThresholdRecord settings =
                hook.getGatewayContext().getPersistenceInterface().find(EventThresholdRecord.META, 0L);

        if (settings != null) {
            updateSettings(settings);
        } else {
            useDefaultSettings();
        }

        recordListener = new EventRecordListener();
        EventThresholdRecord.META.addRecordListener(recordListener);

        this.alarms = new HashMap<>();
    }


    private void updateSettings(EventThresholdRecord theRecord) {
        alarmDefProps.put(WARNING_PRIORITY, theRecord.getWarningPriority());
        alarmDefProps.put(ERROR_PRIORITY, theRecord.getErrorPriority());

        String activePipeline = theRecord.getActivePipeline();
        // Null pipelines become "" because ConcurrentHashMap rejects null values.
        if (activePipeline == null) {
            activePipeline = "";
        }

        String ackPipeline = theRecord.getAckPipeline();
        if (ackPipeline == null) {
            ackPipeline = "";
        }

        alarmDefProps.put(ACTIVE_PIPELINE, activePipeline);
        alarmDefProps.put(ACK_PIPELINE, ackPipeline);
    }

    private void useDefaultSettings() {
        alarmDefProps.put(WARNING_PRIORITY, AlarmPriority.Low);
        alarmDefProps.put(ERROR_PRIORITY, AlarmPriority.High);
        alarmDefProps.put(ACTIVE_PIPELINE, "");
        alarmDefProps.put(ACK_PIPELINE, "");
    }

    protected AlarmManager am() {
        return hook.getGatewayContext().getAlarmManager();
    }

    /**
     * Lowercasing makes "Plant1" and "PLANT1" share one entry.
     */
    protected String agentKey(ServerId id) {
        return id.getServerName().toLowerCase();
    }

    /**
     * Lookup and creation run under one lock so that two concurrent updates for the same event
     * cannot register two evaluators; the caller's role is registered on every call.
     */
    protected AlarmEvaluator getOrCreateEvaluator(ServerId agent, EventInstance instance) {
        String evtKey = instance.getFullId();
        synchronized(alarms) {
            AlarmEvaluator evaluator = null;
            String serverKey = agentKey(agent);
            RedundantAgentEvaluators agEval = alarms.get(serverKey);
            if (agEval == null) {
                agEval = new RedundantAgentEvaluators();
                alarms.put(serverKey, agEval);
            }

            agEval.registerNode(agent.getRole());
            evaluator = agEval.get(evtKey);
            if (evaluator == null) {
                evaluator = createEvaluator(agent, instance);
                agEval.put(evtKey, evaluator);
                logger.debugf("Created alarm evaluator '%s' on '%s'", evtKey, agent);
            }

            return evaluator;
        }
    }

    private AlarmEvaluator createEvaluator(ServerId agentId, EventInstance instance) {
        // For server "Plant1" the path is sys/Plant1/prov/EAM; the definition name, not the path,
        // tells this agent's alarms apart.
        QualifiedPath path = QualifiedPath.of("sys", agentId.getServerName(), "prov", TYPE);
        AgentAlarmDefinition definition = new AgentAlarmDefinition(agentId.getServerName(), instance);
        AlarmConfiguration alarmConfig = new BasicAlarmConfiguration(Collections.singletonList(definition));
        return am().registerAlarm(path, null, alarmConfig, null);
    }

    public void updateEvent(ServerId agentId, EventInstance instance) {
        AlarmEvaluator eval = getOrCreateEvaluator(agentId, instance);
        if (eval == null) {
            logger.warnf("Could not locate alarm evaluator for event '%s' on agent '%s'",
                    instance.toDisplayString(), agentId.toDescriptiveString());
            return;
        }

        // Always evaluates the same TRUE value; the definition enables OnEachEvaluation, so each
        // call counts as an evaluation rather than relying on a value change.
        eval.evaluate(new BasicQualifiedValue(Boolean.TRUE));
    }

    /**
     * Clears only the caller's role flag; e.g. Master releasing while Backup is still registered
     * keeps the entry and its evaluators.
     */
    public void release(ServerId agentId) {
        synchronized(alarms) {
            String key = agentKey(agentId);
            RedundantAgentEvaluators eval = alarms.get(key);
            if (eval != null) {
                if (eval.unregisterNode(agentId.getRole())) {
                    alarms.remove(key);
                }
            }
        }
    }

    /**
     * Releases evaluators first, then stops listening, so no later record change rebuilds props
     * for this manager.
     */
    public synchronized void shutdown() {
        logger.debugf("Shutting down agent alarm manager. Will release %d alarm evaluators", alarms.size());
        releaseAlarms();

        EventThresholdRecord.META.removeRecordListener(recordListener);
    }

    protected void releaseAlarms() {
        synchronized(alarms) {
            // Each evaluator is released inside its own try, so one failure is logged and the rest
            // are still released.
            alarms.values().forEach(r -> r.releaseOrAttachEvaluators(false));
            alarms.clear();
        }
    }

    private class AgentAlarmDefinition extends BasicAlarmDefinition {
        public AgentAlarmDefinition(String agentName, EventInstance instance) {
            super();
            // Name is the lowercased event full id; WARNING events take warningPriority and every
            // other level takes errorPriority.
            setName(instance.getFullId().toLowerCase());
            set(AlarmModeProperties.Mode, AlarmMode.AnyChange);
            set(AlarmModeProperties.OnEachEvaluation, Boolean.TRUE);
            set(CommonAlarmProperties.NotifyInitialEvent, Boolean.TRUE);
            set(CommonAlarmProperties.DisplayPath, agentName + PART_SEPARATOR + instance.toDisplayString());
            set(CommonAlarmProperties.Priority, instance.getLevel() == EventLevel.WARNING
                    ? (AlarmPriority)alarmDefProps.get(WARNING_PRIORITY)
                    : (AlarmPriority)alarmDefProps.get(ERROR_PRIORITY));

            set(CommonAlarmProperties.ActivePipeline, (String)alarmDefProps.get(ACTIVE_PIPELINE));
            set(CommonAlarmProperties.AckPipeline, (String)alarmDefProps.get(ACK_PIPELINE));
        }
    }

    /**
     * Evaluators for one agent name across its redundancy roles, plus a flag per role.
     */
    protected class RedundantAgentEvaluators {
        Map<String, AlarmEvaluator> evaluators;
        private boolean masterRegistered = false;
        private boolean backupRegistered = false;

        public RedundantAgentEvaluators() {
            evaluators = new HashMap<>();
        }

        public AlarmEvaluator get(String key) {
            return evaluators.get(key);
        }

        public void put(String key, AlarmEvaluator eval) {
            evaluators.put(key, eval);
        }

        public void registerNode(ServerId.Role role) {
            updateNode(role, true);
        }

        /**
         * Returns true once neither master nor backup is registered; the evaluators are then released.
         */
        public boolean unregisterNode(ServerId.Role role) {
            updateNode(role, false);
            if (masterRegistered || backupRegistered) {
                return false;
            } else {
                releaseOrAttachEvaluators(false);
                evaluators.clear();
                return true;
            }
        }

        protected void updateNode(ServerId.Role role, boolean register) {
            // Unspecified is treated as master, so a non-redundant agent uses the master flag
            // alone.
            if (role == ServerId.Role.Master || role == ServerId.Role.Unspecified) {
                masterRegistered = register;
            }

            if (role == ServerId.Role.Backup) {
                backupRegistered = register;
            }
        }

        /**
         * true reattaches and false releases; the calls shown here all pass false.
         */
        protected void releaseOrAttachEvaluators(boolean attach) {
            evaluators.values().forEach(e -> {

                try {
                    if (attach) {
                        e.reattach();
                    } else {
                        e.release();
                    }
                } catch (Exception ex) {
                    logger.error("Error processing demo expired on alarm evaluator", ex);
                }
            });
        }
    }
}
