/*
 * Resolves the payment service provider configured for this device and the implementation that
 * talks to it, and stores its terminal transactions. The chain runs from the booth id in the
 * preferences to the booth's principal, then to the provider row matching the preferred type and
 * that principal, and finally to an IPaymentServiceProvider. Transactions get a new sync id on
 * their first save and go through updateOrInsert afterwards.
 */
package com.tormetra.android.pos.repository;

import android.database.Cursor;

import com.tormetra.android.pos.payment.DefaultPaymentServiceProvider;
import com.tormetra.android.pos.payment.IPaymentServiceProvider;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.android.synclog.SyncUtils;
import com.tormetra.base.pojo.Paymentserviceprovider;
import com.tormetra.base.pojo.Paymentservicetransaction;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PaymentServiceProviderRepository {

    private final WiSQLiteOpenHelper sqlHelper;
    private final WicashPreferencesRepository preferencesRepository;
    /**
     * Built during field initialisation, before the constructor body assigns sqlHelper and
     * preferencesRepository, so both are still null at that moment.
     */
    private final DefaultPaymentServiceProvider defaultProvider = new DefaultPaymentServiceProvider(this);

    @Inject
    public PaymentServiceProviderRepository(WiSQLiteOpenHelper sqlHelper, WicashPreferencesRepository preferencesRepository) {
        this.sqlHelper = sqlHelper;
        this.preferencesRepository = preferencesRepository;
    }

    /** The provider of the type the preferences name, for the principal of the chosen booth. */
    public Paymentserviceprovider getCurrentPaymentserviceprovider() {
        try (Cursor cursor = sqlHelper.getReadableDatabase().rawQuery("select principal_id from Booth where id = ?",
                new String[]{String.valueOf(preferencesRepository.getBoothId())})) {
            // No Booth row for the preferred booth id means no provider.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The preference holds the provider type as a decimal string; parseLong throws
            // NumberFormatException for a null or non-numeric value, and that exception leaves
            // this method.
            return getCurrentPSPByTypeId(Long.parseLong(preferencesRepository.getPaymentServiceProvider()), cursor.getLong(0));
        }
    }

    public Paymentserviceprovider getCurrentPSPByTypeId(long typeId, long principalId) {
        List<Paymentserviceprovider> providers = sqlHelper.select(Paymentserviceprovider.class, "type_id = ? and principal_id = ?",
                new String[]{String.valueOf(typeId), String.valueOf(principalId)});
        return providers.isEmpty() ? null : providers.get(0);
    }

    public IPaymentServiceProvider getPaymentserviceproviderImpl(Paymentserviceprovider paymentserviceprovider) {
        // Only the default type maps to an implementation; any other type, or no provider at all,
        // gives null, which callers have to handle.
        return paymentserviceprovider != null && paymentserviceprovider.getType_id() == Paymentserviceprovider.TYPE_DEFAULT ? defaultProvider : null;
    }

    public IPaymentServiceProvider getCurrentPaymentserviceproviderImpl() {
        return getPaymentserviceproviderImpl(getCurrentPaymentserviceprovider());
    }

    public Paymentservicetransaction getTransactionByCodeinternal(String codeinternal) {
        return sqlHelper.select(Paymentservicetransaction.class, "codeinternal", codeinternal);
    }

    /** A transaction recorded at the terminal whose outcome was never confirmed. */
    public Paymentservicetransaction getUnconfirmedTransaction() {
        // Matches on the started state only, whatever the booth or provider.
        return sqlHelper.select(Paymentservicetransaction.class, "state", String.valueOf(Paymentservicetransaction.STATE_STARTED));
    }

    public void saveTransaction(Paymentservicetransaction paymentservicetransaction) {
        // An id of 0 marks a transaction never saved, which gets a fresh sync id and is inserted;
        // any other id goes through updateOrInsert.
        if (paymentservicetransaction.getId() == 0) {
            sqlHelper.insertWithId(paymentservicetransaction, SyncUtils.nextId(sqlHelper));
        } else {
            sqlHelper.updateOrInsert(paymentservicetransaction);
        }
    }
}
