/*
 * Enumerates ten cryptographic use labels, from key agreement to ANY.
 */
package unnamed;

public enum CryptoPurpose {
    AGREEMENT,
    ENCRYPTION,
    DECRYPTION,
    KEYGEN,
    SIGNING,
    VERIFYING,
    AUTHENTICATION,
    VERIFICATION,
    PRF,
    ANY
}
