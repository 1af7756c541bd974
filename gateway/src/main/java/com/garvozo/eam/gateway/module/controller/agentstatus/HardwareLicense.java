package com.garvozo.eam.gateway.module.controller.agentstatus;

import java.io.Serializable;

/**
 * Class is used to hold a mapping between a license key and its hardware license.
 */

public class HardwareLicense implements Serializable {
    private final String licenseKey;
    /**
     * The array is stored and returned as the same reference, so changes made by any holder affect
     * this object.
     */
    private final byte[] license;


    /**
     * Constructor for HardwareLicense class.
     * @param licenseKey is the license key.
     * @param license is the hardware license.
     */
    public HardwareLicense(String licenseKey, byte[] license) {
        this.licenseKey = licenseKey;
        this.license = license;
    }

    /**
     * @return the license key.
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * @return retrieve the hardware license as bytes.
     */
    public byte[] getLicenseBytes(){
        return license;
    }

}
