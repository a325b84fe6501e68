/*
 * Preference screen for German TSE fiscalisation that binds to TSEService and fills its TSE
 * entries from the live device. When the TSE is in use, onAttach creates the service connection,
 * pings the TSE and reads its serial, and updateTSEPreferences then fills the TAR export, status,
 * open-transaction and info entries on the UI thread. The click handlers export a TAR archive to
 * Downloads, close open transactions, retry a failed status through the exception's fix,
 * invalidate the TSE, and start the DSFinV-K and data-by-law actions. tseServiceConnection is
 * created in onAttach and unbound in onDestroy, and tseSerial feeds the export filename.
 */
package com.tormetra.android.pos.view.fragments.preferences;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.tormetra.android.common.gui.Dialog;
import com.tormetra.android.common.gui.YesNoNeutralDialogListener;
import com.tormetra.android.log.WiLog;
import com.tormetra.android.pos.R;
import com.tormetra.android.pos.fiscalisation.de.TSEException;
import com.tormetra.android.pos.fiscalisation.de.TSEExceptionHelper;
import com.tormetra.android.pos.fiscalisation.de.TSEService;
import com.tormetra.android.pos.fiscalisation.de.TSEServiceConnection;
import com.tormetra.android.pos.fiscalisation.de.bundesdruckerei.BundesdruckereiTSE;
import com.tormetra.android.pos.fiscalisation.de.fiskaly.FiskalyCloudTSE;
import com.tormetra.android.pos.helper.CashpointOrderHolder;
import com.tormetra.android.pos.law.wicash.WicashDataByLawHelper;
import com.tormetra.android.pos.repository.CashdeskRepository;
import com.tormetra.android.pos.repository.FiskalyATRepository;
import com.tormetra.android.pos.repository.ProductorderRepository;
import com.tormetra.android.pos.repository.ReceiptPrintRepository;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.base.poji.tse.ITSE;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import dagger.hilt.android.AndroidEntryPoint;
import java9.util.concurrent.CompletableFuture;

import javax.inject.Inject;

@AndroidEntryPoint(PreferenceFragmentCompat.class)
public class FiscalisationDEPreferenceFragment extends Hilt_FiscalisationDEPreferenceFragment {

    private static final String LOGTAG = FiscalisationDEPreferenceFragment.class.getName();
    /**
     * Tag used when logging TAR export failures.
     */
    private static final String LOGTAG_TSE = "[TSE]";
    @Inject
    WicashPreferencesRepository prefRepo;
    @Inject
    CashdeskRepository cashdeskRepo;
    @Inject
    ProductorderRepository productorderRepo;
    @Inject
    ReceiptPrintRepository receiptPrintRepository;
    @Inject
    WicashDataByLawHelper dataByLawHelper;
    @Inject
    FiskalyATRepository fiskalyATRepository;
    /**
     * Shown by doTSETarExport, updated by the export callback on the UI thread, and dismissed when
     * the export succeeds or fails.
     */
    private ProgressDialog progressDialog;
    /**
     * Created only in onAttach when the TSE is in use; null means no TSE, and the status and
     * export entries then show their no-TSE texts.
     */
    private TSEServiceConnection tseServiceConnection;
    /**
     * Serial read after a successful ping, or null if unknown; included in the export filename
     * when set.
     */
    private String tseSerial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Must come first: PreferenceFragmentCompat inflates the preference XML through
        // onCreatePreferences here, and the setters below look entries up with findPreference.
        // Only entries that don't need a TSE connection are wired now; the TSE entries are filled
        // later by updateTSEPreferences.
        super.onCreate(savedInstanceState);
        setResetTSEConnection();
        setDSFinVKExport();
        setDataByLawServer();
        setDataByLawPractisedataRecovery();
    }

    @Override
    public void onDestroy() {
        // Unbind only if onAttach created and bound the connection.
        if(tseServiceConnection != null) {
            getActivity().unbindService(tseServiceConnection);
        }
        super.onDestroy();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.wicash_tse_preferences);
    }

    /**
     * Without a connection the entry gets the short summary and an info dialog. Otherwise the
     * method resolves binder then TSE, decides once whether export is available, and installs a
     * listener that captures that decision until the method runs again.
     */
    private void setTSETarExport() {
        Preference tsetarpref = findPreference("pref_tse_export_tar");
        if(tsetarpref == null) { return; }
        if(tseServiceConnection == null) {
            WiLog.e(LOGTAG, "TSE Service Connection is null, cannot set TSE TAR export");
            tsetarpref.setSummary(getString(R.string.tse_pref_tar_export_summary_short));
            tsetarpref.setOnPreferenceClickListener((preference) -> {
                Dialog.info(getActivity(), getString(R.string.pref_fiscalisation_tse_tar_export_dialog_title), "Keine TSE-Verbindung vorhanden");
                return true;
            });
            return;
        }
        tseServiceConnection.getTseServiceBinder().thenApply(tseService -> {
            TSEService.TSEBinder tseServiceBinder = (TSEService.TSEBinder)tseService;
            tseServiceBinder.getTSE().thenAccept((itse) -> {
                boolean isTarExportActive = isTSEExportActive(itse);
                if(!isTarExportActive) {
                    tsetarpref.setSummary(getString(R.string.tse_pref_tar_export_summary_short));
                }
                tsetarpref.setOnPreferenceClickListener((preference) -> {
                    if(isTarExportActive) {
                        doTSETarExport();
                    } else {
                        Dialog.info(getActivity(), getString(R.string.pref_fiscalisation_tse_tar_export_dialog_title), getString(R.string.tse_pref_tar_export_summary_short));
                    }
                    return true;
                });
            });
            return null;
        });
    }

    /**
     * True for a Fiskaly cloud or Bundesdruckerei TSE, or for any TSE on a Samsung device running
     * below Android 11 (API level R).
     */
    private boolean isTSEExportActive(ITSE itse) {
        return  itse instanceof FiskalyCloudTSE ||
                itse instanceof BundesdruckereiTSE||
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.R && Build.MANUFACTURER.equalsIgnoreCase("samsung"));
    }

    private void doTSETarExport() {
        Activity activity = getActivity();
        if(tseServiceConnection == null) {
            if(activity != null) {
                Dialog.info(activity, "Keine TSE-Verbindung", "Der Export kann nicht durchgeführt werden, da noch keine Verbindung zur TSE besteht.");
            }
            return;
        }
        String lineBreak = System.getProperty("line.separator");
        final String progressTitle = "Exportiere TSE-Tar-Archiv. Bitte warten...";
        // The message starts with a line break, so the text sits one line below the dialog title.
        final String titlePrefix = lineBreak;

        // The bar is determinate from 0 to 100 and can't be cancelled; the export callback sets
        // the percentage.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle("TSE-Export");
        progressDialog.setMessage(titlePrefix + progressTitle);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgress(0);
        progressDialog.setMax(100);
        progressDialog.setIndeterminate(false);
        progressDialog.show();

        // The file goes to the public Downloads folder as tse_export_<serial>_yyyyMMdd_HHmmss.tar,
        // or without the serial part when it is unknown.
        File downloadsFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String timestamp = sdf.format(new Date());

        String filename;
        if(tseSerial != null) {
            filename = "tse_export_" + tseSerial + "_" + timestamp + ".tar";
        } else {
            filename = "tse_export_" + timestamp + ".tar";
        }
        File file = new File(downloadsFolder, filename);

        // Percentage is round(100 / total * done). For example, done 3 and total 8 gives 37.5,
        // rounded to 38, shown as "3 / 8 (38 %) exportiert.". When total is 0 or less, no division
        // is done, the bar stays at 0 and only the done count is shown.
        ITSE.ExportCallback exportCallback = (data, done, total) -> {
            int percentage = 0;
            String progressTextSuffix;
            if(total > 0) {
                double d = 100.0 / total;
                d *= done;
                percentage = (int)Math.round(d);
                progressTextSuffix = done + " / " + total  + " (" + percentage + " %) exportiert.";
            } else {
                progressTextSuffix = done + " exportiert.";
            }

            // Copied into an effectively final local so the UI lambda can capture it.
            int finalPercentage = percentage;

            if(activity != null) {
                // UI changes are posted to the UI thread, so the callback may be invoked from any
                // thread.
                activity.runOnUiThread(() -> {
                    progressDialog.setMessage(titlePrefix + progressTitle + lineBreak + lineBreak + progressTextSuffix);
                    progressDialog.setProgress(finalPercentage);
                });
            }
        };

        // Chain is binder, then TSE, then exportTAR. A failure at the TSE or export step reaches
        // exceptionallyAsync, which logs it, dismisses the progress dialog and shows an error
        // dialog.
        tseServiceConnection.getTseServiceBinder().thenApply(tseService -> {
            TSEService.TSEBinder tseServiceBinder = (TSEService.TSEBinder)tseService;
            tseServiceBinder.getTSE().thenCompose((itse) -> {
                    return itse.exportTAR(file, exportCallback);
            }).thenApply((f) -> {
                if(activity != null) {
                    activity.runOnUiThread(() -> {
                        progressDialog.dismiss();
                        Dialog.info(activity, "TSE-TAR-Datei-Export abgeschlossen", "Der Export der TSE-TAR-Datei ist erfolgreich abgeschlossen. Die Datei '" + file.getName() + "' befindet sich im Downloadverzeichnis: " );
                    });
                }
                return null;
            }).exceptionallyAsync(ex -> {
                WiLog.e(LOGTAG_TSE, "doTSETarExport", ex);
                if(activity != null) {
                    activity.runOnUiThread(() -> {
                        progressDialog.dismiss();
                        Dialog.info(activity, "Fehler beim TSE-TAR-Datei-Export", "Der Export der TSE-TAR-Datei konnte nicht durchgeführt werden.");
                    });
                }
                return null;
            });
            return null;
        });
    }

    /**
     * Called after a ping with the read serial, or with null when reading it failed, so the
     * entries refresh either way. The refresh is skipped once the activity is destroyed or
     * finishing.
     */
    private void updateTSEPreferences(TSEService.TSEBinder tseBinder, String serial) {
        WiLog.d(LOGTAG, "updateTSEPreferences: serial = " + serial);
        tseSerial = serial;

        Activity activity = getActivity();
        if(activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            activity.runOnUiThread(() -> {
                setTSETarExport();
                setTSEStatus("Die TSE ist verbunden und funktioniert.", null);
                setTSETransactionStatus(tseBinder);
                setTSEInfo(tseBinder);
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        // Hilt fragments inject their fields in super.onAttach, so prefRepo is only usable after
        // this call.
        super.onAttach(context);
        if(prefRepo.isTSEUsed()) {
            tseServiceConnection = new TSEServiceConnection(context);
            // The result chain is attached to the binder future before bindService is called
            // below.
            tseServiceConnection.getTseServiceBinder().thenApply(tseService -> {
                TSEService.TSEBinder tseBinder = (TSEService.TSEBinder) tseService;
                // A successful ping leads to a serial read. The exceptionally handler refreshes
                // the entries with a null serial when the read fails. The async handler after it
                // only runs if that first handler itself throws.
                return tseBinder.ping().thenApply((itse) -> {
                    WiLog.d(LOGTAG, "Ping was successful");
                    itse.getSerial().thenApply(serial -> {
                        updateTSEPreferences(tseBinder, serial);
                        return serial;
                    }).exceptionally(t -> {
                        updateTSEPreferences(tseBinder, null);
                        return null;
                    }).exceptionallyAsync(t -> {
                        updateTSEPreferences(tseBinder, null);
                        return null;
                    });
                    return itse;
                }).exceptionally(ex -> {
                    WiLog.d(LOGTAG, "Ping was not successful", ex);
                    if(getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                        getActivity().runOnUiThread(() -> setTSEStatus(null, ex));
                    }
                    return null;
                });
            }).exceptionallyAsync(ex -> {
                WiLog.d(LOGTAG, "Ping was not successful", ex);
                if(getActivity() != null && !getActivity().isDestroyed() && !getActivity().isFinishing()) {
                    getActivity().runOnUiThread(() -> setTSEStatus(null, ex));
                }
                return null;
            });
        }
        // Binding only happens when a connection was created above, i.e. when the TSE is in use.
        if(tseServiceConnection != null) {
            Intent intent = new Intent(getActivity(), TSEService.class);
            getActivity().bindService(intent, tseServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Summary priority: no connection gives the "no TSE found" text. Otherwise, if findException
     * yields a TSEException, the entry shows the outer error's message and gets a click-to-fix
     * listener. Any other error shows its message, and with no error the entry shows status.
     */
    private void setTSEStatus(String status, Throwable error) {
        Preference tsestatuspref = findPreference("tse_pref_status");
        TSEException tseException = TSEExceptionHelper.findException(TSEException.class, error);
        if(tsestatuspref != null) {
            if(tseServiceConnection == null) {
                tsestatuspref.setSummary("Es wurde bisher keine TSE gefunden");
            } else if(tseException != null) {
                tsestatuspref.setSummary(error.getMessage());
                tsestatuspref.setOnPreferenceClickListener((preference) -> {
                    preference.setSummary("Warte auf die TSE...");
                    // On success this redraws with the original status, or with the working one when
                    // it came from an error. On failure it redraws with the new error, which may
                    // install a fresh fix listener.
                    tseException.fixIssue(null).thenApply(f -> {
                        getActivity().runOnUiThread(() -> {
                            setTSEStatus(status != null ? status : "Die TSE ist verbunden und funktioniert.", null);
                        });
                        return null;
                    }).exceptionally(ex -> {
                        getActivity().runOnUiThread(() -> {
                            setTSEStatus(null, ex);
                        });
                        return null;
                    });
                    return true;
                });
            }  else if(error != null) {
                tsestatuspref.setSummary(error.getMessage());
            } else {
                tsestatuspref.setSummary(status);
            }
        }
    }

    /**
     * Two count lines, plus one hint when transactions are open: finish open sales first, wait
     * while closing runs, or click to close. For example, max 10 and open 0 gives only the two
     * count lines.
     */
    private String getTransactionCountText(Long maxOpenTransactions, Long openTransactions, boolean isWorking) {
        StringBuilder text = new StringBuilder();
        text.append(String.format(Locale.GERMAN,"Maximale Anzahl offener Transaktionen: %d", maxOpenTransactions));
        text.append(String.format(Locale.GERMAN,"\nMomentane Anzahl offener Transaktionen: %d", openTransactions));
        if(openTransactions > 0) {
            if(!CashpointOrderHolder.getInstance().isEmtpy()) {
                text.append("\n" + "Bitte erst alle offenen Verkäufe abschließen!");
            } else if(isWorking) {
                text.append("\n" + "Die offenen Transactionen werden geschlossen. Bitte warten!");
            } else {
                text.append("\n" + "Um die offenen Transaktionen zu schließe bitte hier klicken");
            }
        }
        return text.toString();
    }

    /**
     * Picks the IDs to close, closes them concurrently while updating the count summary, then
     * reads the status again from the TSE.
     */
    private void closeTransactaions(boolean closeAll, TSEService.TSEBinder tseBinder, Preference tsetransactionspref, ITSE itse, long openTransactions, long maxOpenTransactions) {
        String cashdeskSerial = prefRepo.getCashdeskSerialnumber();
        CompletableFuture<List<String>> openTransactionsCf;
        // Only a Fiskaly cloud TSE can limit the IDs by time; every other TSE always closes all of
        // them.
        if(closeAll || !(itse instanceof FiskalyCloudTSE)) {
            openTransactionsCf = itse.getOpenedTransactionIDs();
        } else {
            // only transactions opened before the end of yesterday
            long endOfYesterdaySeconds = LocalDate.now(ZoneId.systemDefault()).minusDays(1).atTime(23, 59, 59).atZone(ZoneId.systemDefault()).toEpochSecond();
            openTransactionsCf = ((FiskalyCloudTSE)itse).getOpenTransactionIDsBefore(Math.toIntExact(endOfYesterdaySeconds));
        }
        openTransactionsCf.thenComposeAsync((openTransactionIds) -> {
            // The counter starts from the TSE's total open count, not from the number of IDs
            // fetched. After closing only older transactions it therefore still shows today's as
            // open, until the status is read again once all are done. It is decremented from
            // concurrent completions, hence the AtomicLong.
            AtomicLong openTransactionsAL = new AtomicLong(openTransactions);
            // Each close future ends in its own exceptionallyAsync, so a single failed close is
            // shown in the status entry and does not fail allOf. With an empty ID list, allOf
            // completes at once.
            CompletableFuture<Void> cfAll = CompletableFuture.allOf(openTransactionIds.stream().map(transactionId -> {
                return itse.closeOpenedTransactionByID(cashdeskSerial, transactionId).thenAcceptAsync(response -> {
                    WiLog.d(LOGTAG, "Successfully closed open Transaction");
                    // isWorking is true while the remaining count is above zero, so the summary
                    // shows the wait hint until it reaches zero.
                    long newOpenTransactions = openTransactionsAL.decrementAndGet();
                    getActivity().runOnUiThread(() -> {
                        tsetransactionspref.setSummary(
                            getTransactionCountText(
                                maxOpenTransactions,
                                newOpenTransactions,
                                newOpenTransactions > 0));
                    });
                }).exceptionallyAsync(ex -> {
                    WiLog.d(LOGTAG, "Failed to close open Transaction", ex);
                    getActivity().runOnUiThread(() -> setTSEStatus(null, ex));
                    return null;
                });
            }).collect(Collectors.toUnmodifiableList()).toArray(new CompletableFuture[0]));
            return cfAll;
        }).thenRun(() -> setTSETransactionStatus(tseBinder)).exceptionallyAsync((ex) -> {
            getActivity().runOnUiThread(() -> setTSEStatus(null, ex));
            setTSETransactionStatus(tseBinder);
            return null;
        });
    }

    /**
     * Closing is refused while a sale is still open. Otherwise the click listener is removed, so a
     * second click cannot start another close run while one is in progress; a cancelled choice
     * reads the status again, which sets it back.
     */
    private boolean handleTSETransactionStatusClick(TSEService.TSEBinder tseBinder, ITSE itse, Preference tsetransactionspref, long openTransactions, long maxOpenTransactions) {
        if(!CashpointOrderHolder.getInstance().isEmtpy()) {
            Dialog.info(getActivity(), "Verkauf abschließen", "Es ist noch mindestens ein Verkauf aktiv. Bitte schließen Sie diesen zunächst ab.");
        } else {
            getActivity().runOnUiThread(() -> tsetransactionspref.setOnPreferenceClickListener(null));
            // A Fiskaly cloud TSE offers the choice of closing all transactions or all except
            // today's; other TSEs close all at once.
            if(itse instanceof FiskalyCloudTSE) {
                Dialog.yesNoNeutral(getActivity(), "Transaktionen schließen", "Welche Transaktionen wollen Sie schließen", "Alle", "Alle außer heute", "Abbrechen", new YesNoNeutralDialogListener() {
                    @Override
                    public void onYes() {
                        closeTransactaions(true, tseBinder, tsetransactionspref, itse, openTransactions, maxOpenTransactions);
                    }
                    @Override
                    public void onNo() {
                        closeTransactaions(false, tseBinder, tsetransactionspref, itse, openTransactions, maxOpenTransactions);
                    }
                    @Override
                    public void onNeutral() {
                        // Cancelling reads the status again, which reinstalls the click listener
                        // removed above.
                        setTSETransactionStatus(tseBinder);
                    }
                });
            } else {
                closeTransactaions(true, tseBinder, tsetransactionspref, itse, openTransactions, maxOpenTransactions);
            }
        }
        return true;
    }

    /**
     * Fetches the TSE info text into the tse_info summary; failures are only logged, and the
     * summary keeps its previous text.
     */
    private void setTSEInfo(TSEService.TSEBinder tseBinder) {
        tseBinder.getTSE().thenApply((itse) -> {
            itse.getInfo().thenApply((info) -> {
                Preference tseinfosummary = findPreference("tse_info");
                getActivity().runOnUiThread(() -> tseinfosummary.setSummary(info));
                return null;
            }).exceptionally(ex -> {
                WiLog.e(ex, false);
                return null;
            });
            return null;
        }).exceptionally(ex -> {
            WiLog.e(ex, false);
            return null;
        });
    }

    /**
     * Reads the maximum and current open-transaction counts together and refreshes the summary and
     * click listener of the open-transactions entry.
     */
    private void setTSETransactionStatus(TSEService.TSEBinder tseBinder) {
        tseBinder.getTSE().thenCompose((itse) -> {
            // thenCombineAsync runs the combiner on the default async executor, hence each UI
            // change is posted with runOnUiThread.
            return itse.maxOpenTransactions().thenCombineAsync(itse.openTransactions(),(maxOpenTransactions, openTransactions) -> {
                WiLog.d("TSE-DEBUG", maxOpenTransactions + " " + openTransactions);
                Activity activity = getActivity();
                Preference prefTransactions = findPreference("tse_open_transactions");
                if(activity != null && prefTransactions != null) {
                    WiLog.d("TSE-DEBUG", "Preference gefunden");
                    if(maxOpenTransactions != null && openTransactions != null) {
                        activity.runOnUiThread(() -> {
                            prefTransactions.setSummary(
                                getTransactionCountText(
                                    maxOpenTransactions,
                                    openTransactions,
                                    false));
                        });
                        activity.runOnUiThread(() -> {
                            // The listener takes over the click only while transactions are open;
                            // with zero it returns false, leaving the click unhandled.
                            prefTransactions.setOnPreferenceClickListener(preference -> {
                                if(openTransactions > 0) {
                                    return handleTSETransactionStatusClick(tseBinder, itse, preference, openTransactions, maxOpenTransactions);
                                }
                                return false;
                            });
                        });
                    } else {
                        // Either count being null leaves the status unknown, and no click listener
                        // is installed.
                        activity.runOnUiThread(() -> {
                            prefTransactions.setSummary("Transaktionsstatus unbekannt");
                        });
                    }
                }
                return null;
            });
        }).exceptionally(ex -> {
            WiLog.e(ex, false);
            Activity activity = getActivity();
            Preference prefTransactions = findPreference("tse_open_transactions");
            if(activity != null && prefTransactions != null) {
                activity.runOnUiThread(() -> {
                    prefTransactions.setSummary("Fehler beim Laden der Transaktionen");
                });
            }
            return null;
        });
    }


    private void setResetTSEConnection() {
        // Clears the serial, so a later export omits it until updateTSEPreferences sets it again.
        tseSerial = null;
        Preference tsereconnectpref = findPreference(getString(R.string.tse_pref_recconect_key));
        if(tsereconnectpref != null) {
            // Clicking invalidates the TSE held by the service binder; the screen's entries are
            // not refreshed here. Returning false leaves the click unhandled by this listener.
            tsereconnectpref.setOnPreferenceClickListener(clicked -> {
                if(tseServiceConnection != null) {
                    tseServiceConnection.getTseServiceBinder().thenApply(tseService -> {
                        TSEService.TSEBinder tseBinder = (TSEService.TSEBinder)tseService;
                        tseBinder.invalidateTSE();
                        return null;
                    }).exceptionally(ex -> {
                        WiLog.e(ex);
                        return null;
                    });
                }
                return false;
            });
        }
    }

    /**
     * Starts signing in fiskalyATRepository and always returns true.
     */
    private boolean signUnsendReceipts() {
        fiskalyATRepository.signUnsendReceipts();
        return true;
    }

    private void setDSFinVKExport() {
        Preference dsfinVKPref = this.findPreference(getResources().getString(R.string.pref_dsfinvk_key));
        // Clicking opens the data-by-law helper's export dialog for the current activity.
        dsfinVKPref.setOnPreferenceClickListener((v) -> {
            dataByLawHelper.showDialog(getActivity());

            return true;
        });
    }

    /**
     * The entry works only when the data-by-law service is active; otherwise it is disabled with a
     * licence note. Clicking sends data to the server.
     */
    private void setDataByLawServer() {
        Preference dataByLawPref = this.findPreference(getResources().getString(R.string.pref_erpv_server_key));
        if(dataByLawPref!=null) {
            if (dataByLawHelper.isDataByLawServiceActive()) {
                dataByLawPref.setOnPreferenceClickListener((v) -> {
                    dataByLawHelper.sendToServer(getActivity(), true, false);
                    return true;
                });
            } else {
                dataByLawPref.setSummary("ist nicht in der Lizenz aktiviert");
                dataByLawPref.setEnabled(false);
            }
        }
    }

    private void setDataByLawPractisedataRecovery() {
        Preference dataByLawPref = this.findPreference(getResources().getString(R.string.pref_erpv_recover_key));
        if(dataByLawPref!=null) {
            // Captured once when the entry is set up; requireActivity throws if the fragment is
            // not attached at that point.
            Context context = this.requireActivity();
            if (dataByLawHelper.isDataByLawServiceActive()) {
                dataByLawPref.setOnPreferenceClickListener((v) -> {
                    dataByLawHelper.recover(context, true, false);
                    return true;
                });
            } else {
                dataByLawPref.setSummary("ist nicht in der Lizenz aktiviert");
                dataByLawPref.setEnabled(false);
            }
        }
    }
}
