/*
 * Defines a binding, returning a Dataset, that queries current agent status on the gateway.
 * execute reads the agent and group names and the optional connection filter, and splits the
 * comma-separated names into arrays. It then forwards them to the queryAgentStatus RPC and turns
 * gateway failures into an I/O-quality binding error.
 */
package com.garvozo.eam.binding;

import com.garvozo.eam.ConnectionLevel;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.StringPair;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.vision.api.client.binding.BindingException;
import com.garvozo.vision.api.client.binding.BindingParameter;
import com.garvozo.vision.api.client.binding.BindingType;
import com.garvozo.vision.api.client.binding.DefaultBindingParameter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class QueryAgentStatusBinding implements BindingType {

    List<BindingParameter<?>> parameters = new ArrayList<>();

    public QueryAgentStatusBinding() {
        parameters.add(new DefaultBindingParameter("agentName", "EAMScriptingFunctions.Binding.AgentName", ""));
        parameters.add(new DefaultBindingParameter("groupName", "EAMScriptingFunctions.Binding.GroupName", ""));
        // Declared as Boolean with a null default, while its options are built from
        // ConnectionLevel ordinals; execute casts whatever value arrives to Boolean.
        parameters.add(new DefaultBindingParameter<Boolean>("connected","EAMScriptingFunctions.Binding.Connection", null, Boolean.class) {
            @Override
            public List<StringPair> getOptionMap() {
                return createOrdinalBasedEnumOptions(ConnectionLevel.class, true);
            }
        });
    }

    @Override
    public String getTypeKey() {
        return "EAMScriptingFunctions.agent.status";
    }

    @Override
    public String getTitleKey() {
        return "EAMScriptingFunctions.Binding.QueryAgentStatus.Title";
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
        String agentName = (String) params.get("agentName");
        String groupName = (String) params.get("groupName");

        // A null filter is passed on unchanged as the third RPC argument.
        Boolean connectionStatus = (Boolean) params.get("connected");

        // Blank names send null; otherwise "a,b" becomes {"a","b"}, with empty tokens dropped and
        // surrounding spaces kept.
        String[] agentIds = StringUtils.isBlank(agentName) ? null : StringUtils.split(agentName, ",");
        String[] groupIds = StringUtils.isBlank(groupName) ? null : StringUtils.split(groupName, ",");

        try {
            // Groups come before agents, the same order the history binding uses, and each value
            // must match its entry in the Class array.
            return gi.moduleInvokeSafe("com.garvozo.eam", "queryAgentStatus",
                    new Class<?>[]{String[].class, String[].class, Boolean.class},
                    new Serializable[]{groupIds, agentIds, connectionStatus});
        } catch (GatewayException e) {
            // Any gateway failure surfaces to the binding as an I/O-quality error with the
            // original exception attached.
            throw new BindingException(QualityCode.Error_IO, e);
        }
    }
}
