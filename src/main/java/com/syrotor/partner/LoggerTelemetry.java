/*
 * Builds a sanitized JSON report of one adapter session, stores it as a file in a private pending
 * directory and posts it to a fixed HTTPS endpoint. The file stays until the server accepts or
 * rejects it. upload writes the file on the caller's thread and queues sendCurrent on the CURRENT
 * thread. When sendCurrent ends, it queues a flushPending pass on the UPLOAD thread, which retries
 * older files oldest first. CURRENT_PENDING ties the two threads together: a flush pass stops
 * while any live send is outstanding. Send outcomes are kept in the rg_app shared preferences,
 * read through uploadHealth and reported in the next report's events.
 */
package com.syrotor.partner;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bewahrt Live-Datum als privater lokaler Puffer und überträgt es sofort sowie als Resync. */
final class LoggerTelemetry {
    private LoggerTelemetry() {}

    /**
     * Subdirectory of the app's files directory holding one <eventId>.json per unsent report, plus
     * a short-lived <eventId>.tmp while one is being written.
     */
    private static final String PENDING_DIRECTORY = "logger-telemetry-pending";
    /**
     * Daemon single thread that runs flushPending passes one after another, so two passes never
     * read or delete the same files at once.
     */
    private static final ExecutorService UPLOAD = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "rg-logger-telemetry");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Daemon single thread for sendCurrent, kept apart from UPLOAD so a live send does not wait
     * behind queued flush passes.
     */
    private static final ExecutorService CURRENT = Executors.newSingleThreadExecutor(runnable -> {
        final Thread thread = new Thread(runnable, "rg-logger-current-state");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Number of reports persisted, or being persisted, whose live send has not finished;
     * flushPending returns as soon as it reads a value above zero.
     */
    private static final AtomicInteger CURRENT_PENDING = new AtomicInteger();
    /**
     * Preference keys for the last send error text and the failure count; recordSendSuccess
     * removes both together.
     */
    private static final String UPLOAD_ISSUE = "logger_upload_issue";
    private static final String UPLOAD_FAILURES = "logger_upload_failures";

    /**
     * Snapshot of send state: epoch milliseconds of the last 2xx reply or 0, the last error text
     * or empty, and the failure count.
     */
    record UploadHealth(long lastSuccessAt, String issue, int failures) {}

    /**
     * Gives 0, an empty issue and 0 failures when nothing has been recorded yet.
     */
    static UploadHealth uploadHealth(final Context context) {
        final var prefs = context.getSharedPreferences("rg_app", Context.MODE_PRIVATE);
        return new UploadHealth(prefs.getLong("logger_upload_last_success_at", 0), prefs.getString(UPLOAD_ISSUE, ""), prefs.getInt(UPLOAD_FAILURES, 0));
    }

    /**
     * Masks colon-separated six-pair hex addresses as [device], dotted IPv4 addresses with an
     * optional port as [network] and 17-character VIN-like tokens as [vin]. It then turns runs of
     * line breaks and tabs into one space, trims, and keeps at most 140 characters, so "line
     * one\r\n\tline two" becomes "line one line two". Null gives an empty string.
     */
    static String safe(final String value) {
        if (value == null) return "";
        final String sanitized = value
            .replaceAll("(?i)(?:[0-9a-f]{2}:){5}[0-9a-f]{2}", "[device]")
            .replaceAll("(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d{1,5})?", "[network]")
            .replaceAll("(?i)\\b[A-HJ-NPR-Z0-9]{17}\\b", "[vin]")
            .replaceAll("[\\r\\n\\t]+", " ")
            .trim();
        // The cap applies after masking, so each placeholder counts with its own length.
        return sanitized.substring(0, Math.min(140, sanitized.length()));
    }

    /** Liefert eine bereinigte, gekürzte Probe der Rohantwort des Adapters. */
    static String rawSample(final String response) {
        // Null or blank input returns the fixed word "leer" rather than an empty sample.
        if (response == null || response.isBlank()) return "leer";
        // Upper-cases the text and blanks every character other than A-Z, digits, '?', space and
        // '>'. Each run of line breaks becomes " | " and runs of spaces collapse, so "41 0c 1a
        // f8\r\r>" becomes "41 0C 1A F8 | >".
        final String bounded = response
            .toUpperCase(Locale.ROOT)
            .replaceAll("[^A-Z0-9? >\\r\\n]", " ")
            .replaceAll("[\\r\\n]+", " | ")
            .replaceAll(" +", " ")
            .trim();
        final String safe = safe(bounded);
        // safe already caps at 140; this tighter cap keeps at most 70 characters.
        return safe.substring(0, Math.min(70, safe.length()));
    }

    /**
     * Shortest overload. It and each longer one below forward with their missing trailing
     * arguments defaulted: commandId, milActive and odometerKm to null, scanComplete and
     * pendingScanComplete to false, and pendingCodes to an empty list.
     */
    static void upload(
        final Context context,
        final String eventId,
        final String outcome,
        final String transport,
        final String adapterName,
        final String adapterAddress,
        final String customerAccessId,
        final Integer protocol,
        final long searchMs,
        final long connectMs,
        final Collection<Integer> supportedPids,
        final Collection<String> events,
        final String vin,
        final Collection<String> confirmedCodes,
        final String errorText
    ) {
        upload(context, eventId, outcome, transport, adapterName, adapterAddress, customerAccessId, protocol,
            searchMs, connectMs, supportedPids, events, vin, confirmedCodes, errorText, null);
    }

    static void upload(
        final Context context,
        final String eventId,
        final String outcome,
        final String transport,
        final String adapterName,
        final String adapterAddress,
        final String customerAccessId,
        final Integer protocol,
        final long searchMs,
        final long connectMs,
        final Collection<Integer> supportedPids,
        final Collection<String> events,
        final String vin,
        final Collection<String> confirmedCodes,
        final String errorText,
        final String commandId
    ) {
        upload(context, eventId, outcome, transport, adapterName, adapterAddress, customerAccessId, protocol,
            searchMs, connectMs, supportedPids, events, vin, confirmedCodes, errorText, commandId, null);
    }

    static void upload(
        final Context context,
        final String eventId,
        final String outcome,
        final String transport,
        final String adapterName,
        final String adapterAddress,
        final String customerAccessId,
        final Integer protocol,
        final long searchMs,
        final long connectMs,
        final Collection<Integer> supportedPids,
        final Collection<String> events,
        final String vin,
        final Collection<String> confirmedCodes,
        final String errorText,
        final String commandId,
        final Boolean milActive
    ) {
        upload(context, eventId, outcome, transport, adapterName, adapterAddress, customerAccessId, protocol,
            searchMs, connectMs, supportedPids, events, vin, confirmedCodes, errorText, commandId,
            milActive, false);
    }

    static void upload(
        final Context context,
        final String eventId,
        final String outcome,
        final String transport,
        final String adapterName,
        final String adapterAddress,
        final String customerAccessId,
        final Integer protocol,
        final long searchMs,
        final long connectMs,
        final Collection<Integer> supportedPids,
        final Collection<String> events,
        final String vin,
        final Collection<String> confirmedCodes,
        final String errorText,
        final String commandId,
        final Boolean milActive,
        final boolean scanComplete
    ) {
        upload(context, eventId, outcome, transport, adapterName, adapterAddress, customerAccessId, protocol,
            searchMs, connectMs, supportedPids, events, vin, confirmedCodes, errorText, commandId,
            milActive, scanComplete, null);
    }

    /**
     * Last forwarding step; it fixes pendingCodes to an empty immutable list and
     * pendingScanComplete to false.
     */
    static void upload(
        final Context context,
        final String eventId,
        final String outcome,
        final String transport,
        final String adapterName,
        final String adapterAddress,
        final String customerAccessId,
        final Integer protocol,
        final long searchMs,
        final long connectMs,
        final Collection<Integer> supportedPids,
        final Collection<String> events,
        final String vin,
        final Collection<String> confirmedCodes,
        final String errorText,
        final String commandId,
        final Boolean milActive,
        final boolean scanComplete,
        final Integer odometerKm
    ) {
        upload(context, eventId, outcome, transport, adapterName, adapterAddress, customerAccessId, protocol,
            searchMs, connectMs, supportedPids, events, vin, confirmedCodes, errorText, commandId,
            milActive, scanComplete, odometerKm, java.util.List.of(), false);
    }

    /**
     * Builds and queues one report. Send and buffer problems are not thrown but go to
     * recordSendFailure. events must be non-null, because it is iterated before the try block.
     */
    static void upload(
        final Context context,
        final String eventId,
        final String outcome,
        final String transport,
        final String adapterName,
        final String adapterAddress,
        final String customerAccessId,
        final Integer protocol,
        final long searchMs,
        final long connectMs,
        final Collection<Integer> supportedPids,
        final Collection<String> events,
        final String vin,
        final Collection<String> confirmedCodes,
        final String errorText,
        final String commandId,
        final Boolean milActive,
        final boolean scanComplete,
        final Integer odometerKm,
        final Collection<String> pendingCodes,
        final boolean pendingScanComplete
    ) {
        final var preferences = context.getSharedPreferences("rg_app", Context.MODE_PRIVATE);
        String installation = preferences.getString("installation_id", "");
        // A stored id is reused only if it is 36 hex digits or dashes. Otherwise a random UUID
        // replaces it and is saved asynchronously through apply.
        if (!installation.matches("[0-9a-fA-F-]{36}")) {
            installation = UUID.randomUUID().toString();
            context.getSharedPreferences("rg_app", Context.MODE_PRIVATE).edit().putString("installation_id", installation).apply();
        }
        final var installationId = installation;
        final var sharedPreferences = context.getSharedPreferences("rg_app", Context.MODE_PRIVATE);
        final String previousIssue = sharedPreferences.getString(UPLOAD_ISSUE, "");
        final var safeEvents = new ArrayList<String>();
        // An error still recorded from an earlier send becomes the first event, with the stored
        // count (1 if none is stored). recordSendSuccess clears that error only when a body
        // carrying this exact notice is accepted.
        if (previousIssue != null && !previousIssue.isBlank()) {
            safeEvents.add(safe("Portal-Upload zuvor fehlgeschlagen: " + previousIssue
                + " (" + sharedPreferences.getInt(UPLOAD_FAILURES, 1) + " Versuche)"));
        }
        // Each event is sanitized, and the list stops at 80 entries including the notice above;
        // 100 events plus a notice keep the notice and the first 79 events.
        events.forEach(event -> {
            if (safeEvents.size() < 80) safeEvents.add(safe(event));
        });
        // Captured for the background tasks, so they hold the application context rather than the
        // caller's context.
        final var applicationContext = context.getApplicationContext();

        try {
            final var json = new JSONObject();
            json.put("installation_id", installationId);
            json.put("event_id", eventId);
            // connection_id is set only when the caller is an ObdActivity that returns a non-null
            // id.
            final String connectionId = context instanceof ObdActivity activity
                ? activity.telemetryConnectionId() : null;
            if (connectionId != null) json.put("connection_id", connectionId);
            json.put("version_code", BuildConfig.VERSION_CODE);
            json.put("version_name", "0.4.119-beta");
            json.put("emitted_at", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.ROOT).format(new Date()));
            json.put("device_model", safe(Build.MANUFACTURER + " " + Build.MODEL));
            json.put("android_api", Build.VERSION.SDK_INT);
            json.put("outcome", outcome);
            json.put("transport", transport);
            json.put("adapter_name", safe(adapterName));
            // Only a well-formed six-pair hex address is sent, upper-cased; anything else leaves
            // the field out.
            if (adapterAddress != null && adapterAddress.matches("(?i)(?:[0-9a-f]{2}:){5}[0-9a-f]{2}")) {
                json.put("adapter_address", adapterAddress.toUpperCase(Locale.ROOT));
            }
            // Access and command ids are kept only if they are 36 hex digits or dashes, in either
            // case; otherwise the key is omitted.
            if (customerAccessId != null && customerAccessId.matches("(?i)[0-9a-f-]{36}")) {
                json.put("customer_access_id", customerAccessId);
            }
            if (commandId != null && commandId.matches("(?i)[0-9a-f-]{36}")) {
                json.put("command_id", commandId);
            }
            if (protocol != null) json.put("protocol", protocol);
            // Durations are clamped to 0..300000 ms, so -5 becomes 0 and 450000 becomes 300000.
            json.put("search_ms", Math.max(0, Math.min(300_000, searchMs)));
            json.put("connect_ms", Math.max(0, Math.min(300_000, connectMs)));
            json.put("supported_pids", new JSONArray(supportedPids));
            json.put("events", new JSONArray(safeEvents));
            // Unlike the mask in safe, this check is case-sensitive: only 17 upper-case letters or
            // digits, excluding I, O and Q, pass.
            if (vin != null && vin.matches("[A-HJ-NPR-Z0-9]{17}")) {
                json.put("vin", vin);
            }
            // The odometer reading is sent only within 0 to 10,000,000 km; null or out-of-range
            // values leave the key absent.
            if (odometerKm != null && odometerKm >= 0 && odometerKm <= 10_000_000) {
                json.put("odometer_km", odometerKm);
            }
            // A null milActive leaves the key out, so the JSON tells unknown apart from false.
            if (milActive != null) json.put("mil_active", milActive);
            json.put("dtc_scan_complete", scanComplete);
            json.put("pending_dtc_scan_complete", pendingScanComplete);
            json.put("pending_dtcs", new JSONArray(pendingCodes));
            json.put("dtcs", new JSONArray(confirmedCodes));
            // error is added only for non-blank text, sanitized the same way as the events.
            if (errorText != null && !errorText.isBlank()) json.put("error", safe(errorText));
            final String body = json.toString();
            // Incremented before the file is written, so a flushPending that lists it already
            // sees the pending live send; a failed write takes the count back.
            CURRENT_PENDING.incrementAndGet();
            // If writing the file fails, the count is restored and the exception reaches the outer
            // catch, so no live send is queued.
            try {
                persist(applicationContext, eventId, body);
            } catch (final Exception error) {
                CURRENT_PENDING.decrementAndGet();
                throw error;
            }
            // The finally block runs whatever sendCurrent does. It lowers the count before
            // queueing the flush pass, so this send does not stop that pass.
            CURRENT.execute(() -> {
                try {
                    sendCurrent(applicationContext, eventId);
                } finally {
                    CURRENT_PENDING.decrementAndGet();
                    UPLOAD.execute(() -> flushPending(applicationContext));
                }
            });
        } catch (final Exception error) {
            // Errors while building the JSON or writing the file are stored as "Lokaler Puffer"
            // followed by the exception's simple class name.
            recordSendFailure(applicationContext, "Lokaler Puffer " + error.getClass().getSimpleName());
        }
    }

    /**
     * Queues a retry pass for stored reports without creating a new report.
     */
    static void flush(final Context context) {
        final var applicationContext = context.getApplicationContext();
        UPLOAD.execute(() -> flushPending(applicationContext));
    }

    /**
     * Writes <eventId>.tmp, syncs it to storage, then renames it to <eventId>.json, so anything
     * listing .json files sees only complete bodies. It then keeps at most 50 reports and deletes
     * the oldest by modification time; with 53 files, the first three after sorting are removed. A
     * removed file may belong to a queued live send, and sendCurrent then skips it.
     */
    private static void persist(final Context context, final String eventId, final String body) throws IOException {
        final File directory = new File(context.getFilesDir(), PENDING_DIRECTORY);
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Telemetrie-Puffer konnte nicht erstellt werden.");
        }
        final File temporary = new File(directory, eventId + ".tmp");
        final File durable = new File(directory, eventId + ".json");
        try (var output = new FileOutputStream(temporary)) {
            output.write(body.getBytes(StandardCharsets.UTF_8));
            output.getFD().sync();
        }
        if (!temporary.renameTo(durable)) {
            throw new IOException("Telemetrie-Puffer konnte nicht abgeschlossen werden.");
        }
        final File[] pending = directory.listFiles((root, name) -> name.endsWith(".json"));
        if (pending == null || pending.length <= 50) return;
        Arrays.sort(pending, Comparator.comparingLong(File::lastModified));
        for (int index = 0; index < pending.length - 50; index++) {
            //noinspection ResultOfMethodCallIgnored
            pending[index].delete();
        }
    }

    /**
     * Tries stored reports oldest first, but each pass sends at most one: any status ends the pass
     * after the file is kept or deleted. Missing files are skipped and other errors end the pass.
     * No failure is recorded here; only sendCurrent records failures.
     */
    private static void flushPending(final Context context) {
        final File directory = new File(context.getFilesDir(), PENDING_DIRECTORY);
        final File[] pending = directory.listFiles((root, name) -> name.endsWith(".json"));
        if (pending == null) return;
        Arrays.sort(pending, Comparator.comparingLong(File::lastModified));
        for (final File item : pending) {
            // Checked before each file, so the pass leaves every file alone while a live send is
            // outstanding, including the file that send is about to read.
            if (CURRENT_PENDING.get() > 0) return;
            try {
                // The file may have been deleted after listing, either by sendCurrent or by the
                // 50-file cap in persist.
                if (!item.exists()) continue;
                final String body = new String(Files.readAllBytes(item.toPath()), StandardCharsets.UTF_8);
                final int status = send(body);
                // A retryable status keeps the file and ends the pass; any other status, including
                // 4xx rejections, deletes it, and 2xx records the success.
                if (retryable(status)) return;
                //noinspection ResultOfMethodCallIgnored
                item.delete();
                if (status >= 200 && status < 300) recordSendSuccess(context, body);
                return;
            } catch (final NoSuchFileException ignored) {
                // Die Datei wurde zwischenzeitlich entfernt; mit der nächsten fortfahren.
            } catch (final Exception ignored) {
                return;
            }
        }
    }

    /**
     * Reads the just-persisted report back from its file rather than taking the body from memory;
     * if the file no longer exists, it returns without recording anything.
     */
    private static void sendCurrent(final Context context, final String eventId) {
        final File item = new File(new File(context.getFilesDir(), PENDING_DIRECTORY), eventId + ".json");
        try {
            if (!item.exists()) return;
            final String body = new String(Files.readAllBytes(item.toPath()), StandardCharsets.UTF_8);
            final int status = send(body);
            // A 2xx reply deletes the file and records success. Any other reply is recorded as
            // "HTTP <status>" and deletes the file unless the status is retryable, which leaves,
            // for example, a 503 report for flushPending.
            if (status >= 200 && status < 300) {
                //noinspection ResultOfMethodCallIgnored
                item.delete();
                recordSendSuccess(context, body);
            } else {
                recordSendFailure(context, "HTTP " + status);
                if (!retryable(status)) {
                    //noinspection ResultOfMethodCallIgnored
                    item.delete();
                }
            }
        } catch (final Exception error) {
            // Exceptions such as timeouts keep the file for a later pass and are recorded with the
            // exception's class name.
            recordSendFailure(context, "Netzwerk " + error.getClass().getSimpleName());
        }
    }

    private static boolean retryable(final int status) {
        // Timeout, too-early and too-many-requests codes and every status from 500 up count as
        // retryable; 404 does not, so a report answered with 404 is dropped.
        return status == 408 || status == 425 || status == 429 || status >= 500;
    }

    private static void recordSendFailure(final Context context, final String issue) {
        final var preferences = context.getSharedPreferences("rg_app", Context.MODE_PRIVATE);
        // The count grows by one per failure and stops at 999; the new issue text replaces the
        // previous one.
        final int failures = Math.min(999, preferences.getInt(UPLOAD_FAILURES, 0) + 1);
        preferences.edit()
            .putString(UPLOAD_ISSUE, safe(issue))
            .putInt(UPLOAD_FAILURES, failures)
            .apply();
    }

    /**
     * Always stores the current time as the last success. The error and count are removed only if
     * the sent body contains the notice upload built for the error still stored. With "HTTP 503"
     * stored, a body whose events hold "Portal-Upload zuvor fehlgeschlagen: HTTP 503 (2 Versuche)"
     * clears it. A report written before that failure leaves the error in place, to be reported
     * again.
     */
    private static void recordSendSuccess(final Context context, final String body) {
        final var preferences = context.getSharedPreferences("rg_app", Context.MODE_PRIVATE);
        final String failedIssue = preferences.getString(UPLOAD_ISSUE, "");
        final var editor = preferences.edit()
            .putLong("logger_upload_last_success_at", System.currentTimeMillis());
        if (failedIssue != null && !failedIssue.isBlank()
            && body.contains("Portal-Upload zuvor fehlgeschlagen: " + failedIssue)) {
            editor.remove(UPLOAD_ISSUE).remove(UPLOAD_FAILURES);
        }
        editor.apply();
    }

    /**
     * Posts the body as UTF-8 JSON with a fixed content length and 5-second connect and read
     * timeouts, and returns the HTTP status. IO errors propagate to the caller, and the connection
     * is disconnected in every case.
     */
    private static int send(final String body) throws IOException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL("https://files.telemetry-portal.example/api/mobile-app/v1/logger-sessions").openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(bytes.length);
            try (var output = connection.getOutputStream()) {
                output.write(bytes);
            }
            return connection.getResponseCode();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
