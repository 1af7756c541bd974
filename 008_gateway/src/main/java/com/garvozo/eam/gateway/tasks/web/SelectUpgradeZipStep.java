/*
 * Builds the remote-upgrade wizard step where one upgrade zip is uploaded for each CPU
 * architecture found among the target agents. Each time the step is configured, it asks every
 * target server for its installation info and fills a per-agent list, which a detachable model
 * groups by architecture for display. Picking a file posts it by Ajax, writes it to a temp folder
 * and checks the wrapper library inside it against the group's architecture before recording it in
 * a map keyed by architecture name. A form validator blocks the step until every group has a file,
 * and applyState writes the files and the per-architecture server lists into the task settings.
 */
package com.garvozo.eam.gateway.tasks.web;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.services.UpgradeService;
import com.garvozo.eam.gateway.tasks.BasicEAMTaskSettingsRecord;
import com.garvozo.eam.gateway.tasks.JSONKeyValueSettings;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.AgentUpgradeInfo;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.ArchitectureGroup;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeTask;
import com.garvozo.eam.upgrader.ArchType;
import com.garvozo.eam.upgrader.AssistantUtils;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerState;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.api.services.ServiceState;
import com.garvozo.metro.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormSubmitBehavior;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.Behavior;
import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.markup.head.IHeaderResponse;
import org.apache.wicket.markup.head.OnDomReadyHeaderItem;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.form.validation.AbstractFormValidator;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A wizard step for providing the upgrade zips for each architecture of the selected agents.
 */
public class SelectUpgradeZipStep extends WizardStep {

    /**
     * Matched against both an agent's arch string and a group's human-readable name; a group with
     * this name hides its tooltip and upload field and makes the form validator fail.
     */
    public static final String UNKNOWN = "Unknown";
    // Store a handle to the settings for this task
    private final JSONKeyValueSettings settings;

    // The main form
    private Form<?> mainForm;

    /**
     * Rebuilt from scratch by refreshList on every configure and read by ArchGroupModel and
     * applyState; it always holds exactly one entry per selected server, either real install info
     * or an error entry.
     */
    private List<AgentUpgradeInfo> upgradeList = new ArrayList<>();
    /**
     * Set whenever any selected server produced an error entry, and then blocks both the validator
     * and the "ready" message.
     */
    private boolean failedAgents = false;
    /**
     * Being a LoadableDetachableModel, it groups the agents once and reuses that result until it
     * is detached, so its groups can lag behind upgradeList within one request.
     */
    private LoadableDetachableModel<List<ArchitectureGroup>> archGroupModel;
    /**
     * Keyed by ArchType name, valued with the temp copy of the zip for that architecture; filled
     * from saved settings, by uploads, and emptied per key by the remove link.
     */
    private Map<String, File> uploadMap = new HashMap<>();

    @Override
    public void renderHead(IHeaderResponse response) {
        // Needs each upload field to carry the class "upload-field" and to be directly followed by
        // a container with an id that holds #empty-message and #loading-icon. One listener on the
        // document, attached on DOM ready, also covers fields that Ajax later replaces.
        response.render(OnDomReadyHeaderItem.forScript(
                /*
                 * clicking the file upload field of an architecture section hides the empty-message of the
                 * following upload container and shows its loading icon
                 */
                "document.addEventListener('click', function(e) {" +
                        "var field = e.target;" +
                        "if (!field.classList || !field.classList.contains('upload-field')) return;" +
                        "var nextSiblingId = field.nextElementSibling.id;" +
                        "document.querySelector('#' + nextSiblingId + ' #empty-message').style.display = 'none';" +
                        "document.querySelector('#' + nextSiblingId + ' #loading-icon').style.visibility = 'visible';" +
                        "});"
        ));
    }

    /**
     * The data model must hold a list of persistent records whose second element is the task's
     * settings record; refreshList later also casts that same object to
     * BasicEAMTaskSettingsRecord.
     */
    public SelectUpgradeZipStep(IModel<?> dataModel) {
        super(new LenientResourceModel("eam.tasks.remoteUpgrade.upgradeZips"), null, dataModel);

        List<? extends PersistentRecord> items = (List<? extends PersistentRecord>) dataModel.getObject();
        settings = (JSONKeyValueSettings) items.get(1);

        mainForm = new Form<>("mainForm");
        // Multipart encoding is required for the FileUploadFields inside this form to send file
        // content.
        mainForm.setMultiPart(true);
        add(mainForm);

        JSONArray mainSettings = (JSONArray) settings.get("installData");
        JSONArray fileInfo = (JSONArray) settings.get("tempFileInfo");
        // Saved file paths are only restored when earlier install data exists, so revisiting the
        // step keeps already uploaded zips.
        if (mainSettings != null) {
            processPreviousSettings(fileInfo);
        }

        // Registers the step-wide check that refuses to move on until every architecture group is
        // covered.
        add(new CustomFormValidator());

        archGroupModel = new ArchGroupModel();

        final ListView<ArchitectureGroup> groupsView = new ListView<ArchitectureGroup>("architectures", archGroupModel) {
            @Override
            protected void populateItem(ListItem item) {
                final ArchitectureGroup group = (ArchitectureGroup) item.getModelObject();
                Label archTypeLbl = new Label("archType", group.humanArchtype());
                item.add(archTypeLbl);

                // Supplies the architecture name as the single argument of the localized tooltip
                // text.
                String[] formatting = new String[] { group.humanArchtype() };
                String tooltipMsg = BundleUtil.get().getString(getLocale(),"eam.tasks.remoteUpgrade.tooltip", formatting);

                Label tooltip = new Label("tooltip", tooltipMsg) {
                    @Override
                    public boolean isVisible() {
                        return !SelectUpgradeZipStep.UNKNOWN.equals(group.humanArchtype());
                    }
                };
                item.add(tooltip);

                WebMarkupContainer uploadContainer = new WebMarkupContainer("uploadContainer");
                // Gives the container a DOM id so the remove link and the upload behavior can
                // re-render it by Ajax.
                uploadContainer.setOutputMarkupId(true);
                item.add(uploadContainer);

                // One model per group, shared by the file-name label and both visibility checks,
                // so they all agree within a request.
                FileNameModel fileNameModel = new FileNameModel(group);
                WebMarkupContainer uploadView = new WebMarkupContainer("uploadView") {
                    @Override
                    public boolean isVisible() {
                        // This view and emptyUploadView below use opposite tests on the same
                        // model, so exactly one of them is shown.
                        return !StringUtils.isBlank(fileNameModel.getObject());
                    }
                };
                uploadContainer.add(uploadView);

                Label fileNameLbl = new Label("fileName", fileNameModel);
                uploadView.add(fileNameLbl);

                AjaxLink<?> removeLink = new AjaxLink<Object>("removeFile") {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        // Drops the mapping before deleting the file, so FileNameModel finds
                        // nothing for this architecture on its next load.
                        File theFile = uploadMap.remove(group.archType.name());
                        RemoteUpgradeTask.deleteOldFile(theFile);
                        // Detaching clears the cached name; without it the re-rendered container
                        // would still show the removed file.
                        fileNameModel.detach();
                        target.add(uploadContainer);
                    }
                };
                uploadView.add(removeLink);

                WebMarkupContainer emptyUploadView = new WebMarkupContainer("emptyUploadView") {
                    @Override
                    public boolean isVisible() {
                        return StringUtils.isBlank(fileNameModel.getObject());
                    }
                };
                uploadContainer.add(emptyUploadView);

                FileUploadField uploadField = new FileUploadField("uploadField") {
                    @Override
                    public boolean isVisible() {
                        return !SelectUpgradeZipStep.UNKNOWN.equals(group.humanArchtype());
                    }
                };
                uploadField.setOutputMarkupId(true);
                item.add(uploadField);
                uploadField.add(new UploadFieldValidator(uploadField));
                // Submits the form on the field's change event, so a file is uploaded and checked
                // as soon as it is chosen.
                uploadField.add(new UploadSubmitBehavior(uploadField, uploadContainer, group));

                List<AgentUpgradeInfo> agents = group.agents;
                AgentsListView agentView = new AgentsListView(agents);
                item.add(agentView);
            }
        };

        mainForm.add(groupsView);
    }

    @Override
    protected void onConfigure() {
        super.onConfigure();
        // Re-queries every target server before each render, so connection or service changes show
        // up when the step is shown again.
        refreshList();
    }

    /**
     * Restores only entries whose file still exists on disk; missing files are dropped silently. A
     * JSONException stops the loop and leaves an error on the form, keeping entries read before
     * it.
     */
    private void processPreviousSettings(JSONArray fileInfo) {
        try {
            for (int i = 0; i < fileInfo.length(); i++) {
                JSONObject archInfo = fileInfo.getJSONObject(i);
                String arch = archInfo.getString("arch");
                String filePath = archInfo.getString("filePath");
                File theFile = new File(filePath);
                if (theFile.exists()) {
                    uploadMap.put(arch, new File(filePath));
                }
            }

        } catch (JSONException e) {
            mainForm.error("JSONException thrown when loading task settings:" + e.getMessage());
        }
    }

    /**
     * Gather all the agents in the scope, then update the {@code upgradeList} with the installation info
     */
    private void refreshList() {
        // Resetting both fields here keeps failures from an earlier refresh from lingering after a
        // server recovers.
        upgradeList.clear();
        failedAgents = false;
        GatewayContext context = EAMGatewayHook.getInstance().getContext();
        BasicEAMTaskSettingsRecord record = (BasicEAMTaskSettingsRecord) settings;
        Set<ServerId> selectedServers = record.getTargetGateways();

        for (ServerId server : selectedServers) {
            ServerState state = context.getGatewayAreaNetworkManager().getServerState(server);
            // Connection is checked before service availability, so a disconnected server is
            // reported as such rather than as a missing service.
            if (state != ServerState.Connected) {
                upgradeList.add(new AgentUpgradeInfo("Server not connected", server));
                failedAgents = true;
                continue;
            }
            ServiceManager sm = context.getGatewayAreaNetworkManager().getServiceManager();
            ServiceState svcState = sm.getRemoteServiceState(server, UpgradeService.class);
            if (svcState != ServiceState.Available) {
                upgradeList.add(new AgentUpgradeInfo("UpgradeService not available", server));
                failedAgents = true;
                continue;
            }
            try {
                String jsonStr = sm.getService(server, UpgradeService.class).get().getInstallationInfo();
                JSONObject json = new JSONObject(jsonStr);
                AgentUpgradeInfo upgradeInfo = new AgentUpgradeInfo(json, server);
                // An agent whose reported architecture is unknown is replaced by an error entry,
                // so no group for it is filled with real agents.
                if (UNKNOWN.equals(upgradeInfo.arch)) {
                    upgradeList.add(new AgentUpgradeInfo("Cannot determine system architecture", server));
                    failedAgents = true;
                    continue;
                }
                upgradeList.add(upgradeInfo);
            } catch (Exception e) {
                upgradeList.add(new AgentUpgradeInfo("Exception thrown: " + e.getMessage(), server));
                failedAgents = true;
            }
        }
    }

    @Override
    public void applyState() {
        try {

            JSONArray tempFileInfoJson = new JSONArray();
            JSONArray installDataJson = new JSONArray();
            // Groups agents by their arch string so each uploaded zip can be paired with the
            // servers that need it.
            HashMap<String, List<AgentUpgradeInfo>> map = new HashMap<>();
            upgradeList.forEach(agentUpgradeInfo -> {
                List<AgentUpgradeInfo> serverList = map.getOrDefault(agentUpgradeInfo.arch, new ArrayList<>());
                serverList.add(agentUpgradeInfo);
                map.put(agentUpgradeInfo.arch, serverList);
            });

            // One pass per uploaded zip: each gets a tempFileInfo entry, and an installData entry
            // only when agents exist under its key.
            for (Map.Entry<String, File> entry : uploadMap.entrySet()) {
                String key = entry.getKey();
                File zipFile = entry.getValue();
                JSONObject archJson = new JSONObject();
                archJson.put("arch", key);

                String platformVersion = null;
                try {
                    // The zip's version comes from the gateway.version line of
                    // lib/install-info.txt read straight out of the archive.
                    byte[] installInfo = GatewayUtils.unzipFile(zipFile, "lib/install-info.txt");
                    List<String> lines = IOUtils.readLines(new ByteArrayInputStream(installInfo),"utf-8");
                    // For a line "gateway.version=X" the split yields "X"; a matching line with no
                    // '=' throws, and no matching line makes orElseThrow throw, both ending in the
                    // RuntimeException below.
                    Optional<String> versionLine = lines.stream()
                            .filter(theLine -> theLine.startsWith("gateway.version"))
                            .findFirst()
                            .map(theLine -> theLine.split("=")[1]);

                    platformVersion = versionLine.orElseThrow();
                } catch (Exception e) {
                    throw new RuntimeException("Could not determine platform version of provided upgrade zip", e);
                }

                JSONObject fileInfo = new JSONObject();
                fileInfo.put("arch", key);
                fileInfo.put("version", platformVersion);
                fileInfo.put("filePath", zipFile.getAbsolutePath());
                tempFileInfoJson.put(fileInfo);

                List<AgentUpgradeInfo> servers = map.get(key);
                // A zip whose key matches no agent group still stays in tempFileInfo, but adds
                // nothing to installData.
                if (servers == null) continue;
                JSONArray arr = new JSONArray();
                for (AgentUpgradeInfo server : servers) {
                    JSONObject serverJson = new JSONObject();
                    serverJson.put("serverId", server.server.toEncodedString());
                    JSONArray modulesJson = new JSONArray();
                    for (AgentUpgradeInfo.AgentModuleInfo module : server.modules) {
                        modulesJson.put(module.asJson(true));
                    }
                    serverJson.put("modules", modulesJson);
                    arr.put(serverJson);
                }

                archJson.put("servers", arr);
                installDataJson.put(archJson);
            }

            // These are the same keys the constructor reads back, which is how uploads survive
            // leaving and re-entering the step.
            settings.set("tempFileInfo", tempFileInfoJson);
            settings.set("installData", installDataJson);

        } catch (JSONException e) {
            throw new RuntimeException("Could not save agent selections to JSON", e);
        }
    }

    /**
     * verifies that the architecture requirements from all the agents within the scope is met with the zip files
     * provided, invalidating the wizard's Next button if more zips are needed
     */
    private class CustomFormValidator extends AbstractFormValidator {
        /**
         * Checks run in order and stop at the first failure, so only one message is shown: unknown
         * architecture, then failed agents, then missing zips.
         */
        @Override
        public void validate(Form<?> form) {

            for (ArchitectureGroup group : archGroupModel.getObject()) {
                if (UNKNOWN.equals(group.humanArchtype())) {
                    mainForm.error(BundleUtil.get().getString("eam.tasks.remoteUpgrade.unknownArchError"));
                    return;
                }
            }

            if (failedAgents) {
                mainForm.error(BundleUtil.get().getString("eam.tasks.remoteUpgrade.agentSelectError"));
                return;
            }

            // Every group must have an upload stored under its own architecture key.
            if (archGroupModel.getObject().stream().anyMatch(g -> !uploadMap.containsKey(g.archType.name()))) {
                mainForm.error(BundleUtil.get().getString("eam.tasks.remoteUpgrade.missingArchError"));
            }
        }

        @Override
        public FormComponent<?>[] getDependentFormComponents() {
            // With no dependent components listed, Wicket does not skip this validator because
            // some field failed validation.
            return new FormComponent<?>[0];
        }
    }

    /**
     * Groups the agents from the scope by their architecture and returns a list of the resulting groups
     */
    private class ArchGroupModel extends LoadableDetachableModel<List<ArchitectureGroup>> {
        @Override
        protected List<ArchitectureGroup> load() {
            // Group order follows HashMap iteration and so is not stable; each distinct arch
            // string yields one group.
            List<ArchitectureGroup> groupsList = new ArrayList<>();
            Map<String, List<AgentUpgradeInfo>> groupsMap = new HashMap<>();

            upgradeList.forEach(agent -> {
                List<AgentUpgradeInfo> archList = groupsMap.getOrDefault(agent.arch, new ArrayList<>());
                archList.add(agent);
                groupsMap.put(agent.arch, archList);
            });

            groupsMap.forEach((key, value) -> groupsList.add(new ArchitectureGroup(key, value)));

            return groupsList;
        }
    }

    /**
     * Provides the name of the zip file provided for an architecture group, or an empty string if there is none
     */
    private class FileNameModel extends LoadableDetachableModel<String> {
        private ArchitectureGroup group;

        public FileNameModel(ArchitectureGroup group) {
            this.group = group;
        }

        @Override
        protected String load() {
            // Looked up by the group's ArchType name, the same key uploads and the remove link
            // use.
            File theFile = uploadMap.get(group.archType.name());
            if (theFile != null) {
                return theFile.getName();
            }
            return "";
        }
    }

    private class UploadFieldValidator implements IValidator<Object> {
        private FileUploadField uploadField;

        public UploadFieldValidator(FileUploadField uploadField) {
            this.uploadField = uploadField;
        }

        @Override
        public void validate(IValidatable iValidatable) {
            List<FileUpload> uploads = uploadField.getFileUploads();
            uploads.forEach(upload -> {
                String fileName = uploadField.getFileUpload().getClientFileName();
                // The suffix test is case-sensitive, so "update.ZIP" is rejected while
                // "update.zip" passes.
                if (!fileName.endsWith(".zip")) {
                    iValidatable.error(new ValidationError(String.format("File '%s' is not a .zip file!", fileName)));
                }
            });
        }
    }

    /**
     * Once a valid Zip file has been provided, the Zip will get copied into a temporary folder. The Zip's content will
     * be examined to determine its own installation's architecture. If it meets the requirements for a certain
     * architecture, then it will store the path to a temp folder where the Zip is located.
     */
    private class UploadSubmitBehavior extends AjaxFormSubmitBehavior {

        private FileUploadField uploadField;
        private WebMarkupContainer uploadContainer;
        private ArchitectureGroup group;

        public UploadSubmitBehavior(FileUploadField uploadField, WebMarkupContainer uploadContainer,
                ArchitectureGroup group) {
            // Bound to the upload field's change event rather than a button click.
            super("change");
            this.uploadField = uploadField;
            this.uploadContainer = uploadContainer;
            this.group = group;
        }

        protected void onSubmit(AjaxRequestTarget target) {
            List<FileUpload> uploads = uploadField.getFileUploads();

            // With no file selected, nothing is stored and only the containers and feedback are
            // re-rendered.
            if (uploads != null && uploads.size() > 0) {
                File tempFolder = EAMHelper.newEAMTempFolder();

                // Success is judged only by whether the new temp folder exists.
                boolean success = tempFolder.exists();
                tempFolder.deleteOnExit();

                if (!success) {
                    error(String.format("Could not create temp folder, path was '%s'", tempFolder.getAbsolutePath()));
                    onError(target);
                    return;
                }

                uploads.forEach(upload -> {
                    if (upload != null) {
                        // The old zip is removed and deleted before the new one is checked, so a
                        // rejected upload leaves this architecture with no file at all.
                        File oldFile = uploadMap.remove(group.archType.name());
                        if (oldFile != null && oldFile.exists()) {
                            RemoteUpgradeTask.deleteOldFile(oldFile);
                        }
                        // only the file name part of the client's name is used, so the file stays in the temp folder
                        File tempFile = new File(tempFolder.getPath() + File.separator
                                + FilenameUtils.getName(upload.getClientFileName()));
                        tempFile.deleteOnExit();
                        FileInputStream tempFis = null;
                        try {
                            upload.writeTo(tempFile);
                            // The stream read here is also closed by getZipArchitecture's
                            // try-with-resources; the finally block covers failures before that
                            // call.
                            tempFis = new FileInputStream(tempFile);

                            ArchType zipArch = getZipArchitecture(tempFis);
                            // A zip with no matching wrapper library reads as ArchType.Unknown and
                            // is rejected by any group whose archType differs from it.
                            if (zipArch != group.archType) {
                                error(String.format(
                                        "Wrong installation zip architecture. A %s zip is required, but provided zip is %s",
                                        group.archType.getDescription(), zipArch.getDescription()));
                                tempFile.delete();
                                onError(target);
                                return;
                            }
                        } catch (IOException e) {
                            error(String.format("Could not save upload to temp folder '%s': %s",
                                    tempFile.getAbsolutePath(), e.getMessage()));
                            tempFile.delete();
                            onError(target);
                            return;
                        } finally {
                            IOUtils.closeQuietly(tempFis);
                        }

                        // Stored only after the architecture check passes, which is what the
                        // validator and FileNameModel later see.
                        uploadMap.put(group.archType.name(), tempFile);

                        // Repeats the validator's three checks only to decide whether to show the
                        // "ready" hint; it blocks nothing.
                        boolean ready = true;
                        for (ArchitectureGroup group : archGroupModel.getObject()) {
                            if (UNKNOWN.equals(group.humanArchtype())) {
                                ready = false;
                                break;
                            }
                        }
                        if (failedAgents) ready = false;
                        if (archGroupModel.getObject().stream().anyMatch(g -> !uploadMap.containsKey(g.archType.name()))) ready = false;
                        if (ready) info("All installation zips have been provided. Click Next to proceed.");
                        // This return ends only the current lambda call; the next upload in the
                        // list is still handled.
                        return;
                    }

                    // Reached only for a null upload, because every non-null upload returns
                    // earlier.
                    error("You must select a .zip file!");
                    onError(target);

                });
            }
            // The field is re-rendered too, so it clears after each upload attempt.
            target.add(uploadContainer);
            target.add(uploadField);
            target.addChildren(getPage(), FeedbackPanel.class);
        }

        @Override
        protected void onError(AjaxRequestTarget target) {
            super.onError(target);
            // Re-rendering the whole form brings back field-level errors that the container
            // refresh alone would not show.
            target.add(mainForm);
            target.addChildren(getPage(), FeedbackPanel.class);
        }

        /**
         * locates the wrapper's library inside the upload by searching for a .dll, .so or .dylib entry whose name
         * contains "wrapper" and determines the {@link ArchType} from its file name
         * 
         * @param uploadStream
         *            an {@code InputStream} of the uploaded zip file
         * @return the {@code ArchType} determined from inside the Zip, or {@code ArchType.Unknown} if none was found
         * @throws IOException
         *             if the zip could not be read
         */
        private ArchType getZipArchitecture(InputStream uploadStream) throws IOException {
            // Stays Unknown when no entry matches, and the caller treats that as a mismatch.
            ArchType arch = ArchType.Unknown;

            try (ZipInputStream zis = new ZipInputStream(uploadStream)) {
                ZipEntry entry;
                while ((entry = zis.getNextEntry()) != null) {
                    String name = entry.getName();
                    // The first entry that matches wins; both tests are case-sensitive, so for
                    // "lib/native/libwrapper-a.so" the name part "libwrapper-a.so" is used.
                    if (name.contains("wrapper") && (name.endsWith(".dll") || name.endsWith(".so") || name.endsWith(".dylib"))) {
                        // lastIndexOf gives -1 for an entry without '/', so the whole name is
                        // kept.
                        String filename = name.substring(name.lastIndexOf('/') + 1, name.length());
                        arch = AssistantUtils.getArchitectureByName(filename);
                        break;
                    }
                }
            }

            return arch;
        }
    }

    /**
     * A listview of the agents within a certain architecture group.
     */
    private class AgentsListView extends ListView<AgentUpgradeInfo> {

        public AgentsListView(List<AgentUpgradeInfo> agents) {
            super("agents", agents);
        }

        @Override
        protected void populateItem(ListItem<AgentUpgradeInfo> groupItem) {
            AgentUpgradeInfo info = groupItem.getModelObject();
            // Each row shows one agent of the group, with a status derived from its error reason.
            Label agentName = new Label("agentName", info.server.toDescriptiveString());
            groupItem.add(agentName);

            String status = "";
            // A blank error reason marks an agent that delivered real install info; any other
            // agent shows the recorded reason after "Cannot upgrade: ".
            if (StringUtils.isBlank(info.getErrorReason())) {
                status = "Ready for upgrade";
            } else {
                status = "Cannot upgrade: " + info.getErrorReason();
            }
            Label errLbl = new Label("agentStatus", status);
            groupItem.add(errLbl);
        }
    }
}
