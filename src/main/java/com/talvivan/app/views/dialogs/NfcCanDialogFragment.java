/*
 * Asks for the CAN code and hands the typed text to a callback. The Builder can store a previous
 * value in the arguments; onCreate reads it and initViews fills the field with it after
 * onViewCreated binds the views. Continue passes the field's text to the callback set through
 * setCallbackWaitBackground and closes; Cancel closes without calling it.
 */
package com.talvivan.app.views.dialogs;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.talvivan.app.utils.CallbackWaitBackground;
import com.talvivan.app.views.dialogs.builder.DialogBuilder;

import talvivan.mobile.R;

/**
 * {@link DialogFragment} displays when user needs to enter CAN code to be able to authenticate or sign with DNIe
 */
public class NfcCanDialogFragment extends DialogFragment {

    /**
     * Optional argument key; a null value leaves the field empty.
     */
    static final String ARG_PREVIOUS_CAN = "previousCan";

    TextView dialogTitle;
    TextView dialogContent;
    EditText canText;

    /**
     * Receives the entered text; it is set through the setter, not carried in the arguments.
     */
    CallbackWaitBackground callbackWaitBackground;

    String previousCan;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args!=null) {
            previousCan = args.getString(ARG_PREVIOUS_CAN);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.nfc_can_dialog_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dialogTitle = view.findViewById(R.id.dialog_title);
        dialogContent = view.findViewById(R.id.dialog_content);
        canText = view.findViewById(R.id.can_text);

        // Runs before the buttons are wired and uses only the three views found above.
        initViews();

        Button dialogContinue = view.findViewById(R.id.dialog_continue);
        // Buttons missing from the layout are skipped rather than causing a failure.
        if (dialogContinue != null) {
            dialogContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogContinue();
                }
            });
        }
        Button dialogCancel = view.findViewById(R.id.dialog_cancel);
        if (dialogCancel != null) {
            dialogCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogCancel();
                }
            });
        }
    }
    
    /**
     * Sends the text exactly as typed, an empty string included, with no checks, then dismisses.
     */
    protected void dialogContinue() {
        if (callbackWaitBackground != null) {
            // Execute the callback
            callbackWaitBackground.onResult(canText.getText().toString());
        }
        // Close the dialog
        dismiss();
    }

    /**
     * Never calls the callback, so the caller gets no result when the dialog is cancelled.
     */
    protected void dialogCancel() {
        // Close the dialog
        dismiss();
    }

    public void initViews() {
        setStyle(STYLE_NO_TITLE, 0);
        // Hide background
        if (getDialog() != null) {
            if(getDialog().getWindow() != null) {
                if(getDialog().getWindow().getDecorView() != null) {
                    Drawable background = getDialog().getWindow().getDecorView().getBackground();
                    if (background != null) {
                        background.setAlpha(0); // 0-255
                    }
                }
            }
        }

        dialogTitle.setText(R.string.nfc_dialog_title);
        dialogContent.setText(R.string.nfc_dnie_dialog_content);
        // Fills the field with the earlier CAN code so the user can confirm or correct it.
        if(previousCan != null && canText != null) {
            canText.setText(previousCan);
        }
    }


    public void setCallbackWaitBackground(CallbackWaitBackground callbackWaitBackground) {
        this.callbackWaitBackground = callbackWaitBackground;
    }

    public static class Builder implements DialogBuilder<NfcCanDialogFragment> {

        Bundle args = new Bundle();

        @Override
        public NfcCanDialogFragment build() {
            NfcCanDialogFragment fragment = new NfcCanDialogFragment();
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Stores the value for onCreate to read; passing null has the same effect as not calling
         * this.
         */
        public Builder previousCan(String previousCan) {
            args.putString(ARG_PREVIOUS_CAN, previousCan);
            return this;
        }
    }

    public static Builder builder() {
        return new Builder();
    }


}
