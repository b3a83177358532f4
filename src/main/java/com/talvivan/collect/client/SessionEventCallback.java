package com.talvivan.collect.client;

import com.talvivan.collect.service.exception.EventError;

/**
 * Result of sending a session: the id the server gave it, or the error.
 */
public interface SessionEventCallback {

    void onSaved(String value);

    void onError(EventError eventError);
}
