/*
 * Supplies the HTTP headers sent with signage requests, reading the location and cashdesk ids from
 * the preferences anew on every call, so a changed setting reaches the next request.
 */
package com.tormetra.android.pos.helper;

import android.content.Context;

import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.signage.nearby.RequestHeaderProvider;

import java.util.HashMap;
import java.util.Map;

/** Tells the signage server which location and cashdesk the page is shown at. */
public class SignageRequestHeaderProvider implements RequestHeaderProvider {

    @Override
    public Map<String, String> getHeaders(Context context) {
        WicashPreferencesRepository prefs = new WicashPreferencesRepository(context);
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Location-Id", String.valueOf(prefs.getLocationId()));
        headers.put("X-Cashdesk-Id", String.valueOf(prefs.getCashdeskId()));
        return headers;
    }
}
