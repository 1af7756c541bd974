// Stand-in for the platform's project change event: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection;

public record ResourceCollectionChangeEvent(String collectionName) {
}
