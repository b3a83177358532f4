/*
 * Shows a message dialog with a title, a body and one continue button that dismisses it. The
 * Builder puts the title and message into the fragment's arguments bundle. onCreate reads them
 * back, and onViewCreated binds the two text views and fills them through initViews before wiring
 * the button. Because the texts live in the arguments rather than only in fields, they can be read
 * again when the system recreates the fragment.
 */
package com.talvivan.app.views.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.talvivan.app.views.dialogs.builder.DialogBuilder;

import talvivan.mobile.R;

public class AcceptDialogFragment extends DialogFragment {

    /**
     * Keys shared by the Builder, which writes them, and onCreate, which reads them.
     */
    static final String ARG_TITLE = "title";
    static final String ARG_MESSAGE = "message";

    String title;
    String message;

    TextView dialogTitle, dialogContent;


    public AcceptDialogFragment() { }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        // Without arguments both texts stay null, and initViews then shows empty strings.
        if(arguments != null){
            title = arguments.getString(ARG_TITLE);
            message = arguments.getString(ARG_MESSAGE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.acept_dialog_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        dialogTitle = view.findViewById(R.id.dialog_title);
        dialogContent = view.findViewById(R.id.dialog_content);

        initViews();

        view.findViewById(R.id.dialog_continue).setOnClickListener(v -> dialogContinue());
    }

    /**
     * Overridable so a subclass can act before or instead of dismissing.
     */
    protected void dialogContinue(){
        dismiss();
    }

    /**
     * Must run after dialogTitle and dialogContent are bound, or setText fails on null. Setting
     * the decor background alpha to zero leaves only the layout's own background visible as the
     * dialog shape.
     */
    public void initViews() {
        setStyle(STYLE_NO_TITLE,0);
        if(getDialog() != null && getDialog().getWindow() != null
                && getDialog().getWindow().getDecorView() != null
                && getDialog().getWindow().getDecorView().getBackground() != null) {
            getDialog().getWindow().getDecorView().getBackground().setAlpha(0);
        }

        dialogTitle.setText(this.title != null ? this.title : "");
        dialogContent.setText(this.message != null ? this.message : "");
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder implements DialogBuilder<AcceptDialogFragment> {

        /**
         * Calling title or message again replaces the earlier value under the same key.
         */
        Bundle args = new Bundle();

        public Builder title(String title) {
            args.putString(ARG_TITLE, title);
            return this;
        }

        public Builder message(String message) {
            args.putString(ARG_MESSAGE, message);
            return this;
        }

        @Override
        public AcceptDialogFragment build() {
            AcceptDialogFragment fragment = new AcceptDialogFragment();
            fragment.setArguments(this.args);
            return fragment;
        }
    }
}
