/*
 * Renders one list row for a DocPath, showing its filename. When the filename is the batch marker,
 * the row shows a localized batch label instead. Position and count are ignored.
 */
package com.talvivan.app.views;

import android.content.Context;
import android.widget.TextView;

import com.chocodev.chocolib.list.BindableView;
import com.talvivan.app.utils.DocPath;
import com.talvivan.app.utils.TalvivanUtils;

import talvivan.mobile.R;

public class DocView extends BindableView<DocPath> {

    TextView text1;

    public DocView(Context context) {
        super(context);
        inflate(context, R.layout.item_layout, this);
        text1 = findViewById(R.id.text1);
    }

    @Override
    public void bind(DocPath model, int position, int count) {
        // The comparison ignores case and is called on the constant, so a null filename is not
        // matched here and falls through to the else branch.
        if (TalvivanUtils.BATCH.equalsIgnoreCase(model.getFilename())) {
            text1.setText(getContext().getString(R.string.documents_batch));
        } else {
            text1.setText(model.getFilename());
        }
    }
}
