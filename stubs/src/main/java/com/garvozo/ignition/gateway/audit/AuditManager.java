// Stand-in for the platform's audit manager: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.audit;

import java.util.Optional;

/** The audit context of the current thread, set by the host while it serves a user's request. */
public class AuditManager {
    private final ThreadLocal<AuditContext> current = new ThreadLocal<>();

    public Optional<AuditContext> getAuditContext() {
        return Optional.ofNullable(current.get());
    }

    public void setAuditContext(AuditContext context) {
        if (context == null) {
            current.remove();
        } else {
            current.set(context);
        }
    }
}
