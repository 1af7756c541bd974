/*
 * Drives the EAM install wizard and persists its result. The constructor picks the first step by
 * platform edition, and init builds the step tree and makes the form's feedback panel refreshable
 * by ajax. When the wizard finishes, onFinish reads the shared SetupItem and, depending on
 * installSelection, saves either an agent or a controller settings record through saveAndNotify,
 * then swaps the config page's panel. callRemoteServlet is a static helper that sends a GET to a
 * remote gateway's eaminfo servlet and returns either the response body or an error text for HTTP
 * and I/O failures.
 */
package com.garvozo.eam.gateway.module.setup;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.agent.config.AgentSettingsRecord;
import com.garvozo.eam.gateway.module.agent.config.AgentSetupItem;
import com.garvozo.eam.gateway.module.controller.ControllerSettingsRecord;
import com.garvozo.eam.gateway.module.controller.ControllerSetupItem;
import com.garvozo.eam.gateway.module.controller.web.GatewayAgentsPage;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.web.components.wizard.GatewayWizard;
import com.garvozo.ignition.gateway.web.components.wizard.GatewayWizardModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.wicket.extensions.wizard.IWizardModel;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

import simpleorm.dataset.SQuery;

public class SetupWizard extends GatewayWizard {

    /**
     * getWizardLogger exposes this logger so other classes can log under the same EAM.SetupWizard
     * category.
     */
    private static final LoggerEx logger = new LoggerEx(Logger.getLogger("EAM.SetupWizard"));

    public SetupWizard(String id, IConfigPage configPage, Model<SetupItem> dataModel) {
        super(id, configPage, dataModel);

        GatewayWizardModel wizardModel;
        // On Edge the first step is AgentInstallModeStep, passed a null first argument; other
        // editions start with AgentOrControllerStep. Both steps share dataModel.
        if (PlatformEdition.isEdge()) {
            wizardModel = new GatewayWizardModel(new AgentInstallModeStep(null, dataModel));
        } else {
            wizardModel = new GatewayWizardModel(new AgentOrControllerStep(dataModel));
        }

        // Build the whole tree of steps
        init(wizardModel);
    }

    public static LoggerEx getWizardLogger() {
        return logger;
    }

    @Override
    protected void init(IWizardModel wizardModel) {
        // super.init must run first, because the "feedback" component looked up below exists on
        // the form only after the base wizard has built it.
        super.init(wizardModel);

        // The wizard form's feedback panel needs a markup ID so it can be refreshed via ajax
        FeedbackPanel feedbackPanel = (FeedbackPanel) getForm().get("feedback");
        feedbackPanel.setOutputMarkupId(true);
    }

    public void onFinish(IModel dataModel, IConfigPage configPage){

        // installSelection defaults to SELECT_AGENT in SetupItem, so the agent branch runs unless
        // the value was changed during the wizard.
        SetupItem setup = (SetupItem)dataModel.getObject();
        if (SetupItem.SELECT_AGENT.equals(setup.getInstallSelection())) {

            // The status panel gets the same AgentSetupItem object that is saved below.
            configPage.setConfigPanel(new AgentPostSetupStatusPage(setup.getAgentSetup()));


            GatewayContext context = EAMGatewayHook.getInstance().getContext();
            AgentSetupItem agentSetup = setup.getAgentSetup();

            // saveAgentRecord does nothing when an agent settings row already exists. The system
            // name below is still updated in that case.
            saveAgentRecord(agentSetup);

            // Update the system name
            String newSystemName = agentSetup.getSystemName();
            // A null name leaves the gateway's system name as it is. The properties are saved
            // before listeners are notified, and a notify failure is only logged, so the saved
            // name is kept.
            if (newSystemName != null) {
                SystemPropertiesRecord sysProps = EAMGatewayHook.getInstance().getContext().getSystemProperties();
                sysProps.setString(SystemPropertiesRecord.SystemName, agentSetup.getSystemName());
                context.getPersistenceInterface().save(sysProps);

                try {
                    context.getPersistenceInterface().notifyRecordUpdated(sysProps);
                } catch (Exception e) {
                    logger.error("Could not update system name", e);
                }
            }

        } else if (SetupItem.SELECT_CONTROLLER.equals(setup.getInstallSelection())) {

            // Unlike the agent path, an existing controller record makes this call throw, and the
            // panel switch below is then skipped.
            saveControllerRecord(setup.getControllerSetup());

            // The anonymous subclass makes the agents page report the same menu location as
            // SetupPanel.
            configPage.setConfigPanel(new GatewayAgentsPage(configPage) {
                @Override
                public Pair<String, String> getMenuLocation() {
                    return Pair.of(EAMGatewayHook.EAM_CATEGORY.getName(), "setup");
                }
            });

        } else {
            // Reached for any other installSelection value, including null, because equals on the
            // constants returns false for both.
            throw new RuntimeException("Neither an agent nor a controller was selected in the wizard!");
        }
    }

    private void saveControllerRecord(ControllerSetupItem controllerSetup) {
        ControllerSettingsRecord record = null;

        List<ControllerSettingsRecord> controllerSettingsRecords = EAMGatewayHook.getInstance()
                .getContext()
                .getPersistenceInterface()
                .query(new SQuery<>(ControllerSettingsRecord.META));

        // This shouldn't normally happen.
        if (controllerSettingsRecords.size() > 0) {
            throw new RuntimeException(String.format("A '%s' record already exists!",
                    ControllerSettingsRecord.META.getTableName()));
        }

        record = (ControllerSettingsRecord) EAMGatewayHook.getInstance()
                .getContext()
                .getPersistenceInterface()
                .createNew(ControllerSettingsRecord.META);

        // Id is set to 0 before fromPojo copies the wizard's controller values onto the new
        // record.
        record.setLong(ControllerSettingsRecord.Id, 0L);
        record.fromPojo(controllerSetup);
        saveAndNotify(record);
    }

    /**
     * Create and save the new Agent settings into the DB.
     */
    private void saveAgentRecord(AgentSetupItem agentSetup) {
        AgentSettingsRecord record = null;

        List<AgentSettingsRecord> agentSettingsRecords =
                EAMGatewayHook.getInstance()
                        .getContext()
                        .getPersistenceInterface()
                        .query(new SQuery<>(AgentSettingsRecord.META));
        // There is at least 1 record.
        if (agentSettingsRecords.size() > 0) {
            // Returning here keeps the existing agent settings and discards the wizard's values.
            // No new row is created.
            return;
        }

        record = (AgentSettingsRecord) EAMGatewayHook.getInstance()
                .getContext()
                .getPersistenceInterface().createNew(AgentSettingsRecord.META);

        // Id is set to 0 before fromPojo copies the wizard's agent values onto the new record.
        record.setLong(AgentSettingsRecord.Id, 0L);
        record.fromPojo(agentSetup);
        saveAndNotify(record);
    }

    /**
     * Save the persistent record and notify listeners of its addition.
     *
     * @param record The new PersistentRecord to save.
     */
    protected void saveAndNotify(PersistentRecord record) {
        // The save comes before notifyRecordAdded. A listener exception is logged and swallowed,
        // so the caller still completes.
        EAMGatewayHook.getInstance().getContext().getPersistenceInterface().save(record);
        try {
            EAMGatewayHook.getInstance().getContext().getPersistenceInterface().notifyRecordAdded(record);
        } catch (Exception e) {
            logger.error("Could not fire settings record listeners", e);
        }
    }

    public static String callRemoteServlet(String host, String portStr, String method, String... params) {
        // portStr must be numeric. Integer.valueOf throws NumberFormatException here, outside the
        // try, so that case reaches the caller rather than becoming a result string.
        int port = Integer.valueOf(portStr);
        String protocol = "http";
        String testUrl = String.format("%s://%s:%d/system/eaminfo?method=%s", protocol, host, port, method);

        // Each param is appended exactly as given, with no separator or encoding, so callers
        // supply their own prefix. For example, "&id=5" yields ...method=ping&id=5.
        for (String param : params)
            testUrl = testUrl + param;

        String result = null;

        try {
            URL url = new URL(testUrl);

            // Open the connection
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Both the connect and read limits are 10 seconds, given in milliseconds.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setUseCaches(false);
            con.setRequestMethod("GET");
            con.connect();

            int responseCode = con.getResponseCode();
            String responseMsg = con.getResponseMessage();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                StringBuffer str = new StringBuffer();


                BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;

                try {
                    // readLine strips line terminators, so a multi-line body is joined into one
                    // string with no line breaks.
                    while ((inputLine = in.readLine()) != null) {
                        str.append(inputLine);
                    }
                } finally {
                    in.close();
                }

                result = str.toString();
            } else {
                // A non-200 response is returned as text such as "http error 404: Not Found"
                // instead of being thrown.
                result = String.format("http error %d: %s", responseCode, responseMsg);
            }
        } catch (MalformedURLException e) {
            result = e.getMessage();
        } catch (IOException e) {
            result = e.getMessage();
            // SocketException is an IOException subclass. Its message is replaced with a hint to
            // check whether the remote machine is running in SSL mode.
            if (e instanceof SocketException) {
                result = "SocketException thrown. Verify that the remote machine is not running in SSL mode.";
            }
        }

        return result;
    }
}
