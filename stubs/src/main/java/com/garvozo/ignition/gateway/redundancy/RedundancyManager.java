// Stand-in for the platform's redundancy manager: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.redundancy;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.garvozo.ignition.gateway.redundancy.types.ActivityLevel;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.PeerStatus;
import com.garvozo.ignition.gateway.redundancy.types.ProjectState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancySettings;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyState;
import com.garvozo.ignition.gateway.redundancy.types.RedundancyStateListener;

/** An independent gateway: no peer, always active, its state never changes. */
public class RedundancyManager {
    private final String localAddress;
    private final RedundancySettings settings;
    private final List<RedundancyStateListener> listeners = new CopyOnWriteArrayList<>();

    public RedundancyManager(String localAddress) {
        this.localAddress = localAddress;
        this.settings = new RedundancySettings(NodeRole.Independent, true, null);
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public RedundancySettings getSettings() {
        return settings;
    }

    public boolean isRedundancyEnabled() {
        return false;
    }

    public boolean isActive() {
        return true;
    }

    public boolean isMaster() {
        return true;
    }

    public RedundancyState getCurrentState() {
        return new RedundancyState(ActivityLevel.Active, settings.getNodeRole());
    }

    public PeerStatus getPeerConnectionStatus() {
        return new PeerStatus(false, ProjectState.Unknown);
    }

    /** There is no peer to ask. */
    public void requestPeerActivityLevel(ActivityLevel level) {
    }

    public void addRedundancyStateListener(RedundancyStateListener listener) {
        listeners.add(listener);
    }

    public void removeRedundancyStateListener(RedundancyStateListener listener) {
        listeners.remove(listener);
    }
}
