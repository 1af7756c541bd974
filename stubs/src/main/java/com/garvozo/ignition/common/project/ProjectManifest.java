// Stand-in for the platform's older project manifest: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.project;

public class ProjectManifest {
    private final String description;
    private final String parent;

    public ProjectManifest(String description, String parent) {
        this.description = description;
        this.parent = parent;
    }

    public String getDescription() {
        return description;
    }

    public String getParent() {
        return parent;
    }
}
