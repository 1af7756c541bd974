// Stand-in for the platform's gateway backup helper: reads the version a backup was made with: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.model.Version;

public final class BackupRestoreDelegate {
    private BackupRestoreDelegate() {
    }

    /** A backup can be restored when it was not made by a newer platform than this one. */
    public static boolean isValidVersion(Version backupVersion) {
        return backupVersion != null && !BundleUtil.get().getPlatformVersion().isFutureVersion(backupVersion);
    }

    public static class BackupInfo {
        private final Version version;

        public BackupInfo(Version version) {
            this.version = version;
        }

        public Version getVersion() {
            return version;
        }

        /** Reads backupinfo.xml: the text of its "version" element. */
        public static BackupInfo fromXML(InputStream in) throws SAXException, IOException {
            StringBuilder text = new StringBuilder();
            boolean[] inVersion = {false};
            try {
                XMLUtil.createSafeSAXParserFactory().newSAXParser().parse(in, new DefaultHandler() {
                    @Override
                    public void startElement(String uri, String localName, String qName, Attributes atts) {
                        inVersion[0] = "version".equalsIgnoreCase(qName);
                    }

                    @Override
                    public void endElement(String uri, String localName, String qName) {
                        inVersion[0] = false;
                    }

                    @Override
                    public void characters(char[] ch, int start, int length) {
                        if (inVersion[0]) {
                            text.append(ch, start, length);
                        }
                    }
                });
            } catch (ParserConfigurationException e) {
                throw new SAXException(e);
            }
            if (text.toString().isBlank()) {
                throw new SAXException("backupinfo.xml has no version");
            }
            return new BackupInfo(Version.parse(text.toString().trim()));
        }
    }
}
