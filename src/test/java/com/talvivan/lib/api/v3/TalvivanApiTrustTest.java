/*
 * Tests how TalvivanApi's static TLS state changes what the app trusts. One test loads the client
 * keystore from a raw resource twice and expects only the first load to report true. The other
 * starts an HTTPS SignatureService with its own certificate, checks that RemoteSignatureClient
 * cannot reach it at first, then installs a trust manager built from that certificate and expects
 * a session.
 */
package com.talvivan.lib.api.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvivan.lib.util.exceptions.NetworkException;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.remote.RemoteSignatureClient;
import standin.SignatureService;
import talvivan.mobile.R;

/** The trust the app gives the service: the shipped client keystore, and a trust manager for https URLs. */
@RunWith(RobolectricTestRunner.class)
public class TalvivanApiTrustTest {

    @After
    public void tearDown() {
        // Puts null back after each test, the same value the keystore test sets before its first
        // load, so one test's trust manager does not start the next.
        TalvivanApi.setTrustManagerSSL(null);
    }

    @Test
    public void theShippedClientKeystoreLoadsOnce() {
        TalvivanApi.setTrustManagerSSL(null);
        // The same resource and password read twice: true the first time, false the second.
        assertTrue(TalvivanApi.loadKeyStoreSSL(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.talvivan_client), "<KEYSTORE_PASSWORD>"));
        assertTrue(!TalvivanApi.loadKeyStoreSSL(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.talvivan_client), "<KEYSTORE_PASSWORD>"));
    }

    @Test
    public void anHttpsServiceIsReachedWithTheTrustManagerSet() throws Exception {
        SignatureService service = new SignatureService(0, "key", "pass").startHttps();
        service.addDocument("D1", "a.txt", new byte[]{1});
        // The port is read back from the running service and put into an https URL.
        String url = "https://127.0.0.1:" + service.getPort() + "/sv";
        try {
            // Before any trust manager is set, beginSign must fail with a NetworkException whose
            // cause is an SSLException.
            RemoteSignatureClient.getInstance().beginSign(url, "key", "pass", "D1", null);
            fail("an unknown server was trusted");
        } catch (Exception e) {
            assertTrue(e.toString(), e instanceof NetworkException && e.getCause() instanceof SSLException);
        }
        // An in-memory PKCS12 store is created empty by loading null, then gets the service's
        // certificate as its only entry.
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("service", service.tlsCertificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trusted);
        // The first manager the default factory returns is cast to X509TrustManager and handed to
        // TalvivanApi.
        TalvivanApi.setTrustManagerSSL((X509TrustManager) tmf.getTrustManagers()[0]);
        Map answer = RemoteSignatureClient.getInstance().beginSign(url, "key", "pass", "D1", null);
        // Success is shown by the returned sessionID matching the session the service recorded.
        assertEquals(service.lastSession().id, answer.get("sessionID"));
        service.stop();
    }
}
