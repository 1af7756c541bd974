/*
 * Wizard step where the user uploads a gateway backup file and chooses whether to restore
 * disabled. The constructor takes the settings record from the data model and builds a multipart
 * form, which stays disabled until the step is first rendered. The step's form validator checks
 * the upload, copies it into a new temporary folder and keeps the copy's path. `applyState` then
 * writes the flag and that path into the settings record.
 */
package com.garvozo.eam.gateway.tasks.impl.gatewayrestore;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.form.validation.IFormValidator;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

public class RestoreBackupStep extends WizardStep {
    private RestoreBackupSettingsRecord settings;
    private boolean restoreDisabled;
    private String fileSelect;
    private Form uploadForm;

    public RestoreBackupStep(IModel dataModel) {
        super("", null, dataModel);
        List<? extends PersistentRecord> items = (List<? extends PersistentRecord>)dataModel.getObject();
        // Precondition: the data model's list must hold a `RestoreBackupSettingsRecord` at index
        // 1.
        settings = (RestoreBackupSettingsRecord) items.get(1);

        uploadForm = new Form("form");
        uploadForm.setMultiPart(true);
        uploadForm.setEnabled(false);
        add(uploadForm);

        // The validator is attached to the step and declares no dependent components. It finds the
        // upload field by its id inside `uploadForm`.
        add(new IFormValidator() {
            @Override
            public FormComponent<?>[] getDependentFormComponents() {
                return new FormComponent[0];
            }

            @Override
            public void validate(Form<?> form) {
                FileUploadField uploadField = (FileUploadField) uploadForm.get("uploadField");
                FileUpload upload = uploadField.getFileUpload();
                if (upload == null) {

                    error("You must select a .gwbk file!");
                }
                else if (!upload.getClientFileName().endsWith(".gwbk")) {

                    error("You must select a .gwbk file!");
                }
                else {
                    File tempFolder = EAMHelper.newEAMTempFolder();
                    // Only the folder's existence is checked. If it is missing, an error is raised
                    // and nothing is written.
                    boolean success = tempFolder.exists();
                    if (!success) {
                        error(String.format("Could not create temp folder, path was '%s'", tempFolder.getAbsolutePath()));
                    }
                    else {
                        // `getName` strips any client-side path, so "C:\dir\a.gwbk" is saved as
                        // "a.gwbk" inside the temporary folder.
                        File tempFile = new File(tempFolder, FilenameUtils.getName(upload.getClientFileName()));
                        try {
                            upload.writeTo(tempFile);
                            fileSelect = tempFile.getAbsolutePath();
                        } catch (Exception ex1) {
                            error(String.format("Could not save upload to temp folder '%s': %s", tempFile.getAbsolutePath(), ex1.getMessage()));
                        }
                    }
                }
            }
        });

        // The checkbox is bound to this step's `restoreDisabled` field through a property model.
        CheckBox restoreDisabledChk = new CheckBox("restoreDisabled", new PropertyModel(this,"restoreDisabled"));
        uploadForm.add(restoreDisabledChk);

        FileUploadField uploadField = new FileUploadField("uploadField");
        uploadForm.add(uploadField);
    }

    @Override
    public void applyState() {
        // `fileSelect` is only set after a successful upload, so without one the mandatory path is
        // written as null.
        settings.setRestoreDisabled(restoreDisabled);
        settings.setGwbkPath(fileSelect);
    }

    @Override
    protected void onBeforeRender() {
        super.onBeforeRender();
        // The form is enabled here, undoing the disabled state set in the constructor.
        uploadForm.setEnabled(true);

    }
}
