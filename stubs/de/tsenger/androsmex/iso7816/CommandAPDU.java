// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: an ISO 7816-4
// command APDU (cases 1 to 4, short and extended length).
package de.tsenger.androsmex.iso7816;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class CommandAPDU {
    private final byte[] apdu;
    final int cla, ins, p1, p2;
    final byte[] data;
    /** Expected response length; 0 when the command has no Le field. */
    final int ne;

    public CommandAPDU(byte[] apdu) {
        if (apdu.length < 4) {
            throw new IllegalArgumentException("APDU shorter than its header");
        }
        this.apdu = apdu.clone();
        cla = apdu[0] & 0xff;
        ins = apdu[1] & 0xff;
        p1 = apdu[2] & 0xff;
        p2 = apdu[3] & 0xff;
        int lc = 0, dataOffset = 5, le = 0;
        if (apdu.length == 5) {
            le = apdu[4] == 0 ? 256 : apdu[4] & 0xff;
        } else if (apdu.length > 5 && apdu[4] != 0) {
            lc = apdu[4] & 0xff;
            if (apdu.length == 6 + lc) {
                le = apdu[apdu.length - 1] == 0 ? 256 : apdu[apdu.length - 1] & 0xff;
            } else if (apdu.length != 5 + lc) {
                throw new IllegalArgumentException("Invalid APDU length");
            }
        } else if (apdu.length == 7) {
            le = ((apdu[5] & 0xff) << 8) | (apdu[6] & 0xff);
            le = le == 0 ? 65536 : le;
        } else if (apdu.length > 7) {
            // Unlike javax.smartcardio.CommandAPDU, this code does not reject an extended Lc of
            // zero.
            lc = ((apdu[5] & 0xff) << 8) | (apdu[6] & 0xff);
            dataOffset = 7;
            if (apdu.length == 9 + lc) {
                le = ((apdu[apdu.length - 2] & 0xff) << 8) | (apdu[apdu.length - 1] & 0xff);
                le = le == 0 ? 65536 : le;
            } else if (apdu.length != 7 + lc) {
                throw new IllegalArgumentException("Invalid APDU length");
            }
        } else if (apdu.length != 4) {
            throw new IllegalArgumentException("Invalid APDU length");
        }
        data = Arrays.copyOfRange(apdu, dataOffset, dataOffset + lc);
        ne = le;
    }

    /** Builds the encoding; extended length is used when the data or Ne do not fit a short APDU. */
    CommandAPDU(int cla, int ins, int p1, int p2, byte[] data, int ne) {
        this(encode(cla, ins, p1, p2, data, ne));
    }

    private static byte[] encode(int cla, int ins, int p1, int p2, byte[] data, int ne) {
        // Here null data throws NullPointerException, where javax.smartcardio.CommandAPDU takes it
        // as empty. Ne above 65536 is cut to its low 16 bits and a negative Ne is dropped, where
        // that class throws.
        boolean extended = data.length > 255 || ne > 256;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(cla);
        out.write(ins);
        out.write(p1);
        out.write(p2);
        if (data.length > 0) {
            if (extended) {
                out.write(0);
                out.write(data.length >> 8);
            }
            out.write(data.length);
            out.write(data, 0, data.length);
        }
        if (ne > 0) {
            if (extended) {
                if (data.length == 0) {
                    out.write(0);
                }
                out.write(ne >> 8);
            }
            out.write(ne);
        }
        return out.toByteArray();
    }

    public byte[] getBytes() {
        return apdu.clone();
    }
}
