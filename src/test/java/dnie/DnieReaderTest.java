/*
 * Drives the app end to end with a DnieCard paired to the Bluetooth reader host, and calls
 * TalvivanApi's card methods directly. setUp starts a SignatureService holding document D1 and
 * pairs the card. open sends a talvivan link to TalvivanAppToAppActivity; choose picks a
 * certificate and types a PIN. Results come from the next started activity, the return to the
 * caller, and from the session the service recorded. The last tests pair a wrapping card that
 * fails READ BINARY on demand, and open DnieManager2 directly.
 */
package dnie;

import static talvivan.mobile.AppHost.waitFor;
import static com.talvivan.app.views.P12OperationsTest.alert;
import static com.talvivan.app.views.P12OperationsTest.choose;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talvivan.app.TalvivanAppToAppActivity;
import com.talvivan.lib.api.v3.TalvivanApi;
import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.util.exceptions.SmartcardException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import bluetooth.BluetoothCardChannel;
import exceptions.CardException;
import standin.DnieCard;
import standin.SignatureService;
import standin.SmartCard;
import talvivan.mobile.AppHost;
import talvivan.mobile.BluetoothReaderHost;
import talvivan.mobile.R;

/** Signing and authenticating with a DNIe in the Bluetooth reader, from a link against the stand-in service; the card API. */
@RunWith(RobolectricTestRunner.class)
public class DnieReaderTest {

    /**
     * A new service for each test, stopped in tearDown.
     */
    SignatureService service;

    @Before
    public void setUp() throws Exception {
        service = new SignatureService(0, "key", "pass").start();
        service.addDocument("D1", "a.txt", "first".getBytes(StandardCharsets.UTF_8));
        // Pairs a fresh card for each test, so PIN tries start over.
        BluetoothReaderHost.pair(new DnieCard());
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void signsWithTheSigningCertificate() {
        Activity activity = open("sign");
        choose(activity, R.id.sign_card, "ANA LOPEZ RUIZ (FIRMA) (DNIe)", DnieCard.PIN);
        // The activity started after signing is the return to the caller, carrying op=sign.
        Intent back = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(back.getDataString(), back.getDataString().contains("op=sign"));
        SignatureService.Session session = service.lastSession();
        assertTrue(session.verified.containsKey("D1"));
        // The signing certificate must have been used, not the authentication one.
        assertTrue(session.certificate.getSubjectX500Principal().getName().contains("(FIRMA)"));
    }

    @Test
    public void authenticatesWithTheAuthenticationCertificate() {
        Activity activity = open("auth");
        choose(activity, R.id.auth_card, "ANA LOPEZ RUIZ (AUTENTICACION) (DNIe)", DnieCard.PIN);
        String data = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).getDataString();
        // The return link carries the holder's name and ID number read from the authentication
        // certificate.
        assertTrue(data, data.contains("op=auth") && data.contains("name=ANA") && data.contains("numberUserId=12345678Z"));
    }

    @Test
    public void aWrongPinShowsTheTriesLeft() {
        Activity activity = open("sign");
        // "00000000" is a wrong PIN; the alert is the wrong-PIN text followed by the tries left,
        // 2.
        choose(activity, R.id.sign_card, "ANA LOPEZ RUIZ (FIRMA) (DNIe)", "00000000");
        assertEquals(activity.getString(R.string.errorSmartcardWrongPin) + 2, alert(activity));
        // A failed PIN must leave no verified document.
        assertTrue(service.lastSession() == null || service.lastSession().verified.isEmpty());
    }

    @Test
    public void theApiReadsTheCardInfoAndACertificateWithoutPin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Basic info is read without a PIN.
        Map<String, String> info = TalvivanApi.getSmartcardBasicInfo(context);
        assertEquals("12345678Z", info.get("identity"));
        assertEquals("dnie", info.get("cardType"));
        // The card's identity: its component certificate, once its internal authentication is checked.
        String identity = TalvivanApi.getSmartcardCompleteInfo(context, null).get("publicKeyCA");
        // Checked only by the Base64 prefix the certificate text starts with.
        assertTrue(identity, identity.startsWith("MII"));
        // Entry 1 of the card's list is the signing certificate, read with a null PIN.
        CertificateEntity signing = TalvivanApi.loadCertificatesSmartcard(context).get(1);
        TalvivanApi.readCertificateData(context, signing, null);
        assertEquals("12345678Z", signing.getCertificateNationalId());
        assertEquals("ANA LOPEZ RUIZ (FIRMA)", signing.getCertificateFullName());
    }

    @Test
    public void aCardErrorWhileReadingACertificateIsReported() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        DnieCard dnie = new DnieCard();
        // Held in an array so the anonymous card below sees the change made after the list is
        // loaded.
        boolean[] failing = { false };
        BluetoothReaderHost.pair(new SmartCard() {
            public byte[] reset() {
                return dnie.reset();
            }

            public byte[] transmit(byte[] apdu) {
                // READ BINARY answers 6581, a memory error.
                return failing[0] && apdu[1] == (byte) 0xB0 ? new byte[] { 0x65, (byte) 0x81 } : dnie.transmit(apdu);
            }
        });
        // The list is loaded before failing is set, so only the later certificate read hits the
        // error.
        CertificateEntity signing = TalvivanApi.loadCertificatesSmartcard(context).get(1);
        failing[0] = true;
        try {
            TalvivanApi.readCertificateData(context, signing, null);
            fail();
        } catch (SmartcardException e) {
            // The card error reaches the caller as a SmartcardException wrapping a CardException.
            assertTrue(e.getCause() instanceof CardException);
        }
    }

    @Test
    public void connectsWithThePinBeforeTheCardInfoIsReadWithTheCacheOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Connects straight through the Bluetooth channel with the card's PIN; true means it
        // succeeded.
        assertTrue(new DnieManager2(new BluetoothCardChannel(context), context, true).connectWithPin(DnieCard.PIN, null, false));
    }

    private Activity open(String op) {
        // The link names the operation, the service URL on its port, document D1, the API
        // credentials and the caller's return scheme.
        Uri link = Uri.parse("talvivan://?op=" + op + "&urlTalvivan=http://127.0.0.1:" + service.getPort()
                + "/sv&idDocuments=D1&apiKey=key&apiPass=pass&returnScheme=caller");
        return AppHost.start(new Intent(Intent.ACTION_VIEW, link).setClass(RuntimeEnvironment.getApplication(), TalvivanAppToAppActivity.class));
    }
}
