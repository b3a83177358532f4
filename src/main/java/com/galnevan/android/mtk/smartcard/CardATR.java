/*
 * Parses an Answer To Reset byte string in the constructor and answers queries about its interface
 * bytes, historical bytes and protocols. Both constructors fill the ib grid with empty slots and
 * then call parse. parse checks the length, TS, the chain of TA/TB/TC/TD groups, the historical
 * bytes and the TCK checksum, and throws IllegalArgumentException on any mismatch. TXi and TXi4T
 * read stored groups by 1-based index and fall back to atrDefaults when a byte is absent;
 * getDefProtocol and getAvailProtocols build on them. The FDindex2 methods map the nibbles of a
 * byte to Ftable, FMAXtable and Dtable entries.
 */
package com.galnevan.android.mtk.smartcard;

import java.nio.ByteBuffer;

/**
 * Smart card Answer To Reset (ATR) parser. The function of this class is to
 * hold a single ATR, and encapsulate embedded intelligence of the ATR.
 */

public class CardATR {

    static final byte SCATR_TA = 0;
    static final byte SCATR_TB = 1;
    static final byte SCATR_TC = 2;
    static final byte SCATR_TD = 3;
    static final byte SCATR_MAX_I = 7;

    /**
     * Number of set bits in each 4-bit value, which is how many of TA, TB, TC and TD a high nibble
     * announces; index 9 (binary 1001) gives 2.
     */
    private static final byte[] Nbitmap = new byte[]{0, 1, 1, 2, 1, 2, 2, 3,
            1, 2, 2, 3, 2, 3, 3, 4,};

    private static final int[] Ftable = new int[]{
            // direct values
            372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0,};

    /**
     * FDindex2Fmax multiplies an entry by 100000, so entry 0 yields 4,000,000.
     */
    private static final short[] FMAXtable = new short[]{
            // frequency in 100 kHz
            40,
            50,
            60,
            80,
            120,
            160,
            200,
            0,
            0,
            50,
            75,
            100,
            150,
            200,
            0,
            0,};

    private static final short[] Dtable = new short[]{
            0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0,};

    /**
     * Fallback rows used by TXi4T when a byte is absent, given as kind, 1-based group index, value
     * and protocol. Rows with protocol -1 match TXi, which passes (byte) ~0; rows for 1 and 15
     * match protocol-specific lookups. An absent TA1, for example, reads as 0x11.
     */
    static ATRDefaults atrDefaults[] = new ATRDefaults[]{
            new ATRDefaults((byte) SCATR_TA, (byte) 1, (byte) 0x11, (byte) -1),
            new ATRDefaults((byte) SCATR_TC, (byte) 1, (byte) 0x00, (byte) -1),
            new ATRDefaults((byte) SCATR_TD, (byte) 1, (byte) 0x00, (byte) -1),
            new ATRDefaults((byte) SCATR_TC, (byte) 2, (byte) 0x0a, (byte) -1),
            new ATRDefaults((byte) SCATR_TA, (byte) 1, (byte) 0x20, (byte) 1),
            new ATRDefaults((byte) SCATR_TB, (byte) 1, (byte) 0x4D, (byte) 1),
            new ATRDefaults((byte) SCATR_TC, (byte) 1, (byte) 0x00, (byte) 1),
            new ATRDefaults((byte) SCATR_TA, (byte) 1, (byte) 0x01, (byte) 15),
            new ATRDefaults((byte) SCATR_TB, (byte) 1, (byte) 0x00, (byte) 15),
    };

    /**
     * parse accepts only 0x3b or 0x3f here, and isDirectConvention tests for 0x3b.
     */
    private byte TS = 0x00;
    private byte T0 = 0x00;
    /**
     * Number of groups stored in ib, never more than SCATR_MAX_I; it bounds the indexes TXi4T
     * accepts.
     */
    byte numi;
    private byte[] historical;
    /**
     * Row 0 holds TA1..TD1, row 1 holds TA2..TD2, and so on; columns are indexed by
     * SCATR_TA..SCATR_TD.
     */
    Atr_ib_st ib[][] = new Atr_ib_st[SCATR_MAX_I][4];
    private byte atr[];

    public CardATR(ByteBuffer buffer) throws IllegalArgumentException {
        for (int i = 0; i < SCATR_MAX_I; i++) {
            for (int j = 0; j < 4; j++) {
                ib[i][j] = new Atr_ib_st();
            }
        }
        // Copies the buffer's remaining bytes, which moves its position to its limit.
        atr = new byte[buffer.remaining()];
        buffer.get(atr);
        parse();
    }

    public CardATR(byte[] atr) throws IllegalArgumentException {
        for (int i = 0; i < SCATR_MAX_I; i++) {
            for (int j = 0; j < 4; j++) {
                ib[i][j] = new Atr_ib_st();
            }
        }
        // Keeps the given array itself rather than a copy, while array() hands out clones.
        this.atr = atr;
        parse();
    }

    public boolean isDirectConvention() {
        return TS == 0x3b;
    }

    public byte[] array() {
        return atr.clone();
    }

    public byte[] getHistoricalBytes() {
        return historical.clone();
    }

    private void parse() {
        byte i;
        byte ix = 0;
        byte currentTD;
        byte tck_xor = 0;

        final Atr_ib_st TCK = new Atr_ib_st();

        final byte[] atr_local = atr;

        // At least TS and T0 must be present; the 33-byte cap also keeps the byte-typed ix in
        // range.
        if ((atr_local.length < 2) || (atr_local.length > 33)) {
            String s = "Invalid ATR length " + atr.length + "bytes.";
            throw new IllegalArgumentException(s);
        }
        ix = 0;

        TS = atr_local[ix++];
        if ((TS != 0x3b) && (TS != 0x3f)) {
            String s = String.format("Illegal TS byte 0x%02x", TS);
            throw new IllegalArgumentException(s);
        }

        currentTD = atr_local[ix++];
        T0 = currentTD;

        // The low nibble of T0 is the historical byte count: T0 0x9F announces TA1 and TD1 plus 15
        // historical bytes.
        historical = new byte[(currentTD & 0xf)];

        i = 0;
        // Each pass handles one group. Bits 0x10, 0x20, 0x40 and 0x80 of the current T0 or TD say
        // whether TA, TB, TC and TD follow, and a group without TD sets currentTD to 0, which ends
        // the loop.
        while ((currentTD & 0xf0) != 0) {
            byte required_bytes = 0;
            byte buffered_ix = ix;

            // Checks bounds before any read: the group needs as many bytes as its high nibble has
            // set bits.
            required_bytes = Nbitmap[((currentTD & 0xF0) >> 4)];
            if (buffered_ix + required_bytes > atr_local.length) {
                String s = String.format(
                        "Indicated length exceed the ATR length (ix %d, numTxi %d, length %d)",
                        buffered_ix, required_bytes, atr.length);
                throw new IllegalArgumentException(s);
            }
            if (i < SCATR_MAX_I) {

                if ((currentTD & 0x10) != 0) {
                    ib[i][SCATR_TA].value = atr_local[ix++];
                    ib[i][SCATR_TA].present = 1;
                }
                if ((currentTD & 0x20) != 0) {
                    ib[i][SCATR_TB].value = atr_local[ix++];
                    ib[i][SCATR_TB].present = 1;
                }
                if ((currentTD & 0x40) != 0) {
                    ib[i][SCATR_TC].value = atr_local[ix++];
                    ib[i][SCATR_TC].present = 1;
                }

                if ((currentTD & 0x80) != 0) {
                    currentTD = ib[i][SCATR_TD].value = atr_local[ix++];
                    ib[i][SCATR_TD].present = 1;
                    // Any TD naming a protocol other than 0 makes a trailing TCK byte mandatory,
                    // so an ATR that offers only protocol 0 has none.
                    if ((currentTD & 0xf) != 0) {
                        TCK.present |= 1;
                    }
                } else {
                    currentTD = 0;
                }

                i++;
            } else {
                // groups beyond the stored ones: skip their TA, TB and TC, then follow the TD chain
                ix += Nbitmap[((currentTD & 0x70) >> 4)];
                if ((currentTD & 0x80) != 0) {
                    currentTD = atr_local[ix++];
                    if ((currentTD & 0xf) != 0) {
                        TCK.present |= 1;
                    }
                } else {
                    currentTD = 0;
                }
            }
        }
        this.numi = i;

        // The historical bytes must fit after the last interface byte.
        if (ix + historical.length > atr.length) {
            String s = String.format(
                    "Indicated length exceed the ATR length (ix %d, historical %d, length %d)", ix,
                    historical.length, atr.length);
            throw new IllegalArgumentException(s);
        }

        System.arraycopy(atr_local, ix, historical, 0, historical.length);
        ix += historical.length;

        if ((TCK.present == 1) && ix + 1 > atr_local.length) {
            String s = String.format(
                    "Indicated length exceed the ATR length (ix %d, TCK present, length %d)", ix,
                    atr_local.length);
            throw new IllegalArgumentException(s);
        }

        if (TCK.present == 1) {
            TCK.value = atr_local[ix++];
        }

        // Every byte must be consumed exactly, so extra bytes after TCK are rejected too.
        if (ix != atr_local.length) {
            String s =
                    String.format("Invalid parsed length (ix %d, length %d)", ix, atr.length);
            throw new IllegalArgumentException(s);
        }

        // The XOR of every byte after TS, TCK included, must be zero. For 3B 80 01 81, TD1 0x01
        // requires a TCK, and 0x80 ^ 0x01 ^ 0x81 = 0.
        if (TCK.present == 1) {
            for (i = 1; i < atr_local.length; i++) {
                tck_xor ^= atr_local[i];
            }
            if (tck_xor != 0x00) {
                throw new IllegalArgumentException("Invalid TCK");
            }
        }
    }

    /**
     * Writes the requested byte to value[0]. It returns 2 when the byte is present and 1 when only
     * an atrDefaults row applies; otherwise it returns 0 and value[0] is 0, since absent slots
     * keep value 0.
     */
    int TXi4T(byte kind, byte index, byte protocol, byte[] value) {

        byte res;
        int r = 0;
        value[0] = 0;
        // Index 0 or an unknown kind returns 0 without consulting the defaults.
        if (index == 0 || kind > SCATR_TD) {
            return 0;
        }

        if (protocol != -1) {
            int conditional_index;
            byte i;
            /*
             * It is a bit tricky, with TA2, TB2 and TC2, since they has been considered
             * protocol agnostic in the specification, while they are connected to a particular
             * protocol (by conditional indexing at some other Ti2) .
             */
            for (i = 2, conditional_index = 1; i < numi; i++) {
                // Starts from TD2: if TD2's low nibble is 1, TXi4T(SCATR_TA, 1, 1, v) returns TA3,
                // the first group tied to protocol 1.
                if (ib[i - 1][SCATR_TD].present == 1
                        && (ib[i - 1][SCATR_TD].value & 0x0f) == protocol) {
                    if (index == conditional_index) {
                        r = ib[i][kind].present;
                        value[0] = ib[i][kind].value;
                        break;
                    }
                    conditional_index++;
                }
            }
        } else if (index <= numi) {
            // Without a protocol the index is just the group number, so index 1 reads row 0; an
            // index above numi leaves r at 0.
            r = ib[index - 1][kind].present;
            value[0] = ib[index - 1][kind].value;
        }
        if (r == 0) {
            // Apply default value
            int d = 0;
            while (d < atrDefaults.length) {
                if (atrDefaults[d].X == kind && atrDefaults[d].i == index
                        && atrDefaults[d].T == protocol) {
                    res = 1;
                    value[0] = atrDefaults[d].value;
                    // r is 0 on this path, so a default always yields 1.
                    return (r * 2 + res);
                }
                d++;
            }
        }
        return (r * 2);
    }

    int TXi(byte kind, byte index, byte[] value) {
        // (byte) ~0 is -1, which selects the plain group lookup and the -1 rows of atrDefaults.
        return TXi4T(kind, index, (byte) ~0, value);
    }

    int FDindex2F(byte FDi) {
        // Masking with 0xff before shifting avoids sign extension, so 0x91 gives index 9 and 512.
        return Ftable[(FDi & 0xff) >> 4];
    }

    int FDindex2Fmax(byte FDi) {
        // 0x11 gives FMAXtable[1], 50, which becomes 5,000,000.
        return ((FMAXtable[(FDi & 0xff) >> 4] * 100000));
    }

    int FDindex2D(byte FDi) {
        // The low nibble selects the entry: 0x11 gives 1 and 0x18 gives 12.
        return Dtable[(FDi & 0x0f)];
    }

    /**
     * Uses TA2's low nibble only when TA2 is actually present (return 2). Otherwise it uses TD1,
     * and an absent TD1 falls back to its default 0x00, giving protocol 0.
     */
    public byte getDefProtocol() {
        byte t;
        int r;
        byte[] interfaceByte = new byte[1];
        r = TXi(SCATR_TA, (byte) 2, interfaceByte);
        if (r != 2) {
            r = TXi(SCATR_TD, (byte) 1, interfaceByte);
        }
        t = interfaceByte[0];
        return (byte) (t & 0xf);
    }

    /**
     * Returns a mask with bit n set for protocol n. When TA2 is present, only its protocol is set.
     * Otherwise each of TD1..TD7 that is present or defaulted adds its low nibble: TD1 0x80 with
     * TD2 0x01 gives 0x03, and no TD1 gives 0x01 through its default.
     */
    public byte getAvailProtocols() {
        byte[] interfaceByte = new byte[1];
        byte protocol = 0;
        if (TXi(SCATR_TA, (byte) 2, interfaceByte) != 2) {
            int i;
            for (i = 1; i <= 7; i++) {
                if (TXi(SCATR_TD, (byte) i, interfaceByte) > 0) {
                    protocol |= 1 << (interfaceByte[0] & 0xf);
                }
            }
        } else {
            protocol = (byte) (1 << (interfaceByte[0] & 0xf));
        }
        return protocol;
    }

    /**
     * One slot of ib, where present is 1 once parse has stored a byte and 0 otherwise.
     */
    private static class Atr_ib_st {

        byte value;
        byte present;

        Atr_ib_st() {
            value = 0;
            present = 0;
        }
    }

    /**
     * One row of atrDefaults; TXi4T uses its value only when kind, index and protocol all match
     * the lookup.
     */
    static class ATRDefaults {

        byte X;
        byte i;
        byte value;
        byte T;

        ATRDefaults(byte kind, byte index, byte value, byte protocol) {
            this.X = kind;
            this.i = index;
            this.value = value;
            this.T = protocol;
        }
    }
}
