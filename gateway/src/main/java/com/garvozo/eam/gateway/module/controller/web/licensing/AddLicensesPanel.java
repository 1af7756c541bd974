/*
 * Collects comma-separated license keys from a text area, validates them, and saves each one as a
 * new license record. Wicket binds the text to licenseStr through a property model. The validator
 * strips dashes and uppercases each entry before matching it against LicenseRecord.CDKEY_pattern.
 * On submit each key is trimmed and uppercased, given a dash when it has none, saved, and
 * announced to peers. The config page then returns to the license management panel.
 */
package com.garvozo.eam.gateway.module.controller.web.licensing;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.form.Button;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.TextArea;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;

import simpleorm.dataset.SQuery;
import simpleorm.dataset.SQueryMode;

public class AddLicensesPanel extends ConfigPanel {

    private IConfigPage configPage;
    private LicenseManagementPage parentPage;
    /**
     * Bound by name through the TextArea's PropertyModel; Wicket sets it before onSubmit runs.
     */
    private String licenseStr;

    public AddLicensesPanel(final IConfigPage configPage, final LicenseManagementPage parentPage) {
        // the ConfigPanel requires the title to match the 'menuPath' component of LicenseManagementPage
        super("eam.AddLicensesPanel.title");

        this.configPage = configPage;
        this.parentPage = parentPage;

        // Initialize form
        final Form form = new Form("form") {
            // Runs only after the required check and the validator below have passed.
            public void onSubmit() {
                GatewayContext ctx = EAMGatewayHook.getInstance().getContext();
                PersistenceInterface pi = ctx.getPersistenceInterface();

                String[] licenses = licenseStr.split(",");

                for (String license : licenses) {
                    // Example: " abc123 " becomes "ABC123" here and "ABC-123" after the dash step
                    // below.
                    license = license.trim().toUpperCase();

                    // in-case there is no delimeter we can execute this which should not alter an existing delimeter
                    if(!license.contains("-")) {
                        // Keeps only the first six characters around the new dash: "ABCDEFG"
                        // becomes "ABC-DEF".
                        license = license.substring(0, 3) + "-" + license.substring(3, 6);
                    }

                    LicenseRecord record = pi.createNew(LicenseRecord.META);
                    record.setLicenseKey(license);

                    // Each key is saved in its own call, so records saved before a later failure
                    // remain stored.
                    pi.save(record);
                    // A failed notification is logged, and the loop continues with the next key.
                    try {
                        // notify peers of changes
                        pi.notifyRecordAdded(record);
                    } catch (Exception e) {
                        // Logging, this shouldn't happen, but just in case.
                        LogUtil.getLogger("EAM.web.AddLicensePanel").error("Unable to notify persistence interface of new license details", e);
                    }
                }

                // Return back to the LicenseManagementPage panel after adding licenses
                configPage.setConfigPanel(parentPage);
            }
        };

        add(form);

        // Create 'Licenses' field (comma-separated license keys)
        TextArea<String> licensesFld = new TextArea<>("licenses", new PropertyModel<String>(this, "licenseStr"));
        // Required, so an empty field is rejected by Wicket's required check before the custom
        // validator runs.
        licensesFld.setRequired(true);
        licensesFld.add(new IValidator<String>() {
            @Override
            public void validate(IValidatable<String> validatable) {
                String[] licenses = validatable.getValue().split(",");
                if(licenses.length == 0) {
                    form.error(new LenientResourceModel("eam.AddLicensesPanel.validation.nolicenses").getObject());
                } else {
                    // Pattern match the text in the field, and give the user feedback if we find any malformed entries
                    GatewayContext ctx = EAMGatewayHook.getInstance().getContext();
                    PersistenceInterface pi = ctx.getPersistenceInterface();

                    // collect all previous licenses
                    List<LicenseRecord> existingRecords = pi.query(new SQuery<>(LicenseRecord.META, SQueryMode.SREAD_ONLY));
                    // Stored keys are normalized the same way as the input: dashes removed and
                    // uppercased.
                    List<String> existingLicenses = existingRecords.stream()
                            .map(licenseRecord -> licenseRecord.getLicenseKey().replace("-", "").toUpperCase())
                            .collect(Collectors.toList());

                    for(String license : licenses) {
                        license = license.trim();
                        // Example: " abc-123 " is reduced to "ABC123" before the pattern check.
                        license = license.replace("-", "").toUpperCase();
                        Matcher matcher = LicenseRecord.CDKEY_pattern.matcher(license);
                        if(!matcher.find()) {
                            // Reports the first bad entry in its normalized form; the return stops
                            // checking, so at most one invalid-key message is shown.
                            form.error(String.format(new LenientResourceModel("eam.AddLicensesPanel.validation.invalid").getObject(), license));
                            return;
                        }
                    }
                }
            }
        });

        form.add(licensesFld);

        Button submitBtn = new Button("submit");

        // add button to form
        form.add(submitBtn);
    }

    /**
     * Keeps this panel under the same menu entry as the license management page.
     */
    @Override
    public Pair<String, String> getMenuLocation() {
        return LicenseManagementPage.MENU_LOCATION;
    }
}
