/*
 * Settings screen for the cash desk. It loads preference_wicash, removes one fiscalisation section
 * depending on whether TSE or SCU is in use, then in onCreate gives each known preference key a
 * summary or click action. Data comes from the injected repositories and the shared license
 * manager. License, wicloud and TSE work runs on background threads or futures, and every UI
 * change is posted back with runOnUiThread. A lazily built TSE service connection is used by the
 * TSE-usage send action and is unbound and cleared in onDestroy.
 */
package com.tormetra.android.pos.view.fragments;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.preference.Preference;

import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;
import com.tormetra.android.common.gui.Dialog;
import com.tormetra.android.log.WiLog;
import com.tormetra.android.pos.LicenseDetailActivity;
import com.tormetra.android.pos.R;
import com.tormetra.android.pos.fiscalisation.de.TSEServiceConnection;
import com.tormetra.android.pos.pojo.AddTseUsingWrapper;
import com.tormetra.android.pos.repository.CashbookRepository;
import com.tormetra.android.pos.repository.CashdeskRepository;
import com.tormetra.android.pos.repository.LicenceRepository;
import com.tormetra.android.pos.repository.ProductorderRepository;
import com.tormetra.android.pos.repository.SyncConfRepository;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.android.pos.util.WicashDatetimeUtils;
import com.tormetra.android.pos.wicloud.di.WicloudApiServiceFactory;
import com.tormetra.android.pos.wicloud.view.RegisterDeviceDialog;
import com.tormetra.android.pos.wicloud.view.RegisterDeviceDialogViewModel;
import com.tormetra.base.poji.tse.ITSE;
import com.tormetra.base.pojo.Cashbook;
import com.tormetra.base.pojo.Cashdesk;
import com.tormetra.base.pojo.Productorder;

import dagger.hilt.android.AndroidEntryPoint;
import de.tormetra.kmp.core.license.data.LicenseManagerExtKt;
import de.tormetra.kmp.core.license.domain.LicenseManager;
import de.tormetra.kmp.core.license.domain.model.License;
import de.tormetra.kmp.core.shared.ui.WiKMPUiCore;
import de.tormetra.mobile.wicloud.client.v2.api.WicloudClientV2;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import java9.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import kotlin.time.Clock;
import kotlin.time.Instant;

@AndroidEntryPoint(WiposPreferencesFragment.class)
public class WicashPrefereneceFragment extends Hilt_WicashPrefereneceFragment {
    private static final String LOGTAG = WicashPrefereneceFragment.class.getCanonicalName();
    /**
     * Day.month.year with 24-hour time, shared by the license summary texts so the cached and
     * freshly updated times look the same.
     */
    private static final DateTimeFormatter LICENSE_DATE_FORMATTER = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");
    public final static String FRAG_TAG = WicashPrefereneceFragment.class.getCanonicalName();

    @Inject
    CashdeskRepository cashdeskRepository;
    @Inject
    CashbookRepository cashbookRepository;
    @Inject
    ProductorderRepository productorderRepository;
    @Inject
    WicashPreferencesRepository preferencesRepository;
    @Inject
    WicloudClientV2 clientV2;
    @Inject
    WicloudApiServiceFactory wicloudApiServiceFactory;
    @Inject
    LicenceRepository licenceRepository;
    @Inject
    SyncConfRepository syncConfRepository;
    /**
     * Null until the TSE send action first asks for it; reset to null in onDestroy so a later
     * request builds a new one.
     */
    private TSEServiceConnection tseServiceConnection;


    /**
     * First access to tse object
     * Lazy initialisation
     */
    private TSEServiceConnection getTseServiceConnection(){
        // Built only on the first call; later calls return the same instance until onDestroy
        // clears the field.
        if(tseServiceConnection == null){
            tseServiceConnection = new TSEServiceConnection(requireActivity().getApplicationContext());
        }

        return tseServiceConnection;
    }

    @Override
    public void onDestroy() {
        // Unbinding is skipped when no connection was ever created. Android's unbindService throws
        // if the connection is not registered, so a failure is only logged. The field is cleared
        // in every case.
        if(tseServiceConnection != null){
            try{
                requireActivity().unbindService(tseServiceConnection);
            }catch (Exception e){
                WiLog.e(LOGTAG , "onDestroy: unbindService to tseServiceConnection failed",e,true);
            }

            tseServiceConnection = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preference_wicash);

        // At most one fiscal section is dropped. With TSE in use, pref_fisc_at goes; otherwise,
        // with SCU in use, pref_fisc_de goes; with neither, both stay. The TSE check wins when
        // both flags are set.
        if(preferencesRepository.isTSEUsed()){
            removePrefByKey("pref_fisc_at");
        } else if (preferencesRepository.isScuUsed()) {
            removePrefByKey("pref_fisc_de");
        }
    }

    private void removePrefByKey(String prefKey) {
        // An absent key is ignored. The found preference is removed through the root screen.
        final Preference p = getPreferenceManager().findPreference(prefKey);

        if (p != null) {
            getPreferenceScreen().removePreference(p);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the lookups below can find the preferences added in
        // onCreatePreferences. Any setter whose key is absent returns without doing anything.
        customizeLicence();
        setLicenceInfo();
        setDeviceIds();
        setWicloudStatus();
        setOSSLicences();
        setGeneralInfo();
        setRegisterCashdeskToWicloud();
        setSendTseUsage();
    }

    private void setLicenceInfo() {
        Preference preference = findPreference("pref_licence_detail_info");
        if (preference == null) {
            return;
        }

        // Returning true marks the click as handled after opening the license detail screen.
        preference.setOnPreferenceClickListener(x -> {
            Intent intent = new Intent(requireContext(), LicenseDetailActivity.class);
            startActivity(intent);
            return true;
        });
    }

    private void setOSSLicences() {
        Preference preference = findPreference("pref_oss_licences");
        if (preference == null) {
            return;
        }

        preference.setOnPreferenceClickListener(x -> {
            Intent intent = new Intent(getContext(), OssLicensesMenuActivity.class);
            startActivity(intent);
            return true;
        });
    }


    /**
     * Shows the wicloud device state. The preference becomes tappable only when the device reports
     * errors, so the user can start registration from it.
     */
    private void setWicloudStatus() {
        final Preference preference = findPreference("pref_wicloud_status");
        if (preference == null) return;

        // Without wicloud in the license, no request is made and the preference stays disabled
        // with a fixed text.
        if (!licenceRepository.isWicloudActive()) {
            preference.setSummary("Wicloud in Lizenz nicht aktiviert");
            preference.setEnabled(false);
            return;
        }

        // Placeholder shown while the device query runs; it stays disabled so it cannot be tapped
        // before an answer arrives.
        preference.setSummary("Prüfe Status...");
        preference.setEnabled(false);
        // The outer future's result is ignored. Errors from getDevice are logged and shown like a
        // missing device.
        CompletableFuture.supplyAsync(() -> {
            wicloudApiServiceFactory.getWicloudApiService().getDevice().thenApply(device -> {

                if (device != null) {

                    // A device with errors counts as unregistered. The text lists the errors and
                    // the tap opens the register dialog; a device without errors shows its id and
                    // loses any earlier listener.
                    if (device.hasErros()) {
                        getActivity().runOnUiThread(() -> {
                            preference.setEnabled(true);
                            preference.setSummary("Gerät ist nicht registriert. Tippen Sie um die Registrierung durchzuführen.\n Fehler:\n" + device.getErrorsToDisplay());
                            preference.setOnPreferenceClickListener((Preference clikedPreference) -> {
                                final RegisterDeviceDialog dialog = RegisterDeviceDialog.newInstance();
                                // The view model is scoped to the activity, so the dialog and this
                                // observer share it. Old observers are removed first; otherwise
                                // each tap would add another one and a single success would fire
                                // several times.
                                RegisterDeviceDialogViewModel viewModel = new ViewModelProvider(getActivity()).get(RegisterDeviceDialogViewModel.class);
                                viewModel.getOnRegistrationDone().removeObservers(getActivity());
                                viewModel.getOnRegistrationDone().observe(getActivity(), (Boolean success) -> {
                                    if (success) {
                                        Dialog.info(getActivity(), "Das Gerät wurde erfolgreich registiert.", "");
                                        dialog.dismiss();
                                        // After a successful registration, the status is queried
                                        // again so the preference shows the connected state.
                                        setWicloudStatus();
                                    }
                                });
                                dialog.show(getChildFragmentManager(), dialog.getTag());

                                return false;
                            });
                        });

                    } else {
                        getActivity().runOnUiThread(() -> {
                            preference.setEnabled(false);
                            preference.setOnPreferenceClickListener(null);
                            preference.setSummary(String.format("Gerät ist verbunden. Session-ID:  %s ", device.getId()));
                        });
                    }

                } else {
                    // A null device shows the same text as a failed request in the exceptionally
                    // branch.
                    getActivity().runOnUiThread(() -> preference.setSummary("Unerwarteter Fehler. Prüfen Sie die Verbindung zur wicloud (Internet, Lizenzdaten)"));
                }

                return null;

            }).exceptionally(e -> {
                WiLog.e(e);
                getActivity().runOnUiThread(() -> preference.setSummary("Unerwarteter Fehler. Prüfen Sie die Verbindung zur wicloud (Internet, Lizenzdaten)"));
                return null;
            });

            return null;
        });
    }

    /**
     * Shows the license owner in the title and the last update time in the summary. The title
     * reads "Lädt.." until a background fetch has finished.
     */
    private void customizeLicence() {
        Preference preference = findPreference("pref_licence");
        LicenseManager license = WiKMPUiCore.INSTANCE.getLicenseManager();

        if (preference == null) {
            return;
        }

        preference.setTitle(getString(R.string.licence) + " Lädt..");
        preference.setEnabled(true);
        preference.setSelectable(true);
        preference.setOnPreferenceClickListener(clickedPreference -> handleLicenseClick(clickedPreference, license));

        new Thread(() -> {
            // The fetch runs first and the read follows it. If the read gives null, the
            // placeholder title stays.
            LicenseManagerExtKt.fetchLicense(license);
            License result = LicenseManagerExtKt.readLicense(license);
            // The UI update is skipped when the fragment is no longer attached to an activity.
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (result != null) {
                        preference.setTitle(getString(R.string.licence) + " " + result.getCustomer().getName());
                        preference.setSummary(
                            buildLicenseSummary(result)
                        );
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on each tap. It sets the summary to "Lädt..", fetches and reads the license on a new
     * thread, and returns true at once without waiting. A null license shows an error dialog. When
     * shouldSkipLicenseUpdate is true nothing more happens, so the summary keeps "Lädt..".
     * Otherwise the summary and a success dialog are shown.
     */
    private boolean handleLicenseClick(Preference clickedPreference, LicenseManager license) {
        clickedPreference.setSummary("Lädt..");
        new Thread(() -> {
            LicenseManagerExtKt.fetchLicense(license);
            License result = LicenseManagerExtKt.readLicense(license);
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    if (result == null) {
                        showLicenseError();
                        return;
                    }

                    if (shouldSkipLicenseUpdate(result)) {
                        return;
                    }

                    showUpdateLicenseSuccess(clickedPreference);
                });
            }
        }).start();
        return true;
    }

    private String buildLicenseSummary(License result) {
        // A license fetched fresh has no cache age; it counts as updated now.
        return String.format(
            "Zuletzt aktualisiert: %s\n(Klicken zur Aktualisierung der Lizenz)",
            result.getCacheAge() == null ? LocalDateTime.now().format(LICENSE_DATE_FORMATTER) : formatLicenseCacheAge(result.getCacheAge())
        );
    }

    /**
     * The kotlin Instant is rebuilt as a java.time Instant from its seconds and nanoseconds, then
     * shown in the device's default time zone.
     */
    private String formatLicenseCacheAge(Instant cacheAge) {
        long epochSecond = cacheAge.getEpochSeconds();
        int nanoOfSecond = cacheAge.getNanosecondsOfSecond();
        LocalDateTime dateTime = LocalDateTime.ofInstant(java.time.Instant.ofEpochSecond(epochSecond, nanoOfSecond), ZoneId.systemDefault());

        return dateTime.format(LICENSE_DATE_FORMATTER);
    }

    private void showLicenseError() {
        Dialog.info(
            getActivity(),
            getActivity().getString(R.string.main_licensing_error),
            "Lizenz nicht geladen"
        ).show();
    }

    /**
     * True only for a license read from cache whose cache time is more than 10 whole seconds old,
     * i.e. the fetch did not refresh it. Seconds come from integer division: a 12,500 ms gap gives
     * 12, which skips; a 10,900 ms gap gives 10, which does not.
     */
    private boolean shouldSkipLicenseUpdate(License result) {
        if (!result.isFromCache() || result.getCacheAge() == null) {
            return false;
        }

        long now = Clock.System.INSTANCE.now().toEpochMilliseconds();
        long cacheAge = result.getCacheAge().toEpochMilliseconds();
        return ((now - cacheAge) / 1000) > 10;
    }

    private void showUpdateLicenseSuccess(Preference clickedPreference) {
        clickedPreference.setSummary(
            String.format(
                "Zuletzt aktualisiert: %s\n(Klicken zur Aktualisierung)",
                LocalDateTime.now().format(LICENSE_DATE_FORMATTER)
            )
        );
        Dialog.info(
            getActivity(),
            getActivity().getString(R.string.main_licensing_success),
            getActivity().getString(R.string.main_licensing_success_info)
        ).show();
    }

    /**
     * Three lines in one summary, each falling back to "N/A" when its value is null. The wicloud
     * key from the licence repository wins over the one stored in preferences.
     */
    private void setDeviceIds() {
        final Preference preference = findPreference("pref_device_ids");
        if (preference == null) return;

        String cashdeskSerialnumber = preferencesRepository.getCashdeskSerialnumber();
        String wicloud2DeviceId;

        if (licenceRepository.getWicloudDeviceId() != null) {
            wicloud2DeviceId = licenceRepository.getWicloudDeviceId();
        } else {
            wicloud2DeviceId = preferencesRepository.getWicloud2DeviceID();
        }

        String uploadDeviceId = syncConfRepository.getDeviceUid();

        String text = "Kassenseriennummer: " + (cashdeskSerialnumber == null ? "N/A" : cashdeskSerialnumber)
                + "\nWicloud Geräteschlüssel: " + (wicloud2DeviceId == null ? "N/A" : wicloud2DeviceId)
                + "\nSync ID: " + (uploadDeviceId == null ? "N/A" : uploadDeviceId);

        preference.setSummary(text);
    }

    private void setGeneralInfo() {
        final Preference preference = findPreference("pref_register_cashdesk_general");
        if (preference == null) return;

        // All three dates use the dd.MM.yyyy pattern via formatInOurTimeZone. The install date is
        // empty when there is no cashdesk. The cashbook and sale dates fall back to fixed texts
        // when none exists yet.
        final Cashbook firstCashbook = cashbookRepository.getFirstCashbook();
        final String date = cashdeskRepository.getCashdesk() != null
                ? WicashDatetimeUtils.formatInOurTimeZone(cashdeskRepository.getCashdeskSyncLogInserted(), "dd.MM.yyyy")
                : "";
        final String firstCashbookDate = firstCashbook != null
                ? WicashDatetimeUtils.formatInOurTimeZone(firstCashbook.getStarttime(), "dd.MM.yyyy")
                : "Es gab noch kein Kassenbuch";
        final Productorder firstProductorder = productorderRepository.getFirstProductorder();
        final String firstProductorderDate = firstProductorder != null
                ? WicashDatetimeUtils.formatInOurTimeZone(firstProductorder.getDeliverydate(), "dd.MM.yyyy")
                : "Es gab noch keinen Verkauf";

        final String summary = String.join("\n",
                "Installiert: " + date,
                "Erstes Kassenbuch: " + firstCashbookDate,
                "Erster Verkauf: " + firstProductorderDate
        );

        preference.setSummary(summary);
    }

    /**
     * Maps the report state to text: -1 means error, 0 means not registered, and any other value
     * counts as registered. A non-empty error is appended; for example, state -1 with error
     * "timeout" gives "Fehler bei Anmeldung | Fehler: timeout".
     */
    private String buildSummaryString(Cashdesk cashdesk) {
        if (cashdesk == null) {
            return "Unbekannt";
        }

        String baseMessage;
        switch (cashdesk.getReportToWicloudState()) {
            case -1:
                baseMessage = "Fehler bei Anmeldung";
                break;
            case 0:
                baseMessage = "nicht angemeldet";
                break;
            default:
                baseMessage = "An wicloud gemeldet";
        }

        StringBuilder summaryBuilder = new StringBuilder("");
        summaryBuilder.append(baseMessage);

        if (cashdesk.getReportToWicloudError() != null && !cashdesk.getReportToWicloudError().isEmpty()) {
            summaryBuilder.append(" | Fehler: ");
            summaryBuilder.append(cashdesk.getReportToWicloudError());
        }

        return summaryBuilder.toString();
    }

    private void setRegisterCashdeskToWicloud() {
        final Preference preference = findPreference("pref_register_cashdesk");
        if (preference == null) return;

        Cashdesk cashdesk = cashdeskRepository.getCashdesk();
        // Sending is allowed only for an existing cashdesk whose state is not 1. With no cashdesk
        // or state 1, the preference is disabled and gets no listener.
        boolean enabledState = cashdesk != null && cashdesk.getReportToWicloudState() != 1;

        // Called from onCreate on the UI thread, so runOnUiThread runs this at once.
        getActivity().runOnUiThread(() -> {
            preference.setEnabled(enabledState);
            preference.setSummary(buildSummaryString(cashdesk));
        });

        if (!enabledState) return;

        // The listener sends the cashdesk report. The answer may come off the UI thread, so it is
        // shown on it: a wicloud error in a dialog; otherwise the preference shows the new state
        // and is disabled and detached so it cannot be sent twice.
        preference.setOnPreferenceClickListener(clickedPreference -> {
            cashdeskRepository.reportCashdeskForSubmission().thenCompose(response -> {
                getActivity().runOnUiThread(() -> {
                    if (response.getWicloudError() != null) {
                        Dialog.info(getActivity(), "Fehler bei Kassenanmeldung.", response.getWicloudError().getErrMsg()).show();
                    } else {
                        preference.setEnabled(false);
                        preference.setSummary(buildSummaryString(cashdeskRepository.getCashdesk()));
                        preference.setOnPreferenceClickListener(null);
                    }
                });
                return null;
            });

            // Returns false right away; the report result arrives later through the future.
            return false;
        });
    }

    /**
     * Each map entry becomes one line keyed by the success flag. The ids are joined with ", ", and
     * an error text follows in parentheses, e.g. "Key = false → IDs = [3(timeout), 7]". A null map
     * gives a fixed no-data text.
     */
    private String createResultText(Map<Boolean, List<AddTseUsingWrapper>> map) {
        if (map == null) {
            return "Es wurden keine Daten zum Senden gefunden";
        }

        StringBuilder result = new StringBuilder("Erfolgreich gesendet?: ");
        map.forEach((success, usages) -> {
            String joinedIds = usages.stream()
                    .map(usage -> {
                        StringBuilder sb = new StringBuilder();
                        sb.append(usage.getTseusing().getId());

                        if (usage.getErrorMsg() != null) {
                            sb.append("(")
                                    .append(usage.getErrorMsg())
                                    .append(")");
                        }

                        return sb.toString();
                    })
                    .collect(Collectors.joining(", "));

            result.append("Key = ").append(success)
                    .append(" → IDs = [").append(joinedIds).append("]\n");
        });

        return result.toString();
    }

    /**
     * A tap pings the TSE service, then sends the external TSS data and shows the outcome in a
     * dialog.
     */
    private void setSendTseUsage() {
        final Preference preference = findPreference("pref_send_tse_usage");
        if (preference == null) {
            return;
        }
        preference.setOnPreferenceClickListener((clickedPreference) -> {
            try {
                // A failed ping is logged and turned into a null result, so the send step still
                // runs. The send does not use the pinged object.
                getTseServiceConnection()
                    .ping()
                    .<ITSE>thenApplyAsync(tse -> {
                        WiLog.d(LOGTAG, "sendActiveExternalTSSData: tse ping success");
                        return tse;
                    })
                    .<ITSE>exceptionallyAsync(e -> {
                        WiLog.e(LOGTAG, "sendActiveExternalTSSData", e, true);
                        return null;
                    })
                    .thenApplyAsync(tse -> {
                        WiLog.d(LOGTAG, "sendActiveExternalTSSData: try sending data");
                        try {
                            cashdeskRepository
                                .sendActiveExternalTSSData(false)
                                .whenComplete((m, e) -> {
                                    // The result dialog, or the error, is posted to the UI thread
                                    // because the send completes on a background thread.
                                    FragmentActivity activity = requireActivity();
                                    activity.runOnUiThread(()-> {
                                        // On failure the dialog shows the exception message;
                                        // otherwise it shows the per-id overview from
                                        // createResultText.
                                        Dialog.info(activity, "Ergebnisübersicht", e != null ? "Fehler: " + e.getMessage() : createResultText(m)).show();
                                    });
                                });
                        } catch (Exception e) {
                            WiLog.e(LOGTAG, "sendActiveExternalTSSData", e, true);
                        }
                        return null;
                    });
            } catch (Exception e) {
                // Catches only exceptions thrown while building the chain, such as creating the
                // connection or starting the ping. Later failures are handled inside the futures.
                WiLog.e(LOGTAG, "sendActiveExternalTSSData", e, true);
            }
            return false;
        });
    }

}
