/*
 * Collects the master data a booth lacks for the DSFinV-K data, as readable German labels, and
 * shows them together in one dialog. The principal is looked up by booth, and the customer record
 * through the principal's customer id; the address and tax number come from that customer. Rates
 * in use are matched against a fixed rate list with a tolerance of 0.001.
 */
package com.tormetra.android.pos.law.wicash;

import android.app.Activity;

import com.tormetra.android.common.gui.Dialog;
import com.tormetra.android.pos.repository.BoothRepository;
import com.tormetra.android.pos.repository.CustomerRepository;
import com.tormetra.android.pos.repository.PrincipalRepository;
import com.tormetra.android.pos.repository.VatRepository;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.base.pojo.Booth;
import com.tormetra.base.pojo.Customer;
import com.tormetra.base.pojo.Principal;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks the master data of a booth that the German law data (DSFinV-K) needs: the principal's
 * name, address and tax number, and that every VAT rate in use has a DSFinV-K VAT key.
 */
public class WicashDfkaDataChecker {

    /** The rates (percent) that have a DSFinV-K VAT key. */
    private static final double[] DFKA_VAT_RATES = {19.0, 7.0, 10.7, 5.5, 0.0, 16.0, 5.0};

    private final PrincipalRepository principalRepository;
    private final CustomerRepository customerRepository;
    private final VatRepository vatRepository;

    public WicashDfkaDataChecker(PrincipalRepository principalRepository, BoothRepository boothRepository, WicashPreferencesRepository preferencesRepository,
                                 CustomerRepository customerRepository, VatRepository vatRepository) {
        this.principalRepository = principalRepository;
        this.customerRepository = customerRepository;
        this.vatRepository = vatRepository;
    }

    /** True when nothing is missing; otherwise a dialog names what is missing and onDone runs when it closes. */
    public boolean checkWithDialog(Activity activity, Booth booth, Runnable onDone) {
        List<String> missing = getMissingData(booth);
        if (missing.isEmpty()) {
            // No dialog is shown in this case and onDone is not run; the caller carries on by
            // itself.
            return true;
        }
        Dialog.info(activity, "Stammdaten unvollständig", "Für die Daten nach DSFinV-K fehlen:\n- " + String.join("\n- ", missing), onDone);
        return false;
    }

    private List<String> getMissingData(Booth booth) {
        List<String> missing = new ArrayList<>();
        Principal principal = principalRepository.getPrincipalByBoothId(booth.getId());
        // A missing principal or customer id leaves customer null, which reports the address and
        // the tax number as missing too.
        Customer customer = principal == null || principal.getCustomer_id() == null ? null : customerRepository.getById(principal.getCustomer_id());
        if (principal == null || isBlank(principal.getName())) {
            missing.add("Name des Mandanten");
        }
        if (customer == null || isBlank(customer.getStreet()) || isBlank(customer.getZip()) || isBlank(customer.getCity())) {
            missing.add("Adresse des Mandanten");
        }
        if (customer == null || isBlank(customer.getTaxnumber())) {
            missing.add("Steuernummer des Mandanten");
        }
        List<Double> vats = vatRepository.getVatsInUse();
        // Having no rate in use at all counts as missing; otherwise each rate without a key gets
        // its own entry, for example 12.0 gives 'DSFinV-K-Schlüssel für USt 12.0 %'.
        if (vats.isEmpty()) {
            missing.add("USt-Sätze");
        }
        for (double vat : vats) {
            if (!hasDfkaKey(vat)) {
                missing.add("DSFinV-K-Schlüssel für USt " + vat + " %");
            }
        }
        return missing;
    }

    private static boolean hasDfkaKey(double vat) {
        for (double rate : DFKA_VAT_RATES) {
            if (Math.abs(rate - vat) < 0.001) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBlank(String s) {
        // A value of spaces only counts as blank.
        return s == null || s.trim().isEmpty();
    }
}
