/*
 * Reads the Lawrecord rows written by CashpointDataByLawManager and offers three ways out: a CSV
 * export into Downloads for a chosen period, an upload to the wicloud archive that marks the
 * uploaded rows as sent, and a restore from that archive. Upload and restore turn each row into
 * JSON with one Gson instance and key it by recordkey. A restored row therefore keeps the key that
 * lets a later save replace it rather than duplicate it.
 */
package com.tormetra.android.pos.law.wicash;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.tormetra.android.common.gui.Dialog;
import com.tormetra.android.log.WiLog;
import com.tormetra.android.pos.law.CashpointDataByLawManager;
import com.tormetra.android.pos.law.Lawrecord;
import com.tormetra.android.pos.repository.LicenceRepository;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.pos.util.WicashDatetimeUtils;
import com.tormetra.android.sqlite.WiSQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import de.tormetra.mobile.wicloud.client.v2.api.WicloudClientV2;
import de.tormetra.mobile.wicloud.client.v2.models.WicloudError;

/** Exports the stored data by law as DSFinV-K files and moves it to and from the wicloud's archive. */
public class WicashDataByLawHelper {

    public static final String MODULE_DATA_BY_LAW = "databylaw";
    private static final String TITLE = "Daten nach Gesetz";
    private static final String[] PERIODS = {"Heute", "Letzte 7 Tage", "Letzte 30 Tage", "Alle Daten"};
    /**
     * Days for each entry of PERIODS, in the same order; 0 means no lower bound.
     */
    private static final int[] PERIOD_DAYS = {1, 7, 30, 0};

    private final WiSQLiteOpenHelper sqlHelper;
    private final WicashPreferencesRepository prefRepo;
    private final LicenceRepository licenceRepo;
    private final WicloudClientV2 wicloud;
    private final Gson gson = new Gson();

    @Inject
    public WicashDataByLawHelper(WiSQLiteOpenHelper sqlHelper, WicashPreferencesRepository prefRepo, LicenceRepository licenceRepo, WicloudClientV2 wicloud) {
        this.sqlHelper = sqlHelper;
        this.prefRepo = prefRepo;
        this.licenceRepo = licenceRepo;
        this.wicloud = wicloud;
    }

    /** Asks for the period, then writes its data as DSFinV-K CSV files into a folder in Downloads. */
    public void showDialog(Activity activity) {
        new AlertDialog.Builder(activity).setTitle("DSFinV-K-Export: Zeitraum").setItems(PERIODS, (dialog, which) -> {
            // Example: 'Letzte 7 Tage' starts at today's midnight minus 6 days, covering today and
            // the six days before; 'Alle Daten' uses 0 and so selects every row.
            long from = PERIOD_DAYS[which] == 0 ? 0 : WicashDatetimeUtils.firstMsOfToday() - (PERIOD_DAYS[which] - 1) * DateUtils.DAY_IN_MILLIS;
            List<Lawrecord> rows = sqlHelper.select(Lawrecord.class, "recordtime", ">=", String.valueOf(from));
            if (rows.isEmpty()) {
                Dialog.info(activity, "DSFinV-K-Export", "Für diesen Zeitraum gibt es keine Daten.");
                return;
            }
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    "dsfinvk_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
            try {
                dir.mkdirs();
                // Every file in HEADERS is written, with its header line even when no row belongs
                // to it, and every line ends in CRLF.
                for (Map.Entry<String, String> file : CashpointDataByLawManager.HEADERS.entrySet()) {
                    StringBuilder csv = new StringBuilder(file.getValue()).append("\r\n");
                    for (Lawrecord row : rows) {
                        if (row.getFile().equals(file.getKey())) {
                            csv.append(row.getRecord()).append("\r\n");
                        }
                    }
                    // try-with-resources closes each file even when writing fails; an IOException
                    // skips the remaining files and is logged and shown.
                    try (OutputStream out = new FileOutputStream(new File(dir, file.getKey()))) {
                        out.write(csv.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                Dialog.info(activity, "DSFinV-K-Export", "Die Dateien liegen im Downloadverzeichnis unter '" + dir.getName() + "'.");
            } catch (IOException e) {
                WiLog.e("DataByLaw", "export", e, true);
                Dialog.info(activity, "DSFinV-K-Export", "Der Export ist fehlgeschlagen: " + e.getMessage());
            }
        }).show();
    }

    /** The data-by-law service is a licence module. */
    public boolean isDataByLawServiceActive() {
        return licenceRepo.isModuleLicensed(MODULE_DATA_BY_LAW);
    }

    /** Adds the stored records (only those not yet sent, with onlyUnsent) to the wicloud's archive. */
    public void sendToServer(Activity activity, boolean showResult, boolean onlyUnsent) {
        List<Lawrecord> rows = onlyUnsent ? sqlHelper.select(Lawrecord.class, "sent", "=", "0") : sqlHelper.select(Lawrecord.class);
        Map<String, String> records = new HashMap<>();
        for (Lawrecord row : rows) {
            // Keyed by recordkey, so the archive holds one entry per file and key.
            records.put(row.getRecordkey(), gson.toJson(row));
        }
        WicloudError error = wicloud.archiveDataByLaw(prefRepo.getWicloud2DeviceID(), prefRepo.getCashdeskSerialnumber(), records);
        // Rows are marked sent only when the archive call reports no error; after a failure they
        // stay unsent and are offered again with onlyUnsent.
        if (error == null) {
            for (Lawrecord row : rows) {
                row.setSent(true);
                sqlHelper.updateOrInsert(row);
            }
        }
        if (showResult) {
            Dialog.info(activity, TITLE, error == null ? rows.size() + " Datensätze gesendet." : error.getErrMsg());
        }
    }

    /** Restores the records of the wicloud's archive that are missing here (all of them, with overwrite). */
    public void recover(Context context, boolean showResult, boolean overwrite) {
        // A null map means the archive could not be reached; nothing is deleted then, even with
        // overwrite.
        Map<String, String> archived = wicloud.getArchivedDataByLaw(prefRepo.getWicloud2DeviceID(), prefRepo.getCashdeskSerialnumber());
        int restored = 0;
        if (archived != null) {
            if (overwrite) {
                // With overwrite every local row is deleted first, so every archived row is then
                // restored.
                sqlHelper.getWritableDatabase().delete("Lawrecord", null, null);
            }
            for (String json : archived.values()) {
                Lawrecord row = gson.fromJson(json, Lawrecord.class);
                // Rows whose key already exists locally are kept as they are and are not counted.
                if (sqlHelper.select(Lawrecord.class, "recordkey", row.getRecordkey()) == null) {
                    sqlHelper.insertWithNextPositiveId(row);
                    restored++;
                }
            }
        }
        if (showResult) {
            Dialog.info(context, TITLE, archived == null ? "Das Archiv der wicloud ist nicht erreichbar." : restored + " Datensätze wiederhergestellt.");
        }
    }
}
