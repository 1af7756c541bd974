// Stand-in for the platform's gateway system property names: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.model;

public enum GatewaySystemProperties {
    SystemName
}
