/*
 * Asynchronous interface to a TSE: every call returns a CompletableFuture that completes with the
 * result or exceptionally. A sale calls startTransaction, then finishTransaction with the
 * transaction it got back. Transactions left open can be listed and closed by id.
 */
package com.tormetra.base.poji.tse;

import com.tormetra.android.pos.fiscalisation.de.TSETransaction;

import java.io.File;
import java.util.List;

import java9.util.concurrent.CompletableFuture;

/** A technical security system (TSE) that signs the cash register's transactions. */
public interface ITSE {

    CompletableFuture<String> getSerial();

    CompletableFuture<String> getInfo();

    CompletableFuture<Long> maxOpenTransactions();

    CompletableFuture<Long> openTransactions();

    CompletableFuture<List<String>> getOpenedTransactionIDs();

    /** Ends an open transaction without a sale; cashdeskSerial names the client that ends it. */
    CompletableFuture<Object> closeOpenedTransactionByID(String cashdeskSerial, String transactionId);

    /** Writes the TSE's TAR export to file. */
    CompletableFuture<File> exportTAR(File file, ExportCallback callback);

    /** Starts a sale's transaction. */
    CompletableFuture<TSETransaction> startTransaction();

    /** Finishes the started transaction with the sale's process data; the transaction gets number, signature, counter and times. */
    CompletableFuture<TSETransaction> finishTransaction(TSETransaction transaction, String processType, String processData);

    /**
     * Receives the export's data in parts, together with how much of the total is done.
     */
    interface ExportCallback {
        void onExportProgress(byte[] data, long done, long total);
    }
}
