/*
 * Full-screen WebView that loads the signage URL and then joins a cashbox over Nearby to receive
 * basket updates. requestHeaderProvider is a static field set from outside before the activity
 * starts; without it the page loads with no extra headers. The activity discovers the cashbox,
 * accepts the connection it requested, and hands each received text to the page's
 * localBasket.onUpdate. onDestroy closes every Nearby endpoint.
 */
package com.tormetra.android.signage;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.tormetra.android.signage.nearby.NearbyEndpointCallback;
import com.tormetra.android.signage.nearby.NearbyInterface;
import com.tormetra.android.signage.nearby.RequestHeaderProvider;

import java.util.HashMap;

/**
 * Second-screen mode: shows the signage page full screen and the baskets a nearby cashbox sends.
 */
public class SignageActivity extends Activity {

    private static RequestHeaderProvider requestHeaderProvider;
    private NearbyInterface nearbyInterface;
    WebView webView;

    public static void setRequestHeaderProvider(RequestHeaderProvider requestHeaderProvider) {
        SignageActivity.requestHeaderProvider = requestHeaderProvider;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // Script must be enabled because basket updates arrive as a JavaScript call.
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(SignagePresentationService.getSignageURL(this),
                requestHeaderProvider == null ? new HashMap<>() : requestHeaderProvider.getHeaders(this));

        nearbyInterface = new NearbyInterface(this);
        nearbyInterface.addCallback(new NearbyEndpointCallback() {
            @Override
            public void requestedConnection(String endpoint, String endpointType, String authName, Boolean incoming) {
                // Accepts only connections this side requested; incoming requests are left
                // unanswered.
                if (!incoming) nearbyInterface.acceptConnection(endpoint);
            }

            @Override
            public void receivedData(String endpoint, String data) {
                // The received text becomes the call's argument as written, so it must be a
                // JavaScript expression such as a JSON object.
                webView.evaluateJavascript("localBasket.onUpdate(" + data + ")", null);
            }
        });
        // Looks for an endpoint advertised as "cashbox:wipos" and requests a connection under the
        // name "secondscreen:wipos".
        nearbyInterface.connectTo("wipos", "cashbox", "secondscreen");
    }

    @Override
    protected void onDestroy() {
        nearbyInterface.close();
        super.onDestroy();
    }
}
