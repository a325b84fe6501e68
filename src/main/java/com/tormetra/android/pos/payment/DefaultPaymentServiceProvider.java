/*
 * Implements the payment provider interface for a terminal the app cannot talk to: every card step
 * becomes a yes/no question to the cashier, and the answer drives the callback. checkout stores a
 * transaction record before asking and stores its final state after the answer, while refund and
 * recovery only ask. All dialogs use the context from init, which recovery replaces with its own.
 */
package com.tormetra.android.pos.payment;

import android.content.Context;

import com.tormetra.android.common.gui.Dialog;
import com.tormetra.android.common.gui.YesNoDialogListener;
import com.tormetra.android.pos.repository.PaymentServiceProviderRepository;
import com.tormetra.base.pojo.Paymentservicetransaction;
import com.tormetra.base.pojo.ProductorderPaymenttype;

import java.util.Locale;
import java.util.UUID;

/**
 * The external card terminal that the cashier operates: the app records each card transaction and
 * the cashier confirms what the terminal answered.
 */
public class DefaultPaymentServiceProvider implements IPaymentServiceProvider {

    public static final String TAG = "default";

    private final PaymentServiceProviderRepository repository;
    /**
     * Set by init and overwritten by recovery; ask passes it to the dialog, so the dialog uses the
     * context from init unless recovery has run since.
     */
    private Context context;

    public DefaultPaymentServiceProvider(PaymentServiceProviderRepository repository) {
        this.repository = repository;
    }

    @Override
    public void init(PSPInitParams params) {
        this.context = params.getContext();
    }

    @Override
    public String getServiceProviderTag() {
        return TAG;
    }

    @Override
    public boolean isLoggedin() {
        return true;
    }

    /** Records the transaction, then asks the cashier whether the terminal approved it. */
    @Override
    public void checkout(PSPCheckoutParams params, CheckoutCallback callback) {
        ProductorderPaymenttype payment = params.getPayment();
        Paymentservicetransaction transaction = new Paymentservicetransaction();
        // A random UUID serves as the internal code and is copied to the payment as its
        // transaction code, which the refund question later shows.
        transaction.setCodeinternal(UUID.randomUUID().toString());
        transaction.setPaymentserviceprovider_id(params.getPaymentserviceprovider().getId());
        transaction.setAmount(payment.getGiven());
        transaction.setState(Paymentservicetransaction.STATE_STARTED);
        transaction.setCreated(System.currentTimeMillis());
        // Saved in the started state before the question, so a record exists even if no answer
        // ever comes.
        repository.saveTransaction(transaction);
        payment.getPaymentservicetransactions().add(transaction);
        payment.setPaymenttransactioncode(transaction.getCodeinternal());
        ask("EC-Zahlung", params.getDescription() + "\nBitte " + amount(transaction.getAmount()) + " am Kartenterminal kassieren. Hat das Terminal die Zahlung bestätigt?",
                approved -> {
                    settle(transaction, approved);
                    // A declined answer passes a message to the callback; an approved one passes
                    // null.
                    callback.onCheckoutDone(approved, approved ? null : "Die Kartenzahlung wurde nicht bestätigt.");
                });
    }

    @Override
    public boolean needsCardForRefund() {
        return true;
    }

    @Override
    public void refundPayment(PSPRefundParams params, PSPRefundResponseCallback callback) {
        ProductorderPaymenttype payment = params.getProductorderPaymenttype();
        // A refund creates or changes no transaction record; the answer goes straight to the
        // callback.
        ask("EC-Erstattung", "Bitte " + amount(payment.getGiven()) + " (Transaktion " + payment.getPaymenttransactioncode()
                + ") am Kartenterminal erstatten. Hat das Terminal die Erstattung bestätigt?", approved -> {
            if (approved) {
                callback.onSuccess(new PSPRefundResponse(PSPRefundResponseCodes.SUCCESS + ": " + payment.getPaymenttransactioncode()));
            } else {
                callback.onError(new PSPRefundResponse(PSPRefundResponseCodes.FAILED + ": refund not confirmed"));
            }
        });
    }

    @Override
    public boolean supportsRecovery() {
        return true;
    }

    /** Recovered when no transaction was left unconfirmed. */
    @Override
    public void checkRecovery(Context context, RecoveryCallback callback) {
        Paymentservicetransaction open = repository.getUnconfirmedTransaction();
        // The message names the open transaction's code and amount; with no open transaction it is
        // null.
        callback.onResult(open == null, open == null ? null
                : "Die Kartenzahlung " + open.getCodeinternal() + " über " + amount(open.getAmount()) + " wurde nicht abgeschlossen.");
    }

    @Override
    public void recovery(Context context, PSPRecoveryParams params, RecoveryCallback callback) {
        Paymentservicetransaction transaction = params.getPaymentservicetransaction();
        // The passed context replaces the one from init, so the question shows on the caller's
        // screen.
        this.context = context;
        ask("EC-Zahlung klären", "Hat das Kartenterminal die Zahlung " + transaction.getCodeinternal() + " über "
                + amount(transaction.getAmount()) + " bestätigt?", approved -> {
            transaction.setState(approved ? Paymentservicetransaction.STATE_APPROVED : Paymentservicetransaction.STATE_DECLINED);
            callback.onResult(approved, approved ? "Die Zahlung wurde als bestätigt gespeichert." : "Die Zahlung wurde als abgelehnt gespeichert.");
        });
    }

    private void settle(Paymentservicetransaction transaction, boolean approved) {
        // Approval maps to STATE_APPROVED and anything else to STATE_DECLINED, and the record is
        // then saved again.
        transaction.setState(approved ? Paymentservicetransaction.STATE_APPROVED : Paymentservicetransaction.STATE_DECLINED);
        repository.saveTransaction(transaction);
    }

    private interface Answer {
        void onAnswer(boolean yes);
    }

    /**
     * Adapts the yes/no dialog listener to a single boolean callback: yes gives true and no gives
     * false.
     */
    private void ask(String title, String question, Answer answer) {
        Dialog.yesNo(context, title, question, new YesNoDialogListener() {
            @Override
            public void onYes() {
                answer.onAnswer(true);
            }

            @Override
            public void onNo() {
                answer.onAnswer(false);
            }
        });
    }

    private static String amount(double value) {
        // German format, for example 12.5 becomes "12,50 €".
        return String.format(Locale.GERMANY, "%.2f €", value);
    }
}
