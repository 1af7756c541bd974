/*
 * Provides a wizard step that lets the user pick target agents per agent group, whole groups, and
 * optionally the controller. Each group row created by SelectAgentsGroupsPanel registers that
 * group's agent list and selection model in two maps keyed by group id. A form validator checks
 * those maps on submit, and applyState writes the union back into the AgentSelectionHolder. The
 * controller flag is read from and written to the settings record at index 1 of dataModel, which
 * must therefore hold at least two records.
 */
package com.garvozo.eam.gateway.tasks.web;

import com.garvozo.eam.gateway.module.controller.AgentGroupRecord;
import com.garvozo.eam.gateway.tasks.JSONKeyValueSettings;
import com.garvozo.eam.gateway.tasks.impl.sendtags.SendTagsSettingsRecord;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.wicket.Component;
import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.validation.AbstractFormValidator;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

public class AgentSelectionWizardStep extends WizardStep {
    private static final String TITLE = "eam.tasks.SelectAgents.Title";
    private static final String ERROR_MESSAGE = "eam.tasks.SelectAgents.Error";
    private static final String GROUPS_PANEL = "groups";

    /**
     * Maps group id to the agent id list used for that group's row. The lists may be shared, since
     * every row stores the current selectedAgents.
     */
    private Map<Long, List<Long>> selectedAgentLists;
    /**
     * Maps group id to the checkbox model that says whether the whole group is selected.
     */
    private Map<Long, IModel<Boolean>> selectedGroups;

    private IModel<? extends List<? extends PersistentRecord>> dataModel;
    /**
     * Bound by name through the PropertyModel on the controller checkbox, so renaming the field
     * breaks that binding.
     */
    private boolean controllerIsTarget;

    public AgentSelectionWizardStep(final IModel<? extends List<? extends PersistentRecord>> dataModel,
                                    boolean allowControllerAsTarget, final IModel<AgentSelectionHolder> agentDataModel) {
        super(BundleUtil.get().getString(TITLE), null, agentDataModel);
        selectedAgentLists = new HashMap<>();
        selectedGroups = new HashMap<>();
        this.dataModel = dataModel;

        add(new SelectAgentsGroupsPanel(GROUPS_PANEL) {
            @Override
            protected Fragment getItemContents(int i, AgentGroupRecord modelObject) {
                // Each row is seeded from the holder: the group is checked when its id is among
                // the stored groups, and the holder's agent list is reused.
                this.isGroupSelected = agentDataModel.getObject().getGroups().contains(modelObject.getId());
                this.selectedAgents = agentDataModel.getObject().getAgents();
                return super.getItemContents(i, modelObject);
            }

            @Override
            protected Component newItemComponent(String id, AgentGroupRecord record) {
                long groupId = record.getId();
                // Registers the row in both maps under its group id. Validation and applyState
                // only see groups that have gone through here.
                selectedAgentLists.put(groupId, selectedAgents);
                selectedGroups.put(groupId, selectGroupMap.get(groupId));
                return new SelectAgentsForm(id, groupId);
            }
        });

        // Initialize the controller checkbox from the stored task settings
        List<? extends PersistentRecord> records = dataModel.getObject();
        if (records.get(1) instanceof JSONKeyValueSettings) {
            JSONKeyValueSettings settings = (JSONKeyValueSettings) records.get(1);
            Object rtn = settings.get("controllerIsTargetKey");
            if (rtn != null) {
                // Only a stored non-null value overrides the default of false.
                controllerIsTarget = (Boolean) rtn;
            }
        } else if (records.get(1) instanceof SendTagsSettingsRecord) {
            controllerIsTarget = records.get(1).getBoolean(SendTagsSettingsRecord.ControllerIsTarget);
        }
        CheckBox controllerChk = new CheckBox("targetControllerChk", new PropertyModel(this, "controllerIsTarget")) {
            @Override
            public boolean isVisible() {
                return allowControllerAsTarget;
            }
        };
        add(controllerChk);

        Label checkboxText = new Label("checkboxText",
                BundleUtil.get().getStringLenient("eam.tasks.controllerIsTarget.checkbox")) {
            @Override
            public boolean isVisible() {
                return allowControllerAsTarget;
            }
        };
        add(checkboxText);

        add(new AbstractFormValidator() {

            @Override
            public void validate(Form<?> form) {
                // Raises an error when every registered agent list is empty and no group is
                // checked. With no groups at all, both counts are 0 and the condition holds. If
                // the controller checkbox is shown, the error is raised only when its raw input is
                // null, meaning no checked value was submitted.
                if (selectedAgentLists.values().stream().filter(l -> l.isEmpty()).count() == selectedAgentLists.size() &&
                    selectedGroups.values().stream().filter(m -> m.getObject()).count() == 0) {
                    CheckBox checkbox = (CheckBox) form.get("view:targetControllerChk");
                    if (checkbox.isVisible()) {
                        if (checkbox.getRawInput() == null) {
                            form.error(BundleUtil.get().getString(ERROR_MESSAGE));
                        }
                    } else {
                        form.error(BundleUtil.get().getString(ERROR_MESSAGE));
                    }
                }
            }

            @Override
            public FormComponent<?>[] getDependentFormComponents() {
                return new FormComponent[0];
            }
        });
    }

    @Override
    public void applyState() {
        // Collects agents from all groups into a HashSet, so an id chosen under several groups, or
        // held in shared lists, is stored once. The resulting order is not preserved.
        Set<Long> agents = new HashSet<>();
        for (List<Long> selectedAgentList : selectedAgentLists.values()) {
            agents.addAll(selectedAgentList);
        }

        Set<Long> groups = new HashSet<>();
        for (Map.Entry<Long,IModel<Boolean>> pair : selectedGroups.entrySet()) {
            boolean selected = pair.getValue().getObject();
            if (selected) {
                groups.add(pair.getKey());
            }
        }

        // Replaces the holder's agent and group lists with fresh copies of the collected sets.
        AgentSelectionHolder agentSelectionHolder = (AgentSelectionHolder) this.getDefaultModel().getObject();
        agentSelectionHolder.setAgents(new ArrayList<>(agents));
        agentSelectionHolder.setGroups(new ArrayList<>(groups));

        List<? extends PersistentRecord> records = dataModel.getObject();
        // Writes the controller flag back to whichever settings type sits at index 1. Any other
        // record type is left unchanged.
        if (records.get(1) instanceof JSONKeyValueSettings) {
            JSONKeyValueSettings settings = (JSONKeyValueSettings) records.get(1);
            settings.set("controllerIsTargetKey", controllerIsTarget);
        } else if (records.get(1) instanceof SendTagsSettingsRecord) {
            SendTagsSettingsRecord settings = (SendTagsSettingsRecord) records.get(1);
            settings.setControllerIsTarget(controllerIsTarget);
        }
    }
}
