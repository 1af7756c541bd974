// Stand-in for the platform's choice of message queue for a service method: written from the module's calls; not the platform's code.
package com.garvozo.metro.impl.services.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Queue {
    String dispatch() default "call";

    String queue();
}
