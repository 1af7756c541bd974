/*
 * A serializable snapshot of one agent's display data for the agent group pages, keeping status,
 * last communication time, version, license key and edition as text. The constructor seeds Unknown
 * and N/A and, for approved agents only, calls update. update reads the live Agent from the
 * controller's agent model, but only on a Controller install. It turns the agent's running and
 * trial flags into a status string and then derives statusAlert from it. getLastCommDate skips the
 * snapshot and queries the live agent on every call.
 */
package com.garvozo.eam.gateway.module.controller.web.agentgroup;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.InstallType;
import com.garvozo.eam.gateway.module.InstallTypeHook;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentProperty;
import com.garvozo.metro.api.ServerId;

import java.io.Serializable;
import java.text.DateFormat;
import java.util.Date;

import javax.annotation.Nullable;

public class SerializableAgentModel implements Serializable {

    /**
     * Alert levels held in statusAlert; updateAlerts only ever assigns NONE or ERROR.
     */
    public static final int NONE = 0;
    public static final int WARN = 1; // Not used yet.
    public static final int ERROR = 2;
    /**
     * DateFormat is not thread-safe, so this shared instance is only used inside a block
     * synchronized on itself.
     */
    private static final DateFormat FORMATTER = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
    private static final String NOT_AVAILABLE = "N/A";
    private static final String EMPTY = "";
    private static final String UNKNOWN = "Unknown";
    private static final String PENDING = "Pending";
    private static final String CONNECTED = "Connected";
    private static final String DISCONNECTED = "Disconnected";
    private static final String CONTROLLER_TRIAL_EXPIRED = "Trial Expired:Controller";
    private static final String AGENT_TRIAL_EXPIRED = "Trial Expired:Agent";
    private int statusAlert = NONE;
    private boolean approved;
    private ServerId id;
    private String status;
    private String lastComm;
    private String version;
    private String platformEdition;
    private String licenseKey;

    public SerializableAgentModel(ServerId id, boolean approved) {
        this.approved = approved;
        this.id = id;
        status = UNKNOWN;
        lastComm = NOT_AVAILABLE;
        // Pending agents are not looked up and keep Unknown and N/A until update is called;
        // getStatus shows Pending for them in any case.
        if (isApproved()) {
            this.update();
        }
    }

    /**
     * Update the agent model object.  Just using a POJO, so no need to detach.
     */
    public void update() {
        InstallTypeHook hook = EAMGatewayHook.getInstance().getInstallTypeHook();
        // On non-controller installs, every field keeps its old value and statusAlert is not
        // recomputed.
        if (hook.getInstallType() != InstallType.Controller) return;

        ControllerHook cHook = (ControllerHook) hook;
        // A null agent leaves the previous values in place, but the alert is still recomputed
        // below.
        Agent agent = cHook.getAgentModel().getAgent(id, false);

        if (agent != null) {
            Date lastCommTime = agent.getProperty(AgentProperty.LastCommunication);

            if (lastCommTime == null) {
                lastComm = NOT_AVAILABLE;
            }
            else {
                synchronized (FORMATTER) {
                    lastComm = FORMATTER.format(lastCommTime);
                }
            }

            // Controller trial expiry is checked before agent trial expiry, so a running agent
            // with both expired shows the controller message; an agent that is not running is
            // Disconnected regardless.
            if (agent.isRunning()) {
                if (agent.controllerTrialExpired()) {
                    status = CONTROLLER_TRIAL_EXPIRED;
                }
                else if (agent.agentTrialExpired()) {
                    status = AGENT_TRIAL_EXPIRED;
                }
                else {
                    status = CONNECTED;
                }
            }
            else {
                status = DISCONNECTED;
            }

            version = agent.getPropertyOrElse(AgentProperty.Version, NOT_AVAILABLE);
            licenseKey = agent.getPropertyOrElse(AgentProperty.LicenseKey, NOT_AVAILABLE);
            // Edition falls back to an empty string rather than N/A.
            platformEdition = agent.getPropertyOrElse(AgentProperty.PlatformEdition, EMPTY);
        }
        updateAlerts();
    }

    private void updateAlerts() {
        // Only Disconnected raises an alert, so the trial-expired statuses give NONE.
        statusAlert = DISCONNECTED.equals(status) ? ERROR : NONE;
    }

    public String getName() {
        return id.toDescriptiveString();
    }

    public String getStatus() {
        // The stored status stays hidden until the agent is approved.
        return isApproved() ? status : PENDING;
    }

    public String getLastComm() {
        return lastComm;
    }

    @Nullable
    public Date getLastCommDate() {
        // Stays null on non-controller installs, when the agent is unknown, or when it has no
        // last-communication time.
        Date lastCommTime = null;
        InstallTypeHook hook = EAMGatewayHook.getInstance().getInstallTypeHook();
        if (hook.getInstallType() == InstallType.Controller) {
            ControllerHook cHook = (ControllerHook) hook;
            Agent agent = cHook.getAgentModel().getAgent(id, false);
            if(agent != null) {
                lastCommTime = agent.getProperty(AgentProperty.LastCommunication);
            }
        }
        return lastCommTime;
    }

    public boolean isApproved() {
        return approved;
    }

    public String getVersion() {
        return this.version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getLicenseKey() {
        return this.licenseKey;
    }

    public void setLicenseKey(String licenseKey){
        this.licenseKey = licenseKey;
    }

    public String getPlatformEdition() {
        return this.platformEdition;
    }

    public void setPlatformEdition(String edition) {
        this.platformEdition = edition;
    }
}
