/*
 * Builds usage events for app screens and for the signature, authentication and
 * digitalized-document flows, and posts them to a collection service through CollectClient. Each
 * public event method fills a Bundle with the request parameters and its own flags, then calls
 * sendEvent. The first sendEvent call creates a session and waits for the server to save it, then
 * calls itself again to send the event with that session's id. The Bundle is turned into metadata
 * items, and "null" placeholder strings are dropped. The one shared instance keeps the session, so
 * every later event reuses it.
 */
package com.talvivan.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.talvivan.collect.client.CollectClient;
import com.talvivan.collect.client.SessionEventCallback;
import com.talvivan.collect.model.ClientType;
import com.talvivan.collect.model.CollectEvent;
import com.talvivan.collect.model.CollectSession;
import com.talvivan.collect.model.MetadataItem;
import com.talvivan.collect.service.exception.EventError;
import com.talvivan.lib.bean.TalvivanParams;
import com.talvivan.lib.bean.cert.CertificateCategory;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import talvivan.mobile.R;

public class Analytics {


    /**
     * Created lazily by getInstance with a double-checked lock; it keeps the Context from the
     * first call.
     */
    private static Analytics instance;

    private final boolean useFirebaseEvents = false;
    /**
     * These two ids are set on both the session and every event, so they must match between them.
     */
    private final String collectClientId = "talvivan mobile";
    private final String collectApplicationId = "PLATFORM_ANDROID";

    /**
     * Null until the first event. createSession assigns it before the server save is sent, so
     * later calls take the send branch even while that save is still pending. onError sets it back
     * to null.
     */
    private CollectSession collectSession;
    private final Context context;
    private final CollectClient collectClient;

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static Analytics getInstance(Context context){
        if(instance == null){
            synchronized (Analytics.class){
                if(instance==null){
                    instance = new Analytics(context);
                }
            }
        }
        return instance;
    }


    /**
     * The CollectClient is configured once, here, from string resources, before any event can be
     * sent.
     */
    private Analytics(Context context){
        this.context = context;
        collectClient = getCollectClient();
    }


    /**
     * Event type names sent as CollectEvent types; sendEvent replaces both open names with
     * APP_START.
     */
    private static final String APP_START = "APP_START";
    private static final String APP_OPEN = "APP_OPEN";
    private static final String APP_OPEN_URL = "APP_OPEN_URL";
    private static final String WIZARD_OPEN = "WIZARD_OPEN";
    private static final String SETTINGS_OPEN = "SETTINGS_OPEN";
    private static final String DOCUMENT_VIEW_OPEN= "DOC_VIEW_OPEN";
    private static final String DOCUMENT_DIGITALIZED_OPEN= "DOC_DIGITALIZED_OPEN";
    private static final String REQUEST_SIGNATURE= "REQUEST_SIGNATURE";
    private static final String REQUEST_AUTHENTICATION="REQUEST_AUTHENTICATION";
    private static final String REQUEST_DIGITALIZED="REQUEST_DIGITALIZED";
    private static final String SUCCESS_SIGNATURE="SUCCESS_SIGNATURE";
    private static final String SUCCESS_AUTHENTICATION="SUCCESS_AUTHENTICATION";
    private static final String SUCCESS_DIGITALIZED="SUCCESS_DIGITALIZED";
    private static final String FAIL_SIGNATURE="FAIL_SIGNATURE";
    private static final String FAIL_AUTHENTICATION="FAIL_AUTHENTICATION";
    private static final String FAIL_DIGITALIZED="FAIL_DIGITALIZED";

    /**
     * Public user-preference keys; in this class only the immersion key is used, as a Firebase
     * user property name.
     */
    public static final String PREF_IMMERSION_MODE_ENABLED = "immersionModeEnabled";
    public static final String PREF_TOUCH_ID_ENABLED = "touchIdEnabled";
    public static final String PREF_STYLUS_SELECTED = "stylus";

    /**
     * Bundle keys that become metadata item keys on each event.
     */
    private static final String SCHEME_SESSION_ID = "scheme_session_id";
    private static final String SCHEME_URL_TALVIVAN = "scheme_url";
    private static final String SCHEME_API_KEY = "scheme_apikey";
    private static final String SCHEME_API_PASS_SHA256 = "scheme_apipass_sha256";
    private static final String SCHEME_OPERATION = "scheme_operation";
    private static final String SCHEME_ALGORITHM = "scheme_sign_algorithm";
    private static final String SCHEME_ID_DOCUMENTS = "scheme_id_documents";
    private static final String CONFIG_IMMERSIVE = "config_immersive";
    private static final String CONFIG_STYLUS = "config_stylus";
    private static final String PARAM_CERT_SELECTION = "param_cert_selection";
    private static final String PARAM_CERT_CATEGORY = "param_cert_category";
    private static final String PARAM_DIGITALIZED_POS_ENABLED = "param_dig_pos_enabled";
    private static final String ERROR_CODE = "error_code";
    private static final String ERROR_MESSAGE = "error_message";

    /**
     * Values callers pass as certSelection to the request methods.
     */
    public static final String CERT_SELECTION_KEYCHAIN = "cert_keychain";
    public static final String CERT_SELECTION_FILE = "cert_file";
    public static final String CERT_SELECTION_DNIE_NFC = "cert_dnie_nfc";
    public static final String CERT_SELECTION_DNIE_READER = "cert_dnie_reader";


    /**
     * Two paths. With no session, it creates one and retries from onSaved. At that point
     * collectSession is set, so the retry sends the event and cannot loop. With a session, it
     * sends the event at once without a callback.
     */
    private void sendEvent(final String eventName, final Bundle params){

        if(collectSession == null) {
            createSession(new SessionEventCallback() {
                @Override
                public void onSaved(String sessionId) {
                    // Runs only after the server has saved the session; params is the same Bundle
                    // captured from the first call.
                    sendEvent(eventName, params);
                }

                @Override
                public void onError(EventError eventError) {
                    // The unsaved session is dropped, so the next event creates it again.
                    collectSession = null;
                    // With a null error nothing is logged. Otherwise the exception's message is
                    // used, or the error's toString when there is no exception.
                    if(eventError != null){
                        Throwable e = eventError.getException();
                        String message = e!=null?e.getLocalizedMessage():eventError.toString();
                        Log.e(Analytics.class.getCanonicalName(), message, e);
                    }
                }
            });
        } else {

            // Open events are reported as a start event
            String event = (eventName.equals(APP_OPEN) || eventName.equals(APP_OPEN_URL))?
               APP_START : eventName;

            // A new event is built per call with the current session's id; the Bundle's contents
            // travel only as metadata items.
            CollectEvent collectEvent = new CollectEvent();
            collectEvent.setEventType(event);
            collectEvent.setApplicationId(collectApplicationId);
            collectEvent.setSessionId(collectSession.getSessionId());
            collectEvent.setClientId(collectClientId);
            collectEvent.setMetadataItems(metadataFromBundle(params));
            // Sent without a callback, so send failures are not seen here.
            collectClient.sendAsync(collectEvent);
        }
    }

    public void appOpen(){
        sendEvent(APP_OPEN, new Bundle());
    }

    /**
     * params must be non-null, because bundleWithParams reads its getters without checking.
     */
    public void appOpenFromUrl(TalvivanParams params){
        sendEvent(APP_OPEN_URL, bundleWithParams(params));
    }

    public void wizardOpen(){
        sendEvent(WIZARD_OPEN, new Bundle());
    }

    public void settingsOpen(){
        sendEvent(SETTINGS_OPEN, new Bundle());
    }

    public void documentViewOpen(TalvivanParams params, boolean immersive){
        Bundle bundle = bundleWithParams(params);
        bundle.putBoolean(CONFIG_IMMERSIVE, immersive);

        sendEvent(DOCUMENT_VIEW_OPEN, bundle);
    }

    public void documentDigitalizedOpen(TalvivanParams params, boolean immersive){
        Bundle bundle = bundleWithParams(params);
        bundle.putBoolean(CONFIG_IMMERSIVE, immersive);

        sendEvent(DOCUMENT_DIGITALIZED_OPEN, bundle);
    }

    public void requestSignature(TalvivanParams params, String certSelection, boolean immersive){
        Bundle bundle = bundleWithParams(params);
        // A null selection is stored as the string "null", which metadataFromBundle then drops. So
        // no param_cert_selection item is sent, rather than a null value.
        bundle.putString(PARAM_CERT_SELECTION, certSelection != null ? certSelection : "null");
        bundle.putBoolean(CONFIG_IMMERSIVE, immersive);

        sendEvent(REQUEST_SIGNATURE, bundle);
    }

    public void requestAuthentication(TalvivanParams params, String certSelection, boolean immersive){
        Bundle bundle = bundleWithParams(params);
        bundle.putString(PARAM_CERT_SELECTION, certSelection != null ? certSelection : "null");
        bundle.putBoolean(CONFIG_IMMERSIVE, immersive);

        sendEvent(REQUEST_AUTHENTICATION, bundle);
    }

    public void requestDigitalized(TalvivanParams params, boolean immersive){
        Bundle bundle = bundleWithParams(params);
        bundle.putBoolean(CONFIG_IMMERSIVE, immersive);

        sendEvent(REQUEST_DIGITALIZED, bundle);
    }

    public void successSignature(TalvivanParams params, CertificateCategory certCategory, boolean immersive){
        Bundle bundle = bundleWithParams(params);
        // The enum constant's name is sent, or the "null" placeholder, which is dropped later.
        bundle.putString(PARAM_CERT_CATEGORY, certCategory != null ? certCategory.name() : "null");
        bundle.putBoolean(CONFIG_IMMERSIVE, immersive);

        sendEvent(SUCCESS_SIGNATURE, bundle);
    }

    public void successAuthentication(TalvivanParams params, CertificateCategory certCategory, boolean immersive){
        Bundle bundle = bundleWithParams(params);
        bundle.putString(PARAM_CERT_CATEGORY, certCategory != null ? certCategory.name() : "null");
        bundle.putBoolean(CONFIG_IMMERSIVE, immersive);

        sendEvent(SUCCESS_AUTHENTICATION, bundle);
    }

    public void successDigitalized(TalvivanParams params, String stylus, boolean posEnabled, boolean immersive){
        Bundle bundle = bundleWithParams(params);
        bundle.putString(CONFIG_STYLUS, stylus != null ? stylus : "null");
        bundle.putBoolean(CONFIG_IMMERSIVE, immersive);
        // Key order here does not matter, since metadata is read back by key iteration.
        bundle.putBoolean(PARAM_DIGITALIZED_POS_ENABLED, posEnabled);

        sendEvent(SUCCESS_DIGITALIZED, bundle);
    }

    public void failSignature(TalvivanParams params, CertificateCategory certCategory, boolean immersive, int errorCode, String errorMessage){
        Bundle bundle = bundleWithParams(params);
        bundle.putString(PARAM_CERT_CATEGORY, certCategory != null ? certCategory.name() : "null");
        bundle.putBoolean(CONFIG_IMMERSIVE, immersive);

        // Stored as an int, so it always survives metadataFromBundle; for example, -1 becomes the
        // item value "-1".
        bundle.putInt(ERROR_CODE, errorCode);
        bundle.putString(ERROR_MESSAGE, errorMessage != null ? errorMessage : "null");

        sendEvent(FAIL_SIGNATURE, bundle);
    }

    public void failAuthentication(TalvivanParams params, CertificateCategory certCategory, boolean immersive, int errorCode, String errorMessage){
        Bundle bundle = bundleWithParams(params);
        bundle.putString(PARAM_CERT_CATEGORY, certCategory != null ? certCategory.name() : "null");
        bundle.putBoolean(CONFIG_IMMERSIVE, immersive);

        bundle.putInt(ERROR_CODE, errorCode);
        bundle.putString(ERROR_MESSAGE, errorMessage != null ? errorMessage : "null");

        sendEvent(FAIL_AUTHENTICATION, bundle);
    }

    public void failDigitalized(TalvivanParams params, String stylus, boolean posEnabled, boolean immersive, int errorCode, String errorMessage){
        Bundle bundle = bundleWithParams(params);
        bundle.putString(CONFIG_STYLUS, stylus != null ? stylus : "null");
        bundle.putBoolean(PARAM_DIGITALIZED_POS_ENABLED, posEnabled);
        bundle.putBoolean(CONFIG_IMMERSIVE, immersive);

        bundle.putInt(ERROR_CODE, errorCode);
        bundle.putString(ERROR_MESSAGE, errorMessage != null ? errorMessage : "null");

        sendEvent(FAIL_DIGITALIZED, bundle);
    }


    /**
     * Writes a Firebase user property instead of a collect event, with the value as the text
     * "true" or "false".
     */
    public void setUserPreferenceImmersiveEnabled(boolean enabled){
        FirebaseAnalytics.getInstance(context).setUserProperty(PREF_IMMERSION_MODE_ENABLED, enabled + "");
    }


    /**
     * Starts from a fresh Bundle.
     */
    private Bundle bundleWithParams(TalvivanParams params){
        return bundleWithParams(null, params);
    }

    /**
     * Writes the scheme fields from params; each null field becomes the "null" placeholder.
     */
    private Bundle bundleWithParams(Bundle bundle, TalvivanParams params){
        if(bundle == null) bundle = new Bundle();

        bundle.putString(SCHEME_OPERATION,
                (params.getOperationMode() != null ? params.getOperationMode().name() : "null"));
        bundle.putString(SCHEME_URL_TALVIVAN, (params.getUrlTalvivan() != null ? params.getUrlTalvivan() : "null"));
        bundle.putString(SCHEME_SESSION_ID, (params.getSessionID() != null ? params.getSessionID() : "null"));
        bundle.putString(SCHEME_ID_DOCUMENTS, (params.getIdDocuments() != null ? params.getIdDocuments() : "null"));
        bundle.putString(SCHEME_ALGORITHM,
                (params.getSignatureAlgorithm() != null ? params.getSignatureAlgorithm().name() : "null"));

        // key is assigned before anything in the try can throw, so the catch can only leave pass
        // as its placeholder.
        String key = "null";
        String pass = "null"; //can be only null or hash to not expose user data
        try{
            key = (params.getApiKey() != null ? params.getApiKey() : "null");
            if(params.getApiPass() != null){
                // The password text is encoded with the default charset and hashed with SHA-256;
                // the raw 32-byte digest is then wrapped directly in a String.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                digest.update(params.getApiPass().getBytes());
                pass = new String(digest.digest());
            }
        }catch (NoSuchAlgorithmException ignore){}

        // If hashing is unavailable, the pass entry stays "null" and no pass item is sent, while
        // the API key is still sent.
        bundle.putString(SCHEME_API_KEY, key);
        bundle.putString(SCHEME_API_PASS_SHA256, pass);

        return bundle;
    }

    /**
     * Uses the shared CollectClient singleton, so this server URL and these credentials apply to
     * every user of that instance.
     */
    private CollectClient getCollectClient(){
        CollectClient client = CollectClient.getInstance();

        client.setUrl(context.getString(R.string.COLLECT_SERVER));
        client.setApiAuth(context.getString(R.string.COLLECT_AUTH_USER), context.getString(R.string.COLLECT_AUTH_PASS));

        return client;
    }

    /**
     * Fills the session with client type, ids, app version, OS and device details, then posts it
     * asynchronously. The callback decides whether the pending event is sent.
     */
    private void createSession(SessionEventCallback callback){

        // We save the session object for future requests
        collectSession = new CollectSession();
        collectSession.setClientType(ClientType.MOBILE);
        collectSession.setApplicationId(collectApplicationId);
        collectSession.setClientId(collectClientId);

        try {
            // If the package lookup fails, the error is logged and the version is left unset; the
            // session is still sent.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            collectSession.setApplicationVersion(packageInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(getClass().getCanonicalName(), e.getLocalizedMessage(), e);
        }

        collectSession.setOsName("Android");
        // Gives the release name plus API level, for example "14 (34)".
        collectSession.setOsVersion(Build.VERSION.RELEASE + " ("+android.os.Build.VERSION.SDK_INT+")");

        // Session-level metadata: the package name and a "manufacturer - model" device string.
        MetadataItem bundleIdentifier = new MetadataItem();
        bundleIdentifier.setKey("bundle-identifier");
        bundleIdentifier.setValue(context.getPackageName());

        MetadataItem model = new MetadataItem();
        model.setKey("device-model");
        model.setValue(Build.MANUFACTURER + " - " + Build.MODEL);

        List<MetadataItem> metadataItems = new ArrayList<>();
        metadataItems.add(bundleIdentifier);
        metadataItems.add(model);

        collectSession.setMetadataItems(metadataItems);

        // We can send a session as an event
        collectClient.sendAsync(collectSession, callback);
    }


    /**
     * Converts Bundle entries to key/value items. It keeps Strings other than "null", and Booleans
     * and Integers as their text forms; all other types are dropped. For example,
     * {scheme_operation:"null", config_immersive:true, error_code:3} gives two items,
     * config_immersive "true" and error_code "3". Item order follows the Bundle's key set.
     */
    private List<MetadataItem> metadataFromBundle(Bundle bundle){
        List<MetadataItem> items = new ArrayList<>();

        for(String key: bundle.keySet()) {
            MetadataItem item = new MetadataItem();
            item.setKey(key);

            Object object = bundle.get(key);
            // This is where the "null" placeholders written by the event methods are filtered out.
            if(object != null && object instanceof String  && !"null".equals(object)){
                item.setValue(bundle.getString(key));
                items.add(item);
            }else if(object != null && object instanceof Boolean ) {
                item.setValue(bundle.getBoolean(key) + "");
                items.add(item);
            }else if(object != null && object instanceof Integer) {
                item.setValue(bundle.getInt(key) + "");
                items.add(item);
            }
        }

        return items;
    }

}
