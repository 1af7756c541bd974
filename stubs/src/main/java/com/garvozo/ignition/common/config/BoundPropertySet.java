// Stand-in for the platform's bound property set (a tag configuration): written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.config;

public interface BoundPropertySet extends PropertySet {
}
