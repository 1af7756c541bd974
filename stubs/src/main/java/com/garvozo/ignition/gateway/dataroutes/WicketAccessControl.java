// Stand-in for the platform's access control of a data route by gateway web section: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.dataroutes;

public enum WicketAccessControl {
    STATUS_SECTION
}
