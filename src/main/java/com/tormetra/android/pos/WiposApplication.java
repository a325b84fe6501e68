/*
 * Application class whose Hilt annotation sets up the app-wide injection component.
 */
package com.tormetra.android.pos;

import android.app.Application;

import dagger.hilt.android.HiltAndroidApp;

@HiltAndroidApp(Application.class)
public class WiposApplication extends Hilt_WiposApplication {
}
