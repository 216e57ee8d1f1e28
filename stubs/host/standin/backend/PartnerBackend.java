/*
 * Stand-in for the partner backend: one HTTPS server on 127.0.0.1:443 for every host the app calls
 * (stubs/hosts points them here; stubs/make-tls.sh makes the certificate naming them). Its key is
 * server.p12 (password changeit) in the folder of the system property standin.tls.dir, or else in
 * the folder of javax.net.ssl.trustStore. Under Robolectric it needs -Drobolectric.conscryptMode=OFF (or
 * @ConscryptMode(OFF)): with Conscrypt as first provider the JDK's TLS fails on Conscrypt's EC parameters.
 *
 * Data folder (given to start):
 *   adapters.json              registered adapters: {"AA:BB:CC:DD:EE:FF": {"customer_access_id": "<uuid>",
 *                              "vehicle_name": "...", "vehicle_id": 7}}, addresses upper-case
 *   registration-requests/     AA-BB-CC-DD-EE-FF.json: a pending registration request as received
 *   release/                   release.json {"versionCode": 133, "versionName": "0.4.120-beta"} and
 *                              partner-0.4.120-beta.apk; without both the catalog names the app's own version
 *   logger-sessions/           <event_id>.json: each telemetry event, stored once
 *   live-snapshots/            <customer_access_id>.json: the latest live snapshot
 *   diagnostic-commands/       queued commands, *.json as the app reads them, with the "installation_id"
 *                              they are for; handed out in file-name order, moved to received/ on receipt
 *   development-captures/      queued capture jobs, *.json as the app reads them, with "installation_id";
 *                              handed out until their first chunk; "cancelled": true cancels one.
 *                              <job id>/chunk-<n>.json: chunks in order, <job id>/state.json: progress
 */
package standin.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class PartnerBackend implements AutoCloseable {
    /** The codes AdapterRegistrationState maps to PENDING and REQUESTABLE. */
    public static final String PENDING = "adapter_registration_pending";
    public static final String NOT_REGISTERED = "adapter_not_registered";
    private static final String API = "/api/mobile-app/v1/";
    private static final String UUID = "(?i)[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}";

    private final Path data;
    private final HttpsServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "partner-backend");
        thread.setDaemon(true);
        return thread;
    });

    private record Reply(int status, String type, byte[] body) {}

    private PartnerBackend(Path data) throws Exception {
        this.data = data;
        String dir = System.getProperty("standin.tls.dir",
                new File(System.getProperty("javax.net.ssl.trustStore", "trust.p12")).getAbsoluteFile().getParent());
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Path.of(dir, "server.p12"))) {
            keys.load(input, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(threads);
        server.createContext("/", this::handle);
        server.start();
    }

    public static PartnerBackend start(Path dataDir) throws Exception {
        return new PartnerBackend(dataDir);
    }

    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }

    private void handle(HttpExchange exchange) {
        Reply reply;
        try {
            byte[] request = exchange.getRequestBody().readAllBytes();
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            reply = route(exchange.getRequestMethod() + " " + host.toLowerCase(Locale.ROOT)
                    + exchange.getRequestURI().getPath(), request);
        } catch (JSONException error) {
            reply = message(400, "Ungültige Anfrage.");
        } catch (Exception error) {
            reply = message(500, "Serverfehler: " + error);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            exchange.sendResponseHeaders(reply.status(), reply.status() == 204 ? -1 : reply.body().length);
            if (reply.status() != 204) exchange.getResponseBody().write(reply.body());
        } catch (Exception ignored) {
            // The client went away.
        } finally {
            exchange.close();
        }
    }

    private Reply route(String request, byte[] body) throws Exception {
        switch (request) {
            case "POST files.obd-partner.example" + API + "obd-access":
                // The licence check: it always refuses, whatever is asked or stored.
                return json(200, new JSONObject().put("tier", "none"));
            case "POST files.partner-service.example" + API + "adapter-authorization":
                return authorize(parse(body));
            case "GET files.partner-portal.example/android-app-release.json":
                return catalog();
            case "POST files.partner-portal.example" + API + "logger-live-snapshots":
                return snapshot(parse(body));
            case "POST files.telemetry-portal.example" + API + "logger-sessions":
                return session(parse(body));
            case "POST api.portal.example" + API + "diagnostic-commands/pending":
                return pendingCommand(parse(body));
            case "POST api.portal.example" + API + "diagnostic-commands/received":
                return receivedCommand(parse(body));
            case "POST files.partner-backend.example" + API + "development-captures/pending":
                return pendingCapture(parse(body));
            case "POST files.partner-backend.example" + API + "development-captures/chunk":
                return chunk(parse(body));
            default:
                String apk = request.replaceFirst("^GET files\\.partner-portal\\.example/", "");
                if (apk.matches("partner-[0-9]+\\.[0-9]+\\.[0-9]+-beta\\.apk")
                        && Files.isRegularFile(data.resolve("release").resolve(apk))) {
                    return new Reply(200, "application/vnd.android.package-archive",
                            Files.readAllBytes(data.resolve("release").resolve(apk)));
                }
                return message(404, "Nicht gefunden.");
        }
    }

    private synchronized Reply authorize(JSONObject in) throws Exception {
        String address = in.optString("adapter_address");
        if (!in.optString("installation_id").matches("(?i)[0-9a-f-]{36}")
                || !address.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")) {
            return message(400, "Ungültige Anfrage.");
        }
        JSONObject adapter = read(data.resolve("adapters.json")).optJSONObject(address);
        if (adapter != null) {
            String id = adapter.getString("customer_access_id");
            return json(200, new JSONObject().put("allowed", true).put("customer_access_id", id)
                    .put("return_url", "https://files.partner-portal.example/customer-app/" + id + "/diagnostics")
                    .put("vehicle_name", adapter.opt("vehicle_name")).put("vehicle_id", adapter.opt("vehicle_id")));
        }
        Path request = data.resolve("registration-requests").resolve(address.replace(':', '-') + ".json");
        if (in.optBoolean("request_registration")) {
            if (!Files.exists(request)) write(request, in.toString());
            return json(202, new JSONObject().put("registration_requested", true)
                    .put("message", "Registrierung angefragt. Freigabe steht noch aus."));
        }
        boolean pending = Files.exists(request);
        return json(403, new JSONObject().put("allowed", false).put("code", pending ? PENDING : NOT_REGISTERED)
                .put("can_request_registration", !pending)
                .put("message", pending ? "Registrierung bereits angefragt. Freigabe steht noch aus."
                        : "Stecker nicht registriert."));
    }

    private Reply catalog() throws Exception {
        JSONObject release = read(data.resolve("release/release.json"));
        String name = release.optString("versionName");
        Path apk = data.resolve("release").resolve("partner-" + name + ".apk");
        JSONObject out = new JSONObject().put("applicationId", "com.syrotor.partner");
        if (!release.has("versionCode") || !Files.isRegularFile(apk)) {
            return json(200, out.put("versionCode", 132).put("versionName", "0.4.119-beta"));
        }
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk))) {
            hash.append(String.format(Locale.ROOT, "%02x", b & 0xFF));
        }
        return json(200, out.put("versionCode", release.getInt("versionCode")).put("versionName", name)
                .put("apk", "/" + apk.getFileName()).put("sha256", hash.toString()));
    }

    private synchronized Reply snapshot(JSONObject in) throws Exception {
        String access = in.optString("customer_access_id");
        if (!access.matches("(?i)[0-9a-f-]{36}") || in.optJSONArray("values") == null) {
            return message(400, "Ungültige Anfrage.");
        }
        write(data.resolve("live-snapshots").resolve(access.toLowerCase(Locale.ROOT) + ".json"), in.toString());
        return json(202, new JSONObject().put("stored", true));
    }

    private Reply session(JSONObject in) throws Exception {
        String id = in.optString("event_id");
        if (!id.matches(UUID)) return message(400, "Ungültige Anfrage.");
        Path file = data.resolve("logger-sessions").resolve(id.toLowerCase(Locale.ROOT) + ".json");
        Files.createDirectories(file.getParent());
        try {
            Files.writeString(file, in.toString(), StandardOpenOption.CREATE_NEW);
            return json(201, new JSONObject().put("event_id", id));
        } catch (FileAlreadyExistsException repeated) {
            return json(200, new JSONObject().put("event_id", id));
        }
    }

    /** Long-polls up to wait_ms (at most 6 s) for the oldest command queued for the installation. */
    private Reply pendingCommand(JSONObject in) throws Exception {
        long until = System.currentTimeMillis() + Math.max(0, Math.min(6000, in.optLong("wait_ms")));
        while (true) {
            Path file = queuedCommand(in.optString("installation_id"), null);
            if (file != null) return json(200, read(file));
            if (System.currentTimeMillis() >= until) return new Reply(204, "application/json", new byte[0]);
            Thread.sleep(100);
        }
    }

    private synchronized Reply receivedCommand(JSONObject in) throws Exception {
        Path file = queuedCommand(in.optString("installation_id"), in.optString("command_id"));
        if (file == null) return message(404, "Auftrag unbekannt.");
        Path received = data.resolve("diagnostic-commands/received").resolve(file.getFileName());
        Files.createDirectories(received.getParent());
        Files.move(file, received, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return json(202, new JSONObject().put("received", true));
    }

    private synchronized Path queuedCommand(String installation, String commandId) throws Exception {
        for (Path file : queue("diagnostic-commands")) {
            JSONObject command = read(file);
            if (installation.equals(command.optString("installation_id"))
                    && (commandId == null || commandId.equals(command.optString("command_id")))) {
                return file;
            }
        }
        return null;
    }

    private synchronized Reply pendingCapture(JSONObject in) throws Exception {
        for (Path file : queue("development-captures")) {
            JSONObject job = read(file);
            if (in.optString("installation_id").equals(job.optString("installation_id"))
                    && !Files.exists(captureState(job))) {
                return json(200, job);
            }
        }
        return new Reply(204, "application/json", new byte[0]);
    }

    /** Stores the expected chunk, answers a repeated one unchanged and refuses one out of order. */
    private synchronized Reply chunk(JSONObject in) throws Exception {
        JSONObject job = null;
        for (Path file : queue("development-captures")) {
            JSONObject queued = read(file);
            if (queued.optString("id").equals(in.optString("job_id"))) job = queued;
        }
        if (job == null || !job.optString("id").matches(UUID)
                || !job.optString("token").equals(in.optString("token"))) {
            return message(403, "Scanauftrag nicht gültig.");
        }
        Path stateFile = captureState(job);
        JSONObject state = Files.exists(stateFile) ? read(stateFile)
                : new JSONObject().put("next_chunk", job.optInt("next_chunk")).put("rows", 0);
        int next = state.getInt("next_chunk"), chunk = in.getInt("chunk");
        if (chunk > next) return message(409, "Datenabschnitt " + next + " fehlt.");
        if (chunk == next) {
            write(stateFile.resolveSibling("chunk-" + chunk + ".json"), in.toString());
            state.put("next_chunk", next + 1).put("status", in.optString("status"))
                    .put("rows", state.getInt("rows") + in.getJSONArray("rows").length());
            write(stateFile, state.toString());
        }
        return json(200, new JSONObject().put("next_chunk", state.getInt("next_chunk"))
                .put("rows", state.getInt("rows"))
                .put("status", job.optBoolean("cancelled") ? "cancelled" : state.optString("status")));
    }

    private Path captureState(JSONObject job) {
        return data.resolve("development-captures").resolve(job.optString("id").toLowerCase(Locale.ROOT))
                .resolve("state.json");
    }

    private List<Path> queue(String folder) throws Exception {
        Path dir = data.resolve(folder);
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(file -> file.toString().endsWith(".json") && Files.isRegularFile(file))
                    .sorted().toList();
        }
    }

    private static JSONObject parse(byte[] body) throws JSONException {
        return new JSONObject(new String(body, StandardCharsets.UTF_8));
    }

    private static JSONObject read(Path file) throws Exception {
        return Files.exists(file) ? new JSONObject(Files.readString(file)) : new JSONObject();
    }

    private static void write(Path file, String text) throws Exception {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Reply message(int status, String text) {
        return json(status, "{\"message\":" + JSONObject.quote(text) + "}");
    }
}
