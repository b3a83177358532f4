/*
 * Lets the user pick a certificate and, for a non-keychain certificate, enter its PIN, then hands
 * both to the host GenericActivity to sign or authenticate. The Builder puts a mode string and a
 * hide string into the arguments, onCreate reads them, and onViewCreated binds the views before
 * initViews loads certificates as radio buttons and installs the selection listener that drives
 * the flow. Picking a keychain certificate goes to the keychain selection and on to the host; any
 * other category switches the dialog to a PIN step whose Continue calls processSign or
 * processAuth. Every dismissal also finishes the host activity.
 */
package com.talvivan.app.views.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.DialogFragment;

import com.talvivan.app.Constants;
import com.talvivan.app.ExitActivity;
import com.talvivan.app.utils.AppPreferences;
import com.talvivan.app.views.GenericActivity;
import com.talvivan.app.views.dialogs.builder.DialogBuilder;
import com.talvivan.lib.CertificateHandler;
import com.talvivan.lib.api.v3.TalvivanApi;
import com.talvivan.lib.bean.cert.CertificateCategory;
import com.talvivan.lib.bean.cert.CertificateEntity;
import com.talvivan.lib.util.callbacks.ApiCallbackKeychain;

import java.util.ArrayList;
import java.util.List;

import talvivan.mobile.R;

/**
 * {@link DialogFragment} that displays when user wants to sign or authenticate with a local certificate or Keychain certificate.
 */
public class ImmersiveDialogFragment extends DialogFragment {

    /**
     * Argument keys shared by the Builder and onCreate; both values are optional strings.
     */
    static final String ARG_TYPE = "type";
    static final String ARG_HIDE_MOBILE_BUTTONS = "hide_mobile_buttons";

    // SIGN_P12 and SIGN_SMART mean sign, any other type means auth
    String type;
    /**
     * Text searched by shouldHideButton for the tokens P12_FILE, KEYCHAIN and VIEW_DOCUMENT; null
     * hides nothing.
     */
    String hideMobileButtons;

    View dialogBack;
    View dialogCancel;
    View dialogContinue;
    View dialogInfo;
    View dialogDocu;
    View immersiveAction;
    View immersiveInfo;

    TextView dialogTitle;
    TextView dialogContent;

    TextView dialogGroupSign;
    TextView dialogGroupAuth;

    EditText pinText;
    /**
     * Entity behind the checked radio button, null while the certificate list is showing;
     * dialogCancel uses it to tell the PIN step from the list.
     */
    CertificateEntity certificateEntity;
    RadioGroup groupCertificate;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments both fields stay null, which means auth mode with nothing hidden.
        if (args != null) {
            type = args.getString(ARG_TYPE);
            hideMobileButtons = args.getString(ARG_HIDE_MOBILE_BUTTONS);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.immersive_dialog_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dialogTitle = view.findViewById(R.id.dialog_title);
        dialogContent = view.findViewById(R.id.dialog_content);
        dialogGroupSign = view.findViewById(R.id.dialog_group_sign);
        dialogGroupAuth = view.findViewById(R.id.dialog_group_auth);
        groupCertificate = view.findViewById(R.id.groupCertificate);
        dialogCancel = view.findViewById(R.id.dialog_cancel);
        dialogContinue = view.findViewById(R.id.dialog_continue);
        dialogDocu = view.findViewById(R.id.dialog_docu);
        dialogInfo = view.findViewById(R.id.dialog_info);
        dialogBack = view.findViewById(R.id.dialog_back);
        immersiveAction = view.findViewById(R.id.immersive_action);
        immersiveInfo = view.findViewById(R.id.immersive_info);
        pinText = view.findViewById(R.id.pinText);

        // initViews has to come after the lookups above, since it sets visibility on these views
        // and adds buttons to groupCertificate.
        initViews();
        setListeners();
    }

    private void setListeners() {
        dialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCancel();
            }
        });

        dialogContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogContinue();
            }
        });

        dialogDocu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogDocu();
            }
        });

        dialogInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogInfo();
            }
        });

        dialogBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogBack();
            }
        });
    }

    /**
     * Acts as a back step: from the PIN step of a non-keychain certificate it returns to the
     * certificate list, otherwise it dismisses, and onDismiss then finishes the host activity.
     */
    protected void dialogCancel() {
        // If certificateEntity is null or keychain do not show RadioButtons
        if (certificateEntity == null || CertificateCategory.KEYCHAIN.equals(certificateEntity.getCategory())) {
            // Close the dialog
            dismiss();
        } else {
            // Return to the certificate selection
            groupCertificate.clearCheck();
            groupCertificate.setVisibility(View.VISIBLE);
            // Cleared after clearCheck, whose listener call finds no button and returns early, so
            // the next cancel dismisses instead of resetting again.
            certificateEntity = null;
            if (isSign() && !shouldHideButton("VIEW_DOCUMENT")) {
                dialogDocu.setVisibility(View.VISIBLE);
            }
            dialogContinue.setVisibility(View.GONE);
            pinText.setVisibility(View.GONE);
            pinText.setText("");
            // Hides the keyboard that the PIN step opened, using the PIN field's window token.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pinText.getWindowToken(), 0);
            pinText.clearFocus();
        }
    }

    /**
     * Sends the typed PIN, possibly empty, with the selected certificate; this method does not
     * dismiss the dialog. The host must be a GenericActivity, otherwise the cast throws
     * ClassCastException.
     */
    protected void dialogContinue() {
        String pin = pinText.getText().toString();

        if (isSign()) {
            ((GenericActivity) getActivity()).processSign(certificateEntity, pin);
        } else {
            ((GenericActivity) getActivity()).processAuth(certificateEntity, pin);
        }
    }

    /**
     * Asks the host activity to show the document while the dialog stays open.
     */
    protected void dialogDocu() {
        ((GenericActivity) getActivity()).clickOnViewDocumentButton();
    }

    /**
     * Swaps the action panel for the info panel; INVISIBLE keeps the action panel's space so the
     * dialog keeps its size. Cancel and the document button are hidden until dialogBack restores
     * them.
     */
    protected void dialogInfo() {
        immersiveAction.setVisibility(View.INVISIBLE);
        immersiveInfo.setVisibility(View.VISIBLE);
        dialogBack.setVisibility(View.VISIBLE);
        dialogInfo.setVisibility(View.GONE);
        dialogCancel.setVisibility(View.GONE);
        if (isSign()) {
            dialogDocu.setVisibility(View.GONE);
        }
    }

    /**
     * Reverses dialogInfo step for step. The view-document button comes back only when sign mode
     * allows it, it is not hidden and the certificate list (not the PIN step) shows.
     */
    protected void dialogBack() {
        immersiveAction.setVisibility(View.VISIBLE);
        immersiveInfo.setVisibility(View.INVISIBLE);
        dialogBack.setVisibility(View.GONE);
        dialogInfo.setVisibility(View.VISIBLE);
        dialogCancel.setVisibility(View.VISIBLE);
        // Example: in sign mode after a non-keychain pick the list is GONE, so Back leaves the
        // document button hidden as the PIN step had it.
        if (isSign() && !shouldHideButton("VIEW_DOCUMENT") && groupCertificate.getVisibility() == View.VISIBLE) {
            dialogDocu.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the certificate list once per view creation, installs the selection listener and sets
     * the document button's starting visibility.
     */
    public void initViews() {
        // Hide background
        getDialog().getWindow().getDecorView().getBackground().setAlpha(0); // 0-255

        // Load the certificates
        List<CertificateEntity> certificateEntities = new ArrayList<CertificateEntity>();
        // File certificates come from the saved folder when one is set, otherwise from the
        // location loadCertificatesSD uses by default; a hidden P12_FILE skips both. Keychain
        // entries are appended after them.
        if (!shouldHideButton("P12_FILE")) {
            String certFolder = AppPreferences.getInstance(getContext()).getCertFolder();
            if (certFolder == null || certFolder.isEmpty()) {
                certificateEntities.addAll(TalvivanApi.loadCertificatesSD(getContext()));
            } else {
                certificateEntities.addAll(TalvivanApi.loadCertificatesSD(getContext(), certFolder));
            }
        }

        // Only if want to show the button
        if (!shouldHideButton("KEYCHAIN")) {
            // load certificates
            certificateEntities.addAll(CertificateHandler.loadKeychain(getContext()));
        }

        // Create the radio buttons
        createRadioButtonsWithCertificates(certificateEntities);

        // Only one of the two headers is made visible, chosen by isSign.
        if (isSign()) {
            dialogGroupSign.setVisibility(View.VISIBLE);
        } else {
            dialogGroupAuth.setVisibility(View.VISIBLE);
        }

        // Add listener for value changes
        groupCertificate.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // clearCheck reports id -1, which finds no button; the toast then asks for a
                // choice and nothing else changes.
                RadioButton checkedRadioButton = groupCertificate.findViewById(checkedId);
                if (checkedRadioButton == null) {
                    Toast.makeText(getContext(), R.string.select_certificate, Toast.LENGTH_LONG).show();
                    return;
                }
                // The tag was set in createRadioButton, so this is the entity behind the checked
                // button.
                certificateEntity = (CertificateEntity) checkedRadioButton.getTag();
                if (CertificateCategory.KEYCHAIN.equals(certificateEntity.getCategory())) {
                    // Keychain certificates skip the PIN step; the keychain callback decides what
                    // happens next.
                    TalvivanApi.loadCertificatesKeychain(getActivity(), new ApiCallbackKeychain() {
                        @Override
                        public void selectCertificate(CertificateEntity certificateEntity) {
                            // This parameter shadows the field, so the certificate returned by the
                            // keychain, not the radio button's tag, goes to the host, with a null
                            // PIN.
                            if (isSign()) {
                                ((GenericActivity) getActivity()).processSign(certificateEntity, null);
                            } else {
                                ((GenericActivity) getActivity()).processAuth(certificateEntity, null);
                            }
                        }

                        @Override
                        public void fail(int errorCode, String message) {
                            // Resets the selection so cancel dismisses again and the same entry
                            // can be picked once more.
                            groupCertificate.clearCheck();
                            certificateEntity = null;
                            ((GenericActivity) getActivity()).sendFail(errorCode, message);
                        }
                    });

                } else {

                    Log.i("ImmersiveDialogFragment", "Using " + checkedRadioButton.getText() + " label: " + certificateEntity.getTitle());

                    // Valid option make layout changes
                    groupCertificate.setVisibility(View.GONE);
                    // Switches to the PIN step: list and document button hidden, PIN field and
                    // Continue shown.
                    dialogDocu.setVisibility(View.GONE);
                    dialogContinue.setVisibility(View.VISIBLE);
                    pinText.setVisibility(View.VISIBLE);

                    // Show keyboard for pass
                    pinText.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // SHOW_IMPLICIT asks for the keyboard on the PIN field that just took focus.
                    imm.showSoftInput(pinText, InputMethodManager.SHOW_IMPLICIT);
                    // Set again on each non-keychain pick, replacing the previous listener; Done
                    // on the keyboard takes the same path as tapping Continue.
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
                }
            }
        });

        // The document button's first state depends only on the mode and the hide string; the
        // selection listener and dialogInfo change it later.
        if (isSign() && !shouldHideButton("VIEW_DOCUMENT")) {
            dialogDocu.setVisibility(View.VISIBLE);
        } else {
            dialogDocu.setVisibility(View.GONE);
        }
    }

    /**
     * Any other type, including null, counts as auth.
     */
    public boolean isSign() {
        return Constants.TYPE_SIGN_P12.equals(type) || Constants.TYPE_SIGN_SMART.equals(type);
    }

    /**
     * Adds buttons in load order, file certificates first and then keychain ones; categories other
     * than P12 and KEYCHAIN get the card icon.
     */
    private void createRadioButtonsWithCertificates(List<CertificateEntity> certificateEntities) {
        for (CertificateEntity certificateEntity : certificateEntities) {
            if (CertificateCategory.P12.equals(certificateEntity.getCategory())) {
                createRadioButton(certificateEntity, R.drawable.ic_p12);
            } else if (CertificateCategory.KEYCHAIN.equals(certificateEntity.getCategory())) {
                createRadioButton(certificateEntity, R.drawable.ic_keystore);
            } else {
                // Any other category
                createRadioButton(certificateEntity, R.drawable.ic_card);
            }
        }
    }

    /**
     * Substring match: with "P12_FILE,VIEW_DOCUMENT" the file certificates and document button are
     * hidden while keychain entries still load. Any text containing a token hides it, whatever
     * separator is used.
     */
    private boolean shouldHideButton(String value) {
        return hideMobileButtons != null && hideMobileButtons.contains(value);
    }

    /**
     * The entity is stored as the tag so the checked-change listener can read it back.
     */
    private void createRadioButton(CertificateEntity certificateEntity, int drawableId) {
        AppCompatRadioButton radioButton = new AppCompatRadioButton(getContext());
        radioButton.setTextAppearance(getActivity(), R.style.TalvivanRadioGroup);
        radioButton.setText(certificateEntity.getTitle());
        radioButton.setTag(certificateEntity);
        radioButton.setCompoundDrawables(getResources().getDrawable(drawableId), null, null, null);
        // The same icon also replaces the radio's check mark.
        radioButton.setButtonDrawable(drawableId);
        // 12 dp in pixels for the current screen, e.g. 24 px at density 2.0, used as the gap
        // between icon and title.
        int dp12 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
        radioButton.setCompoundDrawablePadding(dp12);
        groupCertificate.addView(radioButton);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Runs on every dismissal, including cancel from the certificate list, and ends the host too;
     * getActivity() can be null by now, hence the check.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        ExitActivity.exitActivity(getContext());
        // Close the host activity
        if (getActivity() != null) {
            getActivity().finish();
        }

    }

    public static class Builder implements DialogBuilder<ImmersiveDialogFragment> {

        /**
         * Collects arguments across chained calls; build attaches this bundle to the new fragment.
         */
        Bundle args = new Bundle();

        @Override
        public ImmersiveDialogFragment build() {
            ImmersiveDialogFragment fragment = new ImmersiveDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Mode string later compared by isSign.
         */
        public Builder type(String type) {
            args.putString(ARG_TYPE, type);
            return this;
        }

        /**
         * Tokens to hide, later searched by shouldHideButton.
         */
        public Builder hideMobileButtons(String hideMobileButton) {
            args.putString(ARG_HIDE_MOBILE_BUTTONS, hideMobileButton);
            return this;
        }

    }

    public static Builder builder() {
        return new Builder();
    }

}
