/*
 * Groups app-wide constants in nested classes; the locale table is a mutable HashMap filled by a
 * static initializer when LOCALE is first loaded.
 */
package com.tormetra.android.common;

import java.util.HashMap;
import java.util.Map;

public class Constants {

    public static class LOCALE {
        /** Language id of the master data to the locale abbreviation. */
        public static final Map<Long, String> ABBREVIATION = new HashMap<>();

        static {
            ABBREVIATION.put(1L, "de");
            ABBREVIATION.put(2L, "en");
            ABBREVIATION.put(3L, "fr");
            ABBREVIATION.put(4L, "bg");
        }
    }
}
