// Stand-in for the platform's redundancy settings: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.redundancy.types;

public class RedundancySettings {
    private final NodeRole nodeRole;
    private final boolean autoDetectLocalInterface;
    private final String localInterfaceBind;

    public RedundancySettings(NodeRole nodeRole, boolean autoDetectLocalInterface, String localInterfaceBind) {
        this.nodeRole = nodeRole;
        this.autoDetectLocalInterface = autoDetectLocalInterface;
        this.localInterfaceBind = localInterfaceBind;
    }

    public NodeRole getNodeRole() {
        return nodeRole;
    }

    public boolean getAutoDetectLocalInterface() {
        return autoDetectLocalInterface;
    }

    public String getLocalInterfaceBind() {
        return localInterfaceBind;
    }
}
