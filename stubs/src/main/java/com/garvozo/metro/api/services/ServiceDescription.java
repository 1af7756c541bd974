// Stand-in for the platform's description of a gateway-network service or method: written from the module's calls; not the platform's code.
package com.garvozo.metro.api.services;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface ServiceDescription {
    String name() default "";

    String description() default "";
}
