// Stand-in for the platform's kind of tag tree node: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.tags.config.types;

public enum TagObjectType {
    Provider, Folder, AtomicTag, UdtType, UdtInstance
}
