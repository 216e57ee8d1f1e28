/*
 * Fetches a small JSON release descriptor from the portal origin, checks it against this build's
 * application ID and version code, and returns a Release for a newer build or null when none is
 * newer. The response body is capped, and every field must match a fixed shape before the APK URL
 * is built from the portal origin plus the catalogued path. Network, size, identity and format
 * problems all surface as exceptions rather than null, so a caller can tell "no update" apart from
 * "check failed".
 */
package com.syrotor.partner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class AppUpdateCatalog {
  static Release newerRelease() throws Exception {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(BuildConfig.PORTAL_ORIGIN + "/android-app-release.json").openConnection();
      // Redirects are not followed, so a 3xx response fails the HTTP_OK check below instead of
      // loading the catalog from wherever it points.
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(3500);
      connection.setReadTimeout(3500);
      connection.setRequestProperty("Accept", "application/json");
      connection.setRequestProperty("Cache-Control", "no-cache");
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException("Updatekatalog nicht erreichbar");
      }
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      try (InputStream input = connection.getInputStream()) {
        byte[] buffer = new byte[512];
        int read;
        while ((read = input.read(buffer)) != -1) {
          // The size is checked before each write, so the buffer never holds more than 4096 bytes;
          // for example, 4000 bytes already read plus a 512-byte read throws.
          if (output.size() + read > 4096) {
            throw new IOException("Updatekatalog zu groß");
          }
          output.write(buffer, 0, read);
        }
      }
      JSONObject payload = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
      if (!BuildConfig.APPLICATION_ID.equals(payload.optString("applicationId"))) {
        throw new IOException("Falsche App im Updatekatalog");
      }
      int remoteCode = payload.optInt("versionCode", 0);
      // With VERSION_CODE 132, a catalog listing 132 or lower returns null, and a missing
      // versionCode defaults to 0 and also returns null.
      if (remoteCode <= BuildConfig.VERSION_CODE) return null;
      String remoteName = payload.optString("versionName", "");
      String apk = payload.optString("apk", "");
      String hash = payload.optString("sha256", "");
      // The apk path must be exactly the one derived from versionName (for example "1.2.3-beta"
      // requires "/partner-1.2.3-beta.apk"), and sha256 must be 64 lowercase hex characters.
      if (remoteCode > 100000
          || !remoteName.matches("[0-9]+\\.[0-9]+\\.[0-9]+-beta")
          || !apk.equals("/partner-" + remoteName + ".apk")
          || !hash.matches("[0-9a-f]{64}")) {
        throw new IOException("Ungültiger Updatekatalog");
      }
      return new Release(remoteCode, remoteName, BuildConfig.PORTAL_ORIGIN + apk, hash);
    } finally {
      // Runs on every exit, including each throw and the null return.
      if (connection != null) connection.disconnect();
    }
  }

  private AppUpdateCatalog() {}

  /**
   * apkUrl is absolute (portal origin plus the validated path) and sha256 is the lowercase hex
   * string taken from the catalog.
   */
  record Release(int code, String name, String apkUrl, String sha256) {}
}
