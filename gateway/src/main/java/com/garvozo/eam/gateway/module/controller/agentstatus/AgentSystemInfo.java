/*
 * Holds one agent's system details as a mutable Serializable bean: server id, license key,
 * version, demo flag, project details, browser URL, edition, cloud platform key, module versions
 * and two sets of license keys. Callers fill it through setters, or through addDetailsForProjects,
 * which builds the project list from manifests. The getters for the two key sets replace a null
 * field with an immutable empty set. isLeasedLicenseOnly combines the license key with the leased
 * key set.
 */
package com.garvozo.eam.gateway.module.controller.agentstatus;

import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.utils.StringUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AgentSystemInfo implements Serializable {

    /**
     * A fixed serialVersionUID; changing it makes streams written with the old value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 523429802527933340L;

    private ServerId serverId;
    private String licenseKey;
    private Version version;
    private boolean demoExpired;
    private List<AgentProjectDetail> projectDetails;
    private String browserUrl;
    /**
     * Starts as "", but setPlatformEdition stores null as given, unlike setCloudPlatformKey.
     */
    private String platformEdition = "";
    private String cloudPlatformKey = "";
    private Map<String, String> moduleVersions = new HashMap<>();
    /**
     * Both key sets stay null until set; their getters return Collections.emptySet() in that case.
     */
    private Set<String> supplementalHardwareLicenseKeys;
    private Set<String> leasedLicenseKeys;


    public ServerId getServerId() {
        return serverId;
    }

    public void setServerId(ServerId serverId) {
        this.serverId = serverId;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public Version getVersion() {
        return version;
    }

    public void setVersion(Version version) {
        this.version = version;
    }

    public boolean isDemoExpired() {
        return demoExpired;
    }

    public void setDemoExpired(boolean demoExpired) {
        this.demoExpired = demoExpired;
    }


    public List<AgentProjectDetail> getProjectDetails() {
        return projectDetails;
    }

    /**
     * Each call discards any previous list and builds a new one in the map's iteration order. For
     * example {"a" -> manifest titled "A"} gives one detail ("a", "A"), and an empty map gives an
     * empty list rather than null.
     */
    public void addDetailsForProjects(Map<String, ResourceCollectionManifest> manifests){
        projectDetails = new ArrayList<>();
        manifests.forEach((name, manifest)->{
            projectDetails.add(new AgentProjectDetail(name, manifest.title()));
        });
    }

    public void setProjectDetails(List<AgentProjectDetail> projectDetails) {
        this.projectDetails = projectDetails;
    }

    @Override
    public String toString() {
        // cloudPlatformKey, browserUrl and moduleVersions are not included in this text.
        return String.format("{server=%s, version=%s, edition=%s, demoexpired=%s, license=%s, supplementalHardwareLicenses=%s, leasedLicenses=%s, projects=[%s]",
                serverId, version, platformEdition, demoExpired,  licenseKey, supplementalHardwareLicenseKeys, leasedLicenseKeys, projectDetails);
    }

    public String getBrowserUrl() {
        return browserUrl;
    }

    public void setBrowserUrl(String browserUrl) {
        this.browserUrl = browserUrl;
    }

    public String getPlatformEdition() {
        return platformEdition;
    }

    public void setPlatformEdition(String platformEdition) {
        this.platformEdition = platformEdition;
    }

    public String getCloudPlatformKey() {
        return this.cloudPlatformKey;
    }

    public void setCloudPlatformKey(String cloudPlatformKey) {
        // Null is stored as "", so after this setter the getter returns a non-null string.
        this.cloudPlatformKey = cloudPlatformKey != null ? cloudPlatformKey : "";
    }

    public Map<String, String> getModuleVersions() {
        return moduleVersions;
    }

    /**
     * Stores the caller's map reference directly; null is accepted and returned by the getter.
     */
    public void setModuleVersions(Map<String, String> moduleVersions) { this.moduleVersions = moduleVersions; }

    /**
     * Example: with a key that StringUtils.isBlank reports blank and leased keys {"k"}, this
     * returns true. With leased keys null or empty, it returns false whatever the key.
     */
    public boolean isLeasedLicenseOnly(){
        // no license key, but at least one leased license
        return StringUtils.isBlank(licenseKey) && leasedLicenseKeys != null && !leasedLicenseKeys.isEmpty();
    }

    public Set<String> getSupplementalHardwareLicenseKeys() {

        // A non-null field is returned as the live set, so changes through it alter this object.
        // The empty set used for null is immutable and throws UnsupportedOperationException on
        // add.
        return supplementalHardwareLicenseKeys == null ? Collections.emptySet() : supplementalHardwareLicenseKeys;
    }

    public void setSupplementalHardwareLicenseKeys(Set<String> supplementalHardwareLicenseKeys) {
        this.supplementalHardwareLicenseKeys = supplementalHardwareLicenseKeys;
    }

    public Set<String> getLeasedLicenseKeys() {
        return leasedLicenseKeys == null ? Collections.emptySet() : leasedLicenseKeys;
    }

    public void setLeasedLicenseKeys(Set<String> leasedLicenseKeys) {
        this.leasedLicenseKeys = leasedLicenseKeys;
    }
}
