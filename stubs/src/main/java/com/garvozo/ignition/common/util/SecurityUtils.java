// Stand-in for the platform's certificate helpers: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public final class SecurityUtils {
    private SecurityUtils() {
    }

    /** Reads DER, PEM or PKCS#7 (.p7b) data; the chain's certificates in file order. */
    public static List<X509Certificate> parseX509Certificates(InputStream in) throws CertificateException {
        List<X509Certificate> out = new ArrayList<>();
        CertificateFactory.getInstance("X.509").generateCertificates(in).forEach(c -> out.add((X509Certificate) c));
        return out;
    }

    public static List<X509Certificate> parseX509Certificates(byte[] data) throws CertificateException {
        return parseX509Certificates(new ByteArrayInputStream(data));
    }

    /** The SHA-1 thumbprint in hex. */
    public static String getCertificateThumbprint(X509Certificate cert) throws CertificateEncodingException {
        return com.garvozo.ignition.common.HexUtils.convert(getCertificateThumbprintBytes(cert));
    }

    /** The SHA-1 digest of the certificate's DER encoding. */
    public static byte[] getCertificateThumbprintBytes(X509Certificate cert) throws CertificateEncodingException {
        try {
            return MessageDigest.getInstance("SHA-1").digest(cert.getEncoded());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
