// Stand-in for the platform's edge-edition system property names: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.model;

public enum EdgeSystemProperties {
    ProjectName, TagProvider
}
