// Stand-in for the platform's reference to a module's SystemJS bundle: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.web.systemjs;

public record SystemJsModule(String moduleId, String jsPath) {
}
