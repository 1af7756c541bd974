package com.garvozo.eam.gateway;

import com.garvozo.eam.gateway.module.controller.agentstatus.Agent;
import com.garvozo.eam.gateway.module.controller.agentstatus.AgentProperty;
import com.garvozo.ignition.common.model.Version;
import com.garvozo.ignition.common.modules.ModuleInfo;
import com.garvozo.ignition.common.modules.ModuleInfoParser;
import com.garvozo.ignition.common.project.ChangeOperation;
import com.garvozo.ignition.common.project.Project;
import com.garvozo.ignition.common.project.ProjectInvalidException;
import com.garvozo.ignition.common.project.ProjectManifest;
import com.garvozo.ignition.common.project.ProjectNotFoundException;
import com.garvozo.ignition.common.project.ProjectPushException;
import com.garvozo.ignition.common.project.RuntimeProject;
import com.garvozo.ignition.common.project.RuntimeProjectJsonSerializer;
import com.garvozo.ignition.common.project.resource.ProjectResource;
import com.garvozo.ignition.common.project.resource.ProjectResourceId;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.project.ProjectManager;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.metro.api.Message;
import com.garvozo.metro.api.MessageQueue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import simpleorm.dataset.SFieldScalar;
import simpleorm.dataset.SRecordInstance;

/**
 * Static helpers for module and certificate checks, project resource installs, agent version
 * checks and message queue calls. The class cannot be instantiated.
 */
public final class EAMHelper {
    private static final LoggerEx logger = LoggerEx.newBuilder().build("EAMHelper");
    /**
     * Set once when the class loads. It decides which MessageQueue overloads queuePost, queueSend
     * and queueCall use.
     */
    private static final boolean USE_DIAGNOSTIC_ID;

    static {
        boolean useDiagnosticId = true;
        try {
            // Probes the runtime for the diagnostic identifier class. If it is missing, the
            // messages are posted without a diagnostic message instead of failing when they are
            // built.
            Class.forName("com.garvozo.metro.api.DiagnosticIdentifier");
        } catch (ClassNotFoundException e) {
            useDiagnosticId = false;
        }
        USE_DIAGNOSTIC_ID = useDiagnosticId;
    }

    private EAMHelper() {}

    /**
     * Extract {@link ModuleInfo} from {@code module.xml} in a module.
     *
     * @param module module file to extract the info from
     * @return a module info
     */
    public static ModuleInfo extractModuleInfo(ZipFile module) throws Exception {
        byte[] moduleXml = GatewayUtils.unzipFile(module, "module.xml");

        // An empty result counts as a failed extraction and is reported as an IOException instead
        // of being handed to the parser.
        if (moduleXml.length == 0) {
            throw new IOException("module.xml could not be extracted");
        }

        return ModuleInfoParser.fromXML(new ByteArrayInputStream(moduleXml));
    }

    /**
     * Ensures a set of signing certificates indicate digital signing capability, and can be traced to a
     * commonly accepted trust anchor.
     * Throws an exception if the certificate chain is invalid.
     */
    public static void validateSigningCertificates(List<X509Certificate> chain) throws Exception {
        // The first element must be the signing (leaf) certificate. An empty list throws
        // IndexOutOfBoundsException.
        final X509Certificate certificate = chain.get(0);
        final boolean[] keyUsage = certificate.getKeyUsage();
        // In X.509 key usage, index 0 is the digitalSignature bit. A certificate without the key
        // usage extension returns null and is rejected.
        if (keyUsage == null || !keyUsage[0]) {
            throw new Exception("Certificate does not indicate digital signing key usage.");
        }

        List<String> extendedKeyUsage = certificate.getExtendedKeyUsage();
        if ((extendedKeyUsage == null) || !extendedKeyUsage.contains("1.3.6.1.5.5.7.3.3")) { // Code signing usage
            throw new Exception("Certificate does not indicate code signing extended key usage.");
        }

        final Set<TrustAnchor> trustAnchors = new HashSet<>();

        // Search for trust anchors using TrustManagerFactory.getTrustManagers()
        TrustManagerFactory trustManagerFactory =
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory load the JVM's default trust store, so the trust
        // anchors are the platform's standard root CAs.
        trustManagerFactory.init((KeyStore) null);

        for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                X509TrustManager x509TrustManager = (X509TrustManager) trustManager;
                for (X509Certificate anchor: x509TrustManager.getAcceptedIssuers()) {
                    trustAnchors.add(new TrustAnchor(anchor, null));
                }
            }
        }

        // Build certificate path
        final X509CertSelector selector = new X509CertSelector();
        // The built path must end at the leaf certificate, not at any other certificate in the
        // chain.
        selector.setCertificate(chain.get(0));

        // The whole supplied chain, leaf included, is offered to the builder as candidate
        // intermediates. Their order does not matter.
        final CertStore intermediateCerts = CertStore.getInstance(
            "Collection",
            new CollectionCertStoreParameters(chain)
        );

        final PKIXBuilderParameters params = new PKIXBuilderParameters(trustAnchors, selector);
        params.addCertStore(intermediateCerts);
        // Revocation is not checked, so no CRL or OCSP lookups are made. Validity rests only on
        // signatures, dates and reaching an anchor.
        params.setRevocationEnabled(false);

        final CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
        // Throws CertPathBuilderException when no path links the leaf to a default trust anchor.
        // That exception is how an invalid chain is reported.
        final PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult)builder.build(params);

        for (Certificate cert : result.getCertPath().getCertificates()) {
            X509Certificate x509Cert = (X509Certificate) cert;
        }
    }

    /**
     * Reads and deserializes a project file.
     *
     * Returns a {@link Project} or throws some kind of exception.
     */
    public static Project processProjectFile(final File projectFile) throws Exception {
        final String json = Files.readString(projectFile.toPath());
        return RuntimeProjectJsonSerializer.fromJson(json);
    }

    /**
     * Installs the given list of {@link ProjectResource}s into the given {@link Project}.
     *
     * @param context a {@link GatewayContext}
     * @param projectName the name of the project to install the given resources into
     * @param resources the resources that need to be installed into the given project
     * @throws Exception if something bad happens.
     */
    public static void installProjectResources(GatewayContext context, String projectName,
                                               List<ProjectResource> resources) throws Exception {
        // An empty list does nothing. It neither looks up nor creates the project.
        if (!resources.isEmpty()) {
            logger.debugf("Installing %d resources into project %s.", resources.size(), projectName);

            List<ProjectResource> filtered = resources.stream()
                // filter out any resources that the caller forgot to override their projectName property on.
                .filter(r -> r.getProjectName().equals(projectName))
                .sorted(Comparator.comparing(ProjectResource::getResourcePath))
                .filter(distinctBy(ProjectResource::getResourcePath))
                .map(r -> r.toBuilder().setProjectName(projectName).build()) // ensure the given project name is used
                .collect(Collectors.toList());

            ProjectManager projectManager = context.getProjectManager();
            RuntimeProject project = null;
            try {
                // Only an existing, valid project is updated in place. A missing project is
                // created with all filtered resources in one step, and an invalid one is reported
                // to the caller.
                project = ((RuntimeProject) context
                    .getProjectManager()
                    .getProject(projectName)
                    .orElseThrow(() -> new ProjectNotFoundException(projectName)))
                    .validateOrThrow();
            } catch (ProjectNotFoundException e) {
                logger.debugf("Project '%s' does not exist, will be created.", projectName);

                String newProject;
                newProject = context.getProjectManager()
                    .createProjectSafe(
                        projectName,
                        new ProjectManifest("", "", true, false, null),
                        filtered
                    );
                logger.debugf("Resources installed successfully in newly created project '%s'", newProject);
            } catch (ProjectInvalidException e) {
                // The error is logged and rethrown, so the caller is told that nothing was
                // installed.
                logger.errorf("Cannot install resources for project '%s', it is invalid", new String[] {projectName}, e);
                throw e;
            }

            // Reached with null after the project was created. In that case the per-resource
            // pushes below must not run.
            if (project == null) {
                return;
            }

            // Snapshot taken once. Pushes made inside the loop do not change which resources count
            // as existing.
            Map<ProjectResourceId, ProjectResource> allResources = project.getAllResources();

            for (ProjectResource resource : filtered) {
                ProjectResource localResource = allResources.get(resource.getResourceId());

                // Each resource is pushed on its own, so one failed push is logged and the rest
                // still install.
                try {
                    if (localResource != null) {
                        // If the local resource exists, and both the remote and local are folders, we don't need to do anything.
                        // For any other situation, we push an update.
                        if (localResource.isFolder() && resource.isFolder()) {
                            logger.debugf("Skipping folder resource: %s", resource.getResourcePath());
                            continue;
                        } else {
                            // The modify operation carries the signature of the local resource as
                            // read in the snapshot.
                            projectManager.push(
                                List.of(
                                    ChangeOperation.newModifyOp(
                                        resource,
                                        localResource.getResourceSignature()
                                    )
                                )
                            );
                        }
                    } else {
                        projectManager.push(List.of(ChangeOperation.newCreateOp(resource)));
                    }
                } catch (ProjectPushException e) {
                    logger.errorf("Failed to install resource: %s", resource.getResourcePath(), e);
                }
            }

            logger.debugf("Resources installed successfully.");
        }
    }

    /**
     * Returns a predicate that will determine if an object should exist in a stream.
     * Use this in conjunction with `{@link Stream#filter}` to create distinct values.
     *
     * @param getKey function returning the value to use for distinctness
     */
    private static <T> Predicate<T> distinctBy(Function<? super T, ?> getKey) {
        // The map is captured by the returned predicate, so each predicate must serve only one
        // stream. ConcurrentHashMap rejects null keys, so a null key throws NullPointerException.
        Map<Object, Boolean> seen = new ConcurrentHashMap<>();
        return t -> seen.putIfAbsent(getKey.apply(t), Boolean.TRUE) == null;
    }

    /**
     * Holder for a record, one of its fields and that field's previous value. The fields are final
     * and set only by the constructor.
     */
    public static class ForeignKeyParams {

        public final SRecordInstance fkRecord;
        public final SFieldScalar fkField;
        public final Long oldValue;

        public ForeignKeyParams(SRecordInstance fkRecord, SFieldScalar fkField, Long oldValue) {
            this.fkRecord = fkRecord;
            this.fkField = fkField;
            this.oldValue = oldValue;
        }
    }

    /**
     * Compares only major and minor; the patch level is ignored. For example, with a minimum of
     * 8.1, an agent on 8.0 fails, 8.1 or 8.3 passes, and 9.0 passes whatever the minor.
     */
    public static boolean isMinPlatformVersion(Agent agent, int major, int minor) {
        String versionStr = agent.getProperty(AgentProperty.Version);

        // The "(Dev Version)" label is mapped to "dev" so that Version.parse yields a dev version.
        if ("(Dev Version)".equals(versionStr)) versionStr = "dev";

        Version agentVersion = Version.parse(versionStr);

        // Dev builds always meet the minimum.
        if (agentVersion.isDev()) return true;
        if (agentVersion.getMajor() < major) return false;
        if (agentVersion.getMajor() > major) return true;

        return agentVersion.getMinor() >= minor;
    }

    public static void queuePost(final String intentName,
                                 final Class intentClass,
                                 final MessageQueue queue,
                                 final Object data) {
        // With the diagnostic id, the timeout travels inside the Message. Without it, the older
        // overloads take the intent name, the data and the timeout directly, and intentClass is
        // unused.
        if (canUseDiagnosticId()) {
            queue.post(Message.buildWithDiagnosticMsg(intentName, intentClass, data));
        } else {
            queue.post(intentName, data);
        }
    }

    public static Future<?> queueSend(final String intentName,
                                      final Class intentClass,
                                      final MessageQueue queue,
                                      final Object data,
                                      final int timeoutMs,
                                      final BiConsumer<Boolean, Throwable> resultListener) {
        if (canUseDiagnosticId()) {
            return queue.send(
                Message.buildWithDiagnosticMsg(intentName, intentClass, data, timeoutMs),
                resultListener);
        } else {
            return queue.send(intentName, data, resultListener, timeoutMs);
        }
    }

    public static <R> Future queueCall(final String intentName,
                                       final Class intentClass,
                                       final MessageQueue queue,
                                       final Object data,
                                       final int timeoutMs,
                                       final BiConsumer<R, Throwable> resultListener) {
        if (canUseDiagnosticId()) {
            return queue.call(
                Message.buildWithDiagnosticMsg(intentName, intentClass, data, timeoutMs),
                resultListener);
        } else {
            return queue.call(intentName, data, resultListener, timeoutMs);
        }
    }

    public static boolean canUseDiagnosticId() {
        return USE_DIAGNOSTIC_ID;
    }

    /**
     * Returns a folder handle to EAM's scoped temp folder in the system temp folder.
     * This folder may be used for general purpose temp storage by EAM sub-systems.
     *
     * @return the folder handle as a file.
     */
    public static File getEAMSystemTempFolder() {
        // Shared by all callers and created on demand. Its contents are not cleared here.
        File tempFolder = new File(System.getProperty("java.io.tmpdir") + File.separator + "eam");
        if (!tempFolder.exists()) {
            tempFolder.mkdirs();
        }
        return tempFolder;
    }

    /**
     * Creates a new temp folder in EAM's system temp folder.
     *
     * @return the newly created temp folder handle as a file.
     */
    public static File newEAMTempFolder() {
        // A random UUID name gives each call its own subfolder. Creating the parent through
        // getEAMSystemTempFolder comes first.
        UUID uuid = UUID.randomUUID();
        String tempFolderPath = getEAMSystemTempFolder().getPath() + File.separator + uuid;
        File tempFolder = new File(tempFolderPath);
        tempFolder.mkdirs();
        return tempFolder;
    }
}
