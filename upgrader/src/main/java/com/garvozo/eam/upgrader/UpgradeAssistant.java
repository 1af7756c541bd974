package com.garvozo.eam.upgrader;

import com.garvozo.eam.upgrader.gatewaycontrol.GatewayControl;
import com.garvozo.eam.upgrader.gatewaycontrol.GatewayControlFactory;
import com.garvozo.eam.upgrader.gatewaycontrol.ProcessException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Drives an in-place Gateway upgrade from an upgrade zip. The steps run in a fixed order: extract
 * the zip, stop the Gateway, back up, copy the new files, run the .conf upgrader, start the
 * Gateway and clean up. A failure after the backup restores every backed-up folder and restarts
 * the Gateway. Several failure paths end the JVM with System.exit(1) rather than throwing.
 */
public class UpgradeAssistant {

    private static final String BRAND_DEFAULT = "ignition";
    private static final String BACKUP_FOLDER = "_upgradebackup_";
    private static final Logger logger = LoggerFactory.getLogger("UpgradeAssistant");
    private static final String FOLDER_NOT_FOUND = "Folder '%s' was not found";
    private static final String USERLIB_DIR = "user-lib";
    private static final String MODULES_DIR = "modules";
    private static final String LIB_DIR = "lib";
    private static final String WEBSERVER_DIR = "webserver";
    private static final String WEBAPPS_FOLDER = "webapps";
    private static final String COPY_ERROR = "Could not copy %s to %s";
    private static final String WRITE_PERMISSION_ERROR = ": write permission not allowed";
    private static final String IGNORING_FILE = "Ignoring file %s";
    
    /**
     * Glob-free regex matched against the file name only, such as
     * "mssql-jdbc_auth-12.2.0.x64.dll". The dots before "dll" match any character.
     */
    private static final String MSSQL_AUTH_PATH_PATTERN = "regex:mssql-jdbc_auth.*.dll";

    /**
     * Reported through setUpgradeState for logging. No step checks the current state.
     */
    public enum UpgradeState {
        INIT,
        EXTRACT_UPGRADE_ZIP,
        STOP_GATEWAY,
        BACKUP_FILES,
        COPY_FILES,
        UPDATE_IGNITION_CONF,
        START_GATEWAY,
        CLEAN_UP,
        SUCCESS,
        FAILURE
    }

    /**
     * Carried by UpgradeException to say which step failed.
     */
    public enum FailReason {
        MISSING_PROPERTY,
        FILE_NOT_FOUND,
        INSUFFICIENT_PERMISSIONS,
        ARCH_MISMATCH_ERROR,
        IO_ERROR,
        GATEWAY_STOP_ERROR,
        GATEWAY_START_ERROR,
        LAUNCH_UPGRADE_ASSISTANT_ERROR,
        CONF_UPGRADER_FAILURE,
        ROLLBACK_FAILURE,
        FAULTED_GATEWAY
    }
    
    // Ignition 8.3 adds new JDBC driver modules for certain databases, which are always added if missing.
    // The new SQL historian module is only added if the historian module is installed.
    private static final List<String> ADDED_JDBC_MODULES_8_3 = List.of(
        "com.garvozo.jdbc.mariadb", 
        "com.garvozo.jdbc.mssql", 
        "com.garvozo.jdbc.postgresql"
    );
    private static final String ADDED_HISTORIAN_MODULE_8_3 = "com.garvozo.historian.sql";

    private final Properties systemArgs = new Properties();

    private final File baseDir;
    private final File libDir;
    private final File webserverDir;
    private final File dataDir;
    private final File userlibDir;
    private final File logsDir;
    private final File backupFolder;
    private final Map<File, File> backupTargets;

    private File extractedZip;

    private UpgradeState currentState = UpgradeState.INIT;

    private ArchType targetArch = null;
    private GatewayControl gwControl = null;
    private List<String> filesToIgnore = new ArrayList<>();

    /**
     * If explodedZipPath names a folder that no longer exists, the full path runs and extracts
     * into a new temp folder instead. Any UpgradeException that reaches here, including one thrown
     * from a rollback's restart attempt, ends with exit code 1.
     */
    public static void main(String[] args) {
        try {
            UpgradeAssistant ua = new UpgradeAssistant(args);
            Optional<String> zipOpt = ua.getExplodedZipPath();
            if (zipOpt.isPresent()) {
                File explodedFolder = new File(zipOpt.get());

                if (explodedFolder.exists()) {
                    logger.info("Beginning upgrade process. Using previously exploded zip.");
                    ua.executePreparedUpgrade();
                } else {
                    String logMsg = String.format("Beginning upgrade process. Previously exploded zip was not found at '%s', it will be exploded now.", zipOpt.get());
                    logger.info(logMsg);
                    ua.executeFullUpgrade();
                }
            } else {
                logger.info("Beginning upgrade process. Exploded zip was not provided, it will be exploded now.");
                ua.executeFullUpgrade();
            }
        } catch (UpgradeException e) {
            logger.error("UpgradeException occurred", e);
            System.exit(1);
        }
    }

    /**
     * Reads key=value args over the defaults brand=ignition and ignitionConf=ignition.conf.
     * baseDir and httpPort are required. libDir, dataDir, userlibDir and logsDir default to
     * subfolders of baseDir. All four backup targets must already exist, or construction fails
     * with FILE_NOT_FOUND.
     */
    public UpgradeAssistant(String[] args) throws UpgradeException {
        logger.info("Starting Upgrade Assistant");

        systemArgs.setProperty("brand", BRAND_DEFAULT);
        systemArgs.setProperty("ignitionConf", "ignition.conf");
        for (int i = 0; i < args.length; i++) {
            String[] arg = args[i].split("=");
            // An arg with no '=' or with more than one '=' ends the process here with exit code 1,
            // not an UpgradeException.
            if (arg.length != 2) {
                String logMsg = String.format("Arg format incorrect format for '%s', expecting 'key=value'", args[i]);
                logger.error(logMsg);
                System.exit(1);
            } else {
                String argName = arg[0];
                String argValue = arg[1];
                systemArgs.setProperty(argName, argValue);
            }
        }

        String baseDirStr = systemArgs.getProperty("baseDir");

        if (baseDirStr == null) {
            throw new UpgradeException(FailReason.MISSING_PROPERTY, "baseDir property was not set");
        }

        baseDir = new File(baseDirStr);

        if (!baseDir.exists()) {
            throw new UpgradeException(FailReason.FILE_NOT_FOUND, String.format(FOLDER_NOT_FOUND, baseDirStr));
        }

        // Only presence is checked. The value is parsed as an int later, in waitForGatewayStart.
        if (!systemArgs.containsKey("httpPort"))
            throw new UpgradeException(FailReason.MISSING_PROPERTY, "httpPort property was not set");

        String libDirStr = systemArgs.getProperty("libDir", baseDir.getPath() + File.separator + LIB_DIR);
        libDir = new File(libDirStr);

        String dataDirStr = systemArgs.getProperty("dataDir", baseDir.getPath() + File.separator + "data");
        dataDir = new File(dataDirStr);

        String userlibDirStr = systemArgs.getProperty("userlibDir", baseDir.getPath() + File.separator + USERLIB_DIR);
        userlibDir = new File(userlibDirStr);

        webserverDir = new File(baseDir.getPath() + File.separator + WEBSERVER_DIR);

        SimpleDateFormat sdf = new SimpleDateFormat("MMddyyyy_HHmm");

        // The suffix has minute resolution, in the form month, day, four-digit year, underscore,
        // hour, minute. Two runs within the same minute share one backup folder.
        String backupFolderStr = BACKUP_FOLDER + sdf.format(new Date());
        try {
            File dataVolumeDir = new File("/media/ign-data");
            File dataDirCanonicalParentDir = dataDir.getCanonicalFile().getParentFile();

            // The backup goes onto the data volume only when the data folder is a symlink whose
            // real parent is exactly /media/ign-data. File.equals compares path strings. In every
            // other case the backup sits inside the installation folder.
            if (Files.isSymbolicLink(dataDir.toPath()) && dataDirCanonicalParentDir.equals(dataVolumeDir)) {
                backupFolder = new File(dataVolumeDir.getPath() + File.separator + backupFolderStr);
            } else {
                backupFolder = new File(baseDir.getPath() + File.separator + backupFolderStr);
            }
        } catch (IOException e) {
            throw new UpgradeException(FailReason.IO_ERROR, "Error determining if data folder is a symlink", e);
        }

        Path bfd = backupFolder.toPath();
        backupTargets = new HashMap<>();
        // Each live folder maps to backupFolder/<its name>. The same map drives the write check,
        // the backup and the restore. HashMap iteration order is not fixed, so no step may depend
        // on which folder is handled first.
        backupTargets.put(libDir, bfd.resolve(libDir.getName()).toFile());
        backupTargets.put(userlibDir, bfd.resolve(userlibDir.getName()).toFile());
        backupTargets.put(webserverDir, bfd.resolve(webserverDir.getName()).toFile());
        backupTargets.put(dataDir, bfd.resolve(dataDir.getName()).toFile());

        for (File f : backupTargets.keySet()) {
            if (!f.exists()) {
                throw new UpgradeException(FailReason.FILE_NOT_FOUND, String.format(FOLDER_NOT_FOUND, f.getPath()));
            }
        }

        if (systemArgs.containsKey("explodedZipPath")) {
            String explodedZipPath = systemArgs.getProperty("explodedZipPath");
            extractedZip = new File(explodedZipPath);
        }

        logsDir = new File(systemArgs.getProperty("logsDir", baseDir.getPath() + File.separator + "logs"));

        // Determine what system is being upgraded
        targetArch = AssistantUtils.getArchitecture(libDir);
        // The architecture read from the installed lib is what checkInstallArchitecture compares
        // the zip against.
        gwControl = GatewayControlFactory.getControlObject(targetArch, baseDir);
    }

    /**
     * Returns an absolute path to the exploded upgrade zip, if set. True folder existence
     * is not guaranteed.
     *
     * @return an optional string for the explodedZipPath property
     */
    public Optional<String> getExplodedZipPath() {
        return Optional.ofNullable(systemArgs.getProperty("explodedZipPath"));
    }

    public void setExplodedZipPath(String thePath) {
        systemArgs.setProperty("explodedZipPath", thePath);
    }

    /**
     * Launch a new instance of UpgradeAssistant in a separate process.
     *
     * @param workingDirPath the path to a folder that contains upgrade-assistant.jar
     * @param javaExecutable the path to a jre bin/java executable
     * @throws UpgradeException if an error is encountered when a separate UpgradeAssistant JVM is being launched
     */
    public void executeDetachedProcess(String workingDirPath, String javaExecutable) throws UpgradeException {
        // Every current property, including defaults and explodedZipPath, is forwarded as
        // key=value. The child's constructor therefore sees the same configuration. The jar is
        // named relative to workingDir, which becomes the child's working directory.
        final File workingDir = new File(workingDirPath);

        File upgradeJar = new File(workingDirPath + File.separator + "upgrade-assistant.jar");

        if (!upgradeJar.exists()) {
            throw new UpgradeException(FailReason.FILE_NOT_FOUND, String.format("upgrade-assistant.jar not found in '%s'", workingDirPath));
        }

        List<String> params = new ArrayList<>(systemArgs.size() + 3);

        params.add(javaExecutable);
        params.add("-jar");
        params.add("upgrade-assistant.jar");

        final Set<String> propNames = systemArgs.stringPropertyNames();

        for (String propName : propNames) {
            params.add(propName + "=" + systemArgs.getProperty(propName));
        }

        try {
            AssistantUtils.runExternalProcess(params, workingDir, AssistantUtils.ExternalProcessType.LaunchUpgrade);
        } catch (ProcessException e) {
            throw new UpgradeException(FailReason.LAUNCH_UPGRADE_ASSISTANT_ERROR, "upgrade-assistant.jar could not be executed", e);
        }
    }

    /**
     * Checks everything that must be verified before the Gateway can be stopped. If any issues are detected by this
     * method, an UpgradeException with an associated FailReason is thrown. Returns the path to the exploded upgrade zip
     * upon successful validation.
     *
     * @throws UpgradeException if an error is encountered with an associated FailReason
     */
    public String prepForUpgrade() throws UpgradeException {
        // Runs while the Gateway is still up. Nothing in the installation is touched here, only
        // the temp extraction folder.
        logger.info("Preparing for upgrade");
        try {
            if (!isWindows()) {
                // If running a non-windows system, confirm we have WRITE permission of the installation folder
                confirmFolderWriteAccess();
            }

            setUpgradeState(UpgradeState.EXTRACT_UPGRADE_ZIP);
            unpackZip();
            checkInstallArchitecture();

        } catch (UpgradeException e) {
            // We're not going to use this zip
            if (extractedZip != null && extractedZip.exists()) {
                // extractedZip can also be a folder passed as explodedZipPath at construction,
                // which is deleted here as well when the write check fails.
                FileUtils.deleteQuietly(extractedZip);
            }
            throw e;
        }

        return extractedZip.getAbsolutePath();
    }

    /**
     * Execute the upgrade using a previously extracted zip. The path to this directory must be previously set with the
     * setExplodedZipPath method.
     *
     * @throws UpgradeException if an error is encountered with an associated FailReason
     */
    public void executePreparedUpgrade() throws UpgradeException {
        // The result file lives in the process working directory. It is removed first so a stale
        // result from an earlier run cannot be copied into the data folder.
        logger.info("Executing prepared upgrade");

        File resultFile = getResultFile();

        if (resultFile.exists()) {
            resultFile.delete();
        }

        String explodedZipPath = systemArgs.getProperty("explodedZipPath");

        if (explodedZipPath == null) {
            throw new UpgradeException(FailReason.MISSING_PROPERTY, String.format("Property '%s' was not set", "explodedZipPath"));
        }

        // Re-read here because this method can be the entry point when a prepared zip is used.
        targetArch = AssistantUtils.getArchitecture(libDir);
        gwControl = GatewayControlFactory.getControlObject(targetArch, baseDir);
        if (gwControl == null) {
            throw new UpgradeException(FailReason.ARCH_MISMATCH_ERROR, "No gateway control for architecture " + targetArch);
        }

        setUpgradeState(UpgradeState.STOP_GATEWAY);
        // No files have been changed yet, so a failure to stop the Gateway needs no rollback
        stopGateway();

            try {
                setUpgradeState(UpgradeState.BACKUP_FILES);
                backupInstallation();
            } catch (Exception e) {
                // A backup failure exits with code 1 after restarting the Gateway. If that restart
                // throws, cleanup and exit are skipped and the exception propagates instead.
                String errMsg = "Upgrade attempt aborted. No files were changed. Attempting to restart Gateway. Error=" + e.getMessage();
                logResults("FAILURE: " + errMsg, false);
                logger.error(errMsg, e);
                // A rollback is not needed; backup did not execute
                startGateway();
                // This also deletes any partial backup folder, which is safe because no
                // installation file was changed yet.
                cleanup();
                System.exit(1);
            }
            try {
                // Any exception from here on, including FAULTED_GATEWAY when the upgraded Gateway
                // fails to reach a running state, triggers a full rollback.
                setUpgradeState(UpgradeState.COPY_FILES);
                updateBaseFolder();
                updateLibFolder();
                updateWebServerFolder();
                updateUserLibFolder();

                // Must follow updateLibFolder, because the upgrader runs on the new lib's JRE and
                // common jar.
                setUpgradeState(UpgradeState.UPDATE_IGNITION_CONF);
                updateIgnitionConf();

                // Opening without append truncates the result file to empty.
                logResults("", false);
                // Write result file here for the next startup; otherwise, it will be overwritten by future function
                // calls to logResults.
                copyResultFile(resultFile);
                setUpgradeState(UpgradeState.START_GATEWAY);
                startGateway();
                setUpgradeState(UpgradeState.CLEAN_UP);
                cleanup();
                logResults("SUCCESS", false);
                // Again, copy result file to data folder because it just got recreated with logResults("SUCCESS")
                copyResultFile(resultFile);
            } catch (Exception e) {
                String errMsg = "Upgrade failed. A rollback will now be attempted using backed up folders. Error=" + e.getMessage();
                logResults("FAILURE: " + errMsg, false);
                logger.error(errMsg, e);
                // restoreFailedUpgrade does not throw. Its own failures end the process.
                restoreFailedUpgrade();
            }
    }

    /**
     * A copy failure is only logged and does not stop the upgrade.
     */
    private void copyResultFile(File resultFile) {
        try {
            FileUtils.copyFileToDirectory(resultFile, dataDir);
        } catch (IOException e) {
            logger.error(String.format(COPY_ERROR, resultFile.getAbsolutePath(), dataDir.getAbsolutePath()));
        }
    }

    /**
     * Run a full Ignition upgrade. This method will first extract the upgrade zip given by the
     * upgradeZip property.
     *
     * @throws UpgradeException if an error is encountered with an associated FailReason
     */
    public void executeFullUpgrade() throws UpgradeException {
        // prepForUpgrade returns the new extraction folder, and storing it makes
        // executePreparedUpgrade use it.
        String explodedZipPath = prepForUpgrade();
        systemArgs.setProperty("explodedZipPath", explodedZipPath);
        executePreparedUpgrade();
    }

    /**
     * Returns the current upgrade state
     *
     * @return the current UpgradeState
     */
    public UpgradeState getUpgradeState() {
        return currentState;
    }

    /**
     * Set a new upgrade state. Used for informative messages only.
     *
     * @param newState - UpgradeState enum value indicating the state transition
     */
    public void setUpgradeState(UpgradeState newState) {
        String logMsg = String.format("Upgrade state has transitioned from %s to %s", currentState, newState);
        logger.info(logMsg);
        currentState = newState;
    }

    /**
     * Check periodically to ensure the Gateway has started up successfully
     *
     * @return the gateway state string
     */
    protected String waitForGatewayStart() {
        // Polls every 5000 ms while the elapsed count is at most 15 * 60000 = 900000 ms. That
        // allows up to 181 polls and about 15 minutes of sleep. It returns the last state seen. On
        // timeout or interrupt that can still be STARTING, UNKNOWN or an IOERROR value, which
        // startGateway treats as a failure.
        String state = "UNKNOWN";
        int httpPort = Integer.parseInt(systemArgs.getProperty("httpPort"));
        int currentWaitMillis = 0;
        int pollIntervalMillis = 5000;
        int maxMinutes = 15;
        int maxMillis = 60000 * maxMinutes;

        while (currentWaitMillis <= maxMillis) {
            state = AssistantUtils.getGatewayState(httpPort);
            String msg = String.format("Gateway state=%s", state);
            logger.info(msg);
            // Any other state, including a faulted one, ends the wait at once.
            if (!("STARTING".equals(state) || "UNKNOWN".equals(state) || state.startsWith("IOERROR"))) {
                break;
            }

            currentWaitMillis += pollIntervalMillis;

            try {
                Thread.sleep(pollIntervalMillis);
            } catch (InterruptedException e) {
                logger.info("waitForGatewayStart interrupted", e);
                break;
            }
        }

        return state;
    }

    /**
     * Confirm WRITE access to all folders that will be modified during the upgrade process.
     * This process is not necessary on Windows.
     *
     * @throws UpgradeException if write access is not permitted for any target folder
     */
    protected void confirmFolderWriteAccess() throws UpgradeException {
        // The backup folder itself may not exist yet, so its parent is what must be writable.
        logger.info("Checking folder write access");

        // Confirm that the base installation folder is writable
        if (!Files.isWritable(baseDir.toPath())) {
            throw new UpgradeException(FailReason.INSUFFICIENT_PERMISSIONS, baseDir.getAbsolutePath() + WRITE_PERMISSION_ERROR);
        }

        // Confirm the 4 main folders that are backed up are writable
        for (Map.Entry<File, File> entry : backupTargets.entrySet()) {
            File fromDir = entry.getKey();
            if (!Files.isWritable(fromDir.toPath())) {
                throw new UpgradeException(FailReason.INSUFFICIENT_PERMISSIONS, fromDir.getAbsolutePath() + WRITE_PERMISSION_ERROR);
            }
        }

        // Confirm we can write to the parent folder of the backup folder
        if (!Files.isWritable(backupFolder.getParentFile().toPath())) {
            throw new UpgradeException(FailReason.INSUFFICIENT_PERMISSIONS, backupFolder.getParentFile().getPath() + WRITE_PERMISSION_ERROR);
        }
    }

    /**
     * Extract the upgrade zip to a temporary folder
     */
    protected void unpackZip() throws UpgradeException {
        // Each run extracts into a new folder named upgradeassist_<epoch millis> under
        // java.io.tmpdir.
        String upgradeZipPath = systemArgs.getProperty("upgradeZip");
        if (upgradeZipPath == null) {
            throw new UpgradeException(FailReason.MISSING_PROPERTY, "upgradeZip property not set");
        }

        File upgradeZip = new File(upgradeZipPath);
        if (!upgradeZip.exists()) {
            throw new UpgradeException(FailReason.FILE_NOT_FOUND, String.format("Upgrade zip file not found at %s", upgradeZipPath));
        }

        /*
         * Modernization of this code should be done very carefully.
         * The basic checks done when extracting zip files are not very strong (e.g. 'entryFile.getCanonicalPath()' can be tricked)
         * If modernizing, make sure all files are of a safe name and being replaced with normal files (not symlinks)
         */
        String tmpFolderStr = System.getProperty("java.io.tmpdir") + File.separator + "upgradeassist_" + new Date().getTime();
        // mkdir creates only one level, so java.io.tmpdir must already exist. The existence check
        // below is the only failure signal.
        extractedZip = new File(tmpFolderStr);
        extractedZip.mkdir();

        if (!extractedZip.exists()) {
            throw new UpgradeException(FailReason.IO_ERROR, String.format("Temp folder could not be created at %s", tmpFolderStr));
        }

        // This local baseDir is the extraction root and shadows the installation-folder field for
        // the rest of the method.
        Path baseDir = extractedZip.toPath().toAbsolutePath();

        try (ZipFile zipFile = new ZipFile(upgradeZip)) {

            // Using ZipFile.entries(), carefully handle file paths and names from the upgrade zip file.

            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                ZipEntry ze = e.nextElement();
                String fileName = ze.getName();

                // Resolve the path through a utility that enforces basic protections against ZipSlip types
                // of attacks, then convert back to a file
                File newFile;
                try {
                    newFile = SecurePathUtils.resolvePath(baseDir, fileName).toFile();
                } catch (IllegalArgumentException ex) {
                    // The file has an illegal name/path; log it and skip the entry
                    logger.warn(String.format("Invalid entry with name '%s'", fileName), ex);
                    // A rejected entry is skipped, not fatal, so extraction goes on without it.
                    continue;
                }

                // Parent folders are created for every file because a zip need not contain
                // explicit directory entries.
                if (ze.isDirectory()) {
                    newFile.mkdirs();
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    newFile.getParentFile().mkdirs();

                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = zipFile.getInputStream(ze);
                        out = new FileOutputStream(newFile);

                        IOUtils.copy(in, out);
                    } finally {
                        IOUtils.closeQuietly(in);
                        IOUtils.closeQuietly(out);
                    }
                }
            }

        } catch (Exception e) {
            // Covers all RuntimeException ZipFile can throw, and IOExceptions
            throw new UpgradeException(FailReason.IO_ERROR, "Exception when extracting upgrade zip", e);
        }
        // The 'try with resources' block already takes care of closing the ZipFile instance
    }

    /**
     * Confirm that the upgrade zip is for the same architecture as the installation being upgraded.
     *
     * @throws UpgradeException if the upgrade zip is for a different architecture than is being upgraded.
     */
    protected void checkInstallArchitecture() throws UpgradeException {
        // The enum values are compared by identity. A zip with no recognisable lib architecture
        // fails unless the installation's lookup gives the same result.
        ArchType upgradeZipArch = AssistantUtils.getArchitecture(new File(extractedZip.getPath() + File.separator + LIB_DIR));

        if (upgradeZipArch != targetArch) {
            throw new UpgradeException(FailReason.ARCH_MISMATCH_ERROR,
                    String.format("Cannot upgrade system. Provided upgrade zip uses architecture '%s', target system uses architecture '%s'",
                            upgradeZipArch, targetArch));
        }
    }

    /**
     * Compile a list of the File objects in the extracted zip folder that will replace existing installed modules. This
     * method also deletes existing modl files whose replacement has a different module id or file name. Included in
     * the list of files to return are certain newly added modules that aren't already present in the target installation.
     *
     * @return a List of File objects that will replace existing installed modules
     * @throws UpgradeException if an IO error occurs
     */
    protected List<File> determineReplacementModules() throws UpgradeException {
        // Has side effects. Old .modl files whose replacement has a different id or file name are
        // deleted here, before any copy. New modules with no installed counterpart are added only
        // if they are one of the listed JDBC modules, or the SQL historian module when the
        // historian was installed.
        List<File> toReplace = new ArrayList<>();

        FilenameFilter modlFilter = (file, fileName) -> fileName.endsWith(".modl");

        File existingModulesDir = new File(userlibDir.getPath() + File.separator + MODULES_DIR);
        File[] existingModules = existingModulesDir.listFiles(modlFilter);

        File newModulesDir = new File(extractedZip.getPath() + File.separator + USERLIB_DIR + File.separator + MODULES_DIR);
        File[] newModules = newModulesDir.listFiles(modlFilter);

        HashMap<String,File> newModulesMap = new HashMap<>();

        // Populated with all new module files based on moduleId
        for (File theModule : newModules) {
            String moduleId = getModuleInfo(theModule).moduleId;
            // If two new files share a module id, the one listed last wins. listFiles order is not
            // specified.
            newModulesMap.put(moduleId, theModule);
        }

        boolean historianInstalled = false;
        // Loop over the existing modules, determine if a matching module exists in the modules folder
        // of the upgrade zip. Translations map existing module ids to their current ids
        for (File existingModule : existingModules) {
            // Installed ids are translated first, so a module whose id was renamed still matches
            // its new file.
            ModuleIdTranslations.Translation existingModlId = ModuleIdTranslations.translate(getModuleInfo(existingModule).moduleId);

            if (newModulesMap.containsKey(existingModlId.getModuleId())) {
                String logMsg = String.format("Module '%s' will be upgraded", existingModule.getName());
                logger.info(logMsg);

                // Removing matched entries leaves only modules absent from the installation in the
                // map for the loop below.
                File newModuleFile = newModulesMap.remove(existingModlId.getModuleId());
                toReplace.add(newModuleFile);
                
                /*
                 * A module from a previous version may have been changed to a different one, meaning
                 * that names change. We always want to replace the module that got installed previously,
                 * so the old file is removed when the module id or the file name differs.
                 */
                if (existingModlId.wasNameChanged() || !newModuleFile.getName().equals(existingModule.getName())) {
                    logMsg = String.format("Removing old module file '%s' for replacement '%s'",
                            existingModule.getName(), newModuleFile.getName());
                    logger.info(logMsg);
                    // When id and file name both match, the old file stays and is overwritten by
                    // the copy in updateUserLibFolder.
                    FileUtils.deleteQuietly(existingModule);
                }

                // If the historian module is among the installed modules, we will install the sql
                // bridge for convenience.
                if ("com.garvozo.historian".equals(existingModlId.getModuleId())) {
                    historianInstalled = true;
                }
            }
        }

        // newModulesMap now only contains new modules that were not present in the installed modules folder.
        // Now analyze to see if they should be installed anyway
        for (Map.Entry<String,File> entry : newModulesMap.entrySet()) {
            // A new module that is neither listed here nor the historian bridge is never installed
            // by the upgrade.
            if (ADDED_JDBC_MODULES_8_3.contains(entry.getKey()))  {
                // unconditionally add to the replacement list
                logger.info("New JDBC module '{}' will be added", entry.getValue().getName());
                toReplace.add(entry.getValue());
            } else if (ADDED_HISTORIAN_MODULE_8_3.equals(entry.getKey()) && historianInstalled) {
                // new SQL bridge added in 8.3
                logger.info("New Historian module '{}' will be added", entry.getValue().getName());
                toReplace.add(entry.getValue());
            }
        }
        
        return toReplace;
    }

    /**
     * Any failure, including a .modl with no module.xml, is reported as IO_ERROR naming the module
     * file.
     */
    private ModuleXmlParser.AssistantModuleInfo getModuleInfo(File moduleFile) throws UpgradeException {
        try {
            AssistantZipMap moduleZipMap = new AssistantZipMap(moduleFile);
            AssistantZipMap.ZipMapFile moduleXmlEntry = moduleZipMap.get("module.xml");

            byte[] moduleXmlBytes = moduleXmlEntry.getBytes();
            ByteArrayInputStream xmlBis = new ByteArrayInputStream(moduleXmlBytes);

            return ModuleXmlParser.parse(xmlBis, logger);
        } catch (Exception e) {
            throw new UpgradeException(FailReason.IO_ERROR, String.format("Could not extract module.xml from %s", moduleFile.getAbsolutePath()), e);
        }
    }

    /**
     * Manually stop the Gateway process.
     *
     * @throws UpgradeException if the stop command throws an exception
     */
    protected void stopGateway() throws UpgradeException {
        try {
            // Throws before any file is changed, so callers at the stop step need no rollback.
            gwControl.stopGateway(baseDir);
        } catch (ProcessException e) {
            throw new UpgradeException(FailReason.GATEWAY_STOP_ERROR, "Exception thrown when stopping Gateway", e);
        }
    }

    /**
     * Backup select folders. Files in the base folder owned by root are skipped; the backup target
     * folders are copied without following symbolic links.
     */
    protected void backupInstallation() throws UpgradeException {
        try {
            // NonRootFilesOnly rejects directories, and FileUtils.copyDirectory does not descend
            // into a directory its filter rejects. So only top-level, non-root-owned files of the
            // base folder are copied here. The four subfolders are covered by backupTargets below.
            FileUtils.copyDirectory(baseDir, backupFolder, new NonRootFilesOnly());
        } catch (IOException e) {
            throw new UpgradeException(FailReason.IO_ERROR, "IOException when backing up files in main installation folder", e);
        }

        for (Map.Entry<File, File> entry : backupTargets.entrySet()) {
            File fromDir = entry.getKey();
            File intoDir = entry.getValue();

            try {
                // The source is canonicalised so that a symlinked folder, such as a data folder on
                // a separate volume, is copied from its real target. Links inside it are copied as
                // links rather than followed.
                AssistantUtils.copyDirectoryNoFollowLinks(fromDir.getCanonicalFile().toPath(), intoDir.toPath());
              } catch (IOException e) {
                throw new UpgradeException(FailReason.IO_ERROR, String.format("IOException when backing up %s", fromDir.getName()), e);
              }
        }

    }

    /**
     * Update the base folder. On Linux systems, if a split folder structure is being used (the data
     * folder is under /var/lib), the .sh scripts are updated to point to the existing logs and data folders.
     *
     * @throws UpgradeException if any file copy operations fail
     */
    protected void updateBaseFolder() throws UpgradeException {

        // The lines matching IGNITION_SH_KEEP_PATTERNS are read from the old <brand>.sh before it
        // is overwritten and reapplied after. A read failure only logs, and the new script's
        // values then remain.
        File ignitionSh = baseDir.toPath().resolve(getBrand() + ".sh").toFile();
        AssistantUtils.LineTransferUtil replacements = new AssistantUtils.LineTransferUtil(AssistantConstants.IGNITION_SH_KEEP_PATTERNS);
        try {
            replacements.readValues(ignitionSh);
        } catch (IOException e) {
            logger.warn("error reading existing {} properties", ignitionSh.getName());
        }

        // Only top-level files of the zip root are copied. Subfolders are handled by the dedicated
        // update methods.
        File[] newBaseFiles = extractedZip.listFiles(new FilesOnly());

        for (File newBaseFile : newBaseFiles) {
            try {
                if (filesToIgnore.contains(newBaseFile.getName())) {
                    String logMsg = String.format(IGNORING_FILE, newBaseFile.getName());
                    logger.info(logMsg);
                } else {
                    FileUtils.copyFileToDirectory(newBaseFile, baseDir);
                }
            } catch (IOException e) {
                throw new UpgradeException(FailReason.IO_ERROR, String.format("Failed to update base installation file %s", newBaseFile.getName()), e);
            }
        }

        // Ensure that all .sh files in the base folder have the executable bit
        if (!isWindows()) {
            // Get all .sh files and the ignition-gateway script (which is not .sh on linux)
            FilenameFilter executableFilter = (dir, name) -> name.endsWith(".sh") || name.equals("ignition-gateway");
            File[] executableFiles = baseDir.listFiles(executableFilter);

            if (executableFiles != null) {
                for (File executableFile : executableFiles) {
                    //noinspection ResultOfMethodCallIgnored
                    if (!executableFile.setExecutable(true, false)) {
                        logger.error("Failed to set executable bit on {}", executableFile.getName());
                    }
                }
            } else {
                logger.warn("Failed to find expected executable files in base installation folder.");
            }
        }

        try {
            replacements.apply(ignitionSh);
        } catch (IOException e) {
            logger.warn("error applying existing {} properties", ignitionSh.getName());
        }

        // For Linux systems, we need to determine whether or not a split directory structure is
        // in use. If so, the .sh scripts must be updated to reflect that.
        if (dataDir.getAbsolutePath().startsWith("/var/lib")) {
            // These edits run after replacements.apply, so they act on the final script text. As
            // an example, with dataDir /var/lib/x/data a line containing "data becomes
            // "/var/lib/x/data.
            logger.info("Linux split folder structure detected. Some paths need to be updated.");

            updateBaseFile(new File(baseDir + File.separator + String.format("%s.sh", getBrand())),
                    "\"data", "\"" + dataDir.getAbsolutePath());
            updateBaseFile(new File(baseDir + File.separator + "gcu.sh"),
                    "logsDir=logs dataDir=data",
                    String.format("logsDir=%s dataDir=%s", logsDir.getAbsolutePath(), dataDir.getAbsolutePath()));
            updateBaseFile(new File(baseDir + File.separator + "gwcmd.sh"),
                    "dataDir=data", String.format("dataDir=%s", dataDir.getAbsolutePath()));
        }

        String logMsg = String.format("%d base installation files updated successfully", newBaseFiles.length);
        logger.info(logMsg);
    }

    /**
     * Update a base installation file to recognize custom data directory path. Files that do not exist are skipped.
     *
     * @param theFile    the file that needs to be updated
     * @param toReplace  the string that needs to be replaced
     * @param replacement the replacement string
     * @throws UpgradeException if the file cannot be read or written
     */
    protected void updateBaseFile(File theFile, String toReplace, String replacement) throws UpgradeException {
        // Every occurrence in every matching line is replaced, and the file is always rewritten in
        // UTF-8 even when nothing matched.
        if (!theFile.exists()) {
            logger.info(String.format("File %s does not exist, it will not be updated", theFile.getName()));
            return;
        }

        List<String> lines = null;
        try {
            lines = FileUtils.readLines(theFile, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new UpgradeException(FailReason.IO_ERROR, String.format("Could not open %s", theFile.getName()), e);
        }
        List<String> updatedLines = new ArrayList<>(lines.size());

        for (String line : lines) {
            if (line.contains(toReplace)) {
                line = line.replace(toReplace, replacement);
                logger.info(String.format("Updated path to '%s' for file '%s'", line, theFile.getName()));
            }

            updatedLines.add(line);
        }
        try {
            FileUtils.writeLines(theFile, StandardCharsets.UTF_8.name(), updatedLines, false);
        } catch (IOException e) {
            throw new UpgradeException(FailReason.IO_ERROR, String.format("Could not write to %s", theFile.getName()), e);
        }
    }

    /**
     * The existing lib folder is cleaned out and replaced by the corresponding folder contained in the upgrade
     * zip.
     *
     * @throws UpgradeException thrown for any IO error that occurs
     */
    protected void updateLibFolder() throws UpgradeException {
        File extractedZipLib = new File(extractedZip.getPath() + File.separator + LIB_DIR);
        PathMatcher mssqlAuthMatcher = FileSystems.getDefault().getPathMatcher(MSSQL_AUTH_PATH_PATTERN);

        File installInfoFile = new File(libDir.getPath() + File.separator + "install-info.txt");
        File sqljdbcFile = new File(libDir.getPath() + File.separator + "sqljdbc_auth.dll");

        // install-info.txt, sqljdbc_auth.dll and any mssql-jdbc_auth dll are staged into the
        // extracted lib before the live lib is wiped. This is how they survive cleanDirectory. A
        // staged file replaces any file of the same name that came in the zip.
        if (installInfoFile.exists()) {
            try {
                FileUtils.copyFileToDirectory(installInfoFile, extractedZipLib);
            } catch (IOException e) {
                throw new UpgradeException(FailReason.IO_ERROR, "Could not copy install-info.txt from existing lib folder", e);
            }
        }

        if (sqljdbcFile.exists()) {
            try {
                FileUtils.copyFileToDirectory(sqljdbcFile, extractedZipLib);
            } catch (IOException e) {
                throw new UpgradeException(FailReason.IO_ERROR, "Could not copy sqljdbc_auth.dll from existing lib folder", e);
            }
        }

        if (Files.exists(libDir.toPath())) {
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(libDir.toPath(),
                    (libFile) -> mssqlAuthMatcher.matches(libFile.getFileName()))) {
                for (Path path : dirStream) {
                    FileUtils.copyFileToDirectory(path.toFile(), extractedZipLib);
                }
            } catch (IOException e) {
                throw new UpgradeException(FailReason.IO_ERROR, "Could not copy mssql-jdbc_auth dll file", e);
            }
        }

        try {
            // Clean-then-copy means no old jar outlives the upgrade. Everything the new lib needs
            // must already be in extractedZipLib at this point.
            FileUtils.cleanDirectory(libDir);
        } catch (IOException e) {
            throw new UpgradeException(FailReason.IO_ERROR, "Could not clean out old lib folder", e);
        }
        try {
            // preserveFileDate is false, so copied files get the current time.
            FileUtils.copyDirectory(extractedZipLib, libDir, false);
        } catch (IOException e) {
            throw new UpgradeException(FailReason.IO_ERROR, "Failed to update lib folder", e);
        }

        // Update install-info.txt with the gateway version if the file was restored from the previous installation
        if (installInfoFile.exists()) {
            // Only runs when install-info.txt was carried over. The version comes from
            // common.properties inside the new common jar.
            File commonJar = getCommonJar(libDir.getPath());
            String gatewayVersion = null;
            try {
                AssistantZipMap commonJarMap = new AssistantZipMap(commonJar);
                AssistantZipMap.ZipMapFile commonPropsFile = commonJarMap.get("common.properties");

                ByteArrayInputStream bis = new ByteArrayInputStream(commonPropsFile.getBytes());
                Properties commonProps = new Properties();
                commonProps.load(bis);

                gatewayVersion = commonProps.getProperty("ignition.version");
            } catch (IOException e) {
                throw new UpgradeException(FailReason.IO_ERROR, String.format("Could not extract version from %s", commonJar.getAbsolutePath()), e);
            }

            if (gatewayVersion == null) {
                logger.error("Gateway version could not be extracted from common.properties");
            } else {
                updateInstallInfoFile(gatewayVersion, installInfoFile);
            }
        }

        // Unzip gateway jre
        try {
            // The runtime JRE is only available after the new lib is in place. updateIgnitionConf
            // depends on it, so this must stay before that step.
            gwControl.unzipRuntimeJre(baseDir);
        } catch (ProcessException e) {
            throw new UpgradeException(FailReason.GATEWAY_START_ERROR, "Gateway JVM could not be started", e);
        }

        logger.info("lib directory updated successfully");
    }

    /**
     * Every line starting with gateway.version is rewritten to the truncated version. All other
     * lines are kept as they are.
     */
    protected void updateInstallInfoFile(String gatewayVersion, File installInfoFile) throws UpgradeException {
        String truncatedVersion = getTruncatedVersion(gatewayVersion);
        List<String> lines = null;
        try {
            lines = FileUtils.readLines(installInfoFile, StandardCharsets.UTF_8.name());
        } catch (IOException e) {
            throw new UpgradeException(FailReason.IO_ERROR, "Could not open lib/install-info.txt", e);
        }
        List<String> updatedLines = new ArrayList<>(lines.size());

        for (String line : lines) {
            if (line.startsWith("gateway.version")) {
                line = "gateway.version=" + truncatedVersion;
            }

            updatedLines.add(line);
        }
        try {
            FileUtils.writeLines(installInfoFile, updatedLines, false);
        } catch (IOException e) {
            throw new UpgradeException(FailReason.IO_ERROR, "Could not write to lib/install-info.txt", e);
        }
    }

    protected String getBrand() {
        return systemArgs.getProperty("brand", BRAND_DEFAULT);
    }

    private static File getCommonJar(String libDirPath) throws UpgradeException {
        File[] commonFiles = new File(libDirPath + File.separator + "core" +
                File.separator + "common").listFiles();

        if (commonFiles == null) {
            throw new UpgradeException(FailReason.FILE_NOT_FOUND, "No files found in common");
        }

        // The whole name must match. "common.jar" and "common-1.2.jar" qualify, while names with
        // an 's' or whitespace after "common", such as "commons-io.jar", do not. With several
        // candidates the first in listFiles order is taken.
        return Arrays.stream(commonFiles).filter(file ->
                file.getName().matches("common[^s\\s]*\\.jar"))
                .findFirst()
                .orElseThrow(() -> new UpgradeException(FailReason.FILE_NOT_FOUND, "Unable to find common.jar"));
    }

    /**
     * Update the webserver folder.
     *
     * @throws UpgradeException if an IO error occurs
     */
    protected void updateWebServerFolder() throws UpgradeException {
        // webdefault.xml lives beside webapps, so it is copied before webapps is cleaned. Only the
        // webapps folder is emptied and refilled.
        File webServerMain = new File(webserverDir.getPath() + File.separator + WEBAPPS_FOLDER);
        File extractedZipWebServer = new File(extractedZip.getPath() + File.separator + WEBSERVER_DIR + File.separator + WEBAPPS_FOLDER);
        File webDefaultXmlFile = extractedZip.toPath().resolve(WEBSERVER_DIR).resolve("webdefault.xml").toFile();

        // Update webdefault.xml if the upgrade zip has one
        try {
            if (webDefaultXmlFile.exists()) {
                FileUtils.copyFileToDirectory(webDefaultXmlFile, webserverDir, false);
            }
        } catch (IOException e) {
            throw new UpgradeException(FailReason.IO_ERROR, "Failed to update webdefault.xml", e);
        }

        try {
            FileUtils.cleanDirectory(webServerMain);
        } catch (IOException e) {
            throw new UpgradeException(FailReason.IO_ERROR, "Could not clean out old webserver folder", e);
        }

        try {
            String webXmlPath = WEBAPPS_FOLDER + File.separator + "main" + File.separator + "WEB-INF" + File.separator + "web.xml";
            File webXml = new File(baseDir + File.separator + WEBSERVER_DIR + File.separator + webXmlPath);

            FileUtils.copyDirectory(extractedZipWebServer, webServerMain, false);

            // Following the same logic as with the base files folder. If it looks like a split
            // directory structure is being used, then we have to update web.xml accordingly.
            if (dataDir.getAbsolutePath().startsWith("/var/lib")) {
                logger.info("Detected Linux split directory structure. Need to update paths in web.xml");

                // These paths are built from the brand, not from dataDir, for example
                // "<param-value>data/" becomes "<param-value>/var/lib/<brand>/data/". Logs go to
                // /var/log/<brand>/.
                HashMap<String, String> replacements = new HashMap<>();
                replacements.put("<param-value>data/", String.format("<param-value>/var/lib/%s/data/", getBrand()));
                replacements.put("<param-value>user-lib/", String.format("<param-value>/var/lib/%s/user-lib/", getBrand()));
                replacements.put("<param-value>logs/", String.format("<param-value>/var/log/%s/", getBrand()));
                replacements.put("<param-value>temp/", String.format("<param-value>/var/lib/%s/temp/", getBrand()));

                Set<String> keys = replacements.keySet();
                List<String> lines = null;
                try {
                    lines = FileUtils.readLines(webXml, StandardCharsets.UTF_8.name());
                } catch (IOException e) {
                    throw new UpgradeException(FailReason.IO_ERROR, String.format("Could not open %s", webXml.getAbsolutePath()), e);
                }
                List<String> updatedLines = new ArrayList<>(lines.size());

                for (String line : lines) {
                    for (String key : keys) {
                        if (line.contains(key)) {
                            line = line.replace(key, replacements.get(key));
                            // Only the first key found is replaced on a line. The map order is not
                            // fixed, so a line holding two keys gets one of them rewritten.
                            break;
                        }
                    }

                    updatedLines.add(line);
                }
                try {
                    FileUtils.writeLines(webXml, updatedLines, false);
                } catch (IOException e) {
                    throw new UpgradeException(FailReason.IO_ERROR, String.format("Could not write to %s", webXml.getAbsolutePath()), e);
                }
            }
        } catch (IOException e) {
            throw new UpgradeException(FailReason.IO_ERROR, "Failed to update webserver folder", e);
        }
        logger.info("webserver directory updated successfully");
    }

    /**
     * Update userlib folder. The modules folder is handled a bit different from the other userlib subfolders.
     */
    protected void updateUserLibFolder() throws UpgradeException {

        // Any commons-dbcp or commons-pool jar in user-lib/jdbc is deleted. find() matches the
        // pattern anywhere in the name.
        Pattern dbcpJarPattern = Pattern.compile("(commons-dbcp.*\\.jar)|(commons-pool.*\\.jar)");
        File existingJdbcDir = new File(userlibDir.getPath() + File.separator + "jdbc");
        File[] existingCommonsJars = existingJdbcDir.listFiles((dir, name) -> dbcpJarPattern.matcher(name).find());
        if (existingCommonsJars != null) {
            for (File theJar : existingCommonsJars) {
                //noinspection ResultOfMethodCallIgnored
                theJar.delete();
            }
        }

        File extractedPylib = new File(extractedZip.getPath() + File.separator + USERLIB_DIR + File.separator + "pylib");
        File existingPylib = new File(userlibDir.getPath() + File.separator + "pylib");

        // Copy the new pylib files over the existing ones
        try {
            // pylib is merged, not cleaned, so user-added files there are kept. Only the
            // collections subfolder is removed afterwards.
            FileUtils.copyDirectory(extractedPylib, existingPylib, false);
        } catch (IOException e) {
            throw new UpgradeException(FailReason.IO_ERROR, "Failed to update userlib/pylib folder", e);
        }
        FileUtils.deleteQuietly(new File(existingPylib + File.separator + "collections"));

        File existingModulesFolder = new File(userlibDir.getPath() + File.separator + MODULES_DIR);
        List<File> replacementModules = determineReplacementModules();

        for (File extractZipModule : replacementModules) {
            try {
                FileUtils.copyFileToDirectory(extractZipModule, existingModulesFolder);
            } catch (IOException e) {
                throw new UpgradeException(FailReason.IO_ERROR, String.format("Could not copy module '%s' to user-lib/modules", extractZipModule.getName()), e);
            }
        }

        String logMsg = String.format("user-lib directory updated successfully, %d module(s) updated", replacementModules.size());
        logger.info(logMsg);

        // After updating modules, reconcile modules.json entries to point at the new filenames,
        // as modules may have updated filenames
        try {
            // Runs after the module copy so the id-to-file map reflects the final modules folder.
            // Its failures never fail the upgrade.
            int updated = updateModulesJsonFilenamesIfNeeded();
            if (updated > 0) {
                logger.info("modules.json updated successfully, {} entr(ies) adjusted to new filepaths", updated);
            } else {
                logger.info("modules.json did not require any updates to module filepaths");
            }
        } catch (Exception e) {
            // Swallow errors here and log; this is not a show stopper for upgrade.
            logger.warn("Failed to reconcile modules.json entries with new module filepaths. This may require manual adjustments after upgrade completion.", e);
        }
    }

    /**
     * Returns the number of modules.json entries pointed at a new file, or 0 when there is no
     * modules.json. Each entry is set to the absolute path of the .modl that now carries its
     * (translated) id; entries with no such file stay as they are.
     * A stored name that is not that exact absolute path counts as changed.
     */
    private int updateModulesJsonFilenamesIfNeeded() throws ModuleConfiguration.ModuleConfigurationException, java.io.IOException {
        java.nio.file.Path modulesConfigJson = dataDir.toPath().resolve("modules.json");
        if (!modulesConfigJson.toFile().exists()) return 0;

        ModuleConfiguration currentConfig = new ModuleConfiguration(modulesConfigJson);
        java.util.Map<String, String> idToPath = new HashMap<>();
        File modulesDir = new File(userlibDir, "modules");
        File[] modlFiles = modulesDir.listFiles((dir, name) -> name != null && name.endsWith(".modl"));
        if (modlFiles != null) {
            for (File f : modlFiles) {
                try {
                    ModuleXmlParser.AssistantModuleInfo info = getModuleInfo(f);
                    if (info.moduleId != null) {
                        idToPath.put(info.moduleId, f.getAbsolutePath());
                    }
                } catch (UpgradeException e) {
                    // Skip files we can't parse
                    logger.info("Skipping module file when building id map: {}", f.getAbsolutePath());
                }
            }
        }

        AtomicInteger updates = new AtomicInteger();
        // Only update entries whose filenames differ, then save once.
        new HashMap<>(currentConfig.getEntries()).forEach((moduleId, entry) -> {
            String absoluteFilePath = idToPath.get(ModuleIdTranslations.translate(moduleId).getModuleId());
            if (absoluteFilePath != null && !absoluteFilePath.equals(entry.getFilename())) {
                currentConfig.upgradeModule(moduleId, absoluteFilePath);
                updates.getAndIncrement();
            }
        });

        // The file is written once, and only when at least one entry changed.
        if (updates.get() > 0) {
            currentConfig.save();
        }
        return updates.get();
    }

    /**
     * Run the .conf file Upgrader from the new common jar to update the brand's .conf file for the current
     * release.
     *
     * @throws UpgradeException when the .conf file Upgrader returns an error
     */
    protected void updateIgnitionConf() throws UpgradeException {
        List<String> params = new ArrayList<>();
        File workingDir = new File("").getAbsoluteFile();

        // The java executable is taken from the new lib's runtime JRE, which updateLibFolder has
        // just unpacked.
        params.add(libDir.getAbsolutePath() + File.separator + gwControl.getRuntimeJre());
        params.add("-classpath");
        params.add(getCommonJar(libDir.getAbsolutePath()).getAbsolutePath());
        params.add("com.garvozo.ignition.common.upgrader.Upgrader");

        params.add(baseDir.getPath());
        params.add(dataDir.getPath());
        params.add(logsDir.getPath());

        // brand is always set, because the constructor seeds it with the default.
        params.add("file=" + systemArgs.getProperty("brand") + ".conf");

        logger.info("Running .conf file upgrader");

        try {
            AssistantUtils.runExternalProcess(params, workingDir, AssistantUtils.ExternalProcessType.ConfFileUpgrader);
        } catch (ProcessException e) {
            throw new UpgradeException(FailReason.CONF_UPGRADER_FAILURE, ".conf file Upgrader could not be executed", e);
        }
    }

    protected void startGateway() throws UpgradeException {
        try {
            gwControl.startGateway(baseDir);
        } catch (ProcessException e) {
            throw new UpgradeException(FailReason.GATEWAY_START_ERROR, "Gateway JVM could not be started", e);
        }

        String result = waitForGatewayStart();

        // NEEDS_COMMISSIONING counts as a successful start, as does RUNNING.
        if (!("RUNNING".equals(result) || "NEEDS_COMMISSIONING".equals(result))) {
            throw new UpgradeException(FailReason.FAULTED_GATEWAY, "Gateway is not running. Status=" + result);
        }
    }

    /**
     * Attempt to rollback a failed upgrade attempt. The Gateway is stopped, the backed up base folder files are
     * copied back, and each backed up folder is deleted and restored from the backup before the Gateway is
     * restarted.
     */
    protected void restoreFailedUpgrade() {

        // Every failure in this method either continues or ends the process. Nothing is thrown to
        // the caller.
        logger.info("Starting Gateway file rollback...");

        try {
            stopGateway();
        } catch (UpgradeException e) {
            // The Gateway must be stopped before replacing files. If stopping fails, the
            // process probably doesn't exist, so the rollback continues.
        }

        try {
            logger.info("Restoring files in the base folder");
            // The backup holds only the files the backup step accepted, so every top-level file
            // in it is copied back. The FilesOnly filter rejects directories: the lib, user-lib,
            // webserver and data copies are restored one by one by the loop below.
            FileUtils.copyDirectory(backupFolder, baseDir, new FilesOnly());
        } catch (IOException e) {
            logger.error("IOException when restoring files in main installation folder", e);
            System.exit(1);
        }

        for (Map.Entry<File, File> entry : backupTargets.entrySet()) {
            File fromDir = entry.getValue();
            File intoDir = entry.getKey();

            try {
                logger.info(String.format("Restoring %s folder", intoDir.getName()));
                File intoDirCanonical = intoDir.getCanonicalFile();

                // Deleting the canonical path removes the contents of a symlinked folder's target
                // and recreates it, while the link itself stays. Restoring without deleting first
                // would leave files that exist only in the new version mixed with the old ones.
                FileUtils.deleteQuietly(intoDirCanonical);
                if (!intoDirCanonical.mkdirs()) {
                    logger.warn(String.format("Failed to create restore target folder: %s", intoDirCanonical.getAbsolutePath()));
                }
                AssistantUtils.copyDirectoryNoFollowLinks(fromDir.toPath(), intoDirCanonical.toPath());

            } catch (IOException e) {
                logger.error(String.format("IOException when restoring files %s folder", intoDir.getName()), e);
                // Leaving here skips cleanup(), so the backup folder stays on disk. At that point
                // it is the only full copy of the pre-upgrade folders.
                System.exit(1);
            }
        }
        
        // If its a non-windows system, we need to manually add back executables to all the files in
        // the java runtime we replaced.
        if (!isWindows()) {
            // Every regular file under the folder holding the runtime java executable gets execute
            // for owner, group and others.
            final String jrePathStr = libDir.getPath() + File.separator + gwControl.getRuntimeJre();
            final File jrePath = new File(jrePathStr);
            final java.nio.file.Path nioPath = Paths.get(jrePath.getParentFile().toURI());
            
            try {
                Files.walkFileTree(nioPath, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs)
                            throws IOException {
                        setExecutable(file);
                        return FileVisitResult.CONTINUE;
                    }
                });
            } catch (IOException e) {
                logger.error("Could not set executable permission on lib/runtime java executable files. "
                        + "You may need to add the executable permission to these files to start the gateway.", e);
            }
        }

        logger.info("File rollback successful, starting Gateway.");
        // Appended, so the earlier FAILURE line stays in front of this note.
        logResults(" Rollback to pre-upgrade state is complete.", true);

        // The result file is copied to the data folder before starting the Gateway
        File resultFile = getResultFile();
        try {
            FileUtils.copyFileToDirectory(resultFile, dataDir);
        } catch (IOException e) {
            logger.error(String.format(COPY_ERROR, resultFile.getAbsolutePath(), dataDir.getAbsolutePath()));
        }

        try {
            // If the restored Gateway does not reach a running state, the process exits and the
            // backup folder is kept.
            startGateway();
        } catch (UpgradeException e) {
            logger.error("Unable to start restored Gateway", e);
            System.exit(1);
        }

        cleanup();
        logger.info("Rollback complete, check the upgrade-assistant.log and the Gateway wrapper log for errors that occurred during upgrade attempt.");
    }
    
    /**
     * Adds execute for owner, group and others on top of the existing permissions. POSIX
     * permissions are required, so this is only called off Windows.
     */
    private void setExecutable(Path filePath) throws IOException {
        final Set<PosixFilePermission> existingPermissions = Files.getPosixFilePermissions(filePath);
        existingPermissions.add(PosixFilePermission.OWNER_EXECUTE);
        existingPermissions.add(PosixFilePermission.GROUP_EXECUTE);
        existingPermissions.add(PosixFilePermission.OTHERS_EXECUTE);

        Files.setPosixFilePermissions(filePath, existingPermissions);
    }

    /**
     * Resolved against the process working directory, not the data folder. It is copied into the
     * data folder at fixed points.
     */
    private File getResultFile() {
        return new File("upgrade-assistant-status.txt");
    }

    /**
     * Determines if the system is running a Windows operating system.
     *
     * @return a boolean indicating whether the system is Windows flavor
     */
    private boolean isWindows() {
        String os = System.getProperty("os.name");
        return os.toLowerCase().contains("windows");
    }

    /**
     * append false truncates the file. A write failure is only logged.
     */
    protected void logResults(String msg, boolean append) {
        File resultFile = getResultFile();

        try (FileWriter writer = new FileWriter(resultFile, append)) {
            IOUtils.write(msg, writer);
            writer.flush();
        } catch (IOException e) {
            logger.error(String.format("Could not write '%s' to the data dir. Upgrade result was: %s", resultFile.getAbsolutePath(), msg));
        }
    }

    /**
     * Final cleanup method. Delete files that were exploded from the provided upgrade zip and the backup folder.
     */
    protected void cleanup() {
        // Both deletions are quiet. Failures are not reported, and missing folders are skipped.
        if (extractedZip != null && extractedZip.exists()) {
            logger.info("Deleting extracted zip");
            FileUtils.deleteQuietly(extractedZip);
        }

        if (backupFolder != null && backupFolder.exists()) {
            String logMsg = String.format("Deleting %s", backupFolder.getPath());
            logger.info(logMsg);
            FileUtils.deleteQuietly(backupFolder);
        }
    }

    private String getTruncatedVersion(String s) {
        String betaRc = "";
        String truncated;

        if ("dev".equals(s)) {
            truncated = "dev";
        } else {
            if (s.indexOf("-rc") != -1) {
                int idx = s.indexOf("-rc");
                betaRc = s.substring(idx);
            } else if (s.indexOf("-beta") != -1) {
                int idx = s.indexOf("-beta");
                betaRc = s.substring(idx);
            } else if (s.endsWith("-SNAPSHOT")) {
                betaRc = "-SNAPSHOT";
            }

            String[] parts = s.split("\\.");

            // The version string cannot be parsed; log it and return it unchanged
            if (parts.length < 3) {
                String logMsg = String.format("Version %s could not be parsed, returning unparsed version", s);
                logger.error(logMsg);
                return s;
            }

            String major = parts[0];
            String minor = parts[1];
            String rev = parts[2].split("-")[0];

            truncated = String.format("%s.%s.%s%s", major, minor, rev, betaRc);
        }

        return truncated;
    }


    /**
     * Accepts only regular files. Directories are always rejected, and the no-arg form ignores no
     * names.
     */
    private class FilesOnly implements FileFilter {
        List<String> filesToIgnore = new ArrayList<>();

        public FilesOnly() {
            // No filesToIgnore variable passed, files are not ignored
        }

        public FilesOnly(List<String> filesToIgnore) {
            this.filesToIgnore = filesToIgnore;
        }

        @Override
        public boolean accept(File file) {
            if (filesToIgnore.contains(file.getName())) {
                String logMsg = String.format(IGNORING_FILE, file.getName());
                logger.info(logMsg);
                return false;
            }
            return file.isFile();
        }
    }

    /**
     * Accepts only regular files not owned by root. Used with FileUtils.copyDirectory, this means
     * no directory is entered.
     */
    private class NonRootFilesOnly implements FileFilter {
        boolean isWindows = false;

        List<String> filesToIgnore = new ArrayList<>();

        public NonRootFilesOnly() {
            String os = System.getProperty("os.name");
            if (os.toLowerCase().contains("windows")) {
                isWindows = true;
            }
        }

        // On non-Windows systems, files owned by root (or whose owner cannot be read) are ignored
        @Override
        public boolean accept(File file) {
            if (!isWindows) {
                try {
                    UserPrincipal owner = Files.getOwner(file.toPath());

                    // Ownership is checked before isFile so root-owned folders are rejected too,
                    // but only files are logged.
                    if ("root".equals(owner.getName())) {
                        if (file.isFile()) {
                            String logMsg = String.format("File '%s' is owned by root, it will be ignored", file.getName());
                            UpgradeAssistant.logger.info(logMsg);
                        }
                        return false;
                    }
                } catch (IOException e) {
                    // A file whose owner cannot be read is left out rather than failing the copy.
                    return false;
                }
            }

            if (filesToIgnore.contains(file.getName())) {
                String logMsg = String.format(IGNORING_FILE, file.getName());
                logger.info(logMsg);
                return false;
            }
            return file.isFile();
        }
    }
}
