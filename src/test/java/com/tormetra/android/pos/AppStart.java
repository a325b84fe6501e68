/*
 * Drives a first start end to end under Robolectric and prints each step instead of asserting. The
 * SyncServer runs locally and its address goes into the sync URL preference. The permission
 * activity is granted everything, and its next intent starts POSLoginActivity. The booth dialog
 * that the login flow shows is then accepted. A step that goes wrong shows as an exception, not as
 * a failed assertion.
 */
package com.tormetra.android.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;

import com.tormetra.android.pos.view.activities.LoginTest;
import com.tormetra.android.pos.view.activities.POSLoginActivity;
import com.tormetra.android.pos.view.activities.RequestPermissionActivity;
import com.tormetra.android.pos.view.fragments.SelectBoothFragment;
import com.tormetra.android.synclog.SyncUtils;
import com.tormetra.android.wiegen.connect.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import syncserver.SyncServer;

/**
 * The start command (mvn -B test -Dtest=AppStart): starts the sync server stand-in, launches the
 * app's launcher activity as Android would, grants what it asks, follows to the login screen, lets
 * the new device set itself up, takes the first booth it offers and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        SyncServer sync = new SyncServer(SyncServer.SEED);
        Application app = RuntimeEnvironment.getApplication();
        // start(0) returns the port the server listens on, and commit writes the URL before any
        // activity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SyncUtils.PREF_SYNC_URL, "http://127.0.0.1:" + sync.start(0)).commit();
        try {
            RequestPermissionActivity gate = Robolectric.buildActivity(RequestPermissionActivity.class).setup().get();
            System.out.println("asks for: " + Arrays.toString(shadowOf(gate).getLastRequestedPermission().requestedPermissions) + "; granting all");
            LoginTest.answer(gate, true);
            // Robolectric only records the intent the gate would start, so it is replayed by hand
            // into the next activity.
            Intent next = shadowOf(gate).getNextStartedActivity();
            System.out.println("opens: " + next.getComponent().getShortClassName() + " " + next.getExtras());

            ActivityController<POSLoginActivity> screen = Robolectric.buildActivity(POSLoginActivity.class, next).setup();
            POSLoginActivity login = screen.get();
            // Device setup runs partly off the main thread, so this polls for up to 500 × 20 ms,
            // about 10 s, idling the main looper each round so that posted results are handled. If
            // the fragment never shows, booths below is null and the test fails there.
            for (int i = 0; i < 500 && login.getSupportFragmentManager().findFragmentByTag(SelectBoothFragment.FRAGTAG) == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            SelectBoothFragment booths = (SelectBoothFragment) login.getSupportFragmentManager().findFragmentByTag(SelectBoothFragment.FRAGTAG);
            Spinner spinner = booths.getDialog().findViewById(R.id.spinner);
            // Reading item 1 needs at least two booths in the adapter.
            System.out.println("booth dialog offers: " + spinner.getAdapter().getItem(0) + ", " + spinner.getAdapter().getItem(1) + "; taking the first");
            ((AlertDialog) booths.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            print(login);
        } finally {
            // Stops the server even when a step throws.
            sync.stop();
        }
    }

    private static void print(AppCompatActivity screen) {
        // Idling first lets the booth choice finish before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getSupportActionBar().getTitle());
        print((ViewGroup) screen.findViewById(android.R.id.content));
    }

    private static void print(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i);
            // Button is a TextView, so it prints here too, marked by brackets. Hidden or empty
            // text views are skipped. The Toolbar subtree is also skipped, since its title is
            // already printed from the action bar.
            if (view.getVisibility() == View.VISIBLE && view instanceof TextView && ((TextView) view).length() > 0) {
                System.out.println((view instanceof Button ? "[" : "") + ((TextView) view).getText() + (view instanceof Button ? "]" : ""));
            } else if (view instanceof ViewGroup && !(view instanceof Toolbar)) {
                print((ViewGroup) view);
            }
        }
    }
}
