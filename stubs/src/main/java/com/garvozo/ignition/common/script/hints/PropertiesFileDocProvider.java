// Stand-in for the platform's provider of script function docs from properties bundles: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.script.hints;

public class PropertiesFileDocProvider {
}
