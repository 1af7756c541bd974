// Stand-in for the platform's descriptive property (the display name, category and description keys only serve the platform's settings pages): written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.config;

public class BasicDescriptiveProperty<T> extends BasicProperty<T> implements DescriptiveProperty<T> {
    public BasicDescriptiveProperty(String name, String displayNameKey, String category, String descriptionKey,
                                    Class<T> type, T defaultValue) {
        super(name, type, defaultValue);
    }
}
