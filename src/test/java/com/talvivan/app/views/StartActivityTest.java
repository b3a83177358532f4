package com.talvivan.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.talvivan.app.utils.AppPreferences;
import com.talvivan.app.views.settings.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import talvivan.mobile.AppHost;
import talvivan.mobile.R;

/** The home screen as the launcher starts it, and the first-start wizard that it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    public static Intent launcher() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** AppPreferences keeps the first context it gets; each test has a new application. */
    public static void newProcess() throws Exception {
        java.lang.reflect.Field instance = AppPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        newProcess();
    }

    @Test
    public void firstStartShowsTheWizardUntilItIsConfirmed() throws Exception {
        AppHost.start(launcher());
        assertEquals(2, AppHost.started.size());
        assertTrue(AppHost.started.get(0) instanceof StartActivity_);
        WizardActivity wizard = (WizardActivity) AppHost.started.get(1);
        assertEquals(3, wizard.wizard.getAdapter().getCount());
        wizard.wizard.setCurrentItem(2);
        AppHost.idle();
        assertTrue(AppHost.show(wizard, null).contains(wizard.getString(R.string.wizard_slide4)));

        wizard.findViewById(R.id.confirmButton).performClick();
        assertTrue(wizard.isFinishing());
        assertFalse(AppPreferences.getInstance(wizard).getWizardMode());

        AppHost.start(launcher());
        assertEquals(1, AppHost.started.size());
    }

    @Test
    public void homeScreenSendsAnalyticsOpensTheWebAndShowsTheSettings() throws Exception {
        List<String> posted = new CopyOnWriteArrayList<>();
        HttpServer collect = HttpServer.create(new InetSocketAddress("127.0.0.1", 8091), 0);
        collect.createContext("/collect/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                posted.add(exchange.getRequestURI().getPath() + " " + body.toString("UTF-8"));
            }
            byte[] answer = "{\"value\": \"S1\", \"errorCode\": null}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        collect.start();
        try {
            AppPreferences.getInstance(RuntimeEnvironment.getApplication()).saveWizardMode(false);
            Activity home = AppHost.start(launcher());
            assertTrue(home instanceof StartActivity_);
            for (int i = 0; i < 200 && !(posted.toString().contains("/collect/session {") && posted.toString().contains("APP_START")); i++) {
                AppHost.idle();
                Thread.sleep(100);
            }
            String sent = posted.toString();
            assertTrue(sent, sent.contains("/collect/session {") && sent.contains("\"applicationId\":\"PLATFORM_ANDROID\""));
            assertTrue(sent, sent.contains("/collect/event {\"eventType\":\"APP_START\""));
        } finally {
            collect.stop(0);
        }
        Activity home = AppHost.started.get(0);

        home.findViewById(R.id.url_talvivan).performClick();
        Intent web = AppHost.next(home);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://" + home.getString(R.string.textUrl), web.getDataString());

        home.findViewById(R.id.settingsButton).performClick();
        AppHost.idle();
        assertTrue(((StartActivity) home).getSupportFragmentManager().findFragmentById(R.id.settings_container) instanceof SettingsFragment);
    }
}
