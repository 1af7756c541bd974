// Stand-in for the platform's .modl file helpers: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.modules;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipFile;

import org.xml.sax.SAXException;

import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.modules.ModuleInfoParser;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.ignition.common.util.SecurityUtils;
import com.garvozo.ignition.gateway.util.GatewayUtils;

public final class ModuleUtil {
    private ModuleUtil() {
    }

    /** The module's module.xml as ModuleInfo (with the file's path and CRC), or null if it is missing or unreadable. */
    public static ModuleInfo readModuleInfo(File modl) throws IOException {
        byte[] xml = GatewayUtils.unzipFile(modl, "module.xml");
        if (xml == null) {
            return null;
        }
        ModuleInfo info;
        try {
            info = ModuleInfoParser.fromXML(new ByteArrayInputStream(xml));
        } catch (SAXException e) {
            return null;
        }
        info.setInstallPath(modl.getAbsolutePath());
        info.setCrc(CRCUtil.calcCRC(modl));
        List<X509Certificate> chain = certificates(modl);
        info.setSelfSigned(!chain.isEmpty() && chain.get(0).getSubjectX500Principal().equals(chain.get(0).getIssuerX500Principal()));
        return info;
    }

    /** The CRC of the module's licence text, or null if it has none. */
    public static Long readModuleLicenseHash(File modl, ModuleInfo info) throws IOException {
        if (info.getLicenseFile() == null || info.getLicenseFile().isEmpty()) {
            return null;
        }
        byte[] license = GatewayUtils.unzipFile(modl, info.getLicenseFile());
        return license == null ? null : calculateLicenseCrc(license).getValue();
    }

    public static CRC32 calculateLicenseCrc(byte[] license) {
        CRC32 crc = new CRC32();
        crc.update(license);
        return crc;
    }

    /** The SHA-1 thumbprint of the module's signing certificate, empty if it is not signed. */
    public static byte[] getCertFingerprint(File modl) throws IOException {
        List<X509Certificate> chain = certificates(modl);
        if (chain.isEmpty()) {
            return new byte[0];
        }
        try {
            return SecurityUtils.getCertificateThumbprintBytes(chain.get(0));
        } catch (CertificateException e) {
            throw new IOException("Unreadable certificate in " + modl, e);
        }
    }

    private static List<X509Certificate> certificates(File modl) throws IOException {
        byte[] p7b;
        try (ZipFile zip = new ZipFile(modl)) {
            p7b = GatewayUtils.unzipFile(zip, "certificates.p7b");
        }
        if (p7b == null) {
            return List.of();
        }
        try {
            return SecurityUtils.parseX509Certificates(p7b);
        } catch (CertificateException e) {
            throw new IOException("Unreadable certificates.p7b in " + modl, e);
        }
    }
}
