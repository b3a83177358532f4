/*
 * Start screen that, the first time onPreInit runs, logs an app-open event, sends the collect data
 * and, if wizard mode is saved in the preferences, launches the wizard. The settings button puts
 * SettingsFragment into settings_container on the back stack. The download folder picker opened
 * from there answers in onActivityResult, which keeps read access to the chosen folder and saves
 * its URI as the certificate folder.
 */
package com.talvivan.app.views;

import android.content.Intent;
import android.net.Uri;

import com.talvivan.app.utils.Analytics;
import com.talvivan.app.utils.AppPreferences;
import com.talvivan.app.utils.CollectHelper;
import com.talvivan.app.views.settings.SettingsFragment;

import talvivan.mobile.R;

/**
 * Pantalla de inicio: enlace a la web, ajustes (SettingsFragment) y, mientras no se confirme,
 * el asistente.
 */
public class StartActivity extends GenericActivity {

    /**
     * onPreInit runs on every layout change; the start-up work is done only once.
     */
    private boolean started;

    @Override
    public int getContentView() {
        return R.layout.start_activity;
    }

    public void onPreInit() {
        // The flag lives only in this instance, so repeated calls return at once, while a
        // recreated activity runs the start-up again.
        if (started) {
            return;
        }
        started = true;

        Analytics.getInstance(getApplicationContext()).appOpen();
        sendCollect();

        if (AppPreferences.getInstance(getApplicationContext()).getWizardMode()) {
            WizardActivity.intent(this).start();
        }
    }

    public void settingsButtonClicked() {
        Analytics.getInstance(getApplicationContext()).settingsOpen();

        // addToBackStack lets Back remove the settings fragment instead of closing the screen.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings_container, new SettingsFragment())
                .addToBackStack(null)
                .commit();
    }

    public void sendCollect() {
        CollectHelper.sendCollect(getApplicationContext());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The folder picker opened from the settings answers here.
        if (requestCode == SettingsFragment.PICK_DOWNLOAD_FOLDER_REQUEST_CODE
                && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri folder = data.getData();
            // Persisting the read grant keeps the saved URI string usable after a restart; only
            // read access is asked for.
            getContentResolver().takePersistableUriPermission(folder, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            AppPreferences.getInstance(getApplicationContext()).saveCertFolder(folder.toString());
        }
    }
}
