/*
 * Defines a data binding that fetches current agent status from the gateway through the shared RPC
 * proxy and returns it as a Dataset. The constructor declares agent, group and connection
 * parameters once. execute reads them back by key and splits the comma-separated name filters. Any
 * failure in the RPC call or the Dataset conversion is wrapped in a BindingException with IO error
 * quality.
 */
package com.garvozo.eam.binding;

import com.garvozo.eam.ConnectionLevel;
import com.garvozo.eam.EAMClientModuleHook;
import com.garvozo.eam.scripting.EAMScriptingProxy;
import com.garvozo.ignition.client.gateway_interface.GatewayInterface;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.StringPair;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.vision.api.client.binding.BindingException;
import com.garvozo.vision.api.client.binding.BindingParameter;
import com.garvozo.vision.api.client.binding.BindingType;
import com.garvozo.vision.api.client.binding.DefaultBindingParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class QueryAgentStatusBinding implements BindingType {

    List<BindingParameter<?>> parameters;

    public QueryAgentStatusBinding() {
        parameters = new ArrayList<>();
        parameters.add(new DefaultBindingParameter<>("agentName", "EAMScriptingFunctions.Binding.AgentName", ""));
        parameters.add(new DefaultBindingParameter<>("groupName", "EAMScriptingFunctions.Binding.GroupName", ""));

        // The value is typed Boolean, while the offered options are built from ConnectionLevel
        // ordinals. The null default leaves the connection filter as null.
        parameters.add(new DefaultBindingParameter<>("connected", "EAMScriptingFunctions.Binding.Connection", null, Boolean.class) {
            @Override
            public List<StringPair> getOptionMap() {
                return DefaultBindingParameter.createOrdinalBasedEnumOptions(ConnectionLevel.class, true);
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
    public Object execute(ClientContext clientContext, GatewayInterface gatewayInterface, Map<String, Object> map) throws BindingException {
        String agentName = (String) map.get("agentName");
        String groupName = (String) map.get("groupName");
        // Unlike the history binding's event level, no default is substituted here, so a missing
        // selection reaches the RPC call as null.
        Boolean connectionStatus = (Boolean) map.get("connected");

        // Blank filters become null. Non-blank ones are split on commas with empty tokens dropped,
        // e.g. "A,,B" becomes [A, B], and spaces around names are kept.
        List<String> agentIds = StringUtils.isBlank(agentName) ? null : Arrays.stream(StringUtils.split(agentName, ",")).toList();
        List<String> groupIds = StringUtils.isBlank(groupName) ? null : Arrays.stream(StringUtils.split(groupName, ",")).toList();
        try {
            // Group ids are passed before agent ids, the reverse of the parameter order, so
            // swapping the arguments would silently filter on the wrong field.
            return EAMScriptingProxy.toStatusDataset(EAMClientModuleHook.RPC.queryAgentStatus(groupIds, agentIds, connectionStatus));
        } catch (Exception e) {
            throw new BindingException(QualityCode.Error_IO, e);
        }
    }
}
