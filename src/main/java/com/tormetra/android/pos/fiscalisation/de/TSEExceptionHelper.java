/*
 * Searches the cause chains of exceptions for a given type.
 */
package com.tormetra.android.pos.fiscalisation.de;

public class TSEExceptionHelper {

    /** The first throwable of the type in the cause chain of error, or null. */
    public static <T extends Throwable> T findException(Class<T> exceptionClass, Throwable error) {
        // The error itself is checked first. The walk stops at a throwable whose cause is itself,
        // so such a chain ends instead of looping.
        for (Throwable t = error; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (exceptionClass.isInstance(t)) {
                return exceptionClass.cast(t);
            }
        }
        return null;
    }
}
