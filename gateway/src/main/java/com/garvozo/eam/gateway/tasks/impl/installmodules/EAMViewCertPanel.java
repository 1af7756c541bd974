/*
 * Builds a read-only Wicket panel describing a module's signing certificate. A trust icon and
 * message are chosen from the trust level and the date flag, then validity dates, issuer and
 * thumbprint are taken from the first certificate in the chain, and the subject shows the name
 * passed in. All the work happens in the constructor, which adds every label even when the chain
 * is null or empty, leaving those certificate labels with null text.
 */
package com.garvozo.eam.gateway.tasks.impl.installmodules;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.util.GatewayUtils;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.image.Image;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.request.resource.PackageResourceReference;

public class EAMViewCertPanel extends Panel {

    /**
     * Shared across instances; DateFormat is not thread-safe, so each use below works on a clone.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    PackageResourceReference okResource, warnResource;

    public EAMViewCertPanel(final String id, final @Nullable List<X509Certificate> certChain, final String commonName,
                            final int trustLevel, final boolean hasInvalidDate) {
        super(id);

        String notBeforeStr = null, notAfterStr = null, thumbprint = null, issuer = null;

        okResource = new PackageResourceReference(EAMHelper.class, "ok_32.png");
        warnResource = new PackageResourceReference(EAMHelper.class, "sign_warning_32.png");

        // trust levels 2 and 3 are shown as trusted; any other level shows a warning

        String imageId = "trustImg";
        Image trustImg;
        int trustTextIndex;
        // Level 3 picks the ok image and message key TrustLevel.2, while level 0, 1 or any
        // unlisted value such as 7 picks the warning image and TrustLevel.1.
        switch (trustLevel) {
            case 2:
            case 3:
                trustImg = new Image(imageId, okResource);
                trustTextIndex = 2;
                break;

            case 0:
            case 1:
            default:
                trustImg = new Image(imageId, warnResource);
                trustTextIndex = 1;
                break;
        }
        String msg = BundleUtil.i18n(String.format("Config.Modules.CertModalWindow.TrustLevel.%d", trustTextIndex));

        // if the chain has an invalid date, show the warning image and append to the trust text
        if (hasInvalidDate){
            // The date flag overrides the image chosen above: level 3 with an invalid date shows
            // the warning image and the TrustLevel.2 text followed by the TrustLevel.0 text.
            trustImg = new Image(imageId, warnResource);
            String append = BundleUtil.i18n("Config.Modules.CertModalWindow.TrustLevel.0");
            msg += " " + append;
        }

        add(trustImg);

        Label trustLbl = new Label("trustText", msg);
        add(trustLbl);

        // Only the first certificate in the chain is described.
        if (certChain != null && !certChain.isEmpty()) {
            X509Certificate cert = certChain.get(0);
            DateFormat dateFormat = (DateFormat) DATE_FORMAT.clone();
            notBeforeStr = dateFormat.format(cert.getNotBefore());
            notAfterStr = dateFormat.format(cert.getNotAfter());
            issuer = GatewayUtils.getCertCommonName(cert, true);

            try {
                thumbprint = SecurityUtils.getCertificateThumbprint(cert);
            } catch(Exception e){
                // A failed thumbprint is not fatal; the label shows this message instead.
                thumbprint = "Certificate thumbprint not available: " + e.getMessage();
            }
        }
        Label notBeforeLbl = new Label("notBeforeLbl", notBeforeStr);
        add(notBeforeLbl);

        Label notAfterLbl = new Label("notAfterLbl", notAfterStr);
        add(notAfterLbl);

        // The subject comes from the commonName argument, not from the certificate.
        Label subjectLbl = new Label("subjectLbl", commonName);
        add(subjectLbl);

        Label issuerLbl = new Label("issuerLbl", issuer);
        add(issuerLbl);

        Label thumbLbl = new Label("thumbLbl", thumbprint);
        add(thumbLbl);
    }
}
