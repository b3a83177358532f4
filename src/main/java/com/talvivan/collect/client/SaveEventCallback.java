package com.talvivan.collect.client;

import com.talvivan.collect.model.CollectEvent;
import com.talvivan.collect.service.exception.EventError;

/**
 * Result of sending an event: the id the server gave it, or the error.
 */
public interface SaveEventCallback {

    void onSaved(CollectEvent collectEvent, String value);

    void onError(CollectEvent collectEvent, EventError eventError);
}
