// Stand-in for the platform's project change operation: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.resourcecollection;

/** expectedSignature is null for a create. */
public record ChangeOperation(Resource resource, ResourceSignature expectedSignature) {
    public static ChangeOperation newCreateOp(Resource resource) {
        return new ChangeOperation(resource, null);
    }

    public static ChangeOperation newModifyOp(Resource resource, ResourceSignature expectedSignature) {
        return new ChangeOperation(resource, expectedSignature);
    }
}
