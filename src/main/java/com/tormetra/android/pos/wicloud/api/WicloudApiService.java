/*
 * One asynchronous lookup of the device record, returning a future instead of blocking the caller.
 */
package com.tormetra.android.pos.wicloud.api;

import java9.util.concurrent.CompletableFuture;

/** The wicloud as this device sees it. */
public interface WicloudApiService {
    CompletableFuture<WicloudDevice> getDevice();
}
