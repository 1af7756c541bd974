// Stand-in for the platform's mark of a service or intent refused once a module's trial has expired: written from the module's calls; not the platform's code.
package com.garvozo.ignition.gateway.gan.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TrialPeriodProtected {
    String moduleId();
}
