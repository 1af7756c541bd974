// Stand-in for the platform's adapter between versions of a service: written from the module's calls; not the platform's code.
package com.garvozo.metro.api.versioning;

public interface VersionAdapter {
}
