/*
 * Defines the agent fields that AbstractFilter conditions can test. Each field is keyed by an
 * underscore-wrapped id and reads its value from an Agent through getValueFor. The String fields
 * cover the name and group properties and the server id's text form. The Boolean fields cover
 * connection, approval, run state and redundancy role. AgentModel.queryAgents calls passes with
 * such a filter on each agent in its map.
 */
package com.garvozo.eam.gateway.module.controller.agentstatus;

import com.garvozo.ignition.common.alarming.query.AbstractFilter;
import com.garvozo.ignition.common.alarming.query.Condition;
import com.garvozo.ignition.common.alarming.query.Field;
import com.garvozo.ignition.common.alarming.query.conditions.BooleanCondition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.metro.api.ServerId;

import org.apache.log4j.LogManager;

public class AgentFilter extends AbstractFilter<Agent> {

    /**
     * Shared by every filter instance and returned from getLogger.
     */
    private static final LoggerEx LOGGER = new LoggerEx(LogManager.getLogger("EAM.AgentModel.Agent.Query"));

    public static final Field<Agent, String, Condition<String>> AGENTNAME = new Field<>("_agentname_") {
        @Override
        public String getValueFor(Agent target) {
            return target.getProperty(AgentProperty.Name);
        }
    };

    public static final Field<Agent, String, Condition<String>> SERVERID = new Field<>("_serverid_") {
        @Override
        public String getValueFor(Agent target) {
            // Uses ServerId.toString(), so a condition on this field matches that text form rather
            // than the descriptive or encoded strings.
            return target.getServerId().toString();
        }
    };

    public static final Field<Agent, String, Condition<String>> GROUPNAME = new Field<>("_groupname_") {
        @Override
        public String getValueFor(Agent target) {
            return target.getProperty(AgentProperty.Group);
        }
    };

    public static final Field<Agent, Boolean, BooleanCondition> CONNECTED = new Field<>("_connected_") {
        @Override
        public Boolean getValueFor(Agent target) {
            return target.isConnected();
        }
    };

    public static final Field<Agent, Boolean, BooleanCondition> APPROVED = new Field<>("_approved_") {
        @Override
        public Boolean getValueFor(Agent target) {
            return target.isApproved();
        }
    };

    public static final Field<Agent, Boolean, BooleanCondition> RUNNING = new Field<>("_running_") {
        @Override
        public Boolean getValueFor(Agent target) {
            return target.isRunning();
        }
    };

    public static final Field<Agent, Boolean, BooleanCondition> IS_NOT_REDUNDANT_BACKUP = new Field<>("_not_redundant_backup_") {
        @Override
        public Boolean getValueFor(Agent target) {
            // True for the master role and for any role other than Backup, so a condition
            // requiring true leaves out redundant backups.
            return target.getServerId().getRole() != ServerId.Role.Backup;
        }
    };

    protected LoggerEx getLogger() {
        return LOGGER;
    }
}
