/*
 * Static helpers for the EAM gateway module. They read module metadata from a module archive and
 * decode project JSON into a resource collection. They push resources into a gateway project,
 * creating the project when it is missing, and list a project's non-folder resources as JSON. They
 * also create working folders, check an agent's platform version, and route message-queue post,
 * send and call through diagnostic-message overloads. Whether those overloads are used is decided
 * once, when the class loads, by whether a metro diagnostic class is on the classpath.
 */
package com.garvozo.eam.gateway;

import com.garvozo.eam.gateway.module.EAMGatewayHook;
import com.garvozo.eam.gateway.module.controller.ControllerSettings;
import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentProperty;
import com.garvozo.eam.gateway.module.controller.util.Archiver;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.modules.ModuleInfoParser;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionInvalidException;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionNotFoundException;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageQueue;
import com.garvozo.metro.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.jetbrains.annotations.NotNull;

import simpleorm.dataset.SFieldScalar;
import simpleorm.dataset.SRecordInstance;

public final class EAMHelper {

    /**
     * Every member is static, so the private constructor only keeps the class from being
     * instantiated.
     */
    private EAMHelper() {}

    private static final LoggerEx logger = LoggerEx.newBuilder().build("EAMHelper");

    /**
     * Extract {@link ModuleInfo} from {@code module.xml} in a module.
     */
    public static ModuleInfo extractModuleInfo(ZipFile module) throws Exception {
        byte[] moduleXml = GatewayUtils.unzipFile(module, "module.xml");
        // A zero-length result counts as a failed extraction and is reported as an IOException
        // instead of being handed to the XML parser.
        if (moduleXml.length == 0) {
            throw new IOException("module.xml could not be extracted");
        }
        return ModuleInfoParser.fromXML(new ByteArrayInputStream(moduleXml));
    }

    /**
     * Reads the whole file into memory as UTF-8 text and decodes it with the shared ProjectEncoder
     * instance, so the file must hold a complete project in its JSON form.
     */
    public static ResourceCollection processProjectFile(File projectFile) throws Exception {
        String json = Files.readString(projectFile.toPath());
        return ProjectEncoder.get().resourceCollectionFromJson(json);
    }

    public static void installProjectResources(GatewayContext context, String projectName, List<Resource> resources) throws Exception {
        // An empty list does nothing at all: no lookup, no project creation and no logging.
        if( !resources.isEmpty() ) {
            logger.debugf("Installing %d resources into project %s.", resources.size(), projectName);
            // Drops resources that belong to another collection, then sorts by path so that
            // distinctBy keeps one resource per path. The sort is stable, so with two resources at
            // "a/b" the one earlier in the input wins. Rebuilding each resource with the
            // collection name pins it to this project.
            resources = resources.stream()
                    .filter(r -> r.getCollectionName().equals(projectName))
                    .sorted(Comparator.comparing(Resource::getResourcePath))
                    .filter(distinctBy(Resource::getResourcePath))
                    .map(r -> r.toBuilder().setResourceCollectionName(projectName).build())
                    .collect(Collectors.toList());

            ProjectManager projectManager = context.getProjectManager();
            RuntimeResourceCollection project = null;
            try {

                // A missing project is created below with every filtered resource in one call. An
                // invalid project is logged and its exception rethrown, so nothing is pushed into
                // it.
                project = context.getProjectManager()
                .find(projectName)
                .orElseThrow(() -> new ResourceCollectionNotFoundException(projectName))
                .validateOrThrow();
            } catch (ResourceCollectionNotFoundException e) {
                logger.debugf("Project '%s' does not exist, will be created.", projectName);
                // The new project already holds all the resources, so project stays null and the
                // method returns before the per-resource push loop.
                String newProject = context.getProjectManager().createSafe(
                        projectName,
                        new ResourceCollectionManifest("", "", true, false, null),
                        resources);
                logger.debugf("Resources installed successfully in newly created project '%s'", newProject);
            } catch (ResourceCollectionInvalidException e) {
                logger.errorf("Cannot install resources for project '%s', it is invalid", new String[] { projectName }, e);
                throw e;
            }
            // Reached with null only after the project was just created above.
            if (project == null) return;
            Map<ResourceId, Resource> allResources = project.getAllResources();
            // Each resource is pushed on its own, so a PushException on one is logged and the loop
            // goes on with the rest; the final success message is logged even when some pushes
            // failed.
            for( Resource resource : resources ) {
                Resource localResource = allResources.get(resource.getResourceId());
                try {
                    if (localResource != null) {
                        // Only a folder replacing a folder is skipped. If just one side is a
                        // folder, a modify operation is still pushed.
                        if( localResource.isFolder() && resource.isFolder()) {
                            logger.debugf("Skipping folder resource: %s", resource.getResourcePath());
                            continue;
                        }
                        // The modify operation carries the signature of the resource currently in
                        // the project, which the push checks the change against.
                        projectManager.push(List.of(ChangeOperation
                                .newModifyOp(resource,
                                localResource.getResourceSignature())));
                    } else {
                        projectManager.push(List.of(ChangeOperation.newCreateOp(resource)));
                    }
                } catch( PushException e ) {
                    logger.errorf("Failed to install resource: %s", resource.getResourcePath(), e);
                }
            }
            logger.debugf("Resources installed successfully.");
        }
    }

    /**
     * Throws ResourceCollectionNotFoundException when no project has this name, rather than
     * returning an empty array.
     */
    public static JsonArray getLocalProjectResources(GatewayContext context, @NotNull String projectName) throws ResourceCollectionNotFoundException {
        Optional<RuntimeResourceCollection> opt = context.getProjectManager().find(projectName);
        RuntimeResourceCollection project = opt.orElseThrow(() -> new ResourceCollectionNotFoundException(projectName));
        return projectToJson(project);
    }


    /**
     * Builds one object per non-folder resource, holding its path string and its resource type,
     * for example {"path": ..., "type": ...}. Folders are left out and the order follows the map's
     * iteration order.
     */
    public static JsonArray projectToJson(@NotNull RuntimeResourceCollection project) {
        JsonArray ret = new JsonArray();
        Map<ResourceId, Resource> map = project.getAllResources();

        map.values().forEach(resource -> {
            if (!resource.isFolder()) {
                ResourcePath path = resource.getResourceId().getResourcePath();
                JsonObject json = new JsonObject();
                json.addProperty("path", path.toString());
                json.addProperty("type", path.getType());
                ret.add(json);
            }
        });
        return ret;
    }

    /**
     * Returns a stateful predicate that is true only the first time a key is seen. putIfAbsent
     * returns null for an unseen key, so a second resource with the same path gets false. Each
     * call makes a fresh map, so separate streams don't share state. A null key throws
     * NullPointerException, since ConcurrentHashMap rejects null keys.
     */
    private static <T> Predicate<T> distinctBy(Function<? super T, ?> getKey) {
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(getKey.apply(t), Boolean.TRUE) == null;
    }


    public static File getEAMSystemTempFolder() {
        // Resolves to an "eam" folder under the JVM temp directory. mkdirs does nothing when the
        // folder already exists.
        File tempFolder = Path.of(System.getProperty("java.io.tmpdir"), "eam").toFile();
        tempFolder.mkdirs();
        return tempFolder;
    }

    /**
     * The temporary folder for EAM task files, taken from the controller's archive path.
     * @return the folder, created if missing
     */
    public static File getEAMTaskTempFolder() {
        // Throws NoSuchElementException when no controller settings are present.
        ControllerSettings controllerSettings = EAMGatewayHook.getInstance().getControllerSettings().orElseThrow();
        String archivePathStr = controllerSettings.getArchivePath();
        // no archive path configured: fall back to the module's transient directory
        if (StringUtils.isBlank(archivePathStr)) {
            archivePathStr = IgnitionGateway.get().getSystemManager().getModuleTransientDir("com.garvozo.eam").resolve("eam_archive").toString();
        }
        // Task temp files live in a "temp" subfolder of the archive path.
        File tempFolder = new File(archivePathStr, "temp");
        tempFolder.mkdirs();
        return tempFolder;
    }

    /**
     * A random UUID name gives each call its own subfolder of the task temp folder, so concurrent
     * tasks don't write into the same place.
     */
    public static File newEAMTempFolder() {
        UUID uuid = UUID.randomUUID();
        Path tempFolderPath = Path.of(getEAMTaskTempFolder().getPath(), uuid.toString());
        File tempFolder = tempFolderPath.toFile();
        tempFolder.mkdirs();
        return tempFolder;
    }

    public static File newEAMrestoreBackupTempFolder() {
        UUID uuid = UUID.randomUUID();
        // The base here is the Archiver's archive path, not the controller settings used by
        // getEAMTaskTempFolder, so the two can point at different places.
        String tempFolderPath = Archiver.getInstance().getArchivePath().getAbsolutePath() + File.separator + "temp" + File.separator + uuid;
        File tempFolder = new File(tempFolderPath);
        tempFolder.mkdirs();
        return tempFolder;
    }

    /**
     * A foreign key record, its foreign key field and the field's previous value.
     */
    public static class ForeignKeyParams {
        public final SRecordInstance fkRecord;
        public final SFieldScalar fkField;
        public final Long oldValue;

        public ForeignKeyParams(final SRecordInstance fkRecord,
                                final SFieldScalar fkField,
                                final Long oldValue) {
            this.fkRecord = fkRecord;
            this.fkField = fkField;
            this.oldValue = oldValue;
        }
    }

    /**
     * Dev builds always pass. Otherwise the major version decides, and only an equal major falls
     * through to the minor check; patch levels are ignored. For a minimum of (8, 1): agent 8.1
     * passes, 8.0 fails, 7.9 fails and 9.0 passes.
     */
    public static boolean isMinPlatformVersion(Agent agent, int major, int minor) {

        Version agentVersion = Version.parse(agent.getProperty(AgentProperty.Version));

        if (agentVersion.isDev()) {
            return true;
        }

        if (agentVersion.getMajor() < major) {
            return false;
        }

        if (agentVersion.getMajor() > major) {
            return true;
        }

        return agentVersion.getMinor() >= minor;
    }

    /**
     * Posts without waiting for a reply, wrapping the payload in a diagnostic message when the
     * runtime supports it and using the plain intent-name overload otherwise.
     */
    public static void queuePost(String intentName, Class intentClass, MessageQueue queue, Object data){
        if (canUseDiagnosticId()) {
            queue.post(Message.buildWithDiagnosticMsg(intentName, intentClass, data));
        }
        else {
            queue.post(intentName, data);
        }
    }

    /**
     * Same switch as queuePost but waits for delivery. The plain overload takes the listener
     * before the timeout, while the diagnostic path puts the timeout into the message itself.
     */
    public static Future<?> queueSend(String intentName, Class intentClass, MessageQueue queue, Object data, int timeoutMs, BiConsumer<Boolean, Throwable> resultListener) {
        if (canUseDiagnosticId()) {
            return queue.send(Message.buildWithDiagnosticMsg(intentName, intentClass, data, timeoutMs), resultListener);
        }
        else {
            return queue.send(intentName, data, resultListener, timeoutMs);
        }
    }
    /**
     * Like queueSend, but the listener receives the remote intent's result of type R instead of a
     * delivery flag.
     */
    public static <R> Future queueCall(String intentName, Class intentClass, MessageQueue queue, Object data, int timeoutMs, BiConsumer<R, Throwable> resultListener) {
        if (canUseDiagnosticId()) {
            return queue.call(Message.buildWithDiagnosticMsg(intentName, intentClass, data, timeoutMs), resultListener);
        }
        else {
            return queue.call(intentName, data, resultListener, timeoutMs);
        }
    }

    /**
     * Fixed once at class initialization: true only if the metro diagnostic identifier class can
     * be loaded. The helpers above never have to probe for it again.
     */
    private static final boolean USE_DIAGNOSTIC_ID;
    static {
        boolean useDiagnosticId = true;
        try {
            Class.forName("com.garvozo.metro.api.DiagnosticIdentifier");
        } catch (ClassNotFoundException e) {
            useDiagnosticId = false;
        }
        USE_DIAGNOSTIC_ID = useDiagnosticId;

    }
    public static boolean canUseDiagnosticId() {
        return USE_DIAGNOSTIC_ID;
    }

}
