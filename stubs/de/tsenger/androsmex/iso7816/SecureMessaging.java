// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: ISO 7816-4 secure
// messaging with the PACE session keys. Each command and each response increments the send
// sequence counter; data goes in DO'87', Le in DO'97', the status in DO'99', the MAC in DO'8E'.
package de.tsenger.androsmex.iso7816;

import de.tsenger.androsmex.crypto.AmCryptoProvider;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class SecureMessaging {
    private final AmCryptoProvider crypto;
    private final byte[] kEnc;
    private final byte[] kMac;
    private final byte[] ssc;

    public SecureMessaging(AmCryptoProvider crypto, byte[] kEnc, byte[] kMac, byte[] ssc) {
        this.crypto = crypto;
        this.kEnc = kEnc.clone();
        this.kMac = kMac.clone();
        this.ssc = ssc.clone();
    }

    public CommandAPDU wrap(CommandAPDU command) {
        incrementSsc();
        int cla = command.cla | 0x0c;
        ByteArrayOutputStream dos = new ByteArrayOutputStream();
        if (command.data.length > 0) {
            byte[] encrypted = crypto.encrypt(kEnc, crypto.getSmIV(kEnc, ssc), command.data);
            byte[] value = new byte[encrypted.length + 1];
            value[0] = 0x01;
            System.arraycopy(encrypted, 0, value, 1, encrypted.length);
            writeTlv(dos, 0x87, value);
        }
        if (command.ne > 0) {
            writeTlv(dos, 0x97, command.ne > 256
                    ? new byte[]{(byte) (command.ne >> 8), (byte) command.ne}
                    : new byte[]{(byte) command.ne});
        }
        byte[] header = crypto.addPadding(new byte[]{(byte) cla, (byte) command.ins,
                (byte) command.p1, (byte) command.p2});
        byte[] mac = crypto.getSmMAC(kMac, concat(ssc, header, dos.toByteArray()));
        writeTlv(dos, 0x8e, mac);
        boolean extended = dos.size() > 255 || command.ne > 256;
        return new CommandAPDU(cla, command.ins, command.p1, command.p2, dos.toByteArray(),
                extended ? 65536 : 256);
    }

    public ResponseAPDU unwrap(ResponseAPDU response) throws SecureMessagingException {
        incrementSsc();
        byte[] data = response.getData();
        if (data.length == 0) {
            // The card answers an error in plain, without secure messaging objects.
            return response;
        }
        byte[] do87 = null, do99 = null, do8e = null;
        int macEnd = 0;
        for (int i = 0; i < data.length && do8e == null; ) {
            int tag = data[i] & 0xff;
            int start = i;
            int len = data[i + 1] & 0xff;
            i += 2;
            if (len > 0x80) {
                int n = len & 0x7f;
                len = 0;
                for (int k = 0; k < n; k++) {
                    len = (len << 8) | (data[i++] & 0xff);
                }
            }
            byte[] value = Arrays.copyOfRange(data, i, i + len);
            i += len;
            if (tag == 0x87) {
                do87 = value;
            } else if (tag == 0x99) {
                do99 = value;
            } else if (tag == 0x8e) {
                // The MAC covers every data object before it.
                do8e = value;
                macEnd = start;
            }
        }
        if (do8e == null) {
            throw new SecureMessagingException("Response without MAC");
        }
        byte[] mac = crypto.getSmMAC(kMac, concat(ssc, Arrays.copyOf(data, macEnd), new byte[0]));
        if (!Arrays.equals(mac, do8e)) {
            throw new SecureMessagingException("Response MAC mismatch");
        }
        byte[] plain = new byte[0];
        if (do87 != null) {
            plain = crypto.decrypt(kEnc, crypto.getSmIV(kEnc, ssc),
                    Arrays.copyOfRange(do87, 1, do87.length));
        }
        byte[] sw = do99 != null ? do99 : Arrays.copyOfRange(response.getBytes(), data.length, data.length + 2);
        return new ResponseAPDU(concat(plain, sw, new byte[0]));
    }

    private void incrementSsc() {
        for (int i = ssc.length - 1; i >= 0 && ++ssc[i] == 0; i--) {
            // carry into the next byte
        }
    }

    private static void writeTlv(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        if (value.length > 0xff) {
            out.write(0x82);
            out.write(value.length >> 8);
        } else if (value.length > 0x7f) {
            out.write(0x81);
        }
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static byte[] concat(byte[] a, byte[] b, byte[] c) {
        byte[] out = Arrays.copyOf(a, a.length + b.length + c.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        System.arraycopy(c, 0, out, a.length + b.length, c.length);
        return out;
    }
}
