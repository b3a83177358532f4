package com.talvivan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.talvivan.app.views.CertAuthActivity;
import com.talvivan.app.views.CertSignActivity;
import com.talvivan.app.views.DigitSignActivity;
import com.talvivan.app.views.ImmersiveActivity_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import talvivan.mobile.AppHost;

/** Where a link sends each operation, with immersive mode off and on. */
@RunWith(RobolectricTestRunner.class)
public class TalvivanAppToAppActivityTest {

    /**
     * Builds an explicit VIEW intent, so the query reaches TalvivanAppToAppActivity without intent
     * resolution.
     */
    static Intent link(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("talvivan://?" + query))
                .setClass(RuntimeEnvironment.getApplication(), TalvivanAppToAppActivity.class);
    }

    static Activity routed(String op) {
        // The parameters after op are the same for every case, so only the op can change where the
        // link goes.
        AppHost.start(link("op=" + op + "&urlTalvivan=http://127.0.0.1:9/sv&idDocuments=D1&apiKey=key&apiPass=pass"));
        // Index 0 of AppHost.started is the router, which must finish once it has handed off;
        // index 1 is the screen it opened.
        assertTrue(AppHost.started.get(0).isFinishing());
        return AppHost.started.get(1);
    }

    @Test
    public void eachOpOpensItsScreen() {
        // Each pair is an op and the simple class name it must open: auth and sca share
        // CertAuthActivity, pen and biometric share DigitSignActivity, and sign and scs share
        // CertSignActivity.
        String[][] routes = {{"auth", "CertAuthActivity"}, {"sca", "CertAuthActivity"}, {"pen", "DigitSignActivity"},
                {"biometric", "DigitSignActivity"}, {"sign", "CertSignActivity"}, {"scs", "CertSignActivity"}};
        for (String[] route : routes)
            assertEquals(route[0], "com.talvivan.app.views." + route[1], routed(route[0]).getClass().getName());
    }

    @Test
    public void immersiveModeOpensTheImmersiveScreenWithTheOpsType() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("ImmersiveMode", true).commit();
        // The screen is the same for every op, so the extra tells them apart: pen and biometric
        // both get TYPE_SIGN_DIGITALIZED, while auth/sca and sign/scs each split into a P12 type
        // and a smart type.
        String[][] routes = {{"auth", Constants.TYPE_AUTH_P12}, {"sca", Constants.TYPE_AUTH_SMART}, {"pen", Constants.TYPE_SIGN_DIGITALIZED},
                {"biometric", Constants.TYPE_SIGN_DIGITALIZED}, {"sign", Constants.TYPE_SIGN_P12}, {"scs", Constants.TYPE_SIGN_SMART}};
        for (String[] route : routes) {
            Activity screen = routed(route[0]);
            assertEquals(route[0], ImmersiveActivity_.class, screen.getClass());
            // route[0] is the assertion message, so a failure names the op that went wrong.
            assertEquals(route[0], route[1], screen.getIntent().getStringExtra(ImmersiveActivity_.TYPE_OP_EXTRA));
        }
    }

    @Test
    public void aLinkWithoutOpShowsTheError() {
        AppHost.start(link("urlTalvivan=http://127.0.0.1:9/sv"));
        // Only the router itself is in the list, so a link without op hands off to no screen.
        assertEquals(1, AppHost.started.size());
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
    }
}
