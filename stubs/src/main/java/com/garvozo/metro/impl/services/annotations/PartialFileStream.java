// Stand-in for the platform's mark of a service method whose file argument may be sent in resumable parts: written from the module's calls; not the platform's code.
package com.garvozo.metro.impl.services.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Like FileStream, but the receiver keeps the parts it has in a folder per transfer and the sender may resume. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PartialFileStream {
    int filePathField();
}
