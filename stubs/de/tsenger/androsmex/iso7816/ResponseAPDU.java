// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: a response APDU,
// data followed by SW1 SW2.
package de.tsenger.androsmex.iso7816;

import java.util.Arrays;

public class ResponseAPDU {
    private final byte[] apdu;

    public ResponseAPDU(byte[] apdu) {
        if (apdu == null || apdu.length < 2) {
            throw new IllegalArgumentException("Response shorter than its status word");
        }
        this.apdu = apdu.clone();
    }

    public byte[] getData() {
        return Arrays.copyOf(apdu, apdu.length - 2);
    }

    public int getSW() {
        return ((apdu[apdu.length - 2] & 0xff) << 8) | (apdu[apdu.length - 1] & 0xff);
    }

    public byte[] getBytes() {
        return apdu.clone();
    }
}
