/*
 * Turns a saved order into plain text lines and prints them on a ZQ110 over Bluetooth. print
 * builds every line and the QR string up front on the caller's thread, starts an asynchronous
 * connect and returns at once. The actual printing happens later, in a main-looper handler, once
 * the printer reports that it is connected; the handler then feeds paper and disconnects. lines is
 * package-visible and needs no printer.
 */
package com.tormetra.android.pos.print;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tormetra.android.log.WiLog;
import com.tormetra.android.pos.connect.base.bluetooth.BluetoothSettings;
import com.tormetra.android.pos.repository.PaymentRepository;
import com.tormetra.base.pojo.Productorder;
import com.tormetra.base.pojo.ProductorderPaymenttype;
import com.tormetra.base.pojo.Productorderitem;
import com.zebra.zq110.ZQ110;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Prints a saved sale on the receipt printer chosen in settings: a ZQ110 paired over Bluetooth. */
public class ReceiptPrinter {

    private static final String TAG = "ReceiptPrinter";

    /** False when no printer is chosen; otherwise the receipt is printed once the printer is connected. */
    public static boolean print(Context context, Productorder order, PaymentRepository paymentRepository) {
        String address = BluetoothSettings.getDeviceAddress(context, BluetoothSettings.PREF_RECEIPT_PRINTER);
        if (address == null) {
            WiLog.w(TAG, "no receipt printer chosen");
            return false;
        }
        List<String> lines = lines(order, paymentRepository);
        String qrCode = order.buildQRCodeString();
        // A one-element array lets the handler, which is created before the printer exists, reach
        // the instance once it has been assigned. A plain local could not be referenced inside its
        // own initializer.
        ZQ110[] printer = new ZQ110[1];
        printer[0] = new ZQ110(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only the change to the connected state triggers printing and other messages are
                // ignored, so a failed connect prints nothing after print has already returned
                // true.
                if (msg.what == ZQ110.MESSAGE_STATE_CHANGE && msg.arg1 == ZQ110.STATE_CONNECTED) {
                    printer[0].setSingleByteFont(ZQ110.CODE_PAGE_1252_LATIN1);
                    for (String line : lines) {
                        printer[0].printText(line + "\n", ZQ110.ALIGNMENT_LEFT, ZQ110.TEXT_ATTRIBUTE_FONT_A, ZQ110.TEXT_SIZE_HORIZONTAL1, false);
                    }
                    if (qrCode != null) {
                        printer[0].printQrCode(qrCode, ZQ110.ALIGNMENT_CENTER, 4, ZQ110.QR_CODE_MODEL2, false);
                    }
                    printer[0].lineFeed(3, false);
                    printer[0].disconnect();
                }
            }
        }, null);
        printer[0].connect(address);
        return true;
    }

    static List<String> lines(Productorder order, PaymentRepository paymentRepository) {
        List<String> lines = new ArrayList<>();
        lines.add("Beleg-Nr. " + order.getReceiptnumber() + "  " + new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(new Date(order.getCreated())));
        // TreeMap orders VAT totals by rate, so lower rates print first; merge sums items that
        // share a rate, e.g. 7.0→0.49 and 7.0→0.21 give 7.0→0.70.
        Map<Double, Double> vatByRate = new TreeMap<>();
        for (Productorderitem item : order.getOrderItems()) {
            // A missing discount counts as zero; e.g. price 4.50 with a 0.50 discount prints 4,00
            // because the German locale uses a decimal comma.
            double amount = item.getPrice() - value(item.getDiscountvalue());
            lines.add(format("%s x %s", item.getQuantity(), item.getProductname()) + format("  %.2f", amount));
            if (item.getVat() != null) {
                vatByRate.merge(item.getVat(), value(item.getVatamount()), Double::sum);
            }
        }
        lines.add(format("SUMME  %.2f EUR", value(order.getTotal())));
        for (Map.Entry<Double, Double> vat : vatByRate.entrySet()) {
            // %.0f drops the rate's decimals and %% prints a literal percent sign, so rate 19.0
            // with 3.04 gives "darin MwSt. 19 %: 3,04".
            lines.add(format("darin MwSt. %.0f %%: %.2f", vat.getKey(), vat.getValue()));
        }
        for (ProductorderPaymenttype payment : order.getProductorderpayments()) {
            // The payment type must exist, because the lookup result is dereferenced directly.
            lines.add(format("%s  %.2f", paymentRepository.getPaymenttypeById(payment.getPaymenttype_id()).getDescription(), value(payment.getGiven())));
        }
        lines.add(format("Rückgeld  %.2f", value(order.getChange())));
        if (order.getTsetransactionnumber() != null) {
            lines.add("TSE-Seriennr.: " + order.getTseserialnumber());
            lines.add("TSE-Transaktion: " + order.getTsetransactionnumber() + "  Signaturzähler: " + order.getTsesignaturecounter());
            lines.add("Signatur: " + order.getTsesignature());
        }
        return lines;
    }

    private static String format(String format, Object... args) {
        return String.format(Locale.GERMANY, format, args);
    }

    private static double value(Double value) {
        // Null reads as zero, so missing amounts print 0,00 instead of failing on unboxing.
        return value == null ? 0 : value;
    }
}
