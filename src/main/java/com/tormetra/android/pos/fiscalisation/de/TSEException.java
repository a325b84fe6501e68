/*
 * An exception that carries a supplier of the asynchronous repair step for the problem it reports.
 */
package com.tormetra.android.pos.fiscalisation.de;

import android.content.Context;

import java9.util.concurrent.CompletableFuture;
import java9.util.function.Supplier;

/** A TSE problem the app can mend itself, e.g. a TSS not yet initialised or a client not yet registered. */
public class TSEException extends Exception {

    private final Supplier<CompletableFuture<?>> fix;

    public TSEException(String message, Supplier<CompletableFuture<?>> fix) {
        super(message);
        this.fix = fix;
    }

    /** Retries what failed. */
    public CompletableFuture<Void> fixIssue(Context context) {
        // Each call invokes the supplier again and starts the repair anew. The repair's result is
        // dropped, so callers learn only of completion or failure.
        return fix.get().thenApply(done -> null);
    }
}
