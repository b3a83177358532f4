/*
 * Stand-in for the Bluetooth smart card reader, a device: not a real reader's firmware. It holds the card
 * that is inserted and serves it over a pair of streams with the framing that bluetooth.BluetoothCardChannel
 * speaks: each message is two bytes of length, big-endian, then the bytes; on connection the card is reset
 * and its ATR is the first frame; then each command frame gets one answer frame. With no card inserted the
 * ATR frame is empty.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CardReader {

    private static SmartCard card;

    private CardReader() {
    }

    /** Puts the card in the reader (null takes it out). */
    public static synchronized void insert(SmartCard inserted) {
        card = inserted;
    }

    /** Puts a new card of the named kind (the "card" setting: cc, dnie) in the reader. */
    public static void insert(String name) {
        switch (name) {
            case "cc":
                insert(new CitizenCard());
                break;
            case "dnie":
                insert(new DnieCard());
                break;
            default:
                throw new IllegalArgumentException("No such card: " + name + " (cc or dnie)");
        }
    }

    public static synchronized SmartCard card() {
        return card;
    }

    /** A connection to the reader: the card is reset and its ATR is ready to be read. */
    public static Connection connect() {
        return new Connection(card());
    }

    /** The two streams of one connection. The answer to a command is ready as soon as its frame is written. */
    public static final class Connection {

        private final SmartCard card;
        private final ByteArrayOutputStream command = new ByteArrayOutputStream();
        private byte[] answer = new byte[0];
        private int read;
        private boolean closed;

        private Connection(SmartCard card) {
            this.card = card;
            queue(card == null ? new byte[0] : card.reset());
        }

        private synchronized void queue(byte[] message) {
            byte[] rest = new byte[answer.length - read + 2 + message.length];
            System.arraycopy(answer, read, rest, 0, answer.length - read);
            int at = answer.length - read;
            rest[at] = (byte) (message.length >> 8);
            rest[at + 1] = (byte) message.length;
            System.arraycopy(message, 0, rest, at + 2, message.length);
            answer = rest;
            read = 0;
        }

        private synchronized void received(int b) throws IOException {
            if (closed) {
                throw new IOException("socket closed");
            }
            command.write(b);
            byte[] bytes = command.toByteArray();
            if (bytes.length >= 2) {
                int length = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
                if (bytes.length == length + 2) {
                    command.reset();
                    byte[] apdu = new byte[length];
                    System.arraycopy(bytes, 2, apdu, 0, length);
                    // A card taken out answers nothing the channel can use: an empty frame.
                    queue(card == null ? new byte[0] : card.transmit(apdu));
                }
            }
        }

        private synchronized int next() throws IOException {
            if (closed) {
                throw new IOException("socket closed");
            }
            return read < answer.length ? answer[read++] & 0xFF : -1;
        }

        public InputStream getInputStream() {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    return next();
                }
            };
        }

        public OutputStream getOutputStream() {
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    received(b);
                }
            };
        }

        public synchronized void close() {
            closed = true;
        }
    }
}
