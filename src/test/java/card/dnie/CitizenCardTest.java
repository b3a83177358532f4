/*
 * Drives the app against a local SignatureService and a CitizenCard paired through
 * BluetoothReaderHost, checking signing and authenticating started from a link, PIN errors, the
 * choice of handler by ATR, reading card data and validation by the service. setUp builds the
 * service with two documents and the base URL from its port before each test, and tearDown stops
 * it so each test gets a new one. Most tests open a link, pick a certificate with choose and wait
 * for the activity that returns to the caller, then check its data or the service's last session.
 */
package card.dnie;

import static talvivan.mobile.AppHost.waitFor;
import static com.talvivan.app.views.P12OperationsTest.alert;
import static com.talvivan.app.views.P12OperationsTest.choose;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.talvivan.app.views.P12OperationsTest;
import com.talvivan.lib.api.v3.TalvivanApi;
import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.smartcard.SmartcardUtil;
import com.talvivan.lib.util.exceptions.NetworkException;
import com.talvivan.lib.util.exceptions.PinAttemptsException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.CitizenCard;
import standin.SignatureService;
import standin.SmartCard;
import talvivan.mobile.BluetoothReaderHost;
import talvivan.mobile.R;

/** The Portuguese citizen card in the Bluetooth reader: signing and authenticating from a link, its PINs, its files. */
@RunWith(RobolectricTestRunner.class)
public class CitizenCardTest {

    SignatureService service;
    /**
     * Service root on the loopback port, used in every link and validation call.
     */
    String base;
    CitizenCard card;
    Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        service = P12OperationsTest.serviceWithTwoDocuments();
        base = "http://127.0.0.1:" + service.getPort() + "/sv";
        card = new CitizenCard();
        // Pairing here makes this card the reader's card; a test that pairs another card affects
        // only itself, since setUp pairs this one again.
        BluetoothReaderHost.pair(card);
    }

    @After
    public void tearDown() {
        // Stopping the service frees its port before the next test starts a new one.
        service.stop();
    }

    @Test
    public void signsFromTheLinkWithTheSignatureKey() throws Exception {
        Activity activity = open("sign");
        // choose selects the card entry by its label and enters the signature PIN.
        choose(activity, R.id.sign_card, "(Cartao,Assinatura) Maria Silva Santos - 12345678 9 ZZ1", CitizenCard.SIGN_PIN);
        // Signing ends by starting the caller's activity; waitFor waits for that intent.
        Intent back = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        SignatureService.Session session = service.lastSession();
        // The return link names this session's idSign; both documents were verified with the
        // algorithm from the link, and the service received the card's signature certificate.
        assertTrue(back.getDataString(), back.getDataString().contains("idSign=" + session.idSign));
        assertEquals(Arrays.asList("D1", "D2"), Arrays.asList(session.verified.keySet().toArray()));
        assertEquals("SHA256withRSA", session.verified.get("D1"));
        assertArrayEquals(card.getSignCertificate().getEncoded(), session.certificate.getEncoded());
    }

    @Test
    public void signsWithTheHashTheLinkAsks() {
        // A link without the parameter asks for SHA-1.
        Activity activity = P12OperationsTest.open("sign", base, "&returnScheme=caller");
        choose(activity, R.id.sign_card, "(Cartao,Assinatura) Maria Silva Santos - 12345678 9 ZZ1", CitizenCard.SIGN_PIN);
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("SHA1withRSA", service.lastSession().verified.get("D1"));
    }

    @Test
    public void signsWithTheKeyOfTheChosenCertificate() throws Exception {
        CertificateEntity auth = TalvivanApi.loadCertificatesSmartcard(context).get(0);
        byte[] data = "first".getBytes();
        // The first loaded certificate is the authentication one: its signature verifies against
        // the card's authentication certificate.
        assertTrue(verifies("SHA256withRSA", auth.getHandler().sign(context, auth, CitizenCard.AUTH_PIN, data, "SHA256withRSA"), data));
        // A name the handler does not know falls back to SHA-1, the hash with it.
        assertTrue(verifies("SHA1withRSA", auth.getHandler().sign(context, auth, CitizenCard.AUTH_PIN, data, "other"), data));
    }

    @Test
    public void authenticatesFromTheLinkWithTheAuthenticationCertificate() throws Exception {
        Activity activity = open("auth");
        choose(activity, R.id.auth_card, "(Cartao,Autenticação) Maria Silva Santos - 12345678 9 ZZ1", CitizenCard.AUTH_PIN);
        Intent back = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        String data = back.getDataString();
        // The return link carries the fields read from the card; the user id is the civil number
        // 12345678 with a BI prefix.
        assertTrue(data, data.contains("op=auth") && data.contains("name=Maria")
                && data.contains("surname=Silva Santos") && data.contains("numberUserId=BI12345678"));
        assertArrayEquals(card.getAuthCertificate().getEncoded(), service.lastSession().certificate.getEncoded());
    }

    @Test
    public void aWrongPinShowsTheTriesLeft() {
        Activity activity = open("sign");
        choose(activity, R.id.sign_card, "(Cartao,Assinatura) Maria Silva Santos - 12345678 9 ZZ1", "9999");
        // The alert shows the wrong-PIN text followed by the tries left, 2 here, and no document
        // was verified.
        assertEquals(activity.getString(R.string.errorSmartcardWrongPin) + 2, alert(activity));
        assertTrue(service.lastSession().verified.isEmpty());
    }

    @Test
    public void theAnswerToResetPicksTheHandler() {
        // The card paired in setUp answers with the ATR that selects CcHandler.
        assertTrue(SmartcardUtil.loadCertificateHandler(context, false) instanceof CcHandler);
        // The bytes that the mask leaves out (the card's build) may be anything.
        byte[] build = CitizenCard.ATR.clone();
        build[3] = 0x11;
        build[12] = 0x22;
        build[13] = 0x33;
        BluetoothReaderHost.pair(withAtr(build, card));
        assertTrue(SmartcardUtil.loadCertificateHandler(context, false) instanceof CcHandler);
        // Byte 14 lies inside the mask, so changing it leaves no matching handler.
        byte[] other = build.clone();
        other[14] = 0x00;
        BluetoothReaderHost.pair(withAtr(other, card));
        assertNull(SmartcardUtil.loadCertificateHandler(context, false));
        // A payment card's answer is no ID card's: it offers no certificates and no card data.
        BluetoothReaderHost.pair(new SmartCard() {
            public byte[] reset() {
                return hexBytes("3B6800000073C84000009000");
            }

            public byte[] transmit(byte[] apdu) {
                // Every command gets the same error status, so nothing can be read from this card.
                return new byte[] { 0x6A, (byte) 0x82 };
            }
        });
        assertTrue(TalvivanApi.loadCertificatesSmartcard(context).isEmpty());
        assertTrue(TalvivanApi.getSmartcardBasicInfo(context).isEmpty());
    }

    @Test
    public void readsTheIdFileAndTheAddressAfterItsPin() throws Exception {
        // The paired Bluetooth reader counts as one reader.
        assertEquals(1, TalvivanApi.smartcardReadersConnected());
        Map<String, String> basic = TalvivanApi.getSmartcardBasicInfo(context);
        assertEquals("Maria", basic.get("name"));
        // The basic info holds no address: the address file needs its PIN.
        assertNull(basic.get("streetName"));
        try {
            // A wrong address PIN throws PinAttemptsException with 2 tries left and returns no
            // data.
            TalvivanApi.getSmartcardCompleteInfo(context, "9999");
            fail();
        } catch (PinAttemptsException e) {
            assertEquals(2, e.getRemainingAttempts());
        }
        Map<String, String> info = TalvivanApi.getSmartcardCompleteInfo(context, CitizenCard.ADDRESS_PIN);
        assertEquals("12345678 9 ZZ1", info.get("identity"));
        assertEquals("Silva Santos", info.get("surname"));
        assertEquals("12345678", info.get("civilianIdNumber"));
        assertEquals("123456789", info.get("taxNo"));
        assertEquals("SILVA<SANTOS<<MARIA<<<<<<<<<<<", info.get("mrz3"));
        assertEquals("cartaoCidadao", info.get("cardType"));
        assertEquals("Morais Soares", info.get("streetName"));
        assertEquals("Esq", info.get("side"));
        assertEquals("1900", info.get("zip4"));
        assertEquals("341", info.get("zip3"));
        byte[] key = Base64.decode(info.get("publicKey"), Base64.DEFAULT);
        // publicKey is 131 bytes; the first 128 are the authentication key's modulus read as an
        // unsigned big-endian number, and the last 3 are not checked.
        assertEquals(131, key.length);
        java.security.interfaces.RSAPublicKey auth = (java.security.interfaces.RSAPublicKey) card.getAuthCertificate().getPublicKey();
        assertEquals(auth.getModulus(), new java.math.BigInteger(1, Arrays.copyOf(key, 128)));
        // publicKeyCA is the certificate whose subject is the issuer of the authentication
        // certificate.
        assertArrayEquals(card.getAuthCertificate().getIssuerX500Principal().getEncoded(),
                certificate(info.get("publicKeyCA")).getSubjectX500Principal().getEncoded());
    }

    @Test
    public void aDeviceWithoutBluetoothHasNoReader() {
        // Without Bluetooth support no reader is counted, although a card is paired.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertEquals(0, TalvivanApi.smartcardReadersConnected());
    }

    @Test
    public void theServiceValidatesTheCard() throws Exception {
        // A valid key and password give back the fields the service read from the card; a wrong
        // password makes the service answer with its ERR_PARAMS code.
        Map<String, String> fields = TalvivanApi.validateSmartcard(context, base, "key", "pass");
        assertEquals("Maria", fields.get("name"));
        assertEquals("12345678 9 ZZ1", fields.get("identity"));
        try {
            TalvivanApi.validateSmartcard(context, base, "key", "wrong");
            fail();
        } catch (NetworkException e) {
            assertEquals(SignatureService.ERR_PARAMS, e.getCode());
        }
    }

    @Test
    public void readsACertificateWithoutItsPin() throws Exception {
        List<CertificateEntity> certificates = TalvivanApi.loadCertificatesSmartcard(context);
        // Index 1 is the signature certificate; its data is read with a null PIN.
        CertificateEntity sign = TalvivanApi.readCertificateData(context, certificates.get(1), null);
        assertEquals("Maria Silva Santos", sign.getCertificateFullName());
        assertArrayEquals(card.getSignCertificate().getEncoded(), certificate(sign.getPemCertificate()).getEncoded());
    }

    private static java.security.cert.X509Certificate certificate(String text) throws Exception {
        // Removes PEM header and footer lines, so both a full PEM and a bare Base64 body decode to
        // DER.
        byte[] der = Base64.decode(text.replaceAll("-----[A-Z ]+-----", ""), Base64.DEFAULT);
        return (java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(der));
    }

    /**
     * Checks a signature with the authentication certificate's public key, whatever key made it.
     */
    private boolean verifies(String algorithm, byte[] signature, byte[] data) throws Exception {
        java.security.Signature verifier = java.security.Signature.getInstance(algorithm);
        verifier.initVerify(card.getAuthCertificate());
        verifier.update(data);
        return verifier.verify(signature);
    }

    /** The card, answering to reset with another ATR. */
    private static SmartCard withAtr(byte[] atr, SmartCard card) {
        // Reset still reaches the wrapped card so its state restarts, but the answer is the given
        // ATR, cloned so a caller cannot change it.
        return new SmartCard() {
            public byte[] reset() {
                card.reset();
                return atr.clone();
            }

            public byte[] transmit(byte[] apdu) {
                return card.transmit(apdu);
            }
        };
    }

    private static byte[] hexBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        // Reads two hex digits per byte; an odd last digit is ignored.
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return out;
    }

    /** Opens the link. It asks for SHA-256 (a link without the parameter asks for SHA-1). */
    private Activity open(String op) {
        // Every link opened here asks for SHA256withRSA and returns through the caller scheme.
        return P12OperationsTest.open(op, base, "&returnScheme=caller&signatureAlgorithm=SHA256withRSA");
    }
}
