/*
 * Lets the user pick .modl files for an install task, either by uploading them into a fresh EAM
 * temp folder or through the archive panel, shows them in a removable list, and then records them
 * in the settings record. Every part shares the selectedModules list: upload handling and the
 * archive panel add to it, the remove links take from it, the validators check it, and applyState
 * reads it. applyState writes each path and its name/version JSON, clears the settings maps, then
 * opens each file as a zip. From each zip it records whether the module is unsigned, its license
 * text with a CRC32 and its certificate chain.
 */
package com.garvozo.eam.gateway.tasks.impl.installmodules;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.controller.util.ArchivedFile;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.metro.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormSubmitBehavior;
import org.apache.wicket.ajax.markup.html.AjaxLink;
import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.FormComponent;
import org.apache.wicket.markup.html.form.upload.FileUpload;
import org.apache.wicket.markup.html.form.upload.FileUploadField;
import org.apache.wicket.markup.html.form.validation.IFormValidator;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Step 1 panel which displays the files which are being uploaded via the Uploads field
 */
public class InstallModulesStep extends WizardStep {

    /**
     * Taken from the wizard's record list. applyState fills it, and the task type reads its
     * license, certificate and unsigned maps to decide whether the confirm step is shown.
     */
    InstallModulesSettingsRecord settings;
    /**
     * Each entry holds the path that applyState saves and that the remove link deletes.
     */
    List<SimpleArchivedFile> selectedModules = new ArrayList<>();
    WebMarkupContainer uploadsContainer;
    WebMarkupContainer newFileContainer;
    Form form;
    ArchivedModuleDisplay archivedModules;


    public InstallModulesStep(IModel dataModel) {
        super("", null, dataModel);
        List<? extends PersistentRecord> items = (List<? extends PersistentRecord>) dataModel.getObject();
        // Expects the data model to hold at least two records, with the settings record second; a
        // shorter list throws here.
        settings = (InstallModulesSettingsRecord) items.get(1);
        uploadsContainer = new WebMarkupContainer("uploadsContainer");

        // An output markup id lets the AJAX handlers re-render this container through target.add.
        uploadsContainer.setOutputMarkupId(true);
        add(uploadsContainer);

        // PropertyModel reads the selectedModules field by name on each render, so additions and
        // removals show on the next refresh.
        ListView<SimpleArchivedFile> uploadsView = new ListView("uploadsView", new PropertyModel(this, "selectedModules")) {
            @Override
            protected void populateItem(ListItem listItem) {
                SimpleArchivedFile theFile = (SimpleArchivedFile) listItem.getDefaultModelObject();
                String fileName = theFile.moduleName;
                String filePath = theFile.tempFilePath;
                // For example, name "Foo" and version "1.2.0" give the label "Foo 1.2.0". Uploaded
                // files carry an empty version, so their label is just the file name.
                if (theFile.moduleVersion != null && theFile.moduleVersion.length() > 0) {
                    fileName += " " + theFile.moduleVersion;
                }
                Label label = new Label("fileName", new Model(fileName));
                listItem.add(label);

                AjaxLink removeLink = new AjaxLink("removeFile") {
                    @Override
                    public void onClick(AjaxRequestTarget target) {
                        // For entries built from an ArchivedFile, tempFilePath is that file's own
                        // absolute path, so this deletes that file itself.
                        File theFile = new File(filePath);
                        FileUtils.deleteQuietly(theFile);

                        // remove from the list
                        SimpleArchivedFile toDelete = null;
                        // Matches on path and removes only the first match.
                        for (SimpleArchivedFile theModule : selectedModules) {
                            if (theModule.getTempFilePath().equals(filePath)) {
                                toDelete = theModule;
                                break;
                            }
                        }
                        if (toDelete != null) {
                            selectedModules.remove(toDelete);
                        }

                        // Re-rendering the container swaps between the list and the empty
                        // placeholder.
                        target.add(uploadsContainer);
                    }
                };
                listItem.add(removeLink);
            }

            @Override
            public boolean isVisible() {
                return !(selectedModules.isEmpty());
            }
        };
        uploadsContainer.add(uploadsView);

        // Shown exactly when the list view is hidden, so one of the two always renders.
        WebMarkupContainer emptyPaths = new WebMarkupContainer("emptyUploads") {
            @Override
            public boolean isVisible() {
                return selectedModules.isEmpty();
            }
        };
        uploadsContainer.add(emptyPaths);

        newFileContainer = new WebMarkupContainer("newFileContainer");
        newFileContainer.setOutputMarkupId(true);
        add(newFileContainer);

        // Components that reside in one way or another in the model archive list panel
        form = new Form("form");
        // Multipart encoding is required for the file upload field to send file content.
        form.setMultiPart(true);
        form.setOutputMarkupId(true); // allow AJAX targeting
        newFileContainer.add(form);

        final FileUploadField uploadField = new FileUploadField("uploadField");
        // Submitting on the field's change event uploads the files as soon as they are chosen,
        // with no separate button.
        uploadField.add(new AjaxFormSubmitBehavior("change") {
            @Override
            protected void onSubmit(AjaxRequestTarget target) {
                FileUploadField uploadField =  (FileUploadField) form.get("uploadField");
                List<FileUpload> uploads = uploadField.getFileUploads();
                if (uploads != null && !(uploads.isEmpty())) {
                    // Each change event gets its own new temp folder, so files uploaded in
                    // separate picks never share a folder.
                    File tempFolder = EAMHelper.newEAMTempFolder();
                    boolean success = tempFolder.exists();
                    if (!success) {    // folder does not exist
                        error(String.format("Could not create temp folder, path was '%s'", tempFolder.getAbsolutePath()));
                    }
                    uploads.forEach((upload) -> {
                        if (upload == null) {
                            error("You must select a .modl file!");
                        } else {
                            // getName drops any directory part of the client's name. For example,
                            // "C:\dl\foo.modl" becomes "foo.modl".
                            File tempFile = new File(tempFolder, FilenameUtils.getName(upload.getClientFileName()));
                            try {
                                // Compares canonical paths so a name that resolves outside the
                                // temp folder is rejected. The return ends only this upload's
                                // lambda call, so the other uploads still proceed.
                                if (!tempFolder.getCanonicalFile().equals(tempFile.getCanonicalFile().getParentFile())) {
                                    error(String.format("Invalid file name '%s'", upload.getClientFileName()));
                                    return;
                                }
                                upload.writeTo(tempFile);
                                // The module name stored is the file name, such as "foo.modl", and
                                // the version is left empty.
                                selectedModules.add(new SimpleArchivedFile(tempFile.getAbsolutePath(), tempFile.getName()));
                            } catch (IOException e) {
                                error(String.format("Could not save upload to temp folder '%s': %s", tempFile.getAbsolutePath(), e.getMessage()));
                            }
                        }
                    });
                }

                // Both containers are refreshed, so the new list entries and the upload form
                // re-render together.
                target.add(uploadsContainer);
                target.add(newFileContainer);
            }
        });

        // provide custom validation in case multiple files were uploaded
        uploadField.add((IValidator & Serializable)(IValidatable validatable) -> {
            List<FileUpload> uploads = uploadField.getFileUploads();
            uploads.forEach((theUpload) -> {
                String fileName = theUpload.getClientFileName();
                if (!fileName.endsWith(".modl")) {
                    validatable.error(new ValidationError().setMessage(String.format("File '%s' is not a .modl file!", fileName)));
                }
            });
        });

        form.add(uploadField);

        // this will make sure that we have at least one module
        add(new IFormValidator() {
            @Override
            public FormComponent<?>[] getDependentFormComponents() {
                return new FormComponent[0];
            }

            @Override
            public void validate(Form<?> form) {
                if (selectedModules.isEmpty()) {
                    error("You must specify at least one module");
                }

                // look for duplicates
                Set<String> moduleSet = new HashSet<>();
                selectedModules.forEach((theModule) -> {
                    if (moduleSet.contains(theModule.moduleName)) {
                        error("Duplicate module found: " + theModule.moduleName);
                    } else {
                        moduleSet.add(theModule.moduleName);
                    }
                });

            }
        });

        // The panel receives the same list and the uploads container, so entries it adds appear in
        // the shared selection.
        archivedModules = new ArchivedModuleDisplay("archivePanel", uploadsContainer, selectedModules);
        form.add(archivedModules);
    }

    /**
     * Implemented through the WizardStep superclass. Provides a default implementation for saving the wizard contents
     */
    @Override
    public void applyState() {
        // Paths and JSON entries are built in the same loop and order. If a JSONException occurs,
        // that module's JSON is dropped but its path is still saved.
        List<String> modulePaths = new ArrayList<>();
        JSONArray jsonArray = new JSONArray();
        for (SimpleArchivedFile theModule : selectedModules) {
            modulePaths.add(theModule.tempFilePath);

            // add JSON representation of module file
            try {
                JSONObject json = new JSONObject();
                json.put(InstallModulesTask.NAME_KEY, theModule.moduleName);
                json.put(InstallModulesTask.VERSION_KEY, theModule.moduleVersion);
                jsonArray.put(json);
            } catch (JSONException e) {
                error("Could not save resource as JSON:" + e.getMessage());
            }
        }
        settings.setModuleInfo(jsonArray);
        settings.setModulePaths(modulePaths);

        // Clearing the maps before the scan means they reflect only the current selection when the
        // user returns to this step.
        settings.clearMaps();
        // look through the modules for license or certificate info
        for (String path : modulePaths) {
            File moduleFile = new File(path);
            // A missing file is logged and skipped. Exceptions are caught per file, so one
            // unreadable zip does not stop the others from being scanned.
            if (!moduleFile.exists()) {
                LogManager.getLogger(InstallModulesStep.class).error(String.format("Module file does not appear to exist: %s", path));
                continue;
            }

            try {
                processModuleLicenseCert(moduleFile);
            } catch (Exception e) {
                LogManager.getLogger(InstallModulesStep.class).error("Could not extract module license or certificate:", e);
            }
        }
    }

    @SuppressWarnings({"UnstableApiUsage", "ConstantConditions"})
    private void processModuleLicenseCert(File tempModuleFile) throws Exception {
        // first check if it's signed
        ZipFile moduleZip = new ZipFile(tempModuleFile);
        try {
            boolean signaturePresent = false;
            // An old-style signature is a "module-signatures" entry. A new-style one needs both
            // "signatures.properties" and "certificates.p7b". The old style wins: certificates
            // stay null and no certificate entry is recorded.
            boolean oldStyleSignature = GatewayUtils.zipEntryExists(moduleZip, "module-signatures");
            boolean newStyleSignature = GatewayUtils.zipEntryExists(moduleZip, "signatures.properties") &&
                GatewayUtils.zipEntryExists(moduleZip, "certificates.p7b");
            List<X509Certificate> certificates = null;
            if (oldStyleSignature) {
                signaturePresent = true;
            } else {
                if (newStyleSignature) {
                    byte[] chainBytes = GatewayUtils.unzipFile(moduleZip, "certificates.p7b");
                    certificates = SecurityUtils.parseX509Certificates(chainBytes);
                    signaturePresent = true;
                }
            }

            // A module is recorded as unsigned only when neither signature style is present.
            ModuleInfo info = EAMHelper.extractModuleInfo(moduleZip);
            if (!signaturePresent) {
                settings.addUnsignedModule(info.getId(), info.getName());
            }

            boolean licenseAccepted = false;
            byte[] license = null;
            long licenseCrc = -1;
            String licenseText = "";
            try {
                // An IOException while unzipping is treated as no license. license stays null and
                // nothing is added to the license map.
                license = GatewayUtils.unzipFile(moduleZip, info.getLicenseFile());
                if (license != null && license.length > 0) {
                    licenseText = new String(license, StandardCharsets.UTF_8);

                    int bodyStart = StringUtils.indexOfIgnoreCase(licenseText, "<body");
                    int bodyEnd = StringUtils.indexOfIgnoreCase(licenseText, "</body>");

                    // Keeps only the HTML body. For example, "<html><body
                    // class='x'>Hi</body></html>" becomes "Hi": the text runs from the first '>'
                    // after "<body" up to "</body>". Text with no body tags is kept whole.
                    if (bodyStart != -1 && bodyEnd != -1 && bodyStart+6 < bodyEnd) {
                        int bodyOpenEnd = licenseText.indexOf('>', bodyStart);
                        if (bodyOpenEnd == -1) {
                            bodyOpenEnd = bodyStart + 5;
                        }

                        licenseText = licenseText.substring(bodyOpenEnd + 1, bodyEnd);
                    }

                    // The CRC32 is computed over the UTF-8 bytes of the trimmed text, so it
                    // identifies exactly the text that is stored. It stays -1 when the license
                    // bytes are empty.
                    CRC32 crc32 = new CRC32();
                    crc32.update(licenseText.getBytes(StandardCharsets.UTF_8));
                    licenseCrc = crc32.getValue();
                }
            } catch (IOException ignored) {
                // fine, no license
            }

            // A non-null but empty license still produces an entry, with empty text and a CRC of
            // -1.
            if (!licenseAccepted && license != null) {
                settings.addToLicenseMap(info.getId(), info.getName(), licenseText, licenseCrc);
            }

            if (!oldStyleSignature && newStyleSignature) {

                byte[] thumbprint = null;
                boolean unseenCert = true;
                if (certificates != null && !certificates.isEmpty()) {
                    try {
                        // Only the first certificate in the chain is thumbprinted. If that fails,
                        // thumbprint stays null but the certificate entry is still recorded.
                        thumbprint = SecurityUtils.getCertificateThumbprintBytes(certificates.get(0));
                    } catch (Exception ignored) {
                    }

                }

                if (unseenCert && certificates != null) {
                    String thumbprintStr = SecurityUtils.getCertificateThumbprint(certificates.get(0));
                    settings.addToCertMap(info.getId(), info.getName(), thumbprint, thumbprintStr, certificates);
                }
            }
        } finally {
            IOUtils.closeQuietly(moduleZip);
        }
    }

    /**
     * Serializable so the entries can be kept in Wicket page state along with the step.
     */
    public static class SimpleArchivedFile implements Serializable {
        private String originalFilePath;

        private String tempFilePath;

        final public String moduleName;

        final public String moduleVersion;

        public SimpleArchivedFile(ArchivedFile theFile) {
            // Both paths start as the archived file's absolute path, so removing the entry deletes
            // that path.
            originalFilePath = theFile.getTheFile().getAbsolutePath();
            tempFilePath = theFile.getTheFile().getAbsolutePath();
            // Uses an empty string when the archived file has no simple name or version, so the
            // label check in the list view treats it as absent.
            this.moduleName = theFile.getSimpleName().orElse("");
            if (theFile.getVersion().isPresent()) {
                this.moduleVersion = theFile.getVersion().get().toParseableString();
            } else {
                this.moduleVersion = "";
            }
        }

        /**
         * Constructor for an uploaded module file
         * @param tempFilePath the path to the temporary file
         * @param moduleName the name of the module
         */
        public SimpleArchivedFile(String tempFilePath, String moduleName) {
            // originalFilePath stays null for uploaded files; only the archive constructor sets
            // it.
            this.tempFilePath = tempFilePath;
            this.moduleName = moduleName;
            this.moduleVersion = "";
        }

        public String getOriginalFilePath() {
            return originalFilePath;
        }

        public String getTempFilePath() {
            return tempFilePath;
        }

        public void setTempFilePath(String tempFilePath) {
            this.tempFilePath = tempFilePath;
        }
    }
}
