/*
 * Lists the gateway tasks whose type is owned by "eam" in a record table. It adds a Targets column
 * that summarizes each task's agents, groups and controller, and a detail action that opens a
 * summary panel. The constructor attaches a one-second Ajax timer that repaints the table when the
 * task count changes. Both the detail action and the Targets column look up the task type through
 * the gateway task manager and then load that task's settings record. The detail action passes the
 * list [task, settings] on to EAMTaskSummaryPage.
 */
package com.garvozo.eam.gateway.tasks.web;

import com.garvozo.eam.gateway.module.controller.AgentGroupRecord;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskSettings;
import com.garvozo.eam.gateway.tasks.AbstractEAMTaskType;
import com.garvozo.eam.gateway.tasks.JSONKeyValueSettings;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.tasks.AbstractTaskPage;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.TaskExtensionPointType;
import com.garvozo.ignition.gateway.tasks.TaskType;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.models.DirectRecordListModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Application;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.util.time.Duration;

import simpleorm.dataset.SQuery;

public class EAMTaskPage extends AbstractTaskPage {
    /**
     * Kept so the detail action can hand it to EAMTaskSummaryPage as the parent panel.
     */
    private ConfigPanel tabParent;

    public EAMTaskPage(IConfigPage page, final ConfigPanel tabParent) {
        super(page, tabParent.getMenuLocation());
        this.tabParent = tabParent;

        // Refresh the table whenever the number of task rows changes
        AbstractAjaxTimerBehavior timer = new AbstractAjaxTimerBehavior(Duration.seconds(1)) {
            @Override
            protected void onTimer(AjaxRequestTarget target) {
                // The timer compares the size of the list view's model with the number of rows it
                // last rendered. For example, if 3 rows are rendered and the model now holds 4
                // records, the whole "table" component is added to the Ajax target and
                // re-rendered. When the counts match, nothing is sent.
                ListView<GatewayTaskRecord> rows = (ListView<GatewayTaskRecord>) get("table:rows");
                IModel<? extends List<GatewayTaskRecord>> model = rows.getModel();
                List<GatewayTaskRecord> records = model.getObject();
                if (records.size() != rows.size()) {
                    target.add(get("table"));
                }
            }
        };
        get("table").add(timer);
    }

    @Override
    protected List<RecordActionTable.ICalculatedField<GatewayTaskRecord>> getCalculatedFields() {
        // Starts from a fresh list so the inherited fields stay as they are, even when super
        // returns null or an empty list. TargetField is then appended as the last column.
        List<RecordActionTable.ICalculatedField<GatewayTaskRecord>> ret = new ArrayList<>();
        List<RecordActionTable.ICalculatedField<GatewayTaskRecord>> cur = super.getCalculatedFields();
        if (cur != null && cur.size() > 0) {
            ret.addAll(cur);
        }
        ret.add(new TargetField());
        return ret;
    }

    protected boolean includeTypeInModel(ExtensionPointType extensionPointType) {
        // Only task types whose owner id equals "eam", ignoring case, appear in this page's table.
        // Types from any other owner are filtered out.
        TaskExtensionPointType pt = (TaskExtensionPointType) extensionPointType;
        if ("eam".equalsIgnoreCase(pt.getTaskType().ownerId())) {
            return true;
        }

        return false;
    }

    // Turn off the title for this page
    protected boolean isTitleVisible(){
        return false;
    }

    // Limit number of row actions to 4
    protected int getInstanceActionMaxRowCount() {
        return 4;
    }

    @Override
    protected void addRecordInstanceActions(RepeatingView view, final GatewayTaskRecord record) {
        // The inherited row actions are added first, so the detail link comes after them.
        // getInstanceActionMaxRowCount caps how many actions show per row.
        super.addRecordInstanceActions(view, record);

        AbstractRecordInstanceAction<GatewayTaskRecord> detailAction =
            new AbstractRecordInstanceAction<GatewayTaskRecord>(view.newChildId(), configPage, this, record) {

                @Override
                protected ConfigPanel createPanel(GatewayTaskRecord theRecord) {
                    // Builds the detail panel only for task types that extend AbstractEAMTaskType;
                    // any other type gets null. The task record is queried again by id through a
                    // session on the settings record's data set.
                    GatewayContext gw = ((IgnitionWebApp) Application.get()).getContext();
                    TaskType tt = gw.getTaskManager().getType(theRecord.getOwnerId(), theRecord.getTaskId());
                    if (tt instanceof AbstractEAMTaskType) {
                        AbstractEAMTaskType eamType = (AbstractEAMTaskType) tt;
                        AbstractEAMTaskSettings taskSettings = eamType.findTaskSettings(gw, theRecord);
                        PersistenceSession session = gw.getPersistenceInterface().getSession(taskSettings.getDataSet());
                        GatewayTaskRecord task = session.queryOne(new SQuery<>(GatewayTaskRecord.META)
                            .eq(GatewayTaskRecord.ID, theRecord.getId()));

                        // Order matters: index 0 is the task and index 1 is its settings record.
                        // AgentSelectionWizardStep reads the settings at index 1.
                        List<PersistentRecord> items = new ArrayList<>(2);
                        items.add(task);
                        items.add(taskSettings);
                        IModel<List<PersistentRecord>> dataModel = new DirectRecordListModel(items);
                        session.close();

                        EAMTaskSummaryPage summary = new EAMTaskSummaryPage(EAMTaskPage.this.configPage,
                            EAMTaskPage.this.tabParent, dataModel, eamType.getSummaryItems());
                        return summary;
                    } else {
                        return null;
                    }
                }

                @Override
                public IModel getLabel() {
                    return new Model(BundleUtil.get().getString("eam.tasks.detailLink"));
                }

                @Override
                protected String getCssClass() {
                    return null;
                }
            };
        view.add(detailAction);
    }

    /**
     * Supplies the Targets column. Its header comes from the "eam.tasks.targets" bundle key, and
     * its value is computed per row from that task's settings record.
     */
    protected class TargetField implements RecordActionTable.ICalculatedField<GatewayTaskRecord> {

        @Override
        public String getHeaderKey() {
            return "eam.tasks.targets";
        }

        @Override
        public Object getFieldvalue(GatewayTaskRecord gatewayTaskRecord) {
            GatewayContext gw = ((IgnitionWebApp) Application.get()).getContext();
            TaskType tt = gw.getTaskManager().getType(gatewayTaskRecord.getOwnerId(), gatewayTaskRecord.getTaskId());

            // Finds the settings record whose foreign key points at this task. rec stays null when
            // the task manager knows no type for the row.
            PersistentRecord rec = tt == null ? null : gw.getPersistenceInterface().queryOne(new SQuery(tt.getSettingsRecordType())
                .eq(tt.getSettingsRecordForeignKey(), gatewayTaskRecord));

            // Summarize the agents, groups and controller targeted by the settings record
            if (rec != null && rec instanceof AgentSelectionHolder) {
                List<Long> agents = ((AgentSelectionHolder) rec).getAgents();
                List<Long> grps = ((AgentSelectionHolder) rec).getGroups();

                String agentStr = "";
                // Agent ids are looked up as AgentRecords, and their server ids are rendered as
                // descriptive strings joined with commas. That list is placed into the localized
                // "eam.tasks.agentlist" text. An empty or null id list leaves agentStr empty.
                if (agents != null && !agents.isEmpty()) {
                    List<AgentRecord> agentRecs = gw.getPersistenceInterface().query(new SQuery<AgentRecord>(AgentRecord.META)
                        .in(AgentRecord.Id, agents.toArray()));
                    if (agentRecs != null) {
                        agentStr = BundleUtil.get().getStringLenient(getLocale(), "eam.tasks.agentlist",
                            StringUtils.join(agentRecs.stream().map(r -> r.getServerId().toDescriptiveString()).collect(Collectors.toList()), ","));
                    }
                }

                String grpStr = "";
                // Works the same way as the agent list, but uses group names and the
                // "eam.tasks.grouplist" text.
                if (grps != null && !grps.isEmpty()) {
                    List<AgentGroupRecord> grpRecs = gw.getPersistenceInterface().query(new SQuery<AgentGroupRecord>(AgentGroupRecord.META)
                        .in(AgentGroupRecord.Id, grps.toArray()));

                    if (grpRecs != null) {
                        grpStr = BundleUtil.get().getStringLenient(getLocale(), "eam.tasks.grouplist",
                            StringUtils.join(grpRecs.stream().map(r -> r.getName()).collect(Collectors.toList()), ","));
                    }
                }

                String controllerStr = null;
                // Only JSONKeyValueSettings records can mark the controller as a target. The text
                // is set only when "controllerIsTargetKey" is present and true.
                if (rec instanceof JSONKeyValueSettings) {
                    JSONKeyValueSettings json = (JSONKeyValueSettings) rec;
                    Object controllerIsTargetObj = json.get("controllerIsTargetKey");
                    if (controllerIsTargetObj != null) {
                        boolean controllerIsTarget = (boolean) controllerIsTargetObj;
                        if (controllerIsTarget) {
                            controllerStr = "Controller";
                        }
                    }
                }

                // Combines the parts as controller, agents, groups, skipping blank ones. For
                // example, agents "A", groups "G" and a controller target give "Controller, A, G".
                // With no agents and no groups, the result is just "Controller".
                String theTargets = agentStr;

                if (StringUtils.isBlank(agentStr)) {
                    theTargets = grpStr;
                } else if (!StringUtils.isBlank(grpStr)){
                    theTargets += ", " + grpStr;
                }

                if (!StringUtils.isBlank(controllerStr)) {
                    if (!StringUtils.isBlank(theTargets)) {
                        theTargets = controllerStr + ", " + theTargets;
                    } else {
                        theTargets = controllerStr;
                    }
                }

                return theTargets;
            } else {
                // Settings records that are missing or do not hold an agent selection show an
                // empty cell.
                return "";
            }
        }
    }

}
