/*
 * Builds the settings screen from the pref_general XML and attaches a listener to each preference
 * it finds by key, skipping any key the XML lacks. Taps open the wizard, the system certificate
 * installer, a folder picker, the app website, or count toward an easter egg on the version entry.
 * The immersive switch reports its new value to Analytics. The static folder picker can also be
 * called from outside, and its result goes to the given activity under
 * PICK_DOWNLOAD_FOLDER_REQUEST_CODE.
 */
package com.talvivan.app.views.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.security.KeyChain;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.talvivan.app.utils.Analytics;
import com.talvivan.app.views.GenericActivity;
import com.talvivan.app.views.WizardActivity;

import talvivan.mobile.R;

public class SettingsFragment extends PreferenceFragmentCompat {
    /**
     * Counts taps on the version preference for this fragment instance and is never reset here.
     */
    private int counter = 0;
    /**
     * The folder picker result comes back to the launching activity's onActivityResult with this
     * code, so that handler must match it.
     */
    public static final int PICK_DOWNLOAD_FOLDER_REQUEST_CODE = 17;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.pref_general, rootKey);

        Preference wizardModePreference = findPreference(GenericActivity.WIZARD_MODE);
        // findPreference returns null when the key is absent from the inflated XML, so each
        // listener is attached only if its preference exists.
        if(wizardModePreference!=null) {
            wizardModePreference.setOnPreferenceClickListener(pref -> {
                Analytics.getInstance(requireContext().getApplicationContext()).wizardOpen();
                WizardActivity.intent(requireActivity()).start();
                return true;
            });
        }

        Preference installKeychainPreference = findPreference("InstallKeychain");
        if(installKeychainPreference!=null) {
            installKeychainPreference.setOnPreferenceClickListener(pref -> {
                // Returning false when KeyChain is unavailable leaves the click unhandled.
                if (isSupportedKeychain()) {
                    Intent intent = KeyChain.createInstallIntent();
                    startActivity(intent);
                    return true;
                } else
                    return false;
            });
        }

        Preference selectCertFolderPreference = findPreference("SelectCertFolder");
        if(selectCertFolderPreference!=null) {
            // El selector de carpeta solo estará habilitado a partir de la versión Tiramisu (Android 13)
            selectCertFolderPreference.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
            // The preference is enabled only from API 33, while the click handler checks API 29
            // because MediaStore.Downloads is only available from that level.
            selectCertFolderPreference.setOnPreferenceClickListener(pref -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    openFolderPickerForDownloads(requireActivity());
                    return true;
                } else
                    return false;
            });
        }

        SwitchPreference immersiveModePreference = findPreference(GenericActivity.IMMERSIVE_MODE);
        if(immersiveModePreference!=null) {
            immersiveModePreference.setOnPreferenceChangeListener((pref, newValue) -> {
                // The cast relies on a SwitchPreference always passing a Boolean; returning true
                // lets the new value be saved.
                boolean enabled = (boolean) newValue;
                Analytics.getInstance(requireContext().getApplicationContext()).setUserPreferenceImmersiveEnabled(enabled);
                return true;
            });
        }

        Preference visitWebPreference = findPreference("VisitWeb");
        if(visitWebPreference!=null) {
            visitWebPreference.setOnPreferenceClickListener(pref -> {
                Uri webpage = Uri.parse("http://" + getResources().getString(R.string.textUrl));
                Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
                // Browser.EXTRA_APPLICATION_ID tags the request with this package, so a browser
                // can reuse the tab it opened for this app.
                myIntent.putExtra(Browser.EXTRA_APPLICATION_ID, requireContext().getApplicationContext().getPackageName());
                startActivity(myIntent);
                return false;
            });
        }

        Preference versionPreference = findPreference("Version");
        if(versionPreference!=null) {
            PackageInfo packageInfo;
            try {
                // Looking up the app's own package should always succeed; if it does not, the
                // exception is rethrown unchecked and creation of the screen fails.
                packageInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
                String version = packageInfo.versionName;
                versionPreference.setSummary(version);
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException(e);
            }

            versionPreference.setOnPreferenceClickListener(pref -> {
                counter++;
                // The toast appears only on exactly the 16th tap, and taps 17 and later show
                // nothing.
                if (counter == 16) {
                    Toast.makeText(requireContext().getApplicationContext(), "Easter Egg", Toast.LENGTH_SHORT).show();
                }
                return false;
            });
        }
    }

    private boolean isSupportedKeychain() {
        try {
            // The class is looked up by reflection, and any exception during the lookup reports no
            // support.
            Class.forName("android.security.KeyChain");
            return true;
        } catch (Exception e) {
            return false;
        }
    }



    public static void openFolderPickerForDownloads(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        Uri downloadsUri =  MediaStore.Downloads.EXTERNAL_CONTENT_URI;

        // EXTRA_INITIAL_URI asks the document-tree picker to open at the Downloads collection.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,downloadsUri);
        activity.startActivityForResult(intent, PICK_DOWNLOAD_FOLDER_REQUEST_CODE);
    }


}
