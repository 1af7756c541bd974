package com.garvozo.eam.gateway.module.controller.util;

import com.garvozo.eam.SystemProps;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.ControllerHook;
import com.garvozo.eam.gateway.module.controller.ControllerSettings;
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
import java.nio.charset.StandardCharsets;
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

/**
 * The EAM Archiver is responsible for saving files to disk and returning those files on demand. It helps organize
 * files by date and/or agent and provides methods for reading those files.
 */
public class Archiver {

	private static Archiver INSTANCE;

	/**
	 * Folder names are written and parsed back with this same pattern. Changing it makes existing
	 * backup folders unparseable, and getAgentFiles then skips them, so the purge task never sees
	 * them.
	 */
	public static final String FILEDATE_STR = "yyyyMMdd_HHmmss";

	// known file and folder names under the archive dir
	public static final String MANIFEST = "manifest.xml";
	public static final String BACKUP_GWBK = "backup.gwbk";
	public static final String MODULES_DIR = "modules";

	public static final String LICENSE_DIR = "license";

	public static final String LICENSE_IPL = "license.ipl";

	/**
	 * %s is filled with the license key.
	 */
	public static final String SECONDARY_LICENSE_IPL = "license%s.ipl";

	// configure the bytes free check
	public static final String FREE_SPACE_TIMEOUT_PROP = "ignition.eam.freeSpace.timeout.millis";

	// configure the backup cleanup task interval in minutes
	public static final String CLEANUP_INTERVAL_PROP = "ignition.eam.gwbkCleanup.interval.minutes";

	private static final String GWBK_CLEANUP_EXECUTOR = "AgentGwbkCleaner";

	private static final String CRC_FILE_ERROR = "Could not calculate crc from file '%s'";

	private GatewayContext gwContext;

	private int freeSpaceTimeoutMillis = 10000;

	private File archivePath;

	private int lowDiskThresholdMb;

	private final LoggerEx logger;

	private boolean cleanupTaskRunning = false;

	public Archiver() {
		logger = LoggerEx.newBuilder().build("EAM.Archiver");
		// The last Archiver constructed replaces the singleton. getInstance returns null until one
		// exists.
		INSTANCE = this;
	}

	public File getArchivePath() {
		return archivePath;
	}

	public void startup(GatewayContext context, ControllerSettings settings) {
		gwContext = context;
		if (settings.getArchiveLocationMode() == ControllerSettingsRecord.ArchiveLocation.Automatic) {
			archivePath = GatewayUtils.getSubDir(context.getSystemManager()
					.getModuleTransientDir("com.garvozo.eam").toFile(), "eam_archive");
			File oldArchivePath = new File(context.getSystemManager().getDataDir(), "eam_archive");
			// A legacy archive under the data dir is moved into the module transient dir. If the
			// move fails, this is only logged and startup continues with the new location.
			if (oldArchivePath.exists()) {
				// Migrate a legacy archive if it exists
				try {
					FileUtils.copyDirectory(oldArchivePath, archivePath);
					FileUtils.deleteDirectory(oldArchivePath);
				} catch (IOException e) {
					logger.warn("Unable to migrate legacy eam archive.", e);
				}
			}
		} else {
			String path = settings.getArchivePath();
			if (StringUtils.isBlank(path)) {
				// A blank manual path stops startup before any other setting is applied.
				throw new IllegalArgumentException("Archive path is empty");
			}
			archivePath = new File(path);
		}

		lowDiskThresholdMb = settings.getLowDiskThresholdMB();
		// The archive folder must exist before the purge task can run against it.
		validatePath();
		freeSpaceTimeoutMillis = (int) SystemProps.FREE_SPACE_TIMEOUT.getValue();
		maybeRegisterPurgeTask(settings);
	}

	public void shutdown() {
		if (cleanupTaskRunning) {
			gwContext.getExecutionManager().unRegister("eam", GWBK_CLEANUP_EXECUTOR);
		}
	}

	protected void validatePath() {
		if (archivePath == null) {
			logger.warn("The EAM Agent archive will not be available - a target path has not been set.");
		} else {
			try {
				if (!archivePath.exists()) { archivePath.mkdirs(); }
				logger.infof("The EAM Agent archive has been initialized at location '%s'", archivePath);
			} catch (Exception e) {
				logger.error("Error initializing EAM agent archive.", e);
			}
		}
	}

	/**
	 * Gets the singleton Archiver instance.
	 * @return The singleton {@link Archiver} instance.
	 */
	public static Archiver getInstance() {
		return INSTANCE;
	}

	public static String getFilenameForServerId(ServerId id) {
		// For Unspecified the folder is just the server name. Otherwise the lowercased role is
		// appended, so "gw1" with a role printing as "Backup" becomes "gw1_backup".
		if (id.getRole() == ServerId.Role.Unspecified) {
			return id.getServerName();
		}
		return id.getServerName() + "_" + id.getRole().toString().toLowerCase();
	}

	/**
	 * Takes an InputStream from an uploaded gwbk file and does the following:
	 * 1) confirms that there is enough freespace to write the file
	 * 2) uses the server name in the id to create a folder under the archive root dir
	 * 3) creates a new directory from the current date and time
	 * 4) adds the gwbk file to that directory
	 * 5) adds a manifest.xml file to that directory from the manifest String
	 * 6) returns a String representing the absolute path to the new gwbk file
	 *
	 * @param agentId The ServerId of the agent
	 * @param gwbk An InputStream extracted from the agent request
	 * @param manifestXml A string containing the manifest of the agent gwbk
	 * @return A String representing the absolute path to the new gwbk
	 * @throws IOException If something goes wrong making the new dirs/files
	 */
	public String saveGwbk(ServerId agentId, InputStream gwbk, String manifestXml) throws IOException {
		testFreeSpace();

		String archive = archivePath + File.separator + getFilenameForServerId(agentId);
		// The server name comes from the agent, so a name that walks out of the archive root is
		// rejected before anything is written. Canonicalization works on paths that do not exist
		// yet.
		checkWithin(archivePath, new File(archive));

		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat(FILEDATE_STR);
		// The timestamp resolves only to the second. Two uploads from one agent in the same second
		// map to the same folder, and the second upload fails with the IOException below. File
		// collapses the doubled separator.
		String newFolderStr = archive + File.separator + formatter.format(now) + File.separator;

		File gwbkFile = new File(newFolderStr + File.separator + BACKUP_GWBK);
		if (gwbkFile.exists()) {
			throw new IOException(String.format("A .gwbk file already exists at '%s'", gwbkFile.getPath()));
		} else {
			// copyInputStreamToFile creates the timestamped folder as needed.
			FileUtils.copyInputStreamToFile(gwbk, gwbkFile);
		}

		File manifestFile = new File(newFolderStr + File.separator + MANIFEST);
		if (manifestFile.exists()) {
			throw new IOException(String.format("A manifest file already exists at '%s'", manifestFile.getPath()));
		} else {
			FileUtils.writeStringToFile(manifestFile, manifestXml, StandardCharsets.UTF_8);
		}

		return gwbkFile.getAbsolutePath();
	}

	/**
	 * Takes a temp gwbk file that was saved to disk during upload and does the following:
	 * 1) confirms that there is enough freespace to write the file
	 * 2) uses the server name in the id to create a folder under the archive root dir
	 * 3) creates a new directory from the current date and time
	 * 4) moves the gwbk file to that directory
	 * 5) adds a manifest.xml file to that directory from the manifest String
	 * 6) returns a String representing the absolute path to the new gwbk file
	 *
	 * @param agentId The ServerId of the agent
	 * @param tempGwbkFile A File representing the temporary gwbk file saved to disk during upload
	 * @param manifestXml A string containing the manifest of the agent gwbk
	 * @return A String representing the absolute path to the new gwbk
	 * @throws IOException If something goes wrong making the new dirs/files
	 */
	public String saveGwbk(ServerId agentId, File tempGwbkFile, String manifestXml) throws IOException {
		testFreeSpace();

		String archive = archivePath + File.separator + getFilenameForServerId(agentId);
		checkWithin(archivePath, new File(archive));

		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat(FILEDATE_STR);
		String newFolderStr = archive + File.separator + formatter.format(now) + File.separator;

		File gwbkFile = new File(newFolderStr + File.separator + BACKUP_GWBK);
		if (gwbkFile.exists()) {
			throw new IOException(String.format("A .gwbk file already exists at '%s'", gwbkFile.getPath()));
		} else {
			// The temp file is moved rather than copied, so after success it no longer exists at
			// its upload location.
			FileUtils.moveFile(tempGwbkFile, gwbkFile);
		}

		File manifestFile = new File(newFolderStr + File.separator + MANIFEST);
		if (manifestFile.exists()) {
			throw new IOException(String.format("A manifest file already exists at '%s'", manifestFile.getPath()));
		} else {
			FileUtils.writeStringToFile(manifestFile, manifestXml, StandardCharsets.UTF_8);
		}

		return gwbkFile.getAbsolutePath();
	}

	public void saveAgentFile(InputStream fileContents, ServerId agentId, String subfolder, String fileName, boolean overwriteOK) throws IOException {
		testFreeSpace();

		File agentFolder = new File(archivePath + File.separator + getFilenameForServerId(agentId));
		checkWithin(archivePath, agentFolder);
		File newFolder = new File(agentFolder.getPath() + File.separator + subfolder);
		File newFile = new File(newFolder.getPath() + File.separator + fileName);
		// Checking the final file against the agent folder covers both subfolder and fileName,
		// since either could contain "..".
		checkWithin(agentFolder, newFile);

		// With overwriteOK true, an existing file is replaced. Licenses rely on this.
		if (newFile.exists() && !overwriteOK) {
			throw new IOException(String.format("File '%s' already exists in the archive! overwriteOK is currently set to false", newFile.getAbsolutePath()));
		} else {
			newFolder.mkdirs();
		}

		FileUtils.copyInputStreamToFile(fileContents, newFile);
	}

	public void deleteAgentFile(ServerId agentId, String subfolder, String fileName) throws IOException {
		File agentFolder = new File(archivePath + File.separator + getFilenameForServerId(agentId));
		checkWithin(archivePath, agentFolder);
		File fileToDelete = new File(agentFolder.getPath() + File.separator + subfolder + File.separator + fileName);
		checkWithin(agentFolder, fileToDelete);
		// A missing file is not an error here.
		Files.deleteIfExists(fileToDelete.toPath());
	}

	/**
	 * When an agent is deleted, the agent's name needs to be freed up so that a new agent can be created with that name,
	 * while still maintaining its archive. So its archive is moved and its name is changed via the following steps:
	 * 1) Format the name of the agent folder for the agent to be deleted
	 * 2) Find the agent's folder in the archive. If no such folder exists, we are done.
	 * 3) Rename the agent's folder to "<agent name>__deleted__<current date>"
	 * @param agentId The ServerId of the Agent being deleted
	 * @throws IOException If something goes wrong moving the folder
	 */
	public void moveDeletedAgent(ServerId agentId) throws IOException {
		String agentName = getFilenameForServerId(agentId);
		File agentFolder = new File(archivePath + File.separator + agentName);

		// Existence is tested before containment, so a name that resolves outside the archive but
		// does not exist only logs.
		if (!agentFolder.exists()) {
			logger.infof("No folder found for agent '%s'! There is nothing to do.", agentName);
		} else {
			checkWithin(archivePath, agentFolder);
			Date now = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat(FILEDATE_STR);
			// The suffix frees the plain agent name, so a new agent with the same name starts with
			// an empty folder. Lookups by agent use only the plain name and never see the renamed
			// folder.
			String newFolderStr = archivePath + File.separator + agentName + "__deleted__" + formatter.format(now) + File.separator;
			File movedFolder = new File(newFolderStr);
			FileUtils.moveDirectory(agentFolder, movedFolder);
		}
	}

	public Optional<ArchivedFile> getAgentFile(ServerId agentId, String filePath) {
		ArchivedFile theFile = null;
		File agentFolder = new File(archivePath + File.separator + getFilenameForServerId(agentId));

		// The result is empty when the folder is missing, the path resolves outside, or the CRC
		// cannot be read.
		if (agentFolder.exists() && agentFolder.isDirectory() && isWithin(archivePath, agentFolder)) {
			File requestedFile = new File(agentFolder.getPath() + File.separator + filePath);
			if (requestedFile.exists() && isWithin(agentFolder, requestedFile)) {
				try {
					theFile = new ArchivedFile(requestedFile, FileUtils.checksumCRC32(requestedFile));
				} catch (IOException e) {
					logger.errorf(CRC_FILE_ERROR, requestedFile.getAbsolutePath());
				}
			}
		}

		return Optional.ofNullable(theFile);
	}

	/**
	 * Returns all "archived" copies of a given file (e.g., backup.gwbk)
	 * @param agentId The ID of the agent whose files are being requested
	 * @param fileName The name of the file being requested
	 * @return A List of ArchivedFile objects, one for each copy of the requested file
	 */
	public List<ArchivedFile> getAgentFiles(ServerId agentId, String fileName) {
		String agentName = getFilenameForServerId(agentId);
		List<ArchivedFile> files = new ArrayList<>();
		File agentFolder = new File(archivePath + File.separator + agentName);
		if (agentFolder.exists() && agentFolder.isDirectory() && isWithin(archivePath, agentFolder)) {

			// listFiles returns null when the folder cannot be listed.
			File[] folders = agentFolder.listFiles();
			if (folders != null) {
				// Each file will be in its own folder, and there may be more than one
				for (File folder : folders) {
					File theFile = new File(folder.getPath() + File.separator + fileName);
					// Entries without the requested file, such as stray files in the agent folder,
					// are skipped silently.
					if (theFile.exists() && isWithin(folder, theFile)) {
						String folderName = folder.getName();
						try {
							// A folder whose name does not parse as FILEDATE_STR is logged and
							// left out of the result.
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
		}

		// The purge task depends on this order when it trims by count.
		files.sort(ArchivedFile::compare);
		return files;
	}

	/**
	 * Retrieves the set of all known modules, extracting module version from the module filename.
	 * @return A list of ArchivedFiles for the requested Modules.
	 * @throws Exception The name of the module file is malformed and its version can't be determined
	 */
	public List<ArchivedFile> getModules() throws Exception {
		List<ArchivedFile> archivedList = new ArrayList<>();
		File archiveFolder = new File(archivePath + File.separator + MODULES_DIR + File.separator);
		File[] modules = archiveFolder.listFiles();
		if (modules != null) {
			for (File module : modules) {
				// files should be named "name__v.v.v.v__.modl"
				String[] nameParts = module.getName().split("__");
				if (nameParts.length != 3) {
					String errMsg = String.format("Could not parse module name '%s' while retrieving archived modules",
							module.getName());
					// One badly named file aborts the whole listing rather than being skipped.
					throw new Exception(errMsg);
				} else {
					String name = nameParts[0];
					String versionStr = nameParts[1];
					Version version = Version.parse(versionStr);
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
		}

		return archivedList;
	}

	/**
	 * Returns an InputStream on an archived gateway backup
	 * @param gwbkPath The absolute path to the gwbk file
	 * @return An InputStream on the gwbk file
	 * @throws IOException If the file at gwbkPath does not exist
	 */
	public InputStream getGwbk(String gwbkPath) throws IOException {
		File theFile = new File(gwbkPath);
		return FileUtils.openInputStream(theFile);
	}

	/**
	 * Reads the manifest.xml file at manifestPath and returns it as a Manifest object
	 *
	 * @param manifestPath The absolute path to the manifest.xml file
	 * @return A Manifest object representing the contents of the manifest.xml file
	 * @throws Exception Multiple parsing exceptions can be thrown
	 */
	public Manifest getManifest(String manifestPath) throws Exception {
		File manifestFile = new File(manifestPath);
		if (!manifestFile.exists()) {
			throw new IOException(String.format("No manifest.xml file found at '%s'", manifestPath));
		} else {
			SAXParserFactory factory = XMLUtil.createSafeSAXParserFactory();
			SAXParser saxParser = factory.newSAXParser();
			Manifest.ManifestHandler handler = new Manifest.ManifestHandler();
			saxParser.parse(manifestFile, handler);

			return handler.getPopulatedManifest();
		}

	}

	/**
	 * Saves a module to the archive and returns the path of the newly-archived file
	 * @param tempModuleFile A File object pointing to a module temporarily saved to disk during upload
	 * @return A String representing the path of the saved module file
	 * @throws IOException If the file can't be saved
	 */
	public synchronized String saveModule(File tempModuleFile) throws IOException {
		testFreeSpace();

		ModuleInfo moduleInfo = getModuleInfo(tempModuleFile);
		String moduleName = moduleInfo.getName();
		// some module names have slashes in them, so we need to remove them
		moduleName = moduleName.replaceAll("/", "");
		// remove backslashes as well
		moduleName = moduleName.replaceAll("\\\\", "");
		String moduleVersion = moduleInfo.getVersion().toParseableString();
		File archiveModuleFile = new File(archivePath + File.separator + MODULES_DIR + File.separator + moduleName +
				"__" + moduleVersion + "__.modl");

		// If the same name and version are already archived, the existing file is kept and the
		// upload is discarded. The temp file is deleted either way, and the archive path is
		// returned in both cases.
		if (!archiveModuleFile.exists()) {
			FileUtils.copyFile(tempModuleFile, archiveModuleFile);
		}
		FileUtils.deleteQuietly(tempModuleFile);

		return archiveModuleFile.getPath();
	}

	/**
	 * Returns an InputStream on an archived module file
	 * @param modulePath The absolute path to the module file
	 * @return An InputStream on the module file
	 * @throws IOException If the file at modulePath does not exist
	 */
	public InputStream getModule(String modulePath) throws IOException {
		File theFile = new File(modulePath);
		return FileUtils.openInputStream(theFile);
	}

	public static ModuleInfo getModuleInfo(File moduleFile) throws IOException {
		// This is null when the module has no module.xml entry.
		byte[] moduleXml = GatewayUtils.unzipFile(moduleFile, "module.xml");
		if (moduleXml == null) {
			throw new IOException(String.format("module.xml could not be found in module '%s'", moduleFile.getAbsolutePath()));
		} else {
			try {
				return ModuleInfoParser.fromXML(new ByteArrayInputStream(moduleXml));
			} catch (SAXException e) {
				throw new IOException(String.format("SAXException thrown: module.xml could not be parsed from module %s", moduleFile.getAbsolutePath()));
			}
		}
	}

	/**
	 * Saves a Base64-encoded license to a local file on the disk.
	 * @param licenseData A String containing a Base64-encoded license file
	 * @param serverId The id of the agent that owns the license
	 * @throws IOException If something goes wrong saving the file
	 */
	public void saveLicenseFile(String licenseData, ServerId serverId) throws IOException {
		try (ByteArrayInputStream bis = new ByteArrayInputStream(Base64.decode(licenseData))) {
			saveAgentFile(bis, serverId, LICENSE_DIR, LICENSE_IPL, true);
		}
	}

	public void saveLicenseFile(byte[] licenseData, ServerId serverId) throws IOException {
		try (ByteArrayInputStream bis = new ByteArrayInputStream(licenseData)) {
			// This goes through the singleton rather than this instance, and the singleton is the
			// most recently constructed Archiver.
			getInstance().saveAgentFile(bis, serverId, LICENSE_DIR, LICENSE_IPL, true);
		}
	}

	/**
	 * Retrieves the File handle for a particular EAM Agent's license file.
	 * @param serverId the GAN ID of the Agent whose license file we are retrieving
	 * @return a File representing the license file.
	 */
	public File loadLicenseFile(ServerId serverId) {
		File agentFolder = new File(archivePath + File.separator + getFilenameForServerId(serverId));
		if (!isWithin(archivePath, agentFolder)) {
			throw new IllegalArgumentException(String.format("Path '%s' is not inside '%s'", agentFolder.getPath(), archivePath));
		}
		// The file is returned whether or not it exists on disk.
		return new File(agentFolder.getPath() + File.separator + LICENSE_DIR + File.separator + LICENSE_IPL);
	}

	public void saveSecondaryLicenseFile(byte[] licenseData, ServerId serverId, String licenseKey) throws IOException {
		try (ByteArrayInputStream bis = new ByteArrayInputStream(licenseData)) {
			getInstance().saveAgentFile(bis, serverId, LICENSE_DIR, String.format(SECONDARY_LICENSE_IPL, licenseKey), true);
		}
	}

	public File loadSecondaryLicenseFile(ServerId serverId, String licenseKey) {
		File agentFolder = Path.of(archivePath.getAbsolutePath(), getFilenameForServerId(serverId)).toFile();
		File licenseFile = Path.of(agentFolder.getPath(), LICENSE_DIR, String.format(SECONDARY_LICENSE_IPL, licenseKey)).toFile();
		// Both the agent name and the license key are checked, since either could move the path
		// outside the agent folder.
		if (!isWithin(archivePath, agentFolder) || !isWithin(agentFolder, licenseFile)) {
			throw new IllegalArgumentException(String.format("Path '%s' is not inside '%s'", licenseFile.getPath(), archivePath));
		}
		return licenseFile;
	}

	/**
	 * Checks whether a file lies below a base folder, after resolving "." and ".." elements and links.
	 */
	private static boolean isWithin(File base, File file) {
		// A null archivePath makes every containment check false, and checkWithin then throws.
		if (base == null || file == null) {
			return false;
		}
		try {
			Path basePath = base.getCanonicalFile().toPath();
			Path filePath = file.getCanonicalFile().toPath();
			// The base folder itself does not count as inside, so a server name or file name that
			// resolves to the base (for example "." or "x/..") is rejected. Both paths are
			// canonical, so links and ".." segments are resolved before the prefix test.
			return !filePath.equals(basePath) && filePath.startsWith(basePath);
		} catch (IOException e) {
			// If either path cannot be canonicalized, it is treated as outside, so callers fail
			// closed.
			return false;
		}
	}

	private static void checkWithin(File base, File file) throws IOException {
		if (!isWithin(base, file)) {
			throw new IOException(String.format("Path '%s' is not inside '%s'", file.getPath(), base));
		}
	}

	/**
	 * Removes a particular EAM Agent's license file from disk.
	 *
	 * @param serverId the GAN ID of the Agent whose license file should be removed.
	 * @throws IOException if the file deletion fails.
	 */
	public void removeLicenseFile(ServerId serverId) throws IOException {
		deleteAgentFile(serverId, LICENSE_DIR, LICENSE_IPL);
	}

	/**
	 * Removes a particular EAM Agent's secondary license file from disk.
	 *
	 * @param serverId the GAN ID of the Agent whose license file should be removed.
	 * @param licenseKey the license key (number) of the license
	 * @throws IOException if the file deletion fails.
	 */
	public void removeSecondaryLicenseFile(ServerId serverId, String licenseKey) throws IOException {
		// Dashes are removed and the key is uppercased before the name is built, so "ab-12"
		// targets "licenseAB12.ipl". The save and load methods use the key exactly as given.
		licenseKey = licenseKey.replace("-", "").toUpperCase();
		final String theFile = String.format(SECONDARY_LICENSE_IPL, licenseKey);
		try {
			deleteAgentFile(serverId, LICENSE_DIR, theFile);
		} catch (IOException ioe) {
			throw new IOException(String.format("Could not delete file %s for key '%s' " +
					"and agent '%s': %s", theFile, licenseKey, serverId.toDescriptiveString(), ioe.getMessage()));
		}
	}

	/**
	 * Confirms that there is enough freespace to write the content. If not, the content will NOT be saved and an
	 * IOException will be thrown.
	 * @throws IOException If there is not enough freespace to write the content
	 */
	private void testFreeSpace() throws IOException {
		// Free space is truncated to whole MB, so 2047 KB counts as 1 MB. Space exactly at the
		// threshold passes. The lookup is bounded by freeSpaceTimeoutMillis.
		long freeSpaceMb = FileSystemUtils.freeSpaceKb(archivePath.getAbsolutePath(), freeSpaceTimeoutMillis) / 1024;

		if (freeSpaceMb < lowDiskThresholdMb) {
			String errmsg = String.format("There is less than %d MB free on disk! The archiver cannot save any more files to '%s'", lowDiskThresholdMb, archivePath);
			throw new IOException(errmsg);
		}
	}

	/**
	 * Returns the amount of disk space currently being used for storing files for an Agent.
	 * @param agentId The id of the agent whose disk usage we need info about.
	 * @return A long representing the number of bytes currently being used.
	 */
	public long getUsedSpaceBytes(ServerId agentId) {
		// The result is 0 when no archive path is set, the folder is missing, or the name resolves
		// outside the archive.
		if (archivePath == null) {
			 return 0L;
		}
		String archive = archivePath + File.separator + getFilenameForServerId(agentId);
		File agentFolder = new File(archive);
		if (!agentFolder.exists() || !isWithin(archivePath, agentFolder)) {
			return 0L;
		}

		// The size is in bytes and includes all timestamped subfolders.
		return FileUtils.sizeOfDirectory(agentFolder);
	}

	/**
	 * Registers the code that will run during a scheduled task to purge old backups given the User's settings.
	 * @param settings For retrieving the various backup cleanup settings
	 */
	protected void maybeRegisterPurgeTask(ControllerSettings settings) {
		int maxRetainedBackupCount = settings.getMaxRetainedBackupCount();
		int backupRetentionAge = settings.getBackupRetentionAge();
		ControllerSettingsRecord.PurgeTimeUnit retentionTimeUnit = settings.getBackupRetentionTimeUnit();

		int runnableIntervalMins = getCleanupIntervalMin();

		// The task is registered only when at least one limit is positive. cleanupTaskRunning
		// records this so that shutdown unregisters only what was registered.
		if (maxRetainedBackupCount > 0 || backupRetentionAge > 0) {
			CheckForOldGwbks runnable = new CheckForOldGwbks(maxRetainedBackupCount, backupRetentionAge, retentionTimeUnit);
			gwContext.getExecutionManager().register("eam", GWBK_CLEANUP_EXECUTOR, runnable, runnableIntervalMins, TimeUnit.MINUTES);
			cleanupTaskRunning = true;
			logger.debugf("Registered agent gwbk purge task to run every %d minutes.", runnableIntervalMins);
		}
	}

	protected int getCleanupIntervalMin() {
		return (int) SystemProps.BACKUP_CLEANUP_INTERVAL.getValue();
	}

	/**
	 * Deletes the parent folders of the given files, permanently removing them from disk.
	 * @param toDelete A List of ArchivedFiles whose parent folders should be removed.
	 * @return The number of folders successfully deleted.
	 */
	protected int deleteFiles(List<ArchivedFile> toDelete) {
		int deleteCount = 0;
		for (ArchivedFile theFile : toDelete) {
			try {
				// This deletes the whole timestamped folder holding the file, including its
				// manifest.xml, and not just the file.
				FileUtils.deleteDirectory(theFile.getTheFile().getParentFile());
				deleteCount++;
			} catch (IOException e) {
				// A failed delete is only logged and is not counted, so deleteCount can be smaller
				// than the list size.
				getLogger().debug(String.format("Could not delete folder '%s'", theFile.getTheFile().getAbsolutePath()), e);
			}
		}
		return deleteCount;
	}

	protected LoggerEx getLogger() {
		return logger;
	}

	/**
	 * Provides access to the Runnable instance to allow for easier unit testing
	 * @param maxRetained The max number of gwbk archives to save, per each agent
	 * @param retentionAge The max number of days/weeks/months/years to keep gwbk archives, 0 meaning forever
	 * @param timeUnit Represents the retentionAge as a day, week, month, or year
	 * @return the runnable to control archive purge removal.
	 */
	protected CheckForOldGwbks getRunnableForJUnit(int maxRetained, int retentionAge, ControllerSettingsRecord.PurgeTimeUnit timeUnit) {
		return new CheckForOldGwbks(maxRetained, retentionAge, timeUnit);
	}


	/**
	 * A task to check for old gwbks that can be purged.
	 */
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
			// Without a controller hook there is no agent list, so the run does nothing.
			ControllerHook hook = EAMGatewayHook.getInstance().getControllerHook();
			if (hook == null) {
				return;
			}
			getLogger().debugf("Checking for old agent gateway backups that can be purged...");

			// The cutoff is computed once per run, so every agent is judged against the same date.
			LocalDate now = LocalDate.now();
			LocalDate oldest = null;
			// A retentionAge of 0 leaves oldest null, which turns off the age rule and leaves only
			// the count rule.
			if (retentionAge > 0) {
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
					// Days, and any other unit, fall through to a day-based cutoff.
					default:
						oldest = now.minusDays(retentionAge);
				}
			}

			for (Agent agent : hook.getAgentModel().getAgents()) {
				List<ArchivedFile> files = getAgentFiles(agent.getServerId(), BACKUP_GWBK);
				List<ArchivedFile> toDelete = new ArrayList<>(); // to hold all files to remove

				// check the max retained first - this one is easy

				if (maxRetained > 0 && files.size() > maxRetained) {
					// The backups kept are the first maxRetained entries in the order set by
					// ArchivedFile::compare in getAgentFiles. Changing that sort changes which
					// backups survive. For example, with 7 backups and maxRetained 5, entries 5
					// and 6 are queued.
					toDelete.addAll(files.subList(maxRetained, files.size()));
					if (getLogger().isDebugEnabled()) {
						getLogger().debugf("There are too many gateway backups stored for this agent as per the maximum retention " +
								"count. %d gateway backup(s) will be deleted.", toDelete.size());
					}
				}

				if (oldest != null) {
					LocalDate earliestAllowedDate = oldest;
					for (ArchivedFile file : files) {
						file.getArchiveDate().ifPresent(theDate -> {
							// Archive dates were parsed from folder names in the default time
							// zone, so they are converted back in that same zone. The test is
							// strict, so with 2 Weeks the cutoff is 14 days before today, and a
							// backup from exactly that day is kept.
							LocalDate asLocalDate = theDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
							if (asLocalDate.isBefore(earliestAllowedDate)) {
								// The count rule may already have queued this file, and the
								// contains check stops it being queued twice, so deleteFiles never
								// processes the same folder twice.
								if (!toDelete.contains(file)) {
									toDelete.add(file);
									if (getLogger().isDebugEnabled()) {
										getLogger().debugf("The gateway backup at path '%s' is older than %d %s and will be " +
												"deleted.", file.getTheFile().getAbsolutePath(), retentionAge,
												retentionTimeUnit.toString().toLowerCase());
									}
								}
							}
						});
					}
				}

				int deleteCount = deleteFiles(toDelete);
				// This is logged only when something was queued. deleteCount here may be below
				// toDelete.size().
				if (!toDelete.isEmpty()) {
					getLogger().debugf("%d gateway backup(s) have been purged for agent '%s'", deleteCount, agent.getServerId().toDescriptiveString());
				}
			}
			getLogger().debugf("Agent old gateway backup purge check is complete");
		}
	}
}
