/*
 * Builds a gateway configuration panel that lists remote upgrade records grouped by agent group,
 * with per-agent upgrade, force-upgrade and remove buttons plus bulk upgrade and remove of checked
 * agents. AgentGroupModel rebuilds the group and agent objects from persistence on each load and
 * restores checkbox state from two maps keyed by group name and encoded server id, so selections
 * survive reloads and the two-second Ajax refresh. Every action first swaps in a
 * ConfirmationPanel, and its task runs only once the user confirms. A confirmed upgrade goes
 * through triggerUpgrade, which checks the agent, its trial, its connection and its
 * UpgradeService, fails over master nodes, and then calls the service, falling back to
 * tryLegacyRemoteUpgrade on RemoteException. A confirmed removal goes through deleteUpgradeRecord,
 * which deletes the local record and then asks a reachable agent to remove its upgrade zip.
 */
package com.garvozo.eam.gateway.module.controller.web;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentModel;
import com.garvozo.eam.gateway.services.EAMRedundancyService;
import com.garvozo.eam.gateway.services.UpgradeService;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeRecord;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeStatus;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeTask;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.components.NbspLabel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.ex.RemoteException;
import com.garvozo.metro.api.services.ServiceState;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.LogManager;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.util.time.Duration;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SQueryMode;

/**
 * The web page that lists the status of agents that have been, or can be remotely upgraded.
 */
public class RemoteUpgradePage extends ConfigPanel {

    /**
     * Wrapper around the group list that the timer re-renders, so it needs an output markup id.
     */
    private WebMarkupContainer agentsPanel;
    /**
     * Group checkbox state keyed by group name; kept outside the model because AgentGroupModel
     * builds fresh SimpleUpgradeGroup objects on every load.
     */
    private HashMap<String, Boolean> selectedGroupsMap = new HashMap<>();
    /**
     * Agent checkbox state keyed by ServerId.toEncodedString(); read back by AgentGroupModel.load
     * and cleared to false when an upgrade is confirmed for that agent.
     */
    private HashMap<String, Boolean> selectedAgentsMap = new HashMap<>();
    /**
     * The form's default model is the shared AgentGroupModel, which getSelectedAgents reads to
     * find checked agents.
     */
    private Form<SimpleUpgradeGroup> form;
    private IConfigPage configPage;
    /**
     * Set to true only in triggerUpgrade after a master's failover fails on a non-forced upgrade;
     * from then on, every row whose status allows an upgrade also shows a force-upgrade button on
     * this panel instance.
     */
    private boolean allowForceUpgradeOption = false;

    private static final LoggerEx logger = new LoggerEx(LogManager.getLogger("EAM.RemoteUpgradePage"));

    /**
     * One AgentGroupModel feeds the form, both bulk buttons, the tooltip and the group list, so
     * within a request they all see the same list loaded once by the detachable model.
     */
    public RemoteUpgradePage(IConfigPage configPage) {
        super("eam.RemoteUpgradePage.title");
        this.configPage = configPage;
        AgentGroupModel agentGroupModel = new AgentGroupModel();

        // Raw Form constructor, so the list model is accepted even though the form is typed on
        // SimpleUpgradeGroup.
        form = new Form("form", agentGroupModel);
        add(form);

        UpgradeSelectedBtn upgradeSelectedBtn = new UpgradeSelectedBtn(agentGroupModel);
        form.add(upgradeSelectedBtn);

        RemoveBtn removeSelectedBtn = new RemoveBtn(agentGroupModel);
        form.add(removeSelectedBtn);

        TooltipModel tooltipModel = new TooltipModel(agentGroupModel);
        Label tooltip = new Label("tooltip", tooltipModel);
        form.add(tooltip);

        agentsPanel = new WebMarkupContainer("agentPanel");
        agentsPanel.setOutputMarkupId(true);
        form.add(agentsPanel);

        // The group table is hidden when there are no upgrade records, matching the tooltip's
        // "none" text.
        AgentGroupsList groupsList = new AgentGroupsList(agentGroupModel) {
            public boolean isVisible() {
                return !agentGroupModel.getObject().isEmpty();
            }
        };
        agentsPanel.add(groupsList);

        // Refresh the list every 2s, so change in status can be reflected
        add(
                new AbstractAjaxTimerBehavior(Duration.seconds(2)) {
                    @Override
                    protected void onTimer(AjaxRequestTarget target) {
                        // Re-rendering the panel repopulates the list views from a freshly loaded
                        // model, so status changes written to persistence by the upgrade code
                        // appear while checkbox state comes back from the two maps.
                        target.add(agentsPanel);
                    }
                }
        );
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        // Places the panel in the EAM category of the gateway menu under the "remote-upgrades"
        // key.
        return Pair.of(EAMGatewayHook.EAM_CATEGORY.getName(), "remote-upgrades");
    }

    /**
     * Collects checked agents by walking the groups in the form's model, in group order and then
     * list order; returns an empty list when nothing is checked, which both bulk buttons report as
     * an error.
     */
    private List<SimpleUpgradeInfo> getSelectedAgents(){
        List<SimpleUpgradeInfo> selectedAgents = new ArrayList<>();
        // Unchecked cast: the form's default model object is the List returned by
        // AgentGroupModel.load.
        List<SimpleUpgradeGroup> groups = (List<SimpleUpgradeGroup>) form.getDefaultModelObject();
        for(SimpleUpgradeGroup group: groups) {
            List<SimpleUpgradeInfo> agents = group.getAgents();
            for(SimpleUpgradeInfo agent: agents) {
                if(agent.isSelected())
                    selectedAgents.add(agent);
            }
        }
        return selectedAgents;
    }

    /**
     * Table for listing the agent groups and their agents
     */
    private class AgentGroupsList extends ListView<SimpleUpgradeGroup> {
        /**
         * Raw cast lets the wildcard-typed list model be passed to ListView's constructor.
         */
        public AgentGroupsList(IModel<? extends List<? extends SimpleUpgradeGroup>> model) {
            super("agentGroups", (IModel) model);
        }

        /**
         * Builds one group row: a group checkbox, the group name and a nested list of that group's
         * agents inside a container that the checkbox can re-render.
         */
        protected void populateItem(ListItem<SimpleUpgradeGroup> item) {
            SimpleUpgradeGroup sg = item.getModelObject();
            WebMarkupContainer agentsContainer = new WebMarkupContainer("agentsContainer");
            // Have to set this to allow it to be updated for select/deselect all events
            agentsContainer.setOutputMarkupId(true);
            item.add(agentsContainer);
            // Binds the checkbox to the group's selection flag; Wicket writes the new value into
            // sg before onUpdate runs, so sg.isSelected() below returns the user's choice.
            AjaxCheckBox groupChk = new AjaxCheckBox("groupChk", new PropertyModel(sg, "isSelected")) {
                protected void onUpdate(AjaxRequestTarget target) {
                    // apply the group selection to the group and all the group's agents
                    selectedGroupsMap.put(sg.agentGroup, sg.isSelected());
                    List<SimpleUpgradeInfo> theList = sg.getAgents();
                    theList.forEach((su) -> {
                        su.setSelected(sg.isSelected());
                        // Recording each agent in selectedAgentsMap makes the cascaded choice
                        // survive the next model load, which rebuilds every SimpleUpgradeInfo.
                        selectedAgentsMap.put(su.serverId.toEncodedString(), sg.isSelected());
                    });
                    // Only this group's agent container is re-rendered, which is enough to redraw
                    // its agent checkboxes with the new values.
                    target.add(agentsContainer);
                }
            };
            item.add(groupChk);
            NbspLabel grouplbl = new NbspLabel("groupName", sg.agentGroup);
            item.add(grouplbl);
            List<SimpleUpgradeInfo> theList = sg.getAgents();
            // Sorts the group's own list in place by SimpleUpgradeInfo.compare, so agents appear
            // by name, case-insensitively, with a master ahead of its backup.
            Collections.sort(theList, RemoteUpgradePage.SimpleUpgradeInfo::compare);
            AgentsListView agents = new AgentsListView(theList);
            agentsContainer.add(agents);
        }
    }

    /**
     * Table for listing agents in a group and allowed actions
     */
    private class AgentsListView extends ListView<SimpleUpgradeInfo> {
        /**
         * Takes a plain list rather than a model; the list is rebuilt each time the parent group
         * row is populated.
         */
        public AgentsListView(List<? extends SimpleUpgradeInfo> list) {
            super("agents", (List) list);
        }

        protected void populateItem(ListItem<SimpleUpgradeInfo> item) {
            SimpleUpgradeInfo su = item.getModelObject();
            // The agent checkbox only records its value in selectedAgentsMap; nothing needs
            // re-rendering because the box itself already shows the change.
            AjaxCheckBox agentChk = new AjaxCheckBox("agentChk", new PropertyModel(su, "isSelected")) {
                protected void onUpdate(AjaxRequestTarget target) {
                    selectedAgentsMap.put(su.serverId.toEncodedString(), su.isSelected());
                }
            };
            item.add(agentChk);
            Label name = new Label("name", Model.of(su.serverId.getServerName()));
            item.add(name);
            ServerId.Role role = su.serverId.getRole();
            // The role column is filled only for redundant roles and left blank for standalone
            // agents.
            String roleStr = role.isRedundant() ? role.name() : "";
            Label redundantRole = new Label("redundantRole", Model.of(roleStr));
            item.add(redundantRole);
            // The status is rendered in the panel's locale through
            // RemoteUpgradeStatus.toString(Locale).
            Label status = new Label("status", Model.of(su.status.toString(getLocale())));
            item.add(status);
            Label statusDate = new Label("statusDate", Model.of(su.statusChangeTime));
            item.add(statusDate);
            Label statusMsg = new Label("statusMsg", Model.of(su.statusMsg));
            item.add(statusMsg);
            // Upgrades this one agent without forcing, so a master whose failover fails stops at
            // RemoteError.
            Button upgradeBtn = new Button("upgradeAgent") {
                public boolean isVisible() {
                    // Allow upgrade only in certain states
                    return su.status.canRunUpgrade();
                }
                // Submitting only swaps in a confirmation panel; the task runs after the user
                // confirms, and returning null from it leaves page navigation to the confirmation
                // panel.
                public void onSubmit() {
                    IConfirmedTask action = new IConfirmedTask() {
                        @Override
                        public Class<? extends Page> execute(Component component) throws Exception {
                            // Unchecks the agent before upgrading so it is not picked up again by
                            // a later bulk upgrade.
                            selectedAgentsMap.put(su.serverId.toEncodedString(), false);
                            triggerUpgrade(su.serverId, false);
                            return null;
                        }
                    };
                    String title = BundleUtil.get().i18n("eam.RemoteUpgradePage.confirm.upgradeAgent.title", su.serverId.toDescriptiveString());
                    String desc = BundleUtil.get().i18n("eam.RemoteUpgradePage.confirm.upgradeAgent.desc");
                    ConfirmationPanel confirm = new ConfirmationPanel(configPage, RemoteUpgradePage.this, action,
                        title, desc);
                    configPage.setConfigPanel(confirm);
                }
            };
            item.add(upgradeBtn);

            // Same as the upgrade button but passes true, so triggerUpgrade carries on to the
            // upgrade request even when the master's failover returns a FAIL result.
            Button forceUpgradeBtn = new Button("forceUpgrade") {
                public boolean isVisible() {
                    // Allow upgrade only in certain states
                    return su.status.canRunUpgrade() && allowForceUpgradeOption;
                }
                public void onSubmit() {
                    IConfirmedTask action = new IConfirmedTask() {
                        @Override
                        public Class<? extends Page> execute(Component component) throws Exception {
                            selectedAgentsMap.put(su.serverId.toEncodedString(), false);
                            triggerUpgrade(su.serverId, true);
                            return null;
                        }
                    };
                    String title = BundleUtil.get().i18n("eam.RemoteUpgradePage.confirm.forceUpgrade.title", su.serverId.toDescriptiveString());
                    String desc = BundleUtil.get().i18n("eam.RemoteUpgradePage.confirm.forceUpgrade.desc");
                    ConfirmationPanel confirm = new ConfirmationPanel(configPage, RemoteUpgradePage.this, action,
                        title, desc);
                    configPage.setConfigPanel(confirm);
                }
            };
            item.add(forceUpgradeBtn);

            // The remove button has no visibility rule, so every row offers removal whatever its
            // status.
            Button removeBtn = new Button("removeAgent") {
                public void onSubmit() {
                    IConfirmedTask action = new IConfirmedTask() {
                        @Override
                        public Class<? extends Page> execute(Component component) throws Exception {
                            // Deletes the local record and may also clean up the agent's upgrade
                            // zip; the agent's entry in selectedAgentsMap is left as it is.
                            deleteUpgradeRecord(su.serverId);
                            return null;
                        }
                    };
                    String title = BundleUtil.get().i18n("eam.RemoteUpgradePage.confirm.removeAgent.title", su.serverId.toDescriptiveString());
                    String desc = BundleUtil.get().i18n("eam.RemoteUpgradePage.confirm.removeAgent.desc");
                    ConfirmationPanel confirm = new ConfirmationPanel(configPage, RemoteUpgradePage.this, action,
                        title, desc);
                    configPage.setConfigPanel(confirm);
                }
            };
            item.add(removeBtn);
        }
    }

    /**
     * Finds upgrade records whose server id field equals the agent's encoded id and deletes the
     * first match; with no match nothing happens. The local deletion comes before any agent check,
     * so the row disappears even when the agent is gone, expired or offline, and the remote zip
     * cleanup is then only attempted for a connected agent with an available UpgradeService.
     */
    private void deleteUpgradeRecord(ServerId serverId){
        GatewayContext context = EAMGatewayHook.getInstance().getContext();
        PersistenceInterface pi = context.getPersistenceInterface();
        List<RemoteUpgradeRecord> records = pi.query(new SQuery<>(RemoteUpgradeRecord.META).eq
            (RemoteUpgradeRecord.ServerIdFld, serverId.toEncodedString()));
        if (!records.isEmpty()) {
            RemoteUpgradeRecord record = records.get(0);
            // Delete the record so agent won't show in the table
            record.deleteRecord();
            // The record is saved after being marked deleted, which is the step that persists the
            // deletion through the persistence interface.
            pi.save(record);

            // The connection state is read before the agent checks but is only used after both of
            // them pass.
            ServerState state = context.getGatewayAreaNetworkManager().getServerState(serverId);
            Agent theAgent = EAMGatewayHook.getInstance().getControllerHook().getAgentModel().getAgent(serverId, false);
            if (theAgent == null){
                logger.warn("Agent is not available. It may have been removed");
                return;
            }
            if (theAgent.agentTrialExpired()){
                logger.error(String.format("Trial is expired for agent '%s', upgrade zip cannot be remotely deleted",
                    serverId.toDescriptiveString()));
                return;
            }
            if (state == ServerState.Connected) {
                ServiceManager sm = context.getGatewayAreaNetworkManager().getServiceManager();
                ServiceState svcState = sm.getRemoteServiceState(serverId, UpgradeService.class);
                if (svcState == ServiceState.Available) {
                    // Remotely clean up the record
                    logger.debugf("Removing AgentUpgradeRecord and zip on server '%s'", serverId.toDescriptiveString());
                    // Fire-and-forget remote call with no arguments; the return value is ignored
                    // and a failure is only logged, since the local record is already gone.
                    sm.invokeAsync(serverId, UpgradeService.class, "deleteAgentUpgradeZip", null, (returnObj, throwable)->{
                        if (throwable != null){
                            String msg = "Exception occurred while removing AgentUpgradeRecord and zip";
                            logger.error(msg, throwable);
                            // The local record is already deleted, even though the remote cleanup failed.
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs a chain of guards, each writing a status for the agent and returning on failure:
     * missing agent (only logged), expired trial, not connected, UpgradeService unavailable, and
     * for a master a failed failover unless forced. Example: a Master whose forceFailover returns
     * a string starting with "FAIL" gets RemoteError and enables force buttons when
     * isForcedUpgrade is false; with true it continues to SendUpgradeRequest.
     */
    private void triggerUpgrade(ServerId serverId, boolean isForcedUpgrade) {
        GatewayContext context = EAMGatewayHook.getInstance().getContext();
        ServerState state = context.getGatewayAreaNetworkManager().getServerState(serverId);
        Agent theAgent = EAMGatewayHook.getInstance().getControllerHook().getAgentModel().getAgent(serverId, false);
        // No status record is written here, so the row keeps its previous status.
        if (theAgent == null){
            logger.error("Agent is not available. It may have been removed");
            return;
        }
        if (theAgent.agentTrialExpired()){
            // The trial check comes before the connection check, so an expired agent is marked
            // TrialExpired even when it is also offline.
            RemoteUpgradeTask.updateUpgradeStatusAgent(
                    RemoteUpgradeStatus.TrialExpired,
                    serverId,
                    "Trial expired on agent", logger);
            return;
        }
        if (state != ServerState.Connected) {
            logger.errorf("Server '%s' is not connected", serverId.toDescriptiveString());
            RemoteUpgradeTask.updateUpgradeStatusAgent(
                    RemoteUpgradeStatus.AgentNotConnected,
                    serverId,
                    "Server not connected", logger);
            return;
        }
        ServiceManager sm = context.getGatewayAreaNetworkManager().getServiceManager();
        ServiceState svcState = sm.getRemoteServiceState(serverId, UpgradeService.class);
        if (svcState != ServiceState.Available) {
            logger.errorf("UpgradeService is not available on '%s'", serverId.toDescriptiveString());
            RemoteUpgradeTask.updateUpgradeStatusAgent(
                    RemoteUpgradeStatus.RemoteError,
                    serverId,
                    "UpgradeService not available", logger);
            return;
        }
        // If this is a master node, it needs to force a failover.
        if (ServerId.Role.Master == serverId.getRole()){
            // The status is written before the failover call, so the table can show the transfer
            // while the call is in progress.
            RemoteUpgradeTask.updateUpgradeStatusAgent(
                    RemoteUpgradeStatus.TransferNodeResponsibility,
                    serverId,
                    "Transferring responsibility to backup", logger);
            EAMRedundancyService rservice = sm.getService(serverId, EAMRedundancyService.class).get();
            // The failover outcome is reported as a string; only a "FAIL" prefix counts as
            // failure, and any other result lets the upgrade proceed.
            String result = rservice.forceFailover();
            if (result.startsWith("FAIL") && !isForcedUpgrade) {
                RemoteUpgradeTask.updateUpgradeStatusAgent(
                    RemoteUpgradeStatus.RemoteError,
                    serverId,
                    BundleUtil.i18n("eam.tasks.remoteUpgrade.redundancy.cannotFailover", result),
                        logger);
                // Turns on the force-upgrade buttons so the user can retry this master with
                // isForcedUpgrade set to true.
                allowForceUpgradeOption = true;
                return;
            }
        }

        // SendUpgradeRequest is recorded before the service call so the table reflects the attempt
        // even if the call then fails.
        RemoteUpgradeTask.updateUpgradeStatusAgent(RemoteUpgradeStatus.SendUpgradeRequest, serverId, "", logger);

        try {
            // Newer agents expose triggerUpgradeAsync; a RemoteException from it is taken to mean
            // an older agent and leads to the legacy path below.
            UpgradeService upgradeService = sm.getService(serverId, UpgradeService.class).get();
            upgradeService.triggerUpgradeAsync();
        } catch (RemoteException e){
            logger.debugf("Remote upgrade trigger task threw RemoteException for agent '%s'. " +
                "This may be because the agent is an older version. " +
                "Will attempt legacy remote upgrade trigger task.", serverId.toDescriptiveString());
            tryLegacyRemoteUpgrade(context, serverId);
        }

    }

    /**
     * Calls the legacy triggerUpgrade method asynchronously and maps its outcome to statuses: a
     * thrown error or a result starting with "FAIL" gives UpgradeFailed, anything else gives
     * UpgradeInProgress, with a possible delayed switch to NeedsCommissioning.
     */
    private void tryLegacyRemoteUpgrade(GatewayContext context, final ServerId serverId) {

        AgentModel agentModel = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();
        Agent agent = agentModel.getAgent(serverId, false);
        // Computed before the async call so the callback captures a final flag telling whether the
        // agent's platform version is at least 8.0.
        final boolean atLeast8 = EAMHelper.isMinPlatformVersion(agent, 8, 0);

        ServiceManager sm = context.getGatewayAreaNetworkManager().getServiceManager();

        // Call the legacy triggerUpgrade()
        sm.invokeAsync(serverId, UpgradeService.class, "triggerUpgrade", null, (returnObj, throwable)->{
            // The callback runs once the remote call completes, after this method has returned, so
            // failures can only be reported through the status record and the log.
            if (throwable != null){
                String msg = "Exception occurred while triggering remote upgrade";
                logger.error(msg, throwable);
                RemoteUpgradeTask.updateUpgradeStatusAgent(
                        RemoteUpgradeStatus.UpgradeFailed,
                        serverId,
                        msg + ": " + throwable.getMessage(), logger);
            } else {
                // The legacy method's return value is treated as a String status message.
                String result = (String) returnObj;
                if (result.startsWith("FAIL")){
                    logger.error(result);
                    RemoteUpgradeTask.updateUpgradeStatusAgent(
                            RemoteUpgradeStatus.UpgradeFailed,
                            serverId,
                            result, logger);
                } else {
                    // Otherwise, success
                    logger.debugf("Remote upgrade successfully triggered for '%s'", serverId.toDescriptiveString());
                    RemoteUpgradeTask.updateUpgradeStatusAgent(RemoteUpgradeStatus.UpgradeInProgress, serverId, "", logger);

                    // After 2 min, if the status is still UpgradeInProgress, mark the agent as needing commissioning.
                    if (!atLeast8 || result.contains(",NEEDS_COMMISSIONING")) {
                        // The check is scheduled only for agents below platform 8.0 or when the
                        // result contains ",NEEDS_COMMISSIONING"; a version-8 agent returning a
                        // result without that marker stays UpgradeInProgress until something else
                        // updates it. The delay is 120000 ms, that is 2 minutes.
                        context.getExecutionManager().executeOnce(() -> {
                            // The status is re-read at run time so that a status that has moved
                            // on, for example to UpgradeFailed, is not overwritten; an empty
                            // Optional also skips the update.
                            Optional<RemoteUpgradeStatus> currentStatus = RemoteUpgradeTask.getCurrentStatus(serverId);
                            boolean canUpdate =
                                currentStatus.filter((status)-> status == RemoteUpgradeStatus.UpgradeInProgress).isPresent();
                            if (canUpdate) {
                                RemoteUpgradeTask.updateUpgradeStatusAgent(
                                    RemoteUpgradeStatus.NeedsCommissioning,
                                    serverId,
                                    "You must visit this agent gateway to complete commissioning",
                                        logger
                                );
                            }
                        }, 120000);
                    }
                }
            }
        });
    }

    /**
     * Serializable snapshot of one RemoteUpgradeRecord for display, so the page holds no
     * persistence objects; every field is final except the checkbox flag.
     */
    public static class SimpleUpgradeInfo implements Serializable {
        public final ServerId serverId;
        public final Timestamp statusChangeTime;
        public final RemoteUpgradeStatus status;
        public final String statusMsg;
        public final String agentGroup;
        /**
         * Set at load from selectedAgentsMap and changed by the checkbox's PropertyModel or by the
         * group checkbox cascade.
         */
        private boolean isSelected;

        public SimpleUpgradeInfo(RemoteUpgradeRecord record) {
            this.serverId = record.getServerId();
            this.statusChangeTime = record.getStatusChangeTimestamp();
            this.status = record.getUpgradeStatus();
            this.statusMsg = record.getStatusMessage();
            this.agentGroup = record.getAgentGroup();
        }

        public boolean isSelected() {
            return isSelected;
        }
        public void setSelected(boolean selected) {
            isSelected = selected;
        }

        /**
         * Orders by server name case-insensitively, with a master first when the names are the
         * same. Example: ("a", Backup) vs ("a", Master) returns 1, so the master sorts first.
         * Names that differ only in case, such as "Plant" and "plant", fail the equality test and
         * then compare as 0.
         */
        public static int compare(SimpleUpgradeInfo a, SimpleUpgradeInfo b) {
            if (!a.serverId.getServerName().equals(b.serverId.getServerName())) {
                return a.serverId.getServerName().toLowerCase()
                    .compareTo(b.serverId.getServerName().toLowerCase());
            } else {
                if (ServerId.Role.Master == a.serverId.getRole())
                    return -1;
                return 1;
            }
        }
    }

    /**
     * Serializable group of agents sharing one agent group name, with the group checkbox flag
     * restored from selectedGroupsMap at load.
     */
    public static class SimpleUpgradeGroup implements Serializable {
        public final String agentGroup;
        /**
         * Replaced by the list built in AgentGroupModel.load; the row also sorts this same list in
         * place.
         */
        private List<SimpleUpgradeInfo> agents = new ArrayList<>();
        private boolean isSelected;

        public SimpleUpgradeGroup(String agentGroup) {
            this.agentGroup = agentGroup;
        }

        public List<SimpleUpgradeInfo> getAgents() {
            return agents;
        }

        public void setAgents(List<SimpleUpgradeInfo> agents) {
            this.agents = agents;
        }

        public boolean isSelected() {
            return isSelected;
        }

        public void setSelected(boolean selected) {
            isSelected = selected;
        }
    }

    /**
     * Reloads all upgrade records read-only whenever the model is loaded after a detach, buckets
     * them by agent group in a HashMap, and returns one SimpleUpgradeGroup per bucket. Groups
     * follow the HashMap's iteration order, while agents within a group are sorted later by the
     * list row; with no records the result is an empty list, which hides the table and the bulk
     * buttons.
     */
    private class AgentGroupModel extends LoadableDetachableModel<List<SimpleUpgradeGroup>> {
        @Override
        protected List<SimpleUpgradeGroup> load() {
            HashMap<String, List<SimpleUpgradeInfo>> map = new HashMap<>();

            GatewayContext context = EAMGatewayHook.getInstance().getContext();
            PersistenceInterface pi = context.getPersistenceInterface();
            List<RemoteUpgradeRecord> records =
                pi.query(new SQuery<>(RemoteUpgradeRecord.META, SQueryMode.SREAD_ONLY));
            for (RemoteUpgradeRecord record : records) {
                SimpleUpgradeInfo su = new SimpleUpgradeInfo(record);
                // The first record of a group gets a new list, which the put below stores under
                // the group name; later records reuse that stored list.
                List<SimpleUpgradeInfo> upgradeRecords = map.getOrDefault(su.agentGroup, new ArrayList<>());
                // set isSelected
                boolean isSelected = selectedAgentsMap.getOrDefault(su.serverId.toEncodedString(), false);
                su.setSelected(isSelected);

                upgradeRecords.add(su);
                map.put(su.agentGroup, upgradeRecords);
            }
            List<SimpleUpgradeGroup> groups = new ArrayList<>(map.keySet().size());
            for(String key: map.keySet()) {
                SimpleUpgradeGroup group = new SimpleUpgradeGroup(key);
                // Group checkbox state is restored independently of the agents, so a checked group
                // can show agents that a refresh added since then unchecked.
                boolean isSelected = selectedGroupsMap.getOrDefault(key, false);
                group.setSelected(isSelected);
                List<SimpleUpgradeInfo> agents = map.get(key);
                group.setAgents(agents);
                groups.add(group);
            }
            return groups;
        }
    }

    /**
     * Chooses between two tooltip strings depending on whether the shared model holds any groups;
     * both strings are looked up once, when the model is built.
     */
    private class TooltipModel extends Model<String> {
        private IModel<List<SimpleUpgradeGroup>> agentGroup;
        private final String tooltip;
        private final String tooltipNone;

        public TooltipModel(IModel<List<SimpleUpgradeGroup>> agentGroup) {
            this.agentGroup = agentGroup;
            this.tooltip = BundleUtil.get().getStringLenient("eam.RemoteUpgradePage.noScheduledUpgrades.tooltip");
            this.tooltipNone = BundleUtil.get().getStringLenient("eam.RemoteUpgradePage.noScheduledUpgrades.tooltip.none");
        }

        @Override
        public String getObject() {
            // Reads the shared group model, which is loaded at most once per request.
            if (agentGroup.getObject().isEmpty())
                return tooltipNone;
            return tooltip;
        }
    }

    /**
     * Bulk upgrade of checked agents; hidden when there are no records.
     */
    private class UpgradeSelectedBtn extends Button {
        private AgentGroupModel agentGroupModel;
        public UpgradeSelectedBtn(AgentGroupModel agentGroupModel) {
            super("upgradeSelected");
            this.agentGroupModel = agentGroupModel;
        }

        @Override
        public boolean isVisible() {
            return !agentGroupModel.getObject().isEmpty();
        }

        @Override
        public void onSubmit() {
            // Uses the form model's current flags, which the Ajax checkboxes have already updated.
            List<SimpleUpgradeInfo> selected = getSelectedAgents();
            if (selected.isEmpty()) {
                form.error("No agents were selected");
            } else {
                // Checked agents whose status disallows an upgrade; they stay in the confirmation
                // note and are skipped when the task runs.
                List<SimpleUpgradeInfo> nonUpgradableAgents = new ArrayList<>(selected.size());

                // Builds a comma-separated list of the skipped agents' descriptive names for the
                // confirmation text.
                StringBuffer nonUpgradable = new StringBuffer();
                for (SimpleUpgradeInfo theAgent : selected) {
                    if (!theAgent.status.canRunUpgrade()) {
                        nonUpgradableAgents.add(theAgent);
                        if (nonUpgradable.length() > 0)
                            nonUpgradable.append(", ");
                        nonUpgradable.append(theAgent.serverId.toDescriptiveString());
                    }
                }
                // Example: 3 checked with 1 not upgradable shows a confirmation naming that one
                // and upgrades the other 2; 3 of 3 not upgradable stops here with an error and no
                // confirmation.
                if (selected.size() == nonUpgradableAgents.size()){
                    form.error("No selected agents are in a state that can be upgraded");
                    return;
                }

                IConfirmedTask action = new IConfirmedTask() {
                    @Override
                    public Class<? extends Page> execute(Component component) throws Exception {
                        // Every checked agent is unchecked in the map, skipped ones included;
                        // contains relies on identity, because both lists hold the same
                        // SimpleUpgradeInfo objects and the class defines no equals.
                        for (SimpleUpgradeInfo theAgent : selected) {
                            selectedAgentsMap.put(theAgent.serverId.toEncodedString(), false);
                            if (!nonUpgradableAgents.contains(theAgent))
                                triggerUpgrade(theAgent.serverId, false);
                        }
                        // Set all groups to not selected
                        selectedGroupsMap.replaceAll((key, value) -> value = false);

                        return null;
                    }
                };
                // Lenient lookup, so a missing bundle key does not fail the request.
                String title = BundleUtil.get().getStringLenient("eam.RemoteUpgradePage.confirm.upgradeSelected.title");
                String desc = BundleUtil.get().getStringLenient("eam.RemoteUpgradePage.confirm.upgradeSelected.desc");
                // The appended note is English text, not a bundle string.
                if (nonUpgradable.length() > 0){
                    desc = desc + " Note that these agents are currently in a state that cannot be upgraded: " +
                           nonUpgradable.toString();
                }
                ConfirmationPanel confirm = new ConfirmationPanel(configPage, RemoteUpgradePage.this, action,
                    title, desc);
                configPage.setConfigPanel(confirm);
            }
        }
    }

    /**
     * Bulk removal of checked agents, regardless of their status; hidden when there are no
     * records.
     */
    private class RemoveBtn extends Button {
        private AgentGroupModel agentGroupModel;
        public RemoveBtn(AgentGroupModel agentGroupModel) {
            super("removeSelected");
            this.agentGroupModel = agentGroupModel;
        }

        @Override
        public boolean isVisible() {
            return !agentGroupModel.getObject().isEmpty();
        }

        @Override
        public void onSubmit() {
            List<SimpleUpgradeInfo> selected = getSelectedAgents();
            if (selected.isEmpty()) {
                form.error("No agents were selected");
            } else {
                IConfirmedTask action = new IConfirmedTask() {
                    @Override
                    public Class<? extends Page> execute(Component component) throws Exception {
                        // Each agent is handled in turn by deleteUpgradeRecord, so a missing agent
                        // or an expired trial only skips that agent's remote cleanup.
                        selected.forEach((su)-> {
                            deleteUpgradeRecord(su.serverId);
                        });
                        return null;
                    }
                };
                // Raw casts let the lenient resource models be passed where the confirmation panel
                // expects typed title and description models.
                ConfirmationPanel confirm = new ConfirmationPanel(configPage, RemoteUpgradePage.this, action,
                    (IModel) new LenientResourceModel("eam.RemoteUpgradePage.confirm.removeSelected.title"),
                    (IModel) new LenientResourceModel("eam.RemoteUpgradePage.confirm.removeSelected.desc")
                );
                configPage.setConfigPanel(confirm);
            }
        }
    }
}
