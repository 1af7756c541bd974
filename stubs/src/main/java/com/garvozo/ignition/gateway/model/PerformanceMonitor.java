// Stand-in for the platform's performance monitor: this JVM's CPU load and heap: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.model;

import java.lang.management.ManagementFactory;

public class PerformanceMonitor {
    /** The process CPU load, 0.0 to 1.0. */
    public double getCpuUsage() {
        if (ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean os) {
            return Math.max(0, os.getProcessCpuLoad());
        }
        return 0;
    }

    /** Heap in use, in bytes. */
    public double getCurrentMemoryUsage() {
        Runtime rt = Runtime.getRuntime();
        return rt.totalMemory() - rt.freeMemory();
    }

    /** Maximum heap, in bytes. */
    public double getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }
}
