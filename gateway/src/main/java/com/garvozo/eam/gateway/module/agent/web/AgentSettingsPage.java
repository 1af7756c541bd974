/*
 * Builds the agent settings panel: a form that edits the stats send interval and picks the
 * controller gateway from the servers known on the gateway network, plus an uninstall action. The
 * settings record and the server list are both loaded through detachable models. The constructor
 * copies the record's values into page fields bound to the inputs, and submitting writes those
 * fields back into the record, saves it and notifies listeners. Uninstalling asks the controller
 * to disconnect, deletes the settings record and restarts the module. Saving and uninstalling both
 * run only when the redundancy manager reports this gateway as master.
 */
package com.garvozo.eam.gateway.module.agent.web;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.intents.AgentDisconnectRequest;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.agent.config.AgentSettingsRecord;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.CsrfPreventingForm;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.components.actions.AbstractLinkAction;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.link.Link;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.flow.RedirectToUrlException;

import simpleorm.dataset.SQuery;

public class AgentSettingsPage extends ConfigPanel {

    /**
     * Assigned after createForm returns; the submit handler reads it later, once the page already
     * holds the built form.
     */
    private Form<AgentSettingsRecord> form;
    private FeedbackPanel feedbackPanel;
    private final static LoggerEx logger = new LoggerEx(Logger.getLogger("EAM.web.AgentSettingsPage"));
    private IConfigPage configPage;
    /**
     * Edited copies that PropertyModel binds to the text field and the dropdown; the record itself
     * changes only when the form is submitted.
     */
    private int sendStatsInterval;
    private String selectedServer;
    
	public AgentSettingsPage(final IConfigPage configPage) {
        super("eam.AgentSettingsPanel.Title");
        this.configPage = configPage;
        
        LoadableDetachableModel<AgentSettingsRecord> recordModel = new LoadableDetachableModel<AgentSettingsRecord>() {
            @Override
            protected AgentSettingsRecord load() {
            	// Expects a single settings row and runs the query again each time the model loads
            	// after being detached.
            	return EAMGatewayHook.getInstance().getContext().getPersistenceInterface()
            		  .queryOne(new SQuery<>(AgentSettingsRecord.META));
            }
        };
        
        LoadableDetachableModel<List<String>> connectionModel = new LoadableDetachableModel<List<String>>() {
            @Override
            protected List<String> load() {
                GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager();
                List<ServerId> knownServerIds = gm.getKnownServers();
                // Collecting into a set drops duplicate server names before sorting, so ids named
                // b, a, b become the list a, b.
                Set<String> servers = knownServerIds.stream().map(server -> server.getServerName()).collect(Collectors.toSet());
                List<String> ret = new ArrayList<>(servers);
                Collections.sort(ret);
                return ret;
            }
        };
        
        sendStatsInterval = recordModel.getObject().getSendStatsInterval();
        selectedServer = recordModel.getObject().getControllerServerName();
        // A stored controller that is no longer among the known servers is cleared, so the
        // required dropdown forces the user to pick a current one.
        if (!connectionModel.getObject().contains(selectedServer))
        	selectedServer = null;
        
        form = createForm(recordModel, connectionModel);
        add(form);
    }
	
    @Override
    public Pair<String, String> getMenuLocation() {
        return Pair.of(EAMGatewayHook.EAM_CATEGORY.getName(), "agent-settings");
    }
    
    private Form<AgentSettingsRecord> createForm(IModel<AgentSettingsRecord> setupModel, IModel<List<String>> connectionModel) {
        Form<AgentSettingsRecord> theForm = new CsrfPreventingForm<AgentSettingsRecord>("form", setupModel) {
            @Override
            protected void onSubmitInternal() {
                GatewayContext context = ((IgnitionWebApp)Application.get()).getContext();
                
                // Only the master may save; on any other gateway an error goes to the session and
                // nothing is written.
                if (context.getRedundancyManager().isMaster()) {
                    AgentSettingsRecord record = (AgentSettingsRecord) getDefaultModelObject();
                    // The values come from the page fields the inputs edited, not from the form's
                    // model, so they must be copied into the record before saving.
                    record.setSendStatsInterval(sendStatsInterval);
                    record.setControllerServerName(selectedServer);
                    GatewayContext gwContext = EAMGatewayHook.getInstance().getContext();
                	gwContext.getPersistenceInterface().save(record);
                	
                	// A failure while notifying listeners is only logged; the record is already
                	// saved and the success message is still shown.
                	try {
                    	gwContext.getPersistenceInterface().notifyRecordUpdated(record);
                    } catch (Exception e) {
                        logger.error("Could not update AgentSettingsRecord listeners", e);
                    }
                	
                    form.info(BundleUtil.get().getString(getLocale(), "eam.AgentSettingsPage.save.success"));
                } else
                    IgnitionSession.get().error(BundleUtil.get().getString("eam.AgentSettingsPanel.Uninstall.NotMasterGatewayError"));
            }
        };
        theForm.setDefaultModel(setupModel);
        
        feedbackPanel = new FeedbackPanel("feedback");
        theForm.add(feedbackPanel);

        IConfirmedTask uninstallTask = new IConfirmedTask() {
            @Override
            public Class<? extends Page> execute(Component owner) throws Exception {
                AgentSettingsRecord record = setupModel.getObject();
                String destination = record.getControllerServerName();
                
                GatewayContext context = EAMGatewayHook.getInstance().getContext();
                GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager();
                
                // The disconnect request is queued only when the stored controller is a known
                // server; otherwise the uninstall continues without telling it.
                ServerInterface server = gm.getServerIfKnown(ServerId.fromString(destination));
                if (server != null) {
                    // Uses the server's queue named EAM when it exists, and otherwise posts
                    // directly to the server as the queue.
                    MessageQueue queue = server.getQueue("EAM").orElse(server);
                    EAMHelper.queuePost("AGENT_DISCONNECT", AgentDisconnectRequest.class, queue, null);
                }
                
                PersistenceInterface pi = context.getPersistenceInterface();
                // Listeners hear of the deletion first; then the record is marked deleted, and the
                // save call carries out the delete.
                pi.notifyRecordDeleted(record.getMeta(), new KeyValue(record));
                record.deleteRecord();
                pi.save(record);

                // Shuts this hook down and then asks the module manager to restart the module,
                // after the settings row has been removed.
                EAMGatewayHook.getInstance().shutdown();
                EAMGatewayHook.getInstance().getContext().getModuleManager().restartModule("com.garvozo.eam");

                return null;
            }
        };

        ConfirmationPanel uninstallPanel = new ConfirmationPanel(configPage, this, uninstallTask,
            new LenientResourceModel("eam.AgentSettingsPanel.Uninstall.title"),
            new LenientResourceModel("eam.AgentSettingsPanel.Uninstall.message"));

        // Replaces the confirmation panel's confirm link so the master check runs before the task.
        // After running the task, the user is redirected to the status URL, even when the task
        // threw and its error was shown on the session.
        Link confirm = new Link("confirm") {
            public void onClick() {
                if (((IgnitionWebApp)Application.get()).getContext().getRedundancyManager().isMaster()) {                	
                    try {
                        uninstallTask.execute(this);
                    } catch (Exception ex) {
                        IgnitionSession.get().error(ex);
                    }

                    throw new RedirectToUrlException("status");
                } else 
                    IgnitionSession.get().error(BundleUtil.get().getString("eam.AgentSettingsPanel.Uninstall.NotMasterGatewayError"));
            }
        };

        uninstallPanel.addOrReplace(confirm);
        // This menu action opens the confirmation panel instead of uninstalling directly.
        AbstractLinkAction uninstallLink = new AbstractLinkAction("uninstallLink", configPage, this) {
            public IModel getLabel() {
                return new LenientResourceModel("eam.AgentSettingsPanel.Uninstall.title");
            }

            protected String getCssClass() {
                return null;
            }

            public ConfigPanel getPanel() {
                return uninstallPanel;
            }
        };
        theForm.add(uninstallLink);        
                        
        // The field is required, so an empty interval fails validation and onSubmitInternal is
        // never reached.
        TextField<Integer> sendStatsIntervalFld = new TextField<Integer>("sendStatsInterval", new PropertyModel<>(this, "sendStatsInterval"));
        sendStatsIntervalFld.setRequired(true);
        theForm.add(sendStatsIntervalFld);
       
        // Choices come from connectionModel, which holds the sorted known server names, and the
        // selection is written to selectedServer.
        DropDownChoice<String> connectionsDropdown = new DropDownChoice<>("connections", new PropertyModel<>(this, "selectedServer"), connectionModel);
        connectionsDropdown.setRequired(true);
        theForm.add(connectionsDropdown);
        
        Button submitBtn = new Button("submit");
        theForm.add(submitBtn);
        
        return theForm;
    }
}
