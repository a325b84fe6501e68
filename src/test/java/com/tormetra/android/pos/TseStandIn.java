/*
 * Points the app's TSE settings at a local SigningApiServer and makes TSEService bindable under
 * Robolectric. With ready set, a FiskalyCloudTSE is asked for the serial first; if that fails, the
 * TSEException's own fix is run and awaited, so the TSS is usable before the test starts. The
 * caller owns the returned server and must stop it.
 */
package com.tormetra.android.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.tormetra.android.pos.fiscalisation.de.TSEException;
import com.tormetra.android.pos.fiscalisation.de.TSEService;
import com.tormetra.android.pos.fiscalisation.de.fiskaly.FiskalyCloudTSE;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;

import org.robolectric.Robolectric;

import java.util.concurrent.ExecutionException;

import tse.SigningApiServer;

/** Test support: the TSE in use, the signing API stand-in behind TSEService; a ready TSS has this cashdesk as its client. */
public final class TseStandIn {

    public static SigningApiServer use(Application app, WicashPreferencesRepository prefs, boolean ready) throws Exception {
        // Port 0 lets the server take a free port. The same key, secret, TSS id and serial are
        // written into the preferences below.
        SigningApiServer server = new SigningApiServer(0, "key", "secret");
        server.start();
        prefs.getPreferences().edit().putBoolean(WicashPreferencesRepository.PREF_TSE_USED, true)
                .putString(WicashPreferencesRepository.PREF_TSE_URL, server.getBaseUrl())
                .putString(WicashPreferencesRepository.PREF_TSE_API_KEY, "key")
                .putString(WicashPreferencesRepository.PREF_TSE_API_SECRET, "secret")
                .putString(WicashPreferencesRepository.PREF_TSE_TSS_ID, "tss-1")
                .putString(WicashPreferencesRepository.PREF_CASHDESK_SERIALNUMBER, "K-1").commit();
        if (ready) {
            FiskalyCloudTSE tse = new FiskalyCloudTSE(server.getBaseUrl(), "key", "secret", "tss-1", "K-1");
            try {
                tse.getSerial().get();
            } catch (ExecutionException e) {
                ((TSEException) e.getCause()).fixIssue(null).get();
            }
        }
        // bindService for an intent to TSEService now gets the binder of a service set up here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, TSEService.class), new ComponentName(app, TSEService.class),
                Robolectric.setupService(TSEService.class).onBind(null));
        return server;
    }
}
