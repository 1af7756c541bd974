// Stand-in for the platform's decoded resource: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.resourcecollection.Resource;

public record DecodedResource<T>(String name, T config, boolean enabled, String description, Resource resource) {
}
