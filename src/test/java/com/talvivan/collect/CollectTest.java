/*
 * Checks what the app sends to the collect service: the session record and the APP_START events of
 * the home screen, the metadata of a sign run from a link, and the resending of an event that
 * could not be sent. A local CollectService is bound to the port and path of COLLECT_SERVER with
 * the app's auth strings. received filters its records down to the session id of this process's
 * CollectClient, and await idles the app and polls until a condition holds.
 */
package com.talvivan.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.talvivan.app.TalvivanAppToAppActivity;
import com.talvivan.app.utils.Analytics;
import com.talvivan.app.views.P12OperationsTest;
import com.talvivan.collect.client.CollectClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import standin.CollectService;
import standin.SignatureService;
import talvivan.mobile.AppHost;
import talvivan.mobile.R;

/** Sessions and events from the app's screens to the collect service (the COLLECT_SERVER string). */
@RunWith(RobolectricTestRunner.class)
public class CollectTest {

    /**
     * The temporary folder holds the unsent events file in unsentEventIsKeptAndSentAgain.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private CollectService collect;

    @Before
    public void setUp() throws Exception {
        // Analytics keeps its session for the whole process: each test starts from none.
        Field instance = Analytics.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() {
        if (collect != null) collect.stop();
    }

    /** The service on the port of COLLECT_SERVER, or on the given one. */
    private void startCollectService(int port) throws Exception {
        Uri server = Uri.parse(context.getString(R.string.COLLECT_SERVER));
        // The loop repeats until collect is set; each BindException waits 200 ms, and the failure
        // with i == 100 is rethrown, about 20 seconds in all.
        for (int i = 0; collect == null; i++) {
            try {
                // A port above zero replaces the one in COLLECT_SERVER, while the path and
                // credentials always come from the app's strings, so the app's own requests reach
                // it.
                collect = new CollectService(port > 0 ? port : server.getPort(), context.getString(R.string.COLLECT_AUTH_USER),
                        context.getString(R.string.COLLECT_AUTH_PASS), server.getPath()).start();
            } catch (java.net.BindException e) { // another test process holds it
                if (i == 100) throw e;
                Thread.sleep(200);
            }
        }
    }

    /** What this process sent: every session and event of the client carries its one session id. */
    private List<CollectService.Record> received(String kind) throws Exception {
        // The session id is read from the client's private field, so records from other processes
        // sharing the port are left out.
        Field id = CollectClient.class.getDeclaredField("defaultSessionId");
        id.setAccessible(true);
        Object ours = id.get(CollectClient.getInstance());
        List<CollectService.Record> records = new ArrayList<>();
        for (CollectService.Record record : collect.received())
            if (ours.equals(record.field("sessionId")) && (kind == null || kind.equals(record.kind))) records.add(record);
        return records;
    }

    private interface Condition { boolean holds() throws Exception; }

    private static void await(Condition condition) throws Exception {
        // Up to 200 rounds of idle plus 100 ms, about 20 seconds in all; the final assert fails if
        // the condition still does not hold.
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            AppHost.idle();
            Thread.sleep(100);
        }
        assertTrue(condition.holds());
    }

    @Test
    public void homeScreenSendsItsSessionBeforeItsFirstEvent() throws Exception {
        startCollectService(0);
        AppHost.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        // Waiting for two events lets the ordering check below cover more than one event.
        await(() -> received("event").size() >= 2);

        // The first record must be the session, and each event must name a session that was sent
        // before it.
        assertEquals("session", received(null).get(0).kind);
        Set<String> sessionsSoFar = new HashSet<>();
        for (CollectService.Record record : received(null)) {
            if (record.kind.equals("session")) {
                assertEquals("MOBILE", record.field("clientType"));
                assertEquals(context.getPackageName(), record.metadata("bundle-identifier"));
                sessionsSoFar.add(record.field("sessionId"));
            } else {
                assertEquals("APP_START", record.field("eventType"));
                assertTrue(sessionsSoFar.contains(record.field("sessionId")));
            }
        }
    }

    @Test
    public void aSignRunFromTheLinkLeavesItsSessionAndEvents() throws Exception {
        startCollectService(0);
        SignatureService service = new SignatureService(0, "key", "pass").start();
        try {
            service.addDocument("D1", "README.md", "text".getBytes(StandardCharsets.UTF_8));
            File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            downloads.mkdirs();
            P12OperationsTest.writeP12(new File(downloads, "person.p12"), "secret");
            String url = "http://127.0.0.1:" + service.getPort() + "/sv";
            Activity activity = AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("talvivan://?op=sign&urlTalvivan=" + url
                    + "&idDocuments=D1&apiKey=key&apiPass=pass&returnScheme=caller")).setClass(context, TalvivanAppToAppActivity.class));
            P12OperationsTest.choose(activity, R.id.sign_p12, "person", "secret");
            await(() -> received("event").stream().anyMatch(e -> "SUCCESS_SIGNATURE".equals(e.field("eventType"))));

            assertEquals("session", received(null).get(0).kind);
            CollectService.Record opened = received("event").get(0);
            assertEquals("APP_START", opened.field("eventType"));
            assertEquals("sign", opened.metadata("scheme_operation"));
            assertEquals(url, opened.metadata("scheme_url"));
            assertEquals("D1", opened.metadata("scheme_id_documents"));
            assertEquals("key", opened.metadata("scheme_apikey"));
            // The api password is sent under a sha256 key and must not appear there as plain text.
            assertFalse("pass".equals(opened.metadata("scheme_apipass_sha256")));
            CollectService.Record requested = received("event").get(1);
            assertEquals("REQUEST_SIGNATURE", requested.field("eventType"));
            // The file button's choice is reported as cert_file, and only the single document D1
            // is verified.
            assertEquals("cert_file", requested.metadata("param_cert_selection"));
            assertEquals(1, service.lastSession().verified.size());
        } finally {
            service.stop();
        }
    }

    @Test
    public void unsentEventIsKeptAndSentAgain() throws Exception {
        CollectClient client = CollectClient.getInstance();
        Analytics.getInstance(context); // gives the client the app's user
        int port;
        // The port is found free and then released, so the client's sends fail until
        // startCollectService binds it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        client.setUrl("http://127.0.0.1:" + port + "/collect/");
        // Unsent events are written to events.json in this folder.
        client.setUnsentFolder(folder.getRoot().getPath());
        File unsent = new File(folder.getRoot(), "events.json");

        client.sendEventAsync("talvivan mobile", "SETTINGS_OPEN"); // the service is not listening
        await(() -> unsent.isFile() && read(unsent).contains("SETTINGS_OPEN"));
        client.processUnsentEvents(); // still not listening: the event stays, once
        // Splitting with limit -1 keeps trailing parts, so the part count minus one is the number
        // of times the text occurs; exactly one means the retry did not add a copy.
        assertEquals(1, read(unsent).split("SETTINGS_OPEN", -1).length - 1);
        // dumpInfo must not contain the collect auth password.
        assertFalse(client.dumpInfo().contains(context.getString(R.string.COLLECT_AUTH_PASS)));

        startCollectService(port);
        // Now that the service is listening, the stored event is sent and the file is removed.
        client.processUnsentEvents();
        assertEquals("SETTINGS_OPEN", received("event").get(0).field("eventType"));
        assertFalse(unsent.exists());
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // A missing or unreadable file reads as empty text, so await keeps polling instead of
            // failing.
            return "";
        }
    }
}
