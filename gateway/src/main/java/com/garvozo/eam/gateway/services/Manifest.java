/*
 * Models a gateway backup manifest: platform version and edition, license key, startup timestamp,
 * internal database revision, and the list of installed modules. JAXB annotations with field-only
 * access define the XML form, and two private adapters turn Version and PlatformEdition into
 * attribute strings. Reading runs the other way through a SAX handler that fills a fresh Manifest
 * from the manifest and module elements, reached via parseFile or parseXmlString. Attribute names
 * come from the shared constants, so the writer and the reader agree only while both keep using
 * them.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import jakarta.xml.bind.annotation.adapters.XmlAdapter;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * propOrder names Java fields, not XML names, so renaming a mapped field means renaming it here
 * too.
 */
@XmlRootElement(name = "manifest")
@XmlType(propOrder = {
        "platformVersion", "platformEdition", "licenseKey", "startupTimestamp", "internalDbRevision", "modules"
})
@XmlAccessorType(XmlAccessType.NONE)
public class Manifest {
    // The SAX handler matches these element names against qName, so a prefixed element such as
    // x:manifest would not be recognised.
    public static final String MANIFEST = "manifest";

    public static final String MODULES = "modules";
    public static final String MODULE = "module";

    // These dotted attribute names are shared by the JAXB mapping and by ManifestHandler.
    public static final String PLATFORM_VERSION = "platform.version";
    public static final String PLATFORM_EDITION = "platform.edition";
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

    @XmlAttribute(name = PLATFORM_VERSION)
    @XmlJavaTypeAdapter(VersionAdapter.class)
    private Version platformVersion;

    @XmlAttribute(name = PLATFORM_EDITION)
    @XmlJavaTypeAdapter(PlatformEditionAdapter.class)
    private PlatformEdition platformEdition;

    @XmlAttribute(name = LICENSE_KEY)
    private String licenseKey;

    // Primitive longs are 0 until set and are always written, unlike the object fields that may be
    // null.
    @XmlAttribute(name = GW_START_TIMESTAMP)
    private long startupTimestamp;

    @XmlAttribute(name = INTERNAL_DB_REVISION)
    private long internalDbRevision;

    @XmlElementWrapper(name = MODULES)
    @XmlElement(name = MODULE)
    private List<InstalledModule> modules = new ArrayList<>();

    public Version getPlatformVersion() {
        return platformVersion;
    }

    public void setPlatformVersion(Version platformVersion) {
        this.platformVersion = platformVersion;
    }

    public PlatformEdition getPlatformEdition() {
        return platformEdition;
    }

    public void setPlatformEdition(PlatformEdition platformEdition) {
        this.platformEdition = platformEdition;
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

    // This returns the live list, so changes a caller makes to it appear in the manifest.
    public List<InstalledModule> getModules() {
        return modules;
    }

    public void setModules(List<InstalledModule> modules) {
        this.modules = modules;
    }

    public void addModule(InstalledModule theModule) {
        this.modules.add(theModule);
    }

    // This is one module entry, mapped to attributes under the same field-only rules. It
    // implements Serializable, which the outer Manifest does not.
    @XmlRootElement(name = "module")
    @XmlType(propOrder = { "id", "name", "moduleVersion", "crc", "license", "description", "state" })
    @XmlAccessorType(XmlAccessType.NONE)
    public static class InstalledModule implements Serializable {
        @XmlAttribute(name = MODULE_ID)
        private String id;

        @XmlAttribute(name = MODULE_NAME)
        private String name;

        @XmlAttribute(name = MODULE_VERSION)
        @XmlJavaTypeAdapter(VersionAdapter.class)
        private Version moduleVersion;

        @XmlAttribute(name = MODULE_CRC)
        private long crc;

        @XmlAttribute(name = MODULE_LICENSE)
        private String license;

        @XmlAttribute(name = MODULE_DESCRIPTION)
        private String description;

        @XmlAttribute(name = MODULE_STATE)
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

        // Copies the identity, version, CRC and description from ModuleInfo and reduces the
        // license state to the toString of its license mode. state is taken from the caller, not
        // from ModuleInfo.
        public static InstalledModule fromModuleInfo(ModuleInfo info, String state) {
            final InstalledModule module = new InstalledModule();
            module.setId(info.getId());
            module.setName(info.getName());
            module.setModuleVersion(info.getVersion());
            module.setCrc(info.getCrc());
            module.setLicense(info.getLicenseState().getLicenseMode().toString());
            module.setDescription(info.getDescription());
            module.setState(state);
            return module;
        }
    }

    // Round-trips a Version through its parseable string form. marshal turns a null Version into
    // null, so that attribute is left out of the output.
    private static class VersionAdapter extends XmlAdapter<String, Version> {
        @Override
        public Version unmarshal(String value) {
            return Version.parse(value);
        }

        @Override
        public String marshal(Version value) throws Exception {
            if (value != null) {
                return value.toParseableString();
            }

            return null;
        }
    }

    private static class PlatformEditionAdapter extends XmlAdapter<String, PlatformEdition> {
        @Override
        public PlatformEdition unmarshal(String value) {
            return PlatformEdition.from(value);
        }

        @Override
        public String marshal(PlatformEdition value) throws Exception {
            // A null edition is written as STANDARD rather than omitted, so marshalled XML always
            // carries platform.edition.
            String platformEdition = PlatformEdition.STANDARD.name();
            if (value != null) {
                platformEdition = value.name();
            }
            return platformEdition;
        }
    }

    // Fills one Manifest per handler instance as SAX reports start tags. Use a new handler for
    // each parse, because the manifest is never reset and a second document's modules would be
    // appended to the first.
    public static class ManifestHandler extends DefaultHandler {
        private Manifest manifest = new Manifest();
        private String currentField;

        public Manifest getPopulatedManifest() {
            return manifest;
        }

        @Override
        public void startElement(
                String uri, String localName, String qName, Attributes attributes) throws SAXException {

            // Only these four root attributes are read; platform.edition is not, so a parsed
            // manifest keeps a null edition. A missing or non-numeric start.timestamp or
            // db.revision makes Long.valueOf throw NumberFormatException, which ends the parse.
            if (MANIFEST.equals(qName)) {
                String versionStr = attributes.getValue(PLATFORM_VERSION);
                String license = attributes.getValue(LICENSE_KEY);
                String timestampStr = attributes.getValue(GW_START_TIMESTAMP);
                String dbRevisionStr = attributes.getValue(INTERNAL_DB_REVISION);

                manifest.setPlatformVersion(Version.parse(versionStr));
                manifest.setLicenseKey(license);
                manifest.setStartupTimestamp(Long.valueOf(timestampStr));
                manifest.setInternalDbRevision(Long.valueOf(dbRevisionStr));
            } else if (MODULE.equals(qName)) {
                final String id = attributes.getValue(MODULE_ID);
                final String name = attributes.getValue(MODULE_NAME);
                final String versionStr = attributes.getValue(MODULE_VERSION);
                final String crcStr = attributes.getValue(MODULE_CRC);
                final String license = attributes.getValue(MODULE_LICENSE);
                final String description = attributes.getValue(MODULE_DESCRIPTION);
                final String state = attributes.getValue(MODULE_STATE);

                InstalledModule module = new InstalledModule();
                module.setId(id);
                module.setName(name);
                module.setModuleVersion(Version.parse(versionStr));
                module.setCrc(Long.valueOf(crcStr));
                module.setLicense(license);
                module.setDescription(description);
                module.setState(state);

                manifest.addModule(module);
            }
        }
    }

    // A parser is built from XMLUtil's factory on every call, and the handler's manifest is
    // returned once the whole file has been read.
    public static Manifest parseFile(File theFile) throws Exception {
        final SAXParserFactory factory = XMLUtil.createSafeSAXParserFactory();
        final SAXParser saxParser = factory.newSAXParser();
        final Manifest.ManifestHandler handler = new Manifest.ManifestHandler();

        saxParser.parse(theFile, handler);
        return handler.getPopulatedManifest();
    }

    public static Manifest parseXmlString(String manifestXml) throws Exception {
        final SAXParserFactory factory = XMLUtil.createSafeSAXParserFactory();
        final SAXParser saxParser = factory.newSAXParser();
        final Manifest.ManifestHandler handler = new Manifest.ManifestHandler();

        // The string is encoded as UTF-8 bytes before being handed to the parser as a stream.
        InputStream is = IOUtils.toInputStream(manifestXml, StandardCharsets.UTF_8);
        saxParser.parse(is, handler);
        IOUtils.closeQuietly(is);
        return handler.getPopulatedManifest();
    }
}
