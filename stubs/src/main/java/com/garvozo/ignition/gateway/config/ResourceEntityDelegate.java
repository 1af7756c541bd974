// Stand-in for the platform's resource entity delegate choice: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config;

public enum ResourceEntityDelegate {
    NONE
}
