// Stand-in for the platform's mark of a service method whose argument names a file to send along: written from the module's calls; not the platform's code.
package com.garvozo.metro.impl.services.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The argument at filePathField is a local path; the remote method gets the path of the received copy. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FileStream {
    int filePathField();
}
