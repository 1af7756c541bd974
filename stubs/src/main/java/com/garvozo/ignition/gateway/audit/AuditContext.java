// Stand-in for the platform's audit context (who is acting): written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.audit;

public class AuditContext {
    private final String actor;
    private final String actorHost;

    public AuditContext(String actor, String actorHost) {
        this.actor = actor;
        this.actorHost = actorHost;
    }

    public String getActor() {
        return actor;
    }

    public String getActorHost() {
        return actorHost;
    }
}
