/*
 * Receives a project export zip sent by another gateway and installs its resources into a local
 * project. receive reads the transferred file and parses it against the requested target project
 * name. It then deletes the temp file, chooses the destination project and passes the resource
 * list to EAMHelper.installProjectResources. Apart from getName and the logger name, the intent
 * relies on what it inherits from SendProjectIntent, including getEdgeProjectName.
 */
package com.garvozo.eam.gateway.tasks.impl.sendresources;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.tasks.impl.sendproject.SendProjectIntent;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;

/**
 * Intent for sending project resources for a specified project.
 */
@IntentInfo(system = "EAM",
        task = "sendProjectResource",
        description = "Sends project resources to a remote Gateway")
public class SendResourceIntent extends SendProjectIntent {
    /**
     * Returned by getName; the sending task uses this same constant as its target intent name, so
     * both sides must agree on it.
     */
    public static final String SENDRES_NAME = "sendResources";
    /**
     * The target project name that is kept as is on Edge instead of being redirected to the edge
     * project.
     */
    private static final String LEGACY_GLOBAL_PROJECT = "global";

    public SendResourceIntent(GatewayContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return SENDRES_NAME;
    }

    @Override
    protected String getLoggerName() {
        return "EAM.Tasks.SendResources";
    }

    @Override
    public Boolean receive(ServerId sourceServerAddr, ProjectTransport data) throws Exception {
        List<ProjectResource> resources = null;
        // A null transport yields a null file, which falls through to the not-transferred
        // exception below; the log shows size -1 for a null or absent file.
        File f = data == null ? null : new File(data.getFilePath());
        getLogger().debugf("Project resources file received from '%s', temp file location: %s. File size: %s",
                sourceServerAddr,
                f,
                (f == null || !f.exists()) ? -1 : FileUtils.sizeOf(f));

        if (f != null && f.exists()) {
            Optional<ProjectImport> projOpt = ProjectFileUtil.fromProjectFile(f, data.getTargetProjectName());
            if (projOpt.isPresent()) {
                // Copies the parsed resources into a new list before the source file is removed.
                resources = new ArrayList<>(projOpt.get().getResources());
            }

            // The temp file is removed whether or not parsing succeeded, so a failed parse leaves
            // no file behind.
            FileUtils.deleteQuietly(f);
        }

        // Null here covers three cases: no transport, no file on disk, or a file that did not
        // parse into a project.
        if (resources == null) {
            throw new FileNotFoundException("The project resources file was not successfully transferred.");
        }

        String projectName;
        if (PlatformEdition.isEdge()) {
            // On Edge, the legacy global project is kept; anything else goes to the edge project
            if (LEGACY_GLOBAL_PROJECT.equals(data.getTargetProjectName())) {
                projectName = LEGACY_GLOBAL_PROJECT;
            } else {
                projectName = getEdgeProjectName();
            }
        } else {
            // Outside Edge, the sender's chosen target project is used directly.
            projectName = data.getTargetProjectName();
        }

        EAMHelper.installProjectResources(context(), projectName, resources);
        return Boolean.TRUE;
    }

}
