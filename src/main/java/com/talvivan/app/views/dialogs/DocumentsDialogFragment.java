/*
 * Shows a dialog with a transparent background that lists documents and hands the one tapped back
 * to the caller. The caller gets an instance from builder(), then sets the list with setDocs and
 * the receiver with setCallbackWaitBackground before the view is created. onViewCreated binds the
 * title and list, lets initViews fill the adapter from docs, and wires the cancel button and list
 * taps. A tap forwards the item to the callback and dismisses; cancel only dismisses.
 */
package com.talvivan.app.views.dialogs;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.chocodev.chocolib.list.CBaseAdapter;
import com.talvivan.app.utils.CallbackWaitBackground;
import com.talvivan.app.utils.DocPath;
import com.talvivan.app.views.DocView;
import com.talvivan.app.views.dialogs.builder.DialogBuilder;

import java.util.ArrayList;
import java.util.List;

import talvivan.mobile.R;

public class DocumentsDialogFragment extends DialogFragment {

    TextView dialogTitle;
    ListView documentsList;

    List<DocPath> docs = new ArrayList<>();
    /**
     * Built around the list held in docs when the fragment is constructed; setDocs later changes
     * only the field, not this constructor argument.
     */
    CBaseAdapter<DocPath, DocView> adapter = new CBaseAdapter<>(DocPath.class, DocView.class, docs);

    CallbackWaitBackground callbackWaitBackground;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.documents_dialog_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dialogTitle = view.findViewById(R.id.dialog_title);
        documentsList = view.findViewById(R.id.documents_list);
        initViews();
        setListeners();
    }

    protected void dialogCancel() {
        // Close the dialog
        dismiss();
    }

    protected void documentsListItemClicked(DocPath item) {
        // With no callback set, a tap simply closes the dialog.
        if (callbackWaitBackground != null) {
            callbackWaitBackground.onResult(item);
        }
        dismiss();
    }

    public void initViews() {
        setStyle(STYLE_NO_TITLE, 0);
        // Hide background
        if (getDialog() != null && getDialog().getWindow() != null && getDialog().getWindow().getDecorView() != null) {
            Drawable background = getDialog().getWindow().getDecorView().getBackground();
            if (background != null) {
                background.setAlpha(0); // 0-255
            }
        }

        dialogTitle.setText(R.string.select_document);
        // Adds whatever list docs refers to at this moment, which is the one from setDocs if that
        // ran before the view was created.
        adapter.addItems(docs);
        documentsList.setAdapter(adapter);
    }

    private void setListeners() {
        // Looked up through getView(), which is available because this runs from onViewCreated;
        // the null check lets layouts without a cancel button still work.
        Button dialogCancel = getView().findViewById(R.id.dialog_cancel);
        if (dialogCancel != null) {
            dialogCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialogCancel();
                }
            });
        }

        documentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position comes from the same list view the adapter feeds, so it indexes the
                // adapter's rows; the cast matches the adapter's DocPath item type.
                DocPath item = (DocPath) adapter.getItem(position);
                documentsListItemClicked(item);
            }
        });
    }

    /**
     * Only swaps the field; initViews is the only place the list is handed to the adapter, so this
     * must be called before the view is created to affect what is shown.
     */
    public void setDocs(List<DocPath> docs) {
        this.docs = docs;
    }

    public void setCallbackWaitBackground(CallbackWaitBackground callbackWaitBackground) {
        this.callbackWaitBackground = callbackWaitBackground;
    }

    public static class Builder implements DialogBuilder<DocumentsDialogFragment> {

        @Override
        public DocumentsDialogFragment build() {
            // Returns a fragment with no arguments; documents and callback must be supplied
            // afterwards through the setters.
            return new DocumentsDialogFragment();
        }

    }

    public static Builder builder() {
        return new Builder();
    }
}
