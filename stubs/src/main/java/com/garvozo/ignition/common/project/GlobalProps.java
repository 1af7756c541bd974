// Stand-in for the platform's project global properties resource: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceType;

public class GlobalProps {
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "global-props");

    private String defaultSQLTagsProviderName = "default";
    private String defaultDatasourceName = "";

    public String getDefaultSQLTagsProviderName() {
        return defaultSQLTagsProviderName;
    }

    public void setDefaultSQLTagsProviderName(String name) {
        this.defaultSQLTagsProviderName = name;
    }

    public void setDefaultDatasourceName(String name) {
        this.defaultDatasourceName = name;
    }

    /** Stored as the resource's "config.json". */
    public Resource toResource(String projectName) {
        return Resource.newBuilder()
            .setResourceCollectionName(projectName)
            .setResourcePath(RESOURCE_TYPE.subPath(""))
            .putData("config.json", new Gson().toJson(this))
            .build();
    }
}
