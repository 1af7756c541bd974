/*
 * Supplies the choice list for the target project wizard step: the merged project names reported
 * by the agents in the controller's agent model. As a Wicket LoadableDetachableModel, it runs load
 * when the list is first needed and again after each detach, so agent data is reread rather than
 * kept across requests.
 */
package com.garvozo.eam.gateway.tasks.impl.sendresources;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentProjectDetail;
import com.garvozo.eam.gateway.tasks.JSONKeyValueSettings;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

public class AgentProjectModel extends LoadableDetachableModel<List<String>> {
    private final IModel<? extends List<? extends PersistentRecord>> dataModel;

    public AgentProjectModel(IModel<? extends List<? extends PersistentRecord>> dataModel) {
        this.dataModel = dataModel;
    }

    @Override
    protected List<String> load() {
        // Reads the second record of the wizard data as the JSON settings, so the data list needs
        // at least two records.
        JSONKeyValueSettings settings = (JSONKeyValueSettings) dataModel.getObject().get(1);
        String src = (String) settings.get("src_proj");
        List<String> ret = new ArrayList<>();

        ControllerHook hook = EAMGatewayHook.getInstance().getControllerHook();
        // With no controller hook, the list is empty.
        if (hook != null) {
            // build a set of all projects from all agents
            Map<String, AgentProjectDetail> projSet = new HashMap<>();
            for (Agent a : hook.getAgentModel().getAgents()) {
                for (AgentProjectDetail apd : a.getKnownProjects()) {
                        // Keys are lowercased, so names that differ only in case merge into one
                        // entry, and a later agent's casing replaces an earlier one.
                        projSet.put(apd.getProjectName().toLowerCase(), apd);
                }
            }

            List<String> keys = new ArrayList<>(projSet.keySet());
            // Sorting the lowercase keys orders names without regard to case; for Beta, alpha and
            // Gamma the result is alpha, Beta, Gamma.
            Collections.sort(keys);
            for (String k : keys) {
                AgentProjectDetail apd = projSet.get(k);
                ret.add(apd.getProjectName());
            }
        }
        return ret;
    }
}
