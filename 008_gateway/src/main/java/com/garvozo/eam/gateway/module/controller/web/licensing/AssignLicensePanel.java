/*
 * Shows a form that assigns one license key to one approved agent by scheduling an immediate
 * license activation task. The dropdown's options come from a detachable model. It queries
 * approved agents and drops any whose id already appears as the agent id of a license record.
 * Wicket writes the chosen entry into currentSelection through a property model. On submit, a
 * gateway task record is saved first so that its generated id can be stored as the profile id of a
 * matching activation settings record. Peers are then notified and the config page switches to the
 * scheduled tasks tab.
 */
package com.garvozo.eam.gateway.module.controller.web.licensing;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.AgentRecord;
import com.garvozo.eam.gateway.tasks.impl.activatelicense.ActivateLicenseSettingsRecord;
import com.garvozo.eam.gateway.tasks.web.EAMTaskTabPage;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tasks.GatewayTaskRecord;
import com.garvozo.ignition.gateway.tasks.ScheduleMode;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.ServerId;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.PropertyModel;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SQueryMode;

public class AssignLicensePanel extends ConfigPanel {

    /**
     * Filled with the license key and then the agent's descriptive name; the formatted result is
     * HTML-escaped before it becomes the task name.
     */
    private static final String TASK_TITLE = "Assign license %s to %s";

    /**
     * Written into the task record's Type column, alongside the task id and the "eam" owner id set
     * in onSubmit.
     */
    private static final String TASK_EXTENSION_POINT = "eam_activateLicense";

    private IConfigPage configPage;
    private LicenseManagementPage parentPage;

    private Long licenseRecordId;
    /**
     * Bound by name through the PropertyModel built for the dropdown, so renaming this field
     * breaks the binding at runtime rather than at compile time.
     */
    private AgentSelection currentSelection;

    public AssignLicensePanel(final IConfigPage configPage, final LicenseManagementPage parentPage, final Long licenseRecordId, final String licenseKey) {
        super("eam.AssignLicensePanel.title");
        this.configPage = configPage;
        this.parentPage = parentPage;
        this.licenseRecordId = licenseRecordId;

        // Set up dropdown model: approved agents that have no license assigned yet
        LoadableDetachableModel<List<AgentSelection>> agentModel = new LoadableDetachableModel<List<AgentSelection>>() {
            @Override
            protected List<AgentSelection> load() {
                // LoadableDetachableModel runs load again after each detach, so the options
                // reflect licenses assigned since the previous request.
                GatewayContext ctx = EAMGatewayHook.getInstance().getContext();
                PersistenceInterface pi = ctx.getPersistenceInterface();

                List<AgentRecord> approvedAgents = pi.query(new SQuery<>(AgentRecord.META, SQueryMode.SREAD_ONLY).isTrue(AgentRecord.Approved));
                // The query already excludes licenses with a null AgentId; the Optional check
                // below still guards against an empty value.
                List<LicenseRecord> assignedLicenses = pi.query(new SQuery<>(LicenseRecord.META).isNotNull(LicenseRecord.AgentId));
                List<Long> assignedAgentIds = assignedLicenses.stream()
                        .filter(license -> license.getAgentId().isPresent())
                        .map(license -> license.getAgentId().get())
                        .collect(Collectors.toList());
                // Example: approved agents 1, 2 and 3 with one license assigned to agent 2 leave
                // options 1 and 3. Each contains call scans the assigned-id list.
                List<AgentSelection> unassignedAgents = approvedAgents.stream()
                        .filter(agent -> !assignedAgentIds.contains(agent.getId()))
                        .map(agent -> new AgentSelection(agent.getId(), agent.getServerId()))
                        .collect(Collectors.toList());
                return unassignedAgents;
            }
        };
        IChoiceRenderer<AgentSelection> renderer = new IChoiceRenderer<AgentSelection>() {
            @Override
            public Object getDisplayValue(AgentSelection agentSelection) {
                // The agent's descriptive server name is what the user sees in the dropdown.
                return agentSelection.agentName.toDescriptiveString();
            }

            @Override
            public String getIdValue(AgentSelection agentSelection, int index) {
                // The agent id is the HTML option value; Wicket matches the submitted value
                // against these ids to pick the AgentSelection.
                return Long.toString(agentSelection.agentId);
            }
        };

        // Initialize form
        Form form = new Form("form") {
            // Wicket calls onSubmit only after validation passes, and the dropdown is required, so
            // currentSelection holds a choice here. The task name is escaped because it embeds
            // user-visible text from the key and the agent name.
            public void onSubmit() {
                // Create the activation task and its settings record
                String taskName = StringEscapeUtils.escapeHtml4(String.format(TASK_TITLE, licenseKey, currentSelection.agentName.toDescriptiveString()));
                String taskId = "activateLicense";

                GatewayContext ctx = EAMGatewayHook.getInstance().getContext();
                PersistenceInterface pi = ctx.getPersistenceInterface();

                GatewayTaskRecord gwTask = pi.createNew(GatewayTaskRecord.META);
                gwTask.setName(taskName);
                gwTask.setMode(ScheduleMode.Immediate);
                gwTask.setOwnerId("eam");
                gwTask.setTaskId(taskId);
                gwTask.setString(GatewayTaskRecord.Type, TASK_EXTENSION_POINT);

                // The task must be saved before getId is read, because the settings record stores
                // that id in ProfileId to link itself to this task.
                pi.save(gwTask);
                Long gwRecordId = gwTask.getId();
                ActivateLicenseSettingsRecord activateRecord = pi.createNew(ActivateLicenseSettingsRecord.META);
                activateRecord.setLong(ActivateLicenseSettingsRecord.ProfileId, gwRecordId);
                // A single entry of the form "<encoded server id>=<key>", paired with a
                // single-element agent list holding the same agent.
                activateRecord.setLicenseKeys(Arrays.asList(currentSelection.agentName.toEncodedString() + "=" + licenseKey));
                activateRecord.setAgents(Collections.singletonList(currentSelection.agentId));
                pi.save(activateRecord);

                // Both records are already saved at this point; a failed notification only adds a
                // feedback message, and the panel below still switches.
                try {
                    pi.notifyRecordAdded(gwTask);
                } catch (Exception e) {
                    error("Could not create a new GatewayTask:" + e.getMessage());
                }

                // Show the scheduled tasks tab after creating the task
                configPage.setConfigPanel(new EAMTaskTabPage(configPage, "scheduled"));
            }
        };

        add(form);

        // Add UI components to form:
        // show the serial number for final validation
        Label licenseKeyLbl = new Label("licenseKey", licenseKey);
        form.add(licenseKeyLbl);

        // dropdown of agents to pick from
        DropDownChoice<AgentSelection> dropdown = new DropDownChoice<AgentSelection>("agentSelection", new PropertyModel<>(this, "currentSelection"), agentModel, renderer);
        dropdown.setRequired(true);
        form.add(dropdown);

        Button submitBtn = new Button("submit");
        form.add(submitBtn);
    }

    /**
     * Serializable because the selected instance is held in a panel field and in the dropdown's
     * model, which Wicket stores with the page.
     */
    private class AgentSelection implements Serializable {
        public AgentSelection(long agentId, ServerId agentName) {
            this.agentId = agentId;
            this.agentName = agentName;
        }

        public long getAgentId() {
            return agentId;
        }

        public ServerId getAgentName() {
            return agentName;
        }

        private long agentId;
        private ServerId agentName;
    }

    /**
     * Keeps this panel under the same menu entry as the license management page.
     */
    @Override
    public Pair<String, String> getMenuLocation() {
        return LicenseManagementPage.MENU_LOCATION;
    }
}
