/*
 * Stages upgrade zips for this gateway, launches a detached upgrade process, and, on the
 * controller, records the upgrade status that agents report back. A zip arrives in one of two
 * ways: as a file handed over by the transport layer, or through a background HTTP download from
 * an alternate URL. The download writes numbered partial files, joins them into upgrade.zip,
 * checks the zip's architecture and version, and messages the controller with the outcome.
 * triggerUpgradeAsync runs triggerUpgradeInternal on the executor, which stages the
 * UpgradeAssistant jar and a JRE copy, starts the external process and sends a status string to
 * the controller's reportTriggerResults. All staging shares the one temp folder held in eamFolder,
 * so upgrade.zip must be in place before a trigger.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.InstallType;
import com.garvozo.eam.gateway.module.agent.AgentHook;
import com.garvozo.eam.gateway.module.web.api.v1.ApiRoutes;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.AlternateUrlDownloadResult;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.ArchitectureGroup;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeStatus;
import com.garvozo.eam.gateway.tasks.impl.remoteupgrade.RemoteUpgradeTask;
import com.garvozo.eam.upgrader.ArchType;
import com.garvozo.eam.upgrader.AssistantUtils;
import com.garvozo.eam.upgrader.UpgradeAssistant;
import com.garvozo.eam.upgrader.UpgradeException;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.util.CRCUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.commissioning.SimpleCommissioningContext;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.common.ConnectionFactoryRegistry;
import com.garvozo.metro.impl.protocol.websocket.WebSocketFactory;
import com.garvozo.metro.utils.MetroFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.log4j.LogManager;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores new system rev files transmitted from the controller and kicks off the upgrade task.
 */
public class UpgradeServiceImpl implements UpgradeService {
    private static final LoggerEx logger = new LoggerEx(LogManager.getLogger("EAM." + "Services.UpgradeService"));
    /**
     * Fixed name of the staged zip inside eamFolder; both receive paths and the URL download write
     * it, and triggerUpgradeInternal reads it.
     */
    private static final String UPGRADE_ZIP = "upgrade.zip";
    /**
     * Base name of download chunks, which are named upgrade.zip.partial.N with N starting at 1;
     * getUpgradePartialZips selects any file whose name contains this text.
     */
    private static final String UPGRADE_ZIP_PARTIAL = "upgrade.zip.partial";

    /**
     * Resolved once at construction and used by every method here for the staged zip, the chunks,
     * the copied jars and the copied JRE.
     */
    private final File eamFolder;
    private final GatewayContext context;

    public UpgradeServiceImpl(GatewayContext context) {
        this.context = context;
        eamFolder = EAMHelper.getEAMSystemTempFolder();
    }

    /**
     * Builds a JSON description of this gateway: architecture, platform version, redundancy role
     * and one entry per loaded module. The supportsAlternateZipUrl flag is always true, telling
     * the caller that this gateway accepts the alternate-URL download.
     */
    @Override
    public String getInstallationInfo() throws JSONException {
        var json = new JSONObject();

        // Architecture is detected from the lib directory, the same check verifyDownload uses, so
        // the reported value matches what a downloaded zip is compared against.
        var arch = AssistantUtils.getArchitecture(context.getSystemManager().getLibDir()).toString();
        json.put("arch", arch);

        var version = BundleUtil.get().getPlatformVersion();
        json.put("platformVersion", version.toParseableString());

        var redundantRole = context.getRedundancyManager().getSettings().getNodeRole();
        json.put("redundantRole", redundantRole.toString());

        var moduleArr = new JSONArray();

        var modules = context.getModuleManager().getModules();
        for (var gwModule : modules) {
            var info = gwModule.getInfo();
            var moduleInfo = new JSONObject();
            moduleInfo.put("moduleId", info.getId());
            moduleInfo.put("moduleName", info.getName());
            moduleInfo.put("moduleVendorName", info.getVendorName());
            moduleInfo.put("moduleDesc", info.getDescription());
            // Parseable string form, so the receiver can turn it back into a version object.
            moduleInfo.put("moduleVersion", info.getVersion().toParseableString());

            moduleArr.put(moduleInfo);
        }

        json.put("installedModules", moduleArr);
        json.put("supportsAlternateZipUrl", true);

        return json.toString();
    }

    /**
     * Takes a file already written by the transport and moves it into upgrade.zip without a CRC
     * check; a copy failure surfaces as UncheckedIOException from handleZipInternal.
     */
    @Override
    public void sendUpgradeZip(String filePath) {
        var receivedFile = new File(filePath);
        handleZipInternal(receivedFile);
    }


    /**
     * Verifies the whole-file CRC before staging. On a mismatch the received file is deleted and
     * an IOException is thrown, so the sender has to transfer the full zip again.
     */
    @Override
    public void sendUpgradeZipPartial(String filePath, long expectedCrc) throws IOException {
        var receivedFile = new File(filePath);

        long crc = CRCUtil.calcCRC(receivedFile);
        logger.debug(String.format("Zip file saved at path '%s' has CRC '%d'", filePath, crc));
        if (expectedCrc != crc) {
            String msg = String.format("Upgrade file CRC (%d) did not match expected CRC (%d), " +
                    "the file may be corrupt. The task must be run again to send the full zip.",
                crc, expectedCrc);
            logger.error(msg);

            FileUtils.deleteQuietly(receivedFile);

            throw new IOException(msg);
        }

        // The parent is captured before handleZipInternal deletes the received file; afterwards
        // that folder is removed unless it is named metro.
        var parentFolder = receivedFile.getParentFile();

        handleZipInternal(receivedFile);

        // Ignition updates will come in as single zip files in the metro folder, which is
        // a top-level folder in ignition
        if (!parentFolder.getName().equals("metro")) {
            FileUtils.deleteQuietly(parentFolder);
        }
    }

    /**
     * Replaces upgrade.zip with a copy of the received file and deletes the source only after the
     * copy succeeds. If the copy fails, the source stays on disk and the earlier upgrade.zip has
     * already been removed.
     */
    private void handleZipInternal(File receivedFile) {
        var upgradeZip = getUpgradeZip();

        FileUtils.deleteQuietly(upgradeZip);

        try {
            FileUtils.copyFile(receivedFile, upgradeZip);
            FileUtils.deleteQuietly(receivedFile);
            logger.infof("Upgrade zip successfully saved to '%s'", upgradeZip.getAbsolutePath());
        } catch (IOException e) {
            String errMsg = String.format("Could not save '%s': %s", upgradeZip.getAbsolutePath(), e.getMessage());
            logger.error(errMsg, e);
            throw new UncheckedIOException(errMsg, e);
        }
    }

    /**
     * Returns null when the zip can be used, otherwise an error message. The zip is rejected when
     * installVersion.isFutureVersion(localVersion) is true, which the message reports as the zip
     * being older than the running gateway.
     */
    private String verifyZipVersion(File upgradeZip) {
        try {
            var installVersion = Version.parse(ApiRoutes.getZipVersion(upgradeZip));
            var localVersion = IgnitionGateway.get().getVersion();

            if (installVersion.isFutureVersion(localVersion)) {
                String errMsg = String.format("Upgrade zip is an older version (%s) than the agent Ignition version (%s).",
                    installVersion.getBasicString(), localVersion.getBasicString());
                logger.error(errMsg);
                return errMsg;
            }
        } catch (IOException e) {
            // The IOException text becomes the returned error, so callers treat an unreadable
            // version exactly like a rejected one.
            logger.error("Could not determine platform version of provided upgrade zip");
            return e.getMessage();
        }

        return null;
    }

    /**
     * Only agents accept this call; on any other install type it logs and returns. The work is
     * queued on the executor, so this returns at once, and the outcome later reaches the
     * controller as an AlternateUrlDownloadResult message.
     */
    @Override
    public void downloadUpgradeAlternateUrl(String url, ServerId controller, boolean isRetry) {
        var hook = EAMGatewayHook.getInstance().getInstallTypeHook();
        if (InstallType.Agent != hook.getInstallType()) {
            logger.error("The UpgradeService function 'downloadUpgradeAlternateUrl' was incorrectly called on the controller");
            return;
        }

        var runnable = new RunPublicZipDownload(url, controller, isRetry);
        context.getExecutionManager().executeOnce(runnable);
    }

    /**
     * One-shot download job. downloadException is the failure flag shared by its steps: once it is
     * set, later steps are skipped, the controller gets the message, and cleanup keeps the chunks
     * instead of the zip.
     */
    private class RunPublicZipDownload implements Runnable {
        private final String url;
        private final ServerId controller;
        private final Boolean isRetry;
        /**
         * Null means every step so far succeeded; set by runHttpClient, by verifyDownload and by
         * the catch in run.
         */
        private Exception downloadException = null;
        private final HttpClientContext httpContext;

        public RunPublicZipDownload(String url, ServerId controller, boolean isRetry) {
            this.url = url;
            this.controller = controller;
            this.isRetry = isRetry;

            this.httpContext = HttpClientContext.create();
        }

        /**
         * The order is: delete the old zip, download one chunk, join the chunks into upgrade.zip,
         * verify, report, clean up. On failure the chunks survive, so a later call with isRetry
         * can resume from their combined size.
         */
        @Override
        public void run() {
            var upgradeZip = getUpgradeZip();

            // Removing the previous zip first means verifyDownload can only examine what this run
            // produced.
            FileUtils.deleteQuietly(upgradeZip);

            try {
                doDownload();
                // runHttpClient records HTTP and I/O failures in downloadException instead of
                // throwing, so success has to be checked here before the chunks are joined.
                if (downloadException == null) {
                    moveDownload();
                }
            } catch (Exception e) {
                logger.error("Exception thrown while downloading upgrade zip", e);
                downloadException = e;
            }

            if (downloadException == null) {
                verifyDownload(upgradeZip);
            }

            informController(downloadException);
            cleanup();
        }

        /**
         * Picks the chunk file to write and the resume offset. For example, on a retry where
         * upgrade.zip.partial.1 (3 MB) and .2 (2 MB) exist, it writes .3 and sends Range
         * bytes=5242880-. A first attempt always writes .1.
         */
        private void doDownload() throws URISyntaxException {
            logger.infof("Downloading upgrade zip from url '%s'", url);

            URI uri = new URIBuilder(this.url).build();
            HttpGet httpGet = new HttpGet(uri);

            long savedBytes = 0;
            File upgradeZip;
            if (Boolean.TRUE.equals(isRetry)) {
                var partialFiles = getUpgradePartialZips();
                if (partialFiles.length == 0) {
                    upgradeZip = getNextUpgradePartialZip(1);
                } else {
                    upgradeZip = getNextUpgradePartialZip(partialFiles.length + 1);
                    for (var partialFile : partialFiles) {
                        savedBytes += FileUtils.sizeOf(partialFile);
                    }
                }
            } else {
                upgradeZip = getNextUpgradePartialZip(1);
            }

            var agentSettingsOpt = EAMGatewayHook.getInstance().getAgentSettings();
            // orElseThrow throws when no agent settings exist; the catch in run turns that into a
            // reported failure.
            var agentSettings = agentSettingsOpt.orElseThrow();

            // Settings are in seconds and converted to milliseconds, e.g. 30 becomes 30000.
            int connectTimeoutMillis = agentSettings.getHttpConnectTimeout() * 1000;
            int readTimeoutMillis = agentSettings.getHttpReadTimeout() * 1000;
            RequestConfig requestConfig = RequestConfig.custom()
                .setConnectTimeout(connectTimeoutMillis)
                .setSocketTimeout(readTimeoutMillis)
                .build();
            httpGet.setConfig(requestConfig);

            // An open-ended range asks the server for everything from the saved byte count to the
            // end of the file.
            if (Boolean.TRUE.equals(isRetry) && savedBytes > 0) {
                httpGet.addHeader("Range", String.format("bytes=%d-", savedBytes));
            }

            // URLs containing this host name get a fixed Referer header.
            if (this.url.contains("garvozo.com")) {
                httpGet.addHeader("Referer", "https://garvozo.com/*");
            }

            runHttpClient(httpGet, upgradeZip, savedBytes);
        }

        /**
         * Borrows the HTTP client of the WebSocket factory registered under that id instead of
         * building one. Only 200 or 206 is accepted; any other status becomes an IOException
         * recorded in downloadException.
         */
        private void runHttpClient(HttpGet httpGet, File upgradeZip, long savedBytes) {
            Instant begin = Instant.now();
            var wsFactory = (WebSocketFactory)
                ConnectionFactoryRegistry.get().getFactory("com.ia.websocket.factory");
            try (var response = wsFactory.getHttpClient().execute(httpGet, this.httpContext)) {
                int responseCode = response.getStatusLine().getStatusCode();
                if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    String responseMessage = response.getStatusLine().getReasonPhrase();
                    String errMsg = String.format("Received HTTP response %d:%s", responseCode, responseMessage);
                    throw new IOException(errMsg);
                }

                // A 200 after a Range request means the server ignored the range. Because
                // downloadException is still null, cleanup deletes every existing chunk and the
                // full body goes to .1; for example, .1 and .2 are deleted and the whole file is
                // written as .1.
                if (savedBytes > 0 && responseCode == HttpURLConnection.HTTP_OK) {
                    // Full response to a range request, range download not supported
                    logger.warn("This is a retry attempt, but the server supplying the zip does not support " +
                        "http range downloads. The full upgrade zip must be downloaded.");
                    cleanup();
                    upgradeZip = getNextUpgradePartialZip(1);
                }

                HttpEntity entity = response.getEntity();
                if (entity == null) {
                    throw new IOException("Response entity object was null, message cannot be downloaded");
                }

                // On a failure mid-copy, the bytes already written stay in the chunk file, and its
                // size counts toward the next retry's Range offset.
                try (var is = response.getEntity().getContent();
                     var bos = new BufferedOutputStream(new FileOutputStream(upgradeZip))) {
                    IOUtils.copy(is, bos);

                    if (logger.isDebugEnabled()) {
                        logger.debugf("Downloaded upgrade zip in %d second(s), saving zip to local file '%s'",
                            begin.until(Instant.now(), ChronoUnit.SECONDS), upgradeZip.getAbsolutePath());
                    } else {
                        logger.infof("Downloaded upgrade zip in %d second(s)",
                            begin.until(Instant.now(), ChronoUnit.SECONDS));
                    }
                }
            } catch (IOException e) {
                logger.error("Upgrade zip download failed", e);
                downloadException = e;
            }
        }

        /**
         * Exactly one chunk is copied to upgrade.zip, none is an error, and several are
         * concatenated. Joining relies on the sorted order from getUpgradePartialZips, so .1, .2,
         * .3 are appended in sequence.
         */
        private void moveDownload() throws IOException {
            var partialFiles = getUpgradePartialZips();
            if (partialFiles.length == 1) {
                // Copy this file to 'upgrade.zip'
                var theFullZip = partialFiles[0];
                var partialFileName = theFullZip.getName();
                FileUtils.copyFile(theFullZip, getUpgradeZip());
                logger.debugf("Successfully copied '%s' to '%s'",
                    partialFileName, getUpgradeZip().getAbsolutePath());
            } else if (partialFiles.length == 0) {
                throw new IOException(
                    String.format("Download operation failed. No partial upgrade zip files found in '%s'",
                        eamFolder.getAbsolutePath()));
            } else {
                reassembleZips(getUpgradeZip(), partialFiles);
            }
        }

        /**
         * Checks architecture and then version. Each failure sets downloadException and leaves the
         * zip for cleanup to delete. An unreadable zip keeps its chunks for a retry, while a wrong
         * version deletes them, because resuming the same download cannot produce a usable zip.
         */
        private void verifyDownload(File upgradeZip) {
            long fileSize = FileUtils.sizeOf(upgradeZip);

            ArchType zipArch = null;
            try {
                zipArch = ArchitectureGroup.getZipArchitecture(upgradeZip);
            } catch (IOException e) {
                logger.error(String.format("Exception thrown while checking upgrade zip. " +
                    "The upgrade zip file contained %d bytes. It will be deleted. " +
                    "Partial zip download files will be retained.", fileSize), e);
                downloadException = e;
                return;
            }

            // Uses the same lib-directory detection that getInstallationInfo reports.
            var localArch = AssistantUtils.getArchitecture(UpgradeServiceImpl.this.context.getSystemManager().getLibDir());
            if (localArch != zipArch) {
                String errMsg = String.format("Downloaded upgrade zip has the incorrect architecture. " +
                        "The upgrade zip architecture is for '%s', but the agent's system architecture is '%s'",
                    zipArch.getDescription(), localArch.getDescription());
                logger.error(errMsg);
                downloadException = new Exception(errMsg);
                return;
            }

            String installVersionException = verifyZipVersion(upgradeZip);
            if (installVersionException != null) {
                downloadException = new Exception(installVersionException);

                // The zip can't be used for this agent, so the downloaded data is discarded.
                var partialFiles = getUpgradePartialZips();
                for (var chunk: partialFiles) {
                    FileUtils.deleteQuietly(chunk);
                }
            }

            if (downloadException == null) {
                logger.debugf("Zip file integrity confirmed, upgrade zip size = %d bytes", fileSize);
            }
        }

        /**
         * Sends "SUCCESS" or "Exception thrown:" plus the exception message on the controller's
         * EAM queue. A missing queue makes orElseThrow throw out of the job.
         */
        private void informController(@Nullable Exception downloadException) {
            String result;
            if (downloadException == null) {
                result = "SUCCESS";
            } else {
                result = String.format("Exception thrown:%s", downloadException.getMessage());
            }

            var gm = UpgradeServiceImpl.this.context.getGatewayNetworkManager();
            var mq = gm.getServer(controller).getQueue("EAM").orElseThrow();
            var msg = Message.MessageBuilder
                .newMessage("AlternateUrlDownloadResult")
                .data(result)
                .diagnosticId(AlternateUrlDownloadResult.getIntentDiagnosticId())
                .build();
            // The callback runs once the send completes; a false result or an exception is only
            // logged, and nothing is resent.
            mq.send(msg, (sendResult, ex) -> {
                if (Boolean.FALSE.equals(sendResult)) {
                    String errMsg = String.format("Received fail result when dispatching intent result '%s'",
                        msg.getDiagnosticId().toFriendlyName());
                    logger.errorf(errMsg);
                } else if (ex != null) {
                    logger.errorf("Exception thrown when dispatching intent result '%s'",
                        msg.getDiagnosticId().toFriendlyName(),
                        ex
                    );
                }
            });
        }

        /**
         * On success, deletes the chunks and keeps upgrade.zip; on failure, deletes upgrade.zip
         * and keeps the chunks for resuming. runHttpClient also calls this while downloadException
         * is still null, which clears all chunks.
         */
        private void cleanup() {
            var partialFiles = getUpgradePartialZips();
            if (downloadException == null) {
                for (var chunk : partialFiles) {
                    FileUtils.deleteQuietly(chunk);
                }
            } else {
                FileUtils.deleteQuietly(getUpgradeZip());
            }
        }

        /**
         * For example, index 3 yields <eamFolder>/upgrade.zip.partial.3.
         */
        private File getNextUpgradePartialZip(int index) {
            return new File(UpgradeServiceImpl.this.eamFolder.getAbsolutePath() +
                File.separator + UPGRADE_ZIP_PARTIAL + "." + index);
        }

        /**
         * listFiles returns null when the folder cannot be listed, which is turned into an empty
         * array; otherwise the chunks are sorted with sortFileChunks, so the order and count that
         * callers use follow the chunk numbering.
         */
        private File[] getUpgradePartialZips() {
            File[] chunks = UpgradeServiceImpl.this.eamFolder.listFiles(
                pathname -> pathname.getName().contains(UPGRADE_ZIP_PARTIAL));
            if (chunks == null) {
                chunks = new File[0];
            } else {
                MetroFileUtils.sortFileChunks(chunks);
            }

            return chunks;
        }

        /**
         * Overwrites targetFile and appends each chunk stream in array order; counter records how
         * many chunks were copied, for the log.
         */
        private void reassembleZips(File targetFile, File[] chunks) throws IOException {
            int counter = 0;
            try (var out = new BufferedOutputStream(new FileOutputStream(targetFile))) {
                for (var chunk : chunks) {
                    try (var bis = new BufferedInputStream(new FileInputStream(chunk))) {
                        IOUtils.copy(bis, out);
                    }
                    counter++;
                }
            }

            logger.infof("Successfully reassembled %d files into '%s'", counter, targetFile.getAbsolutePath());
        }
    }

    /**
     * Returns at once; TriggerUpgradeRunner later sends the result string to the controller.
     */
    @Override
    public void triggerUpgradeAsync() {
        var runner = new TriggerUpgradeRunner();
        context.getExecutionManager().executeOnce(runner);
    }

    /**
     * Returns "FAIL: " plus a reason for any failed step, otherwise "UPGRADE_STARTED", with
     * ",NEEDS_COMMISSIONING" appended when needed. reportTriggerResults on the controller
     * classifies the string by searching for FAIL, which is why every failure path here uses that
     * prefix.
     */
    protected String triggerUpgradeInternal() {
        logger.info("Starting system upgrade");

        var upgradeZip = getUpgradeZip();
        if (!upgradeZip.exists()) {
            String msg = String.format("FAIL: %s", "Upgrade zip not found at " + upgradeZip.getAbsolutePath());
            logger.error(msg);
            return msg;
        }

        String installVersionException = verifyZipVersion(upgradeZip);
        if (installVersionException != null) {
            return String.format("FAIL: %s", installVersionException);
        }

        String[] args = getArgs(upgradeZip);

        UpgradeAssistant ua;
        String explodedZipPath;
        try {
            // prepForUpgrade extracts the zip and returns the extracted path, which is stored back
            // on the assistant for the detached launch below.
            ua = new UpgradeAssistant(args);
            explodedZipPath = ua.prepForUpgrade();
            ua.setExplodedZipPath(explodedZipPath);
        } catch (UpgradeException e) {
            String msg = String.format("FAIL: %s", "UpgradeException thrown when preparing upgrade: " + e.getMessage());
            logger.error("UpgradeException thrown when preparing upgrade", e);
            return msg;
        }
        logger.debugf("Successfully extracted upgrade zip to '%s'", explodedZipPath);

        // A previous jar is removed so the copy below starts from the one bundled in this module.
        var upgradeJar = new File(eamFolder.getPath() + File.separator + "upgrade-assistant.jar");
        if (upgradeJar.exists()) {
            upgradeJar.delete();
        }

        URL url = null;
        try {
            // getResource returns null when the jar is not bundled; the copy then throws, and the
            // url check below picks the matching message.
            url = UpgradeServiceImpl.class.getClassLoader().getResource("upgrade-assistant.jar");
            FileUtils.copyURLToFile(url, upgradeJar);
        } catch (Exception e) {
            String msg;
            if (url == null) {
                msg = "FAIL: upgrade-assistant.jar not found in eam-gateway.jar";
            } else {
                msg = String.format("FAIL: Could not extract upgrade-assistant to %s: %s",
                        eamFolder.getAbsolutePath(), e.getMessage());
            }
            logger.error(msg, e);
            return msg;
        }

        // Use the upgrader from the remote upgrade if it exists
        extractUpgradeAssistantJar(explodedZipPath, upgradeJar);

        // Yields "java" to be resolved from the PATH, the path of a copied JRE executable, or a
        // "FAIL: " message, which the prefix check tells apart.
        String javaExecutablePath = maybeCopyJreFolder();
        if (javaExecutablePath.startsWith("FAIL: ")) {
            return javaExecutablePath;
        }

        // If the target zip is going to `needsCommissioning`, we should put that message in the
        // trigger results returned directly back to the controller.
        var commissioningContext = new SimpleCommissioningContext(new File(explodedZipPath));
        // Worked out from the extracted zip before launch, so the flag can go back in this
        // method's result.
        boolean needsCommissioning = commissioningContext.needsCommissioning();

        logger.info(String.format("Beginning system upgrade, upgrade log entries will be generated in '%s'",
                eamFolder.getAbsolutePath() + File.separator + "upgrade-assistant.log"));

        // The launch runs on the executor, so this method returns its status without waiting. A
        // launch failure cannot appear in that status and is sent separately through
        // AgentHook.sendUpgradeResult.
        context.getExecutionManager().executeOnce(() -> {
            try {
                ua.executeDetachedProcess(eamFolder.getAbsolutePath(), javaExecutablePath);
            } catch (UpgradeException e) {
                String msg = String.format("FAIL: %s", "UpgradeException thrown launching UpgradeAssistant " +
                        "external process: " + e.getMessage());
                logger.error(msg);

                var hook = (AgentHook)EAMGatewayHook.getInstance().getInstallTypeHook();
                hook.sendUpgradeResult(msg, null);
            }
        });

        String ret = "UPGRADE_STARTED";
        if (needsCommissioning) {
            ret += ",NEEDS_COMMISSIONING";
        }

        return ret;
    }

    /**
     * Builds key=value arguments for UpgradeAssistant. baseDir is the process working directory.
     * The conf name is the lowercased platform name plus ".conf"; for a platform named "Gateway"
     * that gives brand "gateway" and "gateway.conf".
     */
    private String[] getArgs(File upgradeZip) {
        final String httpPortStr = Integer.toString(context.getWebResourceManager().getHttpPort());
        final String baseDir = new File("").getAbsolutePath();
        final String upgradeZipPath = upgradeZip.getAbsolutePath();
        final String dataDir = context.getSystemManager().getDataDir().getAbsolutePath();
        final String libDir = context.getSystemManager().getLibDir().getAbsolutePath();
        final String userlibDir = context.getSystemManager().getUserLibDir().getAbsolutePath();
        final String logsDir = context.getSystemManager().getLogsDir().getAbsolutePath();
        final String brand = BundleUtil.get().getPlatformName().toLowerCase();
        final String ignitionConf = brand + ".conf";

        String arg = "%s=%s";
        return new String[] {
            String.format(arg, "httpPort", httpPortStr),
            String.format(arg, "baseDir", baseDir),
            String.format(arg, "upgradeZip", upgradeZipPath),
            String.format(arg, "dataDir", dataDir),
            String.format(arg, "userlibDir", userlibDir),
            String.format(arg, "logsDir", logsDir),
            String.format(arg, "libDir", libDir),
            String.format(arg, "brand", brand),
            String.format(arg, "ignitionConf", ignitionConf)
        };
    }

    /**
     * When the bundled runtime folder exists under the working directory, it is copied into
     * eamFolder, which creates eamFolder/<runtime folder name>, the same path getTempJreFolder
     * builds. The java binary in the copy is made executable for its owner only.
     */
    private String maybeCopyJreFolder() {
        String javaExecutablePath = "java";
        var jreFolder = getJreFolder();
        if (jreFolder.exists()) {
            // Copy the distribution's JRE folder to the tmp dir for the process that will be launched.
            try {
                FileUtils.copyDirectoryToDirectory(jreFolder, eamFolder);

                File tempJreFolder = getTempJreFolder();
                File javaExecutable = new File(tempJreFolder.getPath() + File.separator +
                    "bin" + File.separator + "java");
                javaExecutable.setExecutable(true, true);
                javaExecutablePath = javaExecutable.getAbsolutePath();

                // The jspawnhelper file in mac requires execute permissions and they are not
                // brought over by the copy dir operation.
                if (System.getProperty("os.name").toLowerCase().contains("os x")) {
                    File jspawnhelper = new File(tempJreFolder + File.separator + "lib" +
                        File.separator + "jspawnhelper");
                    if (jspawnhelper.exists()) {
                        jspawnhelper.setExecutable(true, true);
                    }
                }
            } catch (IOException e) {
                String errMsg = String.format("Unable to copy JRE runtime folder '%s' to '%s': %s",
                    jreFolder.getAbsolutePath(), eamFolder.getAbsolutePath(), e.getMessage());
                logger.error(errMsg, e);
                return String.format("FAIL: %s", errMsg);
            }
        }

        return javaExecutablePath;
    }

    /**
     * Performs a two-level lookup: the EAM module file inside the extracted zip, then the
     * eam-gateway*.jar entry in that module, then the upgrade-assistant*.jar entry in that jar.
     * Any IOException, such as a missing module or no matching entry, is logged, and the bundled
     * jar already copied is used.
     */
    private void extractUpgradeAssistantJar(String explodedZipPath, File upgradeJar) {
        File eamModule = new File(explodedZipPath + File.separator + "user-lib" + File.separator +
            "modules" + File.separator + "Enterprise Administration-module.modl");
        try {
            File unzippedJar;
            try (ZipFile moduleZip = new ZipFile(eamModule)) {
                ZipEntry moduleEntry = getEntryByPattern(moduleZip.stream(), "eam-gateway.*\\.jar");
                unzippedJar = new File(eamFolder.getPath() + File.separator + "eam-gateway.jar");
                FileUtils.copyInputStreamToFile(moduleZip.getInputStream(moduleEntry), unzippedJar);
            }

            if (unzippedJar.exists()) {
                try (ZipFile gatewayZip = new ZipFile(unzippedJar)) {
                    ZipEntry upgraderEntry = getEntryByPattern(gatewayZip.stream(), "upgrade-assistant.*\\.jar");
                    logger.info("Found newer upgrade-assistant.jar in remote upgrade, using that for upgrade");
                    FileUtils.copyInputStreamToFile(gatewayZip.getInputStream(upgraderEntry), upgradeJar);
                }
            }
        } catch (IOException e) {
            logger.info("Unable to find upgrader/EAM module in upgrade zip file; " +
                    "will attempt to upgrade using existing version", e);
        }
    }

    /**
     * Maps the OS and CPU to a runtime folder relative to the working directory. Windows and macOS
     * are matched by OS name whatever the CPU. aarch64/arm64 is tested before arm because "arm64"
     * also contains "arm": "aarch64" gives jre-aarch64, "arm" gives jre-arm32hf and "amd64" gives
     * jre-nix.
     */
    private static File getJreFolder() {
        File jreFolder = null;
        String os = System.getProperty("os.name").toLowerCase();
        String arch = System.getProperty("os.arch").toLowerCase();
        if (os.contains("windows")) {
            jreFolder = new File("lib/runtime/jre-win");
        } else if (os.contains("os x")) {
            jreFolder = new File("lib/runtime/jre-mac");
        } else if (arch.contains("aarch64") || arch.contains("arm64")) {
            jreFolder = new File("lib/runtime/jre-aarch64");
        } else if (arch.contains("arm")) {
            jreFolder = new File("lib/runtime/jre-arm32hf");
        } else {
            jreFolder = new File("lib/runtime/jre-nix");
        }
        return jreFolder;
    }

    /**
     * The copy location used by maybeCopyJreFolder, for example <temp folder>/jre-nix.
     */
    public static File getTempJreFolder() {
        return new File(EAMHelper.getEAMSystemTempFolder() + File.separator + getJreFolder().getName());
    }

    /**
     * String.matches needs the whole entry name to match, so "eam-gateway-2.jar" matches
     * "eam-gateway.*\\.jar" but "lib/eam-gateway.jar" does not. The first match in stream order
     * wins, and no match gives an IOException.
     */
    static ZipEntry getEntryByPattern(Stream<? extends ZipEntry> entries, String namePattern) throws IOException {
        return entries
                .peek(zipEntry -> logger.tracef("Checking entry %s against pattern '%s'",
                        zipEntry, namePattern))
                .filter(zipEntry -> zipEntry.getName().matches(namePattern))
                .peek(zipEntry -> logger.debugf("Found entry %s that matches pattern '%s'",
                        zipEntry, namePattern))
                .findFirst()
                .orElseThrow(() -> new IOException(String.format("No file matching pattern '%s' found",
                        namePattern)));
    }

    /**
     * Runs on the controller. Exactly "SUCCESS" records UpgradeSuccess with an empty detail; any
     * other text records UpgradeFailed with that text as the detail.
     */
    @Override
    public void sendUpgradeResult(String result, ServerId agentId) {
        if ("SUCCESS".equals(result)) {
            logger.info(String.format("System upgrade success reported from agent '%s'", agentId.toDescriptiveString()));
            RemoteUpgradeTask.updateUpgradeStatusAgent(RemoteUpgradeStatus.UpgradeSuccess, agentId, "", logger);
        } else {
            logger.error(String.format("System upgrade failure reported from agent '%s'", agentId.toDescriptiveString()));
            RemoteUpgradeTask.updateUpgradeStatusAgent(RemoteUpgradeStatus.UpgradeFailed, agentId, result, logger);
        }
    }

    /**
     * deleteQuietly does not fail on a missing file, so the debug line is logged in every case.
     */
    @Override
    public void deleteAgentUpgradeZip() {
        var upgradeZip = getUpgradeZip();
        FileUtils.deleteQuietly(upgradeZip);
        logger.debugf("%s deleted successfully", upgradeZip.getAbsolutePath());
    }

    /**
     * Builds a new File on every call, e.g. <eamFolder>/upgrade.zip.
     */
    private File getUpgradeZip() {
        return new File(eamFolder.getAbsolutePath() + File.separator + UPGRADE_ZIP);
    }

    /**
     * Runs on the controller. Any text containing FAIL marks the agent failed; otherwise it is
     * marked in progress. With ",NEEDS_COMMISSIONING" a check is scheduled 120 * 1000 = 120000 ms
     * later, and it changes the status only if it is still UpgradeInProgress, so a success or
     * failure reported meanwhile is kept.
     */
    @Override
    public void reportTriggerResults(ServerId agentId, String results) {
        if (results.contains("FAIL")) {
            logger.error(results);
            RemoteUpgradeTask.updateUpgradeStatusAgent(RemoteUpgradeStatus.UpgradeFailed, agentId, results, logger);
        } else {
            logger.debugf("Remote upgrade successfully triggered for '%s'", agentId.toDescriptiveString());
            RemoteUpgradeTask.updateUpgradeStatusAgent(RemoteUpgradeStatus.UpgradeInProgress, agentId, "", logger);
            if (results.contains(",NEEDS_COMMISSIONING")) {
                // Wait 2m after the call to trigger to check if the status is still "in progress"
                context.getExecutionManager().executeOnce(() -> {
                    boolean canUpdate =
                        RemoteUpgradeTask.getCurrentStatus(agentId)
                            .filter((status -> status == RemoteUpgradeStatus.UpgradeInProgress))
                            .isPresent();
                    if (canUpdate) {
                        RemoteUpgradeTask.updateUpgradeStatusAgent(RemoteUpgradeStatus.NeedsCommissioning, agentId,
                            "You must visit this agent gateway to complete commissioning",
                            logger);
                    }
                }, 120 * 1_000L);
            }
        }
    }

    /**
     * Runs on the agent: performs the trigger, then looks up the controller's UpgradeService
     * through the service manager and passes the result string with this agent's address to
     * reportTriggerResults.
     */
    private class TriggerUpgradeRunner implements Runnable {
        @Override
        public void run() {
            String result = triggerUpgradeInternal();

            var controllerId = EAMGatewayHook.getInstance().getAgentHook().getControllerId();
            var thisAgentId = context.getGatewayNetworkManager().getServerAddress();

            var svc = context.getGatewayNetworkManager().getServiceManager().getService(controllerId, UpgradeService.class);
            svc.get().reportTriggerResults(thisAgentId, result);
        }
    }
}
