/*
 * Subclass of NfcCanDialogFragment that binds its views, click handlers and the previousCan
 * argument around the fragment lifecycle. onCreate reads the arguments and registers this fragment
 * with its own notifier. onCreateView keeps or inflates the content view, and onViewCreated fires
 * the notifier so onViewChanged looks up views, wires the two buttons and then calls initViews.
 * onDestroyView drops the view references, and FragmentBuilder_ creates instances with the
 * argument bundle set.
 */
package com.talvivan.app.views.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import talvivan.mobile.R;

public final class NfcCanDialogFragment_
    extends NfcCanDialogFragment
    implements HasViews, OnViewChangedListener
{

    public final static String PREVIOUS_CAN_ARG = "previousCan";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is swapped in so that the registration inside init_ goes to it,
        // and the previous one is restored afterwards; init_ runs before super.onCreate, so
        // previousCan is already set when the parent's onCreate runs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView or after onDestroyView there is no view, so every lookup yields null
        // and onViewChanged skips attaching listeners.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // The parent's own view wins; the layout is inflated only when the parent returns none.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.nfc_can_dialog_fragment, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these keeps the destroyed view hierarchy from being held while the fragment
        // instance outlives its view.
        contentView_ = null;
        dialogTitle = null;
        dialogContent = null;
        canText = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after the parent's onViewCreated and leads to onViewChanged with this fragment as
        // the view source.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static NfcCanDialogFragment_.FragmentBuilder_ builder() {
        return new NfcCanDialogFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        dialogTitle = ((TextView) hasViews.internalFindViewById(R.id.dialog_title));
        dialogContent = ((TextView) hasViews.internalFindViewById(R.id.dialog_content));
        canText = ((EditText) hasViews.internalFindViewById(R.id.can_text));
        View view_dialog_continue = hasViews.internalFindViewById(R.id.dialog_continue);
        View view_dialog_cancel = hasViews.internalFindViewById(R.id.dialog_cancel);
        // A layout without this button simply gets no click handler instead of failing.
        if (view_dialog_continue!= null) {
            view_dialog_continue.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NfcCanDialogFragment_.this.dialogContinue();
                }

            });
        }
        if (view_dialog_cancel!= null) {
            view_dialog_cancel.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    NfcCanDialogFragment_.this.dialogCancel();
                }

            });
        }
        // initViews runs last, so it sees every field bound above.
        this.initViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        if (args!= null) {
            // If the key is absent, previousCan keeps whatever value it already had.
            if (args.containsKey(PREVIOUS_CAN_ARG)) {
                previousCan = args.getString(PREVIOUS_CAN_ARG);
            }
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<NfcCanDialogFragment_.FragmentBuilder_, NfcCanDialogFragment>
    {


        @Override
        public NfcCanDialogFragment build() {
            NfcCanDialogFragment_ fragment_ = new NfcCanDialogFragment_();
            // args holds whatever previousCan() put in before build was called.
            fragment_.setArguments(args);
            return fragment_;
        }

        public NfcCanDialogFragment_.FragmentBuilder_ previousCan(String previousCan) {
            // This literal matches PREVIOUS_CAN_ARG, which is the key injectFragmentArguments_
            // reads back.
            args.putString("previousCan", previousCan);
            return this;
        }

    }

}
