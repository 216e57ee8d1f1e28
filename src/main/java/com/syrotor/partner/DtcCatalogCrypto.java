/*
 * Holds the key derivation and cryptography behind the DTC catalog. Every key comes from MASTER
 * through HMAC-SHA256. One derived key turns a normalized code into a 22-character lookup key,
 * another decrypts the AES-GCM entry stored under that key, and MASTER itself checks the MAC over
 * the whole catalog. DtcCatalog calls languageFor and validCatalogMac while loading, and opaqueKey
 * and decrypt for each lookup.
 */
package com.syrotor.partner;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class DtcCatalogCrypto {
    static final String FORMAT = "rg-dtc-1";
    /**
     * load rejects any catalog whose declared count differs from this value.
     */
    static final int EXPECTED_COUNT = 7736;
    private static final byte[] MASTER = Base64.getUrlDecoder()
            .decode("6FrxtIcDvuyPmACNaEw_X1PaRP36Osvmfjk6uHjfIbo=");

    private DtcCatalogCrypto() {
    }

    /**
     * Maps de, sl and it, in any letter case, to themselves, and everything else, including null,
     * to en.
     */
    static String languageFor(String value) {
        String language = value == null ? "" : value.toLowerCase(Locale.ROOT);
        return switch (language) {
            case "de", "sl", "it" -> language;
            default -> "en";
        };
    }

    /**
     * Trims and uppercases the code and drops a two-digit suffix, so "p0420-1a " becomes "P0420".
     * Returns null unless the result is P, C, B or U followed by four hex digits, and also for any
     * code starting with P1.
     */
    static String normalize(String value) {
        if (value == null) return null;
        String code = value.trim().toUpperCase(Locale.ROOT);
        if (code.matches("[PCBU][0-9A-F]{4}-[0-9A-F]{2}")) code = code.substring(0, 5);
        if (!code.matches("[PCBU][0-9A-F]{4}") || code.startsWith("P1")) return null;
        return code;
    }

    static String opaqueKey(String language, String code) throws GeneralSecurityException {
        String normalized = normalize(code);
        if (normalized == null) return null;
        // Keyed by the language's own index key, so one code gives a different lookup key per
        // language. The first 16 of the 32 digest bytes are kept and encoded as 22 characters.
        byte[] digest = hmac(derive("index", language))
                .doFinal(normalized.getBytes(StandardCharsets.US_ASCII));
        byte[] key = new byte[16];
        System.arraycopy(digest, 0, key, 0, key.length);
        return encode(key);
    }

    /**
     * The payload is a 12-byte nonce followed by ciphertext that ends in the 16-byte GCM tag.
     * Anything of 28 bytes or less holds no plaintext and is rejected.
     */
    static String decrypt(String language, String code, String payload) throws GeneralSecurityException {
        String key = opaqueKey(language, code);
        if (key == null || payload == null || payload.isBlank()) return null;
        byte[] encrypted = decode(payload);
        if (encrypted.length <= 28) throw new GeneralSecurityException("DTC payload is truncated");
        byte[] nonce = new byte[12];
        byte[] ciphertext = new byte[encrypted.length - nonce.length];
        System.arraycopy(encrypted, 0, nonce, 0, nonce.length);
        System.arraycopy(encrypted, nonce.length, ciphertext, 0, ciphertext.length);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derive("encrypt", language), "AES"),
                new GCMParameterSpec(128, nonce));
        // The associated data binds the entry to its format, language and lookup key. A value
        // copied under another key or language fails the tag check, and doFinal throws.
        cipher.updateAAD((FORMAT + "|" + language + "|" + key).getBytes(StandardCharsets.US_ASCII));
        return new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
    }

    static boolean validCatalogMac(String language, int count, String sourceSha256,
            Map<String, String> entries, String expected) throws GeneralSecurityException {
        Mac mac = hmac(MASTER);
        update(mac, FORMAT + "\n" + language + "\n" + count + "\n" + sourceSha256 + "\n");
        // TreeMap sorts the entries by key, so the MAC does not depend on JSON iteration order. A
        // malformed expected value makes decode throw IllegalArgumentException, which load
        // catches.
        for (Map.Entry<String, String> entry : new TreeMap<>(entries).entrySet())
            update(mac, entry.getKey() + "=" + entry.getValue() + "\n");
        return MessageDigest.isEqual(mac.doFinal(), decode(expected));
    }

    /**
     * Different purposes, such as "index" and "encrypt", yield unrelated 32-byte keys for each
     * language.
     */
    private static byte[] derive(String purpose, String language) throws GeneralSecurityException {
        return hmac(MASTER).doFinal((purpose + "|" + language).getBytes(StandardCharsets.US_ASCII));
    }

    private static Mac hmac(byte[] key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac;
    }

    private static void update(Mac mac, String value) {
        mac.update(value.getBytes(StandardCharsets.US_ASCII));
    }

    private static String encode(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static byte[] decode(String value) {
        // Restores the padding the unpadded encoder omits; for example, a 22-character key gets
        // two "=" characters.
        int padding = (4 - value.length() % 4) % 4;
        return Base64.getUrlDecoder().decode(value + "=".repeat(padding));
    }
}
