// Stand-in for the platform's named manifest: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection;

public record NamedManifest(String name, ResourceCollectionManifest manifest) {
}
