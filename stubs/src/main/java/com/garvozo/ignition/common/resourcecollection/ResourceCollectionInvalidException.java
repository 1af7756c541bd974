// Stand-in for the platform's invalid-collection exception: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection;

public class ResourceCollectionInvalidException extends Exception {
    public ResourceCollectionInvalidException(String message) {
        super(message);
    }
}
