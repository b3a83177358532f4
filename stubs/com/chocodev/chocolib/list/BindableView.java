// Stand-in for chocolib's BindableView (com.chocodev.chocolib.list), a library no registry serves:
// a row view that CBaseAdapter creates from its class and fills with one model item through bind.
package com.chocodev.chocolib.list;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BindableView<M> extends FrameLayout {

    public BindableView(Context context) {
        super(context);
    }

    /**
     * Shows the item at position of a list of count items.
     */
    public abstract void bind(M model, int position, int count);
}
