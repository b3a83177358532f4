/*
 * Lets the user pick a certificate and type its PIN, then hands both to the host activity to sign
 * or authenticate. The type argument chooses the source in initViews: files in the configured
 * certificate folder, installed certificates, or smartcard and NFC certificates loaded on a
 * background thread and filtered by whether the operation is a signature. Lists reach the screen
 * through updateUiWithCertificate, which posts to the main thread and shows either an error state
 * or one radio button per certificate. Continue works in two steps, first locking in the chosen
 * certificate and swapping the list for the PIN field, then calling processSign or processAuth;
 * cancel undoes the first step or closes the dialog.
 */
package com.talvivan.app.views.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.DialogFragment;

import com.talvivan.app.Constants;
import com.talvivan.app.utils.AppPreferences;
import com.talvivan.app.views.GenericActivity;
import com.talvivan.app.views.dialogs.builder.DialogBuilder;
import com.talvivan.lib.api.v3.TalvivanApi;
import com.talvivan.lib.bean.cert.CertificateCategory;
import com.talvivan.lib.bean.cert.CertificateEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import talvivan.mobile.R;

public class CertificateDialogFragment extends DialogFragment {

    static final String ARG_TYPE = "type";
    static final String ARG_IMMERSIVE = "immersive";

    /**
     * type holds one of the operation constants; a value matching no case goes to the
     * installed-certificates branch in initViews. immersive is false when not given, the default
     * of getBoolean.
     */
    String type;
    boolean immersive;

    /**
     * Used so that results from background loads touch views only on the main thread.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs smartcard and NFC loads one at a time off the main thread; it is shut
     * down in onDestroy.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    TextView dialogReaders, dialogError;
    TextView dialogTitle, dialogContent, dialogGroup;

    RadioGroup groupCertificate;
    Button dialogContinue;
    Button dialogCancel;
    EditText pinText;
    ProgressBar certificateProgressBar;

    /**
     * Null while the user is still choosing from the list; set once a certificate is chosen and
     * the PIN is awaited. Both dialogContinue and dialogCancel branch on this.
     */
    CertificateEntity certificateEntity;

    private ProgressDialog progressDialog;


    public CertificateDialogFragment() { }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if(arguments != null){
            type = arguments.getString(ARG_TYPE);
            immersive = arguments.getBoolean(ARG_IMMERSIVE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cert_dialog_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dialogTitle = view.findViewById(R.id.dialog_title);
        dialogContent = view.findViewById(R.id.dialog_content);
        dialogGroup = view.findViewById(R.id.dialog_group);
        dialogReaders = view.findViewById(R.id.dialog_readers);
        dialogError = view.findViewById(R.id.dialog_error);
        groupCertificate = view.findViewById(R.id.groupCertificate);
        dialogContinue = view.findViewById(R.id.dialog_continue);
        dialogCancel = view.findViewById(R.id.dialog_cancel);
        pinText = view.findViewById(R.id.pinText);
        certificateProgressBar = view.findViewById(R.id.certificate_progress_bar);

        initViews();
        setClickListeners();
    }

    private void setClickListeners() {
        dialogContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogContinue();
            }
        });
        dialogReaders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogReaders();
            }
        });

        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCancel();
            }
        });
    }

    /**
     * In the PIN step this returns to the list: it drops the chosen certificate, restores the
     * button text, empties the PIN and hides the keyboard. In the list step it closes the dialog,
     * and in immersive mode also finishes the host activity.
     */
    protected void dialogCancel() {

        // Si no hay certificado se cancela el evento
        if (null != certificateEntity) {
            certificateEntity = null;
            dialogContinue.setText(R.string.select_cert);

            groupCertificate.setVisibility(View.VISIBLE);
            pinText.setVisibility(View.GONE);
            pinText.setText("");
            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pinText.getWindowToken(), 0);
            pinText.clearFocus();
        } else {
            dismiss();
            if (immersive) {
                getActivity().finish();
            }
        }
    }


    protected void dialogContinue() {

        // Si no hay certificado seleccionado se procesa el evento del dialogo
        if (null == certificateEntity) {
            // With nothing checked the id is -1, which no view has, so findViewById returns null
            // and the toast below asks for a choice without changing state.
            int radioButtonID = groupCertificate.getCheckedRadioButtonId();
            RadioButton radioButton = groupCertificate.findViewById(radioButtonID);

            if (null == radioButton){
                Toast.makeText(getContext(), R.string.select_certificate, Toast.LENGTH_LONG).show();
                return;
            }

            CharSequence selectedCertificate = radioButton.getText();
            // The tag holds the CertificateEntity attached when the radio buttons were created.
            certificateEntity = (CertificateEntity) radioButton.getTag();

            Log.i("CertificateDialogFragment", "Using " + selectedCertificate + " label: "
                    + certificateEntity.getTitle());

            groupCertificate.setVisibility(View.GONE);
            pinText.setVisibility(View.VISIBLE);
            pinText.requestFocus();

            InputMethodManager inputMethodManager =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(pinText, InputMethodManager.SHOW_IMPLICIT);

            // The keyboard's Done action presses continue; since a certificate is now set, that
            // press runs the second step.
            pinText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        dialogContinue.performClick();
                        return true;
                    }
                    return false;
                }
            });
            dialogContinue.setText(R.string.accept);
            // Returning here keeps the PIN from being read on the same press that chose the
            // certificate.
            return;
        }

        // The PIN is passed exactly as typed and may be empty; the host activity must be a
        // GenericActivity for the cast to succeed.
        String pin = pinText.getText().toString();
        // Ahora mismo ya se ha seleccionado el certificado
        if(isSignature()) {
            ((GenericActivity)getActivity()).processSign(certificateEntity, pin);
        } else {
            ((GenericActivity)getActivity()).processAuth(certificateEntity, pin);
        }
    }

    /**
     * True for the signing types (P12, smartcard, NFC) and false for authentication and any other
     * type.
     */
    private boolean isSignature() {
            return Constants.TYPE_SIGN_P12.equals(type) || Constants.TYPE_SIGN_SMART.equals(type)
                    || Constants.TYPE_SIGN_SMART.equals(type) || Constants.TYPE_SIGN_NFC.equals(type);
    }

    /**
     * True only for the DNIE_SIGN and CARTAO_SIGN categories; certificates of any other category
     * count as non-signing.
     */
    private boolean isSignatureSmartcard(CertificateEntity certificateEntity) {
        return certificateEntity.getCategory() == CertificateCategory.DNIE_SIGN
                || certificateEntity.getCategory() == CertificateCategory.CARTAO_SIGN;
    }

    /**
     * Opens the readers link from the string resources in an external viewer; the link is made
     * visible only for smartcard types when no certificate is found.
     */
    public void dialogReaders() {

        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_smartcards))));
    }


    /**
     * Sets the titles for the operation type and starts the load that fits it. For example,
     * TYPE_AUTH_NFC sets the NFC texts, shows the spinner and loads on the executor, while the P12
     * and default branches load right away on the calling thread.
     */
    public void initViews() {

        if(getDialog() != null && getDialog().getWindow() != null
                && getDialog().getWindow().getDecorView() != null
                && getDialog().getWindow().getDecorView().getBackground() != null) {
            getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        }

        String path = AppPreferences.getInstance(getContext()).getCertFolder();

        // La busqueda de certificados depende del tipo de operación
        switch (type) {
            case Constants.TYPE_SIGN_P12:
            case Constants.TYPE_AUTH_P12:
                dialogTitle.setText(R.string.title_p12);
                dialogGroup.setText(R.string.group_p12);
                dialogContent.setText(R.string.content_p12);
                // For P12 the explanation stays hidden unless the list turns out empty, where
                // updateUiWithCertificate shows it again.
                dialogContent.setVisibility(View.GONE);
                updateUiWithCertificate(TalvivanApi.loadCertificatesSD(getContext(), path));
                break;
            case Constants.TYPE_SIGN_SMART:
            case Constants.TYPE_AUTH_SMART:
                dialogTitle.setText(R.string.title_smartcard);
                dialogContent.setText(R.string.content_smartcard);
                dialogGroup.setText(R.string.group_smartcard);
                showLoading();
                loadSmartcardCertificates();
                break;
            case Constants.TYPE_SIGN_NFC:
            case Constants.TYPE_AUTH_NFC:
                dialogTitle.setText(R.string.title_nfc);
                dialogContent.setText(R.string.content_nfc);
                dialogGroup.setText(R.string.group_nfc);
                showLoading();
                loadSmartcardCertificates();
                break;
            default:
                dialogTitle.setText(R.string.title_p12);
                dialogContent.setText(R.string.content_p12);
                dialogGroup.setText(R.string.group_p12);
                updateUiWithCertificate(TalvivanApi.loadCertificatesInstalled(getContext()));
                break;
        }

    }

    /**
     * Posting is needed because loadSmartcardCertificates calls this from the executor thread. Any
     * exception in the update, for example when views are no longer usable after the dialog
     * closed, is caught and only logged.
     */
    protected void updateUiWithCertificate(List<CertificateEntity> listaCertificados) {
        mainHandler.post(() -> {
            try {
                if (listaCertificados == null || listaCertificados.isEmpty()) {
                    Log.d("CertificateDialogFragment", "No found certificates in directory.");
                    // Empty or null list: continue is hidden. Smartcard types also show the
                    // readers link and then fall through; NFC and P12 show the error and
                    // explanation and hide the group label; any other type only changes the group
                    // label to the no-certificate text.
                    dialogContinue.setVisibility(View.GONE);
                    switch (type) {
                        case Constants.TYPE_SIGN_SMART:
                        case Constants.TYPE_AUTH_SMART:
                            // Solo para tarjetas se muestra el enlace a lectores
                            dialogReaders.setVisibility(View.VISIBLE);
                            // fall through
                        case Constants.TYPE_SIGN_NFC:
                        case Constants.TYPE_AUTH_NFC:
                        case Constants.TYPE_SIGN_P12:
                        case Constants.TYPE_AUTH_P12:
                            dialogError.setVisibility(View.VISIBLE);
                            dialogContent.setVisibility(View.VISIBLE);
                            dialogGroup.setVisibility(View.GONE);
                            break;
                        default:
                            dialogGroup.setText(R.string.no_cert);
                            break;
                    }
                    return;
                }
                createRadioButtonsWithCertificates(listaCertificados);
            } catch (Exception ex) {
                Log.e(getClass().getCanonicalName(),
                        "Trying to update a missing dialog");
            }
        });
    }

    /**
     * Keeps a card certificate only when its category agrees with the operation. For
     * TYPE_SIGN_SMART only DNIE_SIGN and CARTAO_SIGN remain; for TYPE_AUTH_SMART those two are
     * removed. Removing from a copy while iterating the original avoids a
     * ConcurrentModificationException.
     */
    protected void loadSmartcardCertificates() {
        executor.execute(() -> {
            List<CertificateEntity> smartcardCertificates = TalvivanApi.loadCertificatesSmartcard(getContext());

            List<CertificateEntity> filteredList = new ArrayList<>(smartcardCertificates);

            for (CertificateEntity cert : smartcardCertificates) {
                if (isSignature() != isSignatureSmartcard(cert)) {
                    filteredList.remove(cert);
                }
            }

            // Both calls post to the same main looper in order, so the spinner is hidden before
            // the list is drawn.
            hideLoading();
            updateUiWithCertificate(filteredList);
        });
    }

    /**
     * Adds one radio button per certificate with the entity as its tag, and checking any of them
     * enables continue. When the group then holds exactly one child, that button is checked and
     * continue enabled, so a single certificate needs no tap.
     */
    private void createRadioButtonsWithCertificates(List<CertificateEntity> list) {
        for (CertificateEntity cert : list) {
            AppCompatRadioButton button = new AppCompatRadioButton(getContext());
            button.setText(cert.getTitle());
            button.setTag(cert);

            button.setTextAppearance(getActivity(), R.style.TalvivanRadioGroup);

            groupCertificate.addView(button);
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    dialogContinue.setEnabled(true);
                }
            });
        }
        if (groupCertificate.getChildCount() == 1){
            RadioButton radioButton = (RadioButton) groupCertificate.getChildAt(0);
            radioButton.setChecked(true);
            dialogContinue.setEnabled(true);
        }
    }

    /**
     * shutdown refuses new tasks but does not interrupt a load already running, which still posts
     * its result afterwards.
     */
    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Posting lets this be called from any thread; the null check covers a call before the
     * progress bar is bound.
     */
    public void showLoading() {
        mainHandler.post(() -> {
            if (certificateProgressBar != null) {
                certificateProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    public void hideLoading() {
        mainHandler.post(() -> {
            if (certificateProgressBar != null) {
                certificateProgressBar.setVisibility(View.GONE);
            }
        });
    }

    public static Builder builder() {
        return new Builder();
    }


    /**
     * Each setter stores its value under the key that onCreate reads; build attaches the collected
     * bundle to a new fragment.
     */
    public static class Builder implements DialogBuilder<CertificateDialogFragment> {

        Bundle args = new Bundle();

        public Builder type(String type) {
            args.putString(ARG_TYPE, type);
            return this;
        }

        public Builder immersive(boolean immersive) {
            args.putBoolean(ARG_IMMERSIVE, immersive);
            return this;
        }

        @Override
        public CertificateDialogFragment build() {
            CertificateDialogFragment fragment = new CertificateDialogFragment();
            fragment.setArguments(this.args);
            return fragment;
        }
    }

}
