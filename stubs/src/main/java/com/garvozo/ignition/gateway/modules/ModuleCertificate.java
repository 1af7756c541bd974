// Stand-in for the platform's summary of a module's signing certificate: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.modules;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Locale;

import javax.security.auth.x500.X500Principal;

import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.util.GatewayUtils;

public class ModuleCertificate {
    private final String thumbprint;
    private final String notValidBefore;
    private final String notValidAfter;
    private final String subjectName;
    private final String issuerName;

    private ModuleCertificate(String thumbprint, String notValidBefore, String notValidAfter, String subjectName, String issuerName) {
        this.thumbprint = thumbprint;
        this.notValidBefore = notValidBefore;
        this.notValidAfter = notValidAfter;
        this.subjectName = subjectName;
        this.issuerName = issuerName;
    }

    public static ModuleCertificate from(X509Certificate cert) throws CertificateEncodingException {
        DateFormat fmt = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.US);
        X500Principal issuer = cert.getIssuerX500Principal();
        String issuerCn = issuer.getName().replaceAll("(?i)^.*?\\bCN=([^,]*).*$", "$1");
        return new ModuleCertificate(HexUtils.convert(SecurityUtils.getCertificateThumbprintBytes(cert)),
                fmt.format(cert.getNotBefore()), fmt.format(cert.getNotAfter()),
                GatewayUtils.getCertCommonName(cert, true), issuerCn);
    }

    public String getThumbprint() {
        return thumbprint;
    }

    public String getNotValidBefore() {
        return notValidBefore;
    }

    public String getNotValidAfter() {
        return notValidAfter;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public String getIssuerName() {
        return issuerName;
    }
}
