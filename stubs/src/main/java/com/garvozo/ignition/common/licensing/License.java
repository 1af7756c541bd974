// Stand-in for the platform's activated licence: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.licensing;

/** The stand-in never activates a licence, so no instance exists at run time. */
public class License {
    private final CDKey cdKey;

    public License(CDKey cdKey) {
        this.cdKey = cdKey;
    }

    public CDKey getCDKey() {
        return cdKey;
    }
}
