/*
 * Carries agent setup values between the settings record and other code, and can be serialized.
 * Defaults come from the field initializers and the constructor: new-agent install mode,
 * controller port 8088, SSL off, and the record field's default interval. toProperties exports
 * only the server name and the interval.
 */
package com.garvozo.eam.gateway.module.agent.config;

import java.io.Serializable;
import java.util.Properties;

public class AgentSetupItem implements Serializable {

    public static final String NEW_AGENT_MODE = "NewAgentMode";
    public static final String AGENT_RECOVERY_MODE = "AgentRecoveryMode";

    private int sendStatsInterval;

    /**
     * Starts as NEW_AGENT_MODE; AGENT_RECOVERY_MODE is the other constant defined here, though the
     * setter takes any string.
     */
    private String agentInstallMode = NEW_AGENT_MODE;
    private String controllerHost;
    private int controllerPort = 8088;

    private boolean controllerSsl;

    private String controllerServerName;

    private String systemName;

    public AgentSetupItem() {
        // Reading this static field forces AgentSettingsRecord to be initialized, and the interval
        // then starts at that field's default of 5.
        sendStatsInterval = AgentSettingsRecord.SendStatsInterval.getDefault();

    }

    /**
     * Properties.setProperty throws NullPointerException on a null value, so controllerServerName
     * must be set before calling this. The interval is written as a decimal string, so 5 becomes
     * "5".
     */
    public Properties toProperties() {
        Properties props = new Properties();
        props.setProperty("agent.controllerServerName", controllerServerName);
        props.setProperty("agent.sendStatsInterval", Integer.toString(sendStatsInterval));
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
}
