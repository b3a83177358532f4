/*
 * Serves as the entry point for app-to-app requests that arrive as a URI in the launching intent's
 * data. It first loads the client SSL keystore from a raw resource into the API library. It then
 * reads the op query parameter and the immersive-mode preference, starts a screen with the URI and
 * the task-clearing flag, and finishes itself. A missing URI, or an op the chosen branch does not
 * accept, only shows an error toast. onActivityResult passes any child result back to this
 * activity's own caller.
 */
package com.talvivan.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.talvivan.app.utils.Analytics;
import com.talvivan.app.views.CertAuthActivity;
import com.talvivan.app.views.CertSignActivity;
import com.talvivan.app.views.DigitSignActivity;
import com.talvivan.app.views.GenericActivity;
import com.talvivan.app.views.ImmersiveActivity;
import com.talvivan.lib.api.v3.TalvivanApi;
import com.talvivan.lib.bean.enumerators.TalvivanOperationMode;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import talvivan.mobile.R;

public class TalvivanAppToAppActivity extends AppCompatActivity {

    private static final String TAG = "TalvivanAppToAppAct";
    public static final String SCHEME_REQUEST = "scheme_request";
    public static final String SCHEME_TYPE_WEB = "scheme_type_web";
    public static final String FINISH_WITH_MESSAGE = "message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Null when the activity is launched without data, and that case goes to the toast in the
        // else branch.
        String scheme = getIntent().getDataString();
        if (scheme != null) {

            //Parsear los parametros que se ha cogido en el esquema
            final Uri uri = Uri.parse(scheme);

            try {
                // Cargar el keystore (certificado) del cliente en la factoria SSL
                final InputStream certificateStream = getResources().openRawResource(R.raw.talvivan_client);
                // The stream is closed here only when loading fails.
                final boolean result = TalvivanApi.loadKeyStoreSSL(certificateStream, "<KEYSTORE_PASSWORD>");
                if (!result) IOUtils.closeQuietly(certificateStream);

            } catch (Resources.NotFoundException ex) {
                // A missing keystore resource is only logged, and routing still continues.
                Log.w(TAG, ex.getLocalizedMessage(), ex);
            }
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // Null when the URI has no op parameter, and then no mode name matches it.
            final String tipoFirma = uri.getQueryParameter("op");

            // The preference defaults to false, which selects the non-immersive screens.
            Boolean immersive = sharedPref.getBoolean(GenericActivity.IMMERSIVE_MODE, false);

            Analytics analytics = Analytics.getInstance(getApplicationContext());
            // Records the immersive preference for analytics before routing.
            analytics.setUserPreferenceImmersiveEnabled(immersive);

            // Immersive mode gives each op its own type code: auth maps to AUTH_P12, sca to
            // AUTH_SMART, pen or biometric to SIGN_DIGITALIZED, sign to SIGN_P12, and scs to
            // SIGN_SMART.
            if (immersive){
                // Comparing from the enum side means a null op fails every test rather than
                // throwing.
                if (TalvivanOperationMode.auth.name().equals(tipoFirma)) {
                    ImmersiveActivity.intent(this)
                            .flags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .scheme(uri)
                            .immersive(true)
                            .type_op(Constants.TYPE_AUTH_P12)
                            .startForResult(0);
                    finish();
                } else if (TalvivanOperationMode.sca.name().equals(tipoFirma)) {
                    ImmersiveActivity.intent(this)
                            .flags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .scheme(uri)
                            .immersive(true)
                            .type_op(Constants.TYPE_AUTH_SMART)
                            .startForResult(0);
                    finish();
                } else if (TalvivanOperationMode.pen.name().equals(tipoFirma) || TalvivanOperationMode.biometric.name().equals(tipoFirma)) {
                    ImmersiveActivity.intent(this)
                            .flags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .scheme(uri)
                            .immersive(true)
                            .type_op(Constants.TYPE_SIGN_DIGITALIZED)
                            .startForResult(0);
                    finish();
                } else if (TalvivanOperationMode.sign.name().equals(tipoFirma)) {
                    ImmersiveActivity.intent(this)
                            .flags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .scheme(uri)
                            .immersive(true)
                            .type_op(Constants.TYPE_SIGN_P12)
                            .startForResult(0);
                    finish();
                } else if (TalvivanOperationMode.scs.name().equals(tipoFirma)) {
                    ImmersiveActivity.intent(this)
                            .flags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .scheme(uri)
                            .immersive(true)
                            .type_op(Constants.TYPE_SIGN_SMART)
                            .startForResult(0);
                    finish();
                } else {
                    // In immersive mode, an unrecognised or missing op leaves this activity open
                    // with only an error shown.
                    Toast.makeText(this, getString(R.string.globalError), Toast.LENGTH_LONG).show();
                }
            }else{
                // In non-immersive mode, both auth and sca open CertAuthActivity, which receives
                // only the URI.
                if (TalvivanOperationMode.auth.name().equals(tipoFirma) || TalvivanOperationMode.sca.name().equals(tipoFirma)) {
                    CertAuthActivity.intent(this)
                            .flags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .scheme(uri)
                            .startForResult(0);
                    finish();
                } else {

                    //Lanzar la actividad de firma original
                    if (TalvivanOperationMode.pen.name().equals(tipoFirma) || TalvivanOperationMode.biometric.name().equals(tipoFirma)) {
                        // Both pen and biometric open the digitalized signing screen.
                        DigitSignActivity.intent(this)
                                .flags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                .scheme(uri)
                                .startForResult(0);
                        finish();
                    } else {

                        // Any other non-null op, such as sign, scs or an unknown string, opens
                        // CertSignActivity. Only a missing op produces the error here, whereas
                        // immersive mode also rejects unknown ops.
                        if (tipoFirma != null) {

                            CertSignActivity.intent(this)
                                    .flags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                                    .scheme(uri)
                                    .startForResult(0);
                            finish();
                        } else {
                            Toast.makeText(this, getString(R.string.globalError), Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            // Logs the incoming URI once routing has been attempted, whatever branch ran.
            Log.i(TAG, scheme);
        }else{
            Toast.makeText(getApplicationContext(), getString(R.string.globalError), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The child screen's result code and data are set unchanged as this activity's result.
        setResult(resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

}
