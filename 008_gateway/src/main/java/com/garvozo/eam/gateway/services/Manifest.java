/*
 * Holds a gateway manifest (platform version, license key, start timestamp, internal database
 * revision and a list of installed modules) and builds one from XML. A SAX parse drives
 * ManifestHandler, whose startElement fills one fresh Manifest as manifest and module elements
 * arrive. parseFile and parseXmlString differ only in where the XML comes from. MANIFEST_LINE and
 * MODULE_LINE are format templates whose attribute names match the ones the handler reads, apart
 * from platform.edition, which the handler ignores.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.model.Version;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Manifest {
    public static final String MANIFEST = "manifest";
    public static final String MODULES = "modules";
    public static final String MODULE = "module";

    public static final String PLATFORM_VERSION = "platform.version";
    public static final String LICENSE_KEY = "license.key";
    public static final String GW_START_TIMESTAMP = "start.timestamp";
    public static final String INTERNAL_DB_REVISION = "db.revision";

    public static final String MODULE_ID = "id";
    public static final String MODULE_NAME = "name";
    public static final String MODULE_VERSION = "version";
    public static final String MODULE_CRC = "crc";
    public static final String MODULE_LICENSE = "license";
    public static final String MODULE_DESCRIPTION = "description";
    public static final String MODULE_STATE = "state";

    /**
     * Opening tag only, with five format slots in attribute order: version, edition and license
     * key as %s, then timestamp and revision as %d longs.
     */
    public static final String MANIFEST_LINE = "<manifest platform.version=\"%s\" platform.edition=\"%s\"  license.key=\"%s\" start.timestamp=\"%d\" db.revision=\"%d\">";
    /**
     * Self-closing module tag. Here crc is a %s slot, but the handler later reads it with
     * Long.valueOf, so it must be written as decimal text.
     */
    public static final String MODULE_LINE = "<module id=\"%s\" name=\"%s\" version=\"%s\" crc=\"%s\" license=\"%s\" description=\"%s\" state=\"%s\" />";

    private Version platformVersion;
    private String licenseKey;
    private long startupTimestamp;
    private long internalDbRevision;
    /**
     * Starts as an empty ArrayList, so a manifest with no module elements yields an empty list,
     * not null.
     */
    private List<InstalledModule> modules = new ArrayList<>();

    public Version getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(Version platformVersion) {
        this.platformVersion = platformVersion;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public long getStartupTimestamp() {
        return startupTimestamp;
    }

    public void setStartupTimestamp(long startupTimestamp) {
        this.startupTimestamp = startupTimestamp;
    }

    public long getInternalDbRevision() {
        return internalDbRevision;
    }

    public void setInternalDbRevision(long internalDbRevision) {
        this.internalDbRevision = internalDbRevision;
    }

    /**
     * Returns the field itself, so changes made through the returned list show up in this
     * manifest.
     */
    public List<InstalledModule> getModules() {
        return modules;
    }

    public void setModules(List<InstalledModule> modules) {
        this.modules = modules;
    }

    /**
     * Appends to whatever list setModules last installed, so that list must be non-null and must
     * support add.
     */
    public void addModule(InstalledModule theModule) {
        modules.add(theModule);
    }

    public static class InstalledModule implements Serializable {
        private String id;
        private String name;
        private Version moduleVersion;
        private long crc;
        private String license;
        private String description;
        private String state;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public Version getModuleVersion() {
            return moduleVersion;
        }

        public void setModuleVersion(Version moduleVersion) {
            this.moduleVersion = moduleVersion;
        }

        public long getCrc() {
            return crc;
        }

        public void setCrc(long crc) {
            this.crc = crc;
        }

        public String getLicense() {
            return license;
        }

        public void setLicense(String license) {
            this.license = license;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }
    }

    public static class ManifestHandler extends DefaultHandler {
        /**
         * A handler fills exactly one Manifest, so each handler instance serves one parse.
         */
        private Manifest manifest = new Manifest();
        private String currentField;

        public Manifest getPopulatedManifest() {
            return manifest;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
            // Elements are matched by qualified name alone. A module element is added wherever it
            // appears, inside a modules element or not, and any other element is ignored. A second
            // manifest element would overwrite the four platform fields.
            if (MANIFEST.equals(qName)) {
                String versionStr = attributes.getValue(PLATFORM_VERSION);
                String license = attributes.getValue(LICENSE_KEY);
                String timestampStr = attributes.getValue(GW_START_TIMESTAMP);
                String dbRevisionStr = attributes.getValue(INTERNAL_DB_REVISION);
                manifest.setPlatformVersion(Version.parse(versionStr));
                manifest.setLicenseKey(license);
                // Long.valueOf throws NumberFormatException when an attribute is missing (null) or
                // not decimal, for example start.timestamp="abc", and that aborts the whole parse.
                manifest.setStartupTimestamp(Long.valueOf(timestampStr));
                manifest.setInternalDbRevision(Long.valueOf(dbRevisionStr));
            } else if (MODULE.equals(qName)) {
                String id = attributes.getValue(MODULE_ID);
                String name = attributes.getValue(MODULE_NAME);
                String versionStr = attributes.getValue(MODULE_VERSION);
                String crcStr = attributes.getValue(MODULE_CRC);
                String license = attributes.getValue(MODULE_LICENSE);
                String description = attributes.getValue(MODULE_DESCRIPTION);
                String state = attributes.getValue(MODULE_STATE);
                InstalledModule module = new InstalledModule();
                module.setId(id);
                module.setName(name);
                module.setModuleVersion(Version.parse(versionStr));
                module.setCrc(Long.valueOf(crcStr));
                module.setLicense(license);
                module.setDescription(description);
                module.setState(state);
                // Modules are appended in document order.
                manifest.addModule(module);
            }
        }
    }

    /**
     * Parser, number and I/O errors propagate to the caller as exceptions. On success the
     * handler's single manifest is returned.
     */
    public static Manifest parseFile(File theFile) throws Exception {
        SAXParserFactory factory = XMLUtil.createSafeSAXParserFactory();
        SAXParser saxParser = factory.newSAXParser();
        ManifestHandler handler = new ManifestHandler();
        saxParser.parse(theFile, handler);
        return handler.getPopulatedManifest();
    }

    public static Manifest parseXmlString(String manifestXml) throws Exception {
        SAXParserFactory factory = XMLUtil.createSafeSAXParserFactory();
        SAXParser saxParser = factory.newSAXParser();
        ManifestHandler handler = new ManifestHandler();
        // IOUtils.toInputStream(String) with no charset argument encodes the text with the
        // platform default charset.
        InputStream is = IOUtils.toInputStream(manifestXml);
        saxParser.parse(is, handler);
        IOUtils.closeQuietly(is);
        return handler.getPopulatedManifest();
    }
}
