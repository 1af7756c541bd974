/*
 * Shared string constants for the upgrade assistant: startup parameter keys, the wrapper native
 * library file names that AssistantUtils.getArchitectureByName maps to ArchType values, gateway
 * state strings, outcome and status property keys, the status file name, and line patterns.
 * Nothing here is computed; each value is a fixed literal compared or looked up elsewhere.
 */
package com.garvozo.eam.upgrader;

public class AssistantConstants {
    // Startup parameters keys
    public static final String BASE_DIR_KEY = "baseDir";
    public static final String UPGRADE_ZIP_KEY = "upgradeZip";
    public static final String HTTP_PORT_KEY = "httpPort";
    public static final String LIB_DIR_KEY = "libDir";
    public static final String DATA_DIR_KEY = "dataDir";
    public static final String USERLIB_DIR_KEY = "userlibDir";
    public static final String LOGS_DIR_KEY = "logsDir";
    public static final String BRAND_KEY = "brand";
    public static final String IGNITION_CONF_KEY = "ignitionConf";
    public static final String EXPLODED_ZIP_KEY = "explodedZipPath";
    public static final String IGNITION_CONF_SUFFIX = ".conf";
    
    // Wrapper native library file names, used to detect the architecture
   public static final String WINDOWS_32 = "wrapper-windows-x86-32.dll";
    public static final String WINDOWS_64 = "wrapper-windows-x86-64.dll";
    public static final String LINUX_32 = "libwrapper-linux-x86-32.so";
    public static final String LINUX_64 = "libwrapper-linux-x86-64.so";
    public static final String OSX = "libwrapper-macosx-universal-64.dylib";
    /**
     * Both macOS library names map to ArchType.OSX.
     */
    public static final String OSX_ARM = "libwrapper-macosx-arm-64.dylib";
    public static final String LINUX_ARMHF = "libwrapper-linux-armhf-32.so";
    public static final String LINUX_ARMEL = "libwrapper-linux-armel-32.so";
    /**
     * This name and LINUX_AARCH64 both map to ArchType.Linux_AARCH64.
     */
    public static final String LINUX_AARCH64_OLD = "libwrapper-linux-armhf-64.so";
    public static final String LINUX_AARCH64 = "libwrapper-linux-arm-64.so";

    // Gateway states
    public static final String STOPPED = "STOPPED";
    /**
     * AssistantUtils returns STARTING or FAULTED itself when the status page answers 503.
     */
    public static final String STARTING = "STARTING";
    public static final String RUNNING = "RUNNING";
    public static final String STOPPING = "STOPPING";
    public static final String FAULTED = "FAULTED";
    public static final String UNREACHABLE = "UNREACHABLE";
    /**
     * Prefix of the text the HTTP helpers in AssistantUtils return when a request throws; it is
     * followed by ': ' and the exception message.
     */
    public static final String IOERROR = "IOERROR";

    /**
     * Default result of AssistantUtils.getGatewayState when the response has no element starting
     * with 'ContextStatus'.
     */
    public static final String UNKNOWN = "UNKNOWN";
    
    
    public static final String NEEDS_COMMISSIONING = "NEEDS_COMMISSIONING";
    
    // Assistant outcomes
    public static final String SUCCESS = "SUCCESS";
    public static final String FAILURE = "FAILURE";

    public static final String ARCH_KEY = "arch";
    
    // Global status properties
    public static final String PLATFORM_VERSION_KEY = "platformVersion";
    public static final String INSTALLED_MODULES_KEY = "installedModules";
    public static final String MODULE_ID_KEY = "moduleId";
    public static final String MODULE_NAME_KEY = "moduleName";
    public static final String MODULE_VERSION_KEY = "moduleVersion";
    public static final String MODULE_DESC_KEY = "moduleDesc";
    public static final String MODULE_VENDOR_NAME_KEY = "moduleVendorName";
    public static final String REDUNDANT_ROLE_KEY = "redundantRole";
    public static final String APPLICABLE_AGENTS_KEY = "applicableAgents";
    
    public static final String UPGRADE_RESULT_FILE = "upgrade-assistant-status.txt";

    /**
     * Each entry is a regular expression anchored at the start of a line. The third one also
     * matches when up to four spaces or a '#' precede RUN_AS_USER=, so a commented-out setting
     * matches too.
     */
    public static final String[] IGNITION_SH_KEEP_PATTERNS = { "APP_NAME=", "APP_LONG_NAME=", "^( {0,4}|#)?RUN_AS_USER=" };
}
