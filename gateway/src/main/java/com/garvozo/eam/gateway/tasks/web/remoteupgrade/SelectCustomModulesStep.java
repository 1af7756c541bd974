/*
 * Provides a wizard step where the user uploads custom .modl module files for a remote upgrade,
 * and keeps the chosen modules in one shared list. The constructor restores earlier choices from
 * the task settings key customDoUpgradeModules and drops any whose file no longer exists. Each
 * change of the upload field submits the form through Ajax, which copies every file into a fresh
 * temp folder, reads its module info and adds it to the list. The list view renders that same
 * list, and its remove links delete the file again. When the wizard applies the step, the list is
 * written back to the settings as JSON.
 */
package com.garvozo.eam.gateway.tasks.web.remoteupgrade;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.tasks.JSONKeyValueSettings;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeTask;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormSubmitBehavior;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.FeedbackPanel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.util.io.IOUtils;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectCustomModulesStep extends WizardStep {

    /**
     * Task settings taken from the wizard's data model: the constructor reads them and applyState
     * writes them.
     */
    private JSONKeyValueSettings settings;

    private Form mainForm;
    private WebMarkupContainer uploadView;
    /**
     * Modules chosen so far, shared by restore, upload, the list view and applyState. Entries
     * match by module id only, so uploads add at most one entry per id.
     */
    private List<SimpleModule> uploadedModules = new ArrayList<>();

    public SelectCustomModulesStep(IModel dataModel) {
        super(new LenientResourceModel("eam.tasks.remoteUpgrade.customModules"), null, dataModel);

        // The data model must hold a list whose second record is the task's JSONKeyValueSettings.
        // A shorter list or another type fails here with an exception.
        List<? extends PersistentRecord> items = (List) dataModel.getObject();
        settings = (JSONKeyValueSettings) items.get(1);

        mainForm = new Form("mainForm");

        add(mainForm);

        String tooltipMsg = BundleUtil.get().getString(getLocale(),"eam.tasks.remoteUpgrade.customModules.tooltip");
        Label tooltip = new Label ("tooltip", tooltipMsg);
        mainForm.add(tooltip);

        final FileUploadField uploadField = new FileUploadField("uploadField");
        uploadField.setOutputMarkupId(true);
        // Each change of the field submits the whole form through Ajax, so picking files uploads
        // them at once.
        uploadField.add(new ModuleAjaxBehavior(uploadField));
        mainForm.add(uploadField);

        // Runs during form validation, before onSubmit. Any file whose client name lacks the .modl
        // suffix adds an error, and Wicket then calls onError instead of onSubmit, so no file of
        // that batch is saved.
        uploadField.add(new IValidator() {
            @Override
            public void validate(IValidatable iValidatable) {
                List<FileUpload> uploads = uploadField.getFileUploads();
                uploads.forEach(upload -> {
                    String fileName = upload.getClientFileName();
                    if (!fileName.endsWith(".modl")) {
                        iValidatable.error(new ValidationError().setMessage(String.format("File '%s' is not a .modl file!",
                                fileName)));
                    }
                });

            }
        });

        // Earlier selections come from the same key that applyState writes.
        JSONArray jsonArr = (JSONArray)settings.get("customDoUpgradeModules");
        if (jsonArr != null) {
            processPreviousSettings(jsonArr);
        }

        // load returns the live field list, so additions and removals made elsewhere show on the
        // next render without rebuilding the view.
        LoadableDetachableModel<List<SimpleModule>> uploadModlModel = new LoadableDetachableModel<List<SimpleModule>>() {
            @Override
            protected List<SimpleModule> load() {
                return uploadedModules;
            }
        };

        uploadView = new UploadsView(uploadModlModel);
        mainForm.add(uploadView);
    }

    @Override
    public void applyState() {
        // A fresh array is built each time, so the stored value replaces the old one with exactly
        // the current list in order. An empty list stores an empty array.
        JSONArray jsonArr = new JSONArray();

        try {
            for (SimpleModule sm : uploadedModules) {
                JSONObject asJson = sm.toJson();
                jsonArr.put(asJson);
            }
            settings.set("customDoUpgradeModules", jsonArr);
        } catch (JSONException e) {
            throw new RuntimeException("Could not save agent selections to JSON",e);
        }
    }

    /**
     * Entries whose file is gone are silently dropped, and duplicate ids are not filtered here. A
     * JSONException, such as a missing key in one entry, ends the loop: entries read before it
     * stay, later ones are lost, and the message appears on the form.
     */
    private void processPreviousSettings(JSONArray jsonArr) {
        try {
            for (int i = 0; i < jsonArr.length(); i++) {
                JSONObject json = jsonArr.getJSONObject(i);
                SimpleModule sm = SimpleModule.fromJson(json);

                File file = new File(sm.filePath);
                if (file.exists()) {
                    uploadedModules.add(sm);
                }
            }
        } catch (JSONException e) {
            mainForm.error("JSONException thrown when loading task settings:" + e.getMessage());
        }
    }

    /**
     * Re-rendered as a whole by Ajax, hence the markup id. Because the two visibility tests are
     * opposites, it shows either the module list or the noModules placeholder, never both.
     */
    private class UploadsView extends WebMarkupContainer {
        public UploadsView(IModel<List<SimpleModule>> uploadedModlModel) {
            super("uploadView");
            setOutputMarkupId(true);

            ListView<SimpleModule> uploadedList = new ListView<SimpleModule>("upgradeModules", uploadedModlModel) {
                @Override
                public boolean isVisible() {
                    return !uploadedModlModel.getObject().isEmpty();
                }

                @Override
                protected void populateItem(ListItem item) {
                    SimpleModule sm = (SimpleModule) item.getModelObject();

                    Label nameLbl = new Label("name", sm.name);
                    item.add(nameLbl);

                    Label versionLbl = new Label("version", sm.version);
                    item.add(versionLbl);

                    // Removal matches by id through SimpleModule.equals, so it drops the first
                    // entry with this id. It then deletes the file this entry points at and
                    // refreshes only the view.
                    AjaxLink removeLink = new AjaxLink("removeFile") {
                        @Override
                        public void onClick(AjaxRequestTarget target) {
                            uploadedModules.remove(sm);
                            RemoteUpgradeTask.deleteOldFile(new File(sm.filePath));
                            target.add(UploadsView.this);
                        }
                    };
                    item.add(removeLink);
                }
            };

            add(uploadedList);

            WebMarkupContainer noModules = new WebMarkupContainer("noModules") {
                @Override
                public boolean isVisible() {
                    return uploadedModlModel.getObject().isEmpty();
                }
            };

            add(noModules);
        }
    }

    /**
     * Submits the form on the field's change event and turns each uploaded file into a list entry.
     */
    private class ModuleAjaxBehavior extends AjaxFormSubmitBehavior {

        private FileUploadField uploadField;

        public ModuleAjaxBehavior(FileUploadField uploadField) {
            super("change");
            this.uploadField = uploadField;
        }

        protected void onSubmit(AjaxRequestTarget target) {
            List<FileUpload> uploads = uploadField.getFileUploads();

            // With no files, only the refresh at the end runs.
            if (uploads != null && uploads.size() > 0) {

                // Each change event gets its own temp folder, keeping its files apart from earlier
                // uploads. If the folder does not exist, the whole batch is abandoned.
                File tempFolder = EAMHelper.newEAMTempFolder();

                boolean success = tempFolder.exists();

                if (!success) {
                    SelectCustomModulesStep.this.error(String.format("Could not create temp folder, path was '%s'",tempFolder.getAbsolutePath()));
                    onError(target);
                    return;
                }

                uploads.forEach(upload -> {
                    if (upload != null) {
                        // Only the last path segment of the client name is kept, so dir/../x.modl
                        // becomes x.modl inside the temp folder.
                        File tempFile = new File(tempFolder, new File(upload.getClientFileName()).getName());

                        try {
                            // After resolving dots and links, the file must sit directly in the
                            // temp folder. A name of ".." resolves to the folder's parent and is
                            // rejected. The return here only leaves the lambda, so the other
                            // uploads still go on.
                            File canonicalParent = tempFile.getCanonicalFile().getParentFile();
                            if (canonicalParent == null || !canonicalParent.equals(tempFolder.getCanonicalFile())) {
                                SelectCustomModulesStep.this.error(String.format("Invalid file name '%s'",
                                        upload.getClientFileName()));
                                return;
                            }

                            upload.writeTo(tempFile);

                            // The saved file is opened as a zip to read its module descriptor, and
                            // the finally block closes it on every path.
                            ZipFile moduleZip = new ZipFile(tempFile);
                            ModuleInfo moduleInfo = null;
                            try {
                                moduleInfo = EAMHelper.extractModuleInfo(moduleZip);
                            } catch (Exception e) {
                                SelectCustomModulesStep.this.error(String.format("Error when reading module.xml of uploaded module: %s",e.getMessage()));
                                IOUtils.closeQuietly(moduleZip);
                                // The folder is removed only once empty: it holds this event's other uploads.
                                tempFile.delete();
                                tempFolder.delete();
                                return;
                            } finally {
                                IOUtils.closeQuietly(moduleZip);
                            }

                            // Because comparison is by id, a new id is appended. A known id
                            // arriving under a different path keeps the older entry and deletes
                            // this copy. For example, with id a stored at /t1/a.modl, a new upload
                            // at /t2/a.modl is discarded, so another version of a module only
                            // replaces the old one after it is removed.
                            SimpleModule sm = new SimpleModule(tempFile.getAbsolutePath(), moduleInfo.getId(), moduleInfo.getName(), moduleInfo.getVersion().getVerboseString());
                            if (!uploadedModules.contains(sm)) {
                                uploadedModules.add(sm);
                            } else if (!uploadedModules.get(uploadedModules.indexOf(sm)).filePath.equals(sm.filePath)) {
                                // The folder is removed only once empty: it holds this event's other uploads.
                                tempFile.delete();
                                tempFolder.delete();
                            }
                        } catch (Exception e) {
                            // A failure for one file adds an error and re-renders the form, but
                            // the loop continues with the remaining uploads.
                            SelectCustomModulesStep.this.error(String.format("Could not save upload to temp folder '%s': %s",tempFile.getAbsolutePath(),e.getMessage()));
                            onError(target);
                        }
                    } else {
                        SelectCustomModulesStep.this.error("You must select a .modl file!");
                    }
                });
            }

            // The field, the list container and every feedback panel on the page are refreshed so
            // that new entries and errors appear.
            target.add(uploadField);
            target.add(uploadView);
            target.addChildren(getPage(), FeedbackPanel.class);
        }

        @Override
        protected void onError(AjaxRequestTarget target) {
            super.onError(target);

            target.add(mainForm);
            target.addChildren(getPage(), FeedbackPanel.class);
        }
    }

    /**
     * Serializable so it can stay in Wicket's page state between requests. Equality and hash use
     * id alone, so two entries of one module with different paths or versions count as the same.
     */
    public static class SimpleModule implements Serializable {

        public static final String KEY_FILEPATH = "filepath";
        public static final String KEY_MODULE_ID = "id";
        public static final String KEY_MODULE_NAME = "name";
        public static final String KEY_MODULE_VERSION = "version";

        public final String filePath;
        public final String id;
        public final String name;
        public final String version;

        public SimpleModule(String filePath, String id, String name, String version) {
            this.filePath = filePath;
            this.id = id;
            this.name = name;
            this.version = version;
        }

        /**
         * Every key must be present; a missing one makes getString throw JSONException, which
         * processPreviousSettings reports on the form.
         */
        public static SimpleModule fromJson(JSONObject json) throws JSONException {
            String filePath = json.getString(KEY_FILEPATH);
            String moduleId = json.getString(KEY_MODULE_ID);
            String moduleName = json.getString(KEY_MODULE_NAME);
            String version = json.getString(KEY_MODULE_VERSION);

            return new SimpleModule(filePath, moduleId, moduleName, version);
        }

        /**
         * Uses the same keys fromJson reads, so a round trip through the settings restores the
         * path, name and version unchanged.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put(KEY_FILEPATH,filePath);
            json.put(KEY_MODULE_ID,id);
            json.put(KEY_MODULE_NAME,name);
            json.put(KEY_MODULE_VERSION,version);

            return json;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            SimpleModule that = (SimpleModule) o;

            if (!id.equals(that.id)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
}
