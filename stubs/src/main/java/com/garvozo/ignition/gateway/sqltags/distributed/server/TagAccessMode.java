// Stand-in for the platform's remote tag provider access level: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.sqltags.distributed.server;

/** Declared in increasing order of permission, after Inherited. */
public enum TagAccessMode {
    Inherited, ReadOnly, ReadWrite, ReadWriteEdit
}
