package com.talvivan.app.views.dialogs.builder;

import androidx.fragment.app.DialogFragment;

/**
 * Interface for implementing builder pattern to create DialogFragment dialogs
 * @param <F> The specific class of DialogFragment being built
 */
public interface DialogBuilder<F extends DialogFragment> {

    /**
     * Creates and returns the DialogFragment instance
     * @return A configured DialogFragment instance
     */
    F build();
}
