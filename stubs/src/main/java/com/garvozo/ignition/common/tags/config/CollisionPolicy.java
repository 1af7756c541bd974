// Stand-in for the platform's tag import collision policy: written from the module's calls; not the platform's code.
package com.garvozo.ignition.common.tags.config;

/** What an import does with a tag whose path already exists. */
public enum CollisionPolicy {
    Abort, Overwrite, Rename, Ignore, MergeOverwrite
}
