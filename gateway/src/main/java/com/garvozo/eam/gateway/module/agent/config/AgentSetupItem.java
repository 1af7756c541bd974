/*
 * Serializable, mutable holder for agent setup values that carries settings between the persisted
 * record, an AgentSettings resource and a Properties view. Field initializers supply the defaults:
 * interval 30, port 8088, timeouts 10 and 60, and new-agent install mode. toAgentSettings and
 * toSetupItem convert only five shared values: the server name, the stats interval, both timeouts
 * and the lease-forwarding flag. toProperties exports those same five under "agent."-prefixed
 * keys. Controller host, port, SSL flag, system name and install mode live only in this object.
 */
package com.garvozo.eam.gateway.module.agent.config;

import com.garvozo.eam.gateway.module.agent.AgentSettings;

import java.io.Serializable;
import java.util.Optional;
import java.util.Properties;

public class AgentSetupItem implements Serializable {

    /**
     * These two constants are the values agentInstallMode is meant to hold; a new item starts in
     * NEW_AGENT_MODE.
     */
    public static final String NEW_AGENT_MODE = "NewAgentMode";
    public static final String AGENT_RECOVERY_MODE = "AgentRecoveryMode";

    /**
     * The initial values 30, 10, 60 and false match the defaults declared on AgentSettingsRecord,
     * so a freshly constructed item agrees with the table's defaults.
     */
    private int sendStatsInterval = 30;

    private String agentInstallMode = NEW_AGENT_MODE;
    private String controllerHost;
    private int controllerPort = 8088;
    private boolean controllerSsl;
    private String controllerServerName;

    private String systemName;

    private int remoteUpgradeHttpConnectSeconds = 10;
    private int remoteUpgradeHttpReadSeconds = 60;
    private boolean forwardLeasedLicense = false;


    public int getRemoteUpgradeHttpConnectSeconds() {
        return remoteUpgradeHttpConnectSeconds;
    }

    public void setRemoteUpgradeHttpConnectSeconds(int remoteUpgradeHttpConnectSeconds) {
        this.remoteUpgradeHttpConnectSeconds = remoteUpgradeHttpConnectSeconds;
    }

    public int getRemoteUpgradeHttpReadSeconds() {
        return remoteUpgradeHttpReadSeconds;
    }

    public void setRemoteUpgradeHttpReadSeconds(int remoteUpgradeHttpReadSeconds) {
        this.remoteUpgradeHttpReadSeconds = remoteUpgradeHttpReadSeconds;
    }

    /**
     * Properties.setProperty throws NullPointerException on a null value, so controllerServerName
     * must be set first. For example, an item built by defaultPojo still has it null and would
     * fail here.
     */
    public Properties toProperties(){
        Properties props = new Properties();
        props.setProperty("agent.controllerServerName", controllerServerName);
        props.setProperty("agent.sendStatsInterval", Integer.toString(sendStatsInterval));
        props.setProperty("agent.remoteUpgradeHttpConnectSeconds", Integer.toString(remoteUpgradeHttpConnectSeconds));
        props.setProperty("agent.remoteUpgradeHttpReadSeconds", Integer.toString(remoteUpgradeHttpReadSeconds));
        props.setProperty("agent.forwardLeasedLicense", Boolean.toString(this.forwardLeasedLicense));

        return props;
    }

    public int getSendStatsInterval() {
        return sendStatsInterval;
    }

    public void setSendStatsInterval(int sendStatsInterval) {
        this.sendStatsInterval = sendStatsInterval;
    }

    public String getAgentInstallMode() {
        return agentInstallMode;
    }

    public void setAgentInstallMode(String agentInstallMode) {
        this.agentInstallMode = agentInstallMode;
    }

    public String getControllerHost() {
        return controllerHost;
    }

    public void setControllerHost(String controllerHost) {
        this.controllerHost = controllerHost;
    }

    public int getControllerPort() {
        return controllerPort;
    }

    public void setControllerPort(int controllerPort) {
        this.controllerPort = controllerPort;
    }

    public boolean isControllerSsl() {
        return controllerSsl;
    }

    public void setControllerSsl(boolean controllerSsl) {
        this.controllerSsl = controllerSsl;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getControllerServerName() {
        return controllerServerName;
    }

    public void setControllerServerName(String serverName) {
        this.controllerServerName = serverName;
    }

    public boolean isForwardLeasedLicense() {
        return forwardLeasedLicense;
    }

    public void setForwardLeasedLicense(boolean forwardLeasedLicense) {
        this.forwardLeasedLicense = forwardLeasedLicense;
    }

    /**
     * Optional.orElse builds a new AgentSettings even when one is present; only an empty Optional
     * uses it. Each setter's result is reassigned to resource, so the method returns whatever the
     * last setter returned.
     */
    public AgentSettings toAgentSettings(Optional<AgentSettings> existingSettings) {
        AgentSettings resource = existingSettings.orElse(new AgentSettings());
        resource = resource.setControllerServerId(this.controllerServerName);
        resource = resource.setSendStatsInterval(this.sendStatsInterval);
        resource = resource.setHttpConnectTimeout(this.remoteUpgradeHttpConnectSeconds);
        resource = resource.setHttpReadTimeout(this.remoteUpgradeHttpReadSeconds);
        resource = resource.setForwardLeasedLicense(this.forwardLeasedLicense);
        return resource;
    }

    /**
     * Fields are assigned directly. Anything not copied keeps its initializer, so the result
     * always has controllerPort 8088 and install mode NEW_AGENT_MODE.
     */
    public static AgentSetupItem toSetupItem(AgentSettings agentSettings) {
        AgentSetupItem setupItem = new AgentSetupItem();
        setupItem.controllerServerName = agentSettings.getControllerServerId();
        setupItem.sendStatsInterval = agentSettings.getSendStatsInterval();
        setupItem.remoteUpgradeHttpConnectSeconds = agentSettings.getHttpConnectTimeout();
        setupItem.remoteUpgradeHttpReadSeconds = agentSettings.getHttpReadTimeout();
        setupItem.forwardLeasedLicense = agentSettings.getForwardLeasedLicense();
        return setupItem;
    }
}
