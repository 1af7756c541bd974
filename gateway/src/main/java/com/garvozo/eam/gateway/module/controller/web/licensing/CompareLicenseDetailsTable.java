/*
 * Shows one module's version and restrictions from a license-details model. When these differ from
 * an agent's local license, the agent's version and restrictions appear beside them. The version
 * and restriction mismatch flags are computed once in the constructor and only decide the
 * visibility of the installed section. A local version of Integer.MAX_VALUE marks an edge license,
 * which shows the local restrictions in the module section and skips the comparison. With no local
 * license, the local defaults stay in place and nothing is flagged.
 */
package com.garvozo.eam.gateway.module.controller.web.licensing;

import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.LicenseRestriction;
import com.garvozo.ignition.gateway.web.models.AlteringModel;

import java.util.Collections;
import java.util.List;

import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.CompoundPropertyModel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class CompareLicenseDetailsTable extends Panel {

    private static final String MODULE_NAME_LABEL = "header";
    private static final String MODULE_VERSION_LABEL = "version";

    private static final String MODULE_RESTRICTIONS_ROW = "licenseDetails";
    private static final String MODULE_RESTRICTION_NAME_LABEL = "restrictionName";
    private static final String MODULE_RESTRICTION_VALUE_LABEL = "restrictionValue";

    private static final String INSTALLED_VERSION_LABEL = "installedVersion";

    private static final String INSTALLED_RESTRICTION_ROW = "installedLicenseDetails";
    private static final String INSTALLED_RESTRICTION_NAME_LABEL = "installedRestrictionName";
    private static final String INSTALLED_RESTRICTION_VALUE_LABEL = "installedRestrictionValue";

    /**
     * These defaults remain when agentLocalLicense is null; both mismatch flags then stay false,
     * so the installed section is hidden.
     */
    private IModel<Integer> agentLocalVersion = Model.of(0);
    private List<LicenseRestriction> agentLocalRestrictions = Collections.emptyList();
    private boolean isEdgeLicense = false;

    public CompareLicenseDetailsTable(String id, IModel<? extends LicenseDetails> licenseKeyModel, IModel<String> title, LicenseDetails agentLocalLicense) {
        // The CompoundPropertyModel lets the "version" and "restrictions" property models below
        // read straight from the license details object.
        super(id, CompoundPropertyModel.of(licenseKeyModel));
        boolean versionMismatch = false;
        boolean restrictionMismatch = false;
        IModel<Integer> licenseKeyVersionModel = new PropertyModel<>(getDefaultModel(), "version");
        Integer version = licenseKeyVersionModel.getObject();
        // get the license key's version and restrictions for comparison against the agent's license
        IModel<List<LicenseRestriction>> licenseKeyRestrictionsModel = new PropertyModel<>(getDefaultModel(), "restrictions");
        if(agentLocalLicense != null) {
            agentLocalVersion = Model.of(agentLocalLicense.getVersion());
            agentLocalRestrictions = agentLocalLicense.getLicenseDetails();
            // For an edge license both mismatch flags stay false, so the installed version and
            // restrictions are never shown.
            if (agentLocalLicense.getVersion() == Integer.MAX_VALUE) {
                isEdgeLicense = true;
            } else {
                // Example: key version 3 against local version 4 is a mismatch, and so is a key
                // with no version at all.
                versionMismatch =
                        (version == null) || (version.intValue() != agentLocalLicense.getVersion());
                // List equals compares the elements pairwise in order, so the same restrictions in
                // a different order count as a mismatch.
                restrictionMismatch = licenseKeyRestrictionsModel.getObject() == null ||
                        !licenseKeyRestrictionsModel.getObject().equals(agentLocalRestrictions);
            }
        }
        // The title is read once here, so later changes to the title model do not update the
        // label.
        Label moduleNameLabel = new Label(MODULE_NAME_LABEL, new Model(title.getObject()));
        Label moduleVersionLabel = new Label(MODULE_VERSION_LABEL, new AlteringModel<Integer, String>(licenseKeyVersionModel) {
            @Override
            protected String alter(Integer modelObject) {
                // Example: a key version of 8 renders as "v&nbsp;8" followed by a small grey
                // ".x.x".
                if(isEdgeLicense){
                    return "Edge version";
                } else {
                    if (modelObject == null) {
                        return "Not found in account license";
                    }
                    return "v&nbsp;" + modelObject + "<span style=\"color:#777;font-size:x-small;\">.x.x</span>";
                }
            }
        });
        // The alter method returns markup (&nbsp; and span tags), so escaping is turned off; any
        // text added here must be escaped by hand.
        moduleVersionLabel.setEscapeModelStrings(false);

        ListView<LicenseRestriction> moduleRestrictionsRow;
        // For an edge license the module section lists the agent's local restrictions instead of
        // the key's restrictions.
        if(isEdgeLicense){
            moduleRestrictionsRow = new ListView<LicenseRestriction>(MODULE_RESTRICTIONS_ROW, agentLocalRestrictions) {
                @Override
                protected void populateItem(ListItem<LicenseRestriction> item) {
                    LicenseRestriction restriction = item.getModelObject();
                    item.add(new Label(MODULE_RESTRICTION_NAME_LABEL, restriction.getRestrictionName()));
                    item.add(new Label(MODULE_RESTRICTION_VALUE_LABEL, restriction.getRestrictionValue()));
                }
            };
        } else {
            // The restriction list is taken from the model now, so the rows reflect the key at
            // construction time.
            moduleRestrictionsRow = new ListView<LicenseRestriction>(MODULE_RESTRICTIONS_ROW, licenseKeyRestrictionsModel.getObject()) {
                @Override
                protected void populateItem(ListItem<LicenseRestriction> item) {
                    LicenseRestriction restriction = item.getModelObject();
                    item.add(new Label(MODULE_RESTRICTION_NAME_LABEL, restriction.getRestrictionName()));
                    item.add(new Label(MODULE_RESTRICTION_VALUE_LABEL, restriction.getRestrictionValue()));
                }
            };
        }

        // a version of -1 means the module wasn't found in the agent license
        Label installedVersionLabel = new Label(INSTALLED_VERSION_LABEL, new AlteringModel<Integer, String>(agentLocalVersion) {
            @Override
            protected String alter(Integer modelObject) {
                // Example: local version 7 renders as "v&nbsp;7" with a small ".x.x"; the default
                // of 0 would render "v&nbsp;0", but it stays hidden.
                return (modelObject == -1) ? "Not found in agent license" :
                        "v&nbsp;" + modelObject + "<span style=\"font-size:x-small;\">.x.x</span>";
            }
        });
        // Shown only when the version or the restrictions differ from the license key's.
        installedVersionLabel.setVisible(versionMismatch || restrictionMismatch);
        installedVersionLabel.setEscapeModelStrings(false);

        // if installed module doesn't match current account license
        // then we should overlay missing/mismatched items on top of this section
        ListView<LicenseRestriction> installedRestrictionsRow = new ListView<LicenseRestriction>(INSTALLED_RESTRICTION_ROW, agentLocalRestrictions) {
            @Override
            protected void populateItem(ListItem<LicenseRestriction> item) {
                LicenseRestriction restriction = item.getModelObject();
                item.add(new Label(INSTALLED_RESTRICTION_NAME_LABEL, restriction.getRestrictionName()));
                item.add(new Label(INSTALLED_RESTRICTION_VALUE_LABEL, restriction.getRestrictionValue()));
            }
        };
        // Uses the same condition as the installed version label, so the installed version and its
        // restrictions appear or hide together.
        installedRestrictionsRow.setVisible(versionMismatch || restrictionMismatch);

        add(moduleNameLabel);
        add(moduleVersionLabel);
        add(moduleRestrictionsRow);
        add(installedVersionLabel);
        add(installedRestrictionsRow);
    }

}
