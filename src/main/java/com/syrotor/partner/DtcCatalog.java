/*
 * Looks up localized descriptions of diagnostic trouble codes in an encrypted asset catalog. The
 * constructor picks a language from the device locale and loads that language's asset once. load
 * checks the header, the entry count, the shape of every key and value, and a catalog MAC through
 * DtcCatalogCrypto, and falls back to an empty map on any failure. description turns a code into
 * its opaque key and decrypts the stored value, returning null when the code is invalid, absent,
 * or fails to decrypt.
 */
package com.syrotor.partner;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** Signed and encrypted DTC description catalog, loaded from the app assets. */
final class DtcCatalog {
    private final Map<String, String> entries;
    /**
     * Fixed at construction from the default locale, so a later locale change takes effect only in
     * a newly built catalog.
     */
    private final String language = DtcCatalogCrypto.languageFor(Locale.getDefault().getLanguage());

    DtcCatalog(Context context) {
        entries = load(context, language);
    }

    String description(String code) {
        try {
            String key = DtcCatalogCrypto.opaqueKey(language, code);
            // A missing entry passes null to decrypt, which then returns null.
            return key == null ? null : DtcCatalogCrypto.decrypt(language, code, entries.get(key));
        } catch (GeneralSecurityException | IllegalArgumentException tampered) {
            return null;
        }
    }

    private static Map<String, String> load(Context context, String language) {
        try (InputStream input = context.getAssets().open("dtc/dtc-" + language + ".rgdtc")) {
            JSONObject catalog = new JSONObject(read(input));
            if (!DtcCatalogCrypto.FORMAT.equals(catalog.getString("format"))
                    || !language.equals(catalog.getString("language")))
                return Collections.emptyMap();
            int count = catalog.getInt("count");
            String source = catalog.getString("source_sha256");
            if (count != DtcCatalogCrypto.EXPECTED_COUNT || !source.matches("[0-9a-f]{64}"))
                return Collections.emptyMap();
            JSONObject values = catalog.getJSONObject("entries");
            if (values.length() != count) return Collections.emptyMap();
            Map<String, String> loaded = new HashMap<>(count);
            for (Iterator<String> keys = values.keys(); keys.hasNext();) {
                String key = keys.next(), value = values.getString(key);
                // Keys must be 22 Base64url characters, the unpadded length of a 16-byte opaque
                // key. One bad entry discards the whole catalog.
                if (!key.matches("[A-Za-z0-9_-]{22}")
                        || !value.matches("[A-Za-z0-9_-]+"))
                    return Collections.emptyMap();
                loaded.put(key, value);
            }
            if (!DtcCatalogCrypto.validCatalogMac(language, count, source, loaded,
                    catalog.getString("mac")))
                return Collections.emptyMap();
            return Collections.unmodifiableMap(loaded);
        } catch (IOException | JSONException | GeneralSecurityException
                | IllegalArgumentException ignored) { return Collections.emptyMap(); }
    }

    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8_192];
        for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
        return new String(output.toByteArray(), StandardCharsets.UTF_8);
    }
}
