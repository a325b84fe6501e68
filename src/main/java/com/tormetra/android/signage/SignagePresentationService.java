/*
 * Shows the signage web page full-screen on a secondary presentation display and feeds it basket
 * updates. onStartCommand takes the presentation display of the selected live-video route, wraps
 * it in a themed context, creates a WebView that loads the URL from preferences, and adds it as an
 * overlay window. A broadcast receiver passes each basket JSON into the page, and a preference
 * listener reloads the page when the URL setting changes. onDestroy removes the view and
 * unregisters the listener and the receiver. The service stops itself when the route has no
 * display or the display name contains a marker string.
 */
package com.tormetra.android.signage;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.MediaRouter;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.tormetra.android.log.WiLog;

public class SignagePresentationService extends Service {

    /**
     * Key of the page URL setting; a missing or empty value falls back to the bundled asset.
     */
    public static final String SIGNAGE_URL_PREFERENCE = "pref_signage_url";
    public static final String DEFAULT_SIGNAGE_URL = "file:///android_asset/index.html";
    /**
     * Broadcast action shared with SignageBasket's local screen endpoint.
     */
    public static final String UPDATE_CUSTOMER_SCREEN = "update_customer_screen";
    private static final String LOGTAG = SignagePresentationService.class.getName();
    WebView webView;
    /**
     * Non-null only once a page window is being shown, which is how repeated starts are detected.
     */
    WindowManager wm;

    /**
     * True only when a live-video route is selected and has a presentation display; no
     * display-name filter is applied here.
     */
    public static boolean hasPresentationScreen(Context context) {
        MediaRouter mr = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        MediaRouter.RouteInfo presentationRoute = mr.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);
        return presentationRoute != null && presentationRoute.getPresentationDisplay() != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Full-screen opaque overlay; TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps
     * permission on Android 8 and later.
     */
    private WindowManager.LayoutParams buildLayout() {
        return new WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.MATCH_PARENT,
            0,
            0,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            0,
            PixelFormat.OPAQUE
        );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context appContext = getApplicationContext();
        MediaRouter mr = (MediaRouter) appContext.getSystemService(Context.MEDIA_ROUTER_SERVICE);
        MediaRouter.RouteInfo presentationRoute = mr.getSelectedRoute(MediaRouter.ROUTE_TYPE_LIVE_VIDEO);

        Context displayContext;

        if (presentationRoute != null) {
            Display presentationDisplay = presentationRoute.getPresentationDisplay();

            // A display whose name contains this marker is not used; the service stops without
            // showing anything.
            if (presentationDisplay != null && presentationDisplay.getName().contains("teamviewer")) {
                stopSelf();
                return START_NOT_STICKY;
            }

            boolean isDisplayValid = presentationDisplay != null;
            WiLog.d(LOGTAG, "showPresentation: presentationDisplay is " + (isDisplayValid ? "not null" : "null"));
            if (isDisplayValid) {
                // A further start while the page is shown leaves it as it is.
                if (wm != null) {
                    return START_NOT_STICKY;
                }
                // The WebView must be built on the display's context so it renders on the
                // presentation screen.
                displayContext = buildDisplayContext(presentationDisplay);
                webView = new WebView(displayContext);

                // RECEIVER_NOT_EXPORTED limits the receiver to this app's own broadcasts, such as
                // SignageBasket's.
                ContextCompat.registerReceiver(
                    displayContext.getApplicationContext(),
                    messageSink,
                    new IntentFilter(UPDATE_CUSTOMER_SCREEN),
                    ContextCompat.RECEIVER_NOT_EXPORTED
                );

                if (webView != null) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(
                        displayContext.getApplicationContext()
                    );

                    // Reads the URL through getSignageURL, so clearing the setting to an empty
                    // value reloads the default page.
                    updatePreferencesListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                        @Override
                        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                            if (key.equals(SIGNAGE_URL_PREFERENCE)) {
                                webView.loadUrl(getSignageURL(displayContext.getApplicationContext()));
                            }
                        }
                    };

                    prefs.registerOnSharedPreferenceChangeListener(updatePreferencesListener);
                }
                
                // JavaScript must be enabled because basket updates are delivered with
                // evaluateJavascript.
                webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                webView.getSettings().setJavaScriptEnabled(true);
                WebView.setWebContentsDebuggingEnabled(true);
                webView.loadUrl(getSignageURL(getApplicationContext()));

                // buildDisplayContext makes this return the display's own window manager, so the
                // overlay appears on the presentation screen.
                wm = (WindowManager) displayContext.getSystemService(Context.WINDOW_SERVICE);

                wm.addView(webView, buildLayout());
            } else {
                stopSelf();
            }
        }

        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Wraps the display context in the app theme while keeping the WindowManager captured from the
     * unwrapped display context, so windows still target that display. Returns null when the
     * package info cannot be read.
     */
    private Context buildDisplayContext(Display display) {
        Context displayContext = createDisplayContext(display);
        WiLog.i(LOGTAG, "DisplayName: " + display.getName());

        WindowManager wmi = (WindowManager) displayContext.getSystemService(Context.WINDOW_SERVICE);

        int themeID;
        try {
            themeID = getPackageManager()
                .getPackageInfo(getPackageName(), 0)
                .applicationInfo.theme;
            Log.d(LOGTAG, "ThemeID: " + themeID);

            displayContext = new ContextThemeWrapper(displayContext, themeID) {
                @Override
                public Object getSystemService(String name) {
                    if (Context.WINDOW_SERVICE.equals(name)) {
                        return wmi;
                    } else {
                        return super.getSystemService(name);
                    }
                }
            };

        } catch (PackageManager.NameNotFoundException nameNotFound) {
            Log.d(LOGTAG, "Application Theme not found");
            displayContext = null;
        }
        return displayContext;
    }

    @Override
    public void onDestroy() {
        // Removes the page window only if one was set up.
        if (wm != null) wm.removeView(webView);
        if (updatePreferencesListener != null) {
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(updatePreferencesListener);
        }
        if (messageSink != null) {
            // Unregistering a receiver that was never registered, e.g. when the service stopped
            // before showing a page, throws IllegalArgumentException, which is only logged.
            try {
                getApplicationContext().unregisterReceiver(messageSink);
            } catch (IllegalArgumentException e) {
                WiLog.w(LOGTAG, e.getMessage());
            }
        }
        super.onDestroy();
    }

    /**
     * Kept in a field because SharedPreferences holds listeners weakly, so a listener with no
     * other reference could be collected.
     */
    protected SharedPreferences.OnSharedPreferenceChangeListener updatePreferencesListener;

    /**
     * Inserts the basket JSON text directly as a JavaScript argument, e.g. "null" becomes
     * localBasket.onUpdate(null).
     */
    private BroadcastReceiver messageSink = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String basket = bundle.getString("basket");
            if (webView != null)
                webView.evaluateJavascript("localBasket.onUpdate(" + basket + ")", null);
        }
    };

    /**
     * Opens the file named after the package plus "_preferences", the same file
     * PreferenceManager's default preferences use, so this read sees what the listener watches.
     */
    protected static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    protected static String getSignageURL(Context context) {
        String signageURL = getPreferences(context).getString(
            SIGNAGE_URL_PREFERENCE,
            DEFAULT_SIGNAGE_URL
        );
        return (signageURL.equals("")) ? DEFAULT_SIGNAGE_URL : signageURL;
    }
}
