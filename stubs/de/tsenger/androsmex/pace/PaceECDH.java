// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: PACE generic
// mapping on an elliptic curve, G' = s*G + x1*PK_IC1, and ECDH on G'; K is the x-coordinate.
package de.tsenger.androsmex.pace;

import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.math.ec.ECCurve;
import org.spongycastle.math.ec.ECPoint;

import java.math.BigInteger;

public class PaceECDH extends Pace {
    private final X9ECParameters params;
    private final ECCurve curve;
    private final int fieldLength;
    private BigInteger nonce;
    private BigInteger mappingKey;
    private BigInteger ephemeralKey;

    public PaceECDH(X9ECParameters params) {
        this.params = params;
        this.curve = params.getCurve();
        this.fieldLength = (curve.getFieldSize() + 7) / 8;
    }

    @Override
    public byte[] getX1(byte[] nonce) {
        this.nonce = new BigInteger(1, nonce);
        mappingKey = randomKey(params.getN());
        return encode(params.getG().multiply(mappingKey));
    }

    @Override
    public byte[] getX2(byte[] icMappingKey) {
        ECPoint h = decode(icMappingKey).multiply(mappingKey);
        ECPoint mappedG = params.getG().multiply(nonce).add(h);
        ephemeralKey = randomKey(params.getN());
        return encode(mappedG.multiply(ephemeralKey));
    }

    @Override
    public byte[] getSharedSecret_K(byte[] icEphemeralKey) {
        ECPoint k = decode(icEphemeralKey).multiply(ephemeralKey);
        return toBytes(k.getX().toBigInteger(), fieldLength);
    }

    private ECPoint decode(byte[] encoded) {
        ECPoint p = curve.decodePoint(encoded);
        if (p.isInfinity()) {
            throw new IllegalArgumentException("Public key is the point at infinity");
        }
        return p;
    }

    /** Uncompressed encoding 0x04 || x || y. */
    private byte[] encode(ECPoint p) {
        byte[] out = new byte[1 + 2 * fieldLength];
        out[0] = 0x04;
        System.arraycopy(toBytes(p.getX().toBigInteger(), fieldLength), 0, out, 1, fieldLength);
        System.arraycopy(toBytes(p.getY().toBigInteger(), fieldLength), 0, out, 1 + fieldLength, fieldLength);
        return out;
    }
}
