/*
 * Serializable holder for the wizard's answers: which role to install, plus the agent, controller
 * and gateway network setup objects. SetupWizard.onFinish reads installSelection to decide whether
 * the agent or the controller settings are persisted.
 */
package com.garvozo.eam.gateway.module.setup;

import com.garvozo.eam.gateway.module.agent.config.AgentSetupItem;
import com.garvozo.eam.gateway.module.controller.ControllerSetupItem;
import com.garvozo.ignition.gateway.gan.GanSetupItem;

import java.io.Serializable;

public class SetupItem implements Serializable
{
    public final static String SELECT_AGENT = "Agent";
    public final static String SELECT_CONTROLLER = "Controller";

    /**
     * Defaults to SELECT_AGENT, so an untouched item is treated as an agent install. Any value
     * other than the two constants makes SetupWizard.onFinish throw.
     */
    private String installSelection = SELECT_AGENT;
    private AgentSetupItem agentSetup;
    private ControllerSetupItem controllerSetup;
    private GanSetupItem ganSetupItem;

    public String getInstallSelection() {
        return installSelection;
    }
    public void setInstallSelection(String installSelection) {
        this.installSelection = installSelection;
    }

    public AgentSetupItem getAgentSetup() {
        return agentSetup;
    }
    public ControllerSetupItem getControllerSetup() {
        return controllerSetup;
    }
    public void setAgentSetup(AgentSetupItem agentSetup) {
        this.agentSetup = agentSetup;
    }
    public void setControllerSetup(ControllerSetupItem controllerSetup) {
        this.controllerSetup = controllerSetup;
    }

    public GanSetupItem getGanSetupItem() {
        return ganSetupItem;
    }
    public void setGanSetupItem(GanSetupItem ganSetupItem) {
        this.ganSetupItem = ganSetupItem;
    }
}
