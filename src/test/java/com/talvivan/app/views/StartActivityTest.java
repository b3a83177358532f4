/*
 * Starts the app the way the launcher does and checks the first-start wizard and the home screen
 * buttons. AppPreferences holds a single instance, so setUp clears it through reflection before
 * each test and the wizard flag is then read from the current test's application. launcher and
 * newProcess are public so that SettingsFragmentTest can reach the home screen the same way.
 */
package com.talvivan.app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talvivan.app.utils.AppPreferences;
import com.talvivan.app.views.settings.SettingsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import talvivan.mobile.AppHost;
import talvivan.mobile.R;

/** The home screen as the launcher starts it, and the first-start wizard that it opens. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    public static Intent launcher() {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager's launch intent names the app's launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /** AppPreferences keeps the first context it gets; each test has a new application. */
    public static void newProcess() throws Exception {
        // Setting the static field to null makes the next getInstance build a new instance bound
        // to the current application.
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
        // On a first start the home screen opens the wizard at once, so two activities are
        // recorded.
        assertEquals(2, AppHost.started.size());
        assertTrue(AppHost.started.get(0) instanceof StartActivity_);
        WizardActivity wizard = (WizardActivity) AppHost.started.get(1);
        assertEquals(3, wizard.wizard.getAdapter().getCount());
        // Index 2 is the last of the three pages, and that page must show the wizard_slide4 text.
        wizard.wizard.setCurrentItem(2);
        AppHost.idle();
        assertTrue(AppHost.show(wizard, null).contains(wizard.getString(R.string.wizard_slide4)));

        wizard.findViewById(R.id.confirmButton).performClick();
        assertTrue(wizard.isFinishing());
        // Confirming finishes the wizard and turns wizard mode off, so the next launch records
        // only the home screen.
        assertFalse(AppPreferences.getInstance(wizard).getWizardMode());

        AppHost.start(launcher());
        assertEquals(1, AppHost.started.size());
    }

    @Test
    public void homeScreenOpensTheWebAndShowsTheSettings() throws Exception {
        // With wizard mode off, the launch stops at the home screen.
        AppPreferences.getInstance(RuntimeEnvironment.getApplication()).saveWizardMode(false);
        Activity home = AppHost.start(launcher());
        assertTrue(home instanceof StartActivity_);

        home.findViewById(R.id.url_talvivan).performClick();
        Intent web = AppHost.next(home);
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://" + home.getString(R.string.textUrl), web.getDataString());

        home.findViewById(R.id.settingsButton).performClick();
        AppHost.idle();
        assertTrue(((StartActivity) home).getSupportFragmentManager().findFragmentById(R.id.settings_container) instanceof SettingsFragment);
    }
}
