/*
 * Reports an app launch to a remote collection service in two asynchronous steps. sendCollect
 * points the shared CollectClient at a server URL and credentials read from string resources,
 * describes this install as a mobile session (fixed ids and version, OS release with API level,
 * and two metadata items), and sends it. Only when the service reports the session saved does the
 * callback send a second, APP_START event tied to that session; a failed save is only logged.
 * Exceptions raised while setting up are caught and logged, so they don't reach the caller.
 */
package com.talvivan.app.utils;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.talvivan.collect.client.CollectClient;
import com.talvivan.collect.client.SessionEventCallback;
import com.talvivan.collect.model.ClientType;
import com.talvivan.collect.model.CollectEvent;
import com.talvivan.collect.model.CollectSession;
import com.talvivan.collect.model.MetadataItem;
import com.talvivan.collect.service.exception.EventError;

import java.util.ArrayList;

import talvivan.mobile.R;

/**
 * Helper class to send analytics about users of the app
 *
 */
public class CollectHelper {



  public static void sendCollect(Context context) {

    try {
      // The client is a shared instance, so each call resets the URL and credentials on the same
      // object.
      final CollectClient collectClient = CollectClient.getInstance();
      collectClient.setUrl(context.getString(R.string.COLLECT_SERVER));
      collectClient.setApiAuth(context.getString(R.string.COLLECT_AUTH_USER), context.getString(R.string.COLLECT_AUTH_PASS));

      final CollectSession session = new CollectSession();
      session.setClientType(ClientType.MOBILE);
      session.setApplicationId("PLATFORM_ANDROID");
      session.setClientId("talvivan mobile");
      session.setApplicationVersion("4.1.11");
      session.setOsName("Android");
      // Joins the release name and API level, e.g. release "13" with SDK_INT 33 gives "13 (33)".
      session.setOsVersion(Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");

      MetadataItem bundleIdentifier = new MetadataItem();
      bundleIdentifier.setKey("bundle-identifier");
      bundleIdentifier.setValue("talvivan.mobile");
      MetadataItem deviceModel = new MetadataItem();
      deviceModel.setKey("device-model");
      // Joins maker and model with a dash, e.g. maker "X" and model "Y" give "X - Y".
      deviceModel.setValue(Build.MANUFACTURER + " - " + Build.MODEL);
      ArrayList<MetadataItem> metadata = new ArrayList<MetadataItem>();
      metadata.add(bundleIdentifier);
      metadata.add(deviceModel);
      session.setMetadataItems(metadata);
      // The start event is sent only from the success branch of this callback, so it always
      // follows a saved session.
      collectClient.sendAsync(session, new SessionEventCallback() {
        @Override
        public void onSaved(String sessionId) {
          Log.d("TalvivanCollect", "Collect session established");
          // Builds the start event from the ids held by the captured session object; the sessionId
          // argument itself is not read.
          CollectEvent collectEvent = new CollectEvent();
          collectEvent.setEventType("APP_START");
          collectEvent.setApplicationId(session.getApplicationId());
          collectEvent.setSessionId(session.getSessionId());
          collectEvent.setClientId(session.getClientId());
          collectClient.sendAsync(collectEvent);
        }

        @Override
        public void onError(EventError e) {
          // There is no retry here: a failed session means no APP_START event is sent for this
          // launch.
          Log.e("TalvivanCollect", "Unable to start collect session");
        }
      });
    } catch (Exception e) {
      // Catches setup failures such as a missing string resource and logs them under the class
      // name instead of propagating them.
      Log.e(CollectHelper.class.getCanonicalName(), e.getLocalizedMessage(), e);
    }
  }


}
