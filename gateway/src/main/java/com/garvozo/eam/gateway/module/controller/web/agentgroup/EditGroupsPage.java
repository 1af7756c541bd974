/*
 * Edits which group each agent belongs to. It keeps a serializable copy of every group and agent
 * in memory, and the Ajax controls change only that copy. The constructor loads all groups and
 * agents once and files each agent under its group. Each group row offers checkboxes, a select-all
 * box and a dropdown of the other groups. Choosing a group in the dropdown moves the checked
 * agents there and re-renders the form. Submitting the form writes every agent's in-memory group
 * back to its record, then shows the return panel.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentGroupRecord;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentProperty;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.wicket.Application;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.util.ListModel;

import simpleorm.dataset.SQuery;

public class EditGroupsPage extends ConfigPanel {

    /**
     * Kept in fields because the Ajax handlers repaint the form and the submit handler reads the
     * list view's model.
     */
    Form form;
    AgentGroupView listView;
    private IConfigPage configPage;

    public EditGroupsPage(IConfigPage configPage, ConfigPanel returnPanel) {
        super("eam.EditGroupsPage.Title", configPage, returnPanel);
        this.configPage = configPage;

        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
        PersistenceInterface pi = context.getPersistenceInterface();
        List<AgentGroupRecord> groupRecords = pi.query(new SQuery(AgentGroupRecord.META));
        // Groups are keyed by id so that each agent can be filed under its group in one pass; the
        // display order comes from HashMap values and is not sorted.
        HashMap<Long, SimpleAgentGroup> groupsMap = new HashMap<>();
        groupRecords.forEach(groupRecord ->
            groupsMap.put(groupRecord.getId(), new SimpleAgentGroup(groupRecord)));
        List<AgentRecord> agentRecords = pi.query(new SQuery(AgentRecord.META));
        for (AgentRecord record : agentRecords) {
            // Assumes every agent's group id is a key of groupsMap, because the result is used
            // without a null check.
            SimpleAgentGroup group = groupsMap.get(record.getGroupId());
            group.addAssignedAgent(new SimpleAgent(record));
        }
        List<SimpleAgentGroup> groupList = new ArrayList<>(groupsMap.values());
        ListModel<SimpleAgentGroup> agentGroupModel = new ListModel<>(groupList);

        form = new Form<>("form") {
            @Override
            public void onSubmit() {

                GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
                PersistenceInterface pi = context.getPersistenceInterface();

                List<SimpleAgentGroup> agentGroups = listView.getModelObject();
                for (SimpleAgentGroup group : agentGroups) {
                    AgentGroupRecord groupRecord = pi.find(AgentGroupRecord.META,
                        group.id);
                    List<SimpleAgent> assignedAgents = group.getAssignedAgentsModel().getObject();
                    for (SimpleAgent theAgent : assignedAgents) {
                        AgentRecord record = pi.find(AgentRecord.META, theAgent.id);
                        if (record != null) {
                            record.setGroup(groupRecord);
                            pi.save(record);
                            try {
                                // Any exception from the update notification is discarded, so the
                                // save above stays in place and the loop goes on.
                                pi.notifyRecordUpdated(record);
                            }
                            catch (Exception ex) {
                            }
                        }
                    }
                }
                configPage.setConfigPanel(EditGroupsPage.this.returnPanel);
            }
        };
        // An output markup id is needed for target.add(form) in the Ajax handlers to re-render the
        // form.
        form.setOutputMarkupId(true);
        add(form);

        listView = new AgentGroupView("items", agentGroupModel);
        form.add(listView);

        // The intersection cast makes the lambda serializable so the link can be stored with the
        // page. This page becomes the parent for the back link, and returnPanel becomes the base.
        Link editGroupNames = configPage.createLink("editGroupNames", (IConfigPage.IConfigLinkHandler & Serializable) () ->
            new EditGroupNames(configPage, EditGroupsPage.this, returnPanel));
        editGroupNames.add(new Label("editGroupNamesLbl",
            new LenientResourceModel("eam.EditGroupsPage.EditGroupNames.Link")));
        form.add(editGroupNames);
    }

    /**
     * In-memory copy of a group with its member agents and the state of its select-all checkbox.
     */
    private class SimpleAgentGroup implements Serializable {

        public final Long id;
        public final String name;

        List<SimpleAgent> assignedAgents = new ArrayList<>();
        boolean allNoneChecked = false;


        public SimpleAgentGroup(AgentGroupRecord record) {
            this.id = record.getId();
            this.name = record.getName();
        }

        public ListModel<SimpleAgent> getAssignedAgentsModel() {
            // Each call wraps the same assignedAgents list, so moves made through add and remove
            // are seen by every model taken from it.
            return new ListModel<>(assignedAgents);
        }

        public void addAssignedAgent(SimpleAgent agent) {
            assignedAgents.add(agent);
        }

        public void removeAssignedAgent(SimpleAgent agent) {
            // SimpleAgent does not override equals, so this removes the exact instance passed in.
            assignedAgents.remove(agent);
        }

        @Override
        public String toString() {
            return name;
        }

        public void setAllNoneChecked(boolean allNoneChecked) {
            this.allNoneChecked = allNoneChecked;
        }
    }

    private class SimpleAgent implements Serializable {

        public final Long id;
        public final String agentName;
        boolean isChecked = false;

        /**
         * The display name is the gateway name with the platform edition appended in brackets when
         * the agent model knows the agent and the edition is not blank, e.g. "Plant1" with edition
         * "Standard" becomes "Plant1 [Standard]".
         */
        public SimpleAgent(AgentRecord record) {
            this.id = record.getId();

            String edition = "";
            Agent agent = EAMGatewayHook.getInstance().getControllerHook().getAgentModel()
                .getAgent(record.getServerId(), false);
            if (agent != null) {
                edition = agent.getProperty(AgentProperty.PlatformEdition);
                if (!StringUtils.isBlank(edition)) {
                    edition = String.format(" [%s]", edition);
                } else {
                    edition = "";
                }
            }

            agentName = record.getGatewayName() + edition;
        }

        @Override
        public String toString() {
            return agentName;
        }

        public boolean isChecked() {
            return isChecked;
        }

        public void setChecked(boolean checked) {
            isChecked = checked;
        }
    }

    /**
     * Renders one row per group with its agents, a select-all box, a dropdown for moving agents
     * and an empty-group message.
     */
    protected class AgentGroupView extends ListView<SimpleAgentGroup> {

        public AgentGroupView(String id, ListModel<SimpleAgentGroup> model) {
            super(id, model);
        }

        @Override
        protected void populateItem(ListItem<SimpleAgentGroup> item) {
            SimpleAgentGroup agentGroup = item.getModelObject();
            item.add(new Label("agentGroupName", agentGroup.name));
            // The dropdown lists every group except the one in this row, so agents can only be
            // moved to another group.
            List<SimpleAgentGroup> filteredGroups = getModelObject().stream()
                .filter(theGroup -> !Objects.equals(theGroup.id, agentGroup.id))
                .collect(Collectors.toList());

            ListModel<SimpleAgent> agentsModel = agentGroup.getAssignedAgentsModel();
            AgentView agentView = new AgentView("agents", agentsModel, filteredGroups);
            item.add(agentView);

            // Setting or clearing select-all sets every agent in this group to the same checked
            // state, then repaints the whole form so each checkbox shows its new value.
            CheckBox allNoneChk = new CheckBox("allNoneChk", new PropertyModel(agentGroup, "allNoneChecked"));
            allNoneChk.add(new AjaxFormComponentUpdatingBehavior("change") {
                protected void onUpdate(AjaxRequestTarget target) {
                    List<SimpleAgent> agents = agentsModel.getObject();
                    if (allNoneChk.getModel().getObject()) {
                        agents.forEach(agent -> agent.setChecked(true));
                    } else {
                        agents.forEach(agent -> agent.setChecked(false));
                    }
                    target.add(form);
                }
            });
            item.add(allNoneChk);

            Label allNonLbl = new Label("allNonLbl",
                new LenientResourceModel("eam.EditGroupsPage.SelectAll"));
            item.add(allNonLbl);

            WebMarkupContainer selectContainer = new WebMarkupContainer("selectContainer");
            selectContainer.setOutputMarkupId(true);
            item.add(selectContainer);

            Label selectDescr = new Label("selectDescr",
                new LenientResourceModel("eam.EditGroupsPage.Group.Select.Descr")) {
                @Override
                public boolean isVisible() {
                    // The description and dropdown appear only while the group has agents; the
                    // no-items message below uses the opposite test.
                    return !agentsModel.getObject().isEmpty();
                }
            };
            selectContainer.add(selectDescr);

            DropDownChoice<SimpleAgentGroup> groupChoice = new DropDownChoice<SimpleAgentGroup>(
                "agentGroupSelect", agentView.targetGroupModel, agentView.choicesModel) {
                @Override
                public boolean isVisible() {
                    return !agentsModel.getObject().isEmpty();

                }
            };
            selectContainer.add(groupChoice);
            groupChoice.add(new AjaxFormComponentUpdatingBehavior("change") {
                // Moves only the agents checked in this group into the chosen group and clears
                // their checks. Select-all is then reset, and the form is repainted so both rows
                // show the new membership.
                protected void onUpdate(AjaxRequestTarget target) {
                    List<SimpleAgent> agents = agentsModel.getObject();
                    SimpleAgentGroup selectedGroup = agentView.targetGroupModel.getObject();
                    // The checked agents are first copied into a new list because the loop below
                    // removes them from the list being read.
                    List<SimpleAgent> selectedAgents = agents.stream().filter(agent -> agent.isChecked()).collect(
                        Collectors.toList());
                    selectedAgents
                        .forEach(agent -> {
                            agentGroup.removeAssignedAgent(agent);
                            selectedGroup.addAssignedAgent(agent);
                            agent.setChecked(false);
                        });

                    agentGroup.setAllNoneChecked(false);
                    target.add(form);
                }
            });

            WebMarkupContainer noItemsContainer = new WebMarkupContainer("noItemsContainer");
            noItemsContainer.setOutputMarkupId(true);
            item.add(noItemsContainer);
            Label noItemsLbl = new Label("noitems",
                new LenientResourceModel("eam.EditGroupsPage.Group.NoItems")) {
                @Override
                public boolean isVisible() {
                    return agentsModel.getObject().isEmpty();
                }
            };
            noItemsContainer.add(noItemsLbl);
        }
    }

    protected class AgentView extends ListView<SimpleAgent> {

        /**
         * Holds the dropdown choice for one group's row; a new model is made for each AgentView.
         */
        protected Model<SimpleAgentGroup> targetGroupModel = new Model<>();
        protected ListModel<SimpleAgentGroup> choicesModel;

        public AgentView(String id, ListModel<SimpleAgent> agents, List<SimpleAgentGroup> filteredGroups) {
            super(id, agents);
            this.choicesModel = new ListModel<>(filteredGroups);

        }

        @Override
        protected void populateItem(ListItem<SimpleAgent> item) {
            SimpleAgent agent = item.getModelObject();
            item.add(new Label("agentName", agent.agentName));
            CheckBox checkBox = new CheckBox("checkbox",
                new PropertyModel(agent, "isChecked"));
            // The handler is empty, but the Ajax behaviour still pushes each checkbox change into
            // isChecked at once. That way the move and select-all handlers read current values
            // without a form submit.
            checkBox.add(new AjaxFormComponentUpdatingBehavior("change") {
                protected void onUpdate(AjaxRequestTarget target) {
                }
            });
            item.add(checkBox);
        }
    }
}
