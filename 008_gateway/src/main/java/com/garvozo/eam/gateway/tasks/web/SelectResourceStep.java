/*
 * Builds a wizard page that lists the non-folder resources of one project, grouped under headings,
 * so the user can tick which ones to act on. The project name and gateway come from a
 * JSONKeyValueSettings record, and resource ids chosen earlier are read back from that record to
 * pre-tick rows. refreshList runs on every configure and rebuilds the group fragments. applyState
 * writes the ticked ids and their display labels back to the same record. The selectedResources
 * map holds one Boolean model per resource id, and the rows and applyState share those models.
 */
package com.garvozo.eam.gateway.tasks.web;

import com.garvozo.eam.gateway.tasks.JSONKeyValueSettings;
import com.garvozo.eam.gateway.tasks.impl.sendproject.SendProjectTask;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectInvalidException;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourcePath;
import com.garvozo.ignition.common.project.resource.ResourceType;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.GatewayModule;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.model.ModuleManager;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.apache.log4j.LogManager;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectResourceStep extends WizardStep {

    private static final String PLATFORM = "Platform";
    private static final String NAMED_QUERIES = "Named Queries";
    private static final String PROJECT_SCRIPTS = "Project Scripts";
    private final JSONKeyValueSettings settings;
    private String projSettingsKey;
    private String resSettingsKey;
    /**
     * Keyed by resource id. Values start TRUE for ids restored from settings and FALSE for ids
     * that the group fragments add, and applyState saves only the TRUE entries.
     */
    private Map<ProjectResourceId, Model<Boolean>> selectedResources = new HashMap<>();
    /**
     * Maps each listed resource id to a label made of the group heading, a colon and the display
     * path, such as "Named Queries:Reports". applyState saves the labels of ticked ids under
     * resourceInfoKey.
     */
    private Map<ProjectResourceId, String> resourceInfoMap = new HashMap<>();


    public SelectResourceStep(IModel dataModel, String projSettingsKey, String resSettingsKey) {
        super(new LenientResourceModel("eam.tasks.sendResource.SelectResources"), null, dataModel);
        this.projSettingsKey = projSettingsKey;
        this.resSettingsKey = resSettingsKey;
        List<? extends PersistentRecord> items = (List<? extends PersistentRecord>) dataModel.getObject();
        // The settings record is expected at index 1 of the data model's list, and the cast fails
        // if another record type is there.
        settings = (JSONKeyValueSettings) items.get(1);
        setOutputMarkupId(true);
        // Created empty here so that refreshList can look it up by the id "items" and refill it on
        // each configure.
        RepeatingView view = new RepeatingView("items");
        add(view);
    }

    @Override
    protected void onConfigure() {
        super.onConfigure();
        // Rebuilding on every configure keeps the list in step with a project or gateway changed
        // in an earlier wizard step.
        refreshList();
    }

    protected void refreshList() {
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
        String projectName = (String) settings.get(projSettingsKey);

        String selectedGateway = (String) settings.get("selectedGateway");
        Project project;
        // For the local gateway, a blank project name gives no project. A missing or invalid
        // project reports an error but carries on, so the list below is cleared.
        if ("__local__".equals(selectedGateway)) {
            try {
                project = StringUtils.isBlank(projectName) ? null
                        : context.getProjectManager()
                        .getProject(projectName, 7)
                        .orElseThrow(() -> new ProjectNotFoundException(projectName))
                        .validateOrThrow();
            } catch (ProjectInvalidException | ProjectNotFoundException e) {
                // Uses the bundle message when the exception carries no text.
                error(e.getMessage() != null ? e.getMessage()
                        : BundleUtil.i18n("eam.tasks.sendResource.error.ProjectNotFound", projectName));
                project = null;
            }
        } else {
            try {
                // Remote failures return early, so the groups from the last successful refresh
                // stay in the view and the selection maps are left unchanged.
                project = SendProjectTask.getRemoteProject(projectName, selectedGateway, false);
            } catch (IOException e) {
                error(e.getMessage());
                return;
            } catch (IllegalArgumentException iae) {
                error(BundleUtil.i18n("eam.tasks.sendResource.error.ProjectNotFound", projectName));
                return;
            }
        }
        RepeatingView view = (RepeatingView) get("items");
        // Both maps must be cleared because the group fragments use computeIfAbsent, and stale
        // entries would otherwise keep old models and labels.
        view.removeAll();
        resourceInfoMap.clear();
        selectedResources.clear();
        JSONArray selected = (JSONArray) settings.get(resSettingsKey);
        // Restores earlier ticks. Each stored entry is a Gson JSON string of a ProjectResourceId,
        // and only ids that still exist in the project are marked TRUE; the others are logged at
        // debug level.
        if (selected != null && project != null) {
            Gson gson = new Gson();
            try {
                for (int i = 0; i < selected.length(); i++) {
                    ProjectResourceId id = gson.fromJson(selected.getString(i), ProjectResourceId.class);
                    // rebuild the id from its resource type and path
                    ResourcePath resourcePath = new ResourcePath(id.getResourceType(), id.getResourcePath().getPath());
                    // The rebuilt id has to equal the id that resource.getResourceId() returns,
                    // because the group fragments look up the restored TRUE model by that key.
                    id = new ProjectResourceId(id.getProjectName(), resourcePath);
                    Optional<ProjectResource> resource = project.getResource(id);
                    if (resource.isPresent()) {
                        selectedResources.put(id, Model.of(Boolean.TRUE));
                    } else {
                        LogManager.getLogger(getClass()).debug(id + " not found");
                    }
                }
            } catch (Exception e) {
                // A bad entry ends the restore loop, so ids after it are not ticked, but the list
                // below is still built.
                LogManager.getLogger(getClass()).error("Error processing current settings.", e);
            }
        }
        if (project != null) {
            ModuleManager moduleManager = context.getModuleManager();
            // keep only the resources that belong to this project itself
            List<ProjectResource> localOnlyResources = new ArrayList<>();
            for (Map.Entry<ProjectResourceId, ProjectResource> entry : project.getAllResources().entrySet())
                if (entry.getKey().getProjectName().equals(projectName)) {
                    localOnlyResources.add(entry.getValue());
                }
            // Folders are dropped, and each remaining resource gets a heading. Core named queries
            // and core python scripts have their own headings, and other core types go under
            // Platform. Module types use the installed module's name, or the raw module id when
            // the module is not found.
            localOnlyResources.stream().filter(r -> !r.isFolder())
                    .collect(Collectors.groupingBy(r -> {
                        ResourceType resourceType = r.getResourceType();
                        String moduleId = resourceType.getModuleId();
                        String typeId = resourceType.getTypeId();
                        String moduleName = moduleId;
                        if ("ignition".equals(moduleId)) {
                            if ("named-query".equals(typeId)) {
                                moduleName = NAMED_QUERIES;
                            } else if ("script-python".equals(typeId)) {
                                moduleName = PROJECT_SCRIPTS;
                            } else {
                                moduleName = PLATFORM;
                            }
                        } else {
                            GatewayModule module = moduleManager.getModule(moduleId);
                            if (module != null) {
                                moduleName = module.getInfo().getName();
                            }
                        }
                        return moduleName;
                    }))
                    .entrySet().stream()
                    .sorted(Map.Entry.comparingByKey((a, b) -> {
                        if (PLATFORM.equals(a)) {
                            return -1;
                        }
                        if (PLATFORM.equals(b)) {
                            return 1;
                        }
                        return a.compareToIgnoreCase(b);
                    }))
                    .map(entry -> new SelectableResourceGroup(view.newChildId(), entry.getKey(), entry.getValue()))
                    .forEach(view::add);
        }
    }

    @Override
    public void applyState() {

        // Only rows whose model is TRUE are saved, as an array of Gson JSON strings under
        // resSettingsKey, which is the format refreshList reads back.
        List<ProjectResourceId> selId = selectedResources
                .entrySet()
                .stream()
                .filter(entry -> Boolean.TRUE.equals(entry.getValue().getObject()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
        Gson gson = new Gson();
        JSONArray arry = new JSONArray();
        for (ProjectResourceId res : selId) {
            arry.put(gson.toJson(res));
        }
        settings.set(resSettingsKey, arry);

        JSONArray jsonArray = new JSONArray();
        // Labels are written only for ticked ids that were listed, each as an object holding the
        // Gson id and its label. A failing put reports an error and skips that entry, and the
        // array is saved even when it is empty.
        for (ProjectResourceId r : resourceInfoMap.keySet().stream().filter(selId::contains).collect(Collectors.toList())) {
            JSONObject json = new JSONObject();
            try {
                json.put("resourceInfoIdKey", gson.toJson(r));
                json.put("resourceInfoTypeKey", resourceInfoMap.get(r));
                jsonArray.put(json);
            } catch (JSONException e) {
                error("Could not save resource as JSON:" + e.getMessage());
            }
        }
        settings.set("resourceInfoKey", jsonArray);
    }

    /**
     * One fragment per heading, rendered from the "resourcetype" markup of the enclosing step. Its
     * rows register their models and labels in the step's two maps.
     */
    protected class SelectableResourceGroup extends Fragment {
        RepeatingView reslist;
        /**
         * Holds the heading text passed in, not the module id of a resource type.
         */
        String moduleId;

        public SelectableResourceGroup(String id, String moduleId, Collection<ProjectResource> resources) {
            super(id, "resourcetype", SelectResourceStep.this);
            this.moduleId = moduleId;
            add(new Label("resourcename", Model.of(moduleId)));
            // Select all and select none set the box model of every row in reslist and add each
            // row to the Ajax target, so the rows re-render without a full page load.
            add(new AjaxLink<Void>("selectAll") {
                @Override
                public void onClick(AjaxRequestTarget target) {
                    for (Component component : reslist) {
                        ResourceSelectionPanel panel = (ResourceSelectionPanel) component;
                        panel.selectedBox.getModel().setObject(true);
                        target.add(panel);
                    }
                }
            });
            add(new AjaxLink<Void>("selectNone") {
                @Override
                public void onClick(AjaxRequestTarget target) {
                    for (Component component : reslist) {
                        ResourceSelectionPanel panel = (ResourceSelectionPanel) component;
                        panel.selectedBox.getModel().setObject(false);
                        target.add(panel);
                    }
                }
            });
            // check if more than one resource type is being displayed
            boolean hasMultipleTypes = resources.stream().map(ProjectResource::getResourceType).distinct().count() > 1;
            // sort the display so singleton resources are at the top of the list, then by type id, then by path
            List<ProjectResource> sorted = new ArrayList<>(resources);
            sorted.sort((a, b) -> {
                // A singleton comes before any non-singleton whatever its type. Two resources of
                // the same type id are then ordered by path, ignoring case.
                if (a.isSingletonResource() != b.isSingletonResource()) {
                    return a.isSingletonResource() ? -1 : 1;
                }
                if (!a.getResourceType().getTypeId().equals(b.getResourceType().getTypeId())) {
                    return a.getResourceType().getTypeId().compareToIgnoreCase(b.getResourceType().getTypeId());
                }
                return a.getResourcePath().getPath()
                        .toString()
                        .compareToIgnoreCase(b.getResourcePath().getPath().toString());
            });
            reslist = new RepeatingView("reslist");
            for (ProjectResource resource : sorted) {
                // When the group has one type, the label is just the folder path. When it has
                // several types, the type name is put in front so that rows of different types can
                // be told apart.
                String path = getDisplayPath(resource, hasMultipleTypes);
                ResourceSelectionPanel panel = new ResourceSelectionPanel(
                        reslist.newChildId(),
                        Model.of(path),
                        selectedResources.computeIfAbsent(
                                resource.getResourceId(),
                                x -> Model.of(Boolean.FALSE)
                        )
                );
                // Needed so that the select all and select none links can re-render this panel.
                panel.setOutputMarkupId(true);
                reslist.add(panel);
                // The label is the heading plus the display path, such as "Project Scripts:Utils".
                // If an id appears twice, the first label is kept.
                resourceInfoMap.computeIfAbsent(
                        resource.getResourceId(),
                        resId -> moduleId + ":" + path
                );
            }
            add(reslist);
        }

        /**
         * Get display path for resource.
         * The type name has dashes replaced by spaces and each word capitalized. Singleton resources show only
         * the type; others show the folder path, prefixed with the type when includeType is set.
         */
        private String getDisplayPath(ProjectResource resource, boolean includeType) {
            // For example, a type "script-python" becomes "Script Python".
            String type = WordUtils.capitalize(resource.getResourcePath().getType().replace("-", " "));
            if (resource.isSingletonResource()) {
                return type;
            } else if (includeType) {
                return type + "/" + resource.getFolderPath();
            }
            return resource.getFolderPath();
        }
    }
}
