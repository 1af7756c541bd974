// Stand-in for the platform's property with display name and description keys: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.config;

public interface DescriptiveProperty<T> extends Property<T> {
}
