// Stand-in for the platform's project export files: a zip holding the project as ProjectEncoder JSON. Written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.project;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import com.garvozo.ignition.common.resourcecollection.NamedManifest;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.resourcecollection.RuntimeResourceCollection;
import com.garvozo.ignition.common.resourcecollection.json.ProjectEncoder;

public final class ProjectFileUtil {
    private static final String ENTRY = "project.json";

    private ProjectFileUtil() {
    }

    public static void exportToZip(ResourceCollectionManifest manifest, List<Resource> resources, OutputStream out)
        throws IOException {
        String name = resources.isEmpty() ? "" : resources.get(0).getCollectionName();
        Map<ResourceId, Resource> map = new LinkedHashMap<>();
        resources.forEach(r -> map.put(r.getResourceId(), r));
        String json = ProjectEncoder.get()
            .resourceCollectionToJson(new RuntimeResourceCollection(List.of(new NamedManifest(name, manifest)), map));
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry(ENTRY));
        zip.write(json.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.finish();
    }

    /** The file's resources, moved into the target project; empty when the file holds no project. */
    public static Optional<ProjectImport> fromProjectFile(File file, String targetProject) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry(ENTRY);
            if (entry == null) {
                return Optional.empty();
            }
            RuntimeResourceCollection c = ProjectEncoder.get()
                .resourceCollectionFromJson(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
            List<Resource> resources = c.getAllResources().values().stream()
                .map(r -> r.copy(b -> b.setResourceCollectionName(targetProject))).toList();
            return Optional.of(new ProjectImport(c.getManifest(), resources));
        }
    }
}
