// Stand-in for the platform's database connection resource description: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.datasource.config;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

public final class DatabaseConnectionResource {
    public static final ResourceType RESOURCE_TYPE = new ResourceType("ignition", "database-connection");

    private DatabaseConnectionResource() {
    }
}
