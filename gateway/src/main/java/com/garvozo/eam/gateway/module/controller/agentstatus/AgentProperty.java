/*
 * Declares a fixed set of typed, named agent properties as public static constants, each a
 * BasicProperty with a value class, an optional default, a category string and a flag for whether
 * a system tag should be created. Each constant picks a constructor by how much it specifies. The
 * shorter constructors fill the category with "" and leave the system-tag flag true, while the
 * leased-licensing constants use the five-argument form to turn it off. values() hands the class
 * to PropertyUtils, and getCategory and shouldCreateSystemTag expose the two fields added here.
 */
package com.garvozo.eam.gateway.module.controller.agentstatus;

import com.garvozo.eam.agentstatus.AgentRunState;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.PropertyUtils;
import com.garvozo.metro.api.ServerId;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AgentProperty<T> extends BasicProperty<T> {
    public static final AgentProperty<ServerId> ServerId = new AgentProperty<>("ServerId", ServerId.class);
    public static final AgentProperty<String> Name = new AgentProperty<>("AgentName", String.class);
    public static final AgentProperty<String> Group = new AgentProperty<>("AgentGroup", String.class);
    /**
     * Unlike ServerId, Name or Group, this constant supplies a default of "" through the
     * four-argument constructor; the two-argument form passes no default to BasicProperty.
     */
    public static final AgentProperty<String> NodeRole = new AgentProperty<>("NodeRole", "", String.class, "");
    public static final AgentProperty<Date> LastCommunication = new AgentProperty<>("LastCommunication", Date.class);
    public static final AgentProperty<Boolean> IsRunning = new AgentProperty<>("IsRunning", "", Boolean.class, false);
    public static final AgentProperty<String> RunningState = new AgentProperty<>("RunningState", "", String.class, "");
    /**
     * The default is the ordinal of AgentRunState.Disconnected, so reordering that enum silently
     * changes this stored default number.
     */
    public static final AgentProperty<Integer> RunningStateInt = new AgentProperty<>(
        "RunningStateInt",
        "",
        Integer.class,
        AgentRunState.Disconnected.ordinal()
    );
    public static final AgentProperty<Boolean> IsConnected = new AgentProperty<>(
        "IsConnected",
        "",
        Boolean.class,
        false
    );
    public static final AgentProperty<Boolean> IsApproved = new AgentProperty<>(
        "IsApproved",
        "",
        Boolean.class,
        false
    );
    @Deprecated (since = "8.3.0")
    public static final AgentProperty<String> LicenseKey = new AgentProperty<>("LicenseKey", "platform", String.class);
    /**
     * Raw List type with a null default, so element types are not checked here.
     */
    public static final AgentProperty<List> LicenseKeys = new AgentProperty<>("LicenseKeys", "platform", List.class, null);
    public static final AgentProperty<String> Version = new AgentProperty<>("Version", "platform", String.class);
    public static final AgentProperty<String> BrowserURL = new AgentProperty<>("BrowserURL", "platform", String.class, null);
    public static final AgentProperty<String> PlatformEdition = new AgentProperty<>("PlatformEdition", "platform", String.class, "");
    public static final AgentProperty<String> CloudPlatformKey = new AgentProperty<>("CloudPlatformKey", "platform", String.class, "");
    /**
     * A single HashMap instance, created when this class is initialized, is passed as the default
     * value.
     */
    public static final AgentProperty<Map> ModuleVersions = new AgentProperty<>("ModuleVersions", "", Map.class, new HashMap());
    public static final AgentProperty<String> LicenseType = new AgentProperty<>("LicenseType", "platform", String.class);
    // lease related agent properties
    public static final AgentProperty<String> LeasedLicenseStatus = new AgentProperty<>("LeasedLicenseStatus", "LeasedLicensing", String.class, "", false);
    /**
     * Like every leased-licensing constant, it passes false so shouldCreateSystemTag() returns
     * false; the Long default here is 0L.
     */
    public static final AgentProperty<Long> LeasedLicenseLastCheck = new AgentProperty<>("LeasedLicenseLastCheck", "LeasedLicensing", Long.class, 0L, false);

    public static final AgentProperty<Long> LeasedLicenseNextCheck = new AgentProperty<>("LeasedLicenseNextCheck", "LeasedLicensing", Long.class, 0L, false);
    public static final AgentProperty<Long> LeasedLicenseExpiration = new AgentProperty<>("LeasedLicenseExpiration", "LeasedLicensing", Long.class, 0L, false);

    public static final AgentProperty<String> LeaseSessionId = new AgentProperty<>("LeaseSessionId", "LeasedLicensing", String.class, "", false);

    public static final AgentProperty<String> LeaseLastKnownActivationProblem = new AgentProperty<>("LeaseLastKnownActivationProblem", "LeasedLicensing", String.class, "", false);
    /**
     * A plain String template rather than an AgentProperty, with one %s placeholder to fill
     * through String.format, e.g. String.format(LeasedLicenseHealth, key).
     */
    public static final String LeasedLicenseHealth = "eam.leased-licenses.%s.status";

    private final String category;
    /**
     * Stays true for every constant except the six leased-licensing ones built with the
     * five-argument constructor and false; it is not final because that constructor sets it after
     * chaining.
     */
    private boolean shouldCreateSystemTag = true;

    public AgentProperty(String name, Class<T> clazz) {
        // Delegates with an empty category, so no default value reaches BasicProperty.
        this(name, "", clazz);
    }

    public AgentProperty(String name, String category, Class<T> clazz) {
        // Calls the BasicProperty constructor that takes no default value.
        super(name, clazz);
        this.category = category;
    }
    public AgentProperty(String name, String category, Class<T> clazz, T defaultValue) {
        super(name, clazz, defaultValue);
        this.category = category;
    }

    public AgentProperty(String name, String category, Class<T> clazz, T defaultValue, boolean shouldCreateSystemTag) {
        // Chains first so the category and default are set, then overwrites the system-tag flag.
        this(name, category, clazz, defaultValue);
        this.shouldCreateSystemTag = shouldCreateSystemTag;

    }

    public String getCategory() {
        return category;
    }

    public boolean shouldCreateSystemTag() { return shouldCreateSystemTag; }

    /**
     * Passes AgentProperty.class as both arguments to PropertyUtils.values and returns its result
     * unchanged.
     */
    protected static AgentProperty<?>[] values() {
        return PropertyUtils.values(AgentProperty.class, AgentProperty.class);
    }

}
