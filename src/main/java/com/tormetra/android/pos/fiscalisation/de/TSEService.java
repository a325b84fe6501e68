/*
 * Bound service that builds one cloud TSE client from the stored TSE settings on first use, caches
 * it and hands it out through its binder. getTSE and invalidateTSE share the cached tse under the
 * service's monitor. ping adds a serial lookup and records that serial in the cashdesk repository.
 */
package com.tormetra.android.pos.fiscalisation.de;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.tormetra.android.pos.fiscalisation.de.fiskaly.FiskalyCloudTSE;
import com.tormetra.android.pos.repository.CashdeskRepository;
import com.tormetra.android.pos.repository.WicashPreferencesRepository;
import com.tormetra.base.poji.tse.ITSE;

import javax.inject.Inject;

import dagger.hilt.android.AndroidEntryPoint;
import java9.util.concurrent.CompletableFuture;

/** Holds the one TSE built from the TSE settings. */
@AndroidEntryPoint(Service.class)
public class TSEService extends Hilt_TSEService {

    @Inject
    WicashPreferencesRepository prefRepo;
    @Inject
    CashdeskRepository cashdeskRepository;

    /**
     * A single binder per service instance, returned to every client.
     */
    private final TSEBinder binder = new TSEBinder();
    /**
     * Null until the first successful getTSE, and null again after invalidateTSE.
     */
    private ITSE tse;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class TSEBinder extends Binder {

        public CompletableFuture<ITSE> getTSE() {
            synchronized (TSEService.this) {
                // The client is built only when a URL is set. A missing or empty URL fails the
                // future without caching anything, so a later call reads the settings again.
                if (tse == null) {
                    String url = prefRepo.getTseUrl();
                    if (url == null || url.isEmpty()) {
                        return CompletableFuture.failedFuture(new IllegalStateException("Es ist keine TSE eingerichtet"));
                    }
                    tse = new FiskalyCloudTSE(url, prefRepo.getTseApiKey(), prefRepo.getTseApiSecret(), prefRepo.getTseTssId(), prefRepo.getCashdeskSerialnumber());
                }
                return CompletableFuture.completedFuture(tse);
            }
        }

        /** The TSE once it answers; its serial is noted as the TSE this cashdesk uses. */
        public CompletableFuture<ITSE> ping() {
            // The serial is fetched over the network on every ping, and addTseUsing runs only once
            // it arrives. A failed fetch fails the returned future and records nothing.
            return getTSE().thenCompose(itse -> itse.getSerial().thenApply(serial -> {
                cashdeskRepository.addTseUsing(serial);
                return itse;
            }));
        }

        /** The next getTSE builds a fresh TSE. */
        public void invalidateTSE() {
            synchronized (TSEService.this) {
                tse = null;
            }
        }
    }
}
