/*
 * Keeps one alarm evaluator per agent server and event, creates it on the first report, registers
 * it with the gateway alarm manager and drops it when the agent goes away. updateEvent looks up or
 * creates the evaluator through getOrCreateEvaluator and then evaluates it. release unregisters
 * one node role and frees the server's evaluators once neither master nor backup remains.
 * Priorities and pipelines come from the event threshold settings, read at construction and again
 * on each listener update. Lookups, creation and release all happen under a lock on the per-server
 * map.
 */
package com.garvozo.eam.gateway.module.controller.agentstatus;

import com.garvozo.eam.events.EventLevel;
import com.garvozo.eam.gateway.events.EventInstance;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.EventThresholdHandler;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.EventThresholds;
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
import com.garvozo.metro.api.ServerId;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("WeakerAccess")
public class AgentAlarmManager {

    private final LoggerEx logger = LoggerEx.newBuilder().build("EAM.AlarmManager");

    public static final String TYPE = "EAM";
    public static final String PART_SEPARATOR = "/"; // root is the path of the agent which prepends each alarm

    private static final String WARNING_PRIORITY = "warningPriority";
    private static final String ERROR_PRIORITY = "errorPriority";
    private static final String ACTIVE_PIPELINE = "activePipeline";
    private static final String ACK_PIPELINE = "ackPipeline";

    private final ControllerHook hook;

    /**
     * Keyed by lowercased server name, so a master and a backup with the same name share one entry
     * and one set of evaluators.
     */
    private final Map<String, RedundantAgentEvaluators> alarms = new HashMap<>();
    /**
     * Holds the priorities and pipelines copied from the threshold settings. These values are read
     * only when an evaluator's definition is built, so a change reaches only evaluators created
     * afterwards.
     */
    private final ConcurrentHashMap<String, Object> alarmDefProps = new ConcurrentHashMap<>();

    public AgentAlarmManager(ControllerHook hook) {
        this.hook = hook;

        EventThresholdHandler thresholdHandler = EAMGatewayHook.getInstance().getEventThresholdsHandler();
        EventThresholds settings = thresholdHandler.getResource();
        if (settings != null) {
            updateSettings(settings);
        } else {
            // With no stored thresholds, warnings get Low priority, other levels get High, and
            // both pipelines are empty strings.
            useDefaultSettings();
        }
        // The listener is registered under the name AgentAlarmManager, and shutdown removes it by
        // that same name.
        thresholdHandler.addListener("AgentAlarmManager", this::updateSettings);
    }

    private void updateSettings(EventThresholds settings) {
        // Existing evaluators already carry the old priorities and pipelines in their definitions,
        // so they are released and cleared first. The next report for each event then builds a
        // fresh evaluator with the new values.
        releaseAlarms();
        alarmDefProps.put(WARNING_PRIORITY, settings.getWarningPriority());
        alarmDefProps.put(ERROR_PRIORITY, settings.getErrorPriority());
        String activePipeline = settings.getActivePipeline();
        String ackPipeline = settings.getAckPipeline();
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
     * Lowercasing makes the key ignore case: PlantA and PLANTA both map to planta.
     */
    protected String agentKey(ServerId id) {
        return id.getServerName().toLowerCase();
    }

    protected AlarmEvaluator getOrCreateEvaluator(ServerId agent, EventInstance instance) {
        String evtKey = instance.getFullId();

        synchronized (alarms) {
            AlarmEvaluator current = null;

            String serverKey = agentKey(agent);

            RedundantAgentEvaluators agEval = alarms.get(serverKey);
            if (agEval == null) {
                agEval = new RedundantAgentEvaluators();
                alarms.put(serverKey, agEval);
            }

            // Marks this node's role on every report, so a role that was unregistered counts as
            // registered again once it reports.
            agEval.registerNode(agent.getRole());

            // Events are keyed by full id, so a second report of the same event reuses its
            // evaluator.
            current = agEval.get(evtKey);
            if (current == null) {
                current = createEvaluator(agent, instance);
                agEval.put(evtKey, current);
                logger.debugf("Created alarm evaluator '%s' on '%s'", evtKey, agent);
            }

            return current;
        }
    }

    private AlarmEvaluator createEvaluator(ServerId agentId, EventInstance instance) {
        // Uses the server name with its original casing, unlike the lowercased map key, giving the
        // path sys/<server>/prov/EAM.
        QualifiedPath path = QualifiedPath.of("sys", agentId.getServerName(), "prov", TYPE);
        AgentAlarmDefinition definition = new AgentAlarmDefinition(agentId.getServerName(), instance);
        AlarmConfiguration alarmConfig = new BasicAlarmConfiguration(Collections.singletonList(definition));

        return am().registerAlarm(path, null, alarmConfig, null);
    }

    public void updateEvent(ServerId agentId, EventInstance instance) {
        AlarmEvaluator eval = getOrCreateEvaluator(agentId, instance);
        if (eval == null) {
            logger.warnf("Could not locate alarm evaluator for event '%s' on agent '%s'",
                instance.toDisplayString(),
                agentId.toDescriptiveString());
            return;
        }

        // The value is always TRUE. Whether a repeat report counts again therefore rests on the
        // definition's AnyChange mode and OnEachEvaluation flag, not on a change of value.
        eval.evaluate(new BasicQualifiedValue(Boolean.TRUE));
    }

    public void release(ServerId agentId) {
        synchronized (alarms) {
            String key = agentKey(agentId);
            RedundantAgentEvaluators eval = alarms.get(key);
            // The entry is removed only when unregisterNode reports that no role is left. For
            // example, releasing the backup while the master is still registered keeps every
            // evaluator.
            if (eval != null && eval.unregisterNode(agentId.getRole())) {
                alarms.remove(key);
            }
        }
    }

    public synchronized void shutdown() {
        // size counts servers in the map, not individual evaluators.
        logger.debugf("Shutting down agent alarm manager. Will release %d alarm evaluators", alarms.size());
        releaseAlarms();
        EAMGatewayHook.getInstance().getEventThresholdsHandler().removeListener("AgentAlarmManager");
    }

    protected void releaseAlarms() {
        synchronized (alarms) {
            // Passing false releases each evaluator instead of reattaching it.
            alarms.values().forEach(r -> r.releaseOrAttachEvaluators(false));
            alarms.clear();
        }
    }

    private class AgentAlarmDefinition extends BasicAlarmDefinition {

        /**
         * Sets the alarm name to the lowercased full id and the display path to agent name,
         * separator, then the event's display string. Only the WARNING level takes the warning
         * priority; every other level takes the error priority.
         */
        public AgentAlarmDefinition(String agentName, EventInstance instance) {
            setName(instance.getFullId().toLowerCase());
            set(AlarmModeProperties.Mode, AlarmMode.AnyChange);
            set(AlarmModeProperties.OnEachEvaluation, Boolean.TRUE);
            set(CommonAlarmProperties.NotifyInitialEvent, Boolean.TRUE);
            set(CommonAlarmProperties.DisplayPath, agentName + PART_SEPARATOR + instance.toDisplayString());
            set(CommonAlarmProperties.Priority,
                    instance.getLevel() == EventLevel.WARNING
                            ? (AlarmPriority) alarmDefProps.get(WARNING_PRIORITY)
                            : (AlarmPriority) alarmDefProps.get(ERROR_PRIORITY));
            set(CommonAlarmProperties.ActivePipeline, (String) alarmDefProps.get(ACTIVE_PIPELINE));
            set(CommonAlarmProperties.AckPipeline, (String) alarmDefProps.get(ACK_PIPELINE));
        }
    }

    protected class RedundantAgentEvaluators {

        /**
         * Keyed by event full id. The map itself is not synchronized, and in this class it is only
         * touched while the outer alarms lock is held.
         */
        Map<String, AlarmEvaluator> evaluators = new HashMap<>();
        private boolean masterRegistered = false;
        private boolean backupRegistered = false;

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
         * Returns true only after the last registered role leaves. At that point the evaluators
         * are released and cleared, so the caller can drop the whole entry.
         */
        public boolean unregisterNode(ServerId.Role role) {
            updateNode(role, false);
            if (!masterRegistered && !backupRegistered) {
                releaseOrAttachEvaluators(false);
                evaluators.clear();
                return true;
            }

            return false;
        }

        protected void updateNode(ServerId.Role role, boolean register) {
            // Unspecified counts as master, so a non-redundant server and a master share one flag;
            // any role other than these and Backup changes neither flag.
            if (role == ServerId.Role.Master || role == ServerId.Role.Unspecified) {
                masterRegistered = register;
            }
            if (role == ServerId.Role.Backup) {
                backupRegistered = register;
            }
        }

        /**
         * Each evaluator is handled in its own try block, so a failure is logged and the remaining
         * evaluators are still processed.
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
