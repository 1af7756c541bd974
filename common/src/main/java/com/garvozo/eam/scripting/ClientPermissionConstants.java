/*
 * Holds a single string constant, the EAM permission identifier.
 */
package com.garvozo.eam.scripting;

public class ClientPermissionConstants {
    public static final String EAM_PERMISSION_ID = "eam";

}
