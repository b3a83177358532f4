/*
 * Lets the user choose a certificate source for authentication: a certificate file, an external
 * card reader, the keychain or NFC. Each choice records an analytics request and opens a
 * CertificateDialogFragment of the matching type, except the keychain, which returns a certificate
 * straight to processAuth or reports failure through sendFail. For NFC, a CAN is collected first
 * and kept in canNumber. openNfcCertificates then configures the reader with the current tag on a
 * single background thread and posts the certificate dialog back to the main thread. tagDiscovered
 * stores each new tag and reuses a known CAN, and onInit hides buttons named in the params.
 */
package com.talvivan.app.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.talvivan.app.Constants;
import com.talvivan.app.utils.Analytics;
import com.talvivan.app.utils.CallbackWaitBackground;
import com.talvivan.app.utils.TalvivanUtils;
import com.talvivan.app.views.dialogs.CertificateDialogFragment;
import com.talvivan.app.views.dialogs.NfcCanDialogFragment;
import com.talvivan.lib.api.v3.TalvivanApi;
import com.talvivan.lib.bean.TalvivanParams;
import com.talvivan.lib.bean.cert.CertificateCategory;
import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.util.StringUtils;
import com.talvivan.lib.util.callbacks.ApiCallbackKeychain;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import talvivan.mobile.R;

/**
 * Seleccion de tipo de certificado con el que autenticarse.
 * <p>
 * Los casos contemplados son; P12, tarjeta, Keychain y nfc;
 */
public class CertAuthActivity extends NfcGenericActivity {

    /**
     * The first three views can be hidden through the hide list in onInit; no token in that list
     * maps to the NFC view, so it always stays visible.
     */
    protected View authP12;
    protected View authCard;
    protected View authKey;
    protected View authNfc;

    /**
     * Holds the last NFC certificate dialog. showNfcDialog writes it on the main thread, and
     * openNfcCertificates reads it on the executor thread so it does not open a second dialog
     * while this one is visible.
     */
    CertificateDialogFragment nfcCertificatesDialog;

    /**
     * The single-thread executor runs reader configuration off the main thread, one task at a time
     * and in submission order; mainHandler brings the resulting UI work back to the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        authP12 = findViewById(R.id.auth_p12);
        authCard = findViewById(R.id.auth_card);
        authKey = findViewById(R.id.auth_key);
        authNfc = findViewById(R.id.auth_nfc);

        authP12.setOnClickListener(view -> clickOnAuthP12());

        authCard.setOnClickListener(view -> clickOnAuthCard());

        authKey.setOnClickListener(view -> clickOnAuthKey());

        authNfc.setOnClickListener(view -> clickOnAuthNfc());

        // Runs after every button view is bound, because onInit may hide them; calling it before
        // the findViewById calls would act on null views.
        onInit(params);
    }

    public void clickOnAuthP12() {
        Analytics.getInstance(getApplicationContext()).requestAuthentication(params, Analytics.CERT_SELECTION_FILE, false);

        showDialog(CertificateDialogFragment.builder().type(Constants.TYPE_AUTH_P12));
    }

    public void clickOnAuthCard() {
        if (TalvivanUtils.verifyBluetoothPermissions(this)) {
            Analytics.getInstance(getApplicationContext()).requestAuthentication(params, Analytics.CERT_SELECTION_DNIE_READER, false);
            // A null tag and null CAN configure the reader for the external card reader case
            // before its dialog opens.
            TalvivanApi.configureNfcReader(getApplicationContext(), null, null);

            showDialog(CertificateDialogFragment.builder().type(Constants.TYPE_AUTH_SMART));
        }
    }

    public void clickOnAuthKey() {
        Analytics.getInstance(getApplicationContext()).requestAuthentication(params, Analytics.CERT_SELECTION_KEYCHAIN, false);
        // The keychain path shows no dialog here: a selected certificate goes straight to
        // processAuth, and a failure is logged under the KEYCHAIN category and then forwarded
        // unchanged through sendFail.
        TalvivanApi.loadCertificatesKeychain(this, new ApiCallbackKeychain() {
            @Override
            public void selectCertificate(CertificateEntity certificate) {
                processAuth(certificate, null);
            }

            @Override
            public void fail(int code, String descripcion) {
                Analytics.getInstance(getApplicationContext()).failAuthentication(params, CertificateCategory.KEYCHAIN,
                        false, code, descripcion);
                sendFail(code, descripcion);
            }
        });
    }

    public void clickOnAuthNfc() {
        if (TalvivanUtils.verifyBluetoothPermissions(this)) {
            // NFC always asks for the CAN first, before any reader configuration.
            showNfcCanDialog();
        }
    }

    /**
     * On each run the reader is reconfigured with the current tag and CAN. If the NFC dialog is
     * already showing, the task returns right after that, so a repeated tap or a new CAN updates
     * the reader without stacking a second dialog or logging another analytics request.
     */
    protected void openNfcCertificates(String canNumber) {
        executor.execute(() -> {
            TalvivanApi.configureNfcReader(getApplicationContext(), tagFromIntent, canNumber);

            CertificateDialogFragment nfcDialog = nfcCertificatesDialog;
            if (nfcDialog != null && nfcDialog.isVisible()) {
                return;
            }
            Analytics.getInstance(getApplicationContext()).requestAuthentication(params, Analytics.CERT_SELECTION_DNIE_NFC, false);
            showNfcDialog();
        });
    }

    protected void showNfcDialog() {
        // Posted to the main thread because this is called from the executor. The field is
        // assigned as the dialog is built, so later visibility checks find it.
        mainHandler.post(() -> showDialog(
                nfcCertificatesDialog = CertificateDialogFragment.builder().type(Constants.TYPE_AUTH_NFC).build()));
    }

    protected void showNfcCanDialog() {
        mainHandler.post(() -> {
            // The dialog is pre-filled with the last CAN entered. Its result is stored as a String
            // in canNumber, so later tags can skip this prompt.
            NfcCanDialogFragment dialog = NfcCanDialogFragment.builder().previousCan(canNumber).build();
            dialog.setCallbackWaitBackground(new CallbackWaitBackground() {

                @Override
                public void onResult(Object result) {
                    canNumber = (String) result;
                    openNfcCertificates(canNumber);
                }
            });
            showDialog(dialog);
        });
    }

    @Override
    protected void onDestroy() {
        // shutdown accepts no new tasks, but a configuration task that is already running still
        // completes.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the activity and returns true to consume the event; any other item
        // goes to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void tagDiscovered(Tag tag) {
        // The tag is stored first because openNfcCertificates reads tagFromIntent. With a CAN
        // already entered, a new tap reconfigures the reader directly; with a null or empty CAN,
        // the CAN prompt opens instead.
        tagFromIntent = tag;
        hideDialog();
        if (StringUtils.isNotEmpty(canNumber)) {
            openNfcCertificates(canNumber);
        } else {
            showNfcCanDialog();
        }
    }

    @Override
    public int getContentView() {
        return R.layout.cert_auth_activity;
    }

    @Override
    public void onInit(TalvivanParams params) {
        super.onInit(params);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (params != null) {
            String hideOption = params.getHideMobileButtons();
            // The hide list is split on ";" and each token is matched exactly and
            // case-sensitively. For example, "P12_FILE;KEYCHAIN" hides the file and keychain
            // buttons. An unknown token, or the empty piece between ";;", is only logged. A null
            // or empty list leaves every button visible.
            if (hideOption != null && !hideOption.isEmpty()) {
                for (String option : hideOption.split(";")) {
                    switch (option) {
                        case "P12_FILE":
                            authP12.setVisibility(View.GONE);
                            break;
                        case "KEYCHAIN":
                            authKey.setVisibility(View.GONE);
                            break;
                        case "SMARTCARD":
                            authCard.setVisibility(View.GONE);
                            break;
                        default:
                            Log.e(CertAuthActivity.class.getSimpleName(), "Wrong hide button " + option);
                    }
                }
            }
        }
    }

    public static IntentBuilder intent(Activity context) {
        return new IntentBuilder(context);
    }

    public static class IntentBuilder {
        private final Intent intent;
        private final Activity context;

        public IntentBuilder(Activity context) {
            this.context = context;
            this.intent = new Intent(context, CertAuthActivity.class);
        }

        /**
         * The URI is stored under EXTRA_SCHEME, inherited from the superclass.
         */
        public IntentBuilder scheme(Uri uri) {
            intent.putExtra(EXTRA_SCHEME, uri);
            return this;
        }

        public IntentBuilder flags(int intentFlags) {
            // setFlags replaces any flags already on the intent; it does not add to them.
            intent.setFlags(intentFlags);
            return this;
        }

        public void start() {
            this.context.startActivity(this.intent);
        }

        public void startForResult(int requestCode) {
            // The result comes back to the calling activity's onActivityResult under requestCode.
            this.context.startActivityForResult(this.intent, requestCode);
        }

        public Intent build() {
            // Returns the builder's own Intent instance, so calls made on the builder afterwards
            // still change it.
            return intent;
        }
    }
}
