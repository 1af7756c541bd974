/*
 * Builds a wizard step where the user picks the source gateway: either the local system or one
 * running agent, listed under its agent group. All choices sit in one required radio group that is
 * bound by property name to the selectedGateway field. The constructor seeds that field from the
 * task settings record. applyState writes it back when the wizard applies the step. Group and
 * agent lists are loaded from persistence and the agent model on each render through
 * AgentListModel.
 */
package com.garvozo.eam.gateway.tasks.web;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentGroupRecord;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentFilter;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentModel;
import com.garvozo.eam.gateway.tasks.JSONKeyValueSettings;
import com.garvozo.ignition.common.alarming.query.conditions.BooleanCondition;
import com.garvozo.ignition.common.alarming.query.conditions.StringEnumCondition;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Radio;
import org.apache.wicket.markup.html.form.RadioGroup;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

import simpleorm.dataset.SQuery;

public class SelectSourceGatewayStep extends WizardStep {

    /**
     * Settings key holding the chosen gateway; it is read in the constructor and written in
     * applyState.
     */
    public static final String SETTINGS_SEL_GATEWAY = "selectedGateway";

    private final JSONKeyValueSettings settings;

    RadioGroup<String> radioGroup;

    /**
     * Bound through PropertyModel by the literal name "selectedGateway", so renaming the field
     * breaks the radio group binding.
     */
    private String selectedGateway;

    public SelectSourceGatewayStep(IModel dataModel) {
        super(new LenientResourceModel("eam.tasks.sendProject.SourceGateway"), null, dataModel);
        // The task settings are the second record of the wizard's data model
        List<? extends PersistentRecord> items = (List)dataModel.getObject();
        settings = (JSONKeyValueSettings)items.get(1);

        radioGroup = new RadioGroup<String>("GatewaySelection", new PropertyModel<String>(this, "selectedGateway"));
        // A required radio group fails form validation when no radio is checked, so the step
        // cannot be completed without a choice.
        radioGroup.setRequired(true);
        add(radioGroup);

        // The local option stores the fixed value "__local__" in selectedGateway, while agent
        // radios store server names.
        Radio<String> localRadio = new Radio("localSystem", Model.of("__local__"));
        radioGroup.add(localRadio);

        ListView<DisplayAgentGroup> groupsView = new ListView<DisplayAgentGroup>("agentGroups", new AgentListModel()) {

            @Override
            protected void populateItem(ListItem listItem) {
                final DisplayAgentGroup group = (DisplayAgentGroup)listItem.getModelObject();

                Label groupLbl = new Label("groupName", Model.of(group.groupName));
                listItem.add(groupLbl);

                ListView<String> agentList = new ListView<String>("agents", group.agents) {
                    @Override
                    protected void populateItem(ListItem<String> listItem) {
                        // Each agent radio's model is the agent's server name, so choosing it puts
                        // that name into selectedGateway.
                        Radio<String> agentRadio = new Radio("remoteSystem", listItem.getModel());
                        listItem.add(agentRadio);
                        Label agentLbl = new Label("agentName", listItem.getModel());
                        listItem.add(agentLbl);
                    }
                };
                listItem.add(agentList);

                // Shown only when a group has no running agents, so the group heading still
                // appears with a placeholder instead of an empty list.
                WebMarkupContainer emptyAgents = new WebMarkupContainer("emptyAgents") {
                    @Override
                    public boolean isVisible() {
                        return group.agents.isEmpty();
                    }
                };
                listItem.add(emptyAgents);
            }
        };
        radioGroup.add(groupsView);

        // Pre-checks the radio whose value equals the previously saved selection.
        this.selectedGateway = (String)settings.get(SETTINGS_SEL_GATEWAY);

    }

    /**
     * Being loadable and detachable, the group list is rebuilt from current data on each request
     * after detach rather than kept in the session.
     */
    private class AgentListModel extends LoadableDetachableModel<List<DisplayAgentGroup>> {
        @Override
        protected List<DisplayAgentGroup> load() {
            AgentModel agentModel = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();
            PersistenceInterface pi = EAMGatewayHook.getInstance().getContext().getPersistenceInterface();
            List<AgentGroupRecord> groups = pi.query(new SQuery(AgentGroupRecord.META));
            List<DisplayAgentGroup> displays = new ArrayList<DisplayAgentGroup>(groups.size());
            for (AgentGroupRecord group : groups) {
                AgentFilter filter = new AgentFilter();
                // Chaining both conditions restricts the query to agents in this group that are
                // running, so stopped agents never appear.
                filter = (AgentFilter)filter.and(AgentFilter.GROUPNAME, new StringEnumCondition(group.getName()));
                filter = (AgentFilter)filter.and(AgentFilter.RUNNING, new BooleanCondition(true));
                List<Agent> agents = agentModel.queryAgents(filter);
                List<String> agentNames = new ArrayList<String>(agents.size());
                for (Agent a : agents) {
                    String agentName = a.getServerId().getServerName();
                    // Removes duplicate server names while keeping first-seen order, so two agents
                    // reporting server "A" yield one entry and one radio.
                    if (!agentNames.contains(agentName)) {
                        agentNames.add(agentName);
                    }
                }
                DisplayAgentGroup display = new DisplayAgentGroup(group.getName(), agentNames);
                displays.add(display);
            }
            return displays;
        }
    }

    @Override
    public void applyState() {
        super.applyState();
        // Copies the bound selection into the shared settings record, which later steps or the
        // task read by SETTINGS_SEL_GATEWAY.
        settings.set(SETTINGS_SEL_GATEWAY, selectedGateway);
    }

    /**
     * Serializable because instances live in list item models that Wicket stores with the page.
     */
    public static class DisplayAgentGroup implements Serializable {
        final String groupName;
        final List<String> agents;

        public DisplayAgentGroup(String groupName, List<String> agents) {
            this.groupName = groupName;
            this.agents = agents;
        }
    }
}
