/*
 * Serializable holder for an agent's reported system details: server id, license key, version,
 * demo-expired flag, browser URL, platform edition and the list of its projects. The project list
 * stays null until addDetailsForProjects is called.
 */
package com.garvozo.eam.gateway.module.controller.agentstatus;

import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.metro.api.ServerId;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AgentSystemInfo implements Serializable {

	private static final long serialVersionUID = 523429802527933340L;

	private ServerId serverId;
    private String licenseKey;
    private Version version;
    private boolean demoExpired;
    private List<AgentProjectDetail> projectDetails;
    private String browserUrl;
    /**
     * Starts as an empty string, not null, so a sender that never sets it still yields "".
     */
    private String platformEdition = "";

    public AgentSystemInfo() {
    }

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

    public void addDetailsForProjects(Map<String, ProjectManifest> manifests) {
        // Each call replaces any earlier list instead of adding to it; an empty map leaves an
        // empty list.
        this.projectDetails = new ArrayList<>();
        manifests.forEach((name, manifest) -> {
            // Only each manifest's title is copied, together with the map key as the project name.
            projectDetails.add(new AgentProjectDetail(name, manifest.getTitle()));
        });
    }

    @Override
    public String toString() {
        return String.format("{server=%s, version=%s, edition=%s, demoexpired=%s, license=%s, projects=[%s]", serverId, version, platformEdition, demoExpired, licenseKey, projectDetails);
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
    
}
