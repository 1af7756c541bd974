/*
 * Wicket panel holding the input fields for the controller settings: a datasource choice, archive
 * location and path, low-disk threshold and backup retention limits. Every field binds through a
 * PropertyModel to one ControllerSetupItem held in a plain Model, so edits land directly in that
 * object and getSetupItem hands it back to the caller. Changing the archive location re-renders
 * the path field over AJAX and enables it only for Manual. A validator checks that an existing
 * path is a writable folder.
 */
package com.garvozo.eam.gateway.module.controller.web;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.ControllerSettingsRecord;
import com.garvozo.eam.gateway.module.controller.ControllerSetupItem;
import com.garvozo.eam.gateway.module.setup.SetupItem;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.form.AjaxFormComponentUpdatingBehavior;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidationError;
import org.apache.wicket.validation.IValidator;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SQueryMode;

public class ControllerSettingsPanel extends Panel {
    private Model<ControllerSetupItem> setupModel;
    private TextField<String> archivePathFld;
    private TextField<Integer> lowDiskSpaceFld;
    private TextField<Integer> maxRetainedBackupCount;
    private TextField<Integer> maxRetainedBackupAge;
    private DropDownChoice<ControllerSettingsRecord.ArchiveLocation> archiveLocation;
    private DropDownChoice<ControllerSetupItem.DataSourceSelection> dbSelection;
    private DropDownChoice<ControllerSettingsRecord.PurgeTimeUnit> maxRetainedBackupTimeUnit;

    /**
     * Wraps the given item as-is, so the caller and this panel share one instance.
     */
    public ControllerSettingsPanel(String id, ControllerSetupItem controllerSetup) {
        super(id);

        setupModel = new Model<>(controllerSetup);
        addFields();
    }

    /**
     * Takes the controller part of the wider SetupItem once, at construction. If the object in
     * dataModel is replaced later, this panel does not see the change.
     */
    public ControllerSettingsPanel(String id, IModel<SetupItem> dataModel) {
        super(id);
        setupModel = new Model<>(dataModel.getObject().getControllerSetup());
        addFields();
    }

    /**
     * Add form fields.
     */
    private void addFields() {
        // Rebuilt on each load, so newly added datasources appear on the next request. The list
        // starts with NO_DATASOURCE, then has one entry per DatasourceRecord. Three datasources
        // give four choices, which is why the capacity is size + 1.
        LoadableDetachableModel<List<ControllerSetupItem.DataSourceSelection>> datasources = new LoadableDetachableModel<List<ControllerSetupItem.DataSourceSelection>>() {
            @Override
            protected List<ControllerSetupItem.DataSourceSelection> load() {
                List<DatasourceRecord> records = EAMGatewayHook.getInstance().getContext().getPersistenceInterface().query(new SQuery<>(DatasourceRecord.META, SQueryMode.SREAD_ONLY));

                List<ControllerSetupItem.DataSourceSelection> selections = new ArrayList<>(records.size() + 1);
                selections.add(ControllerSetupItem.NO_DATASOURCE);
                records.forEach(record -> selections.add(new ControllerSetupItem.DataSourceSelection(record.getId(), record.getName())));

                return selections;
            }
        };

        // Not required. The renderer's id value decides which choice shows as selected for the
        // stored datasource.
        dbSelection = new DropDownChoice<>("dbSelection", new PropertyModel<>(setupModel, "datasource"), datasources, new DatasourceRenderer());
        dbSelection.setRequired(false);
        add(dbSelection);

        archiveLocation = new DropDownChoice<>("archiveLocation", new PropertyModel<>(setupModel, "archiveLocation"), Arrays.asList(ControllerSettingsRecord.ArchiveLocation.values()));
        archiveLocation.add(new AjaxFormComponentUpdatingBehavior("change") {
            @Override
            protected void onUpdate(AjaxRequestTarget target) {
                // The behavior has already written the new location into setupModel when onUpdate
                // runs. The field is re-rendered, which needs the markup id enabled on it below.
                archivePathFld.setEnabled(setupModel.getObject().getArchiveLocation() == ControllerSettingsRecord.ArchiveLocation.Manual);
                target.add(archivePathFld);
            }
        });
        add(archiveLocation);

        // Required and validated only while enabled. Wicket skips input processing for disabled
        // fields, so with a location other than Manual the stored path is left untouched.
        archivePathFld = new TextField<>("archivePath", new PropertyModel<>(setupModel, "archivePath"));
        archivePathFld.setRequired(true);
        archivePathFld.setOutputMarkupId(true);
        archivePathFld.add(new FilePathValidator());
        // The initial state matches the loaded location, so on first render the field is enabled
        // only for Manual.
        archivePathFld.setEnabled(setupModel.getObject().getArchiveLocation() == ControllerSettingsRecord.ArchiveLocation.Manual);
        add(archivePathFld);

        // This field and the two retention fields below are required, so an empty value is
        // rejected rather than stored.
        lowDiskSpaceFld = new TextField<>("lowDiskSpaceMB", new PropertyModel<>(setupModel, "lowDiskThresholdMB"));
        lowDiskSpaceFld.setRequired(true);
        add(lowDiskSpaceFld);

        maxRetainedBackupCount = new TextField<>("maxRetainedBackupCount", new PropertyModel<>(setupModel, "maxRetainedBackupCount"));
        maxRetainedBackupCount.setRequired(true);
        add(maxRetainedBackupCount);

        maxRetainedBackupAge = new TextField<>("maxRetainedBackupAge", new PropertyModel<>(setupModel, "maxRetainedBackupAge"));
        maxRetainedBackupAge.setRequired(true);
        add(maxRetainedBackupAge);

        // The choices are every PurgeTimeUnit constant, in declaration order; this field is not
        // marked required.
        maxRetainedBackupTimeUnit = new DropDownChoice<>("maxRetainedBackupTimeUnit", new PropertyModel<>(setupModel, "maxRetainedBackupTimeUnit"), Arrays.asList(ControllerSettingsRecord.PurgeTimeUnit.values()));
        add(maxRetainedBackupTimeUnit);
    }

    /**
     * Returns the same instance the fields write into, so after a submit it holds the submitted
     * values.
     */
    public ControllerSetupItem getSetupItem() {
		return setupModel.getObject();
	}

	/**
	 * Shows the datasource name and uses its id as the option value, so two selections with the
	 * same id count as the same choice.
	 */
	private class DatasourceRenderer implements IChoiceRenderer<ControllerSetupItem.DataSourceSelection> {
        @Override
        public Object getDisplayValue(ControllerSetupItem.DataSourceSelection selection) {
            return selection.getName();
        }

        @Override
        public String getIdValue(ControllerSetupItem.DataSourceSelection selection, int i) {
            return String.valueOf(selection.getId());
        }
    }

    /**
     * Only an existing path is checked. A file rather than a folder, or a folder without write
     * access, adds an error; a path that does not exist yet passes.
     */
    private static class FilePathValidator implements IValidator<String> {
        @Override
        public void validate(IValidatable<String> filePathCheck) {
            String path = filePathCheck.getValue();
            File file = new File(path);

            if (file.exists()) {
                if (file.isDirectory()) {
                    if (!file.canWrite()) {
                        // The intersection cast makes the lambda serializable, which Wicket needs
                        // because it serializes page state. The lambda ignores its argument and
                        // returns the localized message.
                        filePathCheck.error((IValidationError & Serializable) iValidationError ->
                                BundleUtil.get().getString("eam.ControllerSettingsPanel.ArchivePath.Error.NotWritable"));
                    }
                } else {
                    filePathCheck.error((IValidationError & Serializable) iValidationError ->
                            BundleUtil.get().getString("eam.ControllerSettingsPanel.ArchivePath.Error.NotFolder"));
                }
            }
        }
    }
}
