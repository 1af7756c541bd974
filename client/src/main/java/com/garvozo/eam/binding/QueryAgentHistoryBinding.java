/*
 * Defines a data binding that fetches agent event history from the gateway through the shared RPC
 * proxy and returns it as a Dataset. The constructor builds the parameter list once. execute reads
 * those same keys back from the supplied map. It turns blank name filters into null and
 * comma-separated ones into lists, and sends the event level as an ordinal. Any failure during the
 * RPC call or the Dataset conversion is wrapped in a BindingException with IO error quality.
 */
package com.garvozo.eam.binding;

import com.garvozo.eam.EAMClientModuleHook;
import com.garvozo.eam.events.EventLevel;
import com.garvozo.eam.scripting.EAMScriptingProxy;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

public class QueryAgentHistoryBinding implements BindingType {

    List<BindingParameter<?>> parameters;

    public QueryAgentHistoryBinding() {
        parameters = new ArrayList<>();
        // Defaults are computed once, when the binding object is built. The default window is
        // therefore the eight hours before construction, not before each execution.
        parameters.add(new DefaultBindingParameter<>("startDate", "EAMScriptingFunctions.Binding.StartDate", DateUtils.addHours(new Date(), -8), Date.class));
        parameters.add(new DefaultBindingParameter<>("endDate", "EAMScriptingFunctions.Binding.EndDate", new Date(), Date.class));
        parameters.add(new DefaultBindingParameter<>("agentName", "EAMScriptingFunctions.Binding.AgentName", ""));
        parameters.add(new DefaultBindingParameter<>("groupName", "EAMScriptingFunctions.Binding.GroupName", ""));
        // Options are EventLevel constant names, which execute resolves with valueOf. The null
        // default counts as blank there and becomes NORMAL.
        parameters.add(new DefaultBindingParameter<>("eventLevel", "EAMScriptingFunctions.Binding.EventLevel", null, String.class) {
            @Override
            public List<StringPair> getOptionMap() {
                return DefaultBindingParameter.createNameBasedEnumOptions(EventLevel.class, true);
            }
        });
        // The limit defaults to 0 and is passed to the RPC call unchanged; this binding applies no
        // cap of its own.
        parameters.add(new DefaultBindingParameter<>("limit", "EAMScriptingFunctions.Binding.Limit", 0));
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
    public Object execute(ClientContext clientContext, GatewayInterface gatewayInterface, Map<String, Object> map) throws BindingException {
        Date startDate = (Date) map.get("startDate");
        Date endDate = (Date) map.get("endDate");
        String agentName = (String) map.get("agentName");
        String groupName = (String) map.get("groupName");
        String eventLevelStr = (String) map.get("eventLevel");
        Integer limit = TypeUtilities.toInteger(map.get("limit"));
        // A blank or missing level falls back to NORMAL. A name that matches no EventLevel
        // constant makes valueOf throw IllegalArgumentException here, outside the try, so it is
        // not wrapped in a BindingException.
        EventLevel eventLevel = StringUtils.isBlank(eventLevelStr) ? EventLevel.NORMAL : EventLevel.valueOf(eventLevelStr);

        // A blank filter becomes null rather than an empty list. Otherwise StringUtils.split drops
        // empty tokens and keeps surrounding spaces, so "A,,B" gives [A, B] and "A, B" gives [A, "
        // B"].
        List<String> agentIds = StringUtils.isBlank(agentName) ? null : Arrays.stream(StringUtils.split(agentName, ",")).toList();
        List<String> groupIds = StringUtils.isBlank(groupName) ? null : Arrays.stream(StringUtils.split(groupName, ",")).toList();
        try {
            // Group ids come before agent ids in this call, the reverse of the parameter order.
            // The level travels as its ordinal, so reordering the EventLevel constants changes the
            // value sent.
            return EAMScriptingProxy.toHistoryDataset(EAMClientModuleHook.RPC.queryAgentHistory(groupIds, agentIds, startDate, endDate, limit, eventLevel.ordinal()));
        } catch (Exception e) {
            throw new BindingException(QualityCode.Error_IO, e);
        }
    }
}
