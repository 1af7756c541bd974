/*
 * Holds the module identifier string for code that refers to this module.
 */
package com.garvozo.eam;

public class ModuleInfo {

    public static final String MODULE_ID = "com.garvozo.eam";


}
