/*
 * Enumerates the host platforms an upgrade can target, each with a readable description, plus
 * checks for particular platform groups and a lookup by constant name.
 */
package com.garvozo.eam.upgrader;

public enum ArchType {
    Unknown("Unknown"),
    Windows32("Windows 32-bit"),
    Windows64("Windows 64-bit"),
    Linux32("Linux 32-bit"),
    Linux64("Linux 64-bit"),
    OSX("OSX"),
	Linux_ARMHF("Linux ARMHF"),
	Linux_ARMEL("Linux ARMEL"),
	Linux_AARCH64("Linux AARCH64");
    
    private final String desc;

    ArchType(String desc){
        this.desc=desc;
    }

    public String getDescription(){
        return desc;
    }
    
    /**
     * True only for the x86 Linux constants; the ARM Linux constants return false.
     */
    public boolean isLinuxArch() {
    	return this == Linux32 || this == Linux64;
    }
    
    public boolean isArm32HF() {
    	return this == Linux_ARMHF;
    }

    public boolean isAarch64() {
        return this == Linux_AARCH64;
    }
    
    /**
     * Matches the exact, case-sensitive constant name, not the description. For example,
     * 'Linux_ARMHF' gives Linux_ARMHF, but 'Linux ARMHF' gives Unknown, as do null and any other
     * text.
     */
    public static ArchType fromString(String archStr) {
    	ArchType archType = Unknown;
    	if(Windows32.name().equals(archStr))  archType = Windows32;
    	else if(Windows64.name().equals(archStr))  archType = Windows64;
    	else if(Linux32.name().equals(archStr))  archType = Linux32;
    	else if(Linux64.name().equals(archStr))  archType = Linux64;
    	else if(OSX.name().equals(archStr))  archType = OSX;
    	else if(Linux_ARMEL.name().equals(archStr))  archType = Linux_ARMEL;
    	else if(Linux_ARMHF.name().equals(archStr))  archType = Linux_ARMHF;
        else if(Linux_AARCH64.name().equals(archStr)) archType = Linux_AARCH64;
    	return archType;
    }
}
