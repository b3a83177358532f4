/*
 * Lets the user choose a certificate source for signing: a certificate file, an external card
 * reader, the keychain or NFC, with an optional button for viewing the document. Each choice logs
 * an analytics signature request and opens a CertificateDialogFragment of the matching type,
 * except the keychain, which passes its certificate to processSign or reports failure through
 * sendFail. For NFC, a CAN is collected, kept in canNumber and reused on later tags. Reader
 * configuration runs on a single background thread, and the certificate dialog is posted back to
 * the main thread. Buttons named in the params' hide list are hidden in onInit.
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
 * Seleccion de tipo de certificado con el que firmar.
 * <p>
 * Los casos contemplados son; P12, tarjeta, Keychain y nfc;
 */
public class CertSignActivity extends NfcGenericActivity {

    protected View signP12;
    protected View signCard;
    protected View signKey;
    protected View signNfc;

    protected View viewDocument;

    /**
     * Holds the last NFC signing dialog. It is written on the main thread and read on the executor
     * thread to avoid opening a duplicate while it is visible.
     */
    CertificateDialogFragment nfcCertificatesDialog;

    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Single-thread executor, so reader configurations from repeated CAN entries or taps run one
     * at a time, in order.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewDocument = findViewById(R.id.view_document);
        signP12 = findViewById(R.id.sign_p12);
        signCard = findViewById(R.id.sign_card);
        signKey = findViewById(R.id.sign_key);
        signNfc = findViewById(R.id.sign_nfc);

        signP12.setOnClickListener(view -> clickOnSignP12());

        signCard.setOnClickListener(view -> clickOnSignCard());

        signKey.setOnClickListener(view -> clickOnSignKey());

        signNfc.setOnClickListener(view -> clickOnSignNfc());

        // Runs after every view lookup, because onInit may hide these views.
        onInit(params);
    }

    @Override
    public void onInit(TalvivanParams params) {
        super.onInit(params);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (params != null) {
            String hideOption = params.getHideMobileButtons();
            if (hideOption != null && !hideOption.isEmpty()) {
                // Tokens are matched exactly and case-sensitively after splitting on ";". For
                // example, "VIEW_DOCUMENT;SMARTCARD" hides the document button and the card
                // button. Unknown or empty tokens are only logged, and no token hides the NFC
                // button.
                for (String option : hideOption.split(";")) {
                    switch (option) {
                        case "VIEW_DOCUMENT":
                            viewDocument.setVisibility(View.GONE);
                            break;
                        case "P12_FILE":
                            signP12.setVisibility(View.GONE);
                            break;
                        case "KEYCHAIN":
                            signKey.setVisibility(View.GONE);
                            break;
                        case "SMARTCARD":
                            signCard.setVisibility(View.GONE);
                            break;
                        default:
                            Log.e(CertSignActivity.class.getSimpleName(), "Wrong hide button " + option);
                    }
                }
            }
        }
    }

    @Override
    public void tagDiscovered(Tag tag) {
        // The tag must be stored before openNfcCertificates runs, because that method reads
        // tagFromIntent. A non-empty saved CAN skips the prompt.
        tagFromIntent = tag;
        hideDialog();
        if (StringUtils.isNotEmpty(canNumber)) {
            openNfcCertificates(canNumber);
        } else {
            showNfcCanDialog();
        }
    }

    public void clickOnSignP12() {
        Analytics.getInstance(getApplicationContext()).requestSignature(params, Analytics.CERT_SELECTION_FILE, false);
        showDialog(CertificateDialogFragment.builder().type(Constants.TYPE_SIGN_P12));
    }

    public void clickOnSignCard() {
        if (TalvivanUtils.verifyBluetoothPermissions(this)) {
            // Unlike the authentication screen, this path shows a loading indicator before
            // configuring the reader with a null tag and null CAN for the external card reader.
            showLoading();
            TalvivanApi.configureNfcReader(getApplicationContext(), null, null);
            Analytics.getInstance(getApplicationContext()).requestSignature(params, Analytics.CERT_SELECTION_DNIE_READER, false);
            showDialog(CertificateDialogFragment.builder().type(Constants.TYPE_SIGN_SMART));
        }
    }

    public void clickOnSignKey() {
        Analytics.getInstance(getApplicationContext()).requestSignature(params, Analytics.CERT_SELECTION_KEYCHAIN, false);

        // A certificate selected from the keychain goes straight to processSign; a failure is
        // logged under the KEYCHAIN category and forwarded with the same code and description.
        TalvivanApi.loadCertificatesKeychain(this, new ApiCallbackKeychain() {
            @Override
            public void selectCertificate(CertificateEntity certificate) {
                processSign(certificate, null);
            }

            @Override
            public void fail(int code, String descripcion) {
                Analytics.getInstance(getApplicationContext()).failSignature(params, CertificateCategory.KEYCHAIN,
                        false, code, descripcion);
                sendFail(code, descripcion);
            }
        });
    }

    public void clickOnSignNfc() {
        if (TalvivanUtils.verifyBluetoothPermissions(this)) {
            showNfcCanDialog();
        }
    }

    protected void showNfcCanDialog() {
        // runOnUiThread runs the block immediately when already on the main thread and posts it
        // otherwise, so this method can be called from any thread.
        runOnUiThread(() -> {

            NfcCanDialogFragment dialog = NfcCanDialogFragment.builder().previousCan(canNumber).build();
            dialog.setCallbackWaitBackground(new CallbackWaitBackground() {

                @Override
                public void onResult(Object result) {
                    // The CAN is saved for later taps, and loading is shown before the background
                    // configuration starts.
                    canNumber = (String) result;
                    showLoading();
                    openNfcCertificates(canNumber);
                }
            });

            showDialog(dialog);
        });
    }

    protected void openNfcCertificates(String canNumber) {
        // The reader is reconfigured with the current tag and CAN every time. If the signing
        // dialog is already visible, the task stops right after that, with no second dialog and no
        // repeated analytics event.
        executor.execute(() -> {
            TalvivanApi.configureNfcReader(getApplicationContext(), tagFromIntent, canNumber);
            CertificateDialogFragment nfcDialog = nfcCertificatesDialog;
            if (nfcDialog != null && nfcDialog.isVisible()) {
                return;
            }
            Analytics.getInstance(getApplicationContext()).requestSignature(params, Analytics.CERT_SELECTION_DNIE_NFC, false);
            showNfcDialog();
        });
    }

    protected void showNfcDialog() {
        // Posted through mainHandler because this is called on the executor thread; the field is
        // assigned as the dialog is built.
        mainHandler.post(() -> showDialog(
                nfcCertificatesDialog = CertificateDialogFragment.builder().type(Constants.TYPE_SIGN_NFC).build()));
    }

    @Override
    protected void onDestroy() {
        // No new tasks are accepted after shutdown; a task that is already running still finishes.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public int getContentView() {
        return R.layout.cert_sign_activity;
    }

    public static IntentBuilder intent(Activity context) {
        return new IntentBuilder(context);
    }

    public static class IntentBuilder {
        private final Intent intent;
        private final Activity context;

        public IntentBuilder(Activity context) {
            this.context = context;
            this.intent = new Intent(context, CertSignActivity.class);
        }

        public IntentBuilder scheme(Uri uri) {
            // EXTRA_SCHEME is inherited; the URI is put into the intent's extras under that key.
            intent.putExtra(EXTRA_SCHEME, uri);
            return this;
        }

        public IntentBuilder flags(int intentFlags) {
            // Replaces the intent's existing flags instead of adding to them.
            intent.setFlags(intentFlags);
            return this;
        }

        public void start() {
            this.context.startActivity(this.intent);
        }

        public void startForResult(int requestCode) {
            this.context.startActivityForResult(this.intent, requestCode);
        }

        public Intent build() {
            // Returns the live Intent, not a copy.
            return intent;
        }
    }

}
