// Stand-in for the platform's permission a data route requires: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.dataroutes;

public enum PermissionType {
    READ, WRITE
}
