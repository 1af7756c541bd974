// Stand-in for the platform's project import (the contents of a project export file): written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.project;

import java.util.List;

import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollectionManifest;

public record ProjectImport(ResourceCollectionManifest manifest, List<Resource> resources) {
}
