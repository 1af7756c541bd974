// Stand-in for SimpleORM's unchecked persistence failure: written from the module's calls; not the platform's code.
package simpleorm.utils;

public class SException extends RuntimeException {
    public SException(String message, Throwable cause) {
        super(message, cause);
    }
}
