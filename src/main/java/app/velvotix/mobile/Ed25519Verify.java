package app.velvotix.mobile;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/**
 * Portable Ed25519 verification for releases whose platform provider has no Ed25519 (Android
 * before 13). The curve arithmetic is BouncyCastle's.
 */
final class Ed25519Verify {
    private Ed25519Verify() {}

    /** @return true only for a 32-byte key and a 64-byte signature that verifies over payload. */
    static boolean verify(byte[] publicKey, byte[] payload, byte[] signature) {
        if (publicKey == null || payload == null || signature == null
                || publicKey.length != Ed25519PublicKeyParameters.KEY_SIZE || signature.length != 64) {
            return false;
        }
        try {
            Ed25519Signer signer = new Ed25519Signer();
            signer.init(false, new Ed25519PublicKeyParameters(publicKey, 0));
            signer.update(payload, 0, payload.length);
            return signer.verifySignature(signature);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
