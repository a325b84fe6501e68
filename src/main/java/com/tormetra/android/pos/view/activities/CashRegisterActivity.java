/*
 * Runs the register screen on top of BasketViewModel. onCreate builds the product and payment
 * buttons, subscribes to the view model's LiveData and only then initialises it. Every update to
 * the basket, the payments or the change ends in refresh, which redraws the lines and totals and
 * pushes the same basket to the signage display. Dialog requests arrive as LiveData values and are
 * answered by calling back into the view model, while codes are checked first as loyalty cards and
 * then as coupons. A nearby connector advertises the register, and second-screen requests come
 * back as an in-app broadcast the cashier confirms.
 */
package com.tormetra.android.pos.view.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.InputType;
import android.util.LongSparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.tormetra.android.common.gui.Dialog;
import com.tormetra.android.common.gui.YesNoDialogListener;
import com.tormetra.android.pos.DataManager;
import com.tormetra.android.pos.R;
import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.android.pos.helper.SignageRequestHeaderProvider;
import com.tormetra.android.pos.payment.IPaymentServiceProvider;
import com.tormetra.android.pos.payment.PSPInitParams;
import com.tormetra.android.pos.pojo.BasketItem;
import com.tormetra.android.pos.print.ReceiptPrinter;
import com.tormetra.android.pos.repository.CouponRepository;
import com.tormetra.android.pos.repository.LoyaltyCardRepository;
import com.tormetra.android.pos.repository.PaymentRepository;
import com.tormetra.android.pos.repository.PaymentServiceProviderRepository;
import com.tormetra.android.pos.repository.PersonMobileRepository;
import com.tormetra.android.pos.repository.ProductviewRepository;
import com.tormetra.android.pos.view.fragments.OrderInventoryFragment;
import com.tormetra.android.pos.viewmodel.BasketViewModel;
import com.tormetra.android.pos.viewmodel.PaymentView;
import com.tormetra.android.pos.wicloud.model.coupon.Coupon;
import com.tormetra.android.pos.wicloud.model.coupon.FailedCoupon;
import com.tormetra.android.pos.wicloud.model.loyaltycard.CustomerCard;
import com.tormetra.android.signage.SignageBasket;
import com.tormetra.android.signage.nearby.NearbyBasketConnector;
import com.tormetra.android.signage.pojo.DisplayItem;
import com.tormetra.base.pojo.Paymentservicetransaction;
import com.tormetra.base.pojo.Paymenttype;
import com.tormetra.base.pojo.PersonMobile;
import com.tormetra.base.pojo.Productorderitem;
import com.tormetra.base.pojo.Productviewgroupitem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

import javax.inject.Inject;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * The cash register screen: the product view's products as buttons, the basket with its total and
 * change, the payment buttons, and the dialogs the basket's flows ask for.
 */
@AndroidEntryPoint(AppCompatActivity.class)
public class CashRegisterActivity extends Hilt_CashRegisterActivity {

    /**
     * Each amount becomes one quick-pay button labelled without decimals, so 20 shows as "20 €". A
     * tap pays that amount through the view model, and a long press goes to
     * onDirectPayBtnLongClick.
     */
    private static final double[] DIRECT_PAY_AMOUNTS = {10, 20, 50};

    @Inject
    ProductviewRepository productviewRepository;
    @Inject
    DataManager dataManager;
    @Inject
    LoyaltyCardRepository loyaltyCardRepository;
    @Inject
    CouponRepository couponRepository;
    @Inject
    PaymentRepository paymentRepository;
    @Inject
    PaymentServiceProviderRepository pspRepository;
    @Inject
    PersonMobileRepository personMobileRepository;

    private BasketViewModel viewModel;
    private ArrayAdapter<String> linesAdapter;
    /**
     * Multi-line text with the total, rounding, payments, change and TSE state, rebuilt on every
     * refresh.
     */
    private TextView basketInfo;
    private EditText inputField;
    /**
     * Assigned only through progress, so it is non-null exactly while the save dialog shows;
     * addProduct uses this to hold products back during a save.
     */
    private ProgressDialog saveDialog;
    private ProgressDialog cancelSaveDialog;
    private ListView basketLines;
    /**
     * Created in onCreate and closed in onDestroy; the receiver's yes or no answers go to it.
     */
    private NearbyBasketConnector nearbyConnector;
    /** The card transaction being settled by recovery. */
    private String recoveryUid;
    /**
     * The broadcast carries the endpoint to accept or reject and an auth text shown to the
     * cashier; the connector acts only once the cashier picks yes or no.
     */
    private final BroadcastReceiver nearbyRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String endpoint = intent.getStringExtra("endpoint");
            Dialog.yesNo(CashRegisterActivity.this, "Zweiter Bildschirm", "Soll sich der Bildschirm " + intent.getStringExtra("auth") + " verbinden?",
                    new YesNoDialogListener() {
                        @Override
                        public void onYes() {
                            nearbyConnector.acceptConnection(endpoint);
                        }

                        @Override
                        public void onNo() {
                            nearbyConnector.rejectConnection(endpoint);
                        }
                    });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cash_register);
        setSupportActionBar(findViewById(R.id.toolbar));
        basketInfo = findViewById(R.id.basketInfo);
        inputField = findViewById(R.id.inputField);
        linesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        basketLines = findViewById(R.id.basketLines);
        basketLines.setAdapter(linesAdapter);
        // List positions match the order items one to one, because refresh adds one line per item
        // in the same order. Only lines with a discount percentage offer removal; a tap on any
        // other line is ignored.
        basketLines.setOnItemClickListener((parent, view, position, id) -> {
            if (viewModel.getProductorder().getOrderItems().get(position).getDiscountPercentage() != null) {
                yesNo("Rabatt", "Rabatt dieser Position entfernen?", () -> {
                    viewModel.removeDiscount(position, this);
                    viewModel.onRefreshBasket(false, this);
                }, () -> { });
            }
        });
        basketLines.setOnItemLongClickListener((parent, view, position, id) -> {
            // The removal runs only after confirmation, followed by a refresh and a counter
            // update. Returning true consumes the long press, so no tap fires as well.
            yesNo("Position", "Diese Position entfernen?", () -> {
                viewModel.onDeleteBasketItem(position, this);
                viewModel.onRefreshBasket(false, this);
                viewModel.updateItemCounter();
            }, () -> { });
            return true;
        });

        // The view model must exist before bindButtons, which takes its click listeners from it at
        // bind time.
        viewModel = new ViewModelProvider(this).get(BasketViewModel.class);
        IPaymentServiceProvider psp = viewModel.getCurrentPaymentserviceproviderImpl();
        // The provider is initialised with this activity only when the view model returns one.
        if (psp != null) {
            psp.init(new PSPInitParams(this));
        }
        addProductButtons();
        bindButtons();
        // Observers are registered before init and the first refresh, so the values those two
        // calls publish are observed.
        observe();
        viewModel.init(this);
        viewModel.onRefreshBasket(false, this);

        // Starts the service and advertises this register to second screens. The receiver is
        // registered as not exported, so only broadcasts from within the app open the connection
        // dialog.
        nearbyConnector = new NearbyBasketConnector(this, new SignageRequestHeaderProvider());
        nearbyConnector.startService();
        nearbyConnector.startAdvertisingCashbox();
        ContextCompat.registerReceiver(this, nearbyRequestReceiver, new IntentFilter(NearbyBasketConnector.SHOW_NEARBY_CONNECTION_DIALOG),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        // Undoes what onCreate registered and started before the activity is destroyed.
        unregisterReceiver(nearbyRequestReceiver);
        nearbyConnector.close();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cash_register, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_order_inventory) {
            // The only item handled here opens the order inventory as a dialog fragment under its
            // tag; any other item goes to the default handling.
            new OrderInventoryFragment().show(getSupportFragmentManager(), OrderInventoryFragment.FRAGTAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void addProductButtons() {
        LinearLayout products = findViewById(R.id.productButtons);
        // One button per product of the product view, in the order the repository returns them.
        for (Productviewgroupitem productviewgroupitem : productviewRepository.getProductsFromProductView(false)) {
            Button button = new Button(this);
            button.setText(productviewgroupitem.getLabel());
            button.setOnClickListener(v -> addProduct(productviewgroupitem));
            products.addView(button);
        }
    }

    /** While a sale is being saved the product waits; the refresh after the save adds it. */
    private void addProduct(Productviewgroupitem productviewgroupitem) {
        if (saveDialog != null) {
            // Only the id is handed to the holder, and the basket is not touched. The
            // getTriggerPendingNewProductviewgroupitem observer later feeds the product back into
            // this method.
            CashpointOrderHolder.getInstance().setPendingNewProductviewgroupitemId(productviewgroupitem.getId());
            return;
        }
        List<BasketItem> basketItems = new ArrayList<>();
        try {
            // Builds a basket item with quantity 1 into a fresh list, with the other arguments
            // null or 0, then adds that list to the basket. A failure in either call shows its
            // message.
            dataManager.addBasketItemToList(productviewgroupitem, 1, null, null, null, null, null, null, null, 0, null, basketItems);
            dataManager.addProductToBasketSimple(false, basketItems, this);
        } catch (RuntimeException e) {
            Dialog.info(this, "Fehler", e.getMessage());
        }
        // The refresh and the counter update run whether or not the add failed, so the screen
        // shows the basket as it is after the attempt.
        viewModel.onRefreshBasket(false, this);
        viewModel.updateItemCounter();
    }

    private void bindButtons() {
        LinearLayout payButtons = findViewById(R.id.payButtons);
        for (double amount : DIRECT_PAY_AMOUNTS) {
            Button button = new Button(this);
            button.setText(String.format(Locale.GERMANY, "%.0f €", amount));
            button.setOnClickListener(viewModel.onDirectPayBtnClicked(amount));
            button.setOnLongClickListener(v -> viewModel.onDirectPayBtnLongClick(amount));
            payButtons.addView(button);
        }
        findViewById(R.id.btnPaySuitableCash).setOnClickListener(viewModel.onPaySuitableCash());
        findViewById(R.id.btnPaySuitableEC).setOnClickListener(viewModel.onPaySuitableEC());
        findViewById(R.id.btnNumpadCash).setOnClickListener(v -> onNumpadEnter(Paymenttype.CASH));
        findViewById(R.id.btnNumpadVoucher).setOnClickListener(v -> onNumpadEnter(8L));
        // The field's text is trimmed first, so leading or trailing spaces do not spoil the
        // lookup.
        findViewById(R.id.btnCode).setOnClickListener(v -> onCodeEntered(inputField.getText().toString().trim()));
        findViewById(R.id.btnFinishBuy).setOnClickListener(viewModel.onFinishBuyBtnClicked());
        findViewById(R.id.btnFlushBasket).setOnClickListener(viewModel.onFlushBasketBtnClicked());
        findViewById(R.id.btnRemoveVoucher).setOnClickListener(viewModel.onRemoveBasketVoucher());
        findViewById(R.id.btnFlushPayments).setOnClickListener(viewModel.onFlushPayments());
        findViewById(R.id.btnCancelPayment).setOnClickListener(v -> viewModel.cancelPayment());
        findViewById(R.id.btnDiscount).setOnClickListener(v -> viewModel.onDiscountBtn());
        findViewById(R.id.loyaltyCardRow).setOnClickListener(viewModel.onLoyaltyCardRowClicked());
    }

    /** The amount typed in as a payment of the type; a voucher amount may add a line, so the lines are shown again. */
    private void onNumpadEnter(long paymenttypeId) {
        // The amount may be null for empty, zero or unparsable input and is passed on as it is;
        // the order items are then pushed again.
        viewModel.onNumpadEnter(inputAmount(), paymenttypeId, this);
        viewModel.updateOrderitems();
    }

    /** The amount typed in, or null when it is none above zero. */
    private Double inputAmount() {
        try {
            // A decimal comma is accepted: "12,50" becomes "12.50", which gives 12.5. "0", "-3",
            // empty text, "abc" and "1.234,50" all give null.
            double amount = Double.parseDouble(inputField.getText().toString().replace(',', '.'));
            return amount > 0 ? amount : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A scanned or typed code: a loyalty card, else a coupon of the coupon service. */
    private void onCodeEntered(String code) {
        // When a card matches, it becomes the starting card and init runs again so the view model
        // picks it up. Otherwise the coupon repository's answer goes to onHandleVoucher, and the
        // order items are pushed again because a voucher can change them.
        CustomerCard card = loyaltyCardRepository.getCustomerCard(code);
        if (card != null) {
            viewModel.setInitCustomerCard(card);
            viewModel.init(this);
        } else {
            viewModel.onHandleVoucher(couponRepository.getCoupon(code), this);
            viewModel.updateOrderitems();
        }
    }

    private <T> void on(LiveData<T> data, Observer<T> observer) {
        // Observers are tied to this activity's lifecycle, so they get no updates while it is
        // stopped and are removed when it is destroyed.
        data.observe(this, observer);
    }

    private void observe() {
        // These five sources all lead to a full refresh, which reads every value afresh instead of
        // using the one passed in.
        on(viewModel.getOrderitemsLive(), items -> refresh());
        on(viewModel.getChangeObs(), change -> refresh());
        on(viewModel.getPaymentsLive(), payments -> refresh());
        on(viewModel.getShowTSEBadge(), show -> refresh());
        on(viewModel.getLoyaltyCardAvailableCoins(), coins -> refresh());
        on(viewModel.getActiveBasketVoucherText(), text -> ((TextView) findViewById(R.id.voucherText)).setText(text));
        on(viewModel.getShowActiveBasketVoucher(), show -> visible(R.id.voucherRow, show));
        // Null counts as disabled, just as visible treats null as hidden.
        on(viewModel.getFinishBuyBtnEnabled(), enabled -> findViewById(R.id.btnFinishBuy).setEnabled(Boolean.TRUE.equals(enabled)));
        on(viewModel.getIsCancelPaymentAllowed(), show -> visible(R.id.btnCancelPayment, show));
        on(viewModel.getBasketItemCountObs(), count -> getSupportActionBar().setSubtitle("Artikel: " + count));
        // A negative position means the last line: with five lines, -1 selects index 4.
        on(viewModel.getScrollToItemPos(), position -> basketLines.setSelection(position >= 0 ? position : linesAdapter.getCount() - 1));
        // Every show or hide of the numpad clears the input field, so a stale amount is not
        // reused.
        on(viewModel.getShowOrHideNumpad(), change -> inputField.setText(""));
        // A product parked during a save comes back here and is added then, once saveDialog is
        // null again.
        on(viewModel.getTriggerPendingNewProductviewgroupitem(), this::addProduct);
        on(viewModel.getShowCouponDialog(), show -> {
            if (show) {
                askText("Code", InputType.TYPE_CLASS_TEXT, code -> onCodeEntered(code.trim()));
            }
        });
        on(viewModel.getShowAddDiscountDialog(), show -> {
            if (show) {
                showDiscountDialog();
            }
        });
        on(viewModel.getShowFinishBuyBtn(), show -> visible(R.id.btnFinishBuy, show));
        on(viewModel.getShowFlushBasketBtn(), show -> visible(R.id.btnFlushBasket, show));
        on(viewModel.getActiveBasketVoucherRemovable(), show -> visible(R.id.btnRemoveVoucher, show));
        on(viewModel.getShowErrorDialog(), resId -> Dialog.info(this, "Fehler", getString(resId)));
        on(viewModel.getLoyaltyCardMessageResId(), resId -> Dialog.info(this, "Kundenkarte", getString(resId)));
        on(viewModel.getShowNoProductFoundDialog(), show -> {
            if (show) {
                Dialog.info(this, "Gutschein", "Der Artikel des Gutscheins ist nicht in der Produktansicht.");
            }
        });
        // The dialog's close callback runs afterwards. Only when the error says so is the failed
        // sale dropped from the holder and the basket refreshed with true.
        on(viewModel.getOnSavedOrderFailed(), error -> Dialog.info(this, "Fehler", error.getMessage(), () -> {
            if (error.isRemoveFailedSale()) {
                CashpointOrderHolder.getInstance().setProductorder(null);
                viewModel.onRefreshBasket(true, this);
            }
        }));
        on(viewModel.getOnReserveCouponsFailed(), failed -> {
            // The failures are listed, the save dialog is hidden and the finish button is enabled
            // again, so the cashier can try again.
            showFailedCoupons(failed);
            viewModel.hideSaveDialog();
            viewModel.setFinishBuyBtnEnabledValue(true);
        });
        // progress keeps at most one dialog per field: a second show while one is up keeps it, and
        // a hide with none up does nothing.
        on(viewModel.getShowingSaveDialog(), show -> saveDialog = progress(saveDialog, show, "Verkauf wird gespeichert..."));
        on(viewModel.getShowingCancelSaveDialog(), show -> cancelSaveDialog = progress(cancelSaveDialog, show, "Storno wird gespeichert..."));
        on(viewModel.getShowBasketSumWarningDialog(), show -> {
            if (show) {
                yesNo("Hoher Betrag", "Die Summe ist ungewöhnlich hoch. Trotzdem abschließen?",
                        () -> viewModel.onBasketSumWarningDialogYes(this), viewModel::onBasketSumWarningDialogNo);
            }
        });
        on(viewModel.getShowFullDiscountChangedDialog(), show -> {
            if (show) {
                Dialog.info(this, "Gutschein", "Die Menge eines Gutscheinartikels hat sich geändert; der Gutschein wurde angepasst.", () -> viewModel.onFullDiscountChanged(this));
            }
        });
        on(viewModel.getShowFullDiscountCanceledDialog(), show -> {
            if (show) {
                Dialog.info(this, "Gutschein", "Ein Gutscheinartikel wurde storniert; der Gutschein wurde mit storniert.", () -> viewModel.onFullDiscountCanceled(this));
            }
        });
        on(viewModel.getShowSelfpickerGroupsDialog(), groups -> {
            // A null message means nothing to ask, so no dialog shows. Yes deletes the active
            // self-picker entries of those groups, and no leaves them.
            String message = viewModel.getSelfpickerGroupNotCompletedMessage(groups);
            if (message != null) {
                yesNo("Selbstpflücker", message, () -> viewModel.deleteActiveSelfpickerByGroupId(groups), () -> { });
            }
        });
        on(viewModel.getShowVoucherCodeDialog(), show -> {
            if (show) {
                askText("Gutscheincode", InputType.TYPE_CLASS_TEXT, code -> viewModel.onHandleVoucherCode(code, this));
            }
        });
        on(viewModel.getShowVoucherSelectItemDialog(), this::showVoucherItemSelection);
        on(viewModel.getShowSinglePurposeVoucherSelectItemDialog(), this::showVoucherProductSelection);
        on(viewModel.getShouldApplyCustomerCardDialog(), card -> yesNo("Kundenkarte", "Karte " + card.getCardId() + " verwenden?",
                () -> viewModel.applyLoyaltyCard(card, this), () -> { }));
        // The provider's callback first disables the cancel button. An approved payment is handed
        // to onHandlePaymentDone, and a CancellationException thrown there replaces the message.
        on(viewModel.getOnPspCheckout(), params -> viewModel.getCurrentPaymentserviceproviderImpl().checkout(params, (approved, errMsg) -> {
            viewModel.disableCancelPaymentButton();
            String message = errMsg;
            if (approved) {
                try {
                    viewModel.onHandlePaymentDone(viewModel.getProductorder(), this);
                    return;
                } catch (CancellationException e) {
                    message = e.getMessage();
                }
            }
            // Reached when the provider declines or the done handling cancels: the payments are
            // flushed, and either the provider's error text or the cancellation message is shown.
            viewModel.flushPayments(this);
            Dialog.info(this, getString(R.string.ec_payment_information), message);
        }));
        on(viewModel.getShowHandleRefundRollbackDialog(), callback ->
                Dialog.info(this, "EC-Erstattung", "Der Verkauf konnte nicht gespeichert werden. Bitte die Karte für die Erstattung bereithalten.", callback::onRefundRollback));
        on(viewModel.getShowRecoveryNeededDialog(), errMsg -> {
            // Without an unconfirmed transaction there is nothing to settle, so the message is
            // only shown. Otherwise its internal code is kept in recoveryUid, so recovery, abort
            // and the later success confirmation all refer to the same transaction.
            Paymentservicetransaction open = pspRepository.getUnconfirmedTransaction();
            if (open == null) {
                Dialog.info(this, "EC-Zahlung", errMsg);
            } else {
                recoveryUid = open.getCodeinternal();
                yesNo("EC-Zahlung klären", errMsg, () -> viewModel.doRecovery(this, recoveryUid), () -> viewModel.abortRecovery(recoveryUid, this));
            }
        });
        // Confirms through the recoveryUid stored when the recovery dialog was opened.
        on(viewModel.getShowRecoverySuccessDialog(), message -> Dialog.info(this, "EC-Zahlung", message, () -> viewModel.recoverySuccessConfirmed(this, recoveryUid)));
        // Each saved order published by the view model is printed with the payment repository.
        on(viewModel.getPrintSavedOrder(), order -> ReceiptPrinter.print(this, order, paymentRepository));
    }

    private void visible(int id, Boolean show) {
        // Null or false hides the view with GONE, so it also gives up its space in the layout.
        findViewById(id).setVisibility(Boolean.TRUE.equals(show) ? View.VISIBLE : View.GONE);
    }

    private void yesNo(String title, String message, Runnable yes, Runnable no) {
        Dialog.yesNo(this, title, message, new YesNoDialogListener() {
            @Override
            public void onYes() {
                yes.run();
            }

            @Override
            public void onNo() {
                no.run();
            }
        });
    }

    /** Shows or dismisses the progress dialog; returns the one showing, if any. */
    private ProgressDialog progress(ProgressDialog dialog, Boolean show, String message) {
        if (Boolean.TRUE.equals(show) && dialog == null) {
            return ProgressDialog.show(this, null, message);
        } else if (!Boolean.TRUE.equals(show) && dialog != null) {
            dialog.dismiss();
            return null;
        }
        return dialog;
    }

    /** A percentage discount on a chosen line, put on the line as the other discounts are. */
    private void showDiscountDialog() {
        // The items list is captured when the dialog opens, and the chosen index picks from that
        // same list.
        List<Productorderitem> items = viewModel.getProductorder().getOrderItems();
        new AlertDialog.Builder(this).setTitle("Rabatt auf").setItems(productnames(items), (d, which) ->
                askText("Rabatt in %", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, percentage -> {
                    try {
                        // The comma is handled as in inputAmount. Empty or invalid input, or a
                        // rejected discount, throws; the line's discount is then removed and the
                        // message shown, and the basket is refreshed in either case.
                        dataManager.addDiscount(items.get(which), Double.parseDouble(percentage.replace(',', '.')), "Rabatt");
                    } catch (RuntimeException e) {
                        dataManager.removeDiscount(items.get(which), this);
                        Dialog.info(this, "Fehler", e.getMessage());
                    }
                    viewModel.onRefreshBasket(false, this);
                })).show();
    }

    /** The product names of the basket's lines, for a dialog to choose from. */
    private String[] productnames(List<Productorderitem> items) {
        String[] names = new String[items.size()];
        for (int i = 0; i < names.length; i++) {
            // Names are built by index, so position i in any choice dialog is items.get(i).
            names[i] = viewModel.getProductname(items.get(i));
        }
        return names;
    }

    /** A dialog with one text field; OK hands its text on. */
    private void askText(String title, int inputType, Consumer<String> onOk) {
        EditText text = new EditText(this);
        // Only OK passes the text on; dismissing the dialog drops it, and the text passed may be
        // empty.
        text.setInputType(inputType);
        new AlertDialog.Builder(this).setTitle(title).setView(text)
                .setPositiveButton("OK", (d, w) -> onOk.accept(text.getText().toString())).show();
    }

    private void showFailedCoupons(List<FailedCoupon> failed) {
        StringBuilder message = new StringBuilder();
        for (FailedCoupon coupon : failed) {
            // One line per failed coupon, written as code, colon, then reason.
            message.append(coupon.getCouponCode()).append(": ").append(coupon.getReason()).append('\n');
        }
        Dialog.info(this, "Gutscheine", message.toString());
    }

    /** Which of the basket's lines the product voucher redeems. */
    private void showVoucherItemSelection(Pair<Boolean, Coupon> request) {
        // The pair's first value says whether to show the dialog; false or null ignores the
        // request.
        if (!Boolean.TRUE.equals(request.first)) {
            return;
        }
        List<Productorderitem> items = viewModel.getProductorder().getOrderItems();
        // The checked array follows the ticks, and OK collects the ticked lines in basket order,
        // whatever order they were ticked in.
        boolean[] checked = new boolean[items.size()];
        new AlertDialog.Builder(this).setTitle(request.second.getLabel())
                .setMultiChoiceItems(productnames(items), checked, (d, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton("OK", (d, w) -> {
                    List<Productorderitem> selected = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            selected.add(items.get(i));
                        }
                    }
                    viewModel.onSelectBasketItemForVoucherDialogOk(Pair.create(request.second, selected), this);
                }).show();
    }

    /** Which product of the product view a single-purpose voucher is for. */
    private void showVoucherProductSelection(Pair<Boolean, Coupon> request) {
        if (!Boolean.TRUE.equals(request.first)) {
            return;
        }
        // The products are loaded again here, and the index of the chosen name picks from this
        // same list.
        List<Productviewgroupitem> products = productviewRepository.getProductsFromProductView(false);
        String[] names = new String[products.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = products.get(i).getLabel();
        }
        new AlertDialog.Builder(this).setTitle(request.second.getLabel())
                .setItems(names, (d, which) -> viewModel.onVoucherProductSelected(request.second, products.get(which), this)).show();
    }

    /** Shows the lines, total, payments and change, and hands the basket to the customer display. */
    private void refresh() {
        // A null list, before the view model has published one, shows an empty basket.
        List<Productorderitem> items = viewModel.getOrderitemsLive().getValue();
        List<String> lines = new ArrayList<>();
        List<SignageBasket.BasketItemAttributes> displayItems = new ArrayList<>();
        if (items != null) {
            for (Productorderitem item : items) {
                // A line reads as the name, two spaces, the quantity, " x  ", then the position
                // sum, with discount and offer texts on their own lines when they are set.
                StringBuilder line = new StringBuilder(viewModel.getProductname(item)).append("  ").append(item.getQuantity())
                        .append(" x  ").append(viewModel.getPositionSum(item));
                appendIfSet(line, viewModel.getDiscountText(item));
                appendIfSet(line, viewModel.getOfferText(item));
                lines.add(line.toString());
                // The customer display gets the same items, with an empty unit name when no
                // packing unit is set and an empty attribute list.
                displayItems.add(new SignageBasket.BasketItemAttributes(new DisplayItem(item.getQuantity(),
                        item.getInventoryPackingunit() != null ? item.getInventoryPackingunit().getName() : "", item.getPrice(), item.getUnitprice(),
                        viewModel.getProductname(item)), new ArrayList<>()));
            }
        }
        linesAdapter.clear();
        linesAdapter.addAll(lines);

        // appendIfSet puts a newline before each part, and trim at the end drops the leading one,
        // so a total T alone shows as just T.
        StringBuilder info = new StringBuilder();
        appendIfSet(info, viewModel.getTotalFormatted());
        appendIfSet(info, viewModel.getBasketRoundingFormatted());
        LongSparseArray<PaymentView> payments = viewModel.getPaymentsLive().getValue();
        for (int i = 0; payments != null && i < payments.size(); i++) {
            // Amounts print in German format with two decimals, so 12.5 shows as "12,50".
            info.append("\n").append(payments.valueAt(i).getDescription()).append(": ").append(String.format(Locale.GERMANY, "%.2f", payments.valueAt(i).getAmount()));
        }
        Double change = viewModel.getChangeObs().getValue();
        // Change shows only when above zero; null or 0 adds nothing.
        if (change != null && change > 0) {
            info.append("\nRückgeld: ").append(String.format(Locale.GERMANY, "%.2f", change));
        }
        // The TSE line appears only while the badge is shown, and it then says whether the basket
        // is secured.
        if (Boolean.TRUE.equals(viewModel.getShowTSEBadge().getValue())) {
            info.append(Boolean.TRUE.equals(viewModel.getSecuredWithTSE().get()) ? "\nTSE gesichert" : "\nTSE nicht gesichert");
        }
        basketInfo.setText(info.toString().trim());
        visible(R.id.loyaltyCardRow, viewModel.getShowLoyaltyCard().get());
        ((TextView) findViewById(R.id.loyaltyCardRow)).setText("Karte " + viewModel.getLoyaltyCardId().getValue() + ": " + viewModel.getLoyaltyCardAvailableCoins().getValue() + " Coins");
        visible(R.id.btnPaySuitableEC, viewModel.getShowEcSuitableBtn().get());
        findViewById(R.id.btnPaySuitableCash).setEnabled(Boolean.TRUE.equals(viewModel.getIsPaySuitableEnabled().get()));

        // The display gets the items, sum, rounding and the active user's first name, which the
        // holder got from login. updateBasket is called only after all parts are set, and an
        // unknown user gives a null name.
        SignageBasket signageBasket = viewModel.signageBasket;
        signageBasket.updateItems(displayItems);
        signageBasket.updateSum(viewModel.getTotalFormatted());
        signageBasket.updateBasketRounding(viewModel.getBasketRoundingFormatted());
        PersonMobile user = personMobileRepository.getPersonById(CashpointOrderHolder.getInstance().getActiveUserId());
        signageBasket.updateUser(user != null ? user.getFirstname() : null);
        signageBasket.updateBasket();
    }

    private static void appendIfSet(StringBuilder builder, String text) {
        // Null and empty texts are skipped, so no blank lines appear.
        if (text != null && !text.isEmpty()) {
            builder.append("\n").append(text);
        }
    }
}
