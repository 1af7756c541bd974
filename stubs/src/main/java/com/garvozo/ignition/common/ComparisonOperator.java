// Stand-in for the platform's comparison operators used by conditions: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common;

public enum ComparisonOperator {
    Equal, Like
}
