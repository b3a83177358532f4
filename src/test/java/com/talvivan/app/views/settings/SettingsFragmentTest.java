/*
 * Opens the settings from the home screen with the wizard turned off, then clicks each preference
 * in turn. For each one it checks the intent started or the value stored. Each AppHost.next or
 * getNextStartedActivityForResult call reads the intent of the click just before it, so the checks
 * follow the clicks one by one.
 */
package com.talvivan.app.views.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.security.KeyChain;

import com.talvivan.app.utils.AppPreferences;
import com.talvivan.app.views.StartActivity;
import com.talvivan.app.views.StartActivityTest;
import com.talvivan.app.views.WizardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import talvivan.mobile.AppHost;
import talvivan.mobile.R;

/** The settings that the home screen's settings button shows, and where each one leads. */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void eachSettingDoesItsJob() throws Exception {
        // Clears the AppPreferences singleton so that it binds to this test's application.
        StartActivityTest.newProcess();
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.getInstance(context).saveWizardMode(false);
        StartActivity home = (StartActivity) AppHost.start(StartActivityTest.launcher());
        home.findViewById(R.id.settingsButton).performClick();
        AppHost.idle();
        SettingsFragment settings = (SettingsFragment) home.getSupportFragmentManager().findFragmentById(R.id.settings_container);

        settings.findPreference("WizardMode").performClick();
        assertEquals(WizardActivity.class.getName(), AppHost.next(home).getComponent().getClassName());

        settings.findPreference("InstallKeychain").performClick();
        // The install entry starts the system KeyChain install intent, compared by its action.
        assertEquals(KeyChain.createInstallIntent().getAction(), AppHost.next(home).getAction());

        settings.findPreference("SelectCertFolder").performClick();
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // The folder picker is started for a result with request code 17. receiveResult hands the
        // tree URI back through that same started intent.
        assertEquals(17, picker.requestCode);
        Uri folder = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ACerts");
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(folder));
        // The returned tree URI is stored as the certificate folder, in its string form.
        assertEquals(folder.toString(), AppPreferences.getInstance(context).getCertFolder());

        settings.findPreference("ImmersiveMode").performClick();
        // One click turns the ImmersiveMode switch on from its false default, and the switch is
        // stored under its own key in the default shared preferences.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ImmersiveMode", false));
    }
}
