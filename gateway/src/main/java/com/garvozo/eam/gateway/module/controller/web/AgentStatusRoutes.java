/*
 * Serves a JSON status summary of controller agents, grouped by agent group, on
 * /status/agents-by-group, with access restricted to the status section. For each group name from
 * the hook it queries that group's agents and writes each agent's name, edition, last
 * communication, status, latest event and backup disk usage. It also sums that disk usage over all
 * agents. Counts of groups, connected agents and all agents follow the group list. mountRoutes
 * must be called on the given RouteGroup for the handler to be reachable.
 */
package com.garvozo.eam.gateway.module.controller.web;

import com.garvozo.eam.gateway.events.EventInstance;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentGroupRecord;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentFilter;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentProperty;
import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.eam.gateway.module.controller.web.agentgroup.SerializableAgentModel;
import com.garvozo.ignition.common.ComparisonOperator;
import com.garvozo.ignition.common.alarming.query.conditions.StringCondition;
import com.garvozo.ignition.gateway.dataroutes.RequestContext;
import com.garvozo.ignition.gateway.dataroutes.RouteGroup;
import com.garvozo.ignition.gateway.dataroutes.WicketAccessControl;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Date;
import java.util.List;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import simpleorm.dataset.SQuery;

public class AgentStatusRoutes {

    private final RouteGroup routes;

    public AgentStatusRoutes(GatewayContext context, RouteGroup group) {
        routes = group;
    }

    public void mountRoutes() {
        routes.newRoute("/status/agents-by-group")
                .handler(this::agentsByGroup)
                .type("application/json")
                .restrict(WicketAccessControl.STATUS_SECTION)
                .mount();
    }

    /**
     * The groups array is attached to json before it is filled. JSONObject holds the array by
     * reference, so groups added later still appear in the output.
     */
    private Object agentsByGroup(RequestContext requestContext, HttpServletResponse httpServletResponse) throws Exception {
        JSONObject json = new JSONObject();
        JSONArray groupsJsonArray = new JSONArray();
        try {
            json.put("groups", groupsJsonArray);

            long usedGwbkBytesAll = 0;
            List<String> groupNames = EAMGatewayHook.getInstance().getGroups();
            for (String groupName : groupNames) {

                JSONObject groupJson = new JSONObject();
                groupJson.put("name", groupName);

                AgentFilter filter = new AgentFilter();
                // Matches agents whose group name equals groupName exactly.
                filter.and(AgentFilter.GROUPNAME, new StringCondition(groupName, ComparisonOperator.Equal));

                List<Agent> agentList = EAMGatewayHook.getInstance().getControllerHook().getAgentModel().queryAgents(filter);
                // When the query returns null, the group is written with only its name and has no
                // agents key.
                if (agentList != null) {

                    JSONArray agentsJsonArray = new JSONArray();
                    groupJson.put("agents", agentsJsonArray);

                    for (Agent agent : agentList) {
                        // Builds a model from the agent's server id and approval state and
                        // refreshes it. The name, last communication time and status are read from
                        // this model.
                        SerializableAgentModel agentGroupModel = new SerializableAgentModel(agent.getServerId(), agent.isApproved());
                        agentGroupModel.update();

                        JSONObject agentJson = new JSONObject();
                        EventInstance event = agent.getLatestEvent();
                        agentJson.put("gateway", agentGroupModel.getName());
                        agentJson.put("platformEdition", agent.getProperty(AgentProperty.PlatformEdition));
                        // lastComm is written as epoch milliseconds and left out when unknown.
                        // lastEvent and eventDate likewise appear only when the agent has an
                        // event.
                        Date lastComm = agentGroupModel.getLastCommDate();
                        if (lastComm != null)
                            agentJson.put("lastComm", agentGroupModel.getLastCommDate().getTime());
                        agentJson.put("status", agentGroupModel.getStatus());

                        if (event != null) {
                            agentJson.put("lastEvent", event.toDisplayString());
                            agentJson.put("eventDate", event.getTimeStamp());
                        }

                        long usedGwbkBytes = Archiver.getInstance().getUsedSpaceBytes(agent.getServerId());
                        agentJson.put("usedGwbkBytes", usedGwbkBytes);
                        // Running total across every group. For example, agents using 100 and 250
                        // bytes in different groups give a usedGwbkBytesAll of 350.
                        usedGwbkBytesAll += usedGwbkBytes;

                        agentsJsonArray.put(agentJson);
                    }
                }
                groupsJsonArray.put(groupJson);
            }
            json.put("groupCount", groupNames.size());
            json.put("connectedCount", EAMGatewayHook.getInstance().getControllerHook().getAgentModel().getConnectedAgentCount());
            json.put("agentCount", EAMGatewayHook.getInstance().getControllerHook().getAgentModel().getAgentCount());
            json.put("usedGwbkBytesAll", usedGwbkBytesAll);

        } catch (JSONException e) {}

        return json;
    }

    @Nullable
    private List<AgentRecord> getAgentsForGroup(AgentGroupRecord agentGroupRecord)
    {
        PersistenceSession session = PersistenceSession.getThreadLocalSession();
        SQuery<AgentRecord> query = new SQuery<AgentRecord>(AgentRecord.META).eq(AgentRecord.GroupId, agentGroupRecord.getId());

        return session.query(query);
    }

}
