/*
 * An injectable class whose one method does nothing when called, so calling it changes no data.
 */
package com.tormetra.android.pos.repository;

import javax.inject.Inject;

/** The Austrian fiscalisation; this app signs no Austrian receipts. */
public class FiskalyATRepository {

    @Inject
    public FiskalyATRepository() {
    }

    public void signUnsendReceipts() {
    }
}
