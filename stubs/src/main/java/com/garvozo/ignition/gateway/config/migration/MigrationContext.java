// Stand-in for the platform's migration context: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.SystemManager;

public class MigrationContext {
    private final PersistenceSession persistenceSession;
    private final SystemManager systemManager;

    public MigrationContext(PersistenceSession persistenceSession, SystemManager systemManager) {
        this.persistenceSession = persistenceSession;
        this.systemManager = systemManager;
    }

    public PersistenceSession getPersistenceSession() {
        return persistenceSession;
    }

    public SystemManager getSystemManager() {
        return systemManager;
    }
}
