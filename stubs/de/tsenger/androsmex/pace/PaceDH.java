// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: PACE generic
// mapping in a prime field group, g' = g^s * PK_IC1^x1 mod p, and DH on g'.
package de.tsenger.androsmex.pace;

import org.spongycastle.crypto.params.DHParameters;

import java.math.BigInteger;

public class PaceDH extends Pace {
    private final DHParameters params;
    private final int length;
    private BigInteger nonce;
    private BigInteger mappingKey;
    private BigInteger ephemeralKey;

    public PaceDH(DHParameters params) {
        this.params = params;
        this.length = (params.getP().bitLength() + 7) / 8;
    }

    @Override
    public byte[] getX1(byte[] nonce) {
        this.nonce = new BigInteger(1, nonce);
        mappingKey = randomKey(params.getQ());
        return toBytes(params.getG().modPow(mappingKey, params.getP()), length);
    }

    @Override
    public byte[] getX2(byte[] icMappingKey) {
        BigInteger p = params.getP();
        BigInteger h = new BigInteger(1, icMappingKey).modPow(mappingKey, p);
        BigInteger mappedG = params.getG().modPow(nonce, p).multiply(h).mod(p);
        ephemeralKey = randomKey(params.getQ());
        return toBytes(mappedG.modPow(ephemeralKey, p), length);
    }

    @Override
    public byte[] getSharedSecret_K(byte[] icEphemeralKey) {
        return toBytes(new BigInteger(1, icEphemeralKey).modPow(ephemeralKey, params.getP()), length);
    }
}
