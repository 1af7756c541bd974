/*
 * Lists agent group records in a config table with the record actions the base table provides. It
 * adds a link that returns to a freshly built group assignment panel. Before a group is deleted,
 * every agent that belongs to it is moved to the default group in the same persistence session.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup;

import com.garvozo.eam.gateway.module.controller.AgentGroupRecord;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmedTaskVetoException;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.actions.AbstractLinkAction;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.models.RecordListModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.List;
import java.util.Objects;

import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

import simpleorm.dataset.SQuery;

public class EditGroupNames extends RecordActionTable<AgentGroupRecord> {

    private final ConfigPanel parentPanel;
    private final ConfigPanel basePanel;

    public EditGroupNames(IConfigPage configPage, ConfigPanel parentPanel, ConfigPanel basePanel) {
        super(configPage);
        this.parentPanel = parentPanel;
        this.basePanel = basePanel;
    }

    @Override
    protected RecordMeta<AgentGroupRecord> getRecordMeta() {
        return AgentGroupRecord.META;
    }


    @Override
    protected IModel<List<AgentGroupRecord>> createRecordModel(RecordMeta<AgentGroupRecord> meta) {
        // The list model takes all AgentGroupRecord rows and calls this filter for each one.
        return new RecordListModel<AgentGroupRecord>(getRecordMeta()) {
            @Override
            protected boolean filter(AgentGroupRecord record) {
                // Gives true only for a group whose name is exactly "Default Group", compared
                // case-sensitively.
                return "Default Group".equals(record.getName());
            }
        };
    }

    /**
     * Adds no veto, so this override raises no objection to deleting any group.
     */
    @Override
    public void canDelete(AgentGroupRecord record) throws ConfirmedTaskVetoException {
    }

    @Override
    protected void doDeleteRelatedRecords(PersistenceSession session,
        AgentGroupRecord record) {
        // Queries every agent and compares each agent's group to the deleted record with
        // Objects.equals. Matching agents are reassigned to the default group in the deletion's
        // session, so no agent is left pointing at a removed group.
        AgentGroupRecord defaultGroup = AgentGroupRecord.getDefaultGroup(session);
        List<AgentRecord> allAgents = session.query(new SQuery(AgentRecord.META));
        allAgents.stream().filter(agent -> Objects.equals(agent.getGroup(), record))
            .forEach(agent -> agent.setGroup(defaultGroup));
    }

    @Override
    protected void addRecordActions(RepeatingView view) {
        super.addRecordActions(view);
        // Keeps the base table's actions and adds the back link after them.
        view.add(new BackLink(view.newChildId(), configPage, parentPanel));
    }


    private class BackLink extends AbstractLinkAction {

        public BackLink(String id, IConfigPage configPage, ConfigPanel parentPanel) {
            super(id, configPage, parentPanel);
        }

        @Override
        public IModel getLabel() {
            return new LenientResourceModel("eam.EditGroupsPage.Back");
        }

        @Override
        protected String getCssClass() {
            return null;
        }

        @Override
        public ConfigPanel getPanel() {
            // Builds a new EditGroupsPage, which reloads groups and agents from persistence, with
            // basePanel as its return panel.
            return new EditGroupsPage(configPage, basePanel);
        }
    }
}
