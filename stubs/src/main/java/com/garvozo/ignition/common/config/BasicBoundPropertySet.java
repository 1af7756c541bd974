// Stand-in for the platform's basic bound property set: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.config;

public class BasicBoundPropertySet extends BasicPropertySet implements BoundPropertySet {
}
