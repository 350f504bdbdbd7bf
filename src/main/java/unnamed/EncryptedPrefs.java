/*
 * Stores strings in private SharedPreferences, encrypted with AES-GCM under one AndroidKeyStore
 * key that is created on first use. Writes bind each preference key as additional authenticated
 * data and tag the result "v2:". Reads also accept untagged entries and rewrite them in tagged
 * form. A failed read returns null and records its cause in the volatile fields, while
 * construction and write failures propagate unchecked through sneakyThrow.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

public final class EncryptedPrefs {
    private static final String PREFS_NAME = "tornera.secure.v1";
    private static final String KEY_ALIAS = "tornera-local-state-v1";
    private static final int GCM_TAG_BITS = 128;

    /**
     * These fields hold only the latest read failure and are never reset on success, so "NONE"
     * means no read has failed yet.
     */
    public volatile String lastErrorType = "NONE";
    public volatile String lastErrorKey = "NONE";

    public final SharedPreferences prefs;
    public final KeyStore keyStore;

    public EncryptedPrefs(Context context) {
        try {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            KeyStore store = KeyStore.getInstance("AndroidKeyStore");
            store.load(null);
            keyStore = store;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * All entries go through one editor and one synchronous commit, so an encryption error partway
     * through commits nothing. A null value deletes its key instead of storing anything.
     */
    public final void writeAllSecure(Map<String, String> values) {
        try {
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, String> entry : values.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (value == null) editor.remove(key);
                else editor.putString(key, encrypt(key, value));
            }
            if (!editor.commit()) {
                throw new IllegalStateException("secure_state_commit_failed");
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public final void writeSecure(String key, String value) {
        writeAllSecure(Collections.singletonMap(key, value));
    }

    public final String readSecure(String key) {
        String stored = prefs.getString(key, null);
        if (stored == null) {
            return null;
        }
        String value = null;
        Throwable failure = null;
        try {
            boolean contextBound = stored.startsWith("v2:");
            String payload = contextBound ? stored.substring(3) : stored;
            ByteBuffer buffer = ByteBuffer.wrap(Base64.decode(payload, Base64.NO_WRAP));
            int ivLength = buffer.getInt();
            // Accepts IV lengths 12 through 16 and requires at least one byte after the IV. A
            // garbled blob fails here, in Base64 or in GCM, and lands in the failure branch.
            if (12 > ivLength || ivLength >= 17 || buffer.remaining() <= ivLength) {
                throw new IllegalArgumentException("secure_state_invalid");
            }
            byte[] iv = new byte[ivLength];
            buffer.get(iv);
            byte[] encrypted = new byte[buffer.remaining()];
            buffer.get(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, loadOrCreateKey(), new GCMParameterSpec(GCM_TAG_BITS, iv));
            // Tagged entries must be decrypted with the same key bytes as AAD, so a ciphertext
            // copied under another preference key fails authentication.
            if (contextBound) cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
            value = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
            // Entries without the "v2:" prefix are rewritten with the key bound as AAD
            if (!contextBound) writeSecure(key, value);
        } catch (Throwable e) {
            // If rewriting a legacy entry throws, the value already decrypted is dropped and the
            // read reports failure like any other.
            failure = e;
        }
        if (failure != null) {
            // Remember the failure kind, and the key only if it looks like a plain identifier
            String type = failure.getClass().getSimpleName().toUpperCase(Locale.ROOT);
            // The upper-cased simple class name is capped at 64 characters, so AEADBadTagException
            // becomes AEADBADTAGEXCEPTION. A key like "user_token" is kept, while "User-Token"
            // becomes UNKNOWN.
            lastErrorType = type.length() > 64 ? type.substring(0, 64) : type;
            lastErrorKey = Pattern.compile("[a-z_]{1,64}").matcher(key).matches() ? key : "UNKNOWN";
            return null;
        }
        return value;
    }

    private String encrypt(String key, String value) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed because the key requires randomized encryption; the cipher generates a
        // fresh IV, which is read back with getIV.
        cipher.init(Cipher.ENCRYPT_MODE, loadOrCreateKey());
        cipher.updateAAD(key.getBytes(StandardCharsets.UTF_8));
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        // Layout is a 4-byte big-endian IV length, the IV, then the ciphertext with its 16-byte
        // tag. For example, a 5-byte value with a 12-byte IV gives 37 bytes, which is 52 Base64
        // characters after the prefix.
        return "v2:" + Base64.encodeToString(
                ByteBuffer.allocate(4 + cipher.getIV().length + encrypted.length)
                        .putInt(cipher.getIV().length)
                        .put(cipher.getIV())
                        .put(encrypted)
                        .array(),
                Base64.NO_WRAP);
    }

    public final SecretKey loadOrCreateKey() throws InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {
        // Reuses the key under the alias when present; otherwise it generates and stores one in
        // the AndroidKeyStore, usable only for GCM encryption and decryption without padding.
        Key stored = keyStore.getKey(KEY_ALIAS, null);
        if (stored instanceof SecretKey) {
            return (SecretKey) stored;
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore");
        generator.init(
                new KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setRandomizedEncryptionRequired(true)
                        .build());
        return generator.generateKey();
    }

    /**
     * Casting through an erased type parameter lets checked exceptions escape undeclared. The
     * RuntimeException return type only lets callers write throw sneakyThrow(e), because the
     * method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
