/*
 * Backs the checkout basket screen. It holds the active Productorder taken from BasketRepository,
 * publishes its items, payments, change, button states and dialog requests through LiveData and
 * ObservableField members, and turns UI events into payments, voucher changes and loyalty-card
 * changes. A checkout starts in finishBuy, passes the full-discount check and an optional
 * basket-sum warning, and then onFinishBuyBtn chains preparation, rounding, validation and coupon
 * reservation. From there the order either goes to the payment provider UI as a non-cash request
 * or on to onHandlePaymentDone. After the repository saves and fiscalises the order, collectCoins,
 * useCoupons and onSaveOrderSuccess run in that order, and the basket is flushed and reloaded
 * through onRefreshBasket. Each checkout is tracked in SentryProcessRegistry under a process id
 * kept on the order, and failures end in onSaveOrderFailed, which builds the error text for the
 * view.
 */
package com.tormetra.android.pos.viewmodel;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.LongSparseArray;
import android.view.View;

import androidx.core.util.Pair;
import androidx.databinding.ObservableField;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.tormetra.android.common.gui.Dialog;
import com.tormetra.android.common.gui.YesNoDialogListener;
import com.tormetra.android.common.util.DatetimeUtils;
import com.tormetra.android.log.SentryProcessRegistry;
import com.tormetra.android.log.WiLog;
import com.tormetra.android.pos.BuildConfig;
import com.tormetra.android.pos.DataManager;
import com.tormetra.android.pos.LogUtils;
import com.tormetra.android.pos.R;
import com.tormetra.android.pos.WiposPrintUtils;
import com.tormetra.android.pos.dao.SettingsDao;
import com.tormetra.android.pos.fiscalisation.de.TSEServiceConnection;
import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.android.pos.helper.EspressoIdlingResource;
import com.tormetra.android.pos.helper.PaymentHelper;
import com.tormetra.android.pos.helper.ProductorderHelper;
import com.tormetra.android.pos.helper.SignageRequestHeaderProvider;
import com.tormetra.android.pos.helper.VoucherBasketHelper;
import com.tormetra.android.pos.law.CashpointDataByLawManager;
import com.tormetra.android.pos.model.SaveOrderError;
import com.tormetra.android.pos.payment.IPaymentServiceProvider;
import com.tormetra.android.pos.payment.PSPCheckoutParams;
import com.tormetra.android.pos.payment.PSPLoginParams;
import com.tormetra.android.pos.payment.PSPRecoveryParams;
import com.tormetra.android.pos.payment.PSPRefundParams;
import com.tormetra.android.pos.payment.PSPRefundResponse;
import com.tormetra.android.pos.payment.PSPRefundResponseCallback;
import com.tormetra.android.pos.pojo.BasketItem;
import com.tormetra.android.pos.repository.BasketRepository;
import com.tormetra.android.pos.repository.BoothRepository;
import com.tormetra.android.pos.repository.BoothconfigRepository;
import com.tormetra.android.pos.repository.CashbookRepository;
import com.tormetra.android.pos.repository.CouponRepository;
import com.tormetra.android.pos.repository.LicenceRepository;
import com.tormetra.android.pos.repository.LocationStockRepository;
import com.tormetra.android.pos.repository.LoyaltyCardRepository;
import com.tormetra.android.pos.repository.OfferRepository;
import com.tormetra.android.pos.repository.PackingunitRepository;
import com.tormetra.android.pos.repository.PaymentRepository;
import com.tormetra.android.pos.repository.PaymentServiceProviderRepository;
import com.tormetra.android.pos.repository.PreorderRepository;
import com.tormetra.android.pos.repository.PrincipalRepository;
import com.tormetra.android.pos.repository.ProductBaseunitRepository;
import com.tormetra.android.pos.repository.ProductorderRepository;
import com.tormetra.android.pos.repository.ProductviewRepository;
import com.tormetra.android.pos.repository.SelfpickerRepository;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.pos.util.WiposAppUtils;
import com.tormetra.android.pos.util.WiposUtils;
import com.tormetra.android.pos.voucher.ApplyBasketPercentageVoucher;
import com.tormetra.android.pos.voucher.VoucherValidator;
import com.tormetra.android.pos.wicloud.model.coupon.Coupon;
import com.tormetra.android.pos.wicloud.model.coupon.CouponOrigin;
import com.tormetra.android.pos.wicloud.model.coupon.CouponType;
import com.tormetra.android.pos.wicloud.model.coupon.DiscountType;
import com.tormetra.android.pos.wicloud.model.coupon.FailedCoupon;
import com.tormetra.android.pos.wicloud.model.coupon.Redeeming;
import com.tormetra.android.pos.wicloud.model.coupon.ReserveCouponsResult;
import com.tormetra.android.pos.wicloud.model.coupon.SalesUnit;
import com.tormetra.android.pos.wicloud.model.loyaltycard.CustomerCard;
import com.tormetra.android.print.PrintUtils;
import com.tormetra.android.signage.SignageBasket;
import com.tormetra.android.view.BaseClickListener;
import com.tormetra.android.view.OnSingleClickListener;
import com.tormetra.base.pojo.Cashbook;
import com.tormetra.base.pojo.Offer;
import com.tormetra.base.pojo.Packingunit;
import com.tormetra.base.pojo.Paymentserviceprovider;
import com.tormetra.base.pojo.Paymentservicetransaction;
import com.tormetra.base.pojo.Paymenttype;
import com.tormetra.base.pojo.Preorderitem;
import com.tormetra.base.pojo.Product;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.ProductorderPaymenttype;
import com.tormetra.base.pojo.Productorderitem;
import com.tormetra.base.pojo.Productorderloyalty;
import com.tormetra.base.pojo.Productviewgroupitem;
import com.tormetra.base.pojo.Selfpicker;
import com.tormetra.base.pojo.system.Businesscasetype;
import com.tormetra.pos.calc.PosCalculationException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import java9.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import dagger.hilt.android.lifecycle.HiltViewModel;

/**
 * Most UI handlers work on the cached productorder field, which loadProductorder replaces with
 * BasketRepository's current order, and they expect it to be non-null. onFinishBuyBtn,
 * checkFullDiscount and flushOrder read the order straight from the repository instead. Results
 * reach the view only through the observable members below, so the view must observe them to see
 * errors, dialogs and button changes. Checkout steps also run on future threads, which is why
 * LiveData is updated with postValue.
 */
@HiltViewModel
public class BasketViewModel extends AndroidViewModel {

    private static final String LOGTAG = BasketViewModel.class.getName();
    /**
     * Process type name passed to SentryProcessRegistry.start whenever a checkout process id is
     * registered.
     */
    private static final String FINISH_BUY_PROCESS = "checkout_order";

    /**
     * Head of the latest checkout chain built in onFinishBuyBtn; cancelPayment calls cancel on it.
     * It is created already completed and the later stages are separate futures, so the flag in
     * isPaymentCancelled is what onHandlePaymentDone checks before saving.
     */
    private CompletableFuture<Productorder> saveOrderFuture;

    /**
     * View state published to observers. LiveData members are updated with postValue, which may be
     * called from any thread and delivers the value later on the main thread, so getValue right
     * after a post can still return the previous value.
     */
    private final MutableLiveData<Productorder> productorderLive = new MutableLiveData<>();
    private final MutableLiveData<LongSparseArray<PaymentView>> paymentsLive = new MutableLiveData<>();
    private final MutableLiveData<List<Productorderitem>> orderitemsLive = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showFinishBuyBtn = new MutableLiveData<>();
    /**
     * True when the basket's TSE transaction number is present, or when TSE is in use and the
     * basket is empty; false when the transaction future failed. ObservableField members are set
     * directly with set, here also from future callbacks.
     */
    private final ObservableField<Boolean> securedWithTSE = new ObservableField<>();
    private final MutableLiveData<Boolean> finishBuyBtnEnabled = new MutableLiveData<>();
    /**
     * Shown when the booth configuration allows non-cash payment; set on each init.
     */
    private final ObservableField<Boolean> showEcSuitableBtn = new ObservableField<>();
    /**
     * Change to hand back, taken from Productorder.getChange, or 0.00 when there is no order.
     */
    private final MutableLiveData<Double> changeObs = new MutableLiveData<>();
    /**
     * Number of items not cancelled, as text.
     */
    private final MutableLiveData<String> basketItemCountObs = new MutableLiveData<>();
    private final ObservableField<Boolean> isPaySuitableEnabled = new ObservableField<>();
    private final MutableLiveData<Boolean> showingSaveDialog = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showingCancelSaveDialog = new MutableLiveData<>();
    /**
     * Set to false by init and to true by onDiscountBtn.
     */
    private final MutableLiveData<Boolean> showAddDiscountDialog = new MutableLiveData<>();
    /**
     * Posted true by doFinishBuy when the total reaches the configured warning sum; the answer
     * arrives in onBasketSumWarningDialogYes or onBasketSumWarningDialogNo.
     */
    private final MutableLiveData<Boolean> showBasketSumWarningDialog = new MutableLiveData<>();
    /**
     * Carries the full error text and the remove-sale flag built by onSaveOrderFailed.
     */
    private final MutableLiveData<SaveOrderError> onSavedOrderFailed = new MutableLiveData<>();
    /**
     * Requests for the view to log in to the payment provider or to start the card checkout,
     * posted by handleNonCashPayment; both carry the checkout process id in their info map.
     */
    private final MutableLiveData<PSPLoginParams> onPspLogin = new MutableLiveData<>();
    private final MutableLiveData<PSPCheckoutParams> onPspCheckout = new MutableLiveData<>();
    /**
     * Product view item whose id CashpointOrderHolder held as pending, posted once on a refresh
     * with reload.
     */
    private final MutableLiveData<Productviewgroupitem> triggerPendingNewProductviewgroupitem = new MutableLiveData<>();
    /**
     * onRefreshBasket posts -1 here after every refresh.
     */
    private final MutableLiveData<Integer> scrollToItemPos = new MutableLiveData<>();
    /**
     * Order to print, posted by onSaveOrderSuccess for saved orders that are not receipt
     * abortions.
     */
    private final MutableLiveData<Productorder> printSavedOrder = new MutableLiveData<>();
    /**
     * Distinct selfpicker group ids of the items in a just-saved order;
     * getSelfpickerGroupNotCompletedMessage builds the matching question text from such a list.
     */
    private final MutableLiveData<List<Long>> showSelfpickerGroupsDialog = new MutableLiveData<>();
    /**
     * String resource ids of errors to show, posted by showError.
     */
    private final MutableLiveData<Integer> showErrorDialog = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showOrHideNumpad = new MutableLiveData<>();
    private final ObservableField<Boolean> showLoyaltyCard = new ObservableField<>();
    /**
     * Card handed in before init whose card id differs from the basket's active loyalty card,
     * waiting for the user to confirm applying it.
     */
    private final MutableLiveData<CustomerCard> shouldApplyCustomerCardDialog = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showCouponDialog = new MutableLiveData<>();
    /**
     * Loyalty card display: card id (empty string without a card), available coins (null without a
     * card) and a resource id for messages such as the collect-later note.
     */
    private final MutableLiveData<String> loyaltyCardId = new MutableLiveData<>();
    private final MutableLiveData<Integer> loyaltyCardAvailableCoins = new MutableLiveData<>();
    private final MutableLiveData<Integer> loyaltyCardMessageResId = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showVoucherCodeDialog = new MutableLiveData<>();
    /**
     * Pairs of a show flag and the coupon the item selection concerns;
     * onSelectBasketItemForVoucherDialogOk posts (false, null) to close the selection.
     */
    private final MutableLiveData<Pair<Boolean, Coupon>> showVoucherSelectItemDialog = new MutableLiveData<>();
    private final MutableLiveData<Pair<Boolean, Coupon>> showSinglePurposeVoucherSelectItemDialog = new MutableLiveData<>();
    /**
     * Text, visibility and removability of the basket-wide voucher, all set by
     * updateActiveBasketVoucher.
     */
    private final MutableLiveData<String> activeBasketVoucherText = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showActiveBasketVoucher = new MutableLiveData<>();
    private final MutableLiveData<Boolean> activeBasketVoucherRemovable = new MutableLiveData<>();
    /**
     * Coupons whose reservation failed during checkout; when this is posted the chain stops and no
     * order is saved.
     */
    private final MutableLiveData<List<FailedCoupon>> onReserveCouponsFailed = new MutableLiveData<>();
    /**
     * Message texts for the payment recovery dialogs; the methods taking the user's recovery
     * choice are doRecovery, abortRecovery and recoverySuccessConfirmed.
     */
    private final MutableLiveData<String> showRecoveryNeededDialog = new MutableLiveData<>();
    private final MutableLiveData<String> showRecoverySuccessDialog = new MutableLiveData<>();
    /**
     * Action run once the customer's card is ready, so the refund in doRefundRollback starts only
     * then.
     */
    private final MutableLiveData<OnHandleRefundRollbackCallback> showHandleRefundRollbackDialog = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showNoProductFoundDialog = new MutableLiveData<>();
    /**
     * Posted when checkFullDiscount reports cancelled or changed full-discount items; the checkout
     * stops at that point.
     */
    private final MutableLiveData<Boolean> showFullDiscountCanceledDialog = new MutableLiveData<>();
    private final MutableLiveData<Boolean> showFullDiscountChangedDialog = new MutableLiveData<>();
    /**
     * Whether a running card payment may be cancelled; posted from the preference at the start of
     * handleNonCashPayment and turned off by disableCancelPaymentButton.
     */
    private final MutableLiveData<Boolean> isCancelPaymentAllowed = new MutableLiveData<>();

    /**
     * Formats voucher and line discount percentages.
     */
    private final NumberFormat percentageFormatter = WiposAppUtils.getPercentageFormatter();


    /**
     * Customer-facing signage basket; after a saved order it is cleared and given the receipt QR
     * code.
     */
    public final SignageBasket signageBasket;
    @Inject LicenceRepository licenceRepository;

    private VoucherValidator voucherValidator;
    private final OfferRepository offerRepository;
    private final BasketRepository basketRepository;
    /**
     * Cached basket order. loadProductorder replaces it, and addPayment, flushPayments and init
     * reload it; most handlers read it without fetching from the repository again.
     */
    private Productorder productorder;
    private final ProductviewRepository productviewRepository;
    private final PackingunitRepository packingunitRepository;
    private final PaymentRepository paymentRepository;
    private final SelfpickerRepository selfpickerRepository;
    /**
     * Injected currency formatter for line and total texts; displayLCDText builds its own from the
     * current configuration instead.
     */
    private final NumberFormat currencyFormatter;
    private final NumberFormat weightFormatterKG = WiposUtils.getWeightFormatteKG();
    private final BoothconfigRepository boothconfigRepository;
    private final WicashPreferencesRepository preferencesRepository;
    private final PaymentServiceProviderRepository pspRepository;
    private final PrincipalRepository principalRepository;
    private final ProductorderRepository productorderRepository;
    private final CashbookRepository cashbookRepository;
    private final PreorderRepository preorderRepository;
    private final LocationStockRepository locationStockRepository;
    private final BoothRepository boothRepository;
    private final SettingsDao settingsDao;
    private final LoyaltyCardRepository loyaltyCardRepository;
    private final CouponRepository couponRepository;
    /**
     * Start time of the latest doFinishBuy, used by onRefreshBasket to log how long saving took.
     */
    private long start;
    @Inject
    ProductorderHelper productorderHelper;
    @Inject
    VoucherBasketHelper voucherBasketHelper;
    @Inject
    ProductBaseunitRepository productBaseunitRepository;
    @Inject
    PaymentHelper paymentHelper;
    /**
     * Created only when TSE use was configured when this view model was built; otherwise it stays
     * null, and null is what saveOrderAndHandleFiscalisation receives.
     */
    private TSEServiceConnection tseConnection;
    /**
     * Value of the QR code mode setting that puts the order's own QR string on the signage; any
     * other value shows the online receipt QR code.
     */
    private final int SHOW_FISCAL_QRCODE_ON_SIGNAGE = 3;
    /**
     * Cancellation flag for the running checkout: cancelPayment sets it, onFinishBuyBtn clears it
     * at the start, and onHandlePaymentDone checks it once before saving.
     */
    private AtomicBoolean isPaymentCancelled = new AtomicBoolean(false);
    /**
     * Not final: the setters further down swap in a new LiveData, and observers attached to the
     * old instance get no further updates after that.
     */
    private MutableLiveData<Boolean> showFlushBasketBtn = new MutableLiveData<>();
    private MutableLiveData<Boolean> showTSEBadge = new MutableLiveData<>();
    /**
     * Hilt supplies every argument. The constructor only stores dependencies, creates the signage
     * basket and, when TSE is configured, creates the TSE service connection object; no basket
     * state is loaded here, which happens in init.
     */
    @Inject
    public BasketViewModel(Application application,
                           OfferRepository offerRepository,
                           BasketRepository basketRepository,
                           ProductviewRepository productviewRepository,
                           PackingunitRepository packingunitRepository,
                           PaymentRepository paymentRepository,
                           SelfpickerRepository selfpickerRepository,
                           NumberFormat currencyFormatter,
                           BoothconfigRepository boothconfigRepository,
                           WicashPreferencesRepository preferencesRepository,
                           PaymentServiceProviderRepository pspRepository,
                           PrincipalRepository principalRepository,
                           ProductorderRepository productorderRepository,
                           CashbookRepository cashbookRepository,
                           PreorderRepository preorderRepository,
                           LocationStockRepository locationStockRepository,
                           BoothRepository boothRepository,
                           SettingsDao settingsDao,
                           LoyaltyCardRepository loyaltyCardRepository,
                           CouponRepository couponRepository,
                           VoucherValidator voucherValidator,
                           DataManager dataManager) {
        super(application);
        this.offerRepository = offerRepository;
        this.basketRepository = basketRepository;
        this.productviewRepository = productviewRepository;
        this.packingunitRepository = packingunitRepository;
        this.paymentRepository = paymentRepository;
        this.selfpickerRepository = selfpickerRepository;
        this.currencyFormatter = currencyFormatter;
        this.boothconfigRepository = boothconfigRepository;
        this.preferencesRepository = preferencesRepository;
        this.pspRepository = pspRepository;
        this.principalRepository = principalRepository;
        this.signageBasket = new SignageBasket(application, new SignageRequestHeaderProvider());
        // Checked once here. A later change of the TSE setting does not create or drop the
        // connection for this instance, although updateTSEBadge reads the setting each time.
        if(preferencesRepository.isTSEUsed()) {
            this.tseConnection =
                    new TSEServiceConnection(application);

        }
        this.productorderRepository = productorderRepository;
        this.cashbookRepository = cashbookRepository;
        this.preorderRepository = preorderRepository;
        this.locationStockRepository = locationStockRepository;
        this.boothRepository = boothRepository;
        this.settingsDao = settingsDao;
        this.loyaltyCardRepository = loyaltyCardRepository;
        this.couponRepository = couponRepository;
        this.voucherValidator = voucherValidator;
        this.dataManager = dataManager;
    }

    /**
     * Rebuilds the view state from the repository. The cached order is loaded before anything that
     * reads it, items, loyalty and voucher views are only refreshed for a non-null order, and the
     * change and button state come last because they read the freshly loaded order. Any exception
     * is logged and rethrown to the caller.
     */
    public void init(Context context) {
        try {
            handleSuitableCashButtons();

            hideSaveDialog();
            hideCancelBasketSaveDialog();
            showAddDiscountDialog.postValue(false);
            loadProductorder();
            if (productorder != null) {
                loadOrderitems();
                updateLoyaltyCard();
                updateActiveBasketVoucher();
            }
            updateChangeAndFinishBuyBtnVisibility();

            // When a coupon and a card were both handed in before init, the coupon is applied
            // before the card prompt is posted. Each pending value is set to null after use, so a
            // later init does not apply it a second time.
            if (initCoupon != null && initCustomerCard != null) {
                if (basketRepository.getActiveProductorderloyalty() == null) {
                    updateLoyaltyCard();  // Try to load first
                }
                onHandleVoucher(initCoupon, context);
                initCoupon = null;
                onHandleCustomerCard(initCustomerCard);
                initCustomerCard = null;
            } else if (initCustomerCard != null) {
                onHandleCustomerCard(initCustomerCard);
                initCustomerCard = null;
            } else if (initCoupon != null) {
                if (basketRepository.getActiveProductorderloyalty() == null) {
                    updateLoyaltyCard();  // Try to load first
                }
                onHandleVoucher(initCoupon, context);
                initCoupon = null;
            }

        } catch (Exception ex) {
            WiLog.e(ex);
            throw ex;
        }
    }

    /**
     * Card and coupon handed in through the setters before init. init consumes and clears them,
     * and onRefreshBasket with reload drops the coupon before calling init.
     */
    private CustomerCard initCustomerCard;
    private Coupon initCoupon;

    public void setInitCustomerCard(CustomerCard customerCard) {
        this.initCustomerCard = customerCard;
    }

    public void setInitCoupon(Coupon coupon) {
        this.initCoupon = coupon;
    }

    /**
     * Posts the confirmation dialog only for a card with an id whose card id differs from the
     * active loyalty card, or when there is no active loyalty. Example: active card id A and
     * handed-in card id A post nothing; card id B posts the dialog.
     */
    private void onHandleCustomerCard(CustomerCard customerCard) {
        if (customerCard != null && customerCard.getId() != null) {
            Productorderloyalty activeProductorderloyalty = basketRepository.getActiveProductorderloyalty();
            if (activeProductorderloyalty == null || !activeProductorderloyalty.getCardid().equals(customerCard.getCardId())) {
                shouldApplyCustomerCardDialog.postValue(customerCard);
            }
        }
    }

    /**
     * Cash buttons are always enabled here; the EC button depends on the booth configuration.
     */
    private void handleSuitableCashButtons() {
        isPaySuitableEnabled.set(true);
        showEcSuitableBtn.set(boothconfigRepository.isNonCashPaymenAllowed());
    }

    private void loadOrderitems() {
        orderitemsLive.postValue(productorder.getOrderItems());
    }
    /**
     * Replaces the cached order with the repository's current one and republishes it. The payment
     * map is rebuilt only for a non-null order, so with no order paymentsLive keeps its last
     * value.
     */
    private void loadProductorder() {
        productorder = basketRepository.getProductorder();
        productorderLive.postValue(productorder);
        if (productorder != null) {
            loadPayment();
        }
    }

    /**
     * The item count is only posted for a non-null order, so the text keeps its last value
     * otherwise. The flush button needs the setting not to hide it and a non-empty order.
     */
    public void updateItemCounter() {
        if (productorder != null) {
            basketItemCountObs.postValue(String.valueOf(productorder.getNotCanceledItemCount()));
        }
        updateTSEBadge();
        showFlushBasketBtn.postValue(!settingsDao.hideFlushBasketBtn() && productorder != null && !productorder.isEmpty());
    }

    /**
     * For a non-empty basket with TSE in use, the badge is shown once the order's transaction
     * future settles: secured only when a TSE transaction number was stored, and false if the
     * future failed. Otherwise the badge is hidden, and with TSE in use the empty basket counts as
     * secured.
     */
    private void updateTSEBadge() {
        boolean tseUsed = preferencesRepository.isTSEUsed();
        if (tseUsed && productorder!=null && !productorder.isEmpty()) {
            productorder.getTransactionFuture().thenApply(iTSETransaction -> {
                showTSEBadge.postValue(true);
                securedWithTSE.set(productorder.getTsetransactionnumber()!= null);
                return null;
            }).exceptionally((throwable)-> {
                showTSEBadge.postValue(true);
                securedWithTSE.set(false);
                return null;
            });
        } else {
            if (tseUsed) {
                securedWithTSE.set(true);
            }
            showTSEBadge.postValue(false);
        }
    }

    public MutableLiveData<String> getBasketItemCountObs() {
        return basketItemCountObs;
    }

    /**
     * Needs a non-null cached order.
     */
    public void updateOrderitems() {
        orderitemsLive.postValue(productorder.getOrderItems());
    }

    private void loadPayment() {
        paymentsLive.postValue(createPaymentMap());
    }

    public MutableLiveData<Boolean> getShowBasketSumWarningDialog() {
        return showBasketSumWarningDialog;
    }

    /**
     * Merges the order's payments into one entry per payment type id, summing the given amounts,
     * with the description of that payment type. Example: cash 5.00, cash 10.00 and card 20.00
     * give two entries, cash 15.00 and card 20.00. append with a key that is not larger than every
     * present key falls back to put, so re-adding the existing entry keeps a single entry.
     */
    private LongSparseArray<PaymentView> createPaymentMap() {
        LongSparseArray<PaymentView> payments = new LongSparseArray<>();
        for(ProductorderPaymenttype payment : productorder.getProductorderpayments()) {
            PaymentView paymentView = payments.get(payment.getPaymenttype_id());
            Paymenttype paymenttype = paymentRepository.getPaymenttypeById(payment.getPaymenttype_id());
            if(paymentView == null) {
                payments.append(payment.getPaymenttype_id(), new PaymentView(paymenttype.getDescription(), payment.getGiven()));
            } else {
                paymentView.setAmount(paymentView.getAmount() + payment.getGiven());
                payments.append(payment.getPaymenttype_id(), paymentView);
            }
        }
        return payments;
    }

    public LiveData<Productorder> getProductorderLive() {
        return productorderLive;
    }

    public Productorder getProductorder() {
        return productorder;
    }

    public MutableLiveData<Integer> getScrollToItemPos() {
        return scrollToItemPos;
    }

    /**
     * Adds the amount as an unconfirmed cash payment.
     */
    public View.OnClickListener onDirectPayBtnClicked(final Double amount) {
        // Passes isConfirmed false. If the order already has payments of another type, the
        // override dialog asks first and then records the amount as confirmed.
        return new BaseClickListener() {
            @Override
            public void onHandleClick(View v) {
                handlePaymentWithConfirmation(v.getContext(), Paymenttype.CASH, amount, false);
            }
        };
    }

    /**
     * Takes the same amount off cash as a negative payment, without the empty-basket
     * check or the override dialog. Returning true consumes the long click.
     */
    public boolean onDirectPayBtnLongClick(final Double amount) {
        paymentHelper
                .handlePayment(productorder, Paymenttype.CASH, -amount, false);
        // Refreshes the payment list, change and button states the same way the click path does.
        loadPayment();
        updateChangeAndFinishBuyBtnVisibility();
        return true;
    }

    /**
     * Process id carried from finishBuy through the full-discount check and the basket-sum
     * warning. It is cleared when checkFullDiscount stops the checkout, when doFinishBuy goes on
     * without a warning, and by both warning answers.
     */
    private String pendingFinishBuyProcessId;

    /**
     * Order matters: change first, then the finish button state, then item counter, TSE badge and
     * flush button.
     */
    private void updateChangeAndFinishBuyBtnVisibility() {
        updateChange();
        updateFinishBuyBtnState();
        updateItemCounter();
    }

    public void updateChange() {
        if (getProductorder() != null) {
            changeObs.postValue(getProductorder().getChange());
        } else {
            changeObs.postValue(0.00);
        }
    }

    /**
     * Ends the pending checkout process as finished with a warning note, closes the save and
     * cancel dialogs and turns the finish button back on, which doFinishBuy had turned off.
     */
    public void onBasketSumWarningDialogNo() {
        if (pendingFinishBuyProcessId != null) {
            SentryProcessRegistry.warn(pendingFinishBuyProcessId, "user declined basket sum warning");
            SentryProcessRegistry.finishOk(pendingFinishBuyProcessId);
            pendingFinishBuyProcessId = null;
        }
        hideSaveDialog();
        hideCancelBasketSaveDialog();
        setFinishBuyBtnEnabledValue(true);
    }

    /**
     * The flag is set before anything else so the check in onHandlePaymentDone sees it; a checkout
     * already past that check is not stopped by it. The warning is logged under the cached order's
     * checkout id.
     */
    public void cancelPayment() {
        isPaymentCancelled.set(true);
        Productorder productorder = getProductorder();
        if (productorder != null && productorder.getCheckoutProcessId() != null) {
            SentryProcessRegistry.warn(productorder.getCheckoutProcessId(), "payment cancellation requested by user");
        }
        if(saveOrderFuture != null) {
            saveOrderFuture.cancel(true);
        }
    }

    /**
     * Thrown inside the checkout chain, the exception reaches its exceptionally stage wrapped in a
     * CompletionException, which is why that stage also inspects the cause. Called outside a
     * chain, as through flushOrder or recoverySuccessConfirmed, it propagates to the caller.
     */
    private void checkPaymentCancellation() {
        if (isPaymentCancelled.get()) {
            throw new CancellationException("Zahlung abgebrochen");
        }
    }

    /**
     * Returns the order's checkout process id, creating a random one when it has none and storing
     * it on the order. A known id is registered again when the registry returns no entry for it.
     * Example: flushOrder on a basket that never started checkout gets a new id at the first call,
     * and the later calls in the save chain reuse it. With a null order a new id is created on
     * every call.
     */
    private String ensureFinishBuyProcessId(Productorder productorder, String reason) {
        String processId = productorder != null ? productorder.getCheckoutProcessId() : null;
        if (processId == null) {
            processId = UUID.randomUUID().toString();
            if (productorder != null) {
                productorder.setCheckoutProcessId(processId);
            }
            startFinishBuyProcess(processId);
            SentryProcessRegistry.info(processId, "process id created: %s", reason);
            return processId;
        }
        if (SentryProcessRegistry.get(processId) == null) {
            startFinishBuyProcess(processId);
            SentryProcessRegistry.info(processId, "process registry restored: %s", reason);
        }
        return processId;
    }

    /**
     * Registers the id under the checkout process type and then tags it with device details.
     */
    private void startFinishBuyProcess(String processId) {
        SentryProcessRegistry.start(processId, FINISH_BUY_PROCESS);
        tagFinishBuyProcess(processId);
    }

    /**
     * Tags identify the customer, device id and cash desk serial from the preferences.
     */
    private void tagFinishBuyProcess(String processId) {
        SentryProcessRegistry.tag(processId, "customer", preferencesRepository.getCustomer());
        SentryProcessRegistry.tag(processId, "uuid", preferencesRepository.getDeviceUID());
        SentryProcessRegistry.tag(processId, "cashdeskserial", preferencesRepository.getCashdeskSerialnumber());
    }

    /**
     * Starts the asynchronous save of the repository's current order. checkoutProcessId may be
     * null, in which case an id is created here, and an id unknown to the registry is registered
     * again. The method returns right after building the chain; results and errors reach the view
     * only through LiveData.
     */
    public void onFinishBuyBtn(final boolean reserveCoupons, final Context context, final String checkoutProcessId) {
        String processId = checkoutProcessId;
        if (processId == null) {
            processId = UUID.randomUUID().toString();
            startFinishBuyProcess(processId);
            SentryProcessRegistry.info(processId, "process id created for direct finish buy call");
        } else if (SentryProcessRegistry.get(processId) == null) {
            startFinishBuyProcess(processId);
            SentryProcessRegistry.info(processId, "process registry created for existing checkout process id");
        } else {
            tagFinishBuyProcess(processId);
        }
        WiLog.i(LOGTAG, "onFinishBuyBtn:" + LogUtils.getCurrentThreadName());
        final String finalProcessId = processId;
        SentryProcessRegistry.info(finalProcessId, "finish buy pipeline started reserveCoupons=%s", reserveCoupons);
        // Cleared per checkout, so a cancellation left over from an earlier attempt does not stop
        // this one.
        isPaymentCancelled.set(false);
        // Read from the repository, not the cached field. Storing the id on the order lets later
        // stages and ensureFinishBuyProcessId find the same process.
        Productorder productorder = basketRepository.getProductorder();
        productorder.setCheckoutProcessId(finalProcessId);
        SentryProcessRegistry.tag(finalProcessId, "payment_type", productorder.isNonCashPayment() ? "non_cash" : "cash");
        SentryProcessRegistry.tag(finalProcessId, "item_count", String.valueOf(productorder.getOrderItems() != null ? productorder.getOrderItems().size() : 0));
        SentryProcessRegistry.info(finalProcessId, "active productorder attached total=%s payments=%s", productorder.getTotal(), productorder.getProductorderpayments().size());

        // The chain starts from an already completed future. thenApplyAsync moves preparation and
        // validation off the calling thread onto the default async executor, and an exception
        // there skips every later stage up to exceptionally.
        saveOrderFuture = CompletableFuture.completedFuture(productorder);
        saveOrderFuture
                .thenApplyAsync(prod -> {
                    WiLog.w("SaveOrder", "saveOrderFuture.validateOrder processId=" + finalProcessId);
                    SentryProcessRegistry.info(finalProcessId, "prepare and validate productorder");
                    productorderRepository.prepareProductorderToSave(prod);
                    // The rounding line is added before validation, so the validated order
                    // includes it; removeRoundingItem takes it out again after a failed save.
                    handleBasketRounding(prod, context);
                    productorderRepository.validate(prod);
                    SentryProcessRegistry.info(finalProcessId, "productorder validation completed");
                    return prod;
                })
                .thenCompose(prod -> {
                    SentryProcessRegistry.info(finalProcessId, "reserve coupons started reserveCoupons=%s", reserveCoupons);
                    WiLog.w("SaveOrder", "saveOrderFuture.reserveCoupons");
                    // Without reservation an empty result is passed on, which the next stage
                    // treats like a successful reservation.
                    return reserveCoupons ? couponRepository.reserveCoupons(prod) : CompletableFuture.completedFuture(new ReserveCouponsResult());
                })
                .thenApply((result) -> {
                    WiLog.i(LOGTAG, "reserveCouponsResult:" + LogUtils.getCurrentThreadName());
                    WiLog.w("SaveOrder", "saveOrderFuture.reserveCouponsResult");
                    if (result != null && result.getFailed() != null && !result.getFailed().isEmpty()) {
                        SentryProcessRegistry.warn(finalProcessId, "coupon reservation failed failedCount=%s", result.getFailed().size());
                        RuntimeException ex = new IllegalStateException("coupon reservation failed");
                        SentryProcessRegistry.finishError(finalProcessId, ex);
                        this.onReserveCouponsFailed.postValue(result.getFailed());
                        return null;
                    } else if (result != null) {
                        if (productorder != null && productorder.isNonCashPayment()) {
                            SentryProcessRegistry.info(finalProcessId, "coupon reservation completed; handing over to non-cash payment");
                            handleNonCashPayment(productorder);
                            return null;
                        } else {
                            SentryProcessRegistry.info(finalProcessId, "coupon reservation completed; continuing with order save");
                            return productorder;
                        }
                    } else {
                        SentryProcessRegistry.warn(finalProcessId, "coupon reservation returned no result");
                        SentryProcessRegistry.finishError(finalProcessId, new IllegalStateException("coupon reservation returned no result"));
                    }
                    return null;
                })
                .thenApply(prod -> {
                    // A null value from the previous stage means the chain already ended or handed
                    // over, so nothing is saved.
                    WiLog.i(LOGTAG, "BasketViewModel.onHandlePaymentDone:" + LogUtils.getCurrentThreadName());
                    if (prod != null) {
                        SentryProcessRegistry.info(finalProcessId, "payment completed; saving order and fiscalisation");
                        onHandlePaymentDone(prod, context);
                    }
                    return null;
                })
                .exceptionally(ex -> {
                    // A cancellation closes the process as OK, any other error closes it as
                    // failed; both show the save error without removing the sale.
                    if (ex instanceof CancellationException || ex.getCause() instanceof CancellationException) {
                        SentryProcessRegistry.warn(finalProcessId, "finish buy cancelled");
                        SentryProcessRegistry.finishOk(finalProcessId);
                        WiLog.i("SaveOrder", "Kauf wurde vom User abgebrochen.");
                    } else {
                        SentryProcessRegistry.finishError(finalProcessId, ex);
                        WiLog.e(ex, true);
                    }
                    onSaveOrderFailed(ex.getMessage(), false);
                    return null;
                });
    }

    /**
     * Numpad amount and packingunit kept while the voucher code dialog is open;
     * getCouponByVouchercode uses the amount, and onHandleVoucherDone clears both.
     */
    private Long packingunitIdCache;
    private Double inputValueCache;
    /**
     * Finds the first rounding line in the cached order and asks DataManager to remove it by
     * index; without one nothing happens. onSaveOrderFailed schedules this after each failed save.
     */
    public void removeRoundingItem() {
        List<Productorderitem> orderitemList = productorder.getOrderitemList();
        int index = -1;
        for(int i = 0; i < orderitemList.size(); i++) {
            if(orderitemList.get(i).isRoundingItem()) {
                index = i;
                break;
            }

        }
        if(index >= 0) {
            dataManager.removeRoundingItem(index);
        }

    }
    /**
     * Set in the constructor although declared here; it adds and removes basket lines for the
     * rounding, voucher and delete paths.
     */
    private DataManager dataManager;
    /**
     * Adds a rounding line when the order has a non-zero rounding amount. The line uses the
     * product view item of the packingunit configured for rounding and carries the negated amount,
     * e.g. a rounding amount of 0.02 gives a line of -0.02. Nothing is added if the item or its
     * packingunit cannot be found.
     */
    private void handleBasketRounding(final Productorder productorder, Context context) {
        Double roundingAmount = productorder.getRoundingAmount();
        if (roundingAmount != null && roundingAmount != 0.0) {
            Productviewgroupitem productviewgroupitem = productviewRepository.getProductviewgroupitemByPackingunitId(settingsDao.getRoundingItemPackingUnitId(), false);
            Packingunit packingunit = productviewgroupitem == null ? null : packingunitRepository.getPackingunitById(productviewgroupitem.getPackingunit_id());
            if (packingunit != null) {
                productviewgroupitem.setPackingunit(packingunit);
                dataManager.addRoundingItemToBasket(productviewgroupitem, -roundingAmount, context);
            }
        }
    }

    public MutableLiveData<List<FailedCoupon>> getOnReserveCouponsFailed() {
        return onReserveCouponsFailed;
    }

    public MutableLiveData<SaveOrderError> getOnSavedOrderFailed() {
        return onSavedOrderFailed;
    }
    public MutableLiveData<PSPLoginParams> getOnPspLogin() {
        return onPspLogin;
    }

    public MutableLiveData<PSPCheckoutParams> getOnPspCheckout() {
        return onPspCheckout;
    }

    /**
     * Builds the save error for the view from the message, card payment details, checkout id and a
     * closing instruction, and posts it together with removeFailedSale. It reads the cached order,
     * so one must exist. A null message becomes empty. In tests it also releases the idling
     * resource taken when the save began.
     */
    public void onSaveOrderFailed(String errMsg, boolean removeFailedSale) {
        if(BuildConfig.IS_TESTING.get()) {
            EspressoIdlingResource.decrementIfNotIdle();
        }
        if(errMsg == null) {
            errMsg = "";
        }
        StringBuilder errMsgBuilder = new StringBuilder(errMsg);
        // Card details are added only for a non-cash order with payments, using the first
        // payment's transaction code and refund status.
        if(getProductorder().hasPayments() && getProductorder().isNonCashPayment()) {
            ProductorderPaymenttype paymenttype = getProductorder().getProductorderpayments().get(0);
            errMsgBuilder.append("\n \n");
            if(paymenttype != null && paymenttype.getPaymenttransactioncode() != null) {
                errMsgBuilder.append("Für diesen Verkauf wurde eine EC-Kartenzahlung erfasst (Transaktions-ID:");
                errMsgBuilder.append(paymenttype.getPaymenttransactioncode());
                errMsgBuilder.append(")\n \n");
                errMsgBuilder.append("Die Erstattung dieser Transaktion war ");
                // A missing refund status, or one matched by prefix against the ERROR and FAILED
                // codes, is shown as a failed refund. Any other status is shown as a successful
                // refund. doRefundRollback sets ERROR when the provider reports an error with a
                // response.
                if(paymenttype.getRefundstatus() == null || paymenttype.getRefundstatus().startsWith(IPaymentServiceProvider.PSPRefundResponseCodes.ERROR.toString())
                        || paymenttype.getRefundstatus().startsWith(IPaymentServiceProvider.PSPRefundResponseCodes.FAILED.toString())) {
                    errMsgBuilder.append("fehlerhaft. (Status:");
                    errMsgBuilder.append(paymenttype.getRefundstatus());
                    errMsgBuilder.append(".\n");
                    errMsgBuilder.append("Bitte notieren Sie sich die angezeigte Transaktions-ID und teilen Sie diese Ihrem Betrieb mit, damit dieser die Erstattung veranlassen kann.");

                } else {
                    errMsgBuilder.append("erfolgreich.");
                    errMsgBuilder.append(paymenttype.getRefundstatus());
                }


            }
        }
        // The checkout id is appended so the error can be matched to its process log.
        if (getProductorder().getCheckoutProcessId() != null) {
            errMsgBuilder.append("\ncheckoutProcessId: " + getProductorder().getCheckoutProcessId());
        }
        if(removeFailedSale) {
            errMsgBuilder.append("\n \nDer fehlerhafte Verkauf wird nun aus dem Warenkorb entfernt. Bitte geben Sie den " +
                    "Verkauf anschließend erneut ein, um ihn zu speichern.");
        } else {
            errMsgBuilder.append("\n \nBitte probieren Sie erneut den Verkauf zu speichern");
        }
        WiLog.w(LOGTAG,errMsgBuilder.toString());
        SaveOrderError saveOrderError = new SaveOrderError(String.format(getApplication().getResources().getString(R.string.updateOrderFailed),errMsgBuilder), removeFailedSale);
        this.onSavedOrderFailed.postValue(saveOrderError);
        // Runs 100 ms later on the main thread, whatever thread this method was called on, and
        // removes the rounding line added for the failed attempt.
        new Handler(Looper.getMainLooper()).postDelayed(this::removeRoundingItem, 100);
    }

    public MutableLiveData<List<Long>> getShowSelfpickerGroupsDialog() {
        return showSelfpickerGroupsDialog;
    }

    public IPaymentServiceProvider getCurrentPaymentserviceproviderImpl() {
        return this.pspRepository.getCurrentPaymentserviceproviderImpl();
    }

    /**
     * Starts the card part of a checkout. It only posts a login or checkout request for the view;
     * no order is saved here. The cancel-payment button visibility comes from the preference.
     */
    public void handleNonCashPayment(Productorder productorder) {
        WiLog.i(LOGTAG, "handleNonCashPayment:" + LogUtils.getCurrentThreadName());
        final String processId = ensureFinishBuyProcessId(productorder, "non-cash payment handling");
        SentryProcessRegistry.info(processId, "non-cash payment handling started");
        isCancelPaymentAllowed.postValue(preferencesRepository.isShowCancelPaymentButtonActive());
        Paymentserviceprovider currentPaymentserviceprovider = this.pspRepository.getCurrentPaymentserviceprovider();
        if (currentPaymentserviceprovider != null) {
            IPaymentServiceProvider psp = pspRepository.getCurrentPaymentserviceproviderImpl();
            SentryProcessRegistry.tag(processId, "psp", psp != null ? psp.getServiceProviderTag() : "null");
            // In practice mode only the provider tagged "default" may be used; any other ends the
            // process as failed and shows the error.
            if(preferencesRepository.isPractisemode() && !psp.getServiceProviderTag().equals("default")) {
                RuntimeException ex = new IllegalStateException("payment service provider unavailable in practice mode");
                SentryProcessRegistry.finishError(processId, ex);
                onSaveOrderFailed("Aktuelle eingestellter Zahlungsdienstleister im Übungsmodus nicht verfügbar", false);
                return;
            }
            // When the provider is not logged in, a login request is posted for the provider's
            // principal, with the checkout id in its info map.
            if(!psp.isLoggedin()) {
                WiLog.i(LOGTAG, "handleNonCashPayment.psp.isloggedin=false");
                SentryProcessRegistry.info(processId, "psp login required");
                HashMap loginInfos = new HashMap<>();
                loginInfos.put("checkout_process_id", productorder.getCheckoutProcessId());
                this.onPspLogin.postValue(new PSPLoginParams(null, currentPaymentserviceprovider.getPrincipal_id(), true, loginInfos));
            } else {
                WiLog.i(LOGTAG, "handleNonCashPayment.psp.isloggedin=true");
                SentryProcessRegistry.info(processId, "starting psp checkout");
                String boothName = this.boothRepository.getBoothName();
                String cashdeskNumber = String.valueOf(this.preferencesRepository.getCashdesknumber());
                // The checkout uses the order's first payment and a description with cash desk
                // number and booth name; the same two values and the checkout id also go into the
                // info map.
                PSPCheckoutParams checkoutParams = new PSPCheckoutParams(null, currentPaymentserviceprovider, productorder.getProductorderpayments().get(0), null, "Verkauf K-Nr.: " + cashdeskNumber + " am Standort: " + boothName);
                checkoutParams.addInfo("Standname", boothName);
                checkoutParams.addInfo("Kassennummer", cashdeskNumber);
                checkoutParams.addInfo("checkout_process_id", productorder.getCheckoutProcessId());
                this.onPspCheckout.postValue(checkoutParams);
            }
        } else {
            // Without a configured provider the process is closed as failed and the save error shown.
            RuntimeException ex = new IllegalStateException("no current payment service provider configured");
            SentryProcessRegistry.finishError(processId, ex);
            onSaveOrderFailed("Kein Zahlungsdienstleister eingestellt", false);
        }
    }

    public void disableCancelPaymentButton() {
        this.isCancelPaymentAllowed.postValue(false);
    }

    /**
     * Saves the order and runs fiscalisation, then continues with loyalty coins, coupon redemption
     * and onSaveOrderSuccess. A set cancellation flag throws here before anything is saved. In
     * tests the idling resource is taken only if idle, and onSaveOrderFailed or onSaveOrderSuccess
     * releases it.
     */
    public void onHandlePaymentDone(Productorder productorder, Context context) {
        WiLog.i(LOGTAG, "onHandlePaymentDone:" + LogUtils.getCurrentThreadName());
        final String processId = ensureFinishBuyProcessId(productorder, "payment done callback");
        SentryProcessRegistry.info(processId, "payment done callback received");
        if(BuildConfig.IS_TESTING.get()) {
            EspressoIdlingResource.incrementIfIdle();
        }
        WiLog.i(LOGTAG, "onHandlePaymentDone:afterIdlingResource:" + LogUtils.getCurrentThreadName());
        checkPaymentCancellation();
        SentryProcessRegistry.info(processId, "saving order and handling fiscalisation");
        productorderRepository.saveOrderAndHandleFiscalisation(productorder, tseConnection)
             .exceptionally(ex -> {
                 SentryProcessRegistry.error(processId, "save order or fiscalisation failed: %s", ex.getMessage());
                 WiLog.e(LOGTAG,"saveOrderFailed", ex, true);
                 if (productorder.isNonCashPayment()) {
                     handleRefundRollback(productorder, () -> {
                         SentryProcessRegistry.finishError(processId, ex);
                         onSaveOrderFailed(ex.getMessage(), true);
                     });
                 } else {
                     SentryProcessRegistry.finishError(processId, ex);
                     onSaveOrderFailed(ex.getMessage(), true);
                 }
                 return null;
             }).thenApplyAsync(prod -> {
                if (prod != null) {
                    SentryProcessRegistry.info(processId, "order saved and fiscalisation completed receiptnumber=%s", prod.getReceiptnumber());
                    collectCoins(prod, context);
                }
                return prod;
            }).exceptionally(ex -> {
                SentryProcessRegistry.error(processId, "post-save processing failed: %s", ex.getMessage());
                WiLog.e(ex);
                return null;
            });
    }

    /**
     * Refunds the card payment when paymentHelper says the failed save needs it, then runs the
     * callback. Providers that need the card get a dialog request whose action starts the refund;
     * others refund at once. Without a current provider, or when no refund is needed, the callback
     * runs straight away.
     */
    private void handleRefundRollback(Productorder productorder, OnHandleRefundRollbackDoneCallback callback) {
        String processId = ensureFinishBuyProcessId(productorder, "refund rollback");
        if(paymentHelper.needRefundOnSaveError(productorder)) {
            SentryProcessRegistry.warn(processId, "refund rollback required after save error");
            ProductorderPaymenttype productorderPaymenttype = productorder.getProductorderpayments().get(0);
            Paymentserviceprovider currentPaymentserviceprovider = pspRepository.getCurrentPaymentserviceprovider();
            IPaymentServiceProvider currentPaymentserviceproviderImpl = pspRepository.getCurrentPaymentserviceproviderImpl();
            if (currentPaymentserviceprovider != null && currentPaymentserviceproviderImpl != null) {
                if (currentPaymentserviceproviderImpl.needsCardForRefund()) {
                    showHandleRefundRollbackDialog.postValue(() -> {
                        doRefundRollback(currentPaymentserviceprovider, currentPaymentserviceproviderImpl, productorderPaymenttype, callback, productorder.getCheckoutProcessId());
                    });
                } else {
                    doRefundRollback(currentPaymentserviceprovider, currentPaymentserviceproviderImpl, productorderPaymenttype, callback, productorder.getCheckoutProcessId());
                }
            } else {
                callback.onRefundRollbackDone();
            }
        } else {
            SentryProcessRegistry.info(processId, "refund rollback not required after save error");
            callback.onRefundRollbackDone();
        }

    }

    /**
     * Asks the provider to refund the payment, passing the configured action for a failed refund
     * and the checkout id. Both outcomes store a status on the payment before running the
     * callback, and onSaveOrderFailed reports that status. With a null response neither branch
     * changes the stored status.
     */
    private void doRefundRollback(Paymentserviceprovider paymentserviceprovider, IPaymentServiceProvider paymentServiceProvider, ProductorderPaymenttype productorderPaymenttypeToRollback, OnHandleRefundRollbackDoneCallback callback, String checkoutProcessId) {
        long actionOnRefundNonCashPaymentFailed = settingsDao.actionOnRefundNonCashPaymentFailed();
        SentryProcessRegistry.info(checkoutProcessId, "refund rollback started");
        paymentServiceProvider.refundPayment(new PSPRefundParams(getApplication().getApplicationContext(), paymentserviceprovider.getPrincipal_id(),
                        paymentserviceprovider, productorderPaymenttypeToRollback, actionOnRefundNonCashPaymentFailed, null, true, checkoutProcessId),
                    new PSPRefundResponseCallback() {
                        @Override
                        public void onSuccess(PSPRefundResponse response) {
                            SentryProcessRegistry.info(checkoutProcessId, "refund rollback finished successfully status=%s", response != null ? response.getRefundStatus() : null);
                            if(response != null) {
                                productorderPaymenttypeToRollback.setRefundstatus(response.getRefundStatus());
                            }
                            callback.onRefundRollbackDone();
                        }

                        @Override
                        public void onError(PSPRefundResponse response) {
                            SentryProcessRegistry.error(checkoutProcessId, "refund rollback failed status=%s", response != null ? response.getRefundStatus() : null);
                            if(response != null) {
                                productorderPaymenttypeToRollback.setRefundstatus(IPaymentServiceProvider.PSPRefundResponseCodes.ERROR.toString());
                            }
                            callback.onRefundRollbackDone();
                        }
                    }
            );
    }

    public MutableLiveData<OnHandleRefundRollbackCallback> getShowHandleRefundRollbackDialog() {
        return showHandleRefundRollbackDialog;
    }

    /**
     * Handles loyalty coins for a saved order, and each branch continues with onCollectCoinsDone.
     * A card on a normal sale collects coins: success marks the loyalty COLLECT_DONE, failure
     * marks it COLLECT_NEEDED with the error and posts the collect-later message, and both save
     * the loyalty. Without a card, coins are calculated and the resulting loyalty is saved as
     * MISSED. A card on a receipt abortion goes straight on.
     */
    private void collectCoins(Productorder productorder, Context context) {
        String processId = ensureFinishBuyProcessId(productorder, "collect coins");
        Productorderloyalty productorderloyalty = productorder != null ? productorder.getProductorderloyalty() : null;
        if (productorderloyalty != null && !productorder.isReceiptAbortion()) {
            SentryProcessRegistry.info(processId, "loyalty coin collection started");
            loyaltyCardRepository.collectCoins(productorder).thenApply((prod) -> {
                SentryProcessRegistry.info(processId, "loyalty coin collection completed");
                productorderloyalty.setState(Productorderloyalty.State.COLLECT_DONE.getId());
                saveLoyalty(prod);
                onCollectCoinsDone(prod, context);
                return null;
            }).exceptionally((ex) -> {
                SentryProcessRegistry.warn(processId, "loyalty coin collection deferred: %s", ex.getMessage());
                productorderloyalty.setState(Productorderloyalty.State.COLLECT_NEEDED.getId());
                productorderloyalty.setLasterror(loyaltyCardRepository.getErrorMessage(ex));
                saveLoyalty(productorder);
                onCollectCoinsDone(productorder, context);
                loyaltyCardMessageResId.postValue(R.string.loyaltycard_msg_collect_later);
                return null;
            });
        } else if (productorder != null && productorderloyalty == null) {
            SentryProcessRegistry.info(processId, "loyalty missed coin calculation started");
            loyaltyCardRepository.coinCalculation(productorder).thenApply((prod) -> {
                SentryProcessRegistry.info(processId, "loyalty missed coin calculation completed");
                prod.getProductorderloyalty().setState(Productorderloyalty.State.MISSED.getId());
                saveLoyalty(prod);
                onCollectCoinsDone(productorder, context);
                return null;
            }).exceptionally((ex) -> {
                SentryProcessRegistry.warn(processId, "loyalty missed coin calculation failed: %s", ex.getMessage());
                onCollectCoinsDone(productorder, context);
                return null;
            });
        } else {
            this.onCollectCoinsDone(productorder, context);
        }
    }

    private void onCollectCoinsDone(Productorder productorder, Context context) {
        this.useCoupons(productorder, context);
    }

    /**
     * Redeems COUPON_SERVICE vouchers of a normal sale. When redemption fails, the order's coupons
     * are stored with the error message through saveUseCouponsNeeded. Either way the chain
     * continues with onSaveOrderSuccess.
     */
    private void useCoupons(Productorder productorder, Context context) {
        String processId = ensureFinishBuyProcessId(productorder, "use coupons");
        if (productorder != null && !productorder.isReceiptAbortion() && productorder.hasItemsWithVoucherids(CouponOrigin.COUPON_SERVICE.ordinal())) {
            SentryProcessRegistry.info(processId, "coupon redemption started");
            couponRepository.useCoupons(productorder).thenApply((result) -> {
                SentryProcessRegistry.info(processId, "coupon redemption completed");
                this.onUseCouponsDone(productorder, context);
                return null;
            }).exceptionally((ex) -> {
                SentryProcessRegistry.warn(processId, "coupon redemption deferred: %s", ex.getMessage());
                saveUseCouponsNeeded(productorder, couponRepository.getErrorMessage(ex));
                this.onUseCouponsDone(productorder, context);
                return null;
            });
        } else {
            SentryProcessRegistry.info(processId, "coupon redemption skipped");
            this.onUseCouponsDone(productorder, context);
        }
    }

    private void onUseCouponsDone(Productorder productorder, Context context) {
        onSaveOrderSuccess(productorder, context);
    }

    /**
     * Stores cash point data for the order through the CashpointDataByLawManager singleton.
     */
    private void createDFKAData(Productorder productorder) {
        CashpointDataByLawManager.getInstance(getApplication()).save(productorder);
    }

    /**
     * Records the receipt number on the current cashbook only while it has no start number yet, so
     * the first receipt saved in a cashbook stays its start number.
     */
    private void setStartreceiptnumberToCashbook(Long receiptnumber) {
        Cashbook cashbook = cashbookRepository.getCurrentCashbookFromPrefs();
        if(cashbook != null) {
            if(cashbook.getStartreceiptnumber() == null) {
                cashbook.setStartreceiptnumber(receiptnumber);
                cashbookRepository.save(cashbook, true, true, true);
            }
        }
    }

    /**
     * Items from a preorder that have a preorder item id mark that preorder item delivered instead
     * of reducing stock. Every other item reduces stock at the configured location, converted to
     * the base unit.
     */
    private void handlePreorderAndStock(Productorderitem productorderitem) {
        if(productorderitem.isFrompreorder() && productorderitem.getPreorderitem_id() != null) {
            Preorderitem preorderitem = preorderRepository.getPreorderitemById(productorderitem.getPreorderitem_id());
            if(preorderitem != null) {
                preorderitem.setDelivered(true);
                preorderRepository.updatePreorderitem(preorderitem);
            }
        } else {
            locationStockRepository.reduceStockWithBaseunitConversion(productorderitem, preferencesRepository.getLocationId());
        }
    }

    /**
     * Counts both cancelled lines and the lines that cancel them.
     */
    private boolean isCanceled(Productorderitem productorderitem) {
        return productorderitem.is_canceled() || productorderitem.isIs_cancelingitem();
    }

    /**
     * For an item with a selfpicker that is not cancelled, records the selfpicker's group once in
     * selfpickerGroups and finishes the selfpicker with the given date.
     */
    private void handleSelfpicker(Productorderitem productorderitem, ArrayList<Long> selfpickerGroups, long productorderdate) {
        if(productorderitem.getSelfpicker_id() != null && !isCanceled(productorderitem)) {
            Selfpicker selfpicker = selfpickerRepository.getSelfpickerById(productorderitem.getSelfpicker_id());
            if (selfpicker != null && selfpicker.getGroup_id() != null && !selfpickerGroups.contains(selfpicker.getGroup_id())) {
                selfpickerGroups.add(selfpicker.getGroup_id());
            }
            selfpickerRepository.finishSelfpicker(productorderdate, productorderitem.getSelfpicker_id());
        }
    }

    private void showQrCodeOnSignage(String qrCodeString) {
        if(qrCodeString != null) {
            signageBasket.setQRCode(qrCodeString);
        }
    }

    /**
     * A null or empty reference gives null, which showQrCodeOnSignage ignores.
     */
    private String getReceiptQRCodeOnSignage(String receiptref) {
        String qrCodeString = null;
        if(receiptref != null && !receiptref.isEmpty()) {
            qrCodeString = WiposPrintUtils.getOnlineReceiptQRCodeString(licenceRepository, receiptref);
        }
        return qrCodeString;
    }

    /**
     * Post-save work for a saved order. DFKA data is created only with TSE in use and no SCU
     * transaction on the order; a failure there is logged and does not stop the rest. Printing,
     * stock, selfpicker and signage steps run only for normal sales, not for receipt abortions.
     */
    public void onSaveOrderSuccess(Productorder productorder, Context context) {
        WiLog.i(LOGTAG, "onSaveOrderSuccess:" + LogUtils.getCurrentThreadName());
        final String processId = ensureFinishBuyProcessId(productorder, "save order success");
        SentryProcessRegistry.info(processId, "order save success processing started");
        try {
            if(productorder.getScuTransaction() == null) {
                if(preferencesRepository.isTSEUsed()) {
                    SentryProcessRegistry.info(processId, "creating dfka data");
                    createDFKAData(productorder);
                }
            }
        } catch (Exception ex) {
            SentryProcessRegistry.warn(processId, "dfka data creation failed: %s", ex.getMessage());
            WiLog.e(LOGTAG, "onSaveOrderSuccess: error saving dfka", ex, true);
        }
        try {
            setStartreceiptnumberToCashbook(productorder.getReceiptnumber());
            if (!productorder.isReceiptAbortion()) {
                printSavedOrder.postValue(productorder);
                ArrayList<Long> selfpickerGroups = new ArrayList<>();
                // Each item's stock and selfpicker steps have their own try, so a failure on one
                // item does not skip the others.
                for (Productorderitem productorderitem : productorder.getOrderItems()) {
                    try {
                        handlePreorderAndStock(productorderitem);
                    } catch (Exception ex) {
                        WiLog.e(LOGTAG, "handlePreorderAndStock failed for item " + productorderitem.getId(), ex, true);
                    }
                    try {
                        handleSelfpicker(productorderitem, selfpickerGroups, productorder.getDeliverydate());
                    } catch (Exception ex) {
                        WiLog.e(LOGTAG, "handleSelfpicker failed for item " + productorderitem.getId(), ex, true);
                    }
                }
                if (!selfpickerGroups.isEmpty()) {
                    showSelfpickerGroupsDialog.postValue(selfpickerGroups);
                }
                try {
                    handleSignageOnSaveOrderSuccess(productorder);
                } catch (Exception ex) {
                    WiLog.e(LOGTAG, "handleSignageOnSaveOrderSuccess failed", ex, true);
                }
            }
        } catch (Exception ex) {
            SentryProcessRegistry.error(processId, "order save success post processing failed: %s", ex.getMessage());
            WiLog.e(ex);
        } finally {
            basketRepository.flushOrder(productorder.getCreator_person_id());
            this.onRefreshBasket(true, context);
            if(BuildConfig.IS_TESTING.get()) {
                EspressoIdlingResource.decrementIfNotIdle();
            }
            SentryProcessRegistry.info(processId, "basket flushed after successful order save");
            SentryProcessRegistry.finishOk(processId);
        }

    }

    /**
     * Mode SHOW_FISCAL_QRCODE_ON_SIGNAGE uses the order's own QR string. Any other mode uses the
     * online receipt QR code, which is null without a receipt reference.
     */
    private String getQRCodeForSigange(Productorder productorder) {
        if(settingsDao.getShowQrCodeMode() == SHOW_FISCAL_QRCODE_ON_SIGNAGE) {
            return productorder.buildQRCodeString();
        } else {
            return getReceiptQRCodeOnSignage(productorder.getReceiptref());
        }
    }

    /**
     * The signage is cleared first, so only the QR code remains for the finished sale.
     */
    private void handleSignageOnSaveOrderSuccess(Productorder productorder) {
        signageBasket.clearBasket();
        signageBasket.setQRCode(getQRCodeForSigange(productorder));
        signageBasket.updateBasket();
    }

    /**
     * Lists the current selfpickers of the given groups. Returns null when there are none;
     * otherwise the text has one line per box with box number and tare formatted by
     * weightFormatterKG, and ends with the question whether to delete them.
     */
    public String getSelfpickerGroupNotCompletedMessage(final List<Long> selfpickerGroups) {
        List<Selfpicker> selfpickers = new ArrayList<>();
        for(Long groupId : selfpickerGroups) {
            selfpickers.addAll(selfpickerRepository.getCurrentSelfpickerByGroupId(groupId));
        }
        if(selfpickers.isEmpty()) {
            return null;
        } else {
            StringBuilder resultText = new StringBuilder(getApplication().getString(R.string.dialog_delete_selfpicker_group));
            resultText.append("\n");
            for(Selfpicker selfpicker : selfpickers) {
                resultText.append("Behälter-Nr.: ");
                resultText.append(selfpicker.getBoxnumber());
                resultText.append(", Tara: ");
                resultText.append(weightFormatterKG.format(selfpicker.getTare()));
                resultText.append("\n");
            }
            resultText.append("Wollen Sie diese Behälter löschen?");
            return resultText.toString();
        }
    }

    public MutableLiveData<Productorder> getPrintSavedOrder() {
        return printSavedOrder;
    }

    /**
     * Republishes the basket. With reload, the pending coupon is dropped, init reloads everything
     * and the finish button is enabled. Then items, button state, change and voucher are
     * refreshed, the list is told to scroll with -1, dialogs are hidden and the customer display
     * updated. Exceptions are logged and rethrown.
     */
    public void onRefreshBasket(boolean reload, Context context) {
        try {
            if (reload) {
                this.initCoupon = null;
                init(context);
                setFinishBuyBtnEnabledValue(true);
            }
            updateOrderitems();
            updateFinishBuyBtnState();
            // getValue returns the last value delivered on the main thread, not one still pending
            // from postValue. When it reads enabled and the order has payments, they are cleared;
            // flushPayments calls back into this method, and that inner call stops here because
            // the payment count is then zero.
            if (finishBuyBtnEnabled.getValue() != null && finishBuyBtnEnabled.getValue() == true && getProductorder() != null && getProductorder().getPaymentitemcount() != 0) {
                this.flushPayments(context);
            }
            updateChange();
            updateActiveBasketVoucher();
            this.scrollToItemPos.postValue(-1);
            // A pending product view item from CashpointOrderHolder is posted once and the holder
            // cleared, so it is not triggered again.
            if (reload) {
                Long newPVItemId = CashpointOrderHolder.getInstance().getPendingNewProductviewgroupitemId();
                if (newPVItemId != null && newPVItemId != 0) {
                    Productviewgroupitem newProductviewgroupitem = productviewRepository.getProductviewgroupitemById(newPVItemId);
                    triggerPendingNewProductviewgroupitem.postValue(newProductviewgroupitem);
                    CashpointOrderHolder.getInstance().setPendingNewProductviewgroupitemId(null);
                }
            }
            hideSaveDialog();
            hideCancelBasketSaveDialog();
            this.displayLCDText();
            WiLog.i(LOGTAG, "SaveOrderDuration: " + (DatetimeUtils.currentTimeMillisUTC() - start) + " ms");
        } catch (Exception e) {
            WiLog.e(e);
            throw e;
        }
    }

    /**
     * Only runs for the device type PrintUtils checks for. The total comes from the
     * CashpointOrderHolder singleton, not the cached order, and shows as 0 when there is no order
     * or total.
     */
    private void displayLCDText() {
        if(PrintUtils.isSunmiDevice()) {
            Productorder productorder = CashpointOrderHolder.getInstance().getProductorder();
            double total = productorder != null && productorder.getTotal() != null ? productorder.getTotal() : 0.0;
            NumberFormat currencyFormatter = WiposUtils.getCurrencyFormatter(getApplication().getResources().getConfiguration());
            PrintUtils.displayLCDText(getApplication(), "Summe: ", currencyFormatter.format(total));
        }
    }

    public MutableLiveData<Productviewgroupitem> getTriggerPendingNewProductviewgroupitem() {
        return triggerPendingNewProductviewgroupitem;
    }

    /**
     * Shows the finish button only for an order with items and with both total and given amount
     * set. A zero total always allows it; a positive total needs given at least equal to total,
     * e.g. total 12.50 with 10.00 given hides it and 20.00 shows it; a negative total needs at
     * least one payment. Showing also enables the button, while hiding does not disable it.
     */
    public void updateFinishBuyBtnState() {
        boolean show = false;

        if (productorder != null) {
            List<Productorderitem> orderItems = productorder.getOrderItems();
            if (orderItems != null && !orderItems.isEmpty()) {
                // Summe und Gegeben vorhanden?
                Double total = productorder.getTotal();
                Double given = productorder.getGivenAmount();
                if (total != null && given != null) {
                    if (total == 0) {
                        show = true;
                    } else if (total > 0) {
                        show = given >= total;
                    } else {
                        // Nur bei negativer Summe (Erstattung) mindestens 1 Payment
                        show = !productorder.getProductorderpayments().isEmpty();
                    }
                }
            }
        }

        showFinishBuyBtn.postValue(show);
        if (show) {
            setFinishBuyBtnEnabledValue(true);
        }
    }

    public MutableLiveData<Boolean> getFinishBuyBtnEnabled() {
        return finishBuyBtnEnabled;
    }

    public LiveData<Boolean> getShowingSaveDialog() {
        return showingSaveDialog;
    }

    public LiveData<Boolean> getShowAddDiscountDialog() {
        return showAddDiscountDialog;
    }

    public void setShowSaveDialog(boolean showingSaveDialog) {
        this.showingSaveDialog.postValue(showingSaveDialog);
    }

    public MutableLiveData<Boolean> getShowFinishBuyBtn() {
        return showFinishBuyBtn;
    }

    public void setShowFinishBuyBtn(boolean showFinishBuyBtn) {
        this.showFinishBuyBtn.postValue(showFinishBuyBtn);
    }

    public ObservableField<Boolean> getSecuredWithTSE() {
        return securedWithTSE;
    }

    public void setSecuredWithTSE(boolean securedWithTSE) {
        this.securedWithTSE.set(securedWithTSE);
    }

    public MutableLiveData<Boolean> getShowingCancelSaveDialog() {
        return showingCancelSaveDialog;
    }

    public MutableLiveData<Boolean> getShowFlushBasketBtn() {
        return showFlushBasketBtn;
    }

    public void setShowFlushBasketBtn(MutableLiveData<Boolean> showFlushBasketBtn) {
        this.showFlushBasketBtn = showFlushBasketBtn;
    }

    public MutableLiveData<Boolean> getShowTSEBadge() {
        return showTSEBadge;
    }

    public void setShowTSEBadge(MutableLiveData<Boolean> showTSEBadge) {
        this.showTSEBadge = showTSEBadge;
    }

    public void setFinishBuyBtnEnabledValue(boolean enabled) {
        WiLog.i(LOGTAG,"setFinishBuyBtnEnabledValue: " + enabled);
        this.finishBuyBtnEnabled.postValue(enabled);
    }

    public ObservableField<Boolean> getShowEcSuitableBtn() {
        return showEcSuitableBtn;
    }

    public MutableLiveData<Double> getChangeObs() {
        return changeObs;
    }

    public void hideSaveDialog() {
        WiLog.i(LOGTAG,"[saveOrder] hideSaveDialog called:" + LogUtils.getCurrentThreadName());
        showingSaveDialog.postValue(false);
    }

    private void showSaveDialog() {
        WiLog.i(LOGTAG,"[saveOrder] showSaveDialog called:" + LogUtils.getCurrentThreadName());
        showingSaveDialog.postValue(true);
    }

    /**
     * Created once, so every bind shares the same OnSingleClickListener built with a 5000 ms
     * interval.
     */
    private View.OnClickListener onFinishBuyBtnClickListener;

    public View.OnClickListener onFinishBuyBtnClicked() {
        if (onFinishBuyBtnClickListener == null) {
            onFinishBuyBtnClickListener = new OnSingleClickListener(5 * 1000) {
                @Override
                public void onSingleClick(View v) {
                    // Exceptions from the synchronous checks are logged and shown as a save error
                    // without removing the sale.
                    try {
                        finishBuy(v.getContext());
                    } catch (Exception ex) {
                        WiLog.e(ex, true);
                        onSaveOrderFailed(ex.getMessage(), false);
                    }
                }
            };
        }
        return onFinishBuyBtnClickListener;
    }

    /**
     * True when a warning sum is configured and the total reaches it, e.g. warning sum 500.00 with
     * total 500.00 warns, 499.99 does not. Needs the cached order and its total.
     */
    private boolean showBasketSumWarningDialog() {
        Double basketSumWarningValue = settingsDao.getBasketWarningSum();
        return basketSumWarningValue != null && basketSumWarningValue <= getProductorder().getTotal();
    }

    /**
     * Each call starts a new process id, kept in pendingFinishBuyProcessId through the
     * full-discount check and the basket-sum warning.
     */
    public void finishBuy(Context context) {
        pendingFinishBuyProcessId = UUID.randomUUID().toString();
        startFinishBuyProcess(pendingFinishBuyProcessId);
        SentryProcessRegistry.info(pendingFinishBuyProcessId, "finish buy requested");
        checkFullDiscount(context);
    }

    /**
     * Runs after the full-discount check passes, reusing the pending id or creating a new one. The
     * finish button is disabled and the save dialog shown before the basket-sum decision, so the
     * No answer must undo both. Without a warning the pending id is cleared and onFinishBuyBtn
     * starts with coupon reservation.
     */
    public void doFinishBuy(final Context context) {
        String processId = pendingFinishBuyProcessId;
        if (processId == null) {
            processId = UUID.randomUUID().toString();
        }
        if (SentryProcessRegistry.get(processId) == null) {
            startFinishBuyProcess(processId);
        } else {
            tagFinishBuyProcess(processId);
        }
        SentryProcessRegistry.info(processId, "finish buy confirmed after pre checks");
        WiLog.i(LOGTAG, "finishBuy:" + LogUtils.getCurrentThreadName());
        start = DatetimeUtils.currentTimeMillisUTC();
        if (BuildConfig.IS_TESTING.get()) {
            EspressoIdlingResource.increment();
        }
        setFinishBuyBtnEnabledValue(false);
        showSaveDialog();
        if (showBasketSumWarningDialog()) {
            pendingFinishBuyProcessId = processId;
            SentryProcessRegistry.warn(processId, "basket sum warning shown total=%s", getProductorder().getTotal());
            showBasketSumWarningDialog.postValue(true);
        } else {
            pendingFinishBuyProcessId = null;
            onFinishBuyBtn(true, context, processId);
        }
    }

    /**
     * Checks full-discount items on the repository's order. Results 1 and 2 end the process as OK
     * and show a dialog, and the checkout does not go on from here; onFullDiscountChanged and
     * onFullDiscountCanceled only recalculate and refresh. -1 ends it as an error. Any other
     * result, 0 included, continues with doFinishBuy.
     */
    private void checkFullDiscount(Context context) {
        if (pendingFinishBuyProcessId != null) {
            SentryProcessRegistry.info(pendingFinishBuyProcessId, "checking full discount items");
        }
        int result = productorderHelper.checkFullDiscountItems(basketRepository.getProductorder());
        switch (result) {
            case -1:
                // Fehler bei Ausführung separate Fehlermeldung
                if (pendingFinishBuyProcessId != null) {
                    SentryProcessRegistry.finishError(pendingFinishBuyProcessId, new IllegalStateException("full discount check failed"));
                    pendingFinishBuyProcessId = null;
                }
                this.showError(R.string.errorFullDiscountCheck);
                break;
            case 1:
                // part winning items changed
                if (pendingFinishBuyProcessId != null) {
                    SentryProcessRegistry.warn(pendingFinishBuyProcessId, "full discount items changed; user confirmation required");
                    SentryProcessRegistry.finishOk(pendingFinishBuyProcessId);
                    pendingFinishBuyProcessId = null;
                }
                showFullDiscountChangedDialog.postValue(true);
                break;
            case 2:
                // winning items canceled
                if (pendingFinishBuyProcessId != null) {
                    SentryProcessRegistry.warn(pendingFinishBuyProcessId, "full discount items canceled; user confirmation required");
                    SentryProcessRegistry.finishOk(pendingFinishBuyProcessId);
                    pendingFinishBuyProcessId = null;
                }
                showFullDiscountCanceledDialog.postValue(true);
                break;
            default:
                if (pendingFinishBuyProcessId != null) {
                    SentryProcessRegistry.info(pendingFinishBuyProcessId, "full discount check completed");
                }
                doFinishBuy(context);
                break;
        }
    }
    /**
     * Continues the checkout after the user accepts the warning, reusing the pending id when there
     * is one.
     */
    public void onBasketSumWarningDialogYes(Context context) {
        String processId = pendingFinishBuyProcessId;
        if (processId == null) {
            processId = UUID.randomUUID().toString();
        }
        if (SentryProcessRegistry.get(processId) == null) {
            startFinishBuyProcess(processId);
        } else {
            tagFinishBuyProcess(processId);
        }
        SentryProcessRegistry.info(processId, "user accepted basket sum warning");
        pendingFinishBuyProcessId = null;
        onFinishBuyBtn(true, context, processId);
    }

    /**
     * Recalculates the repository's order and refreshes without reload; a calculation error shows
     * the full-discount error. onFullDiscountCanceled does the same.
     */
    public void onFullDiscountChanged(Context context) {
        try {
            productorderRepository.calculate(basketRepository.getProductorder());
            onRefreshBasket(false, context);
        } catch (PosCalculationException e) {
            WiLog.e(LOGTAG, "onFullDiscountChanged", e);
            showError(R.string.errorFullDiscountCheck);
        }
    }

    public void onFullDiscountCanceled(Context context) {
        try {
            productorderRepository.calculate(basketRepository.getProductorder());
            onRefreshBasket(false, context);
        } catch (PosCalculationException e) {
            WiLog.e(LOGTAG, "onFullDiscountCanceled", e);
            showError(R.string.errorFullDiscountCheck);
        }
    }

    public ObservableField<Boolean> getIsPaySuitableEnabled() {
        return isPaySuitableEnabled;
    }

    public void setIsPaySuitableEnabled(Boolean isPaySuitableEnabled) {
        this.isPaySuitableEnabled.set(isPaySuitableEnabled);
    }

    /**
     * Records the exact total in cash as a confirmed payment.
     */
    public View.OnClickListener onPaySuitableCash() {
        return new BaseClickListener() {
            @Override
            public void onHandleClick(View v) {
                handlePaymentWithConfirmation(v.getContext(), Paymenttype.CASH, productorder.getTotal(), true);
            }
        };
    }

    /**
     * With an empty basket nothing is recorded and only the views are refreshed. If the order has
     * payments of another type, the override dialog asks first; otherwise the payment is recorded
     * at once. The dialog does not block, so the refresh at the end runs before the answer and
     * onYes refreshes again.
     */
    private void handlePaymentWithConfirmation(Context context, final long paymenttypeId, final Double amount, final boolean isConfirmed) {
        if (productorder == null || productorder.getOrderItems() == null || productorder.getOrderItems().isEmpty()) {
            loadPayment();
            updateChangeAndFinishBuyBtnVisibility();
            return;
        }

        if (paymentHelper.hasOtherPayments(productorder, paymenttypeId)) {
            showPaymentOverrideDialog(context, paymenttypeId, amount);
        } else {
            processPayment(paymenttypeId, amount, isConfirmed);
        }

        loadPayment();
        updateChangeAndFinishBuyBtnVisibility();
    }

    /**
     * Yes removes the other payments and records this one as confirmed, whatever the caller
     * passed; Cancel leaves the order unchanged.
     */
    private void showPaymentOverrideDialog(Context context, final long paymenttypeId, final Double amount) {
        Dialog.yesNo(context, "Achtung!",
                String.format(context.getString(R.string.dialog_override_payments),
                        paymentRepository.getPaymenttypeById(paymenttypeId).getDescription()),
                "Ja",
                "Abbrechen",
                new YesNoDialogListener() {
                    @Override
                    public void onYes() {
                        paymentHelper.removeOtherPayments(productorder, paymenttypeId);
                        processPayment(paymenttypeId, amount, true);
                        loadPayment();
                        updateChangeAndFinishBuyBtnVisibility();
                    }

                    @Override
                    public void onNo() {
                        // Nichts tun
                    }
                });
    }

    private void processPayment(long paymenttypeId, Double amount, boolean isConfirmed) {
        paymentHelper.handlePayment(productorder, paymenttypeId, amount, isConfirmed);
    }
    public View.OnClickListener onPaySuitableEC() {
        return new BaseClickListener() {
            @Override
            public void onHandleClick(View v) {
                validateECPayment(v.getContext());
            }
        };
    }

    /**
     * Checks before a card payment: the order needs a total above zero, otherwise an info dialog
     * explains why no payment starts.
     */
    private void validateECPayment(Context context) {
        if(productorder == null || productorder.getTotal() == null) {
            onValidateECPaymentDone(context, context.getString(R.string.ec_payment_cannot_be_started_no_payment_amount));
        } else if(productorder.getTotal() <= 0) {
            onValidateECPaymentDone(context, context.getString(R.string.ec_payment_cannot_be_started_less_than_or_equal_to_zero)); // Der positive Verkaufspreis muss vorhanden sein
        } else {
            validateECPaymentServiceProvider(context);
        }
    }

    /**
     * The current provider must exist and have an implementation. If it supports recovery, an open
     * transaction is checked first and the payment recorded only when checkRecovery reports it
     * recovered; otherwise the payment is recorded directly.
     */
    private void validateECPaymentServiceProvider(Context context) {
        Paymentserviceprovider paymentserviceprovider = pspRepository.getCurrentPaymentserviceprovider();
        if(paymentserviceprovider == null) {
            onValidateECPaymentDone(context, context.getString(R.string.ec_payment_cannot_be_started_no_payment_service_provider)); // Kein Zahlungsdienstleister konfiguriert
        } else {
            IPaymentServiceProvider paymentServiceProviderImpl = pspRepository.getPaymentserviceproviderImpl(paymentserviceprovider);
            if(paymentServiceProviderImpl == null) {
                onValidateECPaymentDone(context, context.getString(R.string.ec_payment_cannot_be_started_no_payment_service_provider)); // Kein Zahlungsdienstleister konfiguriert
            } else if(paymentServiceProviderImpl.supportsRecovery()) {
                paymentServiceProviderImpl.checkRecovery(context, (result, errMsg) -> {
                    onCheckRecoveryDone(context, result, errMsg);
                });
            } else {
                onValidateECPaymentDone(context, null);
            }
        }
    }

    /**
     * No error message records the order total as a confirmed payment of type id 10, the same type
     * id used by onCheckRecoveryDone and recoverySuccessConfirmed.
     */
    private void onValidateECPaymentDone(Context context, String errMsg) {
        if(errMsg == null) {
            handlePaymentWithConfirmation(context, 10L, productorder.getTotal(), true);
        } else {
            Dialog.info(context, context.getString(R.string.ec_payment_information), errMsg);
        }
    }
    private void onCheckRecoveryDone(Context context, boolean isRecovered, String errMsg) {
        if(isRecovered) {
            handlePaymentWithConfirmation(context, 10L, productorder.getTotal(), true);
        } else {
            showRecoveryNeededDialog(errMsg);
        }
    }

    public void handleRecovery(String errMsg) {
        showRecoveryNeededDialog(errMsg);
    }

    public MutableLiveData<String> getShowRecoveryNeededDialog() {
        return showRecoveryNeededDialog;
    }

    private void showRecoveryNeededDialog(String errMsg) {
        getShowRecoveryNeededDialog().postValue(errMsg);
    }

    /**
     * Cancels the whole basket through flushOrder, but only when the cached order holds the
     * transaction with this uid.
     */
    public void abortRecovery(String uid, Context context) {
        if(productorder != null && productorder.getPaymentservicetransaction(uid) != null) {
            flushOrder(context);
        }
    }

    /**
     * Uses the order's transaction with this uid together with the order's first payment;
     * otherwise the transaction is looked up by its internal code and no payment is passed. The
     * provider reports back through onRecoveryDone.
     */
    public void doRecovery(Context context, String uid) {
        Paymentservicetransaction paymentservicetransaction = productorder != null ? productorder.getPaymentservicetransaction(uid) : null;
        ProductorderPaymenttype productorderPaymenttype = paymentservicetransaction != null ? productorder.getProductorderpayments().get(0) : null;
        paymentservicetransaction = paymentservicetransaction != null ? paymentservicetransaction : pspRepository.getTransactionByCodeinternal(uid);
        PSPRecoveryParams pspRecoveryParams = new PSPRecoveryParams(productorderPaymenttype, paymentservicetransaction);
        getCurrentPaymentserviceproviderImpl().recovery(context, pspRecoveryParams,
                (isRecovered, errMsg) -> {
                    onRecoveryDone(pspRecoveryParams, isRecovered, errMsg);
                } );
    }

    /**
     * A transaction with a non-zero id is saved before the dialog is posted, whether recovered or
     * not.
     */
    private void onRecoveryDone(PSPRecoveryParams params, boolean isRecovered, String errMsg) {
        Paymentservicetransaction paymentservicetransaction = params.getPaymentservicetransaction();
        if(paymentservicetransaction != null && paymentservicetransaction.getId() != 0) {
            pspRepository.saveTransaction(paymentservicetransaction);
        }
        if(isRecovered) {
            showRecoverySuccessDialog(errMsg);
        } else {
            showRecoveryNeededDialog(errMsg);
        }
    }

    public MutableLiveData<String> getShowRecoverySuccessDialog() {
        return showRecoverySuccessDialog;
    }

    private void showRecoverySuccessDialog(String errMsg) {
        getShowRecoverySuccessDialog().postValue(errMsg);
    }

    /**
     * If the order holds the recovered transaction, saving goes on through onHandlePaymentDone;
     * otherwise the total is recorded again as a type id 10 payment.
     */
    public void recoverySuccessConfirmed(Context context, String uid) {
        Paymentservicetransaction transaction = productorder.getPaymentservicetransaction(uid);
        if(transaction != null) {
            onHandlePaymentDone(productorder, context);
        } else {
            handlePaymentWithConfirmation(context, 10L, productorder.getTotal(), true);
        }
    }

    public void onDiscountBtn() {
        showAddDiscountDialog.postValue(true);
    }

    /**
     * Records a confirmed payment and reloads the cached order from the repository before
     * refreshing the views.
     */
    public void addPayment(Double amount, long paymenttypeId) {
        paymentHelper
                .handlePayment(productorder, paymenttypeId, amount, true);
        loadProductorder();
        updateChangeAndFinishBuyBtnVisibility();
    }

    /**
     * Fills a missing product name from the product view item of the line's packingunit, trying
     * the lookup with false first and then with true, and stores it on the line so later calls
     * skip the lookup.
     */
    public String getProductname(Productorderitem productorderitem) {
        if(productorderitem.getProductname() == null) {
            Productviewgroupitem productviewgroupitem = productviewRepository.getProductviewgroupitemByPackingunitId(productorderitem.getPackingunit_id(), false);
            if(productviewgroupitem == null) {
                productviewgroupitem = productviewRepository.getProductviewgroupitemByPackingunitId(productorderitem.getPackingunit_id(), true);
            }
            productorderitem.setProductname(productviewgroupitem.getLabel());
        }
        return productorderitem.getProductname();
    }

    /**
     * Builds a manual multi-purpose voucher from the amount cached by showVoucherDialog and the
     * code the user typed.
     */
    public Coupon getCouponByVouchercode(String userInput) {
        return createMultiPurposeVoucher(inputValueCache, userInput);
    }
    public void onHandleVoucherCode(String userInput, Context context) {
        Coupon coupon = getCouponByVouchercode(userInput);
        onHandleVoucher(coupon, context);
    }

    public MutableLiveData<String> getActiveBasketVoucherText() {
        return activeBasketVoucherText;
    }

    public MutableLiveData<Boolean> getShowActiveBasketVoucher() {
        return showActiveBasketVoucher;
    }

    public MutableLiveData<Boolean> getActiveBasketVoucherRemovable() {
        return activeBasketVoucherRemovable;
    }

    /**
     * Publishes the basket-wide voucher: shown when one is active, removable only when its origin
     * is WICASH_MANUAL, with its label followed by the value formatted by percentageFormatter in
     * parentheses.
     */
    private void updateActiveBasketVoucher() {
        Coupon basketVoucher = couponRepository.map(productorder.getActiveBasketVoucher());
        showActiveBasketVoucher.postValue(basketVoucher != null);
        CouponOrigin couponOrigin = basketVoucher != null ? basketVoucher.getCouponOrigin() : null;
        boolean removable = couponOrigin == null ? false : couponOrigin.equals(CouponOrigin.WICASH_MANUAL);
        activeBasketVoucherRemovable.postValue(removable);
        if(basketVoucher!= null) {
            activeBasketVoucherText.postValue(basketVoucher.getLabel() + "(" + percentageFormatter.format(basketVoucher.getValue()) +")");
        } else {
            activeBasketVoucherText.postValue(null);
        }
    }

    /**
     * True when a line that is neither cancelled nor cancelling carries this voucher code.
     */
    private boolean isVoucherCodeInBasket(Productorder productorder, String vouchercode) {
        return productorder.getOrderItems().stream()
                .anyMatch((productorderitem) ->
                        !productorderitem.isIs_cancelingitem() &&
                            !productorderitem.is_canceled() &&
                                productorderitem.getVouchercode() != null &&
                                    productorderitem.getVouchercode().equals(vouchercode));
    }

    /**
     * Applies a coupon to the cached order. An invalid coupon, or a code already on an active
     * line, shows an error; any other coupon is handled by discount type.
     */
    public void onHandleVoucher(Coupon coupon, Context context) {
        if (voucherValidator.isVoucherValid(coupon)) {
            if (isVoucherCodeInBasket(productorder, coupon.getCouponCode())) {
                showError(R.string.errorVoucherInBasket);
            } else {
                handleVoucherByDiscountType(productorder, coupon, context);
            }
        } else {
            showError(R.string.msg_voucher_invalid);
        }
    }

    private void handleVoucherByDiscountType(Productorder productorder, Coupon coupon, Context context) {
        switch (coupon.getDiscountType()) {
            case PRODUCT:
                onHandleProductVoucher(coupon, context);
                break;
            case ABSOLUTE:
                onHandleAbsolutVoucher(coupon, context);
                break;
            case PERCENTAGE:
                onHandlePercentageVoucher(productorder, coupon, context);
                break;
            default:
                showError(R.string.error_cannot_handle_voucher_unknown_discount_type);
                break;
        }
    }

    private void onHandleAbsolutVoucher(Coupon coupon, Context context) {
        addMultiPurposeVoucherToBasket(coupon, context);
    }

    /**
     * ApplyBasketPercentageVoucher applies the percentage; success recalculates through
     * onHandleVoucherDone, failure shows the resource id it returns.
     */
    private void onHandlePercentageVoucher(Productorder productorder, Coupon coupon, Context context) {
        ApplyBasketPercentageVoucher applyBasketPercentageVoucher = new ApplyBasketPercentageVoucher();
        ApplyBasketPercentageVoucher.ApplyVoucherResult applyVoucherResult = applyBasketPercentageVoucher.apply(coupon, productorder);
        if(applyVoucherResult.isSuccess()) {
            onHandleVoucherDone(context);
        } else {
            showError(applyVoucherResult.getErrMsgResID());
        }
    }

    /**
     * Recalculates every line's discount and then the whole order. A calculation error is rethrown
     * as RuntimeException to the caller and the rest is skipped. On success the voucher caches are
     * cleared and the views refreshed without reload.
     */
    public void onHandleVoucherDone(Context context) {
        try {
            productorder.getOrderItems().forEach((productorderitem) ->
            {
                try {
                    productorderRepository.calculateDiscount(productorderitem);
                } catch (PosCalculationException e) {
                    throw new RuntimeException(e);
                }
            });
            productorderRepository.calculate(this.productorder);
        } catch (PosCalculationException e) {
            throw new RuntimeException(e);
        }
        inputValueCache = null;
        packingunitIdCache = null;
        onRefreshBasket(false, context);
    }

    public View.OnClickListener onRemoveBasketVoucher() {
        return new OnSingleClickListener(5 * 1000) {
            @Override
            public void onSingleClick(View v) {
                removeBasketVoucher(true, v.getContext());
            }
        };
    }

    /**
     * Takes the active basket voucher off every line carrying its code, removing the line
     * discounts, and clears it from the order. initCoupon is cleared too, so a later init does not
     * apply it again. The refresh is optional for callers that refresh themselves.
     */
    private void removeBasketVoucher(boolean onRefreshBasket, Context context) {
        Coupon coupon = couponRepository.map(productorder.getActiveBasketVoucher());
        if (coupon != null) {
            initCoupon = null;
            productorder.getOrderItems().stream()
                    .filter(item -> item.getVouchercode() != null && item.getVouchercode().equals(coupon.getCouponCode()))
                    .forEach(item -> {
                item.setVoucherid(null);
                item.setVouchercode(null);
                item.setVoucherOrigin(null);
                item.setBelongsToVoucher(false);
                removeDiscount(item, context);
            });
            productorder.setActiveBasketVoucher(null);
            if(onRefreshBasket) {
                onRefreshBasket(false, context);
            }
        }
    }

    /**
     * Adds one unit of the coupon's redeeming packingunit priced at minus the coupon value, e.g. a
     * 20.00 voucher gives a line of -20.00, carrying the coupon id, code and origin.
     */
    private void addMultiPurposeVoucherToBasket(Coupon coupon, Context context) {
        Redeeming redeeming = coupon.getRedeeming();
        Packingunit packingunit = packingunitRepository.getPackingunitById(redeeming.getExternalIdAsLong());
        long businesscasetype_id = packingunit.getBusinesscasetype_id();
        String packingunitLabel = redeeming.getLabel();
        Product product = packingunitRepository.getProductById(packingunit.getProduct_id());
        String productLabel = product != null ? product.getName() : null;
        dataManager.addProductToBasketSimple(false, packingunit, packingunit,
                businesscasetype_id, packingunitLabel,productLabel, 1.0, null, null, null,
                -coupon.getValue(), null, coupon.getId(), coupon.getCouponCode(), coupon.getCouponOrigin().ordinal(),
                null, context, false);
    }

    private void handleMultiProductVoucher(Coupon coupon) {
        setShowSinglePurposeVoucherSelectItemDialog(true, coupon);
    }


    /**
     * With exactly one purpose sales unit, the first product view item with that packingunit is
     * added with the voucher, loading its packingunit if missing, or a no-product dialog is
     * posted. With any other number of sales units the selection dialog is shown.
     */
    public void onAddSinglePurposeVoucherToBasket(Coupon coupon, Context context) {
        if (coupon.getPurposeSalesUnits().size() == 1) {
            List<Productviewgroupitem> items = productviewRepository.getProductsFromProductView(false).stream().filter((productviewgroupitem) ->
                    Objects.equals(productviewgroupitem.getPackingunit_id(), coupon.getPurposeSalesUnits().get(0).getExternalIdAsLong())).collect(Collectors.toList());
            if(!items.isEmpty()) {
                Productviewgroupitem productviewgroupitem = items.get(0);
                if(productviewgroupitem.getPackingunit() == null) {
                    productviewgroupitem.setPackingunit(packingunitRepository.getPackingunitById(productviewgroupitem.getPackingunit_id()));
                }
                onVoucherProductSelected(coupon, productviewgroupitem, context);
            } else {
                showNoProductFoundDialog.postValue(true);
            }
        } else {
            handleMultiProductVoucher(coupon);
        }
    }

    /**
     * Builds the product line for the chosen item and a voucher line from voucherBasketHelper for
     * the coupon's redeeming packingunit, then adds both in one call.
     */
    public void onVoucherProductSelected(Coupon coupon, Productviewgroupitem productviewgroupitem, Context context) {
        List<BasketItem> basketItems = new ArrayList<>();
        dataManager.addBasketItemToList(productviewgroupitem, coupon.getValue(), null,
                null, null, null, null,
                coupon.getId(), coupon.getCouponCode(), coupon.getCouponOrigin().ordinal(), null, basketItems);
        BasketItem basketItem =  basketItems.get(0);
        BasketItem voucherPos = voucherBasketHelper.createVoucherPos(basketItem, coupon,
                packingunitRepository.getPackingunitById(coupon.getRedeeming().getExternalIdAsLong()));
        basketItems.add(voucherPos);
        dataManager.addProductToBasketSimple(false, basketItems, context);
    }

    /**
     * Single-purpose product vouchers go through item selection, multi-purpose ones are added at
     * once and recalculated; other coupon types are left alone.
     */
    private void onHandleProductVoucher(Coupon coupon, Context context) {
        if (coupon.getCouponType() == CouponType.SINGLE_PURPOSE) {
            onAddSinglePurposeVoucherToBasket(coupon, context);
        } else if (coupon.getCouponType() == CouponType.MULTI_PURPOSE ) {
            addMultiPurposeVoucherToBasket(coupon, context);
            onHandleVoucherDone(context);
        }
    }
    /**
     * Numpad entries with payment type id 8 are handled as a multi-purpose voucher on the
     * configured packingunit, which must be in the product view; depending on the code setting the
     * code dialog opens first. Any other type id records a payment. The numpad toggle is posted
     * after any non-null amount, while a null amount only shows an error.
     */
    public void onNumpadEnter(Double amount, long paymenttypeId, Context context) {
        if (amount != null) {
            if (paymenttypeId == 8L) {
                Long packingunitId = settingsDao.getMultipurposeVoucherPackingunit();
                if(packingunitId != null) {
                    boolean isInPv = productviewRepository.isInProductview(packingunitId);
                    if(isInPv) {
                        if (isVouchercodeDialogNeeded(packingunitId)) {
                            showVoucherDialog(amount, packingunitId);
                        } else {
                            onHandleVoucherFromNumpad(amount, packingunitId, context);
                        }
                    } else {
                        showError(R.string.error_no_multipurpose_voucher_packingunit_configured);
                    }
                } else {
                    showError(R.string.error_no_multipurpose_voucher_packingunit_configured);
                }

            } else {
                addPayment(amount, paymenttypeId);
            }
            toggleNumpadChange();
        } else {
            showError(R.string.error_amount_greater_than_zero);
        }
    }

    private void onHandleVoucherFromNumpad(Double amount, Long packingunitId, Context context){
        Coupon coupon = createMultiPurposeVoucher(amount, null);
        onHandleVoucher(coupon, context);
    }

    /**
     * Creates a manual absolute multi-purpose coupon whose sales unit and redeeming both point at
     * the configured multi-purpose packingunit, which must be set.
     */
    private Coupon createMultiPurposeVoucher(double value, String vouchercode) {
        Coupon coupon = new Coupon();
        coupon.setCouponType(CouponType.MULTI_PURPOSE);
        coupon.setDiscountType(DiscountType.ABSOLUTE);
        coupon.setCouponCode(vouchercode);
        coupon.setCouponOrigin(CouponOrigin.WICASH_MANUAL);
        String externalId = settingsDao.getMultipurposeVoucherPackingunit().toString();
        SalesUnit salesUnit = new SalesUnit();
        salesUnit.setExternalId(externalId);
        coupon.setSalesUnit(salesUnit);
        coupon.setRedeeming(new Redeeming(externalId, null));
        coupon.setValue(value);
        return coupon;
    }

    /**
     * Gross weight is quantity plus tare, rounded half up to three decimals, or null when the line
     * has no tare. String.valueOf keeps the short decimal form of each double. Example: quantity
     * 1.2345 and tare 0.2 give 1.4345, rounded to 1.435.
     */
    public Double getGrossWeight(Productorderitem productorderitem) {
        BigDecimal grossWeight = new BigDecimal(String.valueOf(productorderitem.getQuantity()));
        if (productorderitem.getTare() != null) {
            grossWeight = grossWeight.add(new BigDecimal(String.valueOf(productorderitem.getTare()))).setScale(3,RoundingMode.HALF_UP);
            return grossWeight.doubleValue();
        }
        return null;
    }
    private Packingunit getPackingunit(long packingunitId) {
        return packingunitRepository.getPackingunitById(packingunitId);
    }

    public String getPackingunitname(long packingunitId) {
        return getPackingunit(packingunitId).getName();
    }

    public void onDeleteBasketItem(int productorderitemIndex, Context context) {
        dataManager.removeBasketItem(productorderitemIndex, false, context);
    }

    /**
     * Index into the cached order's item list.
     */
    public void removeDiscount(int productorderitemIndex, Context context) {
        removeDiscount(productorder.getOrderItems().get(productorderitemIndex), context);
    }

    private void removeDiscount(Productorderitem productorderitem, Context context) {
        dataManager.removeDiscount(productorderitem, context);
    }

    private View.OnClickListener onFlushBasketBtnClickListener;

    /**
     * Cached like the finish button listener, with the same 5000 ms interval.
     */
    public View.OnClickListener onFlushBasketBtnClicked() {
        if (onFlushBasketBtnClickListener == null) {
            onFlushBasketBtnClickListener = new OnSingleClickListener(5 * 1000) {
                @Override
                public void onSingleClick(View v) {
                    onFlushBasketBtn(v.getContext());
                }
            };
        }
        return onFlushBasketBtnClickListener;
    }

    /**
     * The cancel-save dialog is shown before the basket is saved as a receipt abortion; the
     * refresh after a successful save hides it again.
     */
    public void onFlushBasketBtn(Context context) {
        showCancelBasketSaveDialog();
        flushOrder(context);
    }

    public View.OnClickListener onLoyaltyCardRowClicked() {
        return new BaseClickListener() {
            @Override
            public void onHandleClick(View v) {
                setShowCouponDialog(true);
            }
        };
    }

    /**
     * Cancels the whole basket by saving it as a receipt abortion through the normal save path.
     * Payment service transactions are read before clearPayment, so they can be put on the single
     * payment of type 11 with amount 0 that replaces all payments. Then every line is cancelled
     * and each selfpicker on an item gets its state reset. The save goes through
     * onHandlePaymentDone, so the cancellation flag and the full post-save handling apply here as
     * well.
     */
    public void flushOrder(Context context) {
        // Uses the repository's order, not the cached field; without an order nothing happens.
        Productorder productorder = basketRepository.getProductorder();
        if(productorder != null) {
            productorder.setProductordertype_id(Productorder.TYPE_RECEIPT_ABORTION);
            productorderRepository.prepareProductorderToSave(productorder);
            List<Paymentservicetransaction> paymentservicetransactions = productorder.getPaymentservicetransactions();
            productorder.clearPayment();
            paymentHelper.handlePayment(productorder, 11L, 0D, false);
            List<ProductorderPaymenttype> payments = productorder.getProductorderpayments();
            if(payments != null && !payments.isEmpty()) {
                payments.get(0).setPaymentservicetransactions(paymentservicetransactions);
            }
            basketLineCancellationForEntireOrder(productorder);

            for(Productorderitem productorderitem : productorder.getOrderItems()) {
                if(productorderitem.getSelfpicker_id() != null) {
                    selfpickerRepository.handleSelfPickerState(productorderitem.getSelfpicker_id(), false);
                }
            }

            onHandlePaymentDone(productorder, context);
        }
    }

    /**
     * Cancels every line through productorderHelper and recalculates the cached order; failures
     * are logged and flushOrder goes on with the save.
     */
    private void basketLineCancellationForEntireOrder(Productorder productorder) {
        try {
            productorderHelper.basketLineCancellationForEntireOrder(productorder);
            productorderRepository.recalculate(this.productorder);
        } catch (Exception e) {
            WiLog.e(LOGTAG, "basketLineCancellationForEntireOrder", e, true);
        }
    }

    private void showCancelBasketSaveDialog() {
        this.showingCancelSaveDialog.postValue(true);
    }

    private void hideCancelBasketSaveDialog() {
        this.showingCancelSaveDialog.postValue(false);
    }
    private void setShowSinglePurposeVoucherSelectItemDialog(Boolean value, Coupon coupon) {
        showSinglePurposeVoucherSelectItemDialog.postValue(Pair.create(value, coupon));
    }

    public MutableLiveData<Pair<Boolean, Coupon>> getShowSinglePurposeVoucherSelectItemDialog() {
        return showSinglePurposeVoucherSelectItemDialog;
    }

    public View.OnClickListener onFlushPayments() {
        return new BaseClickListener() {
            @Override
            public void onHandleClick(View v) {
                flushPayments(v.getContext());
            }
        };
    }

    /**
     * Clears all payments, refreshes without reload and then reloads the cached order so the
     * payment map is rebuilt.
     */
    public void flushPayments(Context context) {
        productorder.clearPayment();
        onRefreshBasket(false, context);
        loadProductorder();
    }

    /**
     * Text for a line's rounding value formatted as currency.
     */
    public String getRoundingTest(Productorderitem productorderitem) {
        return "Abgerundet um "
                + currencyFormatter
                .format(productorderitem.getRoundingvalue());
    }

    /**
     * Joins the discount text, the percentage in parentheses and the value, leaving out missing
     * parts; text and value alone give the text, a space and the formatted value.
     */
    public String getDiscountText(Productorderitem productorderitem) {
        StringBuilder discountText = new StringBuilder();
        if(productorderitem.getDiscountText() != null) {
            discountText.append(productorderitem.getDiscountText());
            discountText.append(" ");
        }
        if(productorderitem.getDiscountPercentage() != null) {
            discountText.append("(");
            discountText.append(percentageFormatter.format(productorderitem.getDiscountPercentage()));
            discountText.append(") ");
        }
        if(productorderitem.getDiscountvalue() != null) {
            discountText.append(currencyFormatter.format(productorderitem.getDiscountvalue()));
        }
        return discountText.toString();
    }


    /**
     * Null without an order or total, otherwise "Summe: " followed by the formatted total.
     */
    public String getTotalFormatted() {

        if (productorder == null || productorder.getTotal() == null)
        {
            return null;
        }
        else
        {
            return "Summe: "
                    + currencyFormatter
                    .format(productorder.getTotal());
        }
    }
    /**
     * The minus sign is part of the text, so a positive rounding amount reads as a deduction.
     */
    public String getBasketRoundingFormatted() {
        if (productorder == null || productorder.getRoundingAmount() == null)
        {
            return null;
        }
        else
        {
            return "Rundung: -"
                    + currencyFormatter
                    .format(productorder.getRoundingAmount());
        }
    }

    public MutableLiveData<LongSparseArray<PaymentView>> getPaymentsLive() {
        return paymentsLive;
    }

    public MutableLiveData<List<Productorderitem>> getOrderitemsLive() {
        return orderitemsLive;
    }

    /**
     * Searches the list last delivered to orderitemsLive and returns the first line with this
     * packingunit, or null. Before any list has been delivered, getValue is null.
     */
    public Productorderitem getOrderitemLiveById(long packingunitId) {
        List<Productorderitem> filteredList = orderitemsLive.getValue().stream().filter(productorderitem -> Objects.equals(productorderitem.getPackingunit_id(), packingunitId)).collect(Collectors.toList());
        if (filteredList.isEmpty()) {
            return null;
        } else return filteredList.get(0);
    }

    /**
     * Subtracts only non-null values and rounds to two decimals half up after each subtraction; a
     * null leaves the value as it is, unrounded.
     */
    private BigDecimal subtractIfValueNotNull(BigDecimal bigDecimal, Double nullableValue) {
        if(nullableValue != null) {
            bigDecimal = bigDecimal.subtract(BigDecimal.valueOf(nullableValue)).setScale(2, RoundingMode.HALF_UP);
        }
        return bigDecimal;
    }
    /**
     * Line sum is price minus discount minus rounding value, e.g. price 10.00, discount 1.50 and
     * rounding 0.02 give 8.48.
     */
    public String getPositionSum(Productorderitem productorderitem) {

        BigDecimal evaluatedPositionSum = BigDecimal.valueOf(productorderitem.getPrice());
        evaluatedPositionSum = subtractIfValueNotNull(evaluatedPositionSum, productorderitem.getDiscountvalue());
        evaluatedPositionSum = subtractIfValueNotNull(evaluatedPositionSum, productorderitem.getRoundingvalue());
        return currencyFormatter.format(evaluatedPositionSum.doubleValue());
    }

    /**
     * Empty text when the line has no offer; otherwise offer description, unit price and
     * packingunit name in the form "description: price/unit".
     */
    public String getOfferText(Productorderitem productorderitem) {
        StringBuilder offerText = new StringBuilder();

        Offer offer = offerRepository.getOfferById(productorderitem.getOffer_id());
        if (offer != null) {
            Packingunit packingunit = packingunitRepository.getPackingunitById(productorderitem.getPackingunit_id());
            offerText
                    .append(offer.getDescription())
                    .append(": ")
                    .append(currencyFormatter.format(productorderitem.getUnitprice()))
                    .append("/")
                    .append(packingunit.getName());
        }
        return offerText.toString();
    }


    /**
     * Keys the booth's active payment types by id for lookup.
     */
    public LongSparseArray<Paymenttype> getActivePaymenttypes() {
        LongSparseArray<Paymenttype> map = new LongSparseArray<>();
        List<Paymenttype> paymenttypes = boothconfigRepository.getActivePaymenttypes();
        for(Paymenttype paymenttype : paymenttypes) {
            map.put(paymenttype.getId(), paymenttype);
        }
        return map;
    }

    public Selfpicker getSelfpicker(Long selfpicker_id) {
        return selfpickerRepository.getSelfpickerById(selfpicker_id);
    }

    /**
     * The stored provider preference is parsed with Long.parseLong, so a non-numeric value throws
     * NumberFormatException; the principal is the one of the configured booth.
     */
    public Paymentserviceprovider getActivePaymentserviceprovider() {
        return pspRepository.getCurrentPSPByTypeId(Long.parseLong(preferencesRepository.getPaymentServiceProvider()), principalRepository.getPrincipalByBoothId(preferencesRepository.getBoothId()).getId());
    }

    /**
     * Piece count formatted with the weight formatter, followed by the inventory packingunit name.
     */
    public String getPackcountText(Productorderitem productorderitem) {
        return String.format("%s %s", WiposUtils.getWeightFormatter().format(productorderitem.getPiececountforweighing()), productorderitem.getInventoryPackingunit().getName());
    }

    /**
     * True only when a piece count exists and the inventory and calculation packingunits differ.
     */
    public boolean showPiececount(Productorderitem productorderitem) {
        return productorderitem.getPiececountforweighing() != null && productorderitem.getInventoryPackingunit().getId() != productorderitem.getCalculationPackingunit().getId();
    }

    public void deleteActiveSelfpickerByGroupId(List<Long> selfpickerGroupIds) {
        selfpickerRepository.deleteActiveSelfpickerByGroupId(selfpickerGroupIds);
    }

    /**
     * No dialog when the code handling setting is missing or 1; otherwise only when the
     * packingunit's business case is MEHRZWECKGUTSCHEINEINLOESUNG.
     */
    public boolean isVouchercodeDialogNeeded(long packingunitId) {
        Integer value = settingsDao.getVouchercodeHandling();
        if (value != null && value != 1) {
            Packingunit packingunit = packingunitRepository.getPackingunitById(packingunitId);
            return packingunit.getBusinesscasetype_id() == Businesscasetype.MEHRZWECKGUTSCHEINEINLOESUNG.getId();
        }
        return false;
    }

    /**
     * Keeps amount and packingunit until the code arrives in onHandleVoucherCode, then asks the
     * view to show the code dialog.
     */
    public void showVoucherDialog(Double value, long packingunitId) {
        inputValueCache = value;
        packingunitIdCache = packingunitId;
        showVoucherCodeDialog.postValue(true);
    }

    /**
     * Adds a product voucher for the lines the user chose. The summed quantity of the chosen lines
     * must reach the coupon value, e.g. two lines of quantity 1 against a value of 3 show an error
     * and add nothing. One line and several lines go through different voucherBasketHelper
     * methods, and afterwards the dialog is closed and the basket recalculated.
     */
    public void onSelectBasketItemForVoucherDialogOk(Pair<Coupon, List<Productorderitem>> pair, Context context) {
        Coupon coupon = pair.first;
        List<Productorderitem> selectedProductorderitems = pair.second;
        List<BasketItem> basketItems = new ArrayList<>();
        Double totalQuantityOfSelectedProductorderitems = selectedProductorderitems.stream().mapToDouble((productorderitem)->productorderitem.getQuantity()).sum();
        if (totalQuantityOfSelectedProductorderitems < coupon.getValue()) {
            showError(R.string.msg_error_total_quantity_must_be_at_least_equal_to_or_greater_than_the_required_quantity);
            return;
        }
        if(!selectedProductorderitems.isEmpty()) {
            if(selectedProductorderitems.size() == 1) {
                voucherBasketHelper.onAddVoucherToSingleBasketItem(basketItems, selectedProductorderitems.get(0), coupon);
            } else {
                voucherBasketHelper.onAddVoucherToMultipleBasketItems(basketItems, selectedProductorderitems, coupon);
            }
        }
        dataManager.addProductToBasketSimple(false, basketItems, context);
        showVoucherSelectItemDialog.postValue(Pair.create(false, null));
        onHandleVoucherDone(context);
    }

    public MutableLiveData<Integer> getShowErrorDialog() {
        return showErrorDialog;
    }

    public void showError(int error) {
        showErrorDialog.postValue(error);
    }

    public MutableLiveData<Boolean> getShowOrHideNumpad() {
        return showOrHideNumpad;
    }

    /**
     * Posts true on each call.
     */
    public void toggleNumpadChange() {
        this.showOrHideNumpad.postValue(true);
    }

    public MutableLiveData<Boolean> getShowVoucherCodeDialog() {
        return showVoucherCodeDialog;
    }
    public MutableLiveData<Pair<Boolean, Coupon>> getShowVoucherSelectItemDialog() {
        return showVoucherSelectItemDialog;
    }

    public ObservableField<Boolean> getShowLoyaltyCard() {
        return showLoyaltyCard;
    }

    public MutableLiveData<String> getLoyaltyCardId() {
        return loyaltyCardId;
    }

    public MutableLiveData<Integer> getLoyaltyCardAvailableCoins() {
        return loyaltyCardAvailableCoins;
    }

    public MutableLiveData<Integer> getLoyaltyCardMessageResId() {
        return loyaltyCardMessageResId;
    }

    public MutableLiveData<CustomerCard> getShouldApplyCustomerCardDialog() {
        return shouldApplyCustomerCardDialog;
    }

    public MutableLiveData<Boolean> getShowCouponDialog() {
        return showCouponDialog;
    }

    public MutableLiveData<Boolean> getShowNoProductFoundDialog() {
        return showNoProductFoundDialog;
    }

    public MutableLiveData<Boolean> getShowFullDiscountCanceledDialog() {
        return showFullDiscountCanceledDialog;
    }

    public MutableLiveData<Boolean> getShowFullDiscountChangedDialog() {
        return showFullDiscountChangedDialog;
    }

    public MutableLiveData<Boolean> getIsCancelPaymentAllowed() {
        return isCancelPaymentAllowed;
    }

    /**
     * Run once the refund attempt has finished or was found not needed; the callers show the save
     * error inside it.
     */
    interface OnHandleRefundRollbackDoneCallback {
        void onRefundRollbackDone();
    }

    /**
     * Handed out through showHandleRefundRollbackDialog; calling it starts the refund.
     */
    public interface OnHandleRefundRollbackCallback {
        void onRefundRollback();
    }

    /**
     * Applies a customer card, or clears it when given null. A card's practice mode must match the
     * register's, otherwise an error is shown and nothing changes. The basket voucher is removed
     * first without refresh. If the card has a coupon template, a coupon is created asynchronously
     * and handled as a voucher when it arrives; otherwise the basket is refreshed at once.
     */
    public void applyLoyaltyCard(CustomerCard customerCard, Context context) {
        if (customerCard != null) {
            boolean practisemode = preferencesRepository.isPractisemode();
        if (practisemode && !customerCard.isPractisemode()) {
            showError(R.string.error_real_cardid_in_practisemode);
            return;
        } else if (!practisemode && customerCard.isPractisemode()) {
            showError(R.string.error_demo_cardid_in_live_usage);
            return;
        }
        }
        removeBasketVoucher(false, context);
        basketRepository.applyToActiveProductorderloyalty(customerCard != null ? customerCard.getCardId() : null, customerCard != null ? customerCard.getAvailableCoins() : null);
        updateLoyaltyCard();
        String couponTemplateId = customerCard != null ? customerCard.getCouponTemplateId() : null;
        if (couponTemplateId != null) {
            couponRepository.createCoupon(couponTemplateId, customerCard.getCardId())
                    .thenApply(coupon -> {
                        this.onHandleVoucher(coupon, context);
                        return null;
                    })
                    .exceptionally(throwable -> {
                        WiLog.e(LOGTAG, "applyLoyaltyCard: Gutschein der Mitarbeiter-Karte konnte nicht erstellt werden!", throwable);
                        showError(R.string.error_create_coupon_failed);
                        return null;
                    });
        } else {
            onRefreshBasket(false, context);
        }
    }

    public void setShowCouponDialog(Boolean showCouponDialog) {
        this.showCouponDialog.postValue(showCouponDialog);
    }

    /**
     * Reads the cached order's loyalty; without one the card is hidden, the id is empty and coins
     * are null.
     */
    public void updateLoyaltyCard() {
        Productorderloyalty productorderloyalty = productorder != null ? productorder.getProductorderloyalty() : null;
        showLoyaltyCard.set(productorderloyalty != null);
        loyaltyCardId.postValue(productorderloyalty != null ? productorderloyalty.getCardid() : "");
        loyaltyCardAvailableCoins.postValue(productorderloyalty != null ? productorderloyalty.getCoins() : null);
    }

    /**
     * Subtracts used coins from the shown value and from the active loyalty, e.g. 50 available and
     * 20 used leave 30. Nothing happens while the shown value is null; it is read with getValue,
     * which can lag a pending postValue.
     */
    public void useCoins(int coins) {
        if (loyaltyCardAvailableCoins.getValue() != null) {
            int availableCoins = loyaltyCardAvailableCoins.getValue() - coins;
            loyaltyCardAvailableCoins.postValue(availableCoins);
            Productorderloyalty productorderloyalty = basketRepository.getActiveProductorderloyalty();
            basketRepository.applyToActiveProductorderloyalty(productorderloyalty.getCardid(), productorderloyalty.getCoins() - coins);
        }
    }

    /**
     * Links the loyalty to the saved order before storing it; a missing cash desk id or receipt
     * number is stored as 0.
     */
    private void saveLoyalty(Productorder productorder) {
        Productorderloyalty productorderloyalty = productorder != null ? productorder.getProductorderloyalty() : null;
        if (productorderloyalty != null) {
            productorderloyalty.setProductorder_id(productorder.getId());
            productorderloyalty.setCashdesk_id(productorder.getCashdesk_id() != null ? productorder.getCashdesk_id() : 0L);
            productorderloyalty.setReceiptnumber(productorder.getReceiptnumber() != null ? productorder.getReceiptnumber() : 0L);
            productorderRepository.saveLoyalty(productorderloyalty);
        }
    }

    /**
     * Stores the order's coupons with the error message when redemption failed.
     */
    private void saveUseCouponsNeeded(Productorder productorder, String msg) {
        productorderRepository.saveProductordercoupons(productorder, msg);
    }

    /**
     * Removes the single-purpose voucher redemption lines that carry any of the given codes. The
     * loop runs over a copy of the item list, so removing from the order's own list during it does
     * not break the iteration.
     */
    public void removeVouchersByCode(final List<String> vouchercodesToRemove, Context context) {
        List<Productorderitem> orderitemsOfVoucher = new ArrayList<>();
        orderitemsOfVoucher.addAll(productorder.getOrderItems());
        orderitemsOfVoucher.stream()
                .filter(item -> item.getVouchercode() != null
                                && vouchercodesToRemove.contains(item.getVouchercode())
                                && item.getBusinesscasetype_id().equals(Businesscasetype.EINZWECKGUTSCHEINEINLOESUNG.getId()))
                .forEach(item -> dataManager.removeBasketItemFromProductorder(productorder.getOrderItems(), item, productorder.getActiveBasketVoucher()));

        // Recalculates, puts the order into CashpointOrderHolder and refreshes; a calculation
        // error is shown as a save error with the remove-sale flag set.
        try {
            productorderRepository.recalculate(productorder);
            CashpointOrderHolder.getInstance().setProductorder(productorder);
            onRefreshBasket(false, context);
        } catch (PosCalculationException e) {
            WiLog.e(LOGTAG, "removeVouchersByCode", e);
            onSaveOrderFailed("Bei der Neuberechnung der Werte für den Kauf ist ein Fehler aufgetreten: " + e.getMessage(),true);
        }
    }
}
