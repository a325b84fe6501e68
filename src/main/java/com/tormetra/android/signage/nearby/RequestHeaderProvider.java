/*
 * Supplies, for a given context, the header names and values a signage page request carries.
 */
package com.tormetra.android.signage.nearby;

import android.content.Context;

import java.util.Map;

/** The HTTP headers a signage page is loaded with. */
public interface RequestHeaderProvider {

    Map<String, String> getHeaders(Context context);
}
