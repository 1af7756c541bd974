// Stand-in for the platform's gateway network connection policy: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.gan;

public enum ConnectionSecurityPolicy {
    Unrestricted
}
