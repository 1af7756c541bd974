// Stand-in for the platform's resource collection (project) manifest: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection;

import java.util.function.Consumer;

public record ResourceCollectionManifest(String title, String description, boolean enabled, boolean inheritable,
                                         String parent) {
    public String getDescription() {
        return description;
    }

    public ResourceCollectionManifest copy(Consumer<Builder> changes) {
        Builder b = new Builder(this);
        changes.accept(b);
        return new ResourceCollectionManifest(b.title, b.description, b.enabled, b.inheritable, b.parent);
    }

    public static final class Builder {
        private final String title;
        private final String description;
        private final boolean enabled;
        private final boolean inheritable;
        private String parent;

        private Builder(ResourceCollectionManifest m) {
            title = m.title;
            description = m.description;
            enabled = m.enabled;
            inheritable = m.inheritable;
            parent = m.parent;
        }

        public Builder setParent(String parent) {
            this.parent = parent;
            return this;
        }
    }
}
