// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: two-key triple
// DES in CBC mode with the retail MAC (ISO 9797-1 algorithm 3, padding method 2); zero IV.
package de.tsenger.androsmex.crypto;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.Mac;
import org.spongycastle.crypto.engines.DESEngine;
import org.spongycastle.crypto.engines.DESedeEngine;
import org.spongycastle.crypto.macs.ISO9797Alg3Mac;
import org.spongycastle.crypto.paddings.ISO7816d4Padding;

public class AmDESCrypto extends AmCryptoProvider {

    @Override
    BlockCipher newEngine() {
        return new DESedeEngine();
    }

    @Override
    Mac newMac() {
        return new ISO9797Alg3Mac(new DESEngine(), 64, new ISO7816d4Padding());
    }

    /** The retail MAC pads by itself. */
    @Override
    public byte[] getSmMAC(byte[] key, byte[] data) {
        return getMAC(key, data);
    }

    @Override
    public byte[] getSmIV(byte[] key, byte[] ssc) {
        return new byte[getBlockSize()];
    }
}
