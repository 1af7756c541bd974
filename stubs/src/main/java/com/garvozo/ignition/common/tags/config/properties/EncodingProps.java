// Stand-in for the platform's tag JSON encoding property names: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.tags.config.properties;

public enum EncodingProps {
    Name("name"), TagType("tagType"), Tags("tags");

    private final String name;

    EncodingProps(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
