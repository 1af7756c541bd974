package com.garvozo.eam.gateway.module.controller.util;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.ControllerSettingsRecord;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.services.Manifest;
import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.XMLUtil;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.modules.ModuleInfoParser;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.metro.api.ServerId;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.FileSystemUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

public class Archiver {
    private static Archiver INSTANCE;

    public static final String FILEDATE_STR = "yyyyMMdd_HHmmss";
    public static final String MANIFEST = "manifest.xml";
    public static final String BACKUP_GWBK = "backup.gwbk";
    public static final String MODULES_DIR = "modules";
    public static final String LICENSE_DIR = "license";
    public static final String LICENSE_IPL = "license.ipl";

    public static final String FREE_SPACE_TIMEOUT_PROP = "ignition.eam.freeSpace.timeout.millis";
    public static final String CLEANUP_INTERVAL_PROP = "ignition.eam.gwbkCleanup.interval.minutes";
    private static final String GWBK_CLEANUP_EXECUTOR = "AgentGwbkCleaner";
    private static final String CRC_FILE_ERROR = "Could not calculate crc from file '%s'";
    private static final int CLEANUP_INTERVAL_MIN = 60;

    private GatewayContext gwContext;
    private int freeSpaceTimeoutMillis = 10000;

    private File archivePath;
    private int lowDiskThresholdMb;
    private final LoggerEx logger;

    private boolean cleanupTaskRunning = false;

    /**
     * Creates a new instance of the archiver, registering it as the active archiver.
     */
    public Archiver() {
        logger = LoggerEx.newBuilder().build("EAM." + Archiver.class.getSimpleName());
        // The most recently constructed Archiver, including one made with the package-private
        // constructor, replaces the shared instance that getInstance returns.
        INSTANCE = this;
    }
    Archiver(String archivePath, int lowDiskThreshold) {
        this();
        this.archivePath = new File(archivePath);
        this.lowDiskThresholdMb = lowDiskThreshold;
    }

    /**
     * <p>Starts up the archiver, reading the configured archive path and low disk threshold from the current
     * controller settings. If the path is blank, logs a warning and does not archive anything.
     *
     * <p>If the path is provided but an error occurs in the initialization, logs an exception.
     *
     * @param context The GatewayContext of the gateway, used to get the data directory and the execution manager
     * @param settings The current configured controller settings for this gateway.
     */
    public void startup(GatewayContext context, ControllerSettingsRecord settings) {
        this.gwContext = context;
        // Automatic mode always uses the eam_archive folder under the gateway data directory.
        // Otherwise a blank path leaves archivePath null and archiving disabled.
        if (settings.getArchiveLocationMode() == ControllerSettingsRecord.ArchiveLocation.Automatic) {
            this.archivePath = GatewayUtils.getSubDir(context.getSystemManager().getDataDir(), "eam_archive");
        } else {
            String path = settings.getArchivePath();
            this.archivePath = StringUtils.isBlank(path)
                    ? null
                    : new File(path);
        }
        this.lowDiskThresholdMb = settings.getLowDiskThresholdMB();
        validatePath();

        // see if the hidden property for free space timeout exists
        String timeoutStr = System.getProperty(FREE_SPACE_TIMEOUT_PROP);
        if (timeoutStr != null) {
            try {
                // A non-integer value is logged and the 10000 ms default is kept.
                this.freeSpaceTimeoutMillis = Integer.parseInt(timeoutStr);
            } catch (NumberFormatException e) {
                logger.errorf("System property '%s' is not an integer! The property cannot be used",
                        FREE_SPACE_TIMEOUT_PROP);
            }
        }

        maybeRegisterPurgeTask(settings);
    }

    public void shutdown() {
        // The cleanup task is unregistered only if startup registered it, because
        // maybeRegisterPurgeTask may skip registration.
        if (cleanupTaskRunning) {
            gwContext.getExecutionManager().unRegister("eam", GWBK_CLEANUP_EXECUTOR);
        }
    }

    /**
     * Evaluates the archive path, logging a warning if it is null or an error if it is invalid.
     */
    protected void validatePath() {
        if (archivePath == null) {
            logger.warn("The EAM Agent archive will not be available - a target path has not been set.");
        }
        else {
            try {
                if (!archivePath.exists()) {
                    archivePath.mkdirs();
                }
                logger.infof("The EAM Agent archive has been initialized at location '%s'", archivePath);
            }
            catch (Exception e) {
                logger.error("Error initializing EAM agent archive.", e);
            }
        }
    }

    public static Archiver getInstance() {
        return INSTANCE;
    }

    /**
     * Get the archive folder name for the given agent.
     * @param id The ID of the agent for which to get the archive folder name
     * @return The archive folder name
     */
    protected String getFilenameForServerId(ServerId id) {
        // Unspecified role gives the bare server name. Any other role appends "_" and the
        // lower-cased role, so each role of one server has its own folder.
        if (id.getRole() == ServerId.Role.Unspecified) {
            return id.getServerName();
        }
        return id.getServerName() + "_" + id.getRole().toString().toLowerCase();
    }

    /**
     * Saves a .gwbk file to the archive for the given agent.
     * @param agentId The ID of the agent for which to save the gwbk
     * @param gwbk The file contents of the .gwbk
     * @param manifestXml A String containing the xml for the manifest of the file
     * @return Returns the path of the saved .gwbk
     * @throws IOException Thrown if something went wrong while saving the .gwbk
     */
    public String saveGwbk(ServerId agentId, InputStream gwbk, String manifestXml) throws IOException {
        // test free space
        testFreeSpace();

        String archive = archivePath + File.separator + getFilenameForServerId(agentId);
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(FILEDATE_STR);
        // The folder name has one-second resolution, so two backups of one agent in the same
        // second map to the same folder.
        String newFolderStr = archive + File.separator +  formatter.format(now) + File.separator;
        
        // create the folder for the agent if it doesn't already exist, then create the new folder for this backup
        File gwbkFile = new File(newFolderStr + File.separator + BACKUP_GWBK);
        // The agent name comes from the ServerId, so the agent folder is checked to stay under the
        // archive root before anything is written.
        checkWithin(archivePath, new File(archive));
        // A backup from the same second is refused rather than overwritten.
        if (gwbkFile.exists()) {
            throw new IOException(String.format("A .gwbk file already exists at '%s'", gwbkFile.getPath()));
        }
        // copyInputStreamToFile creates the agent and timestamp folders as needed.
        FileUtils.copyInputStreamToFile(gwbk, gwbkFile);
        
        // write the manifest XML to a file for reference by the server
        File manifestFile = new File(newFolderStr + File.separator + MANIFEST);
        // The gwbk is already in place if this check throws.
        if (manifestFile.exists()) {
            throw new IOException(String.format("A manifest file already exists at '%s'", manifestFile.getPath()));
        }
        FileUtils.writeStringToFile(manifestFile,manifestXml, "UTF-8");
        
        return gwbkFile.getAbsolutePath();
    }

    /**
     * Saves the given temp gwbk to the archive for the given agent.
     * @param agentId The ID of the agent for which to save the temp gwbk.
     * @param tempGwbkFile The temp gwbk file to move to the archive
     * @param manifestXml A String containing the xml for the manifest of the file
     * @return Returns the path of the saved gwbk file
     * @throws IOException Thrown if something went wrong while saving the gwbk file
     */
    public String saveGwbk(ServerId agentId, File tempGwbkFile, String manifestXml) throws IOException {
        // test free space
        testFreeSpace();

        String archive = archivePath + File.separator + getFilenameForServerId(agentId);
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(FILEDATE_STR);
        String newFolderStr = archive + File.separator +  formatter.format(now) + File.separator;
        
        // create the folder for the agent if it doesn't already exist, then create the new folder for this backup
        File gwbkFile = new File(newFolderStr + File.separator + BACKUP_GWBK);
        checkWithin(archivePath, new File(archive));
        if (gwbkFile.exists()) {
            throw new IOException(String.format("A .gwbk file already exists at '%s'", gwbkFile.getPath()));
        }

        // The temp file is moved, not copied. It is gone even if writing the manifest fails
        // afterwards.
        FileUtils.moveFile(tempGwbkFile, gwbkFile);

        // write the manifest XML to a file for reference by the server
        File manifestFile = new File(newFolderStr + File.separator + MANIFEST);
        if (manifestFile.exists()) {
            throw new IOException(String.format("A manifest file already exists at '%s'", manifestFile.getPath()));
        }
        FileUtils.writeStringToFile(manifestFile,manifestXml, "UTF-8");

        return gwbkFile.getAbsolutePath();
    }

    /**
     * Saves the given file to the appropriate agent+subfolder location
     * @param fileContents The file contents of the file
     * @param agentId The ID of the agent for which to save the file
     * @param subfolder The name of the subfolder to save the file to
     * @param fileName The name of the file to save (excluding path)
     * @param overwriteOK Whether file overwriting is acceptable (false will throw IOException if such file exists)
     * @throws IOException 
     */
    public void saveAgentFile(InputStream fileContents, ServerId agentId, String subfolder, String fileName, boolean overwriteOK) throws IOException {
        // test free space
        testFreeSpace();

        // subfolder and fileName are joined as given. The three checks below confine the agent
        // folder, the subfolder and the file before anything is created.
        File newFolder = new File(archivePath + File.separator + getFilenameForServerId(agentId) 
                + File.separator + subfolder);
        
        File newFile = new File(newFolder.getPath() + File.separator + fileName);
        File agentFolder = new File(archivePath + File.separator + getFilenameForServerId(agentId));
        checkWithin(archivePath, agentFolder);
        checkWithin(archivePath, newFolder);
        checkWithin(agentFolder, newFile);
        
        // if the file already exists, test overwriteOK
        if (newFile.exists() && !overwriteOK) {
            throw new IOException(String.format("File '%s' already exists in the archive! overwriteOK is "
                    + "currently set to false", newFile.getAbsolutePath()));
        }
        
        // create the folder for the agent's subfolder to go to
        newFolder.mkdirs();
        
        // copy the given inputstream into the output folder
        FileUtils.copyInputStreamToFile(fileContents, newFile);   
    }
    
    /**
     * Deletes the given file.
     * @param agentId The ID of the agent for which to delete a file
     * @param subfolder The name of the subfolder to in which to delete the file
     * @param fileName The name of the file to delete (excluding path)
     * @throws IOException
     */
    public void deleteAgentFile(ServerId agentId, String subfolder, String fileName) throws IOException {
        File fileToDelete = new File(archivePath + File.separator + getFilenameForServerId(agentId) + File.separator
                + subfolder + File.separator + fileName);
        File agentFolder = new File(archivePath + File.separator + getFilenameForServerId(agentId));
        checkWithin(archivePath, agentFolder);
        checkWithin(agentFolder, fileToDelete);
        // Files.delete throws NoSuchFileException when the file is absent, so removing a missing
        // license fails rather than being a no-op.
        Files.delete(fileToDelete.toPath());
    }
    
    /**
     * Moves the data folder of the given agent to a folder with a date stamp (if not already deleted).
     * @param agentId The ID of the agent to delete
     * @throws IOException
     */
    public void moveDeletedAgent(ServerId agentId) throws IOException {
        String agentName = getFilenameForServerId(agentId);
        File agentFolder = new File(archivePath + File.separator + agentName);
        
        // A missing folder is treated as already deleted and is not an error.
        if (!agentFolder.exists()) {
            logger.infof("No folder found for agent '%s'! There is nothing to do.", agentName);
            return;
        }
        
        // build the name of the deleted folder from the agent name and the current datetime
        Date now = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat(FILEDATE_STR);
        // The renamed folder sits beside the agent folder rather than inside it. Lookups by agent
        // name no longer find the old data, and a new folder can be started under the same name.
        String newFolderStr = archivePath + File.separator + agentName + "__deleted__" 
                + formatter.format(now) + File.separator;
        File movedFolder = new File(newFolderStr);
        checkWithin(archivePath, agentFolder);
        checkWithin(archivePath, movedFolder);

        // move our data folder to the delete folder
        FileUtils.moveDirectory(agentFolder, movedFolder);
    }

    /**
     * Gets the given File.
     * @param agentId The ID of the agent for which to get the file
     * @param filePath The path of the file to get (within the agent's data directory)
     * @return Returns an ArchivedFile representing the requested file or an empty optional if the file 
     * couldn't be found
     */
    public Optional<ArchivedFile> getAgentFile(ServerId agentId, String filePath) {
        ArchivedFile theFile = null;
        File agentFolder = new File(archivePath + File.separator + getFilenameForServerId(agentId));
        // if the folder doesn't exist, return no files
        if (!agentFolder.exists() || !agentFolder.isDirectory()) {
            return Optional.ofNullable(theFile);
        }

        // search the folder for the given filepath
        File requestedFile = new File(agentFolder.getPath() + File.separator + filePath);
        // Both containment checks must pass as well as existence. filePath may contain separators
        // and "..".
        if (requestedFile.exists() && isWithin(archivePath, agentFolder) && isWithin(agentFolder, requestedFile)) {
            try {
                theFile = new ArchivedFile(requestedFile, FileUtils.checksumCRC32(requestedFile));
            } catch (IOException e) {
                // A CRC failure is logged and reported as an empty result.
                logger.errorf(CRC_FILE_ERROR, requestedFile.getAbsolutePath());
            }
        }
        return Optional.ofNullable(theFile); 
    }

    /**
     * Gets all files with the given name for the given agent. This is useful when getting, for example, a specific
     * type of file for several different backups of the same agent.
     * @param agentId The ID of the agent for which to get the files
     * @param fileName The name (with extension) of the files to get
     * @return The List of files found
     */
    public List<ArchivedFile> getAgentFiles(ServerId agentId, String fileName) {
        String agentName = getFilenameForServerId(agentId);
        List<ArchivedFile> files = new ArrayList<ArchivedFile>();
        // if the folder doesn't exist, return no files
        File agentFolder = new File(archivePath + File.separator + agentName);
        // The containment check runs before existence, so a name resolving outside the archive
        // returns an empty list even if that folder exists.
        if (!isWithin(archivePath, agentFolder) || !agentFolder.exists() || !agentFolder.isDirectory()) {
            return files;
        }
        
        // search each folder for the given filename
        File[] folders = agentFolder.listFiles();
        if (folders != null) {
            for (File folder : folders) {
                File theFile = new File(folder.getPath() + File.separator + fileName);
                if (theFile.exists() && isWithin(folder, theFile)) {
                    String folderName = folder.getName();
                    try {
                        // Only subfolders named in FILEDATE_STR form count as backups. Any other
                        // folder holding a file of this name is logged and skipped.
                        Date archiveDate = new SimpleDateFormat(FILEDATE_STR).parse(folderName);
                        ArchivedFile archivedFile = new ArchivedFile(theFile, FileUtils.checksumCRC32(theFile));
                        archivedFile.setArchiveDate(archiveDate);
                        files.add(archivedFile);
                    } catch (ParseException e) {
                        logger.errorf("Could not parse date from folder named '%s'", new String[]{folderName}, e);
                    } catch (IOException e) {
                        logger.errorf(CRC_FILE_ERROR, new String[]{theFile.getAbsolutePath()}, e);
                    } catch (Exception e) {
                        logger.errorf("Could not process folder named '%s'", new String[]{folderName}, e);
                    }
                }
            }
        }
        
        // sort the files by archive date descending then return
        files.sort(ArchivedFile::compare);
        return files;
    }
    
    /**
     * Gets all known backed up modules from the archive.
     * @return Returns the list of primary modules
     * @throws Exception 
     */
    public List<ArchivedFile> getModules() throws Exception {
        List<ArchivedFile> archivedList = new ArrayList<>();
        File archiveFolder = new File(archivePath + File.separator + MODULES_DIR + File.separator);

        // go through each file in the modules folder
        File[] modules = archiveFolder.listFiles();
        // listFiles returns null when the modules folder does not exist, which gives an empty
        // list.
        if (modules != null) {
            for (File module : modules) {
                
                // get the name and versions from the file name
                String[] nameParts = module.getName().split("__");
                // Names follow name__version__.modl. Splitting on "__" yields the name, the
                // version and ".modl". Any other count, including a name that itself contains
                // "__", aborts the whole listing.
                if (nameParts.length != 3) {
                    String errMsg = String.format("Could not parse module name '%s' while retrieving "
                            + "archived modules", module.getName());
                    throw new Exception(errMsg);
                }
                String name = nameParts[0];
                String versionStr = nameParts[1];
                // The middle part must be accepted by Version.parse, since it was written with
                // toParseableString.
                Version version = Version.parse(versionStr);

                // add each module to a list with its simple name and version
                try {
                    ArchivedFile archivedFile = new ArchivedFile(module, FileUtils.checksumCRC32(module));
                    archivedFile.setVersion(version);
                    archivedFile.setSimpleName(name);
                    archivedList.add(archivedFile);
                } catch (IOException e) {
                    String errMsg = String.format(CRC_FILE_ERROR, module.getAbsolutePath());
                    throw new Exception(errMsg);
                }
            }
        }
        return archivedList;
    }
    
    /**
     * Gets the gwbk at the given path 
     * @param gwbkPath The path to the gwbk file
     * @return An InputStream to the gwbk file
     * @throws IOException
     */
    public InputStream getGwbk(String gwbkPath) throws IOException {
        File theFile = new File(gwbkPath);
        return FileUtils.openInputStream(theFile);
    }
    
    /**
     * Gets the manifest at the given path.
     * @param manifestPath The path to the manifest file
     * @return The parsed Manifest object.
     * @throws Exception 
     */
    public Manifest getManifest(String manifestPath) throws Exception {
        File manifestFile = new File(manifestPath);
        if (!manifestFile.exists())
            throw new IOException(String.format("No manifest.xml file found at '%s'", manifestPath));
        
        // parse the xml of the manifest XML into a Manifest object
        SAXParserFactory factory = XMLUtil.createSafeSAXParserFactory();
        SAXParser saxParser = factory.newSAXParser();
        Manifest.ManifestHandler handler = new Manifest.ManifestHandler();
        saxParser.parse(manifestFile, handler);
        return handler.getPopulatedManifest();
    }

    /**
     * Saves a .modl file to the archive.
     * @param tempModuleFile The temp module file to move to the archive
     * @return Returns the path of the saved .modl
     * @throws IOException Thrown if something went wrong while saving the .modl
     */
    public String saveModule(File tempModuleFile) throws IOException {
        // test free space
        testFreeSpace();

        ModuleInfo moduleInfo = getModuleInfo(tempModuleFile);
        
        // build the module name + version and test whether or not the module is already archived
        String moduleName = moduleInfo.getName();
        // Slashes and backslashes are stripped so the module name cannot add path segments under
        // the modules folder.
        moduleName = moduleName.replaceAll("/", "");
        moduleName = moduleName.replaceAll("\\\\", "");
        String moduleVersion = moduleInfo.getVersion().toParseableString();
        File archiveModuleFile = new File(archivePath + File.separator  + MODULES_DIR + File.separator + moduleName
                + "__" + moduleVersion + "__.modl");

        // If the same name and version is already archived, the existing copy is kept and the new
        // file is discarded. The returned path is the same in both cases.
        if (!archiveModuleFile.exists()) {
            // if it doesn't already exist, copy in the new module file
            FileUtils.copyFile(tempModuleFile, archiveModuleFile);
        }

        // remove the temp file
        FileUtils.deleteQuietly(tempModuleFile);

        return archiveModuleFile.getPath();
    }
    
    /**
     * Gets the module (as an inputstream) at the given path.
     * @param modulePath The path to the module file
     * @return An InputStream to the module file
     * @throws IOException
     */
    public InputStream getModule(String modulePath) throws IOException {
        File theFile = new File(modulePath);
        return FileUtils.openInputStream(theFile);
    }

    /**
     * Gets the module info (as defined in the module.xml) of the given module file.
     * @param moduleFile The module file for which to get the info
     * @return Returns the module info from module.xml
     * @throws IOException
     */
    public static ModuleInfo getModuleInfo(File moduleFile) throws IOException {
        // get the module.xml from the module
        byte[] moduleXml = GatewayUtils.unzipFile(moduleFile, "module.xml");
        // unzipFile gives null when the archive has no module.xml entry.
        if (moduleXml == null) {
            throw new IOException(String.format("module.xml could not be found in module '%s'",
                    moduleFile.getAbsolutePath()));
        }
        try {
            ModuleInfo moduleInfo = ModuleInfoParser.fromXML(new ByteArrayInputStream(moduleXml));
            return moduleInfo;
        } catch (SAXException e) {
            // The parse failure is rewrapped as IOException so callers handle only one exception
            // type.
            throw new IOException(String.format(
                    "SAXException thrown: module.xml could not be parsed from module %s", moduleFile.getAbsolutePath()));
        }

    }

    /**
     * Decodes the given base64 license and saves it to the archive
     * @param  licenseData The encoded base64 license data
     * @param  serverId The ID of the agent for which to save the file
     * @throws IOException
     */
    public void saveLicenseFile(String licenseData, ServerId serverId) throws IOException {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(licenseData))){
            saveAgentFile(bis, serverId, LICENSE_DIR, LICENSE_IPL, true);
        }
    }

    /**
     * Takes the given binary license and saves it to the archive
     * @param  licenseData The agent's binary license
     * @param  serverId The ID of the agent for which to save the file
     * @throws IOException
     */
    public void saveLicenseFile(byte[] licenseData, ServerId serverId) throws IOException {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(licenseData)) {
            Archiver.getInstance().saveAgentFile(bis, serverId, LICENSE_DIR, LICENSE_IPL, true);
        }
    }

    /**
     * Gets the license file for the given ServerId.
     * @param serverId The ID of the agent for which to get the license file
     * @return Returns the license.ipl file for the given agent
     */
    public File loadLicenseFile(ServerId serverId) {
        return new File(archivePath + File.separator + getFilenameForServerId(serverId) + File.separator +
                LICENSE_DIR + File.separator + LICENSE_IPL);
    }

    /**
     * Removes the license file from the archive for the given ServerId.
     * @param serverId The ID of the agent for which to delete the license
     * @throws IOException
     */
    public void removeLicenseFile(ServerId serverId) throws IOException {
        deleteAgentFile(serverId, LICENSE_DIR, LICENSE_IPL);
    }
  
    /**
     * Determines whether the given file lies below the given base folder once both are resolved.
     */
    private static boolean isWithin(File base, File file) {
        try {
            Path basePath = base.getCanonicalFile().toPath();
            Path target = file.getCanonicalFile().toPath();
            // Both sides are canonicalized, so ".." segments and symbolic links are resolved
            // before comparing. The base itself does not count as within it. Any resolution
            // failure counts as outside.
            return !target.equals(basePath) && target.startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private static void checkWithin(File base, File file) throws IOException {
        if (!isWithin(base, file)) {
            throw new IOException(String.format("Path '%s' is not within '%s'", file.getPath(), base.getPath()));
        }
    }

    /**
     * Tests the available disk space
     * @throws IOException 
     */
    private void testFreeSpace() throws IOException { //NOSONAR
        // freeSpaceKb reports kilobytes, and integer division truncates to whole MB. For example,
        // 5,243,903 KB gives 5120 MB, which is refused when the threshold is 5121.
        long freeSpaceMb = FileSystemUtils.freeSpaceKb(
                archivePath.getAbsolutePath(), freeSpaceTimeoutMillis) / 1024;
        if (freeSpaceMb < lowDiskThresholdMb) {
            String errmsg = String.format("There is less than %d MB free on disk! The archiver cannot "
                    + "save any more files to '%s'", lowDiskThresholdMb, archivePath);
            throw new IOException(errmsg);
        }
    }

    /**
     * Used for getting the size in bytes of an agent's data directory.
     * @param agentId The ID of the agent for which to get the total bytes of storage
     * @return Returns the number of bytes used by this agent's data
     */
    public long getUsedSpaceBytes(ServerId agentId) {
        // With no archive path configured, usage is 0 rather than an error.
        if (archivePath == null) {
            // if a target path has not been set, return 0;
            return 0;
        }

        String archive = archivePath + File.separator + getFilenameForServerId(agentId);
        File agentFolder = new File(archive);
        // A folder outside the archive or not yet created counts as 0 bytes.
        if (!isWithin(archivePath, agentFolder) || !agentFolder.exists()) {
            return 0;
        }

        return FileUtils.sizeOfDirectory(agentFolder);
    }

    /**
     * Checks the settings for purge values and, if necessary, starts up a new task to clear out gwbks
     * that are too numerous or old.
     */
    protected void maybeRegisterPurgeTask(ControllerSettingsRecord theRecord) {
        int maxRetainedBackupCount = theRecord.getInt(ControllerSettingsRecord.MaxRetainedBackupCount);
        int backupRetentionAge = theRecord.getInt(ControllerSettingsRecord.BackupRetentionAge);
        ControllerSettingsRecord.PurgeTimeUnit retentionTimeUnit =
                (ControllerSettingsRecord.PurgeTimeUnit) theRecord.getEnum(ControllerSettingsRecord.BackupRetentionTimeUnit);

        int runnableIntervalMins = getCleanupIntervalMin();

        // Zero or negative values for both the count and the age mean no purge task is registered.
        if (maxRetainedBackupCount > 0 || backupRetentionAge > 0) {
            CheckForOldGwbks runnable = new CheckForOldGwbks(maxRetainedBackupCount, backupRetentionAge,
                    retentionTimeUnit);

            gwContext.getExecutionManager().register("eam", GWBK_CLEANUP_EXECUTOR,
                    runnable, runnableIntervalMins, TimeUnit.MINUTES);

            cleanupTaskRunning = true;
            logger.debugf("Registered agent gwbk purge task to run every %d minutes.", runnableIntervalMins);
        }
    }

    /**
     * Gets the user-specified cleanup interval, if one was given.
     * @return The number of minutes the interval should be (or default if one isn't found)
     */
    protected int getCleanupIntervalMin() {
        int cleanupIntervalMins = CLEANUP_INTERVAL_MIN;
        String intervalStr = System.getProperty(CLEANUP_INTERVAL_PROP);
        if (intervalStr != null) {
            try {
                // A non-integer value is logged and the 60-minute default is kept.
                cleanupIntervalMins = Integer.parseInt(intervalStr);
            } catch (NumberFormatException e) {
                logger.errorf("System property '%s' is not an integer! The property cannot be used",
                        CLEANUP_INTERVAL_PROP);
            }
        }
        return cleanupIntervalMins;
    }

    /**
     * Deletes the list of given files.
     * @param toDelete The list of files to delete
     * @return The number of files successfully deleted
     */
    protected int deleteFiles(List<ArchivedFile> toDelete) {
        int deleteCount = 0;
        for (ArchivedFile theFile : toDelete) {
            // the directory of these files is the timestamped directory, so delete it
            try {
                // The parent is the timestamped backup folder, so the manifest stored next to the
                // gwbk is removed with it.
                FileUtils.deleteDirectory(theFile.getTheFile().getParentFile());

                // Only successful deletions are counted, so the result can be lower than the list
                // size.
                deleteCount++;
            } catch (IOException e) {
                getLogger().debug(String.format("Could not delete folder '%s'", theFile.getTheFile().getAbsolutePath()), e);
            }
        }
        return deleteCount;
    }

    protected LoggerEx getLogger() {
        return logger;
    }

    /**
     * JUnit-only exposure to the backup-deletion runnable.
     * @return A new CheckForOldGwbks instance with the given parameters.
     */
    protected CheckForOldGwbks getRunnableForJUnit(int maxRetained, int retentionAge,
            ControllerSettingsRecord.PurgeTimeUnit timeUnit) {
        return new CheckForOldGwbks(maxRetained, retentionAge, timeUnit);
    }

    protected class CheckForOldGwbks implements Runnable {

        private final int maxRetained;
        private final int retentionAge;
        private final ControllerSettingsRecord.PurgeTimeUnit retentionTimeUnit;

        public CheckForOldGwbks(int maxRetained, int retentionAge, ControllerSettingsRecord.PurgeTimeUnit timeUnit) {
            this.maxRetained = maxRetained;
            this.retentionAge = retentionAge;
            this.retentionTimeUnit = timeUnit;
        }

        @Override
        public void run() {

            ControllerHook hook = EAMGatewayHook.getInstance().getControllerHook();
            if (hook == null) {
                // Without the controller hook there is no agent list to walk, so the run does
                // nothing and waits for the next interval.
                return; // nothing to check without the controller hook
            }

            getLogger().debugf("Checking for old agent gateway backups that can be purged...");
            // The cutoff is computed once per run from today's date, so every agent is compared
            // against the same cutoff.
            LocalDate now = LocalDate.now();
            LocalDate oldest = null;
            if (retentionAge > 0) {
                // if we are also purging based on age, we'll need to pay attention to datetime
                switch (retentionTimeUnit) {
                    case Weeks:
                        oldest = now.minusWeeks(retentionAge);
                        break;
                    case Months:
                        oldest = now.minusMonths(retentionAge);
                        break;
                    case Years:
                        oldest = now.minusYears(retentionAge);
                        break;
                    default:
                        // Any unit other than weeks, months or years is treated as days.
                        oldest = now.minusDays(retentionAge);
                        break;
                }
            }

            // going agent by agent, get the backups stored and determine if they are too many and/or too old
            for (Agent agent : hook.getAgentModel().getAgents()) {
                List<ArchivedFile> files = getAgentFiles(agent.getServerId(), BACKUP_GWBK);
                List<ArchivedFile> toDelete = new ArrayList<>();

                // maximum backup retention count set, add the oldest gwbks first
                // we can just call sublist here because they're already in descending date order,
                // so the oldest ones are at the end of the list
                if (maxRetained > 0 && files.size() > maxRetained) {
                    // The list is newest first, so everything from index maxRetained onward is
                    // older than the newest maxRetained backups. For example, with 5 backups and
                    // maxRetained 3, indices 3 and 4 are the two oldest and are deleted.
                    toDelete.addAll(files.subList(maxRetained, files.size()));
                    if (getLogger().isDebugEnabled()) {
                        getLogger().debugf("There are too many gateway backups stored for this agent as per "
                                + "the maximum retention count. %d gateway backup(s) will be deleted.", toDelete.size());
                    }
                }

                // backup age set, already have a date to work with
                if (oldest != null) {
                    LocalDate earliestAllowedDate = oldest;
                    for (ArchivedFile file : files) {
                        file.getArchiveDate().ifPresent(theDate -> {
                            // Dates are compared by calendar day in the system time zone. With 2
                            // weeks, a backup exactly 14 days old is kept, and one from 15 days
                            // ago is deleted.
                            LocalDate asLocalDate = theDate.toInstant().atZone(
                                    ZoneId.systemDefault()).toLocalDate();

                            // The contains check stops a backup that is both surplus and too old
                            // from being listed twice.
                            if (asLocalDate.isBefore(earliestAllowedDate) && !toDelete.contains(file)) {
                                toDelete.add(file);
                                if (getLogger().isDebugEnabled()) {
                                    getLogger().debugf("The gateway backup at path '%s' is older than "
                                                    + "%d %s and will be deleted.", file.getTheFile().getAbsolutePath(),
                                            retentionAge, retentionTimeUnit.toString().toLowerCase());
                                }
                            }
                        });
                    }
                }

                int deleteCount = deleteFiles(toDelete);

                // The message is logged when deletions were attempted, and the count may be lower
                // than the number attempted.
                if (!toDelete.isEmpty()) {
                    getLogger().debugf("%d gateway backup(s) have been purged for agent '%s'", deleteCount,
                            agent.getServerId().toDescriptiveString());
                }
            }
            getLogger().debugf("Agent old gateway backup purge check is complete");
        }
    }
}
