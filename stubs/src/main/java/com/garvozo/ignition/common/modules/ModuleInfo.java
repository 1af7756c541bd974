// Stand-in for the platform's description of a module (from its module.xml): written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.modules;

import com.garvozo.ignition.common.model.Version;

public class ModuleInfo {
    private final String id;
    private final String name;
    private final String description;
    private final String vendorName;
    private final Version version;
    private final Version requiredIgnitionVersion;
    private final String licenseFile;
    private final boolean free;
    private String installPath;
    private long crc;
    private boolean selfSigned;

    public ModuleInfo(String id, String name, String description, String vendorName, Version version,
                      Version requiredIgnitionVersion, String licenseFile, boolean free) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.vendorName = vendorName;
        this.version = version;
        this.requiredIgnitionVersion = requiredIgnitionVersion;
        this.licenseFile = licenseFile;
        this.free = free;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVendorName() {
        return vendorName;
    }

    public Version getVersion() {
        return version;
    }

    public Version getRequiredIgnitionVersion() {
        return requiredIgnitionVersion;
    }

    /** The path inside the .modl of the licence (EULA) text; null if it has none. */
    public String getLicenseFile() {
        return licenseFile;
    }

    public boolean isFree() {
        return free;
    }

    /** Free modules need no licence; the others run in trial (the stand-in activates nothing). */
    public ModuleLicenseState getLicenseState() {
        return new ModuleLicenseState(free ? ModuleLicenseState.LicenseMode.Free : ModuleLicenseState.LicenseMode.Trial);
    }

    /** The installed .modl file. */
    public String getInstallPath() {
        return installPath;
    }

    public void setInstallPath(String installPath) {
        this.installPath = installPath;
    }

    /** The CRC-32 of the .modl file. */
    public long getCrc() {
        return crc;
    }

    public void setCrc(long crc) {
        this.crc = crc;
    }

    public boolean isSelfSigned() {
        return selfSigned;
    }

    public void setSelfSigned(boolean selfSigned) {
        this.selfSigned = selfSigned;
    }
}
