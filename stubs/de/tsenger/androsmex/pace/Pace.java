// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: the key agreement
// steps of PACE with the generic mapping. getX1 maps the nonce (first key pair), getX2 builds the
// ephemeral key pair on the mapped generator, getSharedSecret_K agrees on the shared secret K.
package de.tsenger.androsmex.pace;

import java.math.BigInteger;
import java.security.SecureRandom;

public abstract class Pace {
    protected static final SecureRandom RANDOM = new SecureRandom();

    /** Returns this side's mapping public key; the decrypted nonce s is kept for the mapping. */
    public abstract byte[] getX1(byte[] nonce);

    /** Maps the generator with the card's mapping key and returns this side's ephemeral public key. */
    public abstract byte[] getX2(byte[] icMappingKey);

    /** The shared secret from the card's ephemeral public key. */
    public abstract byte[] getSharedSecret_K(byte[] icEphemeralKey);

    /** A private key in [1, order - 1]. */
    protected static BigInteger randomKey(BigInteger order) {
        BigInteger k;
        do {
            k = new BigInteger(order.bitLength(), RANDOM);
        } while (k.signum() == 0 || k.compareTo(order) >= 0);
        return k;
    }

    /** Unsigned big-endian bytes of value, left-padded with zeros to length. */
    protected static byte[] toBytes(BigInteger value, int length) {
        byte[] raw = value.toByteArray();
        byte[] out = new byte[length];
        int n = Math.min(raw.length, length);
        System.arraycopy(raw, raw.length - n, out, length - n, n);
        return out;
    }
}
