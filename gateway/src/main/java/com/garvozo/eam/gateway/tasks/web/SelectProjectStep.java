/*
 * Shows a wizard page where the user picks one project by radio button, either from a list of
 * names or, through an extra other option, by typing a name. The names come from a supplied model
 * or, by default, from the gateway chosen in settings: the local project manager, or a remote
 * agent's backup service. onConfigure rebuilds the radio choices, and onBeforeRender preselects
 * the stored project and sets the flatten flag. applyState writes both back to the shared
 * JSONKeyValueSettings record.
 */
package com.garvozo.eam.gateway.tasks.web;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentModel;
import com.garvozo.eam.gateway.services.BackupService;
import com.garvozo.eam.gateway.tasks.JSONKeyValueSettings;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.services.ServiceState;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Radio;
import org.apache.wicket.markup.html.form.RadioGroup;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

/**
 * Select project wizard step
 */
public class SelectProjectStep extends WizardStep {
    /**
     * Radio value for the free-text choice. applyState replaces it with the text field's value.
     */
    public static final String OTHER_OPTION = "_other_";
    /**
     * Settings key under which the flatten checkbox state is stored.
     */
    public static final String FLATTEN_PROJ_KEY = "flattenProjectsKey";
	String projSettingsKey;
	IModel<List<String>> projectModel;
	boolean isForTargetProject;
	RadioGroup<String> projects;
	TextField<String> otherField;
	/**
	 * Lower-cased names from the current list, filled as the ListView populates, so that a stored
	 * name can be matched ignoring case.
	 */
	Set<String> knownProjects = new HashSet<>();
	/**
	 * Set only by the three-argument constructor. The container reads it in isVisible at render
	 * time, so setting it after this(...) still shows the checkbox.
	 */
	boolean allowFlattenProject;
	/**
	 * Bound to the checkbox through a PropertyModel by field name, so renaming this field breaks
	 * the binding.
	 */
	boolean flattenProjects;
	private final JSONKeyValueSettings settings;

	public SelectProjectStep(IModel dataModel, IModel<List<String>> projectModel, String projSettingKey) {
		this(dataModel, projectModel, "eam.tasks.sendProject.SelectProject", projSettingKey, false);
		allowFlattenProject = true;
	}

	/**
	 * Selects the project to configure
	 *
	 * @param dataModel       data model that holds payload with the project settings and the list of selected projects
	 * @param projectModel    Provides the list of projects, if null, then the projects of the selected gateway are used
	 * @param titleKee        the title bundle key
	 * @param projSettingKey  the settings key containing the selected project
	 * @param isForTargetProject are we selecting the target project name?
	 */
	public SelectProjectStep(IModel dataModel, IModel<List<String>> projectModel, String titleKey, String projSettingKey, boolean isForTargetProject) {
		super(new LenientResourceModel(titleKey), null, dataModel);
		this.isForTargetProject = isForTargetProject;
		projSettingsKey = projSettingKey;
		// A null model means the names are loaded from the gateway selected in settings.
		if (projectModel == null) {
			this.projectModel = new GatewayProjectModel(dataModel);
		} else {
			this.projectModel = projectModel;
		}
		List<? extends PersistentRecord> items = (List<? extends PersistentRecord>) dataModel.getObject();
		settings = (JSONKeyValueSettings) items.get(1);
		setOutputMarkupId(true);
		projects = new RadioGroup<>("projects", new Model<>());
		projects.setOutputMarkupId(true);
		projects.setOutputMarkupPlaceholderTag(true);
		projects.setRenderBodyOnly(false);
		// A choice is required for the form to validate, and the label names the field in
		// validation messages.
		projects.setRequired(true);
		projects.setLabel(Model.of("Project"));

		add(projects);

		otherField = new TextField<>("other", new Model<>());


		// The tip is shown only when choosing a target project name.
		WebMarkupContainer tip = new WebMarkupContainer("tip") {
			@Override
			public boolean isVisible() {
				return isForTargetProject;
			}
		};
		add(tip);

		WebMarkupContainer flattenProjContainer = new WebMarkupContainer("flattenProjContainer") {
			public boolean isVisible() {
				return allowFlattenProject;
			}
		};
		add(flattenProjContainer);
		CheckBox flattenProjChk = new CheckBox("flattenProjects", new PropertyModel(this, "flattenProjects"));
		flattenProjContainer.add(flattenProjChk);
        Label flattenText = new Label("flattenText", BundleUtil.get().getStringLenient("eam.tasks.sendProject.flattenProjects.checkbox"));
        flattenProjContainer.add(flattenText);
	}

	@Override
	protected void onConfigure() {
		super.onConfigure();
		// Children are removed and the model is detached so that the names are fetched again each
		// time the step is configured.
		projects.removeAll();
		knownProjects.clear();
		projectModel.detach();
		List<String> availableProjs = projectModel.getObject();
		WebMarkupContainer emptyList = new WebMarkupContainer("emptylist") {
			@Override
			public boolean isVisible() {
				return availableProjs.isEmpty();
			}
		};
		projects.add(emptyList);
		ListView<String> projectlist = new ListView<String>("projectlist", availableProjs) {
			@Override
			protected void populateItem(ListItem item) {
				String projectName = (String) item.getModelObject();
				item.add(new Radio("project", new Model<>(projectName)));
				item.add(new Label("projectname", new Model<>(projectName)));
				// Runs as the ListView populates, and onBeforeRender depends on this happening
				// during super.onBeforeRender().
				knownProjects.add(projectName.toLowerCase());
			}
		};
		projects.addOrReplace(projectlist);
		projects.add(new Radio("otherradio", Model.of(OTHER_OPTION)));
		projects.add(new Label("otherlabel", new LenientResourceModel("eam.tasks.sendResource.OtherProject.Name")));
		projects.add(otherField);
	}

	@Override
	protected void onBeforeRender() {
		// Calling super first lets the ListView populate, which fills knownProjects before the
		// lookup below.
		super.onBeforeRender();
		String proj = getSelectedProject();
		if (!StringUtils.isBlank(proj)) {
			// A stored name that matches a listed name, ignoring case, selects that radio. An
			// unknown name becomes the other option with its text only in target steps, and is
			// left unselected otherwise.
			if (knownProjects.contains(proj.toLowerCase())) {
				projects.setDefaultModelObject(proj);
			} else {
				if (isForTargetProject) {
					projects.setDefaultModelObject(OTHER_OPTION);
					otherField.setModelObject(proj);
				}
			}
		}
        Object flatten = settings.get( FLATTEN_PROJ_KEY);
        // Defaults to false when nothing is stored.
        flattenProjects = flatten != null ? (Boolean) flatten : false;
	}

	@Override
	public void applyState() {
		super.applyState();
		String proj = projects.getModel().getObject();
		// For the other option the typed text is saved instead, and it may be null.
		if (OTHER_OPTION.equals(proj)) {
			proj = otherField.getModelObject();
		}
		setSelectedProject(proj);
        settings.set( FLATTEN_PROJ_KEY, flattenProjects);
	}

	protected String getSelectedProject() {
		return  (String) settings.get(projSettingsKey);
	}

	protected void setSelectedProject(String value) {
		settings.set(projSettingsKey, value);
	}

	/**
	 * Reads the stored project name again on each load after a detach.
	 */
	public class SelectedProjectModel extends LoadableDetachableModel<String> {

		@Override
		protected String load() {
			return (String) settings.get(projSettingsKey);
		}
	}

	private class GatewayProjectModel extends LoadableDetachableModel<List<String>> {
		private IModel dataModel;

		public GatewayProjectModel(IModel dataModel) {
			this.dataModel = dataModel;

		}

		@Override
		protected List<String> load() {
			GatewayContext gc = ((IgnitionWebApp) Application.get()).getContext();
			List<? extends PersistentRecord> items = (List<? extends PersistentRecord>) dataModel.getObject();
			// Reads the settings record again from index 1 of the data model instead of using the
			// step's field.
			JSONKeyValueSettings settings = (JSONKeyValueSettings) items.get(1);
			String selectedGateway = (String) settings.get("selectedGateway");

			List<String> ret;
			if ("__local__".equals(selectedGateway)) {
				ret = gc.getProjectManager().getProjectNames();
			} else {
				GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayAreaNetworkManager();
				ServiceManager sm = gm.getServiceManager();
				ServerId id = ServerId.fromString(selectedGateway);
				AgentModel agentModel = EAMGatewayHook.getInstance().getControllerHook().getAgentModel();
				Agent agent = agentModel.getAgent(id, false);
				// Remote names are listed only when the agent is known and running and its backup
				// service is available. Otherwise the list is empty and no message is shown.
				if (agent != null && agent.isRunning() && ServiceState.Available == sm.getRemoteServiceState(id, BackupService.class)) {
					// Agents on a platform below 8.0 get an error and an empty list.
					if (!EAMHelper.isMinPlatformVersion(agent, 8, 0)) {
						error("Agent platform version must be 8.0 or later to send projects");
						return Collections.emptyList();
					}
					try {
						BackupService backupSvc = sm.getService(id, BackupService.class).get();
						ret = backupSvc.getProjectNames();
					} catch (Exception e) {
						String exMsg;
						// Reports the cause's message when there is a cause, otherwise the
						// exception's own message.
						if (e.getCause() != null) {
							Throwable innerEx = e.getCause();
							exMsg = innerEx.getMessage();
						} else {
							exMsg = e.getMessage();
						}
						error(String.format("Error returned from %s: %s", id.toDescriptiveString(), exMsg));
						ret = Collections.emptyList();
					}
				} else {
					ret = Collections.emptyList();
				}
			}
			return ret;
		}

	}

}
