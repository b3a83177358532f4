// Stand-in for de.tsenger.androsmex (the PACE library), written from its callers: reads a whole
// elementary file, selected by its file identifier, with READ BINARY.
package de.tsenger.androsmex.iso7816;

import de.tsenger.androsmex.IsoDepCardHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class FileAccess {
    private static final int CHUNK = 0xdf;
    private final IsoDepCardHandler cardHandler;

    public FileAccess(IsoDepCardHandler cardHandler) {
        this.cardHandler = cardHandler;
    }

    /** Selects the EF fid and returns its content, whose length the first BER-TLV header gives. */
    public byte[] getFile(byte[] fid) throws SecureMessagingException, IOException {
        check(cardHandler.transceive(new CommandAPDU(new byte[]{0x00, (byte) 0xa4, 0x02, 0x0c,
                0x02, fid[0], fid[1]})), "SELECT");
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        content.write(readBinary(0, 4));
        byte[] head = content.toByteArray();
        int total;
        if ((head[1] & 0xff) < 0x80) {
            total = 2 + (head[1] & 0xff);
        } else if ((head[1] & 0xff) == 0x81) {
            total = 3 + (head[2] & 0xff);
        } else {
            total = 4 + (((head[2] & 0xff) << 8) | (head[3] & 0xff));
        }
        while (content.size() < total) {
            byte[] part = readBinary(content.size(), Math.min(CHUNK, total - content.size()));
            if (part.length == 0) {
                break;
            }
            content.write(part);
        }
        return content.toByteArray();
    }

    private byte[] readBinary(int offset, int length) throws SecureMessagingException, IOException {
        ResponseAPDU response = cardHandler.transceive(new CommandAPDU(new byte[]{0x00, (byte) 0xb0,
                (byte) ((offset >> 8) & 0x7f), (byte) offset, (byte) length}));
        // 6282: end of file reached before Le bytes.
        if (response.getSW() != 0x6282) {
            check(response, "READ BINARY");
        }
        return response.getData();
    }

    private static void check(ResponseAPDU response, String step) throws IOException {
        if (response.getSW() != 0x9000) {
            throw new IOException(step + " failed: " + Integer.toHexString(response.getSW()));
        }
    }
}
