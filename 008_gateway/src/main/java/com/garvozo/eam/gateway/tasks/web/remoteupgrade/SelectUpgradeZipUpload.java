/*
 * Builds the wizard step where the user uploads one upgrade zip per architecture group of agents.
 * Each group row shows either the stored file name with a Remove link or an upload field. Choosing
 * a file fires an Ajax form submit that writes the upload into a temp folder, checks the zip's
 * architecture against the group and records it in uploadMap under the group's archType name.
 * uploadMap is the shared state read by the file-name model, the form validator and applyState,
 * and it is seeded from the saved "tempFileInfo" setting when the step is built. applyState turns
 * the map into the "tempFileInfo" and "installData" settings, reading each zip's gateway version
 * from a text file inside it.
 */
package com.garvozo.eam.gateway.tasks.web.remoteupgrade;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.AgentUpgradeInfo;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.ArchitectureGroup;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeTask;
import com.garvozo.eam.upgrader.ArchType;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.metro.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormSubmitBehavior;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.behavior.Behavior;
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
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectUpgradeZipUpload extends BaseSelectUpgradeZip {
    @Override
    public void renderHead(IHeaderResponse response) {
        // Clicking an upload field hides #empty-message and shows #loading-icon inside the element
        // that directly follows the field in the markup, so that sibling must keep those ids. One
        // listener on the document also covers fields that Ajax later replaces.
        response.render(OnDomReadyHeaderItem.forScript(
            "document.addEventListener('click', function(e) {" +
                "var field = e.target;" +
                "if (!field.classList || !field.classList.contains('upload-field')) return;" +
                    "var nextSiblingId = field.nextElementSibling.id;" +
                    "document.querySelector('#' + nextSiblingId + ' #empty-message').style.display = 'none';" +
                    "document.querySelector('#' + nextSiblingId + ' #loading-icon').style.visibility = 'visible';" +
            "});"));
    }

    /**
     * Validation and upload errors are reported on this form, and onError re-renders it as a
     * whole.
     */
    private Form<?> mainForm;
    /**
     * Keyed by ArchType.name(), with the temp zip file for that architecture as the value; put
     * replaces, so each architecture holds at most one file.
     */
    private Map<String, File> uploadMap = new HashMap<>();

    public SelectUpgradeZipUpload(IModel<?> dataModel) {
        super(
                BundleUtil.i18n("eam.tasks.remoteUpgrade.upgradeZips"),
                null,
                dataModel);

        this.mainForm = new Form<>("mainForm");
        // Multipart encoding is required for the FileUploadField contents to reach the server.
        mainForm.setMultiPart(true);
        add(mainForm);

        // Reloading the saved file info lets a user who returns to this step see the files already
        // uploaded; a JSON failure is reported on the form and does not stop construction.
        JSONArray fileInfo = (JSONArray) settings.get("tempFileInfo");
        if (fileInfo != null) {
           try {
                ArchitectureGroup.processZipFileSettings(fileInfo, uploadMap);
           } catch (JSONException e) {
               mainForm.error("JSONException thrown when loading task settings:" + e.getMessage());
           }
        }

        add(new CustomFormValidator());

        ListView<ArchitectureGroup> groupsView =
            new ListView<ArchitectureGroup>("architectures", new PropertyModel(this, "groupsList")) {

            @Override
            protected void populateItem(ListItem item) {
                ArchitectureGroup group = (ArchitectureGroup) item.getModelObject();

                Label archTypeLbl = new Label("archType", group.humanArchtype());
                item.add(archTypeLbl);

                //Tooltip for architecture display name
                Object[] formatting = new String[]{group.humanArchtype()};
                String tooltipMsg = BundleUtil.get().getString(
                        getLocale(), "eam.tasks.remoteUpgrade.tooltip", formatting);
                Label tooltip = new Label("tooltip", tooltipMsg) {
                    @Override
                    public boolean isVisible() {
                        // The tooltip is hidden for groups whose architecture displays as
                        // "Unknown", matching the hidden upload field below.
                        return !"Unknown".equals(group.humanArchtype());
                    }
                };
                item.add(tooltip);

                //uploadContainer holds the "<file> | Remove" block and the "Upload" block; only one of them
                //is visible at a given time
                WebMarkupContainer uploadContainer = new WebMarkupContainer("uploadContainer");
                uploadContainer.setOutputMarkupId(true);
                item.add(uploadContainer);

                //uploadView shows the "<file> | Remove" block of components if there is a file already uploaded
                FileNameModel fileNameModel = new FileNameModel(group);
                // Visibility is recomputed from fileNameModel on each render, so an Ajax refresh
                // of uploadContainer switches between this block and emptyUploadView as uploadMap
                // changes.
                WebMarkupContainer uploadView = new WebMarkupContainer("uploadView") {
                    @Override
                    public boolean isVisible() {
                        return !StringUtils.isBlank((String) fileNameModel.getObject());
                    }
                };
                uploadContainer.add(uploadView);

                Label fileNameLbl = new Label("fileName", fileNameModel);
                uploadView.add(fileNameLbl);

                AjaxLink<?> removeLink = new AjaxLink<Object>("removeFile") {

                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        // Detaching the model drops its cached name; on the re-render load() finds
                        // no map entry and returns "", so emptyUploadView becomes visible and this
                        // block is hidden.
                        File theFile = uploadMap.remove(group.archType.name());
                        RemoteUpgradeTask.deleteOldFile(theFile);
                        fileNameModel.detach();

                        target.add(uploadContainer);
                    }
                };
                uploadView.add(removeLink);

                //emptyUploadView shows the "Upload" block of components if there is no file already uploaded
                WebMarkupContainer emptyUploadView = new WebMarkupContainer("emptyUploadView") {
                    @Override
                    public boolean isVisible() {
                        return StringUtils.isBlank((String) fileNameModel.getObject());
                    }
                };
                uploadContainer.add(emptyUploadView);

                //The upload field is hidden if the architecture is unknown
                FileUploadField uploadField = new FileUploadField("uploadField") {
                    @Override
                    public boolean isVisible() {
                        return !"Unknown".equals(group.humanArchtype());
                    }
                };
                uploadField.setOutputMarkupId(true);
                item.add(uploadField);

                uploadField.add(new UploadFieldValidator(uploadField));
                // Binding the submit to the field's change event uploads the file as soon as it is
                // chosen, with no separate submit button.
                uploadField.add(new UploadSubmitBehavior(uploadField, uploadContainer, group));

                List<AgentUpgradeInfo> agents = group.agents;
                AgentsListView agentView = new AgentsListView(agents);
                item.add(agentView);
            }
        };

        mainForm.add(groupsView);
    }


    /**
     * Throws a RuntimeException, leaving the settings unchanged, if any zip's version cannot be
     * read or the JSON cannot be built.
     */
    @Override
    public void applyState() {
        try {
            JSONArray tempFileInfoJson = new JSONArray();
            JSONArray installDataJson = new JSONArray();

            HashMap<String, List<AgentUpgradeInfo>> map = new HashMap<>();
            // Agents per architecture, looked up below with each uploaded zip's key so that the
            // zip and its servers land in the same installData entry.
            groupsList.forEach(architectureGroup ->
                map.put(architectureGroup.archType.toString(), architectureGroup.agents));

            for (Map.Entry<String, File> entry : uploadMap.entrySet()) {
                String key = entry.getKey();
                File zipFile = entry.getValue();

                JSONObject archJson = new JSONObject();
                archJson.put("arch", key);

                String platformVersion;
                try {
                    // Takes the first line of lib/install-info.txt that starts with
                    // "gateway.version" and keeps the text after its first "=":
                    // "gateway.version=X.Y" gives "X.Y".
                    byte[] installInfo = GatewayUtils.unzipFile(zipFile, "lib/install-info.txt");
                    List<String> lines = IOUtils.readLines(new ByteArrayInputStream(installInfo), "utf-8");
                    Optional<String> versionLine = lines.stream()
                            .filter(theLine -> theLine.startsWith("gateway.version"))
                            .findFirst()
                            .map(theLine -> theLine.split("=")[1]);
                    // A missing version line makes orElseThrow throw, which the catch below
                    // rewraps with the same message as any read failure.
                    platformVersion = versionLine.orElseThrow();
                } catch(Exception e) {
                    throw new RuntimeException("Could not determine platform version of provided upgrade zip", e);
                }

                JSONObject fileInfo = new JSONObject();
                fileInfo.put("arch", key);
                fileInfo.put("version", platformVersion);
                fileInfo.put("filePath", zipFile.getAbsolutePath());

                // Every uploaded zip gets a tempFileInfo entry, but installData only gets one when
                // a group exists for that architecture.
                tempFileInfoJson.put(fileInfo);

                List<AgentUpgradeInfo> servers = map.get(key);
                if (servers == null) {
                    continue;
                }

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

            settings.set("tempFileInfo", tempFileInfoJson);
            settings.set("installData", installDataJson);
            // The step stores the gateway-network transfer type, the same string that
            // UpgradeSourceStep offers and UpgradeWizardCondition compares against.
            settings.set("upgradeZipTransferType", "Send over Gateway Network");

        } catch (JSONException e) {
            throw new RuntimeException("Could not save agent selections to JSON", e);
        }
    }

    /**
     * Runs three checks in order and returns at the first failure, so only one error is shown: any
     * "Unknown" architecture, then failed agents, then any group without a zip in uploadMap.
     */
    private class CustomFormValidator extends AbstractFormValidator {

        @Override
        public void validate(Form<?> form) {
            for (ArchitectureGroup group : groupsList) {
                if ("Unknown".equals(group.humanArchtype())) {
                    mainForm.error(
                            BundleUtil.get().getString("eam.tasks.remoteUpgrade.unknownArchError"));
                    return;
                }
            }

            boolean failedAgents = hasFailedAgents();
            if (failedAgents) {
                mainForm.error(
                        BundleUtil.get().getString("eam.tasks.remoteUpgrade.agentSelectError"));
                return;
            }

            // Every group must have a zip stored under its own archType name.
            if (groupsList.stream().anyMatch(g -> !uploadMap.containsKey(g.archType.name()))) {
                mainForm.error(
                        BundleUtil.get().getString("eam.tasks.remoteUpgrade.missingArchError"));
            }
        }

        @Override
        public FormComponent<?>[] getDependentFormComponents() {
            // No dependent components, because the checks read groupsList and uploadMap rather
            // than submitted input.
            return new FormComponent<?>[0];
        }
    }

    /**
     * Caches the file name until it is detached; it returns "" when the group has no file, which
     * is the blank value the two views use to choose their block.
     */
    private class FileNameModel extends LoadableDetachableModel<String> {
        private ArchitectureGroup group;

        public FileNameModel(ArchitectureGroup group) {
            super();
            this.group = group;
        }

        @Override
        protected String load() {
            File theFile = uploadMap.get(group.archType.name());
            if (theFile != null) {
                return theFile.getName();
            }

            return "";
        }
    }

    /**
     * Only the client file name is checked, with a case-sensitive suffix test, so "a.ZIP" is
     * rejected; the zip's contents are checked later in onSubmit.
     */
    private class UploadFieldValidator implements IValidator<Object> {
        private FileUploadField uploadField;

        public UploadFieldValidator(FileUploadField uploadField) {
            this.uploadField = uploadField;
        }

        @Override
        public void validate(IValidatable iValidatable) {
            List<FileUpload> uploads = uploadField.getFileUploads();

            uploads.forEach(upload -> {
                String fileName = upload.getClientFileName();
                if (!fileName.endsWith(".zip")) {
                    iValidatable.error(new ValidationError(String.format("File '%s' is not a .zip file!", fileName)));
                }
            });
        }
    }

    private class UploadSubmitBehavior extends AjaxFormSubmitBehavior {
        private FileUploadField uploadField;
        private WebMarkupContainer uploadContainer;
        private ArchitectureGroup group;

        public UploadSubmitBehavior(FileUploadField uploadField,
                                    WebMarkupContainer uploadContainer, ArchitectureGroup group) {
            super("change");
            this.uploadField = uploadField;
            this.uploadContainer = uploadContainer;
            this.group = group;
        }

        @Override
        protected void onSubmit(AjaxRequestTarget target) {
            List<FileUpload> uploads = uploadField.getFileUploads();
            // When no file was chosen, the row and the feedback are redrawn and uploadMap is left
            // unchanged.
            if (uploads == null || uploads.size() <= 0) {
                target.add(uploadContainer);
                target.add(uploadField);
                target.addChildren(getPage(), FeedbackPanel.class);

                return;
            }

            File tempFolder = EAMHelper.newEAMTempFolder();
            // The folder's existence after creation is the success test; the folder is also marked
            // for deletion when the JVM exits.
            boolean success = tempFolder.exists();
            tempFolder.deleteOnExit();
            if (!success) {
                error(String.format("Could not create temp folder, path was '%s'", tempFolder.getAbsolutePath()));
                onError(target);
                return;
            }

            uploads.forEach(upload -> {
                if (upload != null) {
                    //If a file for this arch has already been uploaded, delete it first
                    File oldFile = uploadMap.remove(group.archType.name());
                    if (oldFile != null && oldFile.exists()) {
                        RemoteUpgradeTask.deleteOldFile(oldFile);
                    }

                    // getName drops any directory part of the client name, and isDirectChild
                    // compares canonical paths; a name like "..", which getName keeps, resolves to
                    // the folder's parent and is rejected.
                    String clientFileName = new File(upload.getClientFileName()).getName();
                    File tempFile = new File(tempFolder, clientFileName);
                    if (!isDirectChild(tempFile, tempFolder)) {
                        error(String.format("Invalid upload file name '%s'", clientFileName));
                        onError(target);
                        return;
                    }

                    tempFile.deleteOnExit();

                    try {
                        upload.writeTo(tempFile);
                        ArchType zipArch = ArchitectureGroup.getZipArchitecture(tempFile);
                        // On a mismatch the new file is deleted, and because the older file was
                        // already removed above, the group is left with no zip.
                        if (zipArch == group.archType) {
                            uploadMap.put(group.archType.name(), tempFile);


                            // These are the same three conditions as CustomFormValidator; they are
                            // used here only to show the info message once the form would pass.
                            boolean ready = true;
                            for (ArchitectureGroup group : groupsList) {
                                if ("Unknown".equals(group.humanArchtype())) {
                                    ready = false;
                                    break;
                                }
                            }
                            if (hasFailedAgents()) {
                                ready = false;
                            }
                            if (groupsList.stream().anyMatch(g -> !uploadMap.containsKey(g.archType.name()))) {
                                ready = false;
                            }

                            if (ready) {
                                info("All installation zips have been provided. Click Next to proceed.");
                            }
                        } else {
                            error(String.format("Wrong installation zip architecture. A %s zip is required, but provided zip is %s",
                                    group.archType.getDescription(), zipArch.getDescription()));
                            tempFile.delete();
                            onError(target);
                            return;
                        }

                    } catch (IOException e) {
                        error(String.format(
                                "Could not save upload to temp folder '%s': %s",
                                tempFile.getAbsolutePath(), e.getMessage()));

                        tempFile.delete();

                        onError(target);
                        return;
                    }

                } else {
                    error("You must select a .zip file!");
                    onError(target);
                }
            });

            target.add(uploadContainer);
            target.add(uploadField);
            target.addChildren(getPage(), FeedbackPanel.class);
        }

        @Override
        protected void onError(AjaxRequestTarget target) {
            // Re-rendering the whole form together with the feedback panels shows the error and
            // the form's current state.
            super.onError(target);
            target.add(mainForm);
            target.addChildren(getPage(), FeedbackPanel.class);
        }

        /**
         * Returns false if either path cannot be made canonical, so a name that cannot be resolved
         * counts as invalid.
         */
        private boolean isDirectChild(File file, File folder) {
            try {
                return folder.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
            } catch (IOException e) {
                return false;
            }
        }
    }
}
