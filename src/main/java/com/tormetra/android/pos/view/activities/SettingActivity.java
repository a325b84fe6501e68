/*
 * Settings screen that hosts the preference fragment and applies a dark or light theme from the
 * default night mode. When the current payment provider supports recovery, that provider is
 * initialized. As the Bluetooth activity, it passes activity results to a lazily built extension
 * and stores picked devices. As the booth-selection listener, it supplies active booths as list
 * items. On confirmation it validates the data, stores the new booth with its location and
 * principal, and refreshes the preferences fragment.
 */
package com.tormetra.android.pos.view.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.tormetra.android.pos.connect.base.bluetooth.BluetoothSettings;
import com.tormetra.android.pos.connect.base.bluetooth.app.BluetoothActivityExtension;
import com.tormetra.android.pos.connect.base.bluetooth.app.IBluetoothActivity;
import com.tormetra.android.pos.connect.base.bluetooth.listener.IBluetoothDevicePickListener;
import com.tormetra.android.pos.law.wicash.WicashDfkaDataChecker;
import com.tormetra.android.pos.payment.IPaymentServiceProvider;
import com.tormetra.android.pos.payment.PSPInitParams;
import com.tormetra.android.pos.pojo.SelectBoothFragmentListItem;
import com.tormetra.android.pos.repository.BoothRepository;
import com.tormetra.android.pos.repository.CustomerRepository;
import com.tormetra.android.pos.repository.LocationRepository;
import com.tormetra.android.pos.repository.PaymentServiceProviderRepository;
import com.tormetra.android.pos.repository.PrincipalRepository;
import com.tormetra.android.pos.repository.VatRepository;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.pos.view.fragments.SelectBoothFragment;
import com.tormetra.android.pos.view.fragments.WicashPrefereneceFragment;
import com.tormetra.android.pos.view.fragments.WiposPreferencesFragment;
import com.tormetra.android.view.BaseClickListener;
import com.tormetra.android.wiegen.connect.R;
import com.tormetra.base.pojo.Booth;
import com.tormetra.base.pojo.Location;
import com.tormetra.base.pojo.Principal;

import dagger.hilt.android.AndroidEntryPoint;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;

@AndroidEntryPoint(AppCompatActivity.class)
public class SettingActivity extends Hilt_SettingActivity implements SelectBoothFragment.SelectBoothFragmentListener,
        IBluetoothActivity, IBluetoothDevicePickListener {

    private static final String LOGTAG = SettingActivity.class.getCanonicalName();

    /**
     * Hilt fills these fields during super.onCreate, so they may only be used after that call.
     */
    @Inject
    WicashPreferencesRepository prefRepo;

    @Inject
    PaymentServiceProviderRepository pspRepository;
    @Inject
    CustomerRepository customerRepository;
    @Inject
    LocationRepository locationRepository;
    @Inject
    PrincipalRepository principalRepository;
    @Inject
    BoothRepository boothRepository;
    @Inject
    VatRepository vatRepository;

    private BluetoothActivityExtension extension;

    @Override
    public BluetoothActivityExtension getBluetoothExtension() {
        // Created on first use and then reused, so every caller shares one extension instance.
        if (extension == null) {
            extension = new BluetoothActivityExtension(this);
        }
        return extension;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is also handed to the Bluetooth extension after the base class has handled
        // it.
        getBluetoothExtension().onActivityResult(requestCode, resultCode, data);
    }

    public void onDevicePicked(String key, String deviceName, String deviceAddress) {
        Log.d(LOGTAG, "device picked for key '" + key + "': " + deviceName + " (" + deviceAddress + ")");
        // The device name and address are saved under the given key.
        BluetoothSettings.saveDeviceSharedPreferences(this, key, deviceName, deviceAddress);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be chosen before super.onCreate for it to affect the inflated layout.
        if(AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES) {
            setTheme(R.style.AppTheme_Dark);
        } else {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        final IPaymentServiceProvider psp = pspRepository.getCurrentPaymentserviceproviderImpl();
        // A null provider skips initialization entirely, and so does one without recovery support.
        if (psp != null) {
                if (psp.supportsRecovery()) {
                    psp.init(new PSPInitParams(this));
                }
        }
        // replace swaps out whatever fragment already sits in the container instead of stacking a
        // second one.
        getSupportFragmentManager().beginTransaction().replace(R.id.settingsIncludeLayout, new WicashPrefereneceFragment(), WicashPrefereneceFragment.FRAG_TAG).commit();

    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Set up in onPostCreate, when the content view and toolbar exist.
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Einstellungen");
        toolbar.setNavigationOnClickListener(new BaseClickListener() {
            @Override
            public void onHandleClick(View view) {
                // With no fragment on the back stack the screen closes; otherwise the back press
                // pops the topmost fragment.
                if (SettingActivity.this.getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    SettingActivity.this.finish();
                } else {
                    SettingActivity.this.onBackPressed();
                }
            }
        });
    }

    @Override
    public void onDialogPositivClick(DialogFragment dialogFragment) {
        Dialog dialogView = dialogFragment.getDialog();
        Spinner spinner = dialogView.findViewById(R.id.spinner);
        // The chosen item is read from the spinner inside the dialog's own view.
        SelectBoothFragmentListItem selected = (SelectBoothFragmentListItem) spinner.getSelectedItem();
        Booth booth = selected.getBooth();

        // If the data check fails, the method returns and leaves the dialog open.
        boolean checkOk = new WicashDfkaDataChecker(
                principalRepository, boothRepository, prefRepo, customerRepository, vatRepository
        ).checkWithDialog(this, booth, () -> { });
        if (!checkOk) {
            return;
        }
        Location location = locationRepository.getLocationByBoothId(booth.getId());
        Principal principal = principalRepository.getPrincipalByBoothId(booth.getId());
        // The dialog closes only when the update succeeds; on failure it stays visible.
        boolean success = prefRepo.updateSelectedBooth(booth, location, principal, this);
        if (success) {
            // Casts the first attached fragment to WiposPreferencesFragment so its preferences
            // show the newly selected booth.
            WiposPreferencesFragment frag = (WiposPreferencesFragment) getSupportFragmentManager().getFragments().get(0);
            if (frag != null) {
                frag.refreshPreferences();
            }
            dialogFragment.dismiss();
        }
    }

    @Override
    public List<SelectBoothFragmentListItem> getDataset() {
        // Converts each active booth into a list item for the selection dialog.
        return boothRepository.getActiveBoothAsList().stream().map(booth -> mapToBoothListItem(booth)).collect(Collectors.toList());
    }

    private SelectBoothFragmentListItem mapToBoothListItem(Booth booth) {
        // The flag is set when the booth's principal id equals the stored licence principal.
        boolean lizencePrincipal = booth.getPrincipal_id() == prefRepo.getLicencePrincipal();
        return new SelectBoothFragmentListItem(booth.getId(), booth.getName(), booth, lizencePrincipal);
    }

}
