// Stand-in for the platform's category of the configuration menu: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.models;

import java.io.Serializable;

public class ConfigCategory implements Serializable {
    private final String name;
    private final String titleKey;
    private final int order;

    public ConfigCategory(String name, String titleKey, int order) {
        this.name = name;
        this.titleKey = titleKey;
        this.order = order;
    }

    public String getName() {
        return name;
    }
}
