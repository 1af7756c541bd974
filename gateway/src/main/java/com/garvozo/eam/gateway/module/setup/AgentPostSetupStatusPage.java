package com.garvozo.eam.gateway.module.setup;

import com.garvozo.eam.gateway.intents.ReceiveDownloadIntent;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.agent.config.AgentSetupItem;
import com.garvozo.eam.gateway.services.BackupService;
import com.garvozo.eam.gateway.services.BackupServiceImpl;
import com.garvozo.eam.gateway.services.InfoService;
import com.garvozo.eam.gateway.services.SendDownloadService;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.services.Service;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.impl.Server;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AbstractAjaxTimerBehavior;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.attributes.AjaxCallListener;
import org.apache.wicket.ajax.attributes.AjaxRequestAttributes;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.ajax.markup.html.form.AjaxButton;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.extensions.ajax.markup.html.AjaxLazyLoadPanel;
import org.apache.wicket.markup.ComponentTag;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.link.ExternalLink;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.request.flow.RedirectToUrlException;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.util.time.Duration;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AgentPostSetupStatusPage extends ConfigPanel
{
	/**
	 * Every single download waits up to this long. A recovery with three modules, a license and a
	 * backup can therefore block for up to 5 x 60 = 300 seconds.
	 */
	public static final int TIMEOUT_SECS = 60;
	/**
	 * These values are also the case labels in downloadControllerFile.
	 */
	public static final String FILE_TYPE_LICENSE = "license.ipl";
	public static final String FILE_TYPE_GW_BACKUP = "gwbk";
	public static final String FILE_TYPE_MODULE = "modl";
	public static final String MODULE_NAME = "moduleName";
	public static final String MODULE_VERSION = "moduleVersion";


	private static final String THREAD_RUN_RECOVERY = "eam-thread-run-recovery";
	private static final String SESSION_AGENT_SETUP = "agent_setup";
	private static final String SESSION_REGISTRATION_STATUS = "registration_status";
	private static final String SESSION_DOWNLOAD_MODULE_STATUS = "download_module_status";
	private static final String SESSION_DOWNLOADED_MODULES = "downloaded_modules";
	private static final String SESSION_DOWNLOAD_LICENSE_STATUS = "download_license_status";
	private static final String SESSION_DOWNLOADED_LICENSE = "downloaded_license";
	private static final String SESSION_DOWNLOAD_BACKUP_STATUS = "download_backup_status";
	private static final String SESSION_DOWNLOADED_BACKUP = "downloaded_backup";
	private static final String SESSION_FINAL_MESSAGE = "final_message";
	private static final String SESSION_FINAL_MESSAGE_TYPE = "final_message_type";

	private static final LoggerEx logger = LoggerEx.newBuilder().build("EAM.web.AgentSetupStatusPage");
	private WebMarkupContainer feedbackPanel;
	private WebMarkupContainer progressContainer;
	private PackageResourceReference imgRef;
	private StatusTimer ajaxTimer;
	private AjaxButton applyRecoveryBtn;
	private ExternalLink finishBtn;

	private enum FeedbackType{info,warning,error};
	// The items on the screen that should be updated by AJAX
	private List<Component> ajaxItems;

	LoadableDetachableModel<String> finalMessageModel;
	LoadableDetachableModel<FeedbackType> finalMessageTypeModel;
	LoadableDetachableModel<String> registrationModel;
	LoadableDetachableModel<String> downloadModuleStatusModel;
	LoadableDetachableModel<List<ArchiveModuleInfo>> downloadedModulesModel;
	LoadableDetachableModel<String> downloadLicenseStatusModel;
	LoadableDetachableModel<File> downloadedLicenseModel;
	LoadableDetachableModel<String> downloadedGwbkStatusModel;
	LoadableDetachableModel<File> downloadedGwbkModel;
	private AgentSetupItem agentSetup;

    public AgentPostSetupStatusPage()
        throws Exception
    {
        super("eam.AgentSetupStatusPage.title");
        ajaxItems = new ArrayList<>();

        // The no-argument constructor rebuilds the page from the setup item that init stored in
        // the hook map. It throws when no setup is stored.
        Optional<Object> setupOpt = EAMGatewayHook.getInstance().getSetupItem(SESSION_AGENT_SETUP);
        if (setupOpt.isPresent())
        {
			init((AgentSetupItem)setupOpt.get());
		}
		else
		{
			throw new Exception("AgentSetupItem was not found in hook map, the page cannot be loaded");
		}
    }

	public AgentPostSetupStatusPage(AgentSetupItem agentSetup)
	{
		super("eam.AgentSetupStatusPage.title");
		ajaxItems = new ArrayList<>();
		init(agentSetup);
	}

	private void init(AgentSetupItem agentSetup)
	{
		this.agentSetup = agentSetup;
		// This stores the setup so the no-argument constructor can find it again.
		EAMGatewayHook.getInstance().storeSetupItem(SESSION_AGENT_SETUP,agentSetup);

		// We're going to keep the models for the duration of this object
		buildLoadableModels();

		imgRef = new PackageResourceReference(getClass(),"../icons/loading.gif");
		feedbackPanel = new WebMarkupContainer("feedbackPanel");
		feedbackPanel.setOutputMarkupId(true);
		ajaxItems.add(feedbackPanel);
		add(feedbackPanel);

		WebMarkupContainer feedbackLine = new WebMarkupContainer("feedbackLine")
		{
			@Override
			public boolean isVisible()
			{
				return finalMessageModel.getObject() != null;
			}

			@Override
			protected void onComponentTag(final ComponentTag tag)
			{
				super.onComponentTag(tag);
				FeedbackType feedbackType = finalMessageTypeModel.getObject();
				if (feedbackType != null)
				{
					switch (feedbackType)
					{
					case info:
						tag.put("class","feedbackPanelINFO");
						break;
					case warning:
						tag.put("class","feedbackPanelWARNING");
						break;
					case error:
					// An unknown type is styled as an error.
					default:
						tag.put("class","feedbackPanelERROR");
						break;
					}
				}
			}
		};
		feedbackLine.setOutputMarkupId(true);
		feedbackPanel.add(feedbackLine);

		Label feedbackLbl = new Label("feedbackLbl",finalMessageModel);
		feedbackLbl.setOutputMarkupId(true);
		feedbackLine.add(feedbackLbl);

		Form form = new Form("form");
		add(form);

		WebMarkupContainer applyBtnContainer = new WebMarkupContainer("applyBtnContainer");
		applyBtnContainer.setOutputMarkupId(true);
		ajaxItems.add(applyBtnContainer);
		form.add(applyBtnContainer);

		applyRecoveryBtn = new ApplyRecoveryButton("applyBtn");
		applyRecoveryBtn.setOutputMarkupId(true);
		ajaxItems.add(applyRecoveryBtn);
		applyBtnContainer.add(applyRecoveryBtn);

		// Tie an event listener to the button to show the progress image
		applyRecoveryBtn.add(new AjaxFormComponentUpdatingBehavior("onclick")
		{
			@Override
			protected void onUpdate(final AjaxRequestTarget target)
			{
				// The field is read when the click arrives, so it only has to be assigned before
				// the first click.
				progressContainer.setVisible(true);
				target.add(progressContainer);
			}
		});

		progressContainer = progressContainer();
		add(progressContainer);

		final boolean newAgentMode = "NewAgentMode".equals(agentSetup.getAgentInstallMode());

		Button retryBtn = new Button("retryBtn")
		{
			@Override
			public void onSubmit()
			{
				// Any running recovery is cancelled and its stored results cleared before the page
				// is rebuilt, so the new page starts with blank statuses.
				EAMGatewayHook.getInstance().getRunningFuture(THREAD_RUN_RECOVERY).ifPresent(future->future.cancel(true));
				EAMGatewayHook.getInstance().removeRunningFuture(THREAD_RUN_RECOVERY);
				EAMGatewayHook.getInstance().clearSetupItems();
				EAMGatewayHook.getInstance().getContext().getWebResourceManager().setResponseConfigPanel(
					new AgentPostSetupStatusPage(agentSetup) {
					// Show the page under the EAM category's agent settings entry
					@Override
					public Pair<String,String> getMenuLocation()
					{
						return Pair.of(EAMGatewayHook.EAM_CATEGORY.getName(), "agent-settings");
					}
				}
				);
			}

			@Override
			public boolean isVisible()
			{
				// Retry and Cancel exist only for recovery, and are hidden in new agent mode.
				return !newAgentMode;
			}
		};
		form.add(retryBtn);

		AjaxButton cancelBtn = new AjaxButton("cancelBtn") {
			@Override
			protected void onSubmit(AjaxRequestTarget target)
			{
				// The stored items are cleared before the redirect is thrown, because nothing
				// after the throw runs.
				EAMGatewayHook.getInstance().clearSetupItems();
				Optional<Future<?>> futureOpt = EAMGatewayHook.getInstance().getRunningFuture(THREAD_RUN_RECOVERY);
				futureOpt.ifPresent(future->future.cancel(true));
				throw new RedirectToUrlException("../status/overview");
			}

			@Override
			public boolean isVisible()
			{
				return !newAgentMode;
			}
		};
		form.add(cancelBtn);

		registrationComponents();
		downloadModuleComponents();
		downloadLicenseComponents();
		downloadBackupComponents();

		ajaxTimer = new StatusTimer();
		add(ajaxTimer);
	}

	@Override
	public Pair<String, String> getMenuLocation()
	{
		return Pair.of(EAMGatewayHook.EAM_CATEGORY.getName(), "setup");
	}

	/**
	 * Build a set of models that will be shared by the methods
	 */
	private void buildLoadableModels()
	{
		// Each model reads its value from the hook map once per request and again after detach. A
		// null final message means the setup is still running.
		finalMessageModel = new LoadableDetachableModel<String>() {
			@Override
			protected String load() {
				return (String)EAMGatewayHook.getInstance().getSetupItem(SESSION_FINAL_MESSAGE).orElse(null);
			}
		};

		finalMessageTypeModel = new LoadableDetachableModel<FeedbackType>() {
			@Override
			protected FeedbackType load()
			{
				return (FeedbackType)EAMGatewayHook.getInstance().getSetupItem(SESSION_FINAL_MESSAGE_TYPE).orElse(null);
			}
		};

		registrationModel = new LoadableDetachableModel<String>() {
			@Override
			protected String load() {
				return (String)EAMGatewayHook.getInstance().getSetupItem(SESSION_REGISTRATION_STATUS).orElse(null);
			}
		};

		downloadModuleStatusModel = new LoadableDetachableModel<String>() {
			@Override
			protected String load() {
				// Status models default to "" so the waiting icons stay visible until a step
				// stores its result.
				return (String) EAMGatewayHook.getInstance().getSetupItem(SESSION_DOWNLOAD_MODULE_STATUS).orElse("");
			}
		};

		downloadedModulesModel = new LoadableDetachableModel<List<ArchiveModuleInfo>>() {
			@Override
			protected List<ArchiveModuleInfo> load() {
				// An empty list is the default, so isEmpty() can be called without a null check.
				return (List<ArchiveModuleInfo>)EAMGatewayHook.getInstance()
					.getSetupItem(SESSION_DOWNLOADED_MODULES).orElse(new ArrayList<>());
			}
		};

		downloadLicenseStatusModel = new LoadableDetachableModel<String>() {
			@Override
			protected String load() {
				return (String)EAMGatewayHook.getInstance()
					.getSetupItem(SESSION_DOWNLOAD_LICENSE_STATUS).orElse("");
			}
		};

		downloadedLicenseModel = new LoadableDetachableModel<File>() {
			@Override
			protected File load() {
				return (File)EAMGatewayHook.getInstance()
					.getSetupItem(SESSION_DOWNLOADED_LICENSE).orElse(null);
			}
		};

		downloadedGwbkStatusModel = new LoadableDetachableModel<String>() {
			@Override
			protected String load() {
				return (String)EAMGatewayHook.getInstance()
					.getSetupItem(SESSION_DOWNLOAD_BACKUP_STATUS).orElse("");
			}
		};

		downloadedGwbkModel = new LoadableDetachableModel<File>() {
			@Override
			protected File load() {
				return (File)EAMGatewayHook.getInstance()
					.getSetupItem(SESSION_DOWNLOADED_BACKUP).orElse(null);
			}
		};
	}

    /**
     * The container that holds the progress wheel image, which is displayed after clicking Apply
     * @return  the progress container
     */
    private WebMarkupContainer progressContainer()
    {
        progressContainer = new WebMarkupContainer("progressContainer");
		progressContainer.setVisible(false);
		// The placeholder tag lets this hidden container be made visible by an Ajax update.
		progressContainer.setOutputMarkupPlaceholderTag(true);
		ajaxItems.add(progressContainer);

        Image recoverWaitingIcon = new Image("waitingIcon",imgRef);

        progressContainer.add(recoverWaitingIcon);
        return progressContainer;
    }

    // Registration ---------------------------------------------------------------------------------------------------
    /**
     * The Registration panel is for a panel to wait for the Controller to approve the Agent
	 */
    private void registrationComponents()
    {
		// The loading component renders first. getLazyLoadComponent then runs in a later Ajax
		// request and blocks that request while it waits for the controller.
		AjaxLazyLoadPanel registerPanel = new AjaxLazyLoadPanel("registerPanel",registrationModel) {
			@Override
			public Component getLoadingComponent(final String markupId)
			{
				// A registration status already in the hook map, for example after the page was
				// rebuilt, is shown directly and the controller is not contacted again.
				if (getDefaultModel().getObject() == null)
				{
					return new RegistrationWaitingPanel(markupId);
				}
				return new RegistrationPanel(markupId,getDefaultModel());
			}

			@Override
			public Component getLazyLoadComponent(final String markupId)
			{
				if (getDefaultModel().getObject() == null)
				{
					ServerInterface serverInterface = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager().getServer(ServerId.fromString(agentSetup.getControllerServerName()));
					// The cast to Server is needed for addConnectedFuture and
					// removeConnectedFuture.
					Server server = (Server)serverInterface;
					if (!ServerState.Connected.equals(server.getState()))
					{
						// Wait for the connection to the controller to be established
						CompletableFuture<Void> future = new CompletableFuture<>();
						server.addConnectedFuture(future);
						try
						{
							// Waits at most 30 seconds for the connection. On timeout the future
							// is removed from the server and no approval check is made.
							future.get(30,TimeUnit.SECONDS);
							checkControllerConnection();
						}
						catch (Exception e)
						{
							logger.error("Timeout during registration while waiting for connection to be established to server");
							server.removeConnectedFuture(future);
						}
					}
					else
					{
						checkControllerConnection();
					}
				}
				return new RegistrationPanel(markupId,getDefaultModel());
			}
		};
		add(registerPanel);
    }

    /**
     * The Download Module panel is for a panel to perform a check for which modules need to be downloaded
     */
    private void downloadModuleComponents()
    {
        WebMarkupContainer downloadModulesContainer = new WebMarkupContainer("downloadModulesContainer")
        {
			@Override
			public boolean isVisible()
			{
				// The download sections apply only to the recovery install mode.
				return "AgentRecoveryMode".equals(agentSetup.getAgentInstallMode());
			}
		};
		downloadModulesContainer.setOutputMarkupId(true);
		ajaxItems.add(downloadModulesContainer);
        add(downloadModulesContainer);

		Label downloadModuleLbl = new Label("downloadModulesStatus",downloadModuleStatusModel);
		downloadModuleLbl.setOutputMarkupId(true);
		ajaxItems.add(downloadModuleLbl);
		downloadModulesContainer.add(downloadModuleLbl);

		Image waitingIcon = new Image("modulesWait",imgRef)
		{
			@Override
			public boolean isVisible()
			{
				// The icon shows while the status is blank. Each step stores non-empty text when
				// it finishes or fails.
				return downloadModuleStatusModel.getObject() == null || downloadModuleStatusModel.getObject().length() == 0;
			}
		};
		waitingIcon.setOutputMarkupId(true);
		ajaxItems.add(waitingIcon);
		downloadModulesContainer.add(waitingIcon);
    }

	/**
	 * The download license panel is for a panel where the License file is downloaded
	 */
	private void downloadLicenseComponents()
	{
		WebMarkupContainer retrieveLicenseContainer = new WebMarkupContainer("retrieveLicenseContainer")
		{
			public boolean isVisible()
			{
				return "AgentRecoveryMode".equals(agentSetup.getAgentInstallMode());
			}
		};
		retrieveLicenseContainer.setOutputMarkupId(true);
		ajaxItems.add(retrieveLicenseContainer);
		add(retrieveLicenseContainer);

		Label retrieveLicenseLbl = new Label("retrieveLicenseStatus",downloadLicenseStatusModel);
		retrieveLicenseLbl.setOutputMarkupId(true);
		ajaxItems.add(retrieveLicenseLbl);
		retrieveLicenseContainer.add(retrieveLicenseLbl);

		Image waitingIcon = new Image("licenseWait",imgRef)
		{
			@Override
			public boolean isVisible()
			{
				return downloadLicenseStatusModel.getObject() == null || downloadLicenseStatusModel.getObject().length() == 0;
			}
		};
		waitingIcon.setOutputMarkupId(true);
		ajaxItems.add(waitingIcon);
		retrieveLicenseContainer.add(waitingIcon);
	}

	/**
	 * The download backup panel is for a panel where the Gateway backup file is downloaded
	 */
	private void downloadBackupComponents()
	{
		WebMarkupContainer downloadBackupContainer = new WebMarkupContainer("downloadBackupContainer")
		{
			public boolean isVisible()
			{
				return "AgentRecoveryMode".equals(agentSetup.getAgentInstallMode());
			}
		};
		downloadBackupContainer.setOutputMarkupId(true);
		ajaxItems.add(downloadBackupContainer);
		add(downloadBackupContainer);

		Label downloadBackupLbl = new Label("downloadBackupStatus",downloadedGwbkStatusModel);
		downloadBackupLbl.setOutputMarkupId(true);
		ajaxItems.add(downloadBackupLbl);
		downloadBackupContainer.add(downloadBackupLbl);

		// Show a waiting icon if the status field is blank
		Image waitingIcon = new Image("gwbkWait",imgRef)
		{
			public boolean isVisible()
			{
				return downloadedGwbkStatusModel.getObject() == null || downloadedGwbkStatusModel.getObject().length() == 0;
			}
		};
		waitingIcon.setOutputMarkupId(true);
		ajaxItems.add(waitingIcon);
		downloadBackupContainer.add(waitingIcon);
	}

    /**
     * Checks that the configured controller provides the EAM info service and, if so, checks the approval
     * status of this agent on the controller.
	 */
	private void checkControllerConnection()
	{
		String agentRegisterStatus = null;
		// The local agent id will be determined by the redundant state of the agent
		ServerId localServerId = new ServerId(agentSetup.getSystemName(),
				ServerId.Role.fromIntValue(((IgnitionWebApp)Application.get()).getContext().getRedundancyManager().getCurrentState().getRole().ordinal()));
		ServerId controllerId = ServerId.fromString(agentSetup.getControllerServerName());

		String response=null;
		String err=null;
		boolean approved=false;
		GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager();
		Service<InfoService> svc = gm.getServiceManager().getService(controllerId, InfoService.class);
		ServiceState state = svc.getState();
		// NotDefined means the remote gateway has no EAM info service. Any other state goes on to
		// the approval check.
		if (state == ServiceState.NotDefined)
		{
			// The remote gateway does not provide the EAM info service
			logger.error("The specified gateway does not appear to be an EAM controller.");
			agentRegisterStatus = BundleUtil.get().getStringLenient(getLocale(), "eam.AgentSetupStatusPage.actions.serverNotController");
			actionsComplete(FeedbackType.error, agentRegisterStatus);
		}
		else
		{
			checkApprovalStatus(gm,controllerId,localServerId);
		}
	}

	/**
	 * Request the approval status of this agent from the controller
	 * @param gm                    the gateway network manager
	 * @param controllerId          the id of the controller server
	 * @param localServerId         the id of this server
	 */
	private void checkApprovalStatus(GatewayNetworkManager gm, ServerId controllerId, ServerId localServerId)
	{
		String err = null;
		String response = null;
		String agentRegisterStatus = null;
		boolean approved = false;

		try {
			response = gm.getServiceManager().getService(controllerId, InfoService.class).get().getApprovalStatus(localServerId);
		}
		catch (Exception e) {
			err = e.getMessage();
		}

		if (err != null) {
			logger.error("Could not contact controller for registration status:" + err);
			agentRegisterStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.fail"),err);
			actionsComplete(FeedbackType.error,BundleUtil.get().getString("eam.AgentSetupStatusPage.actions.error"));
		}
		else if (response == null)
		{
			logger.error("No response from controller during registration check");
			agentRegisterStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.fail"),"No response returned from controller");
			actionsComplete(FeedbackType.error, BundleUtil.get().getString("eam.AgentSetupStatusPage.actions.error"));
		}
		else if ("Approved".equals(response))
		{
			agentRegisterStatus = BundleUtil.get().getString("eam.AgentSetupStatusPage.done");
			approved = true;
		}
		else if ("Pending".equals(response))
		{
			String mustApprove = BundleUtil.get().getString("eam.AgentSetupStatusPage.action.approvalrequired");
			agentRegisterStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.actionrequired"),mustApprove);
		}
		else
		{
			// Received some other response. Wait 5 seconds and ask the controller again.
			boolean success = false;
			try {
				logger.debug(String.format("After initial registration attempt, response is %s. Will try again after 5 seconds.",response));
				Thread.sleep(5000);

				// Call the remote service to see if this agent is registered
				response = gm.getServiceManager().getService(controllerId, InfoService.class).get().getApprovalStatus(localServerId);
				success = true;
			}
			catch (Exception e)
			{
				logger.error("Exception thrown during second attempt at agent registration",e);
			}
			if (!success)
			{
				// There was an error on the second attempt
				actionsComplete(FeedbackType.error, BundleUtil.get().getString("eam.AgentSetupStatusPage.actions.error"));
				// A failed second attempt returns early, so reportApprovalStatus is not called and
				// no recovery is started.
				registrationModel.setObject("Registration Error");
				return;
			}

			// Process the result of the 2nd attempt
			if ("Approved".equals(response))
			{
				agentRegisterStatus = BundleUtil.get().getString("eam.AgentSetupStatusPage.done");
				approved = true;
			}
			else if ("Pending".equals(response))
			{
				String mustApprove = BundleUtil.get().getString("eam.AgentSetupStatusPage.action.approvalrequired");
				agentRegisterStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.actionrequired"), mustApprove);
			}
			else {
				// Received some other response.
				agentRegisterStatus = BundleUtil.get().getString("eam.AgentSetupStatusPage.actions.error");
			}
		}
		registrationModel.setObject(agentRegisterStatus);
		reportApprovalStatus(approved,agentRegisterStatus);
	}

	/**
	 * Display the registration result to the admin
	 * @param approved              true if the agent was approved, false if still pending
	 * @param agentRegisterStatus   a string holding the status message to show
	 */
	private void reportApprovalStatus(final boolean approved, final String agentRegisterStatus)
	{
		// This object may have been instantiated as a recovery or as a new install
		boolean newAgentMode = "NewAgentMode".equals(agentSetup.getAgentInstallMode());
		// In recovery mode the recovery starts whatever the approval result was.
		if (!newAgentMode)
		{
			// If this is a recovery installation, run a recovery process.
			EAMGatewayHook.getInstance().storeSetupItem(SESSION_REGISTRATION_STATUS, agentRegisterStatus);
			// Run the recovery in a separate thread.
			ExecutorService es = Executors.newSingleThreadExecutor((r) -> new Thread(r, "eam-recovery"));
			GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
			Future<?> future = es.submit(new RunRecovery(context));
			// The future is stored under THREAD_RUN_RECOVERY so that Retry and Cancel can cancel
			// it.
			EAMGatewayHook.getInstance().addRunningFuture(THREAD_RUN_RECOVERY, future);
		}
		else
		{
			// This is a new install workflow, so just show the result
			if (approved)
			{
				actionsComplete(FeedbackType.info, BundleUtil.get().getString("eam.AgentSetupStatusPage.actions.done"));
			}
			else
			{
				actionsComplete(FeedbackType.warning, BundleUtil.get().getString("eam.AgentSetupStatusPage.actions.userActionRequired"));
			}
		}
	}

	/**
	 * Set the final message and final message type values in the hook map
	 * @param feedbackType	the type of message
	 * @param feedbackMessage the message
	 */
	private void actionsComplete(FeedbackType feedbackType, String feedbackMessage)
	{
		// The timer treats a non-null final message as the end of the setup and stops polling.
		EAMGatewayHook.getInstance().storeSetupItem(SESSION_FINAL_MESSAGE,feedbackMessage);
		EAMGatewayHook.getInstance().storeSetupItem(SESSION_FINAL_MESSAGE_TYPE,feedbackType);
	}

	/**
	 * Background task that downloads the license, the modules and the latest Gateway backup from the
	 * controller, storing the progress in the hook map.
	 */
	private class RunRecovery extends Thread
	{
		private String downloadModuleStatus = "";
		private String downloadLicenseStatus = "";
		private String downloadBackupStatus = "";
		private List<ArchiveModuleInfo> downloadedModules = new ArrayList<>();
		private File downloadedLicense = null;
		private File downloadedGwbk = null;

		private GatewayContext context;
    	public RunRecovery(GatewayContext context) {
			setName(THREAD_RUN_RECOVERY);
			this.context = context;
		}
		@Override
		public void run()
		{
			// A manifest that came back empty or marked FAIL sets this flag and skips the backup
			// as well. A manifest that arrives but cannot be parsed leaves the flag false, so only
			// the modules step fails.
			boolean isManifestError = false;

			// License
			boolean licenseError = retrieveLicense();

			// Modules
			ServiceManager sm = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager().getServiceManager();
			ServerId controllerId = ServerId.fromString(agentSetup.getControllerServerName());
			ServerId localServerId = new ServerId(agentSetup.getSystemName(),
				ServerId.Role.fromIntValue(context.getRedundancyManager().getCurrentState().getRole().ordinal()));
			// Ask the controller for the archived manifest listing the modules this agent should have
			String manifestStr = sm.getService(controllerId,BackupService.class)
				.get().getArchivedManifest(localServerId);
			// Null or empty means the controller returned nothing. A "FAIL" prefix is the
			// controller's own error text, which is shown as is, except for "Manifest Not Found",
			// which is replaced by the localized message.
			if (manifestStr == null || manifestStr.length()==0)
			{
				downloadModuleStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.fail")
														, "no response returned from controller");
				updateModuleStatus();
				isManifestError = true;
			}
			else if (manifestStr.startsWith("FAIL"))
			{
				if (manifestStr.contains("Manifest Not Found"))
				{
					manifestStr = BundleUtil.get().getString("eam.AgentSetupStatusPage.error.manifestNotFound");
				}
				downloadModuleStatus = manifestStr;
				updateModuleStatus();
				isManifestError = true;
			}

			List<ArchiveModuleInfo> manifestModules = null;
			if (!isManifestError)
			{
				// Parse the manifest XML into the list of modules
				InputStream is = null;
				try {
					is = IOUtils.toInputStream(manifestStr);
					manifestModules = fromXml(is);
				}
				catch (Exception e) {
					downloadModuleStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.fail")
														, "manifest from controller could not be parsed, see the log for details");
					updateModuleStatus();
					logger.error(String.format("Could not parse manifest file from controller, manifest='%s'", manifestStr), e);
				}
				finally {
					IOUtils.closeQuietly(is);
				}
			}

			//Now we have the list of modules loaded from the manifest on the controller
			boolean moduleError = false;
			if (manifestModules == null)
			{
				moduleError = true;
			}
			else
			{
				// Download each module listed in the manifest
				moduleError = retrieveModules(manifestModules);
			}

			// Backup
			boolean backupError = false;
			if (isManifestError)
			{
				backupError = true;
				// When the manifest failed, the backup step is not attempted and shows the same
				// status text as the modules step.
				downloadBackupStatus = downloadModuleStatus;
				updateBackupStatus();
			}
			else
			{
				backupError = retrieveBackup();
			}

			// Gather final status and present result to the user
			boolean anyErrors = moduleError || licenseError || backupError;
			boolean allErrors = moduleError && licenseError && backupError;
			if (!anyErrors)
			{
				actionsComplete(FeedbackType.info,String.format(
					BundleUtil.get().getString("eam.AgentSetupStatusPage.actions.done.applyFiles")));
			}
			else if (allErrors)
			{
				actionsComplete(FeedbackType.error, String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.actions.error")));
			}
			else
			{
				actionsComplete(FeedbackType.warning,
					String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.actions.downloadError")));
			}
			// The future entry is removed only when run() reaches its end. Until then, Retry and
			// Cancel can still find and cancel it.
			EAMGatewayHook.getInstance().removeRunningFuture(THREAD_RUN_RECOVERY);
		}

		/**
		 * Store the license download status, and the downloaded license file if there is one, in the hook map
		 */
		private void updateLicenseStatus()
		{
			EAMGatewayHook.getInstance().storeSetupItem(SESSION_DOWNLOAD_LICENSE_STATUS,downloadLicenseStatus);
			if (downloadedLicense != null)
			{
				EAMGatewayHook.getInstance().storeSetupItem(SESSION_DOWNLOADED_LICENSE,downloadedLicense);
				// Detaching makes the page's model reload the file from the hook map on its next
				// access.
				downloadedLicenseModel.detach();
			}
		}

		/**
		 * Modules are stored as a list of ArchiveModuleInfo
		 */
		private void updateModuleStatus()
		{
			EAMGatewayHook.getInstance().storeSetupItem(SESSION_DOWNLOAD_MODULE_STATUS,downloadModuleStatus);
			// The same list instance is stored on every update, so entries added later become
			// visible through it.
			EAMGatewayHook.getInstance().storeSetupItem(SESSION_DOWNLOADED_MODULES,downloadedModules);
			downloadedModulesModel.detach();
		}

		private void updateBackupStatus()
		{
			EAMGatewayHook.getInstance().storeSetupItem(SESSION_DOWNLOAD_BACKUP_STATUS,downloadBackupStatus);
			if (downloadedGwbk != null)
			{
				EAMGatewayHook.getInstance().storeSetupItem(SESSION_DOWNLOADED_BACKUP,downloadedGwbk);
				downloadedGwbkModel.detach();
			}
		}
		/**
		 * Downloads the license.ipl file from the controller
		 * @return true if there was an error
		 */
		private boolean retrieveLicense()
		{
			boolean isError = false;
			// We don't know in advance the name of the license file so we have to query the controller
			try
			{
				CompletableFuture<String> downloadFuture = new CompletableFuture<>();
				downloadControllerFile(downloadFuture,FILE_TYPE_LICENSE);

				// Wait for the result to make its way back. Status will be displayed as downloads occur
				String licenseFilePath = downloadFuture.get(TIMEOUT_SECS,TimeUnit.SECONDS);

				if (licenseFilePath==null)
				{
					logger.error("Could not download license.ipl from the controller");
					downloadLicenseStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.fail")
														  , "Could not download the license.ipl file from the controller");
					updateLicenseStatus();
					isError = true;
				}
				else
				{
					downloadedLicense = new File(licenseFilePath);
				}
			}
			catch (Exception e)
			{
				isError = true;
				logger.error("Could not download license.ipl from the controller",e);
				downloadLicenseStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.fail")
													  , "Could not download the license.ipl file from the controller, see the log for details");
				updateLicenseStatus();
			}

			// A license that downloaded but cannot be parsed shows a failure status, yet isError
			// stays false. The file is still kept and can be activated by Apply.
			if (!isError)
			{
				// Validate that the file can be opened as a license
				try
				{
					LicenseParser parser = getLicenseInfo(downloadedLicense);
					downloadLicenseStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.done.license"),parser.getLicenseKey());
				}
				catch (Exception e)
				{
					logger.error("Could not open downloaded license file",e);
					downloadLicenseStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.fail")
														  , "Could not open downloaded license file, see the log for details");
				}
				updateLicenseStatus();
			}
			return isError;
		}

		/**
		 * Retrieves the individual modl files from the controller. Unlike a backup or license file,
		 * module files can be used directly as File objects.
		 * @param manifestModules	the list of modules
		 * @return true if there was an error
		 */
		private boolean retrieveModules(List<ArchiveModuleInfo> manifestModules)
		{
			boolean isError = false;
			StringBuilder buffer = new StringBuilder();
			// A failed module does not stop the loop, and the status keeps the last failure text.
			// The success summary, for example "Foo:1.0, Bar:2.1", is written only when every
			// module downloaded.
			for (ArchiveModuleInfo manifestModule : manifestModules)
			{
				String moduleName = manifestModule.moduleName;
				String moduleVersion = manifestModule.moduleVersion;
				try
				{
					CompletableFuture<String> downloadFuture = new CompletableFuture<>();
					// Name and version travel as "key=value" strings and are split back apart in
					// downloadControllerFile. The value used is the text between the first and
					// second '='.
					downloadControllerFile(downloadFuture, FILE_TYPE_MODULE, MODULE_NAME+"="+moduleName, MODULE_VERSION+"="+moduleVersion);

					// Wait for the result to make its way back. Status will be displayed as downloads occur
					try
					{
						String filePath = downloadFuture.get(TIMEOUT_SECS,TimeUnit.SECONDS);
						if (filePath==null)
						{
							isError = true;
							downloadModuleStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.fail")
								, "Could not download a module, see the log for details");
							updateModuleStatus();
							logger.error(String.format("Could not download module %s %s, file was not found on controller"
										, moduleName,moduleVersion));
						}
						else
						{
							manifestModule.setDownloadedFilePath(filePath);
							downloadedModules.add(manifestModule);
							if (buffer.length()>0)
							{
								buffer.append(", ");
							}
							buffer.append(manifestModule.moduleName+":"+manifestModule.moduleVersion);
						}
					}
					catch (Exception e)
					{
						downloadModuleStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.fail")
														, "Could not download a module, see the log for details");
						updateModuleStatus();
						logger.error(String.format("Could not download module %s %s", moduleName,moduleVersion),e);
						isError = true;
					}
				}
				catch (IOException e)
				{
					downloadModuleStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.fail")
													, "Could not download a module, see the log for details");
					updateModuleStatus();
					logger.error(String.format("Could not download module %s %s", moduleName,moduleVersion),e);
					isError = true;
				}
			}
			if (!isError)
			{
				downloadModuleStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.done.modules")
										, buffer.toString());
				updateModuleStatus();
			}
			return isError;
		}

		/**
		 * Retrieves the backup from the controller
		 * @return true if there was an error
		 */
		private boolean retrieveBackup()
		{
			boolean isError = false;
			// We don't know in advance the name of the backup file so we have to query the controller
			try
			{
				CompletableFuture<String> downloadFuture = new CompletableFuture<>();
				downloadControllerFile(downloadFuture,FILE_TYPE_GW_BACKUP);

				// Wait for the result to make its way back. Status will be displayed as downloads occur
				String backupFilePath = downloadFuture.get(TIMEOUT_SECS,TimeUnit.SECONDS);

				if (backupFilePath==null)
				{
					isError = true;
					logger.error("Could not download latest gateway backup from the controller");
					downloadBackupStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.fail")
						, "Could not download the most recent Gateway backup from the controller");
					updateBackupStatus();
				}
				else
				{
					downloadedGwbk = new File(backupFilePath);
				}
			}
			catch (Exception e)
			{
				isError = true;
				logger.error("Could not download latest gateway backup from the controller",e);
				downloadBackupStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.fail")
					, "Could not download the latest Gateway backup from the controller, see the log for details");
				updateBackupStatus();
			}

			// As with the license, a backup that downloaded but cannot be read shows a failure
			// status without counting as an error. The file is still kept for Apply.
			if (!isError)
			{
				// Validate that the file can be opened as a backup
				try
				{
					BackupInfoParser parser = getBackupInfo(downloadedGwbk);
					downloadBackupStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.done.backup")
						, parser.getTimestamp());
				}
				catch (Exception e)
				{
					logger.error("Could not retrieve data from the downloaded .gwbk file",e);
					downloadBackupStatus = String.format(BundleUtil.get().getString("eam.AgentSetupStatusPage.fail")
						, "Could not retrieve data from the downloaded .gwbk file, see the log for details");
				}
				updateBackupStatus();
			}
			return isError;
		}

		/**
		 * Supports the logic to download one or more files
		 * @param downloadFuture	the future to complete when the download is finished
		 * @param fileType			the type of file to be downloaded
		 * @param otherParams		if this file download is for a module then this parameter will indicate the
		 *                          module name and version to download.
		 * @throws IOException  thrown if the receive download intent is not registered in the network manager,
		 *                      or if the module parameters are missing
		 */
		private void downloadControllerFile(CompletableFuture<String> downloadFuture, String fileType, String...
				otherParams) throws IOException
		{
			GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager();
			final Optional<Intent> intentOpt = gm.retrieveIntent("RECV_DOWNLOAD");
			if (intentOpt.isPresent())
			{
				// The intent code will call the future when the download is completed on the other side
				ReceiveDownloadIntent downloadIntent = (ReceiveDownloadIntent)intentOpt.get();
				// Each download gets a fresh intent id, so the intent can complete the right
				// future when several downloads are pending. The future is completed with the
				// local file path, or with null when the controller had no file.
				Integer nextId = EAMGatewayHook.getInstance().getNextIntentId();
				downloadIntent.addPendingFuture(nextId,downloadFuture);

                ServerId localServerId = gm.getServerAddress();
                ServerId controllerId = ServerId.fromString(agentSetup.getControllerServerName());

                // These labels are the literal values of FILE_TYPE_GW_BACKUP, FILE_TYPE_LICENSE
                // and FILE_TYPE_MODULE, so those constants must keep these values. An unknown type
                // only logs, and its future is never completed, so the caller fails after the full
                // TIMEOUT_SECS wait.
                switch (fileType) {
                    case "gwbk":
				        gm.getServiceManager().getService(controllerId, SendDownloadService.class).get().sendBackup(localServerId, nextId, localServerId);
                        break;

                    case "license.ipl":
                        gm.getServiceManager().getService(controllerId, SendDownloadService.class).get().sendLicense(localServerId, nextId, localServerId);
                        break;

                    case "modl": {
                        String moduleName=null;
                        String moduleVersion=null;
                        // Exactly two extra parameters are required for a module. Any other count
                        // is rejected before the controller is asked.
                        if (otherParams.length==2)
                        {
                            for (int i=0; i<otherParams.length; i++) {
                                if (otherParams[i].startsWith(MODULE_NAME)) {
                                    moduleName = otherParams[i].split("=")[1];
                                } else if (otherParams[i].startsWith(MODULE_VERSION)) {
                                    moduleVersion = otherParams[i].split("=")[1];
                                }
                            }
                        }
                        else
                        {
                            throw new IOException("Module file type requires moduleName and moduleVersion parameters");
                        }
                        if (moduleName==null)
                        {
                            throw new IOException(MODULE_NAME + " field was not found");
                        }
                        else if (moduleVersion == null) {
                            throw new IOException(MODULE_VERSION + " field was not found");
                        }

				        gm.getServiceManager().getService(controllerId, SendDownloadService.class).get().sendModule(localServerId, nextId, moduleName,moduleVersion);
				        break;
                    }
                    default:
                        logger.debug("No switch option available for " + fileType);
			    }
            }
			else
			{
				throw new IOException(String.format("'%s' intent is not registered on this machine","RECV_DOWNLOAD"));
			}
		}

		/**
		 * Parse the manifest.xml and use the information to generate a ArchiveModuleInfo for each module name
		 * contained in the manifest.
		 * @param manifestAsStream	an InputStream for reading bytes from the manifest.xml file
		 * @return	a list of ArchiveModuleInfo objects
		 * @throws Exception	if the document cannot be parsed.
		 */
		private List<ArchiveModuleInfo> fromXml(InputStream manifestAsStream) throws Exception {
			List<ArchiveModuleInfo> modules = new ArrayList<>();

			DocumentBuilderFactory dbf = XMLUtil.createSafeDocumentBuilderFactory();
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(manifestAsStream);
			// Every module element needs id, name, version and crc attributes. A missing one
			// throws, and the caller reports it as an unparseable manifest.
			NodeList nl = doc.getElementsByTagName("module");
			int moduleCount = nl.getLength();
			for (int i = 0; i < moduleCount; i++)
			{
				Node moduleNode = nl.item(i);
				NamedNodeMap map = moduleNode.getAttributes();
				Node idNode = map.getNamedItem("id");
				String moduleId = idNode.getTextContent();
				Node nameNode = map.getNamedItem("name");
				String moduleName = nameNode.getTextContent();
				Node versionNode = map.getNamedItem("version");
				String moduleVersion = versionNode.getTextContent();
				Node crcNode = map.getNamedItem("crc");
				String moduleCrc = crcNode.getTextContent();
				// The EAM module itself is skipped
				if (!"com.garvozo.eam".equals(moduleId))
				{
					ArchiveModuleInfo module = new ArchiveModuleInfo(moduleId, moduleName, moduleVersion, moduleCrc);
					modules.add(module);
				}
			}
			return modules;
		}

	}

	/**
	 * Parse a license file that has been retrieved from the controller, returning the license key.
 	 * @param licenseFile	a File handle to the downloaded license file
	 * @return	a LicenseParser that holds the contents of the file
	 * @throws Exception	if the file could not be opened or read from
	 */
	private LicenseParser getLicenseInfo(File licenseFile) throws Exception
	{
		XMLReader reader = XMLUtil.createSafeXMLReader();
		LicenseParser parser = new LicenseParser();
		reader.setContentHandler(parser);

		// The license file is a zip archive. Only its license.xml entry is read, and it is decoded
		// as UTF-8.
		InputSource source = new InputSource(new ByteArrayInputStream(GatewayUtils.unzipFile(licenseFile,"license.xml")));
		source.setEncoding("UTF-8");
		reader.parse(source);
		return parser;
	}

	private class LicenseParser extends DefaultHandler {
		StringBuilder sb = new StringBuilder();
		private String licenseKey;

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			sb.append(ch, start, length);
		}

		@Override
		//End tag
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			if ("cdkey".equals(name)) {
				// The buffer is reset at each start tag, so here it holds only this element's
				// text. If several cdkey elements occur, the last one wins.
				licenseKey = sb.toString();
			}
		}

		@Override
		//Start tag
		public void startElement(String uri, String localName, String name, Attributes attributes)
				throws SAXException {
			sb.setLength(0);
		}

		public String getLicenseKey()
		{
			return licenseKey;
		}
	}

	/**
	 * Parse a backup file (.gwbk) that has been retrieved from the controller, returning the timestamp.
	 * @param backupFile	a File handle to the downloaded backup file
	 * @return	a BackupInfoParser with the file data
	 * @throws Exception	if the file cannot be opened or read from
	 */
	private BackupInfoParser getBackupInfo(File backupFile) throws Exception
	{
		XMLReader reader = XMLUtil.createSafeXMLReader();
		BackupInfoParser parser = new BackupInfoParser();
		reader.setContentHandler(parser);

		InputSource source = new InputSource(
				new ByteArrayInputStream(GatewayUtils.unzipFile(backupFile,"backupinfo.xml")));
		source.setEncoding("UTF-8");
		reader.parse(source);
		return parser;
	}

	private class BackupInfoParser extends DefaultHandler {
		StringBuilder sb = new StringBuilder();
		private Date ts;
		private Version version;

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException
		{
			sb.append(ch, start, length);
		}

		@Override
		//End tag
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			if ("ts".equals(name)) {
				// The timestamp is in epoch milliseconds, for example "1000" is one second after
				// the epoch. Non-numeric text throws, and retrieveBackup reports that as
				// unreadable.
				ts = new Date(Long.parseLong(sb.toString()));
			}
			if ("version".equals(name)) {
				version = Version.parse(sb.toString());
			}
		}

		@Override
		//Start tag
		public void startElement(String uri, String localName, String name, Attributes attributes)
				throws SAXException {
			sb.setLength(0);
		}

		public Date getTimestamp()
		{
			return ts;
		}
		public Version getVersion()
		{
			return version;
		}
	}

	private class ApplyRecoveryButton extends AjaxButton
	{
		public ApplyRecoveryButton(String id) {
			super(id);
		}

		@Override
		public boolean isEnabled()
		{
			// Apply is enabled only once the recovery has stored a final message and at least one
			// file was downloaded. A partial result, such as only the license, is still enough.
			boolean fileAvailable = downloadedGwbkModel.getObject() != null
					|| downloadedLicenseModel.getObject() != null
					|| !downloadedModulesModel.getObject().isEmpty();
			boolean isDone = finalMessageModel.getObject() != null;
			return fileAvailable && isDone;
		}

		@Override
		public boolean isVisible()
		{
			return "AgentRecoveryMode".equals(agentSetup.getAgentInstallMode());
		}

		@Override
		protected void updateAjaxAttributes(AjaxRequestAttributes attributes)
		{
			super.updateAjaxAttributes(attributes);
			attributes.getAjaxCallListeners().add(new AjaxCallListener()
			{
				@Override
				public CharSequence getBeforeHandler(Component component)
				{
					// Disable and dim the button while the request is running
					return "$(\"#"+component.getMarkupId()+"\").prop('disabled',true).css('opacity', 0.5);";
				}
			});
		}

		@Override
		public void onSubmit(AjaxRequestTarget target)
		{
			GatewayContext context = EAMGatewayHook.getInstance().getContext();
			// Whether a backup was downloaded decides how modules are applied. With a backup, each
			// module is uninstalled and its file is copied into the modules directory for the
			// restore to pick up. Without one, each module is installed directly.
			boolean restartNeeded = downloadedGwbkModel.getObject() != null;
			// Apply the files to the appropriate directories
			File userLibDir = context.getSystemManager().getUserLibDir();
			// Apply the obtained files if they exist
			for (ArchiveModuleInfo archiveModuleFile : downloadedModulesModel.getObject())
			{
				if (restartNeeded)
				{
					try
					{
						context.getModuleManager().uninstallModule(archiveModuleFile.moduleId);
					}
					catch (Exception e)
					{
						logger.debug(String.format("Could not uninstall module %s",archiveModuleFile.moduleName),e);
					}

					// When a backup is being restored, the module is not installed directly.
					// Instead the file is copied to the modules directory
					File srcFile = new File(archiveModuleFile.getDownloadedFilePath());
					// For example, a module named Foo is copied to <userLibDir>/modules/Foo.modl,
					// replacing any file of that name.
					File destFile = new File(userLibDir.getPath() + File.separator+"modules"+File.separator+archiveModuleFile.moduleName+".modl");
					try
					{
						FileUtils.copyFile(srcFile,destFile);
					}
					catch (IOException e)
					{
						logger.error(String.format("Could not copy modl file %s",archiveModuleFile.moduleName),e);
					}
				}
				else
				{
					try
					{
						File moduleFile = new File(archiveModuleFile.getDownloadedFilePath());
						context.getModuleManager().installModule(archiveModuleFile.moduleName+".modl",moduleFile);
					}
					catch (Exception e)
					{
						logger.error(String.format("Could not install module %s",archiveModuleFile.moduleName),e);
					}
				}
			}

			if (downloadedLicenseModel.getObject() != null)
			{
				try
				{
					byte[] licenseBytes = FileUtils.readFileToByteArray(downloadedLicenseModel.getObject());
					IgnitionGateway.get().activate(licenseBytes);
				}
				catch (Exception e)
				{
					logger.error("Exception thrown when attempting to activate license",e);
				}
			}

			// The backup is applied last, after modules and license, because a successful restore
			// ends with a redirect to the waiting page.
			if (downloadedGwbkModel.getObject() != null)
			{
				// Restore the backup, then show the waiting page while the gateway restarts
				try
				{
					BackupServiceImpl.restoreGatewayBackupExternal(downloadedGwbkModel.getObject().getPath(), false);

				} catch (Exception e)
				{
					logger.error("Could not restore backup: "+e.getMessage());
					// If the restore fails, the page goes back to the overview. The finally block
					// clears the setup items on both paths.
					throw new RedirectToUrlException("../status/overview");
				}
				finally {
					EAMGatewayHook.getInstance().clearSetupItems();
				}
				EAMGatewayHook.getInstance().clearSetupItems();
				throw new RedirectToUrlException("../waiting");
			}
			EAMGatewayHook.getInstance().clearSetupItems();
			// If a restart is not necessary, go to the overview page
			throw new RedirectToUrlException("../status/overview");
		}
	}

    /**
     * Serializable because instances are kept in the hook map and read through a page model.
     */
    private class ArchiveModuleInfo implements Serializable {
        public final String moduleId;
        public final String moduleName;
        public final String moduleVersion;
        public final String moduleCrc;
        private String downloadedFilePath;

        public ArchiveModuleInfo(String moduleId, String moduleName, String moduleVersion, String moduleCrc)
        {
            this.moduleId = moduleId;
            this.moduleName = moduleName;
            this.moduleVersion = moduleVersion;
            this.moduleCrc = moduleCrc;
        }
		public void setDownloadedFilePath(String theFilePath) {
        		downloadedFilePath = theFilePath;
		}
		public String getDownloadedFilePath() {
        		return downloadedFilePath;
		}
    }

	/**
	 * Periodic checks of the final message from setup
	 */
	private class StatusTimer extends AbstractAjaxTimerBehavior
	{

		public StatusTimer()
		{
			// Polls once a second. All ajaxItems are re-rendered on each tick, so labels, icons
			// and buttons follow the hook map.
			super(Duration.ONE_SECOND);
		}

		@Override
		protected void onTimer(AjaxRequestTarget target)
		{
			String feedbackMessage = finalMessageModel.getObject();
			if (feedbackMessage != null)
			{
				FeedbackType feedbackType = finalMessageTypeModel.getObject();
				switch (feedbackType)
				{
				case info:
					feedbackPanel.info(feedbackMessage);
					break;
				case warning:
					feedbackPanel.warn(feedbackMessage);
					break;
				case error:
				default:
					feedbackPanel.error(feedbackMessage);
					break;
				}

				target.add(feedbackPanel);
				// Cancel the timer update.
				stop(target);

				// In new agent mode the stored items are cleared once shown. In recovery mode they
				// are kept because Apply still needs the downloaded files.
				if ("NewAgentMode".equals(agentSetup.getAgentInstallMode()))
				{
					// Make sure the downloaded components are cleared for a new install
					EAMGatewayHook.getInstance().clearSetupItems();
				}
			}

			// This runs on every tick, including the one that stops the timer, so the final state
			// is rendered.
			for (Component c : ajaxItems)
			{
				target.add(c);
			}
		}
	}
}
