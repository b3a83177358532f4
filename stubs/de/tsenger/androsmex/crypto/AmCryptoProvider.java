// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: the block cipher
// and MAC of a PACE cipher suite (CBC mode, ISO 7816-4 padding), used by PACE and secure messaging.
package de.tsenger.androsmex.crypto;

import org.spongycastle.crypto.BlockCipher;
import org.spongycastle.crypto.Mac;
import org.spongycastle.crypto.modes.CBCBlockCipher;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.crypto.params.ParametersWithIV;

import java.util.Arrays;

public abstract class AmCryptoProvider {

    abstract BlockCipher newEngine();

    abstract Mac newMac();

    /** IV for secure messaging under the given send sequence counter. */
    public abstract byte[] getSmIV(byte[] key, byte[] ssc);

    public int getBlockSize() {
        return newEngine().getBlockSize();
    }

    /** MAC of the suite over data (8 bytes); the MAC pads as the suite prescribes. */
    public byte[] getMAC(byte[] key, byte[] data) {
        Mac mac = newMac();
        mac.init(new KeyParameter(key));
        mac.update(data, 0, data.length);
        byte[] out = new byte[mac.getMacSize()];
        mac.doFinal(out, 0);
        return out;
    }

    /** MAC of a secure messaging block: SSC, padded header and data objects, padded as a whole. */
    public byte[] getSmMAC(byte[] key, byte[] data) {
        return getMAC(key, addPadding(data));
    }

    /** CBC decryption with a zero IV of data whose length is a multiple of the block size. */
    public byte[] decryptBlock(byte[] key, byte[] data) {
        return crypt(false, key, new byte[getBlockSize()], data);
    }

    public byte[] encrypt(byte[] key, byte[] iv, byte[] data) {
        return crypt(true, key, iv, addPadding(data));
    }

    public byte[] decrypt(byte[] key, byte[] iv, byte[] data) {
        return removePadding(crypt(false, key, iv, data));
    }

    private byte[] crypt(boolean encrypt, byte[] key, byte[] iv, byte[] data) {
        BlockCipher cipher = new CBCBlockCipher(newEngine());
        cipher.init(encrypt, new ParametersWithIV(new KeyParameter(key), iv));
        int bs = cipher.getBlockSize();
        if (data.length % bs != 0) {
            throw new IllegalArgumentException("Data is not a multiple of the block size");
        }
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i += bs) {
            cipher.processBlock(data, i, out, i);
        }
        return out;
    }

    /** ISO 7816-4 padding: 0x80 and zeros up to the next block boundary. */
    public byte[] addPadding(byte[] data) {
        int bs = getBlockSize();
        byte[] out = Arrays.copyOf(data, (data.length / bs + 1) * bs);
        out[data.length] = (byte) 0x80;
        return out;
    }

    private static byte[] removePadding(byte[] data) {
        int i = data.length - 1;
        while (i >= 0 && data[i] == 0) {
            i--;
        }
        if (i < 0 || data[i] != (byte) 0x80) {
            throw new IllegalArgumentException("Invalid ISO 7816-4 padding");
        }
        return Arrays.copyOf(data, i);
    }
}
