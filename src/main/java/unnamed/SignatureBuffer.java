/*
 * Collects a message and checks a 64-byte Ed25519 signature over every byte written so far against
 * an InstallationKeyStore's key. Each return first zeroes and empties the buffer.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.math.ec.rfc8032.Ed25519;

public final class SignatureBuffer extends ByteArrayOutputStream {
    public final synchronized boolean verifySignature(InstallationKeyStore installationKeys, byte[] signature) {
        boolean valid;
        if (64 != signature.length) {
            reset();
            return false;
        }
        // A null context selects plain Ed25519; the delegate must be the key from the byte-array
        // constructor.
        valid = ((Ed25519PublicKeyParameters) installationKeys.delegate).verify(Ed25519.Algorithm.Ed25519, null, this.buf, 0, this.count, signature, 0);
        reset();
        return valid;
    }

    @Override // java.io.ByteArrayOutputStream
    public final synchronized void reset() {
        Arrays.fill(this.buf, 0, this.count, (byte) 0);
        this.count = 0;
    }
}
