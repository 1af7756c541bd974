package com.garvozo.eam.gateway.tasks.impl.unactivatelicense;

/**
 * One license key picked for unactivation on an agent.
 */
public record UnactivateLicenseSelection(String licenseKey) {
}
