/*
 * Runs the sign and auth links end to end with a P12 file in Downloads against a local
 * SignatureService holding D1 and D2, and also covers the document viewer and the failure alerts.
 * Each test opens the link with open and drives the certificate dialog with choose. It then either
 * waits for the intent back to the caller scheme or reads the alert text. KeyChainOperationsTest
 * and CollectTest also use the public static helpers, so they rely on the link shape, the document
 * ids, the title person and the password secret.
 */
package com.talvivan.app.views;

import static talvivan.mobile.AppHost.fragment;
import static talvivan.mobile.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.talvivan.app.TalvivanAppToAppActivity;
import com.talvivan.app.utils.AppPreferences;
import com.talvivan.app.views.dialogs.AcceptDialogFragment;
import com.talvivan.app.views.dialogs.CertificateDialogFragment;
import com.talvivan.app.views.dialogs.DocumentsDialogFragment;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.spongycastle.x509.X509V3CertificateGenerator;
import org.spongycastle.asn1.x509.X509Name;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;

import standin.SignatureService;
import talvivan.mobile.AppHost;
import talvivan.mobile.R;

/** Signing and authenticating with a P12 file, and viewing the documents, from a link against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class P12OperationsTest {

    SignatureService service;
    String base;

    @Before
    public void setUp() throws Exception {
        service = serviceWithTwoDocuments();
        base = "http://127.0.0.1:" + service.getPort() + "/sv";
        // Saving null clears any folder an earlier test stored, so the certificate dialog reads
        // the folder that the next lines fill with person.p12.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).saveCertFolder(null); // the default folder
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The Downloads folder may not exist yet in the test file system, and writing the file
        // into it would fail without mkdirs.
        folder.mkdirs();
        writeP12(new File(folder, "person.p12"), "secret");
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void signsTwoDocumentsAndReturnsToTheScheme() {
        Activity activity = open("sign", base, "&returnScheme=caller");
        choose(activity, R.id.sign_p12, "person", "secret");
        Intent back = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        SignatureService.Session session = service.lastSession();
        // documentIds is the list the app asked for, in link order; the next line checks that each
        // one was also verified, in that same order.
        assertEquals(Arrays.asList("D1", "D2"), session.documentIds);
        assertEquals(session.documentIds, Arrays.asList(session.verified.keySet().toArray()));
        assertTrue(back.getDataString().startsWith("caller://?"));
        assertTrue(back.getDataString().contains("idSign=" + session.idSign));
        assertTrue(back.getDataString().contains("op=sign"));
    }

    @Test
    public void authenticatesAndReturnsTheCertificateNames() {
        Activity activity = open("auth", base, "&returnScheme=caller");
        // op=auth leads the link to CertAuthActivity instead of the sign screen.
        assertTrue(activity instanceof CertAuthActivity);
        choose(activity, R.id.auth_p12, "person", "secret");
        Intent back = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        String data = back.getDataString();
        assertTrue(data, data.startsWith("caller://?") && data.contains("op=auth"));
        assertTrue(data, data.contains("name=Ana") && data.contains("surname=Lopez Ruiz")
                && data.contains("numberUserId=12345678Z") && data.contains("email=ana@example.org"));
        // The service keeps the certificate the app presented during auth.
        assertNotNull(service.lastSession().certificate);
    }

    @Test
    public void aWrongPasswordShowsTheCertificatePasswordMessage() {
        Activity activity = open("sign", base, "&returnScheme=caller");
        // The wrong password cannot open the P12, so the alert must show errorCertificatePassword.
        choose(activity, R.id.sign_p12, "person", "wrong");
        assertEquals(activity.getString(R.string.errorCertificatePassword), alert(activity));
        // A session exists but no document in it was verified.
        assertTrue(service.lastSession().verified.isEmpty());
    }

    @Test
    public void aServiceErrorCodeShowsItsMessage() {
        Activity activity = open("sign", base, "&returnScheme=caller");
        // failNext makes the next request answer with code 107, which must come back as the
        // certificateRevoked text; it is set after open and before choose so it hits the signing
        // request.
        service.failNext(107);
        choose(activity, R.id.sign_p12, "person", "secret");
        assertEquals(activity.getString(R.string.certificateRevoked), alert(activity));
    }

    @Test
    public void anUnreachableServiceShowsTheConnectionFailure() throws Exception {
        // Nothing listens on that port, so the request fails, and only the word connect is
        // checked, in lower case.
        Activity activity = open("sign", unreachableService(), "&returnScheme=caller");
        choose(activity, R.id.sign_p12, "person", "secret");
        assertTrue(alert(activity).toLowerCase().contains("connect"));
    }

    @Test
    public void viewsTheDocumentsThroughTheProvider() throws Exception {
        // An empty extra leaves out returnScheme, which viewing does not need.
        Activity activity = open("sign", base, "");
        activity.findViewById(R.id.view_document).performClick();
        DocumentsDialogFragment dialog = waitFor(() -> fragment(activity, DocumentsDialogFragment.class));
        ListView list = dialog.getView().findViewById(R.id.documents_list);
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 is the second document, D2 with file b.txt.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // idle lets the item click finish before the started activity is read.
        AppHost.idle();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        Uri uri = view.getData();
        // The URI is built from the provider authority, the document id and the file name.
        assertEquals("content://talvivan.mobile.provider/D2/b.txt", uri.toString());
        // The download is kept under filesDir as viaDocs/<id>/<name>. Reading the content URI must
        // give back the bytes the service holds for D2.
        assertTrue(new File(activity.getFilesDir(), "viaDocs/D2/b.txt").isFile());
        assertArrayEquals("second".getBytes(StandardCharsets.UTF_8),
                IOUtils.toByteArray(activity.getContentResolver().openInputStream(uri)));
    }

    @Test
    public void documentsThatFailedToDownloadAreFetchedOnTheNextView() throws Exception {
        Activity offline = open("sign", unreachableService(), "");
        offline.findViewById(R.id.view_document).performClick();
        // With the service unreachable, the viewer shows only the unable_download toast.
        assertEquals(offline.getString(R.string.unable_download), waitFor(ShadowToast::getTextOfLatestToast));
        // A second screen against the running service must list both documents, so the earlier
        // failed download does not hide them.
        Activity activity = open("sign", base, "");
        activity.findViewById(R.id.view_document).performClick();
        DocumentsDialogFragment dialog = waitFor(() -> fragment(activity, DocumentsDialogFragment.class));
        assertEquals(2, ((ListView) dialog.getView().findViewById(R.id.documents_list)).getAdapter().getCount());
    }

    /** A service address on a port that nothing listens on. */
    private static String unreachableService() throws Exception {
        // Port 0 lets the system pick a free port. The socket closes on return, so nothing is
        // listening on the port that comes back.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/sv";
        }
    }

    /** The stand-in service holding the documents D1 and D2. */
    public static SignatureService serviceWithTwoDocuments() throws Exception {
        // Port 0 lets the service pick a free port; key and pass must match apiKey and apiPass in
        // the link that open builds.
        SignatureService service = new SignatureService(0, "key", "pass").start();
        service.addDocument("D1", "a.txt", "first".getBytes(StandardCharsets.UTF_8));
        service.addDocument("D2", "b.txt", "second".getBytes(StandardCharsets.UTF_8));
        return service;
    }

    /** Opens the link for D1 and D2 as a web page does and returns the screen it leads to. */
    public static Activity open(String op, String url, String extra) {
        Uri link = Uri.parse("talvivan://?op=" + op + "&urlTalvivan=" + url + "&idDocuments=D1;D2&apiKey=key&apiPass=pass" + extra);
        // setClass sends the link straight to TalvivanAppToAppActivity. The screen returned can be
        // a different activity, as the auth test's CertAuthActivity check shows.
        return AppHost.start(new Intent(Intent.ACTION_VIEW, link).setClass(RuntimeEnvironment.getApplication(), TalvivanAppToAppActivity.class));
    }

    /** Presses the button (P12 file or card), picks the certificate of that title, types the password or PIN and accepts. */
    public static void choose(Activity activity, int button, String title, String password) {
        activity.findViewById(button).performClick();
        CertificateDialogFragment dialog = waitFor(() -> fragment(activity, CertificateDialogFragment.class));
        View view = dialog.getView();
        RadioGroup group = view.findViewById(R.id.groupCertificate);
        // The radio buttons can appear after the dialog does, so the search repeats until a child
        // whose text equals the title shows up; every child is cast to TextView.
        View item = waitFor(() -> {
            for (int i = 0; i < group.getChildCount(); i++)
                if (title.equals(((TextView) group.getChildAt(i)).getText().toString())) return group.getChildAt(i);
            return null;
        });
        item.performClick();
        // The first continue accepts the chosen certificate and the password is typed only after
        // it; the second continue submits the password.
        view.findViewById(R.id.dialog_continue).performClick();
        ((EditText) view.findViewById(R.id.pinText)).setText(password);
        view.findViewById(R.id.dialog_continue).performClick();
        // idle runs pending work so the caller can look at the result.
        AppHost.idle();
    }

    /** The message of the alert that the screen shows once the background work has failed. */
    public static String alert(Activity activity) {
        // Waits until an AcceptDialogFragment is attached to the screen and reads its content
        // text.
        AcceptDialogFragment dialog = waitFor(() -> fragment(activity, AcceptDialogFragment.class));
        return ((TextView) dialog.getView().findViewById(R.id.dialog_content)).getText().toString();
    }

    /** A P12 file holding a key and its self-signed certificate for a natural person. */
    public static void writeP12(File file, String password) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair keys = kpg.generateKeyPair();
        // These subject fields are what the auth test expects back: name Ana, surname Lopez Ruiz,
        // numberUserId 12345678Z and the email.
        X509Name subject = new X509Name("CN=Ana Lopez Ruiz,GIVENNAME=Ana,SURNAME=Lopez Ruiz,SERIALNUMBER=12345678Z,EMAILADDRESS=ana@example.org");
        X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
        gen.setSerialNumber(BigInteger.ONE);
        // Issuer and subject are the same name, which makes the certificate self-signed.
        gen.setIssuerDN(subject);
        gen.setSubjectDN(subject);
        // Valid from one day (86400000 ms) ago to one day ahead, so the certificate is valid
        // whenever the test runs.
        gen.setNotBefore(new Date(System.currentTimeMillis() - 86400000L));
        gen.setNotAfter(new Date(System.currentTimeMillis() + 86400000L));
        gen.setPublicKey(keys.getPublic());
        gen.setSignatureAlgorithm("SHA256withRSA");
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null gives an empty key store to add the entry to.
        store.load(null, null);
        // The alias is person, the same text the tests pass as the certificate title; the key
        // entry and the file share one password.
        store.setKeyEntry("person", keys.getPrivate(), password.toCharArray(), new Certificate[]{gen.generate(keys.getPrivate())});
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
    }
}
