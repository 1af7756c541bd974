/*
 * Receives a project file sent from another gateway, parses it with EAMHelper.processProjectFile,
 * deletes the temporary file and loads the project through the gateway's project manager. On the
 * Edge edition, a project other than "global" is loaded under the local Edge project name, its
 * resources are re-keyed to that name, and its global properties are pointed at the local Edge tag
 * provider. The Edge name and provider start as "Edge" and "edge". When Edge system properties are
 * available, they are refreshed from that record at construction and on every update through a
 * listener, which onShutdown removes.
 */
package com.garvozo.eam.gateway.tasks.impl.sendproject;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectPushException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.project.resource.ResourceSignature;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.gan.security.TrialPeriodProtected;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordListenerAdapter;
import com.garvozo.ignition.gateway.model.EdgeSystemPropertiesRecord;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.metro.api.Intent;
import com.garvozo.metro.api.IntentInfo;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.codecs.CodecAwareObject;
import com.garvozo.metro.api.codecs.FileStreamAwareObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.LogManager;

@TrialPeriodProtected(moduleId = "com.garvozo.eam")
@IntentInfo(system = "EAM", task = SendProjectIntent.SENDPROJ_NAME, description = "Sends a project to a remote Gateway")
public class SendProjectIntent implements Intent<SendProjectIntent.ProjectTransport, Boolean> {
    public static final String SENDPROJ_NAME = "sendProject";

    private GatewayContext context;
    private LoggerEx logger;
    /**
     * Stays null unless the edition is Edge and Edge system properties are available. onShutdown
     * relies on this and skips removal when it is null.
     */
    private RecordListenerAdapter<EdgeSystemPropertiesRecord> edgePropsListener = null;

    /**
     * Both stay null outside the Edge edition, where handleEdgeProject is never reached from
     * handleProject.
     */
    private String edgeProjectName = null;
    private String edgeTagProvider = null;

    public SendProjectIntent(GatewayContext context) {
        this.context = context;
        this.logger = new LoggerEx(LogManager.getLogger(getLoggerName()));
        if (PlatformEdition.isEdge()) {
            edgeProjectName = "Edge";
            edgeTagProvider = "edge";

            if (EAMGatewayHook.edgeSysPropsAvailable()) {
                // Loads the current record before the listener is registered, so the defaults set
                // above are replaced right away and later changes come through recordUpdated.
                updateEdgeProps(context.getEdgeSystemProperties());
                edgePropsListener = new RecordListenerAdapter<EdgeSystemPropertiesRecord>() {
                    @Override
                    public void recordUpdated(EdgeSystemPropertiesRecord rec) {
                        updateEdgeProps(rec);
                    }
                };
                EdgeSystemPropertiesRecord.META.addRecordListener(edgePropsListener);
            }
        }
    }

    protected GatewayContext context() {
        return context;
    }

    /**
     * Called from the constructor, so an override runs before any subclass fields are set and must
     * not depend on them.
     */
    protected String getLoggerName() {
        return "EAM.Tasks.SendProject";
    }

    protected LoggerEx getLogger() {
        return logger;
    }

    @Override
    public String getName() {
        return SENDPROJ_NAME;
    }

    @Override
    public Boolean receive(ServerId sourceServerAddr, ProjectTransport data) throws Exception {
        Project project = null;
        // A null transport leaves f null, and a path whose file does not exist skips parsing. Both
        // leave project null and end in the FileNotFoundException below. The log line shows -1 as
        // the size in those cases.
        File f = data == null ? null : new File(data.getFilePath());

        logger.debugf("Project received from '%s', temp file location: %s. File size: %s", sourceServerAddr, f, (f != null && f.exists() ? FileUtils.sizeOf(f) : -1));
        if (f != null && f.exists()) {
            project = EAMHelper.processProjectFile(f);
            // Runs once processProjectFile returns, whether it produced a project or null, so the
            // temp file does not outlive a completed parse.
            FileUtils.deleteQuietly(f); // try to delete the file
        }

        // Also covers processProjectFile returning null for a file that exists but did not yield a
        // project.
        if (project == null) {
            throw new FileNotFoundException("The project was not successfully transferred.");
        }

        handleProject(sourceServerAddr, project);
        // Returned only after handleProject completes without throwing. Write errors it rethrows
        // reach the sender instead of this value.
        return true;
    }

    public void onShutdown() {
        if (edgePropsListener != null) {
            EdgeSystemPropertiesRecord.META.removeRecordListener(edgePropsListener);
        }
    }

    /**
     * Errors while writing the project are logged and rethrown, so receive does not report success.
     */
    protected void handleProject(ServerId sourceServerAddr, Project project) throws Exception {
        String remoteProjectName = project.getName();
        try {
            // On Edge, a project named "global" still goes through the plain path below and keeps
            // its own name. Every other project is renamed.
            if (PlatformEdition.isEdge() && !"global".equals(remoteProjectName)) {
                handleEdgeProject(project, sourceServerAddr);
            } else {
                logger.infof("Project '%s' has been received from system '%s', and will be loaded into the gateway.", remoteProjectName, sourceServerAddr);
                // Outside Edge, the project is created or replaced under the name the sender used,
                // with its manifest and resources unchanged.
                context.getProjectManager().createOrReplaceProject(remoteProjectName, project.getManifest(), project.getResources());
            }
        } catch (Exception ex) {
            logger.error("Unable to write to project", ex);
            throw ex;
        }
    }

    /**
     * Loads an incoming project under the local Edge project name, then aligns that project's
     * default SQL tags provider with the local Edge tag provider. A failed push of the properties
     * change is only logged, so receive still returns true.
     */
    protected void handleEdgeProject(Project project, ServerId sourceServerAddr) throws Exception {
        String remoteProjectName = project.getName();
        boolean doEdgeReplace = false;
        String localEdgeProjectName = getEdgeProjectName();
        ProjectManifest manifest = null;

        // Keep the manifest as is if its parent is the global project, otherwise clear the parent
        if ("global".equals(project.getManifest().getParent())) {
            manifest = project.getManifest();
        } else {
            // Any parent other than "global" is cleared on a copy of the manifest, and a missing
            // parent also takes this branch. The loaded project therefore keeps no parent except
            // "global".
            manifest = project.getManifest().copy(mf -> mf.setParent(null));
        }

        // If we're receiving the project under a different name, then we are going to rename on the fly!
        if (!remoteProjectName.equals(localEdgeProjectName)) {
            logger.infof("Project '%s' has been received from system '%s'. It will be loaded into the gateway and renamed to '%s' as per the Edge project name system property.", remoteProjectName, sourceServerAddr, localEdgeProjectName);
            doEdgeReplace = true;

            List<ProjectResource> remappedResources = new ArrayList<>();
            for (ProjectResource r : project.getResources()) {
                // Resources already keyed to the local name are kept as they are. Others get a new
                // id with the same path. For example, remote "Plant1" with local "Edge" turns
                // Plant1 at path views/main into Edge at views/main.
                if (!r.getResourceId().getProjectName().equals(localEdgeProjectName)) {
                    ProjectResourceId replacementId = new ProjectResourceId(localEdgeProjectName, r.getResourceId().getResourcePath());
                    ProjectResource replacement = r.copy((resource) -> {
                        resource.setResourceId(replacementId);
                    });
                    remappedResources.add(replacement);
                } else {
                    remappedResources.add(r);
                }
            }

            context.getProjectManager().createOrReplaceProject(localEdgeProjectName, manifest, remappedResources);
        } else {
            context.getProjectManager().createOrReplaceProject(localEdgeProjectName, manifest, project.getResources());
        }

        GlobalProps globalProps = null;
        ProjectResource globalPropsResource = null;
        String localTagProviderName = getEdgeTagProvider();

        // Reads back the project just written, cast to RuntimeProject, and takes only its
        // GlobalProps resources. get throws if the project is not found under the local name.
        List<ProjectResource> global = ((RuntimeProject) context.getProjectManager().getProject(localEdgeProjectName).get()).getResourcesOfType(GlobalProps.RESOURCE_TYPE);
        if (!global.isEmpty()) {
            globalPropsResource = global.get(0);
            // If this yields null, or no GlobalProps resource exists, the tag provider step below
            // is skipped.
            globalProps = ResourceUtil.decodeOrNull(globalPropsResource, new XMLDeserializer().initDefaults(), GlobalProps.class);
        }

        // Writes only when the provider differs. For example, "default" against a local "edge"
        // sets "edge" and clears the default datasource to "".
        if (globalProps != null && !globalProps.getDefaultSQLTagsProviderName().equals(localTagProviderName)) {
            globalProps.setDefaultSQLTagsProviderName(localTagProviderName);
            globalProps.setDefaultDatasourceName("");

            List<ChangeOperation> changeOps = new LinkedList<>();
            ResourceSignature signature = globalPropsResource.getResourceSignature();
            // The modify operation carries the signature of the resource as it was just read,
            // together with the updated properties encoded for the local project name.
            changeOps.add(ChangeOperation.newModifyOp(globalProps.toResource(localEdgeProjectName), signature));
            try {
                context.getProjectManager().push(changeOps);
            } catch (ProjectPushException e) {
                logger.error(String.format("Could not save properties change for project '%s'", localEdgeProjectName), e);
                // Ends without rethrowing, so the project written above stays in place and the
                // sender sees success.
                return;
            }
        }
    }

    /**
     * The serializable payload of this intent. receive reads only filePath from it;
     * targetProjectName is set only by the two-argument constructor and otherwise stays null.
     */
    public static class ProjectTransport implements FileStreamAwareObject, CodecAwareObject {
        private static final long serialVersionUID = -8220565620350067764L;
        private String filePath;
        private String targetProjectName;

        public ProjectTransport (String filePath) {
            this.filePath = filePath;
        }

        public ProjectTransport (String filePath, String targetProjectName) {
            this.filePath = filePath;
            this.targetProjectName = targetProjectName;
        }

        public String getFilePath() {
            return filePath;
        }

        public void setFilePath(String newFilePath) {
            this.filePath = newFilePath;
        }

        public String getCodecId() {
            return "_file_";
        }

        @Nullable
        public String getTargetProjectName() {
            return targetProjectName;
        }
    }

    /**
     * These four accessors share the instance lock with updateEdgeProps, so handleEdgeProject
     * reads the name and provider that the listener last stored.
     */
    protected synchronized void setEdgeProjectName(String edgeProjectName) {
        this.edgeProjectName = edgeProjectName;
    }

    protected synchronized String getEdgeProjectName() {
        return edgeProjectName;
    }

    protected synchronized void setEdgeTagProvider(String edgeTagProvider) {
        this.edgeTagProvider = edgeTagProvider;
    }

    protected synchronized String getEdgeTagProvider() {
        return edgeTagProvider;
    }

    private synchronized void updateEdgeProps(EdgeSystemPropertiesRecord rec) {
        // update the project name and tag provider
        try (PersistenceSession ignored = context.getPersistenceInterface().getSession(rec.getDataSet())) {
            String newProjectName = rec.getEdgeProjectName();
            // Each value is replaced only when it differs from the current one, which
            // Objects.equals compares in a null-safe way.
            if (!Objects.equals(getEdgeProjectName(), newProjectName)) {
                setEdgeProjectName(newProjectName);
            }

            String newEdgeProviderName = rec.getEdgeTagProviderName();
            if (!Objects.equals(getEdgeTagProvider(), newEdgeProviderName)) {
                setEdgeTagProvider(newEdgeProviderName);
            }
        } catch (Exception e) {
            logger.error("Error updating edge provider name.", e);
        }
    }
}
