package com.talvivan.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talvivan.app.TalvivanAppToAppActivity;
import com.talvivan.app.utils.Analytics;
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
import java.util.function.BooleanSupplier;

import standin.CollectService;
import standin.SignatureService;
import talvivan.mobile.AppHost;
import talvivan.mobile.R;

/** Sessions and events from the app's screens to the collect service (the COLLECT_SERVER string). */
@RunWith(RobolectricTestRunner.class)
public class CollectTest {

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

    private void startCollectService() throws Exception {
        Uri server = Uri.parse(context.getString(R.string.COLLECT_SERVER));
        collect = new CollectService(server.getPort(), context.getString(R.string.COLLECT_AUTH_USER),
                context.getString(R.string.COLLECT_AUTH_PASS), server.getPath()).start();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            AppHost.idle();
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void homeScreenSendsItsSessionBeforeItsFirstEvent() throws Exception {
        startCollectService();
        AppHost.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        await(() -> collect.events().size() >= 2);

        assertEquals("session", collect.received().get(0).kind);
        Set<String> sessionsSoFar = new HashSet<>();
        for (CollectService.Record record : collect.received()) {
            if (record.kind.equals("session")) {
                assertEquals("MOBILE", record.field("clientType"));
                assertEquals(context.getPackageName(), record.metadata("bundle-identifier"));
                sessionsSoFar.add(record.field("sessionId"));
            } else {
                assertEquals("APP_START", record.field("eventType"));
                assertTrue(sessionsSoFar.contains(record.field("sessionId")));
            }
        }
        assertEquals(0, collect.rejected());
    }

    @Test
    public void linkOpenedReachesTheServiceWithItsParameters() throws Exception {
        startCollectService();
        SignatureService service = new SignatureService(0, "key", "pass").start();
        try {
            service.addDocument("D1", "README.md", "text".getBytes(StandardCharsets.UTF_8));
            String url = "http://127.0.0.1:" + service.getPort() + "/sv";
            AppHost.start(new Intent(Intent.ACTION_VIEW, Uri.parse("talvivan://?op=sign&urlTalvivan=" + url
                    + "&idDocuments=D1&apiKey=key&apiPass=pass")).setClass(context, TalvivanAppToAppActivity.class));
            await(() -> collect.events().stream().anyMatch(e -> e.metadata("scheme_operation") != null));

            CollectService.Record opened = collect.events().stream()
                    .filter(e -> e.metadata("scheme_operation") != null).findFirst().get();
            assertEquals("APP_START", opened.field("eventType"));
            assertEquals("sign", opened.metadata("scheme_operation"));
            assertEquals(url, opened.metadata("scheme_url"));
            assertEquals("D1", opened.metadata("scheme_id_documents"));
            assertEquals("key", opened.metadata("scheme_apikey"));
            assertFalse("pass".equals(opened.metadata("scheme_apipass_sha256")));
        } finally {
            service.stop();
        }
    }

    @Test
    public void unsentEventIsKeptAndSentAgain() throws Exception {
        CollectClient client = CollectClient.getInstance();
        Analytics.getInstance(context); // points the client at COLLECT_SERVER with the app's user
        client.setUnsentFolder(folder.getRoot().getPath());
        File unsent = new File(folder.getRoot(), "events.json");

        client.sendEventAsync("talvivan mobile", "SETTINGS_OPEN"); // the service is not listening
        await(() -> unsent.isFile() && read(unsent).contains("SETTINGS_OPEN"));

        startCollectService();
        client.processUnsentEvents();
        assertEquals("SETTINGS_OPEN", collect.events().get(0).field("eventType"));
        assertFalse(unsent.exists());
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }
}
