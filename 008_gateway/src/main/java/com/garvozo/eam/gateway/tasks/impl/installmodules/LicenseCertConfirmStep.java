/*
 * Builds a Wicket wizard step where the user confirms module licenses, signing certificates and
 * unsigned modules before installing. The constructor reads the settings record from the wizard's
 * data model. It then adds the license list, the certificate list and the unsigned-module warning,
 * followed by three checkboxes bound to the agreed flags. Each section and checkbox hides itself
 * when its part of the settings is empty, and the lists reload from the settings through
 * detachable models. Each certificate entry rates its chain's first certificate as SELF_CERT or
 * TRUSTED and flags chain members outside their validity period before handing everything to a
 * certificate panel.
 */
package com.garvozo.eam.gateway.tasks.impl.installmodules;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.tasks.impl.installmodules.InstallModulesSettingsRecord.ModuleCert;
import com.garvozo.eam.gateway.tasks.impl.installmodules.InstallModulesSettingsRecord.ModuleLicense;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.io.Serializable;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.extensions.wizard.WizardStep;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.request.resource.PackageResourceReference;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;

/**
 * Wizard step that lists module licenses and shows the certificate chain for the signing entity, if any.
 */
public class LicenseCertConfirmStep extends WizardStep {

    /**
     * Trust levels passed to EAMViewCertPanel; populateItem starts at NO_CERT and always ends with
     * SELF_CERT or TRUSTED.
     */
    private static final int NO_CERT = 0;
    private static final int SELF_CERT = 1;
    private static final int TRUSTED = 2;
    private static final int IA_CERT = 3;

    InstallModulesSettingsRecord settings;

    PackageResourceReference warnResource;

    /**
     * Checkbox backing fields reached by PropertyModel through their names as strings, so renaming
     * a field breaks the matching checkbox binding.
     */
    private boolean agreedLicenses = false;
    private boolean agreedCert = false;
    private boolean agreedUnsigned = false;

    public LicenseCertConfirmStep(IModel dataModel) {
        // The empty string and null are passed as this step's title and summary.
        super("", null, dataModel);

        @SuppressWarnings("unchecked")
        List<? extends PersistentRecord> items = (List<? extends PersistentRecord>) dataModel.getObject();
        // The data model must be a list whose second element is an InstallModulesSettingsRecord; a
        // shorter list or another type there throws here.
        settings = (InstallModulesSettingsRecord) items.get(1);

        // Assigned before addUnsignedWarning runs, because that method builds its Image from this
        // reference.
        warnResource = new PackageResourceReference(EAMHelper.class, "sign_warning_32.png");

        addLicenses();
        addCerts();
        addUnsignedWarning();

        CheckBox acceptLicenses = new CheckBox("acceptLicenseCheckbox", new PropertyModel(this, "agreedLicenses")) {

            @Override
            public boolean isVisible() {

                return !settings.getLicenseMap().isEmpty();
            }
        };

        // Fails validation only when the box is unchecked and at least one license is listed.
        acceptLicenses.add((IValidator & Serializable) (IValidatable validatable) -> {
            final boolean confirmedLicenses = (boolean) validatable.getValue();
            if (!confirmedLicenses && !settings.getLicenseMap().isEmpty()) {
                error(BundleUtil.i18n("eam.tasks.installmodule.acceptLicenses.validateError"));
            }
        });

        add(acceptLicenses);

        CheckBox acceptCert = new CheckBox("acceptCert", new PropertyModel(this, "agreedCert")) {

            @Override
            public boolean isVisible() {

                return !settings.getCertMap().isEmpty();
            }
        };
        // Fails validation on any unchecked value; unlike the other two validators it does not
        // check whether the certificate map is empty.
        acceptCert.add((IValidator & Serializable) (IValidatable validatable) -> {
            final boolean confirmedCert = (boolean) validatable.getValue();
            if (!confirmedCert) {
                error(BundleUtil.i18n("eam.tasks.installmodule.acceptCert.validateError"));
            }
        });
        add(acceptCert);

        CheckBox acceptUnsigned = new CheckBox("acceptUnsignedCert", new PropertyModel(this, "agreedUnsigned")) {
            @Override
            public boolean isVisible() {
                return !settings.getUnsignedModules().isEmpty();
            }
        };
        acceptUnsigned.add((IValidator & Serializable) (IValidatable validatable) -> {
            final boolean confirmedUnsigned = (boolean) validatable.getValue();
            if (!confirmedUnsigned && !settings.getUnsignedModules().isEmpty()) {
                error(BundleUtil.i18n("eam.tasks.installmodule.acceptUnsignedCert.validateError"));
            }
        });
        add(acceptUnsigned);
    }

    private void addLicenses() {
        WebMarkupContainer licenseTitle = new WebMarkupContainer("licenseTitleContainer") {

            @Override
            public boolean isVisible() {
                return !settings.getLicenseMap().isEmpty();
            }
        };

        add(licenseTitle);

        LoadableDetachableModel<List<ModuleLicense>> licenseModel = new LoadableDetachableModel<List<ModuleLicense>>() {

            @Override
            protected List<ModuleLicense> load() {

                // Copies the map's values into a new list on each load, in the map's iteration
                // order.
                return settings.getLicenseMap().values().stream().collect(Collectors.toList());
            }
        };

        ListView<ModuleLicense> licenseView = new ListView<ModuleLicense>("licenseView", licenseModel) {

            @Override
            protected void populateItem(ListItem<ModuleLicense> item) {
                ModuleLicense license = (ModuleLicense) item.getDefaultModelObject();
                String moduleList = generateModuleList(license.moduleMap.values());

                final Label moduleListLbl = new Label("licenseModuleList", moduleList);
                item.add(moduleListLbl);

                // Escaping is turned off so any markup in the license text renders as HTML rather
                // than as literal tags.
                final Component licenseText = new Label("licenseText", Model.of(license.licenseText)).setEscapeModelStrings(false);
                item.add(licenseText);
            }
        };

        add(licenseView);
    }

    private void addCerts() {
        final WebMarkupContainer certTitleContainer = new WebMarkupContainer("certTitleContainer") {

            @Override
            public boolean isVisible() {
                // The certificate header shows when either signed certificates or unsigned modules
                // exist, so it also heads the unsigned warning.
                if (settings.getCertMap().isEmpty() && settings.getUnsignedModules().isEmpty()) return false;

                return true;
            }
        };

        add(certTitleContainer);

        LoadableDetachableModel<List<ModuleCert>> certModel = new LoadableDetachableModel<List<ModuleCert>>() {

            @Override
            protected List<ModuleCert> load() {

                return settings.getCertMap().values().stream().collect(Collectors.toList());
            }
        };

        ListView<ModuleCert> certView = new ListView<ModuleCert>("certView", certModel) {

            @Override
            protected void populateItem(ListItem item) {
                ModuleCert certObj = (ModuleCert) item.getDefaultModelObject();
                int trustLevel = NO_CERT;
                boolean invalidDate = false;
                List<X509Certificate> chain = certObj.chain;

                StringBuilder certInfoString = new StringBuilder();
                StringBuilder bannerText = new StringBuilder();

                String moduleList = generateModuleList(certObj.moduleMap.values());

                final Label moduleListLbl = new Label("certModuleList", moduleList);
                item.add(moduleListLbl);

                // Index 0 is taken as the signing certificate; its validity dates are used in
                // every expiry message below.
                X509Certificate subjectCertificate = chain.get(0);
                Date validDate = subjectCertificate.getNotBefore();
                Date expireDate = subjectCertificate.getNotAfter();

                X500Principal issuer = subjectCertificate.getIssuerX500Principal();
                final String subjectName = GatewayUtils.getCertCommonName(subjectCertificate, false);
                // The two names are compared case-insensitively; a missing or blank issuer, or
                // equal names, counts as self-signed.
                final String issuerName = GatewayUtils.getCertCommonName(subjectCertificate, true);
                //if the subject and the issuer are identical, it is self-signed
                if (issuer == null || StringUtils.isBlank(issuer.getName()) || StringUtils.equalsIgnoreCase(subjectName, issuerName)) {
                    bannerText.append(BundleUtil.i18n("Config.Modules.Cert.Untrusted.Warn"));
                    certInfoString.append(BundleUtil.i18n("Config.Modules.Cert.Untrusted"));
                    trustLevel = SELF_CERT;

                } else {
                    // Any exception from chain validation, not only certificate errors, drops the
                    // entry to the untrusted text and SELF_CERT.
                    try {
                        EAMHelper.validateSigningCertificates(chain);
                        bannerText.append(BundleUtil.i18n("Config.Modules.Cert.Trusted.Warn"));
                        certInfoString.append(BundleUtil.i18n("Config.Modules.Cert.Trusted"));
                        trustLevel = TRUSTED;
                    } catch (Exception e) {
                        bannerText.append(BundleUtil.i18n("Config.Modules.Cert.Untrusted.Warn"));
                        certInfoString.append(BundleUtil.i18n("Config.Modules.Cert.Untrusted"));
                        trustLevel = SELF_CERT;

                    }
                }

                // Each certificate is checked against the current time, and each failing one
                // appends its own notice. Two expired certificates give two notices, both quoting
                // the first certificate's dates.
                for (X509Certificate cert : chain) {
                    try {
                        cert.checkValidity();
                    } catch (CertificateExpiredException | CertificateNotYetValidException e) {
                        DateFormat format = SimpleDateFormat.getDateTimeInstance();
                        certInfoString.append("\n\n").append(BundleUtil.i18n("Config.Modules.Cert.Expired", new Object[]{format.format(validDate), format.format(expireDate)}));
                        bannerText.append("\n").append(BundleUtil.i18n("Config.Modules.Cert.Expired.Warn"));
                        invalidDate = true;
                    }
                }


                // The panel receives the full chain along with the computed subject name, trust
                // level and date flag.
                EAMViewCertPanel panel = new EAMViewCertPanel("theCert", chain,
                        subjectName,
                        trustLevel, invalidDate);

                item.add(panel);
            }
        };

        add(certView);
    }

    private void addUnsignedWarning() {
        WebMarkupContainer unsignedView = new WebMarkupContainer("unsignedView") {
            @Override
            public boolean isVisible() {
                return !settings.getUnsignedModules().isEmpty();
            }
        };

        add(unsignedView);

        Image warnImg = new Image("warnUnsignedImg", warnResource);
        unsignedView.add(warnImg);

        IModel<String> unsignedModel = new LoadableDetachableModel<String>() {

            @Override
            protected String load() {
                // Recomputed on each load, so the label follows later changes to the unsigned
                // module map.
                return generateModuleList(settings.getUnsignedModules().values());
            }
        };


        final Label moduleLbl = new Label("unsignedModuleList", unsignedModel);
        unsignedView.add(moduleLbl);
    }

    /**
     * Joins names with a comma and space, for example A and B become "A, B"; an empty collection
     * gives an empty string.
     */
    private String generateModuleList(Collection<String> values) {
        StringBuffer buffer = new StringBuffer();
        for (String moduleName : values) {
            if (buffer.length() > 0) {
                buffer.append(", ");
            }
            buffer.append(moduleName);
        }
        return buffer.toString();
    }

}
