// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: the key derivation
// of BSI TR-03110, KDF(K, c) = H(K || c) with c a 32-bit big-endian counter (1 ENC, 2 MAC, 3 PI);
// SHA-1 for 3DES and AES-128, SHA-256 for AES-192 and AES-256.
package de.tsenger.androsmex.pace;

import org.spongycastle.crypto.Digest;
import org.spongycastle.crypto.digests.SHA1Digest;
import org.spongycastle.crypto.digests.SHA256Digest;

import java.util.Arrays;

public class KeyDerivationFunction {
    private final byte[] secret;
    private final int counter;

    public KeyDerivationFunction(byte[] secret, int counter) {
        this.secret = secret.clone();
        this.counter = counter;
    }

    /** Two-key triple DES key Ka || Kb (16 bytes). */
    public byte[] getDESedeKey() {
        return Arrays.copyOf(hash(new SHA1Digest()), 16);
    }

    public byte[] getAES128Key() {
        return Arrays.copyOf(hash(new SHA1Digest()), 16);
    }

    public byte[] getAES192Key() {
        return Arrays.copyOf(hash(new SHA256Digest()), 24);
    }

    public byte[] getAES256Key() {
        return hash(new SHA256Digest());
    }

    private byte[] hash(Digest digest) {
        digest.update(secret, 0, secret.length);
        byte[] c = {(byte) (counter >> 24), (byte) (counter >> 16), (byte) (counter >> 8), (byte) counter};
        digest.update(c, 0, c.length);
        byte[] out = new byte[digest.getDigestSize()];
        digest.doFinal(out, 0);
        return out;
    }
}
