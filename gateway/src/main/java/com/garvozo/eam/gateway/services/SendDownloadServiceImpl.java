/*
 * Pushes files to other gateways over the gateway network. Each method picks a file, wraps it with
 * the download ID in a SimpleStreamAwareObject, and posts it as RECV_DOWNLOAD with
 * ReceiveDownloadIntent. The file is a module from the Archiver chosen by name and version, an
 * agent's archived license or backup, or a local path. When an archived file is not found, an
 * object holding only the download ID is posted instead. The network manager comes from the
 * EAMGatewayHook singleton's context, and an unknown destination is only logged, with nothing
 * sent.
 */
package com.garvozo.eam.gateway.services;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.intents.ReceiveDownloadIntent;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.util.ArchivedFile;
import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.gan.GatewayNetworkManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.api.ServiceManager;
import com.garvozo.metro.impl.codecs.SimpleStreamAwareObject;

import java.io.File;
import java.util.List;
import java.util.Optional;

public class SendDownloadServiceImpl implements SendDownloadService {

    private GatewayContext context;
    private ServiceManager serviceManager;
    private static final LoggerEx logger = LoggerEx.newBuilder().build("EAM.Services.SendDownloadService");

    public SendDownloadServiceImpl(GatewayContext context, ServiceManager serviceManager){
        this.context = context;
        this.serviceManager = serviceManager;
    }

    @Override
    public void sendModule(ServerId destination, int downloadId, String moduleName, String moduleVersion) {
        GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayNetworkManager();

        List<ArchivedFile> modules = null;
        try {
            // A failure to list the archive is logged and leaves modules null, which falls through
            // to the not-found path below.
            modules = Archiver.getInstance().getModules();
        } catch (Exception e) {
            logger.error("Unable to return any module files from the archive", e);
        }

        ArchivedFile foundModule = null;
        if (modules != null) {
            for (ArchivedFile module : modules) {

                // The first module whose simple name equals moduleName and whose toParseableString
                // version equals moduleVersion wins. Both comparisons are exact and
                // case-sensitive.
                if (module.getSimpleName().isPresent() && moduleName.equals(module.getSimpleName().get())) {
                    String versionStr = module.getVersion().get().toParseableString();
                    if (moduleVersion.equals(versionStr)) {
                        foundModule = module;
                        break;
                    }
                }
            }
        }

        SimpleStreamAwareObject sso = null;
        if (foundModule != null) {
            File theFile = foundModule.getTheFile();
            String path = theFile.getAbsolutePath();
            sso = new SimpleStreamAwareObject(path, downloadId, theFile.getName());
        } else {
            logger.error(String.format("No module file found with name='%s' and version='%s'", moduleName, moduleVersion));
            // Still posted under the same download ID, but with no file path or name.
            sso = new SimpleStreamAwareObject(downloadId);
        }

        ServerInterface server = gm.getServerIfKnown(destination);
        if (server == null) {
            logger.error(String.format("Server with id '%s' cannot be located", destination.getServerName()));
        } else {
            // Posts to the server's queue named EAM when it has one, otherwise to the server
            // itself used as the queue.
            MessageQueue queue = server.getQueue("EAM").orElse(server);
            EAMHelper.queuePost("RECV_DOWNLOAD", ReceiveDownloadIntent.class, queue, sso);
        }

    }

    @Override
    public void sendLicense(ServerId destination, int downloadId, ServerId agentId){
        // The license is looked up at the fixed archive path license/license.ipl for agentId,
        // while destination can be a different server.
        Optional<ArchivedFile> licenseOpt = Archiver.getInstance().getAgentFile(agentId, "license/license.ipl");

        SimpleStreamAwareObject sso = null;
        if (licenseOpt.isPresent()) {
            File theFile = licenseOpt.get().getTheFile();
            String path = theFile.getAbsolutePath();
            sso = new SimpleStreamAwareObject(path, downloadId, theFile.getName());
            sso.setFilePath(path);
        } else {
            logger.info(String.format("No license.ipl file was found for agentname '%s'", agentId.toDescriptiveString()));
            sso = new SimpleStreamAwareObject(downloadId);
        }

        GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayNetworkManager();
        ServerInterface server = gm.getServerIfKnown(destination);
        if (server == null) {
            logger.error(String.format("Server with id '%s' cannot be located", destination.getServerName()));
        } else {
            MessageQueue queue = server.getQueue("EAM").orElse(server);
            EAMHelper.queuePost("RECV_DOWNLOAD", ReceiveDownloadIntent.class, queue, sso);
        }
    }

    @Override
    public void sendBackup(ServerId destination, int downloadId, ServerId agentId) {
        List<ArchivedFile> backups = Archiver.getInstance().getAgentFiles(agentId, "backup.gwbk");

        SimpleStreamAwareObject sso = null;
        if (backups.isEmpty()) {
            logger.info(String.format("No gateway backup file was found for agent '%s'", agentId.getServerName()));
            sso = new SimpleStreamAwareObject(downloadId);
        } else {
            // The first entry is treated as the newest, so this depends on the order in which
            // getAgentFiles returns backups.
            ArchivedFile mostRecent = backups.get(0);
            File theFile = mostRecent.getTheFile();
            String path = theFile.getAbsolutePath();
            sso = new SimpleStreamAwareObject(path, downloadId, theFile.getName());
            sso.setFilePath(path);
        }

        GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayNetworkManager();
        ServerInterface server = gm.getServerIfKnown(destination);
        if (server == null) {
            logger.error(String.format("Server with id '%s' cannot be located", destination.getServerName()));
        } else {
            MessageQueue queue = server.getQueue("EAM").orElse(server);
            EAMHelper.queuePost("RECV_DOWNLOAD", ReceiveDownloadIntent.class, queue, sso);
        }
    }

    @Override
    public void sendBackup(String localFilePath, int downloadId, ServerId agentId) throws Exception {
        File localFile = new File(localFilePath);
        // Unlike the archive-based methods, a missing local file throws instead of posting an
        // empty download. An unknown agent is still only logged.
        if (!localFile.exists()) {
            throw new Exception(String.format("File '%s' not found", localFilePath));
        }
        SimpleStreamAwareObject sso = new SimpleStreamAwareObject(localFilePath, downloadId, localFile.getName());

        GatewayNetworkManager gm = EAMGatewayHook.getInstance().getContext().getGatewayNetworkManager();
        // Here agentId is the server the file is sent to.
        ServerInterface server = gm.getServerIfKnown(agentId);
        if (server == null) {
            logger.error(String.format("Server with id '%s' cannot be located", agentId.getServerName()));
        } else {
            MessageQueue queue = server.getQueue("EAM").orElse(server);
            EAMHelper.queuePost("RECV_DOWNLOAD", ReceiveDownloadIntent.class, queue, sso);
        }
    }
}
