/*
 * Defines a binding, returning a Dataset, that queries agent event history on the gateway. The
 * constructor builds the parameter list once, with defaults. execute reads those parameters by
 * name, splits the comma-separated agent and group names into arrays and maps the level name to an
 * EventLevel. It then forwards them to the gateway's queryAgentHistory RPC and wraps gateway
 * failures as an I/O-quality binding error.
 */
package com.garvozo.eam.binding;

import com.garvozo.eam.events.EventLevel;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.StringPair;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.vision.api.client.binding.BindingException;
import com.garvozo.vision.api.client.binding.BindingParameter;
import com.garvozo.vision.api.client.binding.BindingType;
import com.garvozo.vision.api.client.binding.DefaultBindingParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class QueryAgentHistoryBinding implements BindingType {

    /**
     * Parameter definitions in insertion order; execute reads values by these same keys, so
     * renaming a key means changing both places.
     */
    List<BindingParameter<?>> parameters = new ArrayList<>();

    public QueryAgentHistoryBinding() {
        // This default is computed once, when the binding is constructed, as eight hours before
        // that moment, and the end default is that same moment; neither advances afterwards.
        parameters.add(new DefaultBindingParameter("startDate", "EAMScriptingFunctions.Binding.StartDate", DateUtils.addHours(new Date(), -8), Date.class));
        parameters.add(new DefaultBindingParameter("endDate", "EAMScriptingFunctions.Binding.EndDate", new Date(), Date.class));
        parameters.add(new DefaultBindingParameter("agentName", "EAMScriptingFunctions.Binding.AgentName", ""));
        parameters.add(new DefaultBindingParameter("groupName", "EAMScriptingFunctions.Binding.GroupName", ""));
        // The options come from EventLevel constant names, so the stored string is one that
        // valueOf in execute can parse.
        parameters.add(new DefaultBindingParameter<String>("eventLevel","EAMScriptingFunctions.Binding.EventLevel", null, String.class ) {
            @Override
            public List<StringPair> getOptionMap() {
                return createNameBasedEnumOptions(EventLevel.class, true);
            }
        });
        parameters.add(new DefaultBindingParameter("limit", "EAMScriptingFunctions.Binding.Limit", 0));
    }

    @Override
    public String getTypeKey() {
        return "EAMScriptingFunctions.agent.history";
    }

    @Override
    public String getTitleKey() {
        return "EAMScriptingFunctions.Binding.QueryAgentHistory.Title";
    }

    @Override
    public String getCategoryKey() {
        return "EAMScriptingFunctions.Binding.Category.EAM";
    }

    @Override
    public List<BindingParameter<?>> getParameters() {
        return parameters;
    }

    @Override
    public Class<?> getReturnType() {
        return Dataset.class;
    }

    @Override
    public Object execute(ClientContext context, GatewayInterface gi, Map<String, Object> params) throws BindingException {
        Date startDate = (Date) params.get("startDate");
        Date endDate = (Date) params.get("endDate");

        String agentName = (String) params.get("agentName");
        String groupName = (String) params.get("groupName");

        String eventLevelStr = (String) params.get("eventLevel");
        Integer limit = TypeUtilities.toInteger(params.get("limit"));

        // A blank level falls back to NORMAL; a non-blank string matching no constant makes
        // valueOf throw IllegalArgumentException, which is not caught here.
        EventLevel eventLevel = StringUtils.isBlank(eventLevelStr) ? EventLevel.NORMAL : EventLevel.valueOf(eventLevelStr);
        // Commons split drops empty tokens and keeps spaces, so "a,,b" gives {"a","b"} and "a, b"
        // gives {"a"," b"}; blank input sends null rather than an empty array.
        String[] agentIds = StringUtils.isBlank(agentName) ? null : StringUtils.split(agentName, ",");
        String[] groupIds = StringUtils.isBlank(groupName) ? null : StringUtils.split(groupName, ",");

        try {
            // Values must line up with the Class array: groups before agents, the String slot sent
            // as null, and the level as its ordinal, so reordering EventLevel constants changes
            // what the gateway receives.
            return gi.moduleInvokeSafe("com.garvozo.eam", "queryAgentHistory",
                new Class<?>[]{String[].class, String[].class, Date.class, Date.class, Integer.class, String.class, Integer.class},
                new Serializable[]{groupIds, agentIds, startDate, endDate, limit, null, eventLevel.ordinal()});
        } catch (GatewayException e) {
            throw new BindingException(QualityCode.Error_IO, e);
        }
    }
}
