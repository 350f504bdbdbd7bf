/*
 * Wraps one of three delegates, chosen by constructor: a 32-byte Ed25519 public key that
 * SignatureBuffer verifies against, the AndroidKeyStore loaded by the no-argument constructor, or
 * any object passed in, which protectFd casts to TorneRaService. Each method casts delegate to the
 * type it needs, so a method called on an instance built by another constructor throws
 * ClassCastException. On the keystore path, ensureInstallationKeys creates an EC signing pair and
 * an RSA encryption pair under fixed aliases. The public keys are then exported as unpadded
 * URL-safe Base64, and payloads are signed with SHA256withECDSA.
 */
package unnamed;

import android.security.keystore.KeyGenParameterSpec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

import libXray.DialerController;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;

import net.tornera.client.vpn.TorneRaService;

public final class InstallationKeyStore implements DialerController {
    /**
     * Holds an Ed25519PublicKeyParameters, a KeyStore or whatever the Object constructor received;
     * nothing records which one it is.
     */
    public final Object delegate;

    /**
     * Only the first 32 bytes are read, and a shorter array throws on the copy. The key is refused
     * with "invalid public key" unless it is in range, is not a small-order point, and decodes.
     */
    public InstallationKeyStore(byte[] publicKey) {
        byte[] x = new byte[32];
        System.arraycopy(publicKey, 0, x, 0, 32);
        this.delegate = new Ed25519PublicKeyParameters(x);
    }

    public String encryptionPublicKey() throws KeyStoreException {
        // getEncoded gives the X.509 SubjectPublicKeyInfo bytes; if the alias has no certificate
        // yet, getCertificate returns null and this line throws NullPointerException.
        byte[] encoded = ((KeyStore) this.delegate).getCertificate("tornera-installation-encryption-v1").getPublicKey().getEncoded();
        encoded.getClass();
        String encodeToString = Base64.getUrlEncoder().withoutPadding().encodeToString(encoded);
        encodeToString.getClass();
        return encodeToString;
    }

    public void ensureInstallationKeys() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyStore android_key_store = (KeyStore) this.delegate;
        // Each pair is generated only when its alias is missing, so repeated calls keep the
        // existing keys.
        if (!android_key_store.containsAlias("tornera-installation-signing-v1")) {
            KeyPairGenerator instance = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");
            // Purpose 12 is SIGN|VERIFY (4|8); the key needs no user authentication and survives a
            // new biometric enrollment.
            KeyGenParameterSpec keyGenParameterSpecBuild = new KeyGenParameterSpec.Builder("tornera-installation-signing-v1", 12).setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1")).setDigests("SHA-256").setUserAuthenticationRequired(false).setInvalidatedByBiometricEnrollment(false).build();
            keyGenParameterSpecBuild.getClass();
            instance.initialize(keyGenParameterSpecBuild);
            instance.generateKeyPair();
        }
        if (!android_key_store.containsAlias("tornera-installation-encryption-v1")) {
            KeyPairGenerator instance2 = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            // Purpose 2 is DECRYPT only: a 3072-bit RSA key limited to OAEP padding with SHA-256
            // or SHA-1 digests.
            instance2.initialize(new KeyGenParameterSpec.Builder("tornera-installation-encryption-v1", 2).setKeySize(3072).setEncryptionPaddings("OAEPPadding").setDigests("SHA-256", "SHA-1").setUserAuthenticationRequired(false).build());
            instance2.generateKeyPair();
        }
        // The result is dropped; reading the signing certificate back makes a missing signing key
        // fail here rather than at a later export.
        signingPublicKey();
    }

    public String signingPublicKey() throws KeyStoreException {
        byte[] encoded = ((KeyStore) this.delegate).getCertificate("tornera-installation-signing-v1").getPublicKey().getEncoded();
        encoded.getClass();
        String encodeToString = Base64.getUrlEncoder().withoutPadding().encodeToString(encoded);
        encodeToString.getClass();
        return encodeToString;
    }

    public String signPayload(byte[] payload) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, SignatureException, UnrecoverableEntryException {
        KeyStore android_key_store = (KeyStore) this.delegate;
        // An absent entry, or one that is not a private-key entry, ends in
        // installation_key_missing.
        KeyStore.Entry entry = android_key_store.getEntry("tornera-installation-signing-v1", null);
        KeyStore.PrivateKeyEntry privateKeyEntry = entry instanceof KeyStore.PrivateKeyEntry ? (KeyStore.PrivateKeyEntry) entry : null;
        if (privateKeyEntry == null) {
            throw new IllegalStateException("installation_key_missing");
        }
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(privateKeyEntry.getPrivateKey());
        signature.update(payload);
        byte[] signatureBytes = signature.sign();
        // The new signature is checked against the certificate's public key before it is returned;
        // a mismatch throws installation_signature_self_check_failed.
        Signature signature2 = Signature.getInstance("SHA256withECDSA");
        signature2.initVerify(privateKeyEntry.getCertificate().getPublicKey());
        signature2.update(payload);
        boolean verified = signature2.verify(signatureBytes);
        if (verified) {
            String encodeToString = Base64.getUrlEncoder().withoutPadding().encodeToString(signatureBytes);
            encodeToString.getClass();
            return encodeToString;
        }
        throw new IllegalStateException("installation_signature_self_check_failed");
    }

    @Override // libXray.DialerController
    public boolean protectFd(long fd) {
        // Only descriptors from 0 to 2^31-1 reach protect, so the int cast cannot wrap: fd
        // 2147483648 or -1 returns false without calling it.
        return 0 <= fd && fd < 2147483648L && ((TorneRaService) this.delegate).protect((int) fd);
    }

    public InstallationKeyStore(Object delegate) {
        this.delegate = delegate;
    }

    public InstallationKeyStore() {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            this.delegate = keyStore;
        } catch (Throwable thrown) {
            // A failure to get or load the keystore leaves the constructor as the original
            // exception, not a wrapper.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
