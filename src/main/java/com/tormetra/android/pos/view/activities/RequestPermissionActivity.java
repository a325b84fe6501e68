/*
 * Gates app start on permissions: on each resume it checks every runtime permission in the
 * version-dependent list and launches one system request for the whole list when any is missing.
 * Requests repeat while a denied entry may still be asked for. Then, when a presentation screen
 * exists, overlay permission is checked or obtained through the system settings screen before the
 * signage service starts. The login activity opens last and this activity finishes. The launcher
 * must be registered in onCreate before onResume can launch it.
 */
package com.tormetra.android.pos.view.activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.tormetra.android.pos.R;
import com.tormetra.android.signage.SignagePresentationService;

import java.util.ArrayList;
import java.util.Map;

public class RequestPermissionActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String LOGTAG = RequestPermissionActivity.class.getCanonicalName();

    /**
     * Request code for the overlay settings screen; handleOverlayPermissionResult ignores results
     * carrying any other code.
     */
    private final int OVERLAY_PERMISSION_RESULT_CODE = 3;

    private ProgressDialog waitDialog = null;

    /**
     * Only the first result is examined, so a null or empty array counts as not granted.
     */
    public static boolean isGranted(int[] grantResults){
        return grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
    }

    public RequestPermissionActivity(){
        super();
    }


    private ActivityResultLauncher<String[]> multiplePermissionLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window being created.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // Activity result launchers have to be registered before the activity is started, which is
        // why this happens here and not in onResume.
        multiplePermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                results -> {
                    Log.d("PERMISSIONS", "Launcher result: " + results.toString());
                    // A denied entry the system still asks for re-requests the whole list; once
                    // every denied one is denied for good, the overlay step is reached without it.
                    if (results.entrySet().stream().anyMatch(result -> !result.getValue() && ActivityCompat.shouldShowRequestPermissionRationale(this, result.getKey()))) {
                        Log.d("PERMISSIONS", "At least one of the permissions was not granted, launching again...");
                        multiplePermissionLauncher.launch(PERMISSITONLIST);
                    } else {
                        maybeAskForCanDrawOverlayPermission();
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this activity checks the permission state again.
        askPermissions(multiplePermissionLauncher);
    }

    private void askPermissions(ActivityResultLauncher<String[]> multiplePermissionLauncher) {
        // When every permission is already held, no dialog is shown and the flow moves straight on
        // to the overlay step.
        if (!hasPermissions(PERMISSITONLIST)) {
            Log.d("PERMISSIONS", "Launching multiple contract permission launcher for ALL required permissions");
            multiplePermissionLauncher.launch(PERMISSITONLIST);
        } else {
            Log.d("PERMISSIONS", "All permissions are already granted");
            maybeAskForCanDrawOverlayPermission();
        }
    }

    /**
     * Check if all permission specified in the 'permissions' array are granted
     */
    private boolean hasPermissions(String[] permissions) {
        // Stops at the first permission not granted. A null array gives false, while an empty
        // array gives true because the loop never runs.
        if (permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    Log.d("PERMISSIONS", "Permission is not granted: " + permission);
                    return false;
                }
                Log.d("PERMISSIONS", "Permission already granted: " + permission);
            }
            return true;
        }
        return false;
    }

    /**
     * Works on the dialog passed in, not on the field. Showing builds a non-cancelable
     * indeterminate spinner only when none exists yet and returns it. Hiding dismisses it and
     * returns null so the caller can clear its reference.
     */
    private ProgressDialog showOrHideProgressDialog(boolean show, ProgressDialog waitDialog, String title, String message) {
        if(show) {
            if (waitDialog == null) {
                waitDialog = new ProgressDialog(this);
                waitDialog.setTitle(title);
                waitDialog.setMessage(message);
                waitDialog.setCancelable(false);
                waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                waitDialog.setIndeterminate(true);
            }
            waitDialog.show();
            return waitDialog;
        }else{
            if (waitDialog != null) {
                waitDialog.dismiss();
            }
            return null;
        }
    }

    private void startIntegratedCustomerScreen() {
        startService(new Intent(this, SignagePresentationService.class));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not examined, so returning from the overlay settings screen starts the
        // service and continues whatever the user chose there.
        handleOverlayPermissionResult(requestCode);
    }

    private void handleOverlayPermissionResult(int requestCode) {
        if (requestCode == OVERLAY_PERMISSION_RESULT_CODE) {
            startIntegratedCustomerScreen();
            proceed();
        }
    }

    /**
     * Three outcomes: no presentation screen leads straight to proceed. A screen with overlay
     * already allowed starts the service and then proceeds. A screen without it opens settings and
     * returns early, so proceed runs later from onActivityResult.
     */
    private void maybeAskForCanDrawOverlayPermission() {
        if (SignagePresentationService.hasPresentationScreen(this)) {
            if (!Settings.canDrawOverlays(this)) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, OVERLAY_PERMISSION_RESULT_CODE);
                return;
            }
            startIntegratedCustomerScreen();
        }
        proceed();
    }

    private void proceed() {
        Intent startNextActivity = new Intent(this, POSLoginActivity.class);
        startNextActivity.putExtra(POSLoginActivity.EXTRA_SYNC_NOW, true);
        startNextActivity.putExtra(POSLoginActivity.EXTRA_SETUP_TSE, true);
        startActivity(startNextActivity);
        // finish removes this activity, so back navigation from the login screen does not return
        // here.
        finish();
    }

    /**
     * Built once per instance at construction. For example, below API 31 it holds three
     * permissions, on API 31 and 32 it holds seven, and from API 33 it holds eight.
     */
    private final String[] PERMISSITONLIST = new ArrayList<String>() {{
        add(Manifest.permission.READ_PHONE_STATE);
        add(Manifest.permission.CAMERA);
        add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            add(Manifest.permission.SCHEDULE_EXACT_ALARM);
            add(Manifest.permission.BLUETOOTH_CONNECT);
            add(Manifest.permission.BLUETOOTH_SCAN);
            add(Manifest.permission.BLUETOOTH_ADVERTISE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            add(Manifest.permission.NEARBY_WIFI_DEVICES);
        }
    }}.toArray(new String[]{});

    // four days in seconds
    private final int WICASH_LOG_EXIPRY_TIME = 345600;

}
