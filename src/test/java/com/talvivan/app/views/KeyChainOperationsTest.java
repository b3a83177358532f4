/*
 * Drives the sign and auth links through the KeyChain buttons against a local SignatureService
 * that holds D1 and D2, and reuses the P12OperationsTest helpers for the service, the certificate
 * file, the link and the alert. setUp writes a P12 into the cache folder and installs its bytes
 * into KeyChainStore. After that, each test only has to click a KeyChain button and then choose or
 * cancel in the store. Results are read from the intent the app starts toward the caller scheme
 * and from the service's last session.
 */
package com.talvivan.app.views;

import static talvivan.mobile.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.KeyChainStore;
import standin.SignatureService;
import talvivan.mobile.R;

/** Signing and authenticating with a certificate installed in the KeyChain, from a link against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class KeyChainOperationsTest {

    SignatureService service;
    String base;

    @Before
    public void setUp() throws Exception {
        service = P12OperationsTest.serviceWithTwoDocuments();
        // The tests pass base to the link as urlTalvivan; it is the /sv path on the loopback port
        // the service picked.
        base = "http://127.0.0.1:" + service.getPort() + "/sv";
        File p12 = new File(RuntimeEnvironment.getApplication().getCacheDir(), "person.p12");
        P12OperationsTest.writeP12(p12, "secret");
        // The bytes are installed with the same password writeP12 used, so the store can open the
        // entry whose alias is person.
        KeyChainStore.get().install(Files.readAllBytes(p12.toPath()), "secret");
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void signsWithTheChosenCertificate() {
        Activity activity = P12OperationsTest.open("sign", base, "&returnScheme=caller");
        activity.findViewById(R.id.sign_key).performClick();
        // Answers the chooser that the click opened by picking the certificate titled person, so
        // it has to come after the click.
        KeyChainStore.get().choose("person");
        // The next started activity is the return to the caller, and waitFor keeps asking until
        // there is one.
        Intent back = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        SignatureService.Session session = service.lastSession();
        // Both documents must appear in the verified map in link order, D1 then D2.
        assertEquals(Arrays.asList("D1", "D2"), Arrays.asList(session.verified.keySet().toArray()));
        // The data string is also the failure message, so a mismatch prints the whole return URI.
        assertTrue(back.getDataString(), back.getDataString().startsWith("caller://?")
                && back.getDataString().contains("idSign=" + session.idSign));
    }

    @Test
    public void authenticatesWithTheChosenCertificate() {
        Activity activity = P12OperationsTest.open("auth", base, "&returnScheme=caller");
        activity.findViewById(R.id.auth_key).performClick();
        KeyChainStore.get().choose("person");
        Intent back = waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        String data = back.getDataString();
        // The auth return carries names from the certificate subject that writeP12 builds:
        // GIVENNAME Ana and SERIALNUMBER 12345678Z.
        assertTrue(data, data.startsWith("caller://?") && data.contains("op=auth")
                && data.contains("name=Ana") && data.contains("numberUserId=12345678Z"));
    }

    @Test
    public void aCancelledChooserShowsTheKeychainCancelMessage() {
        Activity activity = P12OperationsTest.open("sign", base, "&returnScheme=caller");
        activity.findViewById(R.id.sign_key).performClick();
        // Cancelling instead of choosing must end at the alert with the keychain_cancel text.
        KeyChainStore.get().cancel();
        assertEquals(activity.getString(R.string.keychain_cancel), P12OperationsTest.alert(activity));
        // No session is recorded, so the cancel stops the run before any request reaches the
        // service.
        assertNull(service.lastSession());
    }

}
