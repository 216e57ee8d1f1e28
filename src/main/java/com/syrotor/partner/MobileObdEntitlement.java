/*
 * Asks a server whether this installation may use the OBD features and turns the answer into an
 * immutable Result. check reads the installation id from private preferences and returns a refusal
 * with no request at all if the id is malformed. Otherwise it POSTs the id and app version as JSON
 * and maps the HTTP status and the response's tier field to a Result. definitive is false only for
 * unreachable-server cases, whose messages announce a retry. Only the tiers "obd" and "pro" grant
 * access and carry role flags.
 */
package com.syrotor.partner;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Asks the server whether this installation may use the OBD features.
 */
final class MobileObdEntitlement {

    private MobileObdEntitlement() {}

    /**
     * Value type whose equals, hashCode and toString all cover the same five fields, so equal
     * results always hash alike.
     */
    static final class Result {
        private final String tier;
        private final String message;
        private final boolean definitive;
        private final boolean administrator;
        private final boolean developmentCapture;

        /**
         * Shorthand for a settled refusal: definitive, with no role flags.
         */
        Result(String tier, String message) { this(tier, message, true, false, false); }

        Result(String tier, String message, boolean definitive, boolean administrator) {
            this(tier, message, definitive, administrator, false);
        }

        Result(String tier, String message, boolean definitive, boolean administrator, boolean developmentCapture) {
            this.tier = tier; this.message = message; this.definitive = definitive;
            this.administrator = administrator; this.developmentCapture = developmentCapture;
        }

        public String tier() { return tier; }

        public String message() { return message; }

        public boolean definitive() { return definitive; }

        public boolean administrator() { return administrator; }

        public boolean developmentCapture() { return developmentCapture; }

        @Override
        public final boolean equals(Object o) {
            if (o instanceof Result) {
                Result result = (Result) o;
                return definitive == result.definitive && administrator == result.administrator
                        && developmentCapture == result.developmentCapture && Objects.equals(tier, result.tier)
                        && Objects.equals(message, result.message);
            }
            return false;
        }

        @Override
        public final int hashCode() {
            return ResultHash.hash(definitive, administrator, developmentCapture, tier, message);
        }

        @Override
        public final String toString() {
            return "Result[tier=" + tier + ", message=" + message + ", definitive=" + definitive
                    + ", administrator=" + administrator + ", developmentCapture=" + developmentCapture + "]";
        }
    }

    /**
     * Performs blocking network I/O, so Android forbids calling it on the main thread; failures
     * are caught and returned as results rather than thrown.
     */
    static Result check(Context context) {
        String installation = context.getSharedPreferences("rg_app", Context.MODE_PRIVATE)
                .getString("installation_id", "");
        // A missing id falls back to "", which fails the pattern, so an unregistered install gets
        // the sign-in message; any 36 characters of hex digits and hyphens pass, in either case,
        // e.g. a standard UUID string.
        if (!installation.matches("(?i)[0-9a-f-]{36}")) {
            return new Result("none", "Bitte zuerst in der App anmelden.");
        }
        HttpURLConnection connection = null;
        try {
            JSONObject body = new JSONObject();
            body.put("installation_id", installation);
            body.put("version_code", 132);
            body.put("version_name", "0.4.119-beta");
            byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL("https://files.obd-partner.example/api/mobile-app/v1/obd-access")
                    .openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", "application/json");
            // The length must be the UTF-8 byte count, not the character count, because
            // fixed-length streaming sends exactly this many bytes.
            connection.setFixedLengthStreamingMode(payload.length);
            try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            int status = connection.getResponseCode();
            // HTTP 426 Upgrade Required is a settled answer, since retrying with the same client
            // cannot succeed.
            if (status == 426) {
                return new Result("none", "Bitte die aktuelle Partner-App installieren.");
            }
            // Any other non-200 status is non-definitive; a 503, for example, yields "... · HTTP
            // 503. Neuer Versuch folgt."
            if (status != 200) {
                return new Result("none",
                        "OBD-Freigabe nicht erreichbar · HTTP " + status + ". Neuer Versuch folgt.", false, false);
            }
            byte[] response;
            // Reads at most 512 bytes of the response body.
            try (java.io.InputStream input = connection.getInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] chunk = new byte[256];
                // For a 300-byte body the loop reads 256 bytes, then at most 256 more (getting
                // 44), then stops at end of stream; a body over 512 bytes is cut off at 512.
                while (buffer.size() < 512) {
                    int count = input.read(chunk, 0, Math.min(chunk.length, 512 - buffer.size()));
                    if (count < 0) break;
                    buffer.write(chunk, 0, count);
                }
                response = buffer.toByteArray();
            }
            JSONObject parsed = new JSONObject(new String(response, StandardCharsets.UTF_8));
            // An absent tier counts as "none", so unknown or missing tiers fall through to the
            // refusal below.
            String tier = parsed.optString("tier", "none");
            if (tier.equals("obd") || tier.equals("pro")) {
                JSONObject roles = new JSONObject(new String(response, StandardCharsets.UTF_8));
                // Role flags default to false when the response omits them.
                return new Result(tier, "", true, roles.optBoolean("administrator_activity", false),
                        roles.optBoolean("development_capture", false));
            }
            return new Result("none", "OBD ist für dieses Konto nicht freigeschaltet.");
        } catch (Exception error) {
            return new Result("none",
                    "OBD-Freigabe nicht erreichbar · " + error.getClass().getSimpleName() + ". Neuer Versuch folgt.",
                    false, false);
        } finally {
            // Runs on every return path, including the early status returns.
            if (connection != null) connection.disconnect();
        }
    }
}
