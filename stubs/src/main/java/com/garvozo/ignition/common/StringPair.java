// Stand-in for the platform's pair of strings (e.g. an option's value and label): written from the module's calls; not the platform's code.
package com.garvozo.ignition.common;

public record StringPair(String first, String second) {
}
