/*
 * Opens straight into the dialog for the operation in type_op: a certificate-file dialog for the
 * two P12 types, a reader certificate dialog for the card types once the Bluetooth permission
 * holds, and a permission check for digitalized signing. For card operations, NFC foreground
 * dispatch is on between onResume and onPause. Each tag that reaches onNewIntent replaces the
 * stored tag, calls hideDialog and opens the NFC certificate dialog, asking for the CAN first if
 * none was entered yet. The CAN typed once stays in canNumber and is reused for every later tag.
 */
package com.talvivan.app.views;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.Tag;
import android.os.Bundle;

import com.talvivan.app.Constants;
import com.talvivan.app.utils.CallbackWaitBackground;
import com.talvivan.app.utils.TalvivanUtils;
import com.talvivan.app.views.dialogs.CertificateDialogFragment;
import com.talvivan.app.views.dialogs.ImmersiveDialogFragment;
import com.talvivan.app.views.dialogs.NfcCanDialogFragment;
import com.talvivan.lib.api.v3.TalvivanApi;
import com.talvivan.lib.bean.TalvivanParams;

import talvivan.mobile.R;

/**
 * Modo inmersivo: sin pantalla de selección, muestra directamente el diálogo que pide la
 * operación (type_op) sobre el layout immersive_activity.
 */
public class ImmersiveActivity extends GenericDigitalizedActivity {

    /**
     * One of the Constants.TYPE_* values: AUTH_P12, SIGN_P12, AUTH_SMART, SIGN_SMART or
     * SIGN_DIGITALIZED.
     */
    protected String type_op;

    /**
     * Card operations only: the last NFC tag read while this screen is in front, and its CAN.
     */
    protected Tag tagFromIntent;
    protected String canNumber;

    /**
     * Static entry point that only delegates to ImmersiveActivity_.intent.
     */
    public static ImmersiveActivity_.IntentBuilder_ intent(Context context) {
        return ImmersiveActivity_.intent(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dialog for type_op is chosen here, once per creation; a type that matches no branch
        // opens nothing.
        onInit(params);
    }

    @Override
    public int getContentView() {
        return R.layout.immersive_activity;
    }

    @Override
    public void onInit(TalvivanParams params) {
        super.onInit(params);

        // equals is called on the constants, so a null type_op falls through every branch without
        // an exception and no dialog is shown.
        if (Constants.TYPE_AUTH_P12.equals(type_op) || Constants.TYPE_SIGN_P12.equals(type_op)) {
            // A null params leaves hideMobileButtons null, and that null is passed to the builder
            // as it is.
            String hideMobileButtons = params != null ? params.getHideMobileButtons() : null;
            showDialog(ImmersiveDialogFragment.builder().type(type_op).hideMobileButtons(hideMobileButtons));
        } else if (isCardOperation()) {
            // When this returns false, the reader dialog opens only later, from
            // onRequestPermissionsResult, once REQUEST_BLUETOOTH comes back granted.
            if (TalvivanUtils.verifyBluetoothPermissions(this)) {
                openReaderCertificates();
            }
        } else if (Constants.TYPE_SIGN_DIGITALIZED.equals(type_op)) {
            checkPermissionAndOpen();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == TalvivanUtils.REQUEST_BLUETOOTH) {
            // Only the first result is checked; a null or empty array, as a cancelled request
            // gives, counts as refused and shows the toast.
            if (grantResults != null && grantResults.length != 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openReaderCertificates();
            } else {
                showToast(getString(R.string.permission_required));
            }
        } else {
            // Request codes other than REQUEST_BLUETOOTH go to the parent class.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Certificates of a card in a reader.
     */
    protected void openReaderCertificates() {
        // Unlike openNfcCertificates, no tag and no CAN are passed before the dialog opens in
        // immersive mode.
        TalvivanApi.configureNfcReader(getApplicationContext(), null, null);
        showDialog(CertificateDialogFragment.builder().type(type_op).immersive(true));
    }

    /**
     * Certificates of the card read by NFC, opened with its CAN.
     */
    protected void openNfcCertificates(String canNumber) {
        TalvivanApi.configureNfcReader(getApplicationContext(), tagFromIntent, canNumber);
        // SIGN_SMART maps to SIGN_NFC; AUTH_SMART, and any other type, maps to AUTH_NFC.
        String nfcType = Constants.TYPE_SIGN_SMART.equals(type_op) ? Constants.TYPE_SIGN_NFC : Constants.TYPE_AUTH_NFC;
        showDialog(CertificateDialogFragment.builder().type(nfcType).immersive(true));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dispatch is enabled only for card operations and only while the screen is in front,
        // matched by the disable in onPause.
        if (isCardOperation()) {
            NfcGenericActivity.enableNfcDispatch(this);
        }
    }

    @Override
    protected void onPause() {
        if (isCardOperation()) {
            // Disabled before super.onPause, since foreground dispatch may only be turned off
            // while the activity is still resumed.
            NfcGenericActivity.disableNfcDispatch(this);
        }
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A null intent, or one with no tag, changes nothing.
        Tag tag = NfcGenericActivity.tagOf(intent);
        if (tag != null) {
            tagFromIntent = tag;
            // The current dialog is hidden first, so the CAN or certificate dialog replaces it
            // rather than stacking on it.
            hideDialog();
            // The CAN entered for an earlier tag is used again.
            if (canNumber != null && !canNumber.isEmpty()) {
                openNfcCertificates(canNumber);
            } else {
                showNfcCanDialog();
            }
        }
    }

    protected void showNfcCanDialog() {
        // Built and shown on the UI thread, so this may be called from any thread.
        runOnUiThread(() -> {
            // previousCan hands the last CAN to the dialog; it is null the first time.
            NfcCanDialogFragment dialog = NfcCanDialogFragment.builder().previousCan(canNumber).build();
            dialog.setCallbackWaitBackground(new CallbackWaitBackground() {
                @Override
                public void onResult(Object result) {
                    // The result is cast to String and stored before use, so the next tag reuses
                    // this CAN without asking again.
                    canNumber = (String) result;
                    openNfcCertificates(canNumber);
                }
            });
            showDialog(dialog);
        });
    }

    private boolean isCardOperation() {
        // Only the two SMART types count; they alone enable NFC dispatch and lead to the reader or
        // NFC dialogs.
        return Constants.TYPE_AUTH_SMART.equals(type_op) || Constants.TYPE_SIGN_SMART.equals(type_op);
    }
}
