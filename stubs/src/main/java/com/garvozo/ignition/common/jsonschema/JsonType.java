// Stand-in for the platform's JSON schema type names: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.jsonschema;

public enum JsonType {
    STRING, BOOLEAN, ARRAY
}
