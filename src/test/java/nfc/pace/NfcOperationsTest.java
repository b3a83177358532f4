/*
 * Drives signing and authentication with a DNIe over NFC: the Config swaps IsoDep for CardIsoDep,
 * so every APDU reaches a PaceCard wrapping a DnieCard under CAN. setUp starts a two-document
 * service, makes the NFC feature present and builds the card's tag. A test opens the link, taps
 * the NFC button, types the CAN and waits for the certificate dialog, still empty. holdCard then
 * hands the tag in through the foreground dispatch, and choose picks the listed certificate and
 * enters the PIN. Results come from the return intent and the service's last session.
 */
package nfc.pace;

import static talvivan.mobile.AppHost.fragment;
import static talvivan.mobile.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import com.talvivan.app.views.P12OperationsTest;
import com.talvivan.app.views.dialogs.CertificateDialogFragment;
import com.talvivan.app.views.dialogs.NfcCanDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.Arrays;

import standin.DnieCard;
import standin.PaceCard;
import standin.SignatureService;
import talvivan.mobile.AppHost;
import talvivan.mobile.R;

/** Signing and authenticating with a DNIe held to the phone (NFC, PACE with its CAN), from a link against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CardIsoDep.class)
public class NfcOperationsTest {

    /**
     * The CAN the PaceCard is built with; any other value fails PACE.
     */
    static final String CAN = "123456";

    SignatureService service;
    String base;
    Tag tag;

    @Before
    public void setUp() throws Exception {
        service = P12OperationsTest.serviceWithTwoDocuments();
        base = "http://127.0.0.1:" + service.getPort() + "/sv";
        // The hardware flag and the package feature are both set, so the app sees an NFC adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Building the tag resets the card and makes it the card CardIsoDep talks to.
        tag = CardIsoDep.tag(new PaceCard(new DnieCard(), CAN));
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void signsWithTheCardHeldToThePhone() {
        Activity activity = P12OperationsTest.open("sign", base, "&returnScheme=caller");
        activity.findViewById(R.id.sign_nfc).performClick();
        enterCan(activity, CAN);
        // Before the card is held, the dialog is open with no entries and its error showing.
        certificates(activity, 0);
        holdCard(activity);
        choose(activity, DnieCard.PIN);
        Intent back = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        SignatureService.Session session = service.lastSession();
        // Both documents are verified, in order D1 then D2.
        assertEquals(Arrays.asList("D1", "D2"), Arrays.asList(session.verified.keySet().toArray()));
        // The return link carries the idSign the service gave this session.
        assertTrue(back.getDataString(), back.getDataString().contains("idSign=" + session.idSign));
    }

    @Test
    public void authenticatesWithTheCardHeldToThePhone() {
        Activity activity = P12OperationsTest.open("auth", base, "&returnScheme=caller");
        activity.findViewById(R.id.auth_nfc).performClick();
        enterCan(activity, CAN);
        certificates(activity, 0);
        holdCard(activity);
        choose(activity, DnieCard.PIN);
        Intent back = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        String data = back.getDataString();
        // The answer goes to the caller's scheme and carries the ID number from the card.
        assertTrue(data, data.startsWith("caller://?") && data.contains("op=auth") && data.contains("numberUserId=12345678Z"));
        assertNotNull(service.lastSession().certificate);
    }

    @Test
    public void aWrongCanEndsInNoCertificates() {
        Activity activity = P12OperationsTest.open("sign", base, "&returnScheme=caller");
        // Here the card is held before the CAN is typed; with the wrong CAN the list stays empty
        // and nothing is verified.
        holdCard(activity);
        enterCan(activity, "654321");
        certificates(activity, 0);
        assertTrue(service.lastSession() == null || service.lastSession().verified.isEmpty());
    }

    private void enterCan(Activity activity, String can) {
        // Waits for the CAN dialog, types the code and continues, then idles so the screen reacts.
        NfcCanDialogFragment dialog = waitFor(() -> fragment(activity, NfcCanDialogFragment.class));
        ((EditText) dialog.getView().findViewById(R.id.can_text)).setText(can);
        dialog.getView().findViewById(R.id.dialog_continue).performClick();
        AppHost.idle();
    }

    /** The phone discovers the card's tag and hands it to the screen in front through its foreground dispatch. */
    private void holdCard(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        // Copies the intent saved with the adapter's foreground-dispatch PendingIntent, adds the
        // tag as EXTRA_TAG and delivers it to onNewIntent, as a discovered tag arrives.
        Intent discovered = new Intent(shadowOf(shadowOf(adapter).getIntent()).getSavedIntent()).putExtra(NfcAdapter.EXTRA_TAG, tag);
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, discovered);
        AppHost.idle();
    }

    /** Takes the certificate that the card lists, types the PIN and accepts. */
    private void choose(Activity activity, String pin) {
        // Waits until exactly one certificate is listed.
        View view = certificates(activity, 1);
        ((RadioGroup) view.findViewById(R.id.groupCertificate)).getChildAt(0).performClick();
        view.findViewById(R.id.dialog_continue).performClick();
        ((EditText) view.findViewById(R.id.pinText)).setText(pin);
        view.findViewById(R.id.dialog_continue).performClick();
        AppHost.idle();
    }

    /** The certificate dialog once it lists the card's certificates, or says that there are none (n = 0). */
    private static View certificates(Activity activity, int n) {
        // Gives the view only once the list holds n entries, and for n = 0 only once the error is
        // visible; until then it gives null and waitFor keeps polling.
        return waitFor(() -> {
            CertificateDialogFragment f = fragment(activity, CertificateDialogFragment.class);
            View view = f == null ? null : f.getView();
            boolean none = view != null && view.findViewById(R.id.dialog_error).getVisibility() == View.VISIBLE;
            return view != null && ((RadioGroup) view.findViewById(R.id.groupCertificate)).getChildCount() == n && (n > 0 || none) ? view : null;
        });
    }
}
