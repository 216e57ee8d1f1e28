/*
 * Builds a JSON snapshot of current live readings in `upload` and posts it from one background
 * daemon thread in `send`. A shared flag lets only one snapshot be in flight. `upload` claims the
 * flag, its later early exits release it, and `send` releases it once the post ends. Calls made
 * while a snapshot is in flight are dropped, not queued.
 */
package com.syrotor.partner;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class LoggerLiveTelemetry {
    /**
     * One daemon thread serializes posts and does not keep the process alive.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(
            runnable -> {
                Thread thread = new Thread(runnable, "rg-live-snapshot");
                thread.setDaemon(true);
                return thread;
            });
    private static final AtomicBoolean UPLOADING = new AtomicBoolean();

    private LoggerLiveTelemetry() { }

    static void upload(Context context, String accessId, String commandId, String vin,
                       Integer protocol, List<SuiteMeasurements.Value> available,
                       Map<Integer, Double> values, Map<Integer, Long> sampledAt) {
        // The cheap checks run before the flag is claimed, so a call with nothing to send never
        // holds it.
        if (accessId == null || values.isEmpty() || !UPLOADING.compareAndSet(false, true)) {
            return;
        }
        String installationId = context.getSharedPreferences("rg_app", Context.MODE_PRIVATE)
                .getString("installation_id", "");
        // The ID must be 36 hex digits or hyphens, in any case. A missing preference yields the
        // default, which fails this check.
        if (!installationId.matches("(?i)[0-9a-f-]{36}")) {
            UPLOADING.set(false);
            return;
        }
        try {
            JSONObject payload = new JSONObject();
            payload.put("installation_id", installationId);
            payload.put("version_code", BuildConfig.VERSION_CODE);
            payload.put("version_name", "0.4.119-beta");
            payload.put("customer_access_id", accessId);
            // Optional fields are left out when malformed rather than sent.
            if (commandId != null && commandId.matches("(?i)[0-9a-f-]{36}")) {
                payload.put("command_id", commandId);
            }
            // 17 uppercase letters or digits, excluding I, O and Q.
            if (vin != null && vin.matches("[A-HJ-NPR-Z0-9]{17}")) {
                payload.put("vin", vin);
            }
            if (protocol != null) payload.put("protocol", protocol);
            JSONArray rows = new JSONArray();
            // At most 40 readings are sent per snapshot.
            for (SuiteMeasurements.Value value : available) {
                Integer pid = value.pid();
                Double current = values.get(pid);
                if (current == null) continue;
                JSONObject row = new JSONObject();
                row.put("pid", value.pid());
                row.put("name", value.name());
                row.put("unit", value.unit());
                row.put("value", current);
                Long readAt = sampledAt.get(pid);
                if (readAt != null) row.put("sampled_at_ms", readAt);
                rows.put(row);
                if (rows.length() >= 40) break;
            }
            // No matching readings means nothing is posted and the flag is released.
            if (rows.length() == 0) {
                UPLOADING.set(false);
                return;
            }
            payload.put("values", rows);
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // The body is built on the caller's thread; only the network I/O runs on the executor.
            NETWORK.execute(() -> send(body));
        } catch (Exception ignored) {
            UPLOADING.set(false);
        }
    }

    private static void send(byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(
                    "https://files.partner-portal.example/api/mobile-app"
                    + "/v1/logger-live-snapshots").openConnection();
            connection.setRequestMethod("POST");
            // These 5-second timeouts bound how long a stalled post holds the flag.
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(5_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            // The status code is read to complete the exchange, but its value is ignored and
            // nothing is retried.
            connection.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            if (connection != null) connection.disconnect();
            // Released in `finally`, so a failed post still lets the next snapshot through.
            UPLOADING.set(false);
        }
    }
}
