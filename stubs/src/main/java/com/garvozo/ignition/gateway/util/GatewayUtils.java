// Stand-in for the platform's gateway file and certificate helpers: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public final class GatewayUtils {
    private GatewayUtils() {
    }

    /** The named sub-folder of a folder, created if missing. */
    public static File getSubDir(File parent, String name) {
        File dir = new File(parent, name);
        dir.mkdirs();
        return dir;
    }

    /** A file in a folder; the folder is created if missing. */
    public static File getSubFile(File parent, String name) {
        parent.mkdirs();
        return new File(parent, name);
    }

    public static boolean zipEntryExists(ZipFile zip, String entryName) {
        return zip.getEntry(entryName) != null;
    }

    /** The bytes of one zip entry, or null if the zip has no such entry. */
    public static byte[] unzipFile(ZipFile zip, String entryName) throws IOException {
        ZipEntry entry = zip.getEntry(entryName);
        if (entry == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            return in.readAllBytes();
        }
    }

    public static byte[] unzipFile(File zipFile, String entryName) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            return unzipFile(zip, entryName);
        }
    }

    public static byte[] unzipFile(InputStream zipStream, String entryName) throws IOException {
        ZipInputStream zin = new ZipInputStream(zipStream);
        for (ZipEntry e = zin.getNextEntry(); e != null; e = zin.getNextEntry()) {
            if (e.getName().equals(entryName)) {
                return zin.readAllBytes();
            }
        }
        return null;
    }

    /** Copies one zip entry to the stream; throws if the zip has no such entry. */
    public static void unzipFile(File zipFile, OutputStream out, String entryName) throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                throw new IOException("No entry '" + entryName + "' in " + zipFile);
            }
            try (InputStream in = zip.getInputStream(entry)) {
                in.transferTo(out);
            }
        }
    }

    /** The CN of the certificate's subject; without one, the whole subject name if asked, else null. */
    public static String getCertCommonName(X509Certificate cert, boolean subjectIfNoCn) {
        String dn = cert.getSubjectX500Principal().getName();
        try {
            for (Rdn rdn : new LdapName(dn).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (InvalidNameException e) {
            return subjectIfNoCn ? dn : null;
        }
        return subjectIfNoCn ? dn : null;
    }
}
