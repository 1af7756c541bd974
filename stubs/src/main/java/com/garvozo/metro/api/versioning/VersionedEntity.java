// Stand-in for the platform's version declaration of a service: written from the module's calls; not the platform's code.
package com.garvozo.metro.api.versioning;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface VersionedEntity {
    int version();

    Class<? extends VersionAdapter> adapter();
}
