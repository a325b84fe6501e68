/*
 * Acts as a TSE by calling a cloud signing service with JSON over HTTP. Every public method runs
 * on a background future and uses call and open, which fetch a bearer token first. Signing and
 * listing first pass the checks in tss(). A transaction is created at revision 1 in state ACTIVE,
 * moved to FINISHED at revision 2, and each answer is copied into the TSETransaction. When the TSS
 * is missing, not initialised or lacks this client, tss throws a TSEException whose repair is
 * setUp.
 */
package com.tormetra.android.pos.fiscalisation.de.fiskaly;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tormetra.android.pos.fiscalisation.de.TSEException;
import com.tormetra.android.pos.fiscalisation.de.TSETransaction;
import com.tormetra.base.poji.tse.ITSE;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import java9.util.concurrent.CompletableFuture;

/**
 * A cloud TSE behind a Fiskaly-style signing API (v2, JSON over HTTP). The TSS and this cashdesk's
 * client must be set up there; when they are not, a TSEException offers to do it.
 */
public class FiskalyCloudTSE implements ITSE {

    private final String baseUrl;
    private final String apiKey;
    private final String apiSecret;
    /**
     * Path prefix of all TSS calls. Example: tssId abc gives /tss/abc.
     */
    private final String tssPath;
    private final String cashdeskSerial;
    /**
     * Fetched on first use and reused for every later request of this instance.
     */
    private String token;
    /**
     * Set after one successful tss check, so later checks skip the client lookup. Nothing in this
     * class sets it back to false.
     */
    private boolean clientRegistered;

    public FiskalyCloudTSE(String baseUrl, String apiKey, String apiSecret, String tssId, String cashdeskSerial) {
        this.baseUrl = baseUrl;
        this.apiKey = apiKey;
        this.apiSecret = apiSecret;
        this.tssPath = "/tss/" + tssId;
        this.cashdeskSerial = cashdeskSerial;
    }

    /** The client id of a cashdesk follows from its serial number. */
    private static String clientId(String cashdeskSerial) {
        // A name-based UUID made from client: plus the serial. The same serial always gives the
        // same id, so setUp and txBody agree without storing it.
        return UUID.nameUUIDFromBytes(("client:" + cashdeskSerial).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Override
    public CompletableFuture<String> getSerial() {
        // Goes through the full tss() check, so a missing setup shows up here as a TSEException.
        return async(() -> tss().get("serial_number").getAsString());
    }

    @Override
    public CompletableFuture<String> getInfo() {
        return async(() -> {
            JsonObject tss = tss();
            return "TSS: " + tss.get("_id").getAsString() + "\nZustand: " + tss.get("state").getAsString()
                    + "\nSignaturalgorithmus: " + tss.get("signature_algorithm").getAsString()
                    + "\nSignaturzähler: " + tss.get("signature_counter").getAsLong()
                    + "\nTransaktionszähler: " + tss.get("transaction_counter").getAsLong();
        });
    }

    @Override
    public CompletableFuture<Long> maxOpenTransactions() {
        return async(() -> tss().get("max_number_active_transactions").getAsLong());
    }

    @Override
    public CompletableFuture<Long> openTransactions() {
        return async(() -> tss().get("number_active_transactions").getAsLong());
    }

    @Override
    public CompletableFuture<List<String>> getOpenedTransactionIDs() {
        return openTransactionIDs("");
    }

    /** The open transactions started at or before the time. */
    public CompletableFuture<List<String>> getOpenTransactionIDsBefore(int epochSeconds) {
        // Example: epochSeconds 1000 appends &end_date=1000 after the ACTIVE state filter.
        return openTransactionIDs("&end_date=" + epochSeconds);
    }

    private CompletableFuture<List<String>> openTransactionIDs(String filter) {
        return async(() -> {
            // Called only for its checks; the TSS answer itself is not used.
            tss();
            List<String> ids = new ArrayList<>();
            for (JsonElement tx : call("GET", tssPath + "/tx?states[]=ACTIVE" + filter, null).getAsJsonArray("data")) {
                ids.add(tx.getAsJsonObject().get("_id").getAsString());
            }
            return ids;
        });
    }

    @Override
    public CompletableFuture<Object> closeOpenedTransactionByID(String cashdeskSerial, String transactionId) {
        return async(() -> {
            // The latest revision is read first because a change must carry the next one. Example:
            // latest 1 gives tx_revision=2. The client id comes from the serial passed in, not
            // from this instance's.
            long revision = call("GET", tssPath + "/tx/" + transactionId, null).get("latest_revision").getAsLong();
            return call("PUT", tssPath + "/tx/" + transactionId + "?tx_revision=" + (revision + 1), txBody("CANCELLED", cashdeskSerial));
        });
    }

    @Override
    public CompletableFuture<File> exportTAR(File file, ExportCallback callback) {
        return async(() -> {
            tss();
            String path = tssPath + "/export/" + UUID.randomUUID();
            // An empty PUT under a random id comes first, then the file is fetched from the same
            // path.
            call("PUT", path, new JsonObject());
            HttpURLConnection connection = open("GET", path + "/file", null);
            check(connection);
            // -1 when the server sends no length, and the callback gets that as the total.
            long total = connection.getContentLengthLong();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    // The callback gets a copy of only the bytes just read, with the running
                    // count. Example: 8192, then 16384.
                    callback.onExportProgress(Arrays.copyOf(buffer, n), done, total);
                }
            }
            return file;
        });
    }

    @Override
    public CompletableFuture<TSETransaction> startTransaction() {
        return async(() -> {
            tss();
            TSETransaction transaction = new TSETransaction(UUID.randomUUID().toString());
            // Revision 1 creates the transaction on the service in state ACTIVE.
            read(transaction, call("PUT", tssPath + "/tx/" + transaction.getId() + "?tx_revision=1", txBody("ACTIVE", cashdeskSerial)));
            return transaction;
        });
    }

    @Override
    public CompletableFuture<TSETransaction> finishTransaction(TSETransaction transaction, String processType, String processData) {
        return async(() -> {
            JsonObject raw = new JsonObject();
            raw.addProperty("process_type", processType);
            // The process data is sent as UTF-8 bytes in Base64. Example: ab becomes YWI=.
            raw.addProperty("process_data", Base64.getEncoder().encodeToString(processData.getBytes(StandardCharsets.UTF_8)));
            JsonObject schema = new JsonObject();
            schema.add("raw", raw);
            JsonObject body = txBody("FINISHED", cashdeskSerial);
            body.add("schema", schema);
            // The fixed revision 2 requires that the transaction has changed only once before, by
            // its start. The answer overwrites the counters and signature, and the process is then
            // stored locally.
            read(transaction, call("PUT", tssPath + "/tx/" + transaction.getId() + "?tx_revision=2", body));
            transaction.setProcess(processType, processData);
            return transaction;
        });
    }

    private static JsonObject txBody(String state, String cashdeskSerial) {
        JsonObject body = new JsonObject();
        body.addProperty("state", state);
        body.addProperty("client_id", clientId(cashdeskSerial));
        return body;
    }

    private static void read(TSETransaction transaction, JsonObject tx) {
        // A missing time_end gives 0. The key is copied only when the signature includes
        // public_key.
        JsonObject signature = tx.getAsJsonObject("signature");
        transaction.set(tx.get("number").getAsLong(), tx.get("time_start").getAsLong(),
                tx.has("time_end") ? tx.get("time_end").getAsLong() : 0,
                signature.get("counter").getAsLong(), signature.get("value").getAsString(), tx.get("tss_serial_number").getAsString());
        if (signature.has("public_key")) {
            transaction.setKey(signature.get("algorithm").getAsString(), signature.get("public_key").getAsString());
        }
    }

    /** The TSS, once it is initialised and this cashdesk is its client. */
    private JsonObject tss() throws Exception {
        // call turns a 404 into null, which hits the first case. The checks run in order:
        // existence, then state INITIALIZED, then the client lookup unless it was already
        // confirmed. Each case offers the same setUp.
        JsonObject tss = call("GET", tssPath, null);
        if (tss == null) {
            throw new TSEException("Die TSS ist nicht angelegt. Zum Einrichten hier klicken.", this::setUp);
        } else if (!"INITIALIZED".equals(tss.get("state").getAsString())) {
            throw new TSEException("Die TSS ist nicht initialisiert. Zum Initialisieren hier klicken.", this::setUp);
        } else if (!clientRegistered && call("GET", tssPath + "/client/" + clientId(cashdeskSerial), null) == null) {
            throw new TSEException("Die Kasse ist nicht als Client der TSS angemeldet. Zum Anmelden hier klicken.", this::setUp);
        }
        // Reached only when every check passes.
        clientRegistered = true;
        return tss;
    }

    /** Creates and initialises the TSS and registers this cashdesk as its client, as far as missing. */
    private CompletableFuture<?> setUp() {
        return async(() -> {
            JsonObject state = new JsonObject();
            state.addProperty("state", "INITIALIZED");
            // Both requests are sent on every run. The first one that fails stops the rest and
            // fails the future.
            call("PUT", tssPath, state);
            JsonObject client = new JsonObject();
            client.addProperty("serial_number", cashdeskSerial);
            call("PUT", tssPath + "/client/" + clientId(cashdeskSerial), client);
            return null;
        });
    }

    /** The answer's JSON, or null for 404. */
    private JsonObject call(String method, String path, JsonObject body) throws IOException {
        HttpURLConnection connection = open(method, path, body);
        // Only 404 becomes null. Codes of 300 or more throw in check, and any other body must be a
        // JSON object.
        if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
            return null;
        }
        check(connection);
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private HttpURLConnection open(String method, String path, JsonObject body) throws IOException {
        // The auth request goes without a token, so token() calling call does not recurse.
        String auth = path.equals("/auth") ? null : token();
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        connection.setRequestMethod(method);
        // Timeouts are in milliseconds: 10 s to connect and 60 s to read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        if (auth != null) {
            connection.setRequestProperty("Authorization", "Bearer " + auth);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            // The body is written inside open, so the request is sent before any response code is
            // read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        return connection;
    }

    /**
     * synchronized so that concurrent first calls fetch only one token.
     */
    private synchronized String token() throws IOException {
        if (token == null) {
            JsonObject credentials = new JsonObject();
            credentials.addProperty("api_key", apiKey);
            credentials.addProperty("api_secret", apiSecret);
            token = call("POST", "/auth", credentials).get("access_token").getAsString();
        }
        return token;
    }

    private static void check(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        if (code >= 300) {
            // Falls back to the bare status code when there is no error body; otherwise the body's
            // message field is used.
            String message = code + "";
            try (InputStream err = connection.getErrorStream()) {
                if (err != null) {
                    message = JsonParser.parseReader(new InputStreamReader(err, StandardCharsets.UTF_8)).getAsJsonObject().get("message").getAsString();
                }
            }
            throw new IOException("Die TSE antwortet mit einem Fehler: " + message);
        }
    }

    private static <T> CompletableFuture<T> async(Callable<T> call) {
        CompletableFuture<T> future = new CompletableFuture<>();
        // Runs on the library's default async executor. Any exception from the callable,
        // TSEException included, completes the future exceptionally instead of being thrown.
        CompletableFuture.runAsync(() -> {
            try {
                future.complete(call.call());
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        });
        return future;
    }
}
