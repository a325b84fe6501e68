/*
 * Moves rows between the local database and the sync server. Requests go to the configured base
 * URL plus a path, bodies and answers are JSON, and row lists travel as one JSON object per line.
 * Rows to upload are found by comparing each row's current JSON with the JSON last sent, which the
 * Syncstate table keeps per synctype and row id. sync uploads first, downloads after that, and
 * then records either the time or the error message in the default shared preferences.
 */
package com.tormetra.android.synclog;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.tormetra.android.pos.config.CheckInitData;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;
import com.tormetra.android.synclog.pojo.DeviceRegistration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import dagger.hilt.EntryPoint;
import dagger.hilt.InstallIn;
import dagger.hilt.android.EntryPointAccessors;
import dagger.hilt.components.SingletonComponent;

/**
 * The sync client. It speaks JSON over HTTP with the sync server named by the setting
 * PREF_SYNC_URL: a device registers and gets a pool of ids, downloads the rows of each synctype into
 * the table of that name, and uploads the rows it made itself and the person rows whenever they
 * changed.
 */
public class SyncUtils {

    public static final String PREF_SYNC_URL = "pref_sync_url";
    /**
     * Set to the current time in milliseconds after a successful sync. PREF_SYNC_ERROR holds the
     * last failure's message and is removed on success.
     */
    public static final String PREF_LAST_SYNC = "pref_last_sync";
    public static final String PREF_SYNC_ERROR = "pref_sync_error";

    /**
     * Integral JSON numbers become Long and other numbers become Double, so an id read as 5 goes
     * back into SQLite as integer 5, not real 5.0. Both upload and the Syncstate comparison
     * serialise rows through this one instance, so equal rows give equal text.
     */
    private static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).disableHtmlEscaping().create();

    @EntryPoint
    @InstallIn(SingletonComponent.class)
    public interface SqlHelperEntryPoint {
        WiSQLiteOpenHelper sqlHelper();
    }

    public static WiSQLiteOpenHelper getSqlHelper(Context context) {
        return EntryPointAccessors.fromApplication(context.getApplicationContext(), SqlHelperEntryPoint.class).sqlHelper();
    }

    public static DeviceRegistration getDeviceRegistration(WiSQLiteOpenHelper sqlHelper) {
        List<DeviceRegistration> registrations = sqlHelper.select(DeviceRegistration.class);
        return registrations.isEmpty() ? null : registrations.get(0);
    }

    public static long getFreeIdsCount(WiSQLiteOpenHelper sqlHelper) {
        return freeIds(getDeviceRegistration(sqlHelper));
    }

    private static long freeIds(DeviceRegistration registration) {
        // Free ids, both ends counted: nextid 1000 with idpoolend 1999 leaves 1000. With no
        // registration there are none.
        return registration == null ? 0 : registration.getIdpoolend() - registration.getNextid() + 1;
    }

    /** Takes the next id of the device's pool, so rows made here get ids no other device uses. */
    public static synchronized long nextId(WiSQLiteOpenHelper sqlHelper) {
        DeviceRegistration registration = getDeviceRegistration(sqlHelper);
        if (freeIds(registration) <= 0) {
            throw new IllegalStateException("Keine freie ID.");
        }
        long id = registration.getNextid();
        registration.setNextid(id + 1);
        sqlHelper.updateOrInsert(registration);
        return id;
    }

    /** Registers the device at the server. The caller stores the registration once the first download is done. */
    public static DeviceRegistration register(Context context) throws IOException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The uid is made once and kept in preferences, so registering again sends the same uid.
        String uid = prefs.getString(WicashPreferencesRepository.PREF_DEVICE_UID, null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString(WicashPreferencesRepository.PREF_DEVICE_UID, uid).apply();
        }
        Map<String, String> body = Map.of("deviceuid", uid);
        DeviceRegistration registration = GSON.fromJson(request(context, "/register", GSON.toJson(body)), DeviceRegistration.class);
        // The answer fills the fields by name; init then sets the row id and starts the pool at
        // idpoolstart.
        registration.init();
        return registration;
    }

    /** Downloads every synctype the server has and the filter lets through. */
    public static void download(Context context, WiSQLiteOpenHelper sqlHelper, Predicate<String> needData) throws IOException {
        List<String> synctypes = GSON.fromJson(request(context, "/synctypes", null), new TypeToken<List<String>>() {}.getType());
        for (String synctype : synctypes) {
            if (needData.test(synctype)) {
                for (String line : request(context, "/rows/" + synctype, null).split("\n")) {
                    // Blank lines, like the one after the final newline, are skipped. At the first
                    // row whose table does not exist, the rest of that synctype is skipped.
                    if (!line.isBlank() && !sqlHelper.updateOrInsert(synctype, GSON.fromJson(line, Map.class))) {
                        break;
                    }
                }
                // Marks every row now in the table as sent, not only the rows just received, so
                // the next sync does not send downloaded rows back.
                if (isUploaded(synctype)) {
                    markSent(sqlHelper, synctype, sqlHelper.selectRows(synctype));
                }
            }
        }
    }

    /** Uploads pending rows, then downloads; the outcome is kept for the sync state. */
    public static boolean sync(Context context) {
        WiSQLiteOpenHelper sqlHelper = getSqlHelper(context);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        try {
            // One request per synctype with pending rows. Its rows are marked sent only after a
            // 200 answer, since request throws otherwise, so a failure leaves them pending.
            for (Map.Entry<String, List<Map<String, Object>>> pending : getPendingRows(sqlHelper).entrySet()) {
                StringBuilder body = new StringBuilder();
                for (Map<String, Object> row : pending.getValue()) {
                    body.append(GSON.toJson(row)).append('\n');
                }
                request(context, "/rows/" + pending.getKey(), body.toString());
                markSent(sqlHelper, pending.getKey(), pending.getValue());
            }
            // Download follows upload, so local changes reach the server before downloaded rows
            // are written into the same tables. Excluded synctypes are not downloaded here.
            download(context, sqlHelper, synctype -> !CheckInitData.isExcluded(synctype));
            editor.putLong(PREF_LAST_SYNC, System.currentTimeMillis()).remove(PREF_SYNC_ERROR).apply();
            return true;
        } catch (Exception e) {
            // Any failure ends the whole sync. String.valueOf stores the text "null" for an
            // exception without a message, so the error key is still set.
            editor.putString(PREF_SYNC_ERROR, String.valueOf(e.getMessage())).apply();
            return false;
        }
    }

    private static boolean isUploaded(String synctype) {
        return "Cashdesk".equals(synctype) || "PersonMobile".equals(synctype) || CheckInitData.isExcluded(synctype);
    }

    /** Rows of the uploaded synctypes the server has not got as they are now. */
    public static Map<String, List<Map<String, Object>>> getPendingRows(WiSQLiteOpenHelper sqlHelper) {
        Map<String, List<Map<String, Object>>> pending = new LinkedHashMap<>();
        // The checked synctypes are the device's own plus Cashdesk and PersonMobile.
        List<String> synctypes = new ArrayList<>(CheckInitData.DEVICE_SYNCTYPES);
        synctypes.add("Cashdesk");
        synctypes.add("PersonMobile");
        for (String synctype : synctypes) {
            Map<Object, String> sent = new HashMap<>();
            try (Cursor cursor = sqlHelper.getReadableDatabase().rawQuery("select row_id, sent from Syncstate where synctype = ?", new String[]{synctype})) {
                while (cursor.moveToNext()) {
                    // Keyed by Long, matching the Long that selectRows gives integer ids, so the
                    // lookup below finds the entry.
                    sent.put(cursor.getLong(0), cursor.getString(1));
                }
            }
            for (Map<String, Object> row : sqlHelper.selectRows(synctype)) {
                // A row is pending when no JSON was recorded for its id or the recorded JSON
                // differs, e.g. after a name change. Locally deleted rows never appear, since only
                // present rows are read.
                if (!GSON.toJson(row).equals(sent.get(row.get("id")))) {
                    pending.computeIfAbsent(synctype, t -> new ArrayList<>()).add(row);
                }
            }
        }
        return pending;
    }

    public static int getPendingCount(WiSQLiteOpenHelper sqlHelper) {
        int count = 0;
        for (List<Map<String, Object>> rows : getPendingRows(sqlHelper).values()) {
            count += rows.size();
        }
        return count;
    }

    private static void markSent(WiSQLiteOpenHelper sqlHelper, String synctype, List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            sqlHelper.getWritableDatabase().execSQL("insert or replace into Syncstate (synctype, row_id, sent) values (?, ?, ?)",
                    new Object[]{synctype, row.get("id"), GSON.toJson(row)});
        }
    }

    private static String request(Context context, String path, String body) throws IOException {
        // A missing or empty server address fails before any connection is opened.
        String base = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SYNC_URL, null);
        if (base == null || base.isEmpty()) {
            throw new IOException("Keine Adresse des Sync-Servers eingestellt.");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        // Ten seconds to connect and thirty to read, so a server that stays silent ends the sync
        // with an exception.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        // Without a body this is a GET; writing a body makes HttpURLConnection send a POST.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try {
            // Only 200 counts as success; any other code throws, 204 included.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Sync-Server antwortet " + connection.getResponseCode() + " auf " + path);
            }
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            connection.disconnect();
        }
    }
}
