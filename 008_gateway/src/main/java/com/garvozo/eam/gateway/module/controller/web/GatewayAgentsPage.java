/*
 * Shows the agent records as a Wicket record table in the gateway config pages, sorted
 * case-insensitively by server name. Columns come partly from each AgentRecord and partly from a
 * SerializableAgentModel cached per gateway name. The row actions depend on whether the record is
 * approved, and a single table-level link opens EditGroupsPage. The column list and the model
 * cache are transient and built lazily, so they are rebuilt on first use after the page is
 * deserialized.
 */
package com.garvozo.eam.gateway.module.controller.web;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.module.controller.web.agentgroup.EditGroupsPage;
import com.garvozo.eam.gateway.module.controller.web.agentgroup.SerializableAgentModel;
import com.garvozo.eam.gateway.module.controller.web.agentgroup.actions.ApproveAgentAction;
import com.garvozo.eam.gateway.module.controller.web.agentgroup.actions.DeleteAgentAction;
import com.garvozo.eam.gateway.module.controller.web.agentgroup.actions.RestartAgentAction;
import com.garvozo.eam.gateway.module.controller.web.agentgroup.actions.ViewAgentDetailsAction;
import com.garvozo.eam.gateway.module.controller.web.agentgroup.actions.VisitAgentAction;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.actions.AbstractLinkAction;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.models.RecordListModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

public class GatewayAgentsPage extends RecordActionTable<AgentRecord> {

    /**
     * Not serialized with the page; getCalculatedFields rebuilds it whenever it is null.
     */
    transient List<ICalculatedField<AgentRecord>> calcFields;
    /**
     * Maps gateway name to its live agent model, so all model-backed columns of one row share a
     * single instance; created on demand by getAgentModel.
     */
    transient HashMap<String, SerializableAgentModel> models;


    public GatewayAgentsPage(IConfigPage configPage) {
        super(configPage);
    }

    @Override
    protected RecordMeta<AgentRecord> getRecordMeta() {
        return AgentRecord.META;
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return Pair.of(EAMGatewayHook.EAM_CATEGORY.getName(), "agent-overview");
    }

    @Override
    protected String getTitleKey() {
        return "eam.GatewayAgentsPage.Title";
    }

    /**
     * Replaces the default list model with one that sorts the loaded records before the table sees
     * them.
     */
    @Override
    protected IModel<List<AgentRecord>> createRecordModel(RecordMeta<AgentRecord> meta) {
        return new AgentRecordModel();
    }

    @Override
    protected WebMarkupContainer newRecordAction(String id) {
        return new WebMarkupContainer(id);
    }

    @Override
    protected void addRecordActions(RepeatingView view) {
        // The only page-level action, shown once for the table rather than per row.
        view.add(new Component[]{new EditGroupsLink(view.newChildId())});
    }

    @Override
    protected void addRecordInstanceActions(RepeatingView view, AgentRecord record) {
        // Delete is offered for every record; the branch below adds either Approve alone or the
        // three actions for approved agents, and the add order is the display order.
        view.add(new Component[]{new DeleteAgentAction(view.newChildId(), configPage, this, record)});
        if(!record.isApproved()) {
            view.add(new Component[]{new ApproveAgentAction(view.newChildId(), configPage, this, record)});
        } else {
            view.add(new Component[]{new ViewAgentDetailsAction(view.newChildId(), configPage, this, record)});
            view.add(new Component[]{new VisitAgentAction(view.newChildId(), configPage, this, record)});
            view.add(new Component[]{new RestartAgentAction(view.newChildId(), configPage, this, record)});
        }
    }

    @Override
    protected List<ICalculatedField<AgentRecord>> getCalculatedFields() {
        // Lazy build, and the add order below is the column order: gateway name, status, group,
        // version, platform edition, license, last communication; the capacity of 7 matches the
        // seven columns added.
        if(calcFields == null) {
            calcFields = new ArrayList<>(7);

            calcFields.add(new ICalculatedField<AgentRecord>() {
                @Override
                public String getHeaderKey() {
                    return "AgentRecord.Gateway.Name";
                }

                @Override
                public Object getFieldvalue(AgentRecord record) {
                    return record.getGatewayName();
                }
            });

            calcFields.add(new ICalculatedField<AgentRecord>() {
                @Override
                public String getHeaderKey() {
                    return "AgentRecord.Status.Name";
                }

                @Override
                public Object getFieldvalue(AgentRecord record) {
                    // Status, version, edition and license are read from the cached agent model
                    // rather than from the stored record.
                    SerializableAgentModel model = getAgentModel(record);
                    return model.getStatus();
                }
            });

            calcFields.add(new ICalculatedField<AgentRecord>() {
                @Override
                public String getHeaderKey() {
                    return "AgentRecord.Group.Name";
                }

                @Override
                public Object getFieldvalue(AgentRecord record) {
                    return record.getGroupName();
                }
            });

            calcFields.add(new ICalculatedField<AgentRecord>() {
                @Override
                public String getHeaderKey() {
                    return "AgentRecord.Version.Name";
                }

                @Override
                public Object getFieldvalue(AgentRecord record) {
                    SerializableAgentModel model = getAgentModel(record);
                    return model.getVersion();
                }
            });

            calcFields.add(new ICalculatedField<AgentRecord>() {
                @Override
                public String getHeaderKey() {
                    return "AgentRecord.PlatformEdition.Name";
                }

                @Override
                public Object getFieldvalue(AgentRecord record) {
                    SerializableAgentModel model = getAgentModel(record);
                    return model.getPlatformEdition();
                }
            });

            calcFields.add(new ICalculatedField<AgentRecord>() {
                @Override
                public String getHeaderKey() {
                    return "AgentRecord.License.Name";
                }

                @Override
                public Object getFieldvalue(AgentRecord record) {
                    SerializableAgentModel model = getAgentModel(record);
                    return model.getLicenseKey();
                }
            });

            calcFields.add(new ICalculatedField<AgentRecord>() {
                @Override
                public String getHeaderKey() {
                    return "AgentRecord.LastComm.Name";
                }

                @Override
                public Object getFieldvalue(AgentRecord record) {
                    SerializableAgentModel model = getAgentModel(record);
                    // This is the only column here that calls update() on the shared model before
                    // reading it; the status, version, edition and license columns read the model
                    // without refreshing it.
                    model.update();
                    return model.getLastComm();
                }
            });
        }

        return calcFields;
    }

    private SerializableAgentModel getAgentModel(AgentRecord record) {
        if(models == null) models = new HashMap<>();
        // The model is built from the server id and approval flag only when the gateway name is
        // first seen, and reused on every later lookup. So two records with the same gateway name
        // share one model, and the approval flag stays as it was captured until the map is
        // rebuilt.
        SerializableAgentModel model = models.computeIfAbsent(record.getGatewayName(), key -> {
            return new SerializableAgentModel(record.getServerId(), record.isApproved());
        });
        return model;
    }

    private class AgentRecordModel extends RecordListModel<AgentRecord> {
        public AgentRecordModel() {
            super(AgentRecord.META);
        }

        @Override
        protected List<AgentRecord> load() {
            List<AgentRecord> agents = super.load();
            // Sorts the freshly loaded list in place on each load by lower-cased server name. For
            // example, "beta" comes before "Gamma", whereas a case-sensitive compare would put
            // "Gamma" first because uppercase letters sort before lowercase.
            Collections.sort(agents, (agentOne, agentTwo) ->
                    agentOne.getServerId()
                    .getServerName()
                    .toLowerCase()
                    .compareTo(agentTwo.getServerId().getServerName().toLowerCase()));
            return agents;
        }
    }

    /**
     * Table-level link with the "new" CSS class; clicking it opens an EditGroupsPage panel that is
     * given this table.
     */
    private class EditGroupsLink extends AbstractLinkAction {
        public EditGroupsLink(String id) {
            super(id, GatewayAgentsPage.this.configPage, GatewayAgentsPage.this);
        }

        @Override
        public IModel getLabel() {
            return new LenientResourceModel("eam.GatewayAgentsPage.EditGroups.Link");
        }

        @Override
        protected String getCssClass() {
            return "new";
        }

        @Override
        public ConfigPanel getPanel() {
            return new EditGroupsPage(configPage, GatewayAgentsPage.this);
        }
    }
}
