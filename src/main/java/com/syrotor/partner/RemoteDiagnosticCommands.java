/*
 * Polls the portal once for a pending remote diagnostic command, checks it, acknowledges receipt,
 * then hands it to ObdActivity on the UI thread. checkAndLaunch decides whether a poll may start;
 * the work then runs on one shared daemon thread. CHECKING and nextAllowedAt are shared across
 * calls: together they allow one poll at a time and space polls apart. The finally block resets
 * both on every path, so a failed poll never blocks later ones.
 */
package com.syrotor.partner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class RemoteDiagnosticCommands {
    /**
     * One daemon thread runs every poll in order and does not keep the process alive.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "rg-diagnostic-commands");
        t.setDaemon(true);
        return t;
    });
    /**
     * Set by the caller thread and cleared only by the worker's finally block, so at most one poll
     * is in flight.
     */
    private static final AtomicBoolean CHECKING = new AtomicBoolean(false);
    /**
     * Epoch milliseconds written on the worker and read on the caller; volatile makes the new
     * value visible across threads.
     */
    private static volatile long nextAllowedAt;

    private RemoteDiagnosticCommands() {}

    static void checkAndLaunch(Activity source, boolean liveSessionActive) {
        String installationId = source.getSharedPreferences("rg_app", Context.MODE_PRIVATE)
                .getString("installation_id", "");
        // The id must be 36 hex-or-hyphen characters, in either case, before any request is made.
        if (!installationId.matches("(?i)[0-9a-f-]{36}")) return;
        // The time check comes first, and compareAndSet only sets the flag when it was clear, so a
        // rejected call never touches it.
        if (System.currentTimeMillis() < nextAllowedAt || !CHECKING.compareAndSet(false, true)) return;
        NETWORK.execute(() -> {
            HttpURLConnection connection = null;
            boolean healthy = false;
            try {
                JSONObject request = new JSONObject();
                request.put("installation_id", installationId);
                request.put("version_code", BuildConfig.VERSION_CODE);
                request.put("version_name", "0.4.119-beta");
                // The 10000 ms read timeout below stays above this 6000 ms server wait.
                request.put("wait_ms", liveSessionActive ? 6000 : 0);
                byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
                URL url = new URL("https://api.portal.example"
                        + "/api/mobile-app/v1/diagnostic-commands/pending");
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                // Leave headroom beyond the server long-poll.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                // The declared length must equal the bytes written next, or the write fails.
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
                int status = connection.getResponseCode();
                if (status == 204) {
                    // No pending command: the exchange itself succeeded.
                    healthy = true;
                    return;
                }
                // Any status other than 200 or 204 leaves healthy false, which delays the next
                // poll by 5000 ms.
                if (status != 200) return;
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                try (InputStream input = connection.getInputStream()) {
                    byte[] buffer = new byte[2048];
                    int count;
                    // read runs before the size check, so one more 2048-byte chunk can be appended
                    // at exactly 16384 bytes. For a 20000-byte body, size goes 16384, then 18432,
                    // and the loop stops.
                    while ((count = input.read(buffer)) != -1 && response.size() <= 16384) {
                        response.write(buffer, 0, count);
                    }
                }
                // Oversized bodies are dropped without being parsed.
                if (response.size() > 16384) return;
                JSONObject command = new JSONObject(response.toString(StandardCharsets.UTF_8.name()));
                String commandId = command.optString("command_id", "");
                String returnUrl = command.optString("return_url", "");
                String type = command.optString("type", "");
                String expectedVin = command.optString("expected_vin", "");
                String expiresAt = command.optString("expires_at", "");
                StringJoiner selectedPids = new StringJoiner(",");
                // Only start_live_values collects PIDs; every other type sends an empty string.
                if ("start_live_values".equals(type)) {
                    JSONArray requested = command.optJSONArray("selected_pids");
                    // The list must hold 1 to 12 entries.
                    if (requested == null || requested.length() < 1 || requested.length() > 12) return;
                    for (int index = 0; index < requested.length(); index++) {
                        // Entries that are not numbers read as -1 and reject the command. Each
                        // value must fit in one byte, so [12, 13] yields "12,13".
                        int pid = requested.optInt(index, -1);
                        if (pid < 0 || pid > 0xFF) return;
                        selectedPids.add(Integer.toString(pid));
                    }
                }
                // Receipt is acknowledged last, so only a command that passed every other check is
                // confirmed. A clear command needs a 17-character VIN without I, O or Q. The
                // return URL is tested with "/connect" appended, against the portal origin.
                if (!isUuid(commandId)
                        || !type.matches("read_fault_codes|start_live_values|stop_live_values|clear_fault_codes")
                        || ("clear_fault_codes".equals(type) && !expectedVin.matches("[A-HJ-NPR-Z0-9]{17}"))
                        || PortalLinkPolicy.diagnosticsReturn(
                                BuildConfig.PORTAL_ORIGIN, returnUrl + "/connect") == null
                        || !acknowledgeReceipt(installationId, commandId)) return;
                // Marked healthy only after acknowledgement, so the next poll comes after 500 ms.
                healthy = true;
                source.runOnUiThread(() -> {
                    // The activity may have closed during the network round trip.
                    if (source.isFinishing() || source.isDestroyed()) return;
                    // If the caller is already ObdActivity, the command is delivered in place with
                    // no new launch.
                    if (source instanceof ObdActivity) {
                        ((ObdActivity) source).acceptRemoteCommand(commandId, type, returnUrl,
                                expectedVin, expiresAt, selectedPids.toString());
                        return;
                    }
                    // These flags bring an existing ObdActivity to the top instead of stacking
                    // another instance.
                    Intent intent = new Intent(source, ObdActivity.class)
                            .putExtra("return_url", returnUrl)
                            .putExtra("command_id", commandId)
                            .putExtra("command_type", type)
                            .putExtra("expected_vin", expectedVin)
                            .putExtra("expires_at", expiresAt)
                            .putExtra("selected_pids", selectedPids.toString())
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    source.startActivity(intent);
                });
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
                // Poll again soon after a healthy exchange, back off otherwise.
                nextAllowedAt = System.currentTimeMillis() + (healthy ? 500 : 5000);
                CHECKING.set(false);
                // Called after every attempt, on the worker thread.
                DevelopmentCaptureClient.check(source);
            }
        });
    }

    /**
     * Sends the receipt synchronously on the calling worker thread. It returns true only for
     * status 202; any exception returns false.
     */
    private static boolean acknowledgeReceipt(String installationId, String commandId) {
        HttpURLConnection connection = null;
        try {
            JSONObject receipt = new JSONObject();
            receipt.put("installation_id", installationId);
            receipt.put("command_id", commandId);
            receipt.put("version_code", BuildConfig.VERSION_CODE);
            receipt.put("version_name", "0.4.119-beta");
            byte[] body = receipt.toString().getBytes(StandardCharsets.UTF_8);
            URL url = new URL("https://api.portal.example"
                    + "/api/mobile-app/v1/diagnostic-commands/received");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            return connection.getResponseCode() == 202;
        } catch (Exception ignored) {
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Valid only when UUID.fromString parses the value; any exception yields false.
     */
    private static boolean isUuid(String value) {
        try {
            UUID.fromString(value);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }
}
