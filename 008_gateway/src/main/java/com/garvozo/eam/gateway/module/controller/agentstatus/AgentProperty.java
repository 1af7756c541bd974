/*
 * Declares the typed property keys that describe an agent, each with a name, a value class, an
 * optional default and a category string that is either empty or "platform". values collects the
 * static AgentProperty fields through PropertyUtils, and tags returns a fixed subset of them.
 */
package com.garvozo.eam.gateway.module.controller.agentstatus;

import com.garvozo.eam.agentstatus.AgentRunState;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.metro.api.ServerId;

import java.util.Date;

public class AgentProperty<T> extends BasicProperty<T> {

    public static final AgentProperty<ServerId> ServerId =
            new AgentProperty<>("ServerId", ServerId.class);
    public static final AgentProperty<String> Name =
            new AgentProperty<>("AgentName", String.class);
    public static final AgentProperty<String> Group =
            new AgentProperty<>("AgentGroup", String.class);
    public static final AgentProperty<String> NodeRole =
        new AgentProperty<>("NodeRole", "", String.class, "");
    public static final AgentProperty<Date> LastCommunication =
            new AgentProperty<>("LastCommunication", Date.class);
    public static final AgentProperty<Boolean> IsRunning =
            new AgentProperty<>("IsRunning", "", Boolean.class, Boolean.FALSE);
    public static final AgentProperty<String> RunningState =
            new AgentProperty<>("RunningState", "", String.class, "");
    /**
     * The default is the ordinal of Disconnected, so reordering the AgentRunState enum changes
     * this default.
     */
    public static final AgentProperty<Integer> RunningStateInt =
            new AgentProperty<>("RunningStateInt", "", Integer.class, AgentRunState.Disconnected.ordinal());
    public static final AgentProperty<Boolean> IsConnected =
            new AgentProperty<>("IsConnected", "", Boolean.class, Boolean.FALSE);
    public static final AgentProperty<Boolean> IsApproved =
            new AgentProperty<>("IsApproved", "", Boolean.class, Boolean.FALSE);
    public static final AgentProperty<String> LicenseKey =
            new AgentProperty<>("LicenseKey", "platform", String.class);
    public static final AgentProperty<String> Version =
            new AgentProperty<>("Version", "platform", String.class);
    public static final AgentProperty<String> BrowserURL = 
            new AgentProperty<>("BrowserURL", "platform", String.class, null);
    public static final AgentProperty<String> PlatformEdition =
            new AgentProperty<>("PlatformEdition", "platform", String.class, "");

    private String category;

    /**
     * Uses an empty category and passes no default value to the base class.
     */
    public AgentProperty(String name, Class<T> clazz) {
        this(name, "", clazz);
    }

    public AgentProperty(String name, String category, Class<T> clazz) {
        super(name, clazz);
        this.category = category;
    }
    
    public AgentProperty(String name, String category, Class<T> clazz, T defaultValue) {
        super(name, clazz, defaultValue);
        this.category = category;
    }


    public String getCategory() {
        return category;
    }

    protected static AgentProperty<?>[] values() {
        return (AgentProperty<?>[]) PropertyUtils.values(AgentProperty.class, AgentProperty.class);

    }

    /**
     * Leaves out ServerId, RunningStateInt, IsApproved and BrowserURL; a new property is not
     * included unless it is added to this array.
     */
    protected static AgentProperty<?>[] tags() {
        return new AgentProperty<?>[] { Name, NodeRole, Group, LastCommunication, IsRunning, RunningState,
                                        IsConnected, LicenseKey, Version, PlatformEdition };
    }
}
