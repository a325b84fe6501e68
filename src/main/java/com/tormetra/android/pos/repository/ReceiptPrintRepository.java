/*
 * An injectable class with no fields or methods beyond its constructor.
 */
package com.tormetra.android.pos.repository;

import javax.inject.Inject;

public class ReceiptPrintRepository {

    @Inject
    public ReceiptPrintRepository() {
    }
}
