package nfc.pace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import de.tsenger.androsmex.asn1.AmECPublicKey;
import de.tsenger.androsmex.asn1.BSIObjectIdentifiers;
import de.tsenger.androsmex.crypto.AmAESCrypto;
import de.tsenger.androsmex.crypto.AmDESCrypto;
import de.tsenger.androsmex.iso7816.CommandAPDU;
import de.tsenger.androsmex.iso7816.ResponseAPDU;
import de.tsenger.androsmex.iso7816.SecureMessaging;
import de.tsenger.androsmex.iso7816.SecureMessagingException;
import de.tsenger.androsmex.pace.KeyDerivationFunction;
import de.tsenger.androsmex.pace.PaceECDH;

import org.junit.Test;
import org.spongycastle.asn1.teletrust.TeleTrusTNamedCurves;
import org.spongycastle.asn1.x9.X9ECParameters;
import org.spongycastle.util.encoders.Hex;

import java.lang.reflect.Field;
import java.math.BigInteger;

/**
 * The PACE rules the NFC channel rests on, against the worked examples of ICAO Doc 9303 part 11 (G.1 PACE ECDH-GM
 * AES-128, D.4 secure messaging with 3DES); the AES secure messaging case runs on the G.1 session keys.
 */
public class PaceRulesTest {

    static final String PK_MAP_IC = "04824FBA91C9CBE26BEF53A0EBE7342A3BF178CEA9F45DE0B70AA601651FBA3F5730D8C879AAA9C9F73991E61B58F4D52EB87A0A0C709A49DC63719363CCD13C54";
    static final String MAPPED_G = "048CED63C91426D4F0EB1435E7CB1D74A46723A0AF21C89634F65A9AE87A9265E28C879506743F8611AC33645C5B985C80B5F09A0B83407C1B6A4D857AE76FE522";
    static final String PK_IC = "049E880F842905B8B3181F7AF7CAA9F0EFB743847F44A306D2D28C1D9EC65DF6DB7764B22277A2EDDC3C265A9F018F9CB852E111B768B326904B59A0193776F094";
    static final String K = "28768D20701247DAE81804C9E780EDE582A9996DB4A315020B2733197DB84925";
    static final String K_MAC = "FE251C7858B356B24514B3BD5F4297D1";

    @Test
    public void derivesThePasswordKeyTheNonceAndTheSessionKeys() {
        byte[] kPi = new KeyDerivationFunction(h("7E2D2A41C74EA0B38CD36F863939BFA8E9032AAD"), 3).getAES128Key();
        assertHex("89DED1B26624EC1E634C1989302849DD", kPi);
        assertHex("3F00C4D39D153F2B2A214A078D899B22", new AmAESCrypto().decryptBlock(kPi, h("95A3A016522EE98D01E76CB6B98B42C3")));
        assertHex("F5F0E35C0D7161EE6724EE513A0D9A7F", new KeyDerivationFunction(h(K), 1).getAES128Key());
        assertHex(K_MAC, new KeyDerivationFunction(h(K), 2).getAES128Key());
    }

    @Test
    public void mapsTheGeneratorWithTheNonceAndAgreesOnTheSecret() throws Exception {
        X9ECParameters curve = TeleTrusTNamedCurves.getByName("brainpoolp256r1");
        PaceECDH pace = new PaceECDH(curve);
        pace.getX1(h("3F00C4D39D153F2B2A214A078D899B22"));
        set(pace, "mappingKey", new BigInteger("7F4EF07B9EA82FD78AD689B38D0BC78CF21F249D953BC46F4C6E19259C010F99", 16));
        byte[] ephemeral = pace.getX2(h(PK_MAP_IC));
        BigInteger key = (BigInteger) get(pace, "ephemeralKey");
        assertArrayEquals(curve.getCurve().decodePoint(h(MAPPED_G)).multiply(key).getEncoded(), ephemeral);
        set(pace, "ephemeralKey", new BigInteger("A73FB703AC1436A18E0CFA5ABB3F7BEC7A070E7A6788486BEE230C4A22762595", 16));
        assertHex(K, pace.getSharedSecret_K(h(PK_IC)));
    }

    @Test
    public void authenticationTokenIsTheMacOverThePeersKeyObject() {
        AmECPublicKey icKey = new AmECPublicKey(BSIObjectIdentifiers.id_PACE_ECDH_GM_AES_CBC_CMAC_128.getId(),
                TeleTrusTNamedCurves.getByName("brainpoolp256r1").getCurve().decodePoint(h(PK_IC)));
        assertHex("7F494F060A04007F00070202040202864104" + PK_IC.substring(2), icKey.getEncoded());
        assertHex("C2B0BD78D94BA866", new AmAESCrypto().getMAC(h(K_MAC), icKey.getEncoded()));
    }

    @Test
    public void secureMessagingWithRetailMacAndWithCmac() throws Exception {
        SecureMessaging des = new SecureMessaging(new AmDESCrypto(), h("979EC13B1CBFE9DCD01AB0FED307EAE5"),
                h("F1CB1F1FB5ADF208806B89DC579DC1F8"), h("887022120C06C226"));
        assertHex("0CA4020C158709016375432908C044F68E08BF8B92D635FF24F800", des.wrap(new CommandAPDU(h("00A4020C02011E"))).getBytes());
        assertHex("9000", des.unwrap(new ResponseAPDU(h("990290008E08FA855A5D4C50A8ED9000"))).getBytes());
        assertHex("0CB000000D9701048E08ED6705417E96BA5500", des.wrap(new CommandAPDU(h("00B0000004"))).getBytes());
        assertHex("60145F019000", des.unwrap(new ResponseAPDU(h("8709019FF0EC34F9922651990290008E08AD55CC17140B2DED9000"))).getBytes());

        SecureMessaging aes = new SecureMessaging(new AmAESCrypto(), h("F5F0E35C0D7161EE6724EE513A0D9A7F"), h(K_MAC), new byte[16]);
        assertHex("0CA404001D8711011D75C8363A14ACA516C1DE24B08357668E0847E2D5CE090F139600",
                aes.wrap(new CommandAPDU(h("00A404000B4D61737465722E46696C65"))).getBytes());
        assertHex("9000", aes.unwrap(new ResponseAPDU(h("990290008E08BEA7B381C494A0799000"))).getBytes());
        byte[] ssc = new byte[16];
        ssc[15] = 1;
        try {
            new SecureMessaging(new AmAESCrypto(), h("F5F0E35C0D7161EE6724EE513A0D9A7F"), h(K_MAC), ssc)
                    .unwrap(new ResponseAPDU(h("990290008E08BEA7B381C494A07A9000")));
            fail("an answer with a wrong MAC was taken");
        } catch (SecureMessagingException expected) {
            // refused
        }
    }

    private static Object get(Object target, String name) throws Exception {
        Field f = PaceECDH.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = PaceECDH.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static void assertHex(String expected, byte[] actual) {
        assertEquals(expected, new String(Hex.encode(actual)).toUpperCase());
    }

    private static byte[] h(String hex) {
        return Hex.decode(hex);
    }
}
