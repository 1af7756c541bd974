// Stand-in for the platform's session manager: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.clientcomm;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GatewaySessionManager {
    private final Map<String, GatewaySession> sessions = new ConcurrentHashMap<>();

    public void addSession(GatewaySession session) {
        sessions.put(session.id(), session);
    }

    public void removeSession(String id) {
        sessions.remove(id);
    }

    /** The sessions whose scope shares a flag with scopeMask. */
    public List<GatewaySession> findSessions(int scopeMask) {
        return sessions.values().stream().filter(s -> (s.scope() & scopeMask) != 0).toList();
    }
}
