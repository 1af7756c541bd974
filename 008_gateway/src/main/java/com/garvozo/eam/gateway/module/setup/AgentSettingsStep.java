/*
 * Final step of the agent branch. It builds a form where the user picks a controller from the
 * other gateway-network servers and enters the agent's system name. In recovery mode the user can
 * instead pick the name from that controller's inactive agents. An Ajax change on the controller
 * dropdown refills the inactive-agent list through getInactiveAgents. Picking an inactive agent
 * copies it into agentSetup.systemName and repaints the text field. A form validator then blocks
 * submission unless the chosen controller is Connected on the gateway network.
 */
package com.garvozo.eam.gateway.module.setup;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.agent.config.AgentSetupItem;
import com.garvozo.eam.gateway.services.InfoService;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.web.components.wizard.GatewayWizardStep;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServerStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.extensions.ajax.markup.html.AjaxIndicatorAppender;
import org.apache.wicket.extensions.wizard.dynamic.DynamicWizardStep;
import org.apache.wicket.extensions.wizard.dynamic.IDynamicWizardStep;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.form.validation.IFormValidator;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.model.util.ListModel;
import org.apache.wicket.request.resource.PackageResourceReference;

public class AgentSettingsStep extends GatewayWizardStep
{
    /**
     * Supplies the controller dropdown's choices; being a LoadableDetachableModel, it recomputes
     * the server list after each detach.
     */
    private GanServerModel controllerModel;
    /**
     * Bound by PropertyModel to the inactive-agent dropdown; holds the picked name until its Ajax
     * handler copies it into the SetupItem.
     */
    private String recoverySystemName;

    private TextField<String> systemNameFld;
    private DropDownChoice<String> serversDropdown;
    /**
     * Backs the inactive-agent dropdown. Its list is swapped out each time a controller is chosen
     * in recovery mode.
     */
    private ListModel<String> inactiveAgentsModel;
    private DropDownChoice<String> inactiveAgentsDropdown;

    private PackageResourceReference imgRef;

    public AgentSettingsStep(DynamicWizardStep previousStep, IModel<SetupItem> model)
    {
        super(previousStep, BundleUtil.get().getString("eam.SetupWizard.agent.step3"), model);

        // The path is relative to this class's package, so it points to the icons package beside
        // the setup package.
        imgRef = new PackageResourceReference(getClass(),"../icons/loading.gif");

        SetupItem setupItem = model.getObject();

        // Don't set the default system name if in agent recovery mode
        if ("AgentRecoveryMode".equals(setupItem.getAgentSetup().getAgentInstallMode()))
        {
            // In recovery mode any preset name is cleared. The required field then stays empty
            // until the user types a name or picks an inactive agent.
            setupItem.getAgentSetup().setSystemName(null);
        }

        Form form = new Form("form");
        // The form's model is the SetupItem model, which the validator later reads back through
        // getDefaultModelObject.
        form.setModel(model);
        add(form);

        String lblText = BundleUtil.get().getString(getLocale(),"eam.SetupWizard.agent.step3.newconnection.descr");
        Label lbl = new Label("tipLabel", lblText);
        // Escaping is off, so markup inside the bundle text renders as HTML.
        lbl.setEscapeModelStrings(false);
        form.add(lbl);

        // Add the connection settings
        addAgentSettings(model.getObject(), form);

        addFormValidator(form);
    }

    private void addAgentSettings(SetupItem setupItem, Form form)
    {
        controllerModel = new GanServerModel(setupItem);

        // The selection binds to agentSetup.controllerServerName through the SetupItem object
        // itself. The choices come from GanServerModel.
        serversDropdown = new DropDownChoice<String>("controller", new PropertyModel(setupItem, "agentSetup.controllerServerName"), controllerModel);
        serversDropdown.setRequired(true);
        serversDropdown.setOutputMarkupId(true);
        form.add(serversDropdown);

        Image loadingControllers = new Image("loadingControllers", imgRef);
        form.add(loadingControllers);
        AjaxIndicatorAppender indicator = new AjaxIndicatorAppender();
        serversDropdown.add(indicator);

        serversDropdown.add(new WaitingBehavior("change", indicator)
        {
            @Override
            public String getAjaxIndicatorMarkupId()
            {
                // Returns a fixed markup id for the busy indicator shown during this Ajax call, so
                // the step's markup must contain an element with that id.
                return "loading-controllers-indicator";
            }

            @Override
            protected void onUpdate(AjaxRequestTarget target)
            {
                // If we are updating for an agent recovery scenario, we must update the list of
                // possible inactive agents the user can select.
                if ("AgentRecoveryMode".equals(setupItem.getAgentSetup().getAgentInstallMode()))
                {
                    List<String> inactiveAgents = getInactiveAgents(setupItem);
                    inactiveAgentsModel.setObject(inactiveAgents);
                    // Repainting through the Ajax target works only because
                    // setOutputMarkupId(true) is set on this dropdown further down.
                    target.add(inactiveAgentsDropdown);
                }
            }
        });

        // Required in both modes. In recovery mode it can also be filled indirectly by the
        // inactive-agent dropdown's handler.
        systemNameFld = new TextField<String>("systemNameField", new PropertyModel<String>(setupItem, "agentSetup.systemName"));
        systemNameFld.setRequired(true);
        systemNameFld.setOutputMarkupId(true);
        form.add(systemNameFld);

        // This description is set in the resource bundle
        IModel<String> sysDescrModel;
        // The mode picks the bundle key for the help text under the system name. For example,
        // "AgentRecoveryMode" selects the key ending in desc.recovery.
        if ("AgentRecoveryMode".equals(setupItem.getAgentSetup().getAgentInstallMode()))
        {
            sysDescrModel = new LenientResourceModel("eam.SetupWizard.agent.step3.agentsettings.table.systemName.desc.recovery");
        }
        else
        {
            sysDescrModel = new LenientResourceModel("eam.SetupWizard.agent.step3.agentsettings.table.systemName.desc.new");
        }

        Label systemNameDescr = new Label("systemNameDesc", sysDescrModel);
        form.add(systemNameDescr);

        // Setup a set of choices for inactive agents that match this controller
        // Note that any controller updates will update this dropdown
        List<String> inactiveAgents = new ArrayList<String>();
        // Starts empty, so in recovery mode the dropdown has no options until a controller change
        // triggers onUpdate above.
        inactiveAgentsModel = new ListModel<String>(inactiveAgents);

        // This dropdown is visible when in agent recovery mode
        inactiveAgentsDropdown = new DropDownChoice<String>("systemNameDropdown", new PropertyModel(this, "recoverySystemName"), inactiveAgentsModel){
            @Override
            public boolean isVisible()
            {
                // The mode is checked at each render rather than once at construction, so the
                // dropdown follows the current agentInstallMode.
                return "AgentRecoveryMode".equals(setupItem.getAgentSetup().getAgentInstallMode());
            }
        };

        inactiveAgentsDropdown.add(new AjaxFormComponentUpdatingBehavior("change"){

            @Override
            protected void onUpdate(AjaxRequestTarget target)
            {
                // Update the system name for this agent setup item to the selected value.
                // Also, display this value in the system name field.
                setupItem.getAgentSetup().setSystemName(recoverySystemName);
                systemNameFld.setDefaultModel(new PropertyModel(setupItem, "agentSetup.systemName"));
                target.add(systemNameFld);
            }
        });

        // Needed so the controller dropdown's handler can add this component to its Ajax target.
        inactiveAgentsDropdown.setOutputMarkupId(true);

        form.add(inactiveAgentsDropdown);

    }

    private void addFormValidator(final Form form)
    {
        form.add(new IFormValidator()
        {
            @Override
            public FormComponent<?>[] getDependentFormComponents()
            {
                // No dependent components are declared, so this validator's running does not
                // depend on any particular field being valid.
                return new FormComponent<?>[0];
            }

            @Override
            public void validate(Form<?> form)
            {
                SetupItem setupItem = (SetupItem) form.getDefaultModelObject();

                // The network check is skipped while the form already reports an error of its own.
                if (!form.hasError())
                {
                    //check if the controller is connected to GAN
                    String controller = setupItem.getAgentSetup().getControllerServerName();

                    // The selected controller name is turned into a ServerId, and its state is
                    // looked up in the gateway network manager.
                    ServerId remoteId = ServerId.fromString(controller);
                    ServerState state = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager().getServerState(remoteId);
                    // Any state other than Connected, null included, adds a form error and stops
                    // the step from completing.
                    if (!ServerState.Connected.equals(state))
                    {
                        // The bundle string is a format pattern. Its placeholder receives, for
                        // example, "ctrl1 is not connected" when the chosen controller is ctrl1.
                        form.error(String.format(BundleUtil.get().getString("eam.SetupWizard.agent.step3.controller.testFail"), controller + " is not connected"));
                    }
                }
            }
        });
    }

    @Override
    public boolean isLastStep()
    {
        return true;
    }

    @Override
    public IDynamicWizardStep next()
    {
        return null;
    }

    /**
     * Return a list of inactive agent ids based on the controller in the connection settings
     * @param mainSetup setup item holding the selected controller
     * @return sorted names of the inactive agents known to the controller
     */
    private List<String> getInactiveAgents(SetupItem mainSetup)
    {
        AgentSetupItem agentSetup = mainSetup.getAgentSetup();
        List<String> inactiveAgents = new ArrayList<String>();
        // With no controller chosen, no lookup is made and an empty list is returned.
        if (agentSetup.getControllerServerName() != null)
        {
            ServerId serverId = ServerId.fromString(agentSetup.getControllerServerName());
            GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager();
            List<ServerId> inactiveIds;
            try
            {
                // Asks the controller's InfoService for its inactive agent ids. Any exception here
                // is caught below and logged, and the names gathered before it are still returned.
                inactiveIds = gm.getServiceManager().getService(serverId, InfoService.class).get().getInactiveAgents();
                for (ServerId inactiveId : inactiveIds)
                {
                    // Several ids can carry the same server name; only its first occurrence is
                    // kept, so the list has no duplicates.
                    if (!inactiveAgents.contains(inactiveId.getServerName()))
                    {
                        inactiveAgents.add(inactiveId.getServerName());
                    }
                }
            }
            catch (Exception e)
            {
                SetupWizard.getWizardLogger().error("Could not retrieve list of inactive agent ids: " + e.getMessage());
            }
        }
        // Case-insensitive stable sort. For example, "beta", "Alpha", "alpha" becomes "Alpha",
        // "alpha", "beta", with the tied pair kept in input order.
        Collections.sort(inactiveAgents,String::compareToIgnoreCase);
        return inactiveAgents;
    }

    /**
     * Model that lists the names of the GAN servers other than this one
     */
    public static class GanServerModel extends LoadableDetachableModel<List<String>>
    {
        private SetupItem setupItem;

        public GanServerModel(SetupItem setupItem)
        {
            this.setupItem = setupItem;
        }

        @Override
        protected List<String> load()
        {
            // Recomputed on each load, so the controller choices reflect the network status at
            // that request.
            GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager();
            Set<String> runningConnections = new HashSet<>();
            List<ServerStatus> remoteStatus = gm.getServerStatus();
            ServerId thisServer = gm.getServerAddress();
            remoteStatus.forEach(entry ->
            {
                // ignore connections going to itself
                if (!entry.getServerId().getServerName().equalsIgnoreCase(thisServer.getServerName()))
                {
                    runningConnections.add(entry.getServerId().getServerName());
                }
            });

            // Arrays.asList gives a fixed-size list over the copied array. Sorting in place works
            // because the size does not change.
            List<String> sortedConnections = Arrays.asList(runningConnections.toArray(new String[runningConnections.size()]));
            // Natural, case-sensitive order, unlike the case-insensitive sort of inactive agents.
            Collections.sort(sortedConnections);

            return sortedConnections;
        }

    }

}
