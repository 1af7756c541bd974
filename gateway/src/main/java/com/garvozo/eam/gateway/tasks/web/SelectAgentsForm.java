/*
 * Lists the approved agents of one group, sorted by server name without regard to case. Each agent
 * appears as a checkbox labelled with its descriptive server id and, when known, its platform
 * edition in brackets. A no-rows message shows when the group is empty. Each Check holds the agent
 * record's id, so an enclosing CheckGroup collects ids rather than records.
 */
package com.garvozo.eam.gateway.tasks.web;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentProperty;
import com.garvozo.ignition.gateway.web.components.NbspLabel;
import com.garvozo.ignition.gateway.web.models.RecordListModel;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.metro.utils.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Check;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class SelectAgentsForm extends Panel {
    private static final String NO_ROWS_LABEL_KEY = "eam.tasks.SelectAgents.NoRows";
    private static final String SELECT_ALL_LABEL_KEY = "eam.tasks.SelectAgentsForm.SelectAll";
    private static final String TABLE_ROW = "table-row";
    private static final String TABLE_CELL = "table-cell";
    private static final String CHECKBOX = "checkbox";
    private static final String CHECK_ALL_CHECKBOX = "check-all";
    private static final String CHECK_ALL_LABEL = "check-all-label";
    private static final String AGENT_NAME_LABEL = "agent-name-label";
    private static final String NO_ROWS_CONTAINER = "no-rows";
    private static final String NO_ROWS_LABEL = "no-rows-label";


    public SelectAgentsForm(String id, long groupId) {
        super(id);
        // true makes the list leave out agents that are not approved.
        IModel model = getModel(groupId, true);
        setDefaultModel(model);
        initComponents();
    }

    private void initComponents() {
        IModel<? extends List<AgentRecord>> model = (IModel<? extends List<AgentRecord>>) getDefaultModel();
        ListView<AgentRecord> rows = new ListView<AgentRecord>(TABLE_ROW, model) {
            @Override
            protected void populateItem(ListItem<AgentRecord> item) {
                WebMarkupContainer cell = new WebMarkupContainer(TABLE_CELL);
                AgentRecord agentRecord = item.getModelObject();
                String edition = "";
                // The agent model may not know this server. In that case agent is null and the
                // label has no edition suffix.
                Agent agent = EAMGatewayHook.getInstance().getControllerHook().
                        getAgentModel().
                        getAgent(agentRecord.getServerId(),
                                 false);
                if (agent != null) {
                    edition = agent.getProperty(AgentProperty.PlatformEdition);
                    if (!StringUtils.isBlank(edition)) {
                        // An edition such as "Standard" becomes " [Standard]" after the server
                        // name; a blank edition adds nothing.
                        edition = String.format(" [%s]", edition);
                    } else {
                        edition = "";
                    }
                }
                // Wicket requires a CheckGroup ancestor for this Check, and the selection then
                // holds AgentRecord ids.
                cell.add(new Check(CHECKBOX, new Model(agentRecord.getId())));
                cell.add(new NbspLabel(AGENT_NAME_LABEL,
                                       agentRecord.getServerId().toDescriptiveString() + edition));


                item.add(cell);
            }
        };

        // Emptiness is read once at construction, so the no-rows message keeps that visibility
        // even if the list changes later.
        boolean isEmptyGroup = model.getObject().isEmpty();
        WebMarkupContainer noRows = new WebMarkupContainer(NO_ROWS_CONTAINER);

        IModel<String> noRowsLabelModel = new RecordTypeNameModel(AgentRecord.META, NO_ROWS_LABEL_KEY, true);
        Label noRowsLabel = new Label(NO_ROWS_LABEL, noRowsLabelModel);
        noRows.setVisible(isEmptyGroup);
        noRows.add(noRowsLabel);

        add(rows);
        add(noRows);
    }

    private IModel<? extends List<AgentRecord>> getModel(final long groupId, final boolean filterNotApproved) {
        return new RecordListModel<AgentRecord>(AgentRecord.META) {
            @Override
            protected boolean filter(AgentRecord record) {
                // Returns true for agents in another group, or unapproved ones when
                // filterNotApproved is set. Objects.equals boxes groupId and compares by value.
                return !Objects.equals(record.getGroup().getId(), groupId) || (filterNotApproved && !record.isApproved());
            }

            @Override
            public List<AgentRecord> load() {
                List<AgentRecord> agents = super.load();
                // Sorts the loaded list in place by lowercased server name on every load. For
                // example, "beta" and "Alpha" come out as Alpha, beta.
                Collections.sort(agents,
                                 (agentOne, agentTwo) -> agentOne.getServerId().getServerName().toLowerCase().compareTo(
                                         agentTwo.getServerId().getServerName().toLowerCase()));
                return agents;
            }
        };
    }

}
