// Stand-in for the platform's Perspective session monitor: written from the module's calls; not the platform's code.
package com.garvozo.perspective.gateway.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class PerspectiveSessionMonitor {
    private final Map<String, PerspectiveSessionInfo> sessions = new ConcurrentHashMap<>();

    public void addSession(PerspectiveSessionInfo session) {
        sessions.put(session.id(), session);
    }

    public void removeSession(String id) {
        sessions.remove(id);
    }

    public Long getSessionCount(Predicate<PerspectiveSessionInfo> filter) {
        return sessions.values().stream().filter(filter).count();
    }
}
