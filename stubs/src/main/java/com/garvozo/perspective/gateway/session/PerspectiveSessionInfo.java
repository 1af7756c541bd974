// Stand-in for the platform's information about one Perspective session: written from the module's calls; not the platform's code.
package com.garvozo.perspective.gateway.session;

public record PerspectiveSessionInfo(String id, String projectName, String user) {
}
