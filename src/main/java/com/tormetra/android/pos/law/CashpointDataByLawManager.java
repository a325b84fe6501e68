/*
 * Turns each sale and each cashbook closing into semicolon-separated rows of the DSFinV-K export
 * files and stores them as Lawrecord rows in SQLite, where WicashDataByLawHelper later exports and
 * archives them. Every row goes through add, which prefixes the cashdesk serial number, quotes
 * text and replaces any earlier row with the same file and key. Saving the same sale again
 * therefore overwrites its rows instead of doubling them. vatKey maps each rate to the VAT key
 * shared by the line, per-VAT and TSE process-data output.
 */
package com.tormetra.android.pos.law;

import android.content.Context;

import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.base.pojo.Cashbook;
import com.tormetra.base.pojo.Paymenttype;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.Productorderitem;
import com.tormetra.base.pojo.ProductorderPaymenttype;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.EntryPointAccessors;
import dagger.hilt.components.SingletonComponent;

/** Stores the DSFinV-K data of each sale and cashbook as rows of its export files. */
public class CashpointDataByLawManager {

    /** The DSFinV-K files this app writes, with their columns. */
    public static final Map<String, String> HEADERS = new LinkedHashMap<>();
    public static final String PROCESS_TYPE = "Kassenbeleg-V1";
    /** DSFinV-K VAT keys 1..5 by rate: normal, reduced, the two average rates, zero. */
    private static final double[] VAT_RATES = {19.0, 7.0, 10.7, 5.5, 0.0};

    static {
        // The insertion order of this LinkedHashMap is the order in which the export writes the
        // files; a file missing here is never exported.
        HEADERS.put("transactions.csv", "Z_KASSE_ID;BON_ID;BON_NR;BON_TYP;BON_STORNO;BON_START;BON_ENDE;BEDIENER_ID;UMS_BRUTTO");
        HEADERS.put("transactions_vat.csv", "Z_KASSE_ID;BON_ID;UST_SCHLUESSEL;BON_BRUTTO;BON_NETTO;BON_UST");
        HEADERS.put("lines.csv", "Z_KASSE_ID;BON_ID;POS_ZEILE;ARTIKELTEXT;GV_TYP;MENGE;STK_BR;UST_SCHLUESSEL;POS_BRUTTO");
        HEADERS.put("datapayment.csv", "Z_KASSE_ID;BON_ID;ZAHLART_TYP;ZAHLART_NAME;BASISWAEH_BETRAG");
        HEADERS.put("transactions_tse.csv", "Z_KASSE_ID;BON_ID;TSE_ID;TSE_TANR;TSE_TA_START;TSE_TA_ENDE;TSE_TA_VORGANGSART;TSE_TA_SIGZ;TSE_TA_SIG;TSE_TA_FEHLER;TSE_VORGANGSDATEN");
        HEADERS.put("cashpointclosing.csv", "Z_KASSE_ID;Z_NR;Z_ERSTELLUNG;Z_BUCHUNGSTAG;Z_START_ID;Z_ENDE_ID");
    }

    @EntryPoint
    @InstallIn(SingletonComponent.class)
    public interface LawEntryPoint {
        WiSQLiteOpenHelper sqlHelper();

        WicashPreferencesRepository prefRepo();
    }

    private final WiSQLiteOpenHelper sqlHelper;
    private final String cashdesk;

    private CashpointDataByLawManager(WiSQLiteOpenHelper sqlHelper, WicashPreferencesRepository prefRepo) {
        this.sqlHelper = sqlHelper;
        this.cashdesk = prefRepo.getCashdeskSerialnumber();
    }

    /**
     * Creates a new manager on every call, taking its dependencies from the application's Hilt
     * component; the constructor reads the cashdesk serial number once, so a later change reaches
     * only managers created afterwards.
     */
    public static CashpointDataByLawManager getInstance(Context context) {
        LawEntryPoint deps = EntryPointAccessors.fromApplication(context.getApplicationContext(), LawEntryPoint.class);
        return new CashpointDataByLawManager(deps.sqlHelper(), deps.prefRepo());
    }

    public void save(Productorder order) {
        String bon = String.valueOf(order.getId());
        // The delivery date, when set, is the receipt end time and dates all rows of the sale;
        // otherwise the creation time is used.
        long time = order.getDeliverydate() > 0 ? order.getDeliverydate() : order.getCreated();
        add("transactions.csv", bon, time, bon, order.getReceiptnumber(), order.isReceiptAbortion() ? "AVBelegabbruch" : "Beleg", 0,
                date(order.getCreated()), date(time), order.getCreator_person_id(), amount(order.getTotal()));
        Map<Integer, Double> byVat = new TreeMap<>();
        int line = 0;
        // Cancelled and cancelling lines are left out, so line numbers count only active lines,
        // starting at 1 and keyed bon:n.
        for (Productorderitem item : order.getOrderItems()) {
            if (item.is_canceled() || item.isIs_cancelingitem()) {
                continue;
            }
            double gross = gross(item);
            int key = vatKey(item.getVat());
            byVat.merge(key, gross, Double::sum);
            add("lines.csv", bon + ":" + ++line, time, bon, line, item.getProductname(), "Umsatz", item.getQuantity(),
                    amount(item.getUnitprice()), key, amount(gross));
        }
        byVat.forEach((key, gross) -> {
            // Example: gross 11.90 under key 1 gives net 11.90/1.19 = 10.00 and VAT 1.90; key 6,
            // an unknown rate, is treated as 0 %, so its net equals its gross.
            double net = gross / (1 + (key > VAT_RATES.length ? 0 : VAT_RATES[key - 1]) / 100);
            add("transactions_vat.csv", bon + ":" + key, time, bon, key, amount(gross), amount(net), amount(gross - net));
        });
        for (ProductorderPaymenttype payment : order.getProductorderpayments()) {
            boolean cash = payment.getPaymenttype_id() == Paymenttype.CASH;
            // ZAHLART_NAME receives the payment type id, and each payment row is keyed by the
            // payment's own id.
            add("datapayment.csv", bon + ":" + payment.getId(), time, bon, cash ? "Bar" : "Unbar", payment.getPaymenttype_id(), amount(payment.getGiven()));
        }
        // A sale without a TSE transaction number counts as unsigned: its start and end stay
        // empty, and TSE_TA_FEHLER says the TSE failed.
        boolean signed = order.getTsetransactionnumber() != null;
        add("transactions_tse.csv", bon, time, bon, order.getTseserialnumber(), order.getTsetransactionnumber(),
                signed ? date(order.getTsestart()) : "", signed ? date(order.getTseend()) : "", order.getTseprocesstype(),
                order.getTsesignaturecounter(), order.getTsesignature(), signed ? "" : "TSE ausgefallen", order.getTseprocessdata());
    }

    public void save(Cashbook cashbook) {
        // A cashbook without an end time is dated now; Z_BUCHUNGSTAG is the day the cashbook
        // started, and Z_ERSTELLUNG is the closing time.
        long time = cashbook.getEndtime() > 0 ? cashbook.getEndtime() : System.currentTimeMillis();
        add("cashpointclosing.csv", String.valueOf(cashbook.getId()), time, cashbook.getId(), date(time),
                new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date(cashbook.getStarttime())),
                cashbook.getStartreceiptnumber(), cashbook.getEndreceiptnumber());
    }

    /** The TSE process data of a sale: its gross amounts by VAT key 1..5, then its payments, cash and non-cash. */
    public static String processData(Productorder order) {
        double[] byVat = new double[VAT_RATES.length];
        for (Productorderitem item : order.getOrderItems()) {
            int key = vatKey(item.getVat());
            // Key 6 has no slot, so lines with an unknown rate are left out of the process data.
            if (!item.is_canceled() && !item.isIs_cancelingitem() && key <= byVat.length) {
                byVat[key - 1] += gross(item);
            }
        }
        List<String> vat = new ArrayList<>();
        for (double sum : byVat) {
            vat.add(String.format(Locale.ROOT, "%.2f", sum));
        }
        double cash = 0;
        double other = 0;
        for (ProductorderPaymenttype payment : order.getProductorderpayments()) {
            double given = payment.getGiven() == null ? 0 : payment.getGiven();
            if (payment.getPaymenttype_id() == Paymenttype.CASH) {
                cash += given;
            } else {
                other += given;
            }
        }
        // Example: lines of 11.90 at 19 % paid with 6.90 cash and 5.00 by card give
        // Beleg^11.90_0.00_0.00_0.00_0.00^6.90:Bar_5.00:Unbar; the cash part is always written,
        // the non-cash part only when it is not zero.
        String payments = String.format(Locale.ROOT, "%.2f:Bar", cash) + (other != 0 ? String.format(Locale.ROOT, "_%.2f:Unbar", other) : "");
        return (order.isReceiptAbortion() ? "AVBelegabbruch" : "Beleg") + "^" + String.join("_", vat) + "^" + payments;
    }

    private static double gross(Productorderitem item) {
        // Example: price 10.00 with discount 1.00 and rounding 0.02 gives 8.98; a null discount or
        // rounding counts as zero.
        double gross = item.getPrice();
        gross -= item.getDiscountvalue() == null ? 0 : item.getDiscountvalue();
        gross -= item.getRoundingvalue() == null ? 0 : item.getRoundingvalue();
        return gross;
    }

    private static int vatKey(Double rate) {
        for (int i = 0; i < VAT_RATES.length; i++) {
            if (rate != null && Math.abs(rate - VAT_RATES[i]) < 0.001) {
                return i + 1;
            }
        }
        // A null rate falls back to key 5, the zero rate; a rate that differs from every listed
        // value by 0.001 or more, such as 16, gets key 6.
        return rate == null ? 5 : 6;
    }

    private void add(String file, String key, long time, Object... values) {
        StringBuilder record = new StringBuilder(cashdesk == null ? "" : quote(cashdesk));
        for (Object value : values) {
            // Text is quoted and other values go in through their string form; a null leaves the
            // field empty between its semicolons.
            record.append(';').append(value == null ? "" : value instanceof String ? quote((String) value) : value);
        }
        Lawrecord row = new Lawrecord(file, file + ":" + key, time, record.toString());
        // Deleting by recordkey before inserting keeps one row per file and key.
        sqlHelper.getWritableDatabase().delete("Lawrecord", "recordkey = ?", new String[]{row.getRecordkey()});
        sqlHelper.insertWithNextPositiveId(row);
    }

    private static String quote(String text) {
        // Doubles inner quotes as CSV requires: a"b becomes "a""b".
        return "\"" + text.replace("\"", "\"\"") + "\"";
    }

    private static BigDecimal amount(Double value) {
        // BigDecimal.valueOf works from the double's decimal string, so 2.675 rounds HALF_UP to
        // 2.68; the fixed scale prints 12.3 as 12.30.
        return value == null ? null : BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP);
    }

    private static String date(long millis) {
        // Formatted in the device's default time zone, with no zone suffix.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date(millis));
    }
}
