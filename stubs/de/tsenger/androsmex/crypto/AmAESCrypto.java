// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: AES in CBC mode
// with CMAC truncated to 8 bytes; the secure messaging IV is E(K_enc, SSC).
package de.tsenger.androsmex.crypto;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.Mac;
import org.spongycastle.crypto.engines.AESFastEngine;
import org.spongycastle.crypto.macs.CMac;
import org.spongycastle.crypto.params.KeyParameter;

public class AmAESCrypto extends AmCryptoProvider {

    @Override
    BlockCipher newEngine() {
        return new AESFastEngine();
    }

    @Override
    Mac newMac() {
        return new CMac(new AESFastEngine(), 64);
    }

    @Override
    public byte[] getSmIV(byte[] key, byte[] ssc) {
        BlockCipher engine = newEngine();
        engine.init(true, new KeyParameter(key));
        byte[] iv = new byte[engine.getBlockSize()];
        engine.processBlock(ssc, 0, iv, 0);
        return iv;
    }
}
