/*
 * Provides the app-wide currency NumberFormat through Hilt.
 */
package com.tormetra.android.pos.di;

import java.text.NumberFormat;
import java.util.Locale;

import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;

@Module
@InstallIn(SingletonComponent.class)
public class FormatModule {

    /** Amounts in euro, formatted the German way. */
    @Provides
    public static NumberFormat provideCurrencyFormatter() {
        // Unscoped, so each injection gets its own instance. Example: 12.5 formats as 12,50 €.
        return NumberFormat.getCurrencyInstance(Locale.GERMANY);
    }
}
