/*
 * Persistent task settings that keep the selected agent ids and agent group ids as comma-separated
 * strings in fields named by the subclass. getTargetGateways resolves both into ServerIds through
 * the gateway's persistence interface: the selected agents by id, plus the approved members of
 * each selected group. Both are merged into one set, so an agent chosen both ways appears once.
 * getAgents and getGroups drop any stored id that has no matching record, and the setters write
 * the lists back in the format the getters split.
 */
package com.garvozo.eam.gateway.tasks;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentGroupRecord;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.tasks.web.AgentSelectionHolder;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.metro.api.ServerId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import simpleorm.dataset.SQuery;

public abstract class AbstractEAMTaskSettings extends PersistentRecord implements AgentSelectionHolder {

    public static final String CONTROLLER_IS_TARGET_KEY = "controllerIsTargetKey";
    protected static final String SEPARATOR = ", ";

    public abstract LongField getProfileIdFld();

    public abstract ReferenceField<GatewayTaskRecord> getProfileRefFld();

    public abstract StringField getTargetGatewaysFld();

    public abstract StringField getTargetGroupsFld();

    /**
     * Get the list of target gateways for which this task will target.
     * This will include all ServerID's of all agents in all target groups along with individually
     * selected target gateways.
     *
     * @return the list of target gateways
     */
    public Set<ServerId> getTargetGateways() {
        // Each call runs fresh queries, so the set reflects the current agent and group records.
        Set<ServerId> ret = new HashSet<>();
        PersistenceInterface pi = EAMGatewayHook.getInstance().getContext().getPersistenceInterface();

        // Add all targeted agents, if any
        if (getString(getTargetGatewaysFld()) != null) {
            ret.addAll(getAgentsFromIds(pi));

        }

        // Add all target groups, if any
        if (getString(getTargetGroupsFld()) != null) {
            ret.addAll(getAgentsFromGroup(pi));
        }

        return ret;
    }

    /**
     * getAgents has already checked the ids against the agent table before this IN query runs.
     * Agents chosen individually are not filtered by approval, unlike group members.
     */
    private Set<ServerId> getAgentsFromIds(PersistenceInterface pi) {
        List<Long> agentIds = getAgents();
        // Get all targeted gateways, if any
        if (agentIds != null && !agentIds.isEmpty()) {
            Long[] idArr = agentIds.toArray(new Long[agentIds.size()]);

            List<AgentRecord> records = pi.query(new SQuery<>(AgentRecord.META).in(AgentRecord.Id, idArr));
            return records.stream()
                    .filter(Objects::nonNull)
                    .map(AgentRecord::getServerId)
                    .collect(Collectors.toSet());
        }
        return Collections.emptySet();
    }

    /**
     * Runs one query per group and keeps only approved agents.
     */
    private Set<ServerId> getAgentsFromGroup(PersistenceInterface pi) {
        Set<ServerId> agents = new HashSet<>();
        for (Long groupId : getGroups()) {
            agents.addAll(pi.query(new SQuery<>(AgentRecord.META)
                    .eq(AgentRecord.GroupId, groupId)).stream()
                    .filter(AgentRecord::isApproved)
                    .map(AgentRecord::getServerId)
                    .collect(Collectors.toList()));
        }
        return agents;
    }

    @Override
    public List<Long> getAgents() {
        // Example: a stored value of 3,7,x with agents 3 and 9 in the table gives [3]; x fails to
        // parse and is skipped, and 7 has no record. An empty string splits into one empty entry,
        // which also fails to parse, giving an empty list.
        String targetGatewaysFld = getString(getTargetGatewaysFld());
        if (targetGatewaysFld == null) {
            return new ArrayList<>();
        }
        String[] gateways = targetGatewaysFld.split(",");

        List<Long> confirmedGateways = new ArrayList<>();
        List<AgentRecord> agents = EAMGatewayHook.getInstance().getContext().getPersistenceInterface().query(new SQuery<>(AgentRecord.META));
        Set<Long> agentIds = agents.stream()
                .map(AgentRecord::getId)
                .collect(Collectors.toSet());
        for (String gateway : gateways) {
            try {
                Long gwId = Long.parseLong(gateway);
                if (agentIds.contains(gwId))
                    confirmedGateways.add(gwId);
            } catch (Exception ignored) {
            }
        }
        return confirmedGateways;
    }

    @Override
    public void setAgents(List<Long> values) {
        // Ids are joined by a bare comma, the separator getAgents and getGroups split on; an empty
        // list is stored as an empty string, not null.
        setString(getTargetGatewaysFld(), getCommaSeperatedList(values.stream()
                .map(l -> l.toString())
                .collect(Collectors.toList())));
    }

    @Override
    public List<Long> getGroups() {
        // Unlike getAgents, this skips empty entries before parsing and has no catch, so every
        // other entry must be numeric. A missing field gives an immutable empty list.
        String targetGroupsFld = getString(getTargetGroupsFld());
        if (targetGroupsFld == null) {
            return Collections.emptyList();
        }
        String[] groups = targetGroupsFld.split(",");
        List<Long> confirmedGroups = new ArrayList<>(groups.length);
        List<AgentGroupRecord> groupRecords = EAMGatewayHook.getInstance().getContext().getPersistenceInterface().query(new SQuery<>(AgentGroupRecord.META));
        List<Long> groupIds = groupRecords.stream()
                .map(AgentGroupRecord::getId)
                .collect(Collectors.toList());
        for (String group : groups) {
            if (!group.isEmpty() && groupIds.contains(Long.parseLong(group))) {
                confirmedGroups.add(Long.parseLong(group));
            }
        }
        return confirmedGroups;
    }

    @Override
    public void setGroups(List<Long> values) {
        setString(getTargetGroupsFld(), getCommaSeperatedList(values));
    }

    private String getCommaSeperatedList(List<?> values) {
        // Null or empty input yields an empty string; otherwise the elements are joined by their
        // toString and a bare comma.
        return values == null || values.isEmpty() ? "" : StringUtils.join(values, ",");
    }
}
