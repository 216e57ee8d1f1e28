/*
 * Polls a backend for pending workshop data-capture jobs, validates them, and sends the results of
 * a scan back in numbered chunks. check posts to the pending endpoint on one background thread, at
 * most every five seconds; parse turns the reply into a Job, and deliver hands that Job to
 * ObdActivity on the UI thread. The RUNNING flag is taken with begin and released with finished,
 * and while it is set, polling and delivery do nothing. During a capture an Upload receives scan
 * callbacks, appends every row to a per-job JSON Lines file, and posts batches with the current
 * cursor and chunk number to the chunk endpoint. pause reports a stopped job without rows.
 */
package com.syrotor.partner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class DevelopmentCaptureClient {
    /**
     * Intent extra key under which deliver passes the raw job JSON to ObdActivity.
     */
    static final String EXTRA = "rg_development_capture";
    /**
     * A single background thread, so polls and pause reports run one at a time and never on the UI
     * thread.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    /**
     * CHECKING is set while a poll is in flight, so overlapping check calls return at once.
     * RUNNING marks an active capture and is changed only through begin and finished.
     */
    private static final AtomicBoolean CHECKING = new AtomicBoolean(), RUNNING = new AtomicBoolean();
    /**
     * Earliest elapsedRealtime value at which check may poll again. It is read and written without
     * a lock, so volatile makes each update visible across threads.
     */
    private static volatile long nextCheck;

    /**
     * A validated scan job. nextChunk is the chunk number sent with the next upload and cursor is
     * the scan position to continue from. targets lists the ECUs from the job context and is empty
     * when there is none. payload keeps the raw JSON so the job can travel as an Intent extra.
     */
    record Job(String id, String vin, String address, String token, boolean deep, boolean automatic,
            int nextChunk, ElmDevelopmentScan.Cursor cursor, List<String> targets, String payload) {}

    /**
     * Throws on any missing field or out-of-range value instead of returning a partial Job, so
     * callers get either a fully checked job or an exception.
     */
    static Job parse(String raw) throws Exception {
        JSONObject j = new JSONObject(raw), cursorJson = j.optJSONObject("cursor"), contextJson = j.optJSONObject("context");
        String id = j.getString("id"), vin = j.getString("vin"), address = j.getString("adapter_address"),
                token = j.getString("token");
        // Called only for its check: UUID.fromString throws IllegalArgumentException when the id
        // is not a UUID.
        UUID.fromString(id);
        // The VIN must be 17 uppercase letters or digits without I, O or Q. The adapter address
        // must be six uppercase hex pairs joined by colons, and the token must have 1 to 2048
        // characters.
        if (!vin.matches("[A-HJ-NPR-Z0-9]{17}")
                || !address.matches("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}")
                || token.length() > 2048 || token.isEmpty())
            throw new IOException("Ungültiger Scanauftrag");
        // Without a cursor object the scan starts from ElmDevelopmentScan.Cursor.initial().
        ElmDevelopmentScan.Cursor cursor = cursorJson == null ? ElmDevelopmentScan.Cursor.initial()
                : new ElmDevelopmentScan.Cursor(cursorJson.getBoolean("standard_complete"), cursorJson.getInt("target_index"),
                        cursorJson.getInt("service"), cursorJson.getInt("next_id"));
        // Because && binds tighter than ||, the middle test rejects any service other than 21 or
        // 22. nextId may equal the bound itself: 0x100 (256) for service 21, or 0x10000 (65536)
        // for service 22.
        if (cursor.targetIndex() < 0 || cursor.targetIndex() > 8
                || cursor.service() != 21 && cursor.service() != 22
                || cursor.nextId() < 0 || cursor.nextId() > (cursor.service() == 21 ? 0x100 : 0x10000))
            throw new IOException("Ungültige Scanposition");
        // Holds at most 8 targets. Each must be the literal "functional" or a name for which
        // ElmDevelopmentScan.header returns a value, and the list is stored in the Job as an
        // immutable copy.
        List<String> targets = new ArrayList<>();
        if (contextJson != null) {
            var targetArray = contextJson.getJSONArray("targets");
            if (targetArray.length() > 8) throw new IOException("Zu viele Steuergeräte");
            for (int i = 0; i < targetArray.length(); i++) {
                String ecu = targetArray.getString(i);
                if (!ecu.equals("functional") && ElmDevelopmentScan.header(ecu) == null)
                    throw new IOException("Ungültige ECU");
                targets.add(ecu);
            }
        }
        // next_chunk must lie in the range 0 to 40000.
        int next = j.getInt("next_chunk");
        if (next < 0 || next > 40_000) throw new IOException("Ungültiger Datenabschnitt");
        // automatic is true only when trigger is exactly "first_vehicle_connection"; deep defaults
        // to false.
        return new Job(id, vin, address, token, j.optBoolean("deep", false),
                "first_vehicle_connection".equals(j.optString("trigger")), next, cursor, List.copyOf(targets), raw);
    }

    /**
     * Returns true only for the caller that flips RUNNING from false to true. A second begin fails
     * until finished runs, so every successful begin needs a matching finished.
     */
    static boolean begin() { return RUNNING.compareAndSet(false, true); }

    static void finished() { RUNNING.set(false); }

    /**
     * Returns early while a capture runs, before nextCheck, or while another poll is in flight.
     * nextCheck moves forward before the request is sent, so even a failing poll waits five
     * seconds. Errors are dropped, and CHECKING is always released in finally.
     */
    static void check(Activity activity) {
        if (RUNNING.get() || SystemClock.elapsedRealtime() < nextCheck || !CHECKING.compareAndSet(false, true)) return;
        nextCheck = SystemClock.elapsedRealtime() + 5_000L;
        NETWORK.execute(() -> {
            try {
                // A 204 reply gives null, meaning no job is pending.
                JSONObject job = request(activity, "pending", base(activity));
                if (job != null) deliver(activity, job);
            } catch (Exception ignored) {
            } finally { CHECKING.set(false); }
        });
    }

    /**
     * Builds a portal link for the adapter without any network access. It takes the SHA-256 of
     * "mac:" plus the address and writes it as 64 lowercase hex characters (32 bytes, two digits
     * each), followed by the device path and the section fragment. Throws when no valid uppercase
     * address is given.
     */
    static String backendUrl(String address) throws Exception {
        if (address == null || !address.matches("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}"))
            throw new IOException("Adapter zuerst verbinden.");
        byte[] d = MessageDigest.getInstance("SHA-256")
                .digest(("mac:" + address).getBytes(StandardCharsets.UTF_8));
        StringBuilder id = new StringBuilder();
        // b & 0xFF turns the signed byte into the range 0 to 255, so byte -1 prints as ff rather
        // than a negative number.
        for (byte b : d) id.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        return BuildConfig.PORTAL_ORIGIN + "/admin/partner-app-devices/" + id
                + "#development-capture-title";
    }

    /**
     * Sends the report asynchronously on the network thread, with no rows, no context, and the
     * job's own nextChunk and cursor. Failures are dropped, and the caller never learns whether
     * the report arrived.
     */
    static void pause(Context context, Job job, String message) {
        NETWORK.execute(() -> {
            try {
                JSONObject cursor = new JSONObject()
                        .put("standard_complete", job.cursor().standardComplete())
                        .put("target_index", job.cursor().targetIndex())
                        .put("service", job.cursor().service())
                        .put("next_id", job.cursor().nextId());
                request(context, "chunk", base(context).put("job_id", job.id()).put("token", job.token())
                        .put("vin", job.vin()).put("adapter_address", job.address())
                        .put("chunk", job.nextChunk()).put("status", "paused").put("message", message)
                        .put("rows", new JSONArray()).put("cursor", cursor));
            } catch (Exception ignored) { }
        });
    }

    /**
     * Parses on the network thread, so a malformed job throws here and check drops it before
     * anything reaches the UI.
     */
    private static void deliver(Activity activity, JSONObject job) throws Exception {
        Job parsed = parse(job.toString());
        activity.runOnUiThread(() -> {
            // Checked again on the UI thread because a capture may have begun, or the activity
            // closed, between the poll and this callback.
            if (activity.isFinishing() || activity.isDestroyed() || RUNNING.get()) return;
            // An open ObdActivity takes the parsed job directly. Otherwise ObdActivity is started
            // with the raw JSON, and CLEAR_TOP with SINGLE_TOP reuse an existing instance in the
            // task instead of stacking a new one.
            if (activity instanceof ObdActivity cockpit)
                cockpit.acceptDevelopmentCapture(parsed);
            else activity.startActivity(new Intent(activity, ObdActivity.class)
                        .putExtra(EXTRA, parsed.payload()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        });
    }

    /**
     * Builds the fields common to every request. UUID.fromString throws unless the stored
     * installation id is a valid UUID, so no request is sent without one. Callers add their own
     * fields to the returned object.
     */
    static JSONObject base(Context context) throws Exception {
        String installation = context.getSharedPreferences("rg_app", Context.MODE_PRIVATE)
                .getString("installation_id", "");
        UUID.fromString(installation);
        return new JSONObject().put("installation_id", installation)
                .put("version_code", BuildConfig.VERSION_CODE)
                .put("version_name", "0.4.119-beta");
    }

    /**
     * Posts data as UTF-8 JSON and returns the parsed reply: null for 204, and an empty object for
     * an empty 2xx body. Any other status throws an IOException carrying the server's message
     * field when present. The connection is disconnected in every case.
     */
    private static JSONObject request(Context context, String endpoint, JSONObject data) throws Exception {
        var connection = (HttpURLConnection) new URL(
                "https://files.partner-backend.example/api/mobile-app/v1/development-captures/" + endpoint)
                .openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5_000);
            connection.setReadTimeout(10_000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            byte[] body = data.toString().getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends the known body size as Content-Length instead of buffering
            // or chunking the body.
            connection.setFixedLengthStreamingMode(body.length);
            try (var out = connection.getOutputStream()) { out.write(body); }
            int code = connection.getResponseCode();
            if (code == 204) return null;
            // Error statuses deliver their body through getErrorStream, which may return null,
            // hence the null check below.
            try (var in = code >= 200 && code < 300 ? connection.getInputStream()
                    : connection.getErrorStream()) {
                var out = new ByteArrayOutputStream();
                if (in != null) {
                    byte[] buffer = new byte[2_048];
                    for (int n; (n = in.read(buffer)) != -1;) {
                        // Caps the reply at 32768 bytes. Sixteen full 2048-byte reads fit exactly,
                        // and any further byte throws.
                        if (out.size() + n > 32_768) throw new IOException("Scanantwort zu groß");
                        out.write(buffer, 0, n);
                    }
                }
                JSONObject response = out.size() > 0 ? new JSONObject(
                        out.toString(StandardCharsets.UTF_8.name())) : new JSONObject();
                if (code < 200 || code >= 300)
                    throw new IOException(response.optString("message", "Datenerfassung: HTTP " + code));
                return response;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * A sink for one scan run. Each callback writes to the local file first and then to the
     * server, so a row stays on disk even if its upload fails. The final status is sent only by
     * finish; close just releases the file writer.
     */
    static final class Upload implements ElmDevelopmentScan.Sink, AutoCloseable {
        private final Context context;
        private final Job job;
        private final ElmLive.Session session;
        private final BooleanSupplier active;
        private final Consumer<String> progress;
        /**
         * Local JSON Lines log named after the job id. It is opened in append mode, so repeated
         * attempts for one job add to the same file.
         */
        final File file;
        private final Writer local;
        /**
         * Rows the server has not yet confirmed. They are replaced only after a successful flush,
         * so a failed request leaves them to go out with the next one.
         */
        private JSONArray rows = new JSONArray();
        /**
         * Set by context and then sent with every later flush; null until then.
         */
        private JSONObject captureContext;
        private ElmDevelopmentScan.Cursor cursor;
        /**
         * chunk is the number sent with the next upload and is taken from the server after each
         * success. total counts every row of this run and is used for the progress text.
         */
        private int chunk, total;
        /**
         * elapsedRealtime of the last confirmed upload. Because it starts at 0, the first entry or
         * cancellation check uploads at once whenever the device has been up at least three
         * seconds.
         */
        private long lastUpload;
        /**
         * Set when the server answers a chunk with status "cancelled".
         */
        private boolean cancelled;

        Upload(Context context, Job job, ElmLive.Session session, BooleanSupplier active,
                Consumer<String> progress) throws Exception {
            this.context = context;
            this.job = job;
            this.session = session;
            this.active = active;
            this.progress = progress;
            chunk = job.nextChunk();
            cursor = job.cursor();
            file = new File(context.getFilesDir(), "rg-development-" + job.id() + ".jsonl");
            local = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            // Marks the start of this attempt in the file with wall-clock time, so attempts
            // appended to the same file can be told apart.
            local.write(new JSONObject().put("type", "capture_attempt").put("vin", job.vin())
                    .put("adapter_address", job.address()).put("job_id", job.id())
                    .put("at_ms", System.currentTimeMillis())
                    .put("app_version", "0.4.119-beta").toString() + "\n");
            local.flush();
        }

        @Override
        public void context(List<String> targets) throws Exception {
            // selected_ecu becomes JSONObject.NULL when the session has none, because
            // JSONObject.put with a plain null would remove the key.
            captureContext = new JSONObject().put("protocol", session.protocol())
                    .put("selected_ecu", session.selectedEcu() == null ? JSONObject.NULL
                            : session.selectedEcu()).put("targets", new JSONArray(targets))
                    .put("app_version", "0.4.119-beta")
                    .put("catalog_sha256", "2cbf804aeb49c9e65a87f2dbf471a93ac52c66e886a50926c4b0d45d75bb164b");
            local.write(new JSONObject().put("type", "context").put("context", captureContext)
                    .toString() + "\n");
            local.flush();
        }

        @Override
        public void entry(ElmDevelopmentScan.Entry entry, ElmDevelopmentScan.Cursor next) throws Exception {
            JSONObject row = new JSONObject().put("request", entry.request()).put("target", entry.target())
                    .put("at_ms", entry.atMs()).put("duration_ms", entry.durationMs())
                    .put("status", entry.status()).put("response", entry.response())
                    .put("negative_code", entry.negativeCode() == null ? JSONObject.NULL
                            : entry.negativeCode());
            JSONArray decoded = new JSONArray();
            for (ElmDevelopmentScan.Decoded value : entry.decoded())
                decoded.put(new JSONObject().put("ecu", value.ecu()).put("name", value.name())
                        .put("unit", value.unit()).put("value", value.value()));
            row.put("decoded", decoded);
            local.write(row + "\n");
            local.flush();
            rows.put(row);
            cursor = next;
            total++;
            // Uploads when 16 rows are buffered or three seconds have passed since the last
            // upload. For example, a scan producing one row every 4 s uploads each row on its own.
            if (rows.length() >= 16 || SystemClock.elapsedRealtime() - lastUpload >= 3_000L)
                flush("running", "");
        }

        @Override
        public boolean cancelled() throws Exception {
            if (!active.getAsBoolean() || cancelled) return true;
            if (SystemClock.elapsedRealtime() - lastUpload >= 3_000L) flush("running", "");
            return cancelled;
        }

        /**
         * The message is cut to 250 characters, and a null message is sent as empty. A 204 reply
         * throws because the server must confirm every chunk. On success the server sets the next
         * chunk number, and the progress text shows the server's row count, falling back to the
         * local total.
         */
        void flush(String status, String message) throws Exception {
            JSONObject cursorJson = new JSONObject().put("standard_complete", cursor.standardComplete())
                    .put("target_index", cursor.targetIndex()).put("service", cursor.service())
                    .put("next_id", cursor.nextId());
            JSONObject data = base(context).put("job_id", job.id()).put("token", job.token())
                    .put("vin", job.vin()).put("adapter_address", job.address()).put("chunk", chunk)
                    .put("status", status).put("message", message == null ? ""
                            : message.substring(0, Math.min(250, message.length()))).put("cursor", cursorJson)
                    .put("rows", rows);
            if (captureContext != null) data.put("context", captureContext);
            JSONObject response = request(context, "chunk", data);
            if (response == null) throw new IOException("Datenspeicherung nicht bestätigt");
            cancelled = "cancelled".equals(response.optString("status"));
            chunk = response.getInt("next_chunk");
            rows = new JSONArray();
            lastUpload = SystemClock.elapsedRealtime();
            progress.accept("Werkstatt-Datenerfassung · " + response.optInt("rows", total)
                    + " Antworten gespeichert");
        }

        /**
         * Takes the final cursor from the scan result first, so the last chunk reports where the
         * scan ended.
         */
        void finish(ElmDevelopmentScan.Result result) throws Exception {
            cursor = result.cursor();
            flush(result.status(), result.message());
        }

        @Override
        public void close() throws IOException { local.close(); }
    }
}
