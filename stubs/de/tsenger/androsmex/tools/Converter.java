// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers.
package de.tsenger.androsmex.tools;

import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECPoint;

public class Converter {
    /** Decodes an encoded point (uncompressed 0x04 or compressed) on the curve. */
    public static ECPoint byteArrayToECPoint(byte[] value, ECCurve.Fp curve) {
        return curve.decodePoint(value);
    }
}
