/*
 * Asks the partner backend whether this installation may use a Bluetooth adapter (optionally for a
 * given VIN), and can ask it to register an adapter that is not yet approved. Both entry points go
 * through exchange. It reads the installation id from preferences, checks the local inputs, POSTs
 * one JSON body and returns the HTTP status with the parsed JSON reply. check turns an allowed 200
 * into a Result, and any other reply into a DeniedException that carries a registration state.
 * requestRegistration turns 200 or 202 into a user-facing message. Local precondition failures and
 * HTTP 426 surface as DeniedException, and other transport or parse failures as a plain
 * IOException.
 */
package com.syrotor.partner;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Backend authorization and user-visible registration for one adapter. */
final class AdapterAuthorization {
    private AdapterAuthorization() {
    }

    /**
     * Each Result field is filtered on its own. The access id is kept only if it is 36 hex digits
     * or dashes. The return URL is kept only under the portal's /customer-app/ path. vehicle_id
     * becomes null when it is missing or JSON null. The vehicle name is kept only when the access
     * id passed and the trimmed name is non-empty.
     */
    static Result check(final Context context, final String adapter, final String vin) throws IOException {
        final Response result = exchange(context, adapter, vin, null, false);
        final JSONObject response = result.body();
        if (result.status() == 200 && response.optBoolean("allowed", false)) {
            final String accessId = response.optString("customer_access_id", "");
            final String returnUrl = response.optString("return_url", "");
            final String returnedVehicleName = response.optString("vehicle_name", "").trim();
            return new Result(
                    accessId.matches("(?i)[0-9a-f-]{36}") ? accessId : null,
                    returnUrl.startsWith(BuildConfig.PORTAL_ORIGIN + "/customer-app/") ? returnUrl : null,
                    response.isNull("vehicle_id") ? null : response.optInt("vehicle_id"),
                    accessId.matches("(?i)[0-9a-f-]{36}")
                            && !returnedVehicleName.isEmpty()
                            ? returnedVehicleName : null);
        }
        // Reached for any non-200 status and for a 200 without allowed=true. The reply's code and
        // can_request_registration flag become an AdapterRegistrationState, so the caller can
        // offer registration. When exchange substituted "{}" for a missing error body, the default
        // message is used.
        throw new DeniedException(
                response.optString("message", "Adapter oder Fahrzeug nicht freigegeben."),
                AdapterRegistrationState.from(
                        response.optString("code"),
                        response.optBoolean("can_request_registration")));
    }

    /**
     * Sends the same request as check, plus the registration flag and a name. A DeniedException
     * from exchange passes through unchanged because it is itself an IOException.
     */
    static String requestRegistration(
            final Context context,
            final String adapter,
            final String vin,
            final String displayName) throws IOException {
        final Response result = exchange(context, adapter, vin, displayName, true);
        final JSONObject response = result.body();
        if (result.status() == 200 && response.optBoolean("allowed")) {
            return "Stecker ist bereits freigegeben. Bitte erneut verbinden.";
        }
        // 202 with registration_requested means the request was accepted but approval is still
        // pending. Any other status or body ends in the IOException below.
        if (result.status() == 202 && response.optBoolean("registration_requested")) {
            return response.optString("message", "Registrierung angefragt. Freigabe steht noch aus.");
        }
        throw new IOException(
                response.optString("message", "Anfrage konnte nicht gesendet werden. Bitte erneut versuchen."));
    }

    private static Response exchange(
            final Context context,
            final String adapter,
            final String vin,
            final String displayName,
            final boolean requestRegistration) throws IOException {
        // A missing preference yields "", which fails the 36-character id pattern, so the user is
        // asked to sign in before any network call.
        final String installationId = context.getSharedPreferences("rg_app", Context.MODE_PRIVATE)
                .getString("installation_id", "");
        if (!installationId.matches("(?i)[0-9a-f-]{36}")) {
            throw new DeniedException("Bitte zuerst in der App anmelden.");
        }
        // Accepts a colon-separated MAC in either case, for example "aa:bb:cc:dd:ee:ff". It is
        // upper-cased to "AA:BB:CC:DD:EE:FF" before sending.
        if (adapter == null || !adapter.matches("(?i)(?:[0-9a-f]{2}:){5}[0-9a-f]{2}")) {
            throw new DeniedException("Dieser Adapter hat keine prüfbare Gerätekennung.");
        }
        HttpURLConnection connection = null;
        try {
            final JSONObject request = new JSONObject();
            request.put("installation_id", installationId);
            request.put("version_code", BuildConfig.VERSION_CODE);
            request.put("version_name", "0.4.119-beta");
            request.put("adapter_address", adapter.toUpperCase(java.util.Locale.ROOT));
            // A VIN that is not exactly 17 characters, or that contains I, O, Q or lowercase
            // letters, is omitted rather than rejected.
            if (vin != null && vin.matches("[A-HJ-NPR-Z0-9]{17}")) {
                request.put("vin", vin);
            }
            if (requestRegistration) {
                request.put("request_registration", true);
                // Names are capped at 80 characters, so a 100-character name sends only its first
                // 80.
                if (displayName != null) {
                    request.put(
                            "adapter_name",
                            displayName.substring(0, Math.min(displayName.length(), 80)));
                }
            }
            // Encoded once up front so the exact byte count can be given to fixed-length streaming
            // mode below.
            final byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(
                    "https://files.partner-service.example/api/mobile-app/v1/adapter-authorization")
                    .openConnection();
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
            final int status = connection.getResponseCode();
            // 426 is turned into a DeniedException before the body is read, so the user sees an
            // update prompt instead of a generic error.
            if (status == 426) {
                throw new DeniedException("Bitte die aktuelle Partner-App installieren.");
            }
            // Error statuses are read from the error stream, which may be null. read maps null to
            // "{}", so the JSON parse still succeeds.
            final InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream()
                    : connection.getErrorStream();
            // A body that is not valid JSON throws inside the JSONObject constructor and is
            // wrapped by the generic catch as an IOException.
            return new Response(status, new JSONObject(read(stream)));
        } catch (final DeniedException error) {
            throw error;
        } catch (final Exception error) {
            throw new IOException("Adapterfreigabe derzeit nicht erreichbar. Bitte Verbindung prüfen.", error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads at most 1024 bytes, and each read asks for min(256, remaining). After 900 bytes the
     * next read asks for 124, and a longer body is cut off at 1024 bytes before it is parsed.
     */
    private static String read(final InputStream stream) throws IOException {
        if (stream == null) {
            return "{}";
        }
        try (InputStream input = stream;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[256];
            while (output.size() < 1024) {
                final int count = input.read(buffer, 0, Math.min(buffer.length, 1024 - output.size()));
                if (count < 0) {
                    break;
                }
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Any field may be null when the backend value failed its check in check.
     */
    record Result(
            String accessId,
            String returnUrl,
            Integer vehicleId,
            String vehicleName) {
    }

    private record Response(int status, JSONObject body) {
    }

    /**
     * Carries a user-facing message plus the registration state. Denials raised before any server
     * reply use NONE.
     */
    static final class DeniedException extends IOException {
        final AdapterRegistrationState registration;

        DeniedException(final String message) {
            this(message, AdapterRegistrationState.NONE);
        }

        DeniedException(final String message, final AdapterRegistrationState registration) {
            super(message);
            this.registration = registration;
        }
    }
}
