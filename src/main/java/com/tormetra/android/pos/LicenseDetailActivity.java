/*
 * Builds one padded text view from the licence that the injected repository holds and makes it the
 * whole screen, with a fixed note in its place when no licence is loaded.
 */
package com.tormetra.android.pos;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tormetra.android.pos.repository.LicenceRepository;

import dagger.hilt.android.AndroidEntryPoint;
import de.tormetra.kmp.core.license.domain.model.License;

import javax.inject.Inject;

/** Shows what the licence repository knows. */
@AndroidEntryPoint(AppCompatActivity.class)
public class LicenseDetailActivity extends Hilt_LicenseDetailActivity {

    @Inject
    LicenceRepository licenceRepository;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Hilt injects licenceRepository during super.onCreate, so the repository must not be used
        // before this call.
        super.onCreate(savedInstanceState);
        setTitle("Lizenzdetails");
        License license = licenceRepository.getLicense();
        TextView text = new TextView(this);
        text.setPadding(32, 32, 32, 32);
        // The licence is read only once, here, so a licence that changes later shows only when the
        // activity is created again.
        text.setText(license == null ? "Keine Lizenz geladen."
                : "Kunde: " + license.getCustomer().getName()
                + "\nModule: " + String.join(", ", license.getModules())
                + "\nwicloud-Gerät: " + license.getWicloudDeviceId()
                + "\nAus dem Zwischenspeicher: " + (license.isFromCache() ? "ja" : "nein"));
        setContentView(text);
    }
}
