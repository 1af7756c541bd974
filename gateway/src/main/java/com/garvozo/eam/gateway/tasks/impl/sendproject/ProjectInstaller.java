/*
 * Receives projects and project resource files sent from another gateway as temporary files,
 * parses them, deletes the file and installs the result through the gateway's project manager. On
 * Edge, an incoming project other than the legacy global one is installed under the locally
 * configured Edge project name, with its resource ids remapped to that name. Its global properties
 * are then pointed at the local Edge tag provider. Both Edge values are read from Edge system
 * properties at construction and kept current by a listener that calls updateEdgeProps, and
 * onShutdown removes that listener. The listener can change these values while a transfer reads
 * them, so all reads and writes go through synchronized accessors.
 */
package com.garvozo.eam.gateway.tasks.impl.sendproject;

import com.garvozo.eam.gateway.EAMHelper;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.GlobalProps;
import com.garvozo.ignition.common.project.ProjectFileUtil;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourceSignature;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.common.xmlserialization.deserialization.XMLDeserializer;
import com.garvozo.ignition.gateway.model.EdgeSystemProperties;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.SystemPropertiesListener;
import com.garvozo.ignition.gateway.model.SystemPropertiesManager;
import com.garvozo.metro.api.ServerId;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.io.FileUtils;

public class ProjectInstaller {

    /**
     * Project name that is installed under its own name even on Edge; it is also the one manifest
     * parent kept for Edge installs.
     */
    private static final String LEGACY_GLOBAL_PROJECT = "global";

    private final GatewayContext context;
    private final LoggerEx logger;
    /**
     * Set only on Edge; onShutdown treats null as nothing to deregister.
     */
    private SystemPropertiesListener edgePropsListener;

    // These fields only used on edge machines, need to be thread-safe wrt Edge Sys Props changes
    private String edgeProjectName = null;
    private String edgeTagProvider = null;

    public ProjectInstaller(GatewayContext gwContext) {
        context = gwContext;
        logger = LoggerEx.newBuilder().build("EAM.ProjectHandler");
        edgePropsListener = null;

        // The hard-coded defaults are overwritten at once by updateEdgeProps whenever the system
        // property differs, and that includes a null property value.
        if (PlatformEdition.isEdge()){
            edgeProjectName = "Edge";
            edgeTagProvider = "edge";

            // store initial value
            SystemPropertiesManager mgr = context.getSystemPropertiesManager();
            String newProjectName = (String) mgr.getEdgePropertyValue(EdgeSystemProperties.ProjectName);
            String newEdgeProviderName = (String) mgr.getEdgePropertyValue(EdgeSystemProperties.TagProvider);

            updateEdgeProps(newProjectName, newEdgeProviderName);

            // register listener to respond to new values
            edgePropsListener = edgeProps -> {
                String projName = (String) edgeProps.get(EdgeSystemProperties.ProjectName);
                String providerName = (String) edgeProps.get(EdgeSystemProperties.TagProvider);
                updateEdgeProps(projName, providerName);
            };
            // Registered after the initial read, so later property changes replace the values;
            // onShutdown removes it again.
            context.getSystemPropertiesManager().addEdgeSystemPropsListener(edgePropsListener);
        }
    }

    public void onShutdown(){
        if (edgePropsListener != null){
            context.getSystemPropertiesManager().removeEdgeSystemPropsListener(edgePropsListener);
        }
    }

    /**
     * Parses the file with EAMHelper, deletes it once parsing returns and passes the collection to
     * handleProject. A null path, a missing file or a null parse result ends in
     * FileNotFoundException; otherwise the result is true.
     */
    @SuppressWarnings("unused")
    public Boolean processProjectFile(String filePath, ServerId sourceServerAddr) throws Exception {

        ResourceCollection project = null;
        File f = filePath == null ? null : new File(filePath);
        // A size of -1 in the log means there was no file to measure.
        logger.debugf("Project received from '%s', temp file location: %s. File size: %s",
                sourceServerAddr, f, (f != null && f.exists()) ? FileUtils.sizeOf(f) : -1);

        if (f != null && f.exists()) {
            project = EAMHelper.processProjectFile(f);
            FileUtils.deleteQuietly(f);
        }

        if (project == null) {
            throw new FileNotFoundException("The project was not successfully transferred.");
        }

        handleProject(sourceServerAddr, project);

        return true;
    }

    /**
     * Reads only the resources of the file, for targetProject, and installs them without replacing
     * the whole project. A null path, a missing file or an empty result from fromProjectFile ends
     * in FileNotFoundException.
     */
    public Boolean processProjectResourcesFile(String filePath, String targetProject, ServerId sourceServerAddr) throws Exception {

        List<Resource> resources = null;
        File f = filePath == null ? null : new File(filePath);
        logger.debugf("Project resources file received from '%s', temp file location: %s. File size: %s",
                sourceServerAddr, f, (f != null && f.exists()) ? FileUtils.sizeOf(f) : -1);

        if (f != null && f.exists()) {
            Optional<ProjectImport> projOpt = ProjectFileUtil.fromProjectFile(f, targetProject);
            if (projOpt.isPresent()){
                // Copied into a new list before installProjectResources receives it.
                resources = new ArrayList<>(projOpt.get().resources());
            }
            FileUtils.deleteQuietly(f);
        }

        if (resources == null) {
            throw new FileNotFoundException("The project resources file was not successfully transferred.");
        }

        final String projectName;
        // On Edge, every target except the legacy global project is redirected. For example,
        // targetProject "Plant1" installs into whatever getEdgeProjectName returns at this moment.
        if(PlatformEdition.isEdge()){
            if(LEGACY_GLOBAL_PROJECT.equals(targetProject)){
                projectName = LEGACY_GLOBAL_PROJECT;
            } else {
                projectName = getEdgeProjectName();
            }
        } else {
            projectName = targetProject;
        }

        EAMHelper.installProjectResources(context, projectName, resources);
        return true;
    }

    /**
     * Exceptions are logged and rethrown. After a non-Edge install a scan is requested.
     */
    protected void handleProject(ServerId sourceServerAddr, ResourceCollection project) throws Exception {
        String remoteProjectName = project.getName();
        try {
            // Edge routes everything except the legacy global project through handleEdgeProject;
            // other editions, and "global" on Edge, keep the sender's project name.
            if (PlatformEdition.isEdge() && !LEGACY_GLOBAL_PROJECT.equals(remoteProjectName)) {
                handleEdgeProject(project, sourceServerAddr);
            } else {
                logger.infof(
                        "Project '%s' has been received from system '%s', and will be loaded into the gateway.",
                        remoteProjectName,
                        sourceServerAddr);
                context.getProjectManager().createOrReplace(remoteProjectName, project.getManifest(), project.getResources());
                context.getProjectManager().requestScan();
            }
        } catch (Exception ex) {
            logger.error("Unable to write to project", ex);
            throw ex;
        }
    }

    /**
     * Reads the Edge project name once, so a property change during the install cannot split
     * resources between two names.
     */
    protected void handleEdgeProject(ResourceCollection project, ServerId sourceServerAddr) throws Exception {
        String remoteProjectName = project.getName();
        String localEdgeProjectName = getEdgeProjectName();

        // keep a global parent, otherwise the local edge project becomes root
        final ResourceCollectionManifest manifest;
        // Any other parent, including another project name, is cleared rather than kept.
        if(LEGACY_GLOBAL_PROJECT.equals(project.getManifest().parent())){
            manifest = project.getManifest();
        } else {
            manifest = project.getManifest().copy(mf -> mf.setParent(null));
        }

        // When the names differ, each resource from another collection is copied with a ResourceId
        // under the local name and the same path. For example, a resource in "Plant1" at path P
        // becomes one in the local Edge project at P.
        if (!remoteProjectName.equals(localEdgeProjectName)) {
            logger.infof(
                    "Project '%s' has been received from system '%s'. It will be loaded into the gateway and renamed to '%s' as per the Edge project name system property.",
                    remoteProjectName,
                    sourceServerAddr,
                    localEdgeProjectName);
            List<Resource> remappedResources = new ArrayList<>();
            for (Resource r : project.getResources()) {
                if (!r.getResourceId().getResourceCollectionName().equals(localEdgeProjectName)) {
                    ResourceId replacementId = new ResourceId(localEdgeProjectName, r.getResourceId().getResourcePath());
                    Resource replacement = r.copy(resource -> resource.setResourceId(replacementId));
                    remappedResources.add(replacement);
                } else {
                    remappedResources.add(r);
                }
            }

            context.getProjectManager().createOrReplace(localEdgeProjectName, manifest, remappedResources);
        } else {
            context.getProjectManager().createOrReplace(localEdgeProjectName, manifest, project.getResources());
        }

        GlobalProps globalProps = null;
        Resource globalPropsResource = null;

        String localTagProviderName = getEdgeTagProvider();
        // Looks up the project just installed; if it is missing or has no global props resource,
        // the list is empty and the tag provider step is skipped.
        List<Resource> global =
                context.getProjectManager()
                        .find(localEdgeProjectName)
                        .map(p -> p.getResourcesOfType(GlobalProps.RESOURCE_TYPE))
                        .orElse(Collections.emptyList());

        if (!global.isEmpty()) {
            // Only the first global props resource is used; if decodeOrNull returns null, the
            // update below is skipped as well.
            globalPropsResource = global.get(0);
            globalProps = ResourceUtil.decodeOrNull(globalPropsResource, new XMLDeserializer().initDefaults(), GlobalProps.class);
        }

        // Rewrites only when the default tag provider differs from the local one, and then clears
        // the default datasource as well.
        if (globalProps != null && !globalProps.getDefaultSQLTagsProviderName().equals(localTagProviderName)) {
            globalProps.setDefaultSQLTagsProviderName(localTagProviderName);
            globalProps.setDefaultDatasourceName("");

            List<ChangeOperation> changeOps = new LinkedList<>();

            // The modify operation writes the changed props under the local project name, together
            // with the signature read from the existing resource.
            ResourceSignature signature = globalPropsResource.getResourceSignature();
            changeOps.add(ChangeOperation.newModifyOp(globalProps.toResource(localEdgeProjectName), signature));

            try {
                context.getProjectManager().push(changeOps);
            } catch (PushException e) {
                logger.error(String.format("Could not save properties change for project '%s'", localEdgeProjectName), e);
            }
        }
    }

    protected synchronized void setEdgeProjectName(String edgeProjectName) {
        this.edgeProjectName = edgeProjectName;
    }

    protected synchronized String getEdgeProjectName() {
        return this.edgeProjectName;
    }

    protected synchronized void setEdgeTagProvider(String edgeTagProvider) {
        this.edgeTagProvider = edgeTagProvider;

    }

    protected synchronized String getEdgeTagProvider() {
        return this.edgeTagProvider;
    }

    /**
     * Setters run only when a value actually changes. Holding the instance lock for the whole
     * method means no synchronized reader sees a new project name alongside an old tag provider.
     */
    private synchronized void updateEdgeProps(String newProjectName, String newEdgeProviderName) {
        if(!Objects.equals(getEdgeProjectName(), newProjectName)){
            setEdgeProjectName(newProjectName);
        }

        if(!Objects.equals(getEdgeTagProvider(), newEdgeProviderName)){
            setEdgeTagProvider(newEdgeProviderName);
        }
    }
}
