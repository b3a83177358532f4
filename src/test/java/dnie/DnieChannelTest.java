/*
 * Checks CryptoHelper's DNIe secure-channel steps against values the test computes itself with JCE
 * and SpongyCastle: session-key derivation, wrapping a command, unwrapping a reply, stripping
 * padding, checking the card's internal authentication and building the terminal's external
 * authentication. enc and mac are random keys shared by the cipher and MAC helpers. pad, cat,
 * sha1, block, des3 and retailMac build the expected bytes independently of CryptoHelper. Fresh
 * RSA pairs and certificates play the card's component key in the two authentication tests.
 */
package dnie;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.spongycastle.crypto.engines.DESEngine;
import org.spongycastle.crypto.macs.ISO9797Alg3Mac;
import org.spongycastle.crypto.params.KeyParameter;
import org.spongycastle.asn1.x509.X509Name;
import org.spongycastle.x509.X509V3CertificateGenerator;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateKey;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.crypto.ByteUtils;
import cryptoutil.CryptoHelper;
import cryptoutil.CryptoResult;

/** The DNIe secure channel (CWA 14890): mutual authentication, session keys, secure messaging, against values computed here. */
public class DnieChannelTest {

    /** The public half of the terminal's key (DnieApduCommands): its modulus and exponent. */
    static final BigInteger TERMINAL_N = new BigInteger(1, DnieApduCommands.TERMINAL_KEY_MODULUS), TERMINAL_E = BigInteger.valueOf(65537);

    /**
     * JUnit makes a new instance for each test, so every test gets its own random keys and inputs.
     */
    final SecureRandom random = new SecureRandom();
    /**
     * 16-byte keys: des3 extends enc to a 24-byte K1K2K1 triple-DES key, and retailMac uses mac.
     */
    final byte[] enc = bytes(16), mac = bytes(16);

    @Test
    public void sessionKeysHashTheXorOfBothSharesAndTheCounterJoinsBothRandoms() throws Exception {
        // 32-byte key shares from card and terminal, 8-byte challenges from each.
        byte[] icc = bytes(32), ifd = bytes(32), rndIcc = bytes(8), rndIfd = bytes(8);
        // Shares equal in their first bytes: the XOR starts with zeros, which keep their place.
        System.arraycopy(icc, 0, ifd, 0, 2);
        // The expected shared secret, byte-wise XOR of the two shares.
        byte[] shared = new byte[32];
        for (int i = 0; i < 32; i++) shared[i] = (byte) (icc[i] ^ ifd[i]);

        CryptoResult keys = CryptoHelper.deriveKeys(icc, ifd, rndIcc, rndIfd, false);

        // Each key is the first 16 bytes of SHA-1 over the secret and a 4-byte counter: 1 for enc,
        // 2 for mac. The SSC joins the last 4 bytes of the card's random with the last 4 of the
        // terminal's.
        assertArrayEquals(Arrays.copyOf(sha1(shared, new byte[] { 0, 0, 0, 1 }), 16), keys.encKey);
        assertArrayEquals(Arrays.copyOf(sha1(shared, new byte[] { 0, 0, 0, 2 }), 16), keys.macKey);
        assertArrayEquals(cat(Arrays.copyOfRange(rndIcc, 4, 8), Arrays.copyOfRange(rndIfd, 4, 8)), keys.ssc);
    }

    @Test
    public void aCommandIsEncipheredAndMacedUnderTheNextCounter() throws Exception {
        // Starting at ...00FF, the counter must carry into the next byte: encryptMessage advances
        // the caller's array in place to ...0100 and uses that value.
        byte[] ssc = ByteUtils.decodeHex("00000000000000FF");
        // Header 00 20 00 00, Lc 08, then the 8 ASCII bytes of "12345678".
        byte[] command = ByteUtils.decodeHex("0020000008" + ByteUtils.encodeHex("12345678".getBytes()));

        byte[] wrapped = CryptoHelper.encryptMessage(command, enc, mac, ssc, false).data;

        assertArrayEquals(ByteUtils.decodeHex("0000000000000100"), ssc);
        // 0C 20 00 00 Lc | 87 11 01 <16 bytes> | 8E 04 <MAC>
        assertArrayEquals(ByteUtils.decodeHex("0C20000019871101"), Arrays.copyOf(wrapped, 8));
        // Lc 0x19 = 25 counts DO87's 3 header bytes plus its 16-byte cryptogram, then 8E 04 and 4
        // MAC bytes; the cryptogram is bytes 8 to 23.
        byte[] cryptogram = Arrays.copyOfRange(wrapped, 8, 24);
        // The 8 data bytes padded to 16 must come back under triple-DES CBC with a zero IV.
        assertArrayEquals(pad(Arrays.copyOfRange(command, 5, 13)), des3(Cipher.DECRYPT_MODE, cryptogram));
        // The MAC covers the 0C-classed header padded to 8 bytes, then the 19 bytes of DO87;
        // retailMac prefixes the advanced counter.
        byte[] macInput = cat(pad(ByteUtils.decodeHex("0C200000")), Arrays.copyOfRange(wrapped, 5, 24));
        // DO8E is the last 6 bytes, 24 to 29.
        assertArrayEquals(cat(ByteUtils.decodeHex("8E04"), retailMac(ssc, pad(macInput), 4)), Arrays.copyOfRange(wrapped, 24, 30));
    }

    @Test
    public void aReplyIsReadOnlyWhenItsMacMatchesTheNextCounter() throws Exception {
        byte[] data = ByteUtils.decodeHex("6F0B820101800201A383026004");
        // 13 data bytes padded to 16 and enciphered, behind 87 11 01.
        byte[] do87 = cat(ByteUtils.decodeHex("871101"), des3(Cipher.ENCRYPT_MODE, pad(data)));
        byte[] do99 = ByteUtils.decodeHex("99029000");
        // The reply's MAC is made under ssc + 1, the counter the card uses for its answer.
        byte[] ssc = ByteUtils.decodeHex("1122334455667788"), next = ByteUtils.decodeHex("1122334455667789");
        // Layout: DO87, DO99, DO8E with a MAC over pad(DO87 || DO99), then the plain status word.
        byte[] reply = cat(do87, do99, ByteUtils.decodeHex("8E04"), retailMac(next, pad(cat(do87, do99)), 4), ByteUtils.decodeHex("9000"));

        // A copy is passed so ssc keeps its value for the later checks; the result is the unpadded
        // data followed by 9000.
        assertArrayEquals(cat(data, ByteUtils.decodeHex("9000")), CryptoHelper.decryptMessage(reply, enc, mac, ssc.clone(), false).data);
        // The same reply one counter later, or with a cryptogram byte changed, is refused.
        assertNull(CryptoHelper.decryptMessage(reply, enc, mac, next, false));
        // Flips the low bit of byte 5, inside the cryptogram after DO87's 3 header bytes, so the
        // MAC no longer matches.
        reply[5] ^= 1;
        assertNull(CryptoHelper.decryptMessage(reply, enc, mac, ssc.clone(), false));
    }

    @Test
    public void paddingIsStrippedBackToItsMarkerElseTheDataStays() {
        // Cut back to the 0x80 marker with the zeros after it; without a marker the data stays,
        // even when it is all zeros.
        assertArrayEquals(new byte[]{1, 2}, CryptoHelper.stripPadding(new byte[]{1, 2, (byte) 0x80, 0}));
        assertArrayEquals(new byte[]{1, 2, 3}, CryptoHelper.stripPadding(new byte[]{1, 2, 3}));
        assertArrayEquals(new byte[]{0, 0}, CryptoHelper.stripPadding(new byte[]{0, 0}));
    }

    @Test
    public void theCardsProofIsReadFromSOrNMinusSAndBoundToTheTerminalsRandom() throws Exception {
        // A fresh 1024-bit pair plays the card's component key; its certificate is what the
        // terminal checks against.
        KeyPair component = component();
        RSAPrivateKey key = (RSAPrivateKey) component.getPrivate();
        byte[] sn = DnieApduCommands.TERMINAL_SERIAL;
        // The card sends the smaller of s and n - s: proofs until each has been the smaller once.
        boolean[] seen = new boolean[2];
        // Which of s and n - s is smaller depends on the random message, so iterations continue
        // until each case has occurred at least once.
        while (!seen[0] || !seen[1]) {
            // 1 + 74 + 32 + 20 (SHA-1) + 1 = 128 bytes, the size of the 1024-bit modulus.
            byte[] prnd = bytes(74), kIcc = bytes(32), rnd = bytes(8);
            byte[] message = cat(new byte[] { 0x6A }, prnd, kIcc, sha1(prnd, kIcc, rnd, sn), new byte[] { (byte) 0xBC });
            // s is the message raised to the component's private exponent.
            BigInteger s = new BigInteger(1, message).modPow(key.getPrivateExponent(), key.getModulus());
            BigInteger sent = s.min(key.getModulus().subtract(s));
            seen[sent.equals(s) ? 0 : 1] = true;
            // The smaller value is raised to the terminal's public exponent, made a 128-byte block
            // and followed by 9000, as the card answers.
            byte[] answer = cat(block(sent.modPow(TERMINAL_E, TERMINAL_N)), ByteUtils.decodeHex("9000"));
            // When the answer checks out, iccProof is the card's key share.
            assertArrayEquals(kIcc, CryptoHelper.verifyInternalAuth(DnieApduCommands.TERMINAL_KEY_MODULUS,
                    DnieApduCommands.TERMINAL_KEY_EXPONENT, sn, rnd, certificate(component), answer).iccProof);
            // A different terminal random breaks the hash, and the check yields null.
            assertNull(CryptoHelper.verifyInternalAuth(DnieApduCommands.TERMINAL_KEY_MODULUS,
                    DnieApduCommands.TERMINAL_KEY_EXPONENT, sn, bytes(8), certificate(component), answer));
        }
    }

    @Test
    public void theTerminalsProofSignsItsKeyShareForTheCardsRandomAndSerial() throws Exception {
        KeyPair component = component();
        RSAPrivateKey key = (RSAPrivateKey) component.getPrivate();
        byte[] rndIcc = bytes(8), serial = bytes(7);

        // The terminal's proof for the card's challenge and a 7-byte serial, built against the
        // component certificate.
        CryptoResult proof = CryptoHelper.signBlock(DnieApduCommands.TERMINAL_KEY_MODULUS,
                DnieApduCommands.TERMINAL_KEY_EXPONENT, rndIcc, serial, certificate(component));

        byte[] command = proof.externalAuthCommand;
        // 00 82 00 00 with Lc 0x80, 128 bytes of payload.
        assertArrayEquals(ByteUtils.decodeHex("0082000080"), Arrays.copyOf(command, 5));
        // The payload, bytes 5 to 132, is opened with the component's private key, giving the
        // value the terminal signed.
        BigInteger sent = new BigInteger(1, Arrays.copyOfRange(command, 5, 133)).modPow(key.getPrivateExponent(), key.getModulus());
        // The terminal must send the smaller of s and N - s.
        assertTrue("the smaller of s and n - s", sent.compareTo(TERMINAL_N.subtract(sent)) < 0);
        byte[] m = block(sent.modPow(TERMINAL_E, TERMINAL_N));
        // If the first byte isn't 0x6A, the value was N - s, so the message comes from N minus it.
        if (m[0] != 0x6A) m = block(TERMINAL_N.subtract(sent).modPow(TERMINAL_E, TERMINAL_N));
        // Layout: byte 0, PRND 1..74, key share 75..106, hash 107..126, trailer 127.
        byte[] prnd = Arrays.copyOfRange(m, 1, 75), kIfd = Arrays.copyOfRange(m, 75, 107);
        assertArrayEquals(proof.nonce, kIfd);
        // The serial gets one leading zero byte in the hash, making 8 bytes.
        assertArrayEquals(sha1(prnd, kIfd, rndIcc, cat(new byte[1], serial)), Arrays.copyOfRange(m, 107, 127));
        assertEquals((byte) 0xBC, m[127]);
    }

    /**
     * 1024 bits, so values fit the 128-byte blocks used above.
     */
    private static KeyPair component() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(1024);
        return kpg.generateKeyPair();
    }

    /**
     * A self-signed certificate valid for one day (86400000 ms) from now.
     */
    private static byte[] certificate(KeyPair keys) throws Exception {
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.ONE);
        gen.setIssuerDN(new X509Name("CN=component"));
        gen.setSubjectDN(new X509Name("CN=component"));
        gen.setNotBefore(new Date());
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        return gen.generate(keys.getPrivate()).getEncoded();
    }

    private static byte[] block(BigInteger v) {
        // toByteArray can add a sign byte (129 bytes) or give fewer than 128; the last 128 bytes
        // are kept and shorter values are zero-filled on the left.
        byte[] b = v.toByteArray(), out = new byte[128];
        int n = Math.min(b.length, 128);
        System.arraycopy(b, b.length - n, out, 128 - n, n);
        return out;
    }

    private byte[] des3(int mode, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("DESede/CBC/NoPadding");
        // 16-byte enc plus its first 8 bytes gives a 24-byte K1K2K1 key; CBC, zero IV, no padding,
        // so input must be whole 8-byte blocks.
        c.init(mode, new SecretKeySpec(cat(enc, Arrays.copyOf(enc, 8)), "DESede"), new IvParameterSpec(new byte[8]));
        return c.doFinal(data);
    }

    /** ISO 9797-1 MAC algorithm 3 over the counter and the data, cut to length. */
    private byte[] retailMac(byte[] ssc, byte[] padded, int length) {
        ISO9797Alg3Mac m = new ISO9797Alg3Mac(new DESEngine());
        m.init(new KeyParameter(mac));
        // The 8-byte counter and the padded data make whole blocks; the full 8-byte MAC is then
        // cut to length.
        byte[] input = cat(ssc, padded), out = new byte[8];
        m.update(input, 0, input.length);
        m.doFinal(out, 0);
        return Arrays.copyOf(out, length);
    }

    private static byte[] pad(byte[] data) {
        // Always adds padding: 8 bytes become 16, 13 become 16. The 0x80 goes right after the
        // data, and copyOf leaves the rest zero.
        byte[] out = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        out[data.length] = (byte) 0x80;
        return out;
    }

    private static byte[] sha1(byte[]... parts) throws Exception {
        return MessageDigest.getInstance("SHA-1").digest(cat(parts));
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    /**
     * Joins the parts in order by growing the result one part at a time.
     */
    private static byte[] cat(byte[]... parts) {
        byte[] out = new byte[0];
        for (byte[] p : parts) {
            int at = out.length;
            out = Arrays.copyOf(out, at + p.length);
            System.arraycopy(p, 0, out, at, p.length);
        }
        return out;
    }
}
