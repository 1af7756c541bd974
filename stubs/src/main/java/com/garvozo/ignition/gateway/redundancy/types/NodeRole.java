// Stand-in for the platform's redundancy roles of a gateway: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.redundancy.types;

public enum NodeRole {
    Independent, Master, Backup
}
