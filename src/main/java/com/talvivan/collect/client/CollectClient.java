/*
 * Singleton client that sends sessions and events to a collect server through a Retrofit interface
 * over OkHttp. It is configured at construction from environment variables, and setters rebuild
 * the HTTP client when settings change. Sends are asynchronous; when a send fails or the server
 * answers with an error, the payload is appended as one JSON line to events.json in the unsent
 * folder, guarded by a file lock. A daemon scheduler replays that file every two hours with
 * synchronous calls and keeps only the lines that still fail. Events carry the process-wide
 * defaultSessionId, and currentSession passes the last session's application id on to later
 * events.
 */
package com.talvivan.collect.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.talvivan.collect.client.retrofit.CallbackWithRetry;
import com.talvivan.collect.model.CollectEvent;
import com.talvivan.collect.model.CollectSession;
import com.talvivan.collect.model.MetadataItem;
import com.talvivan.collect.response.SingleResultResponse;
import com.talvivan.collect.service.exception.EventError;
import com.talvivan.collect.util.NetworkUtil;
import com.talvivan.collect.util.UUIDv1;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class CollectClient {

    /**
     * Names of the environment variables that the private constructor reads; COLLECT_APP_ID is
     * consulted only when COLLECT_DEFAULT_APPLICATION is unset.
     */
    public static final String COLLECT_API_USER = "COLLECT_API_USER";
    public static final String COLLECT_API_PASSWORD = "COLLECT_API_PASSWORD";
    public static final String COLLECT_APP_ID = "COLLECT_APP_ID";
    public static final String COLLECT_DEFAULT_APPLICATION_ENVIRONMENT = "COLLECT_DEFAULT_APPLICATION";
    public static final String COLLECT_DEBUG_ENABLED_ENVIRONMENT = "COLLECT_DEBUG_ENABLED";
    public static final String COLLECT_URL_ENVIRONMENT = "COLLECT_SERVER";
    public static final String COLLECT_UNSENT_ENVIRONMENT= "COLLECT_UNSENT_FOLDER";
    /**
     * Seconds applied to each of OkHttp's read, write, connect and whole-call timeouts.
     */
    private static final long DEFAULT_TIMEOUT = 60;
    private static final String UNCONFIGURED_COLLECT_CLIENT = "Unconfigured collect client";
    /**
     * Created eagerly when the class loads, so the environment is read once per class loader and
     * later changes must go through the setters.
     */
    private static final CollectClient INSTANCE = new CollectClient();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Generated once per instance. With a single instance, every event sent by this process
     * carries this id, as do sessions sent without their own id or through the callback overload.
     */
    private final String defaultSessionId = UUIDv1.generateType1UUID().toString();
    private String apiUser;
    private String apiPassword;
    private String defaultApplicationId;
    /**
     * The last session passed to a send method; events without an application id borrow it from
     * here.
     */
    private CollectSession currentSession;
    private CollectRestClient collectRestClient;
    /**
     * Null until setUnsentFolder receives an existing directory, and while it is null, failed
     * sends are not stored anywhere.
     */
    private File unsentFile;
    private LocalFileLock localFileLock;
    private boolean debugEnabled = false;
    private String url;
    private ScheduledExecutorService scheduler;

    private CollectClient() {
        try {
            this.apiUser = System.getenv(COLLECT_API_USER);
            this.apiPassword = System.getenv(COLLECT_API_PASSWORD);
            this.defaultApplicationId = System.getenv(COLLECT_DEFAULT_APPLICATION_ENVIRONMENT);
            if (this.defaultApplicationId == null) {
                this.defaultApplicationId = System.getenv(COLLECT_APP_ID);
            }
            // Read before the folder and URL are set, so their error and debug output already
            // honors the flag.
            this.debugEnabled = "true".equals(System.getenv(COLLECT_DEBUG_ENABLED_ENVIRONMENT));

            // Both setters share one try block: if setUnsentFolder throws, setUrl is skipped,
            // collectRestClient stays null, and each send only logs the unconfigured message.
            this.setUnsentFolder(System.getenv(COLLECT_UNSENT_ENVIRONMENT));
            // With COLLECT_SERVER unset, Retrofit's baseUrl rejects the null URL, the catch below
            // absorbs it, and the client likewise stays unconfigured.
            this.setUrl(System.getenv(COLLECT_URL_ENVIRONMENT));
        } catch (Exception e) {
            // Failures are only printed, and only in debug mode; getInstance still returns the
            // partly configured instance.
            error("Could not initialize CollectClient", e);
        }
    }

    public void setDefaultApplicationId(String defaultApplicationId) {
        this.defaultApplicationId = defaultApplicationId;
    }

    public void sendEventAsync(String clientId, String eventType) {
        CollectEvent collectEvent = new CollectEvent();
        collectEvent.setClientId(clientId);
        collectEvent.setEventType(eventType);
        sendAsync(collectEvent);
    }

    public void sendEventAsync(String clientId, String eventType, SaveEventCallback callback) {
        CollectEvent collectEvent = new CollectEvent();
        collectEvent.setClientId(clientId);
        collectEvent.setEventType(eventType);
        sendAsync(collectEvent, callback);
    }

    /**
     * The lock is created even for a null folder, and File(null, name) then places
     * "event_lock.lock" in the working directory. Each call replaces the scheduler, on a daemon
     * thread, whose first pass runs immediately and then every two hours.
     */
    public void setUnsentFolder(String unsentFolder) throws IOException {
        this.localFileLock = new LocalFileLock(unsentFolder, "event_lock");

        if(unsentFolder != null) {

            if (new File(unsentFolder).isDirectory()) {
                // The path is built by string concatenation, so a folder "/data/collect" yields
                // "/data/collect/events.json".
                this.unsentFile = new File(unsentFolder + "/events.json");
                if (!unsentFile.exists()) {
                    // Ensures the file exists before the first replay pass, which the scheduler
                    // starts without delay.
                    unsentFile.createNewFile();
                }
                // Shutting down the previous scheduler cancels its periodic task, so repeated
                // calls leave a single two-hourly replay.
                if (scheduler != null) {
                    scheduler.shutdown();
                }
                scheduler = Executors.newScheduledThreadPool(1, runnable -> {
                    Thread thread = new Thread(runnable);
                    // A daemon thread, so the replay thread never keeps the JVM alive on its own.
                    thread.setDaemon(true);
                    return thread;
                });
                scheduler.scheduleAtFixedRate(this::processUnsentEvents, 0, 2, TimeUnit.HOURS);
            } else {
                // Only logged in debug mode; no exception reaches the caller for a missing
                // directory.
                error("Unsent folder does not exists or not a directory:{}", unsentFolder);
            }
        }

    }

    public static CollectClient getInstance() {
        return INSTANCE;
    }

    public String getCurrentCollectSessionId() {
        return this.currentSession.getSessionId();
    }

    /**
     * Every URL change rebuilds the Retrofit interface, so calls made afterwards use the new base
     * URL together with the current credentials.
     */
    public void setUrl(String url) {
        debug("Loading collect configuration");
        this.url = url;
        updateRetrofitClient();
        debug("Collect client configured on url:{}", url);
    }

    /**
     * Replaces collectRestClient with a fresh Retrofit proxy whose JSON bodies are mapped by
     * Jackson; setUrl and setApiAuth both call it so that URL and credentials are applied
     * together.
     */
    private void updateRetrofitClient() {
        this.collectRestClient = new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(JacksonConverterFactory.create())
                .client(createOkHttpClient())
                .build()
                .create(CollectRestClient.class);
    }

    private  OkHttpClient createOkHttpClient() {

        // OkHttp invokes this when the proxy demands authentication. It reads the proxy user and
        // password from system properties at that moment and retries the request with a Basic
        // Proxy-Authorization header.
        Authenticator proxyAuthenticator = (route, response) -> {
            String credential = Credentials.basic(
                    System.getProperty("http.proxyUser"),
                    System.getProperty("http.proxyPassword"));
            return response.request().newBuilder()
                    .header("Proxy-Authorization", credential)
                    .build();
        };
        String proxyHost = System.getProperty("http.proxyHost");
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                .callTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS);
        // A proxy is used only when http.proxyHost is non-empty, and http.proxyPort must then hold
        // an integer, or parseInt throws and no client is built.
        if (proxyHost != null && proxyHost.length()>0) {

            int proxyPort = Integer.parseInt(System.getProperty("http.proxyPort"));

            builder.proxy( new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)))
                    .proxyAuthenticator(proxyAuthenticator);
        }
        // Basic auth is added only when both user and password are set; otherwise requests go out
        // without it.
        if (apiUser != null && apiPassword != null) {
            builder.addInterceptor(new BasicAuthInterceptor(apiUser, apiPassword));
        }
        return builder.build();
    }

    /**
     * Unlike the single-argument overload, this one always overwrites the session id with
     * defaultSessionId and records the session as current even when the client is unconfigured. In
     * that unconfigured case the callback is never called.
     */
    public void sendAsync(CollectSession session, SessionEventCallback sessionEventCallback) {

        session.setSessionId(defaultSessionId);

        if(session.getApplicationId()==null) {
            session.setApplicationId(defaultApplicationId);
        }
        this.currentSession = session;
        if(collectRestClient == null) {
            debug(UNCONFIGURED_COLLECT_CLIENT);
        } else {

            // Attaches every JVM system property as metadata, plus the host's address list, before
            // the session is serialized.
            fillSession(session);

            Call<SingleResultResponse> sessionCall = collectRestClient.sendSession(session);
            sessionCall = sessionCall.clone();
            sessionCall.enqueue(new CallbackWithRetry<SingleResultResponse>() {
                @Override
                public void onResponse(Call<SingleResultResponse> call, retrofit2.Response<SingleResultResponse> response) {
                    currentSession = session;
                    // A non-2xx answer stores the session for the replay pass and reports the HTTP
                    // status through EventError; transport failures below do the same, carrying
                    // the throwable.
                    if (response.isSuccessful()) {
                        sessionEventCallback.onSaved(response.body().getValue());
                    } else {
                        storeUnsent(session);
                        sessionEventCallback.onError(new EventError(response.code()));
                    }
                }

                @Override
                public void onFailure(Call<SingleResultResponse> call, Throwable throwable) {
                    error(throwable.getMessage(), throwable);
                    storeUnsent(session);
                    sessionEventCallback.onError(new EventError(throwable));
                }
            });
        }
    }

    /**
     * Turns each system property into a name/value MetadataItem and joins the host addresses with
     * commas, so a list ["a", "b"] becomes "a,b".
     */
    private void fillSession(CollectSession session) {

        List<MetadataItem> sessionMetadata = new ArrayList<>();
        Properties properties = System.getProperties();
        Enumeration<?> propertyNames = properties.propertyNames();
        while( propertyNames.hasMoreElements() )
        {
            String nextKey = propertyNames.nextElement().toString();
            sessionMetadata.add( new MetadataItem(nextKey, properties.getProperty( nextKey )) );
        }
        try {
            List<String> ipAddresses = NetworkUtil.getIpAddresses();
            StringBuilder sb = new StringBuilder();
            for (String ipAddress : ipAddresses) {
                sb.append(ipAddress);
                sb.append(",");
            }
            String ipList = sb.toString();

            // Drops the trailing comma; an empty address list leaves an empty string.
            session.setIpList(ipList.length()>0?ipList.substring(0, ipList.length()-1):ipList);
            List<MetadataItem> metadataItems = session.getMetadataItems();
            for (MetadataItem metadataItem : sessionMetadata) {
                metadataItems.add(metadataItem);
            }
        } catch (SocketException e) {
        }
    }

    /**
     * Fills in only missing session and application ids, so a caller-chosen session id survives;
     * without a REST client, nothing is recorded as current.
     */
    public void sendAsync(CollectSession session) {
        if(collectRestClient == null) {
            debug(UNCONFIGURED_COLLECT_CLIENT);
        } else {
            this.currentSession = session;
            if(session.getSessionId()==null) {
                session.setSessionId(defaultSessionId);
            }
            if(session.getApplicationId()==null) {
                session.setApplicationId(defaultApplicationId);
            }
            fillSession(session);

            Call<SingleResultResponse> sessionCall = collectRestClient.sendSession(session);
            sessionCall = sessionCall.clone();
            sessionCall.enqueue(new CallbackWithRetry<SingleResultResponse>() {
                @Override
                public void onResponse(Call<SingleResultResponse> call, retrofit2.Response<SingleResultResponse> response) {

                    // There is no callback here: success is only logged, and any non-2xx status
                    // stores the session for replay.
                    debug("Event sent: {} {}", response.isSuccessful(),response.code());
                    if(!response.isSuccessful()) {
                        storeUnsent(session);
                    }
                }

                @Override
                public void onFailure(Call<SingleResultResponse> call, Throwable throwable) {
                    error(throwable.getMessage(), throwable);
                    storeUnsent(session);
                }
            });
        }
    }

    /**
     * Fire-and-forget form; submitEventTask checks the null callback before each use.
     */
    public void sendAsync(CollectEvent collectEvent) {
        sendAsync(collectEvent, null);
    }

    /**
     * Ignores a null event. The event always receives defaultSessionId, and when it lacks an
     * application id it takes the current session's, if there is one.
     */
    public void sendAsync(CollectEvent collectEvent, SaveEventCallback saveEventCallback) {
        if(collectRestClient == null) {
            debug(UNCONFIGURED_COLLECT_CLIENT);
        } else {
            if(collectEvent!=null) {
                collectEvent.setSessionId(defaultSessionId);
                if (collectEvent.getApplicationId() == null) {
                    if (currentSession != null) {
                        collectEvent.setApplicationId(currentSession.getApplicationId());
                    }
                }
                if (collectEvent.getSessionId() != null) {
                    submitEventTask(collectEvent, saveEventCallback);
                } else {
                    if (currentSession != null && currentSession.getSessionId() != null) {
                        merge(collectEvent, currentSession);
                        submitEventTask(collectEvent, saveEventCallback);
                    } else {
                        // Create a session on the fly
                        CollectSession collectSession = new CollectSession();
                        collectSession.setApplicationId(collectEvent.getApplicationId());
                        collectSession.setSessionId(defaultSessionId);
                        this.currentSession = collectSession;
                        fillSession(collectSession);
                        submitEventTask(collectEvent, saveEventCallback);
                    }
                }
            }
        }
    }

    /**
     * Outcome rules: a 2xx with a non-empty errorCode counts as an error and is stored; a 2xx with
     * no body counts as saved with a null value; a non-2xx or transport failure is stored and
     * reported.
     */
    private void submitEventTask(final CollectEvent collectEvent, final SaveEventCallback saveEventCallback) {

        Call<SingleResultResponse> singleResultResponseCall = collectRestClient.sendEvent(collectEvent);
        singleResultResponseCall = singleResultResponseCall.clone();
        singleResultResponseCall.enqueue(new CallbackWithRetry<SingleResultResponse>() {
            @Override
            public void onResponse(Call<SingleResultResponse> call, retrofit2.Response<SingleResultResponse> response) {
                if (response.isSuccessful()) {
                    SingleResultResponse body = response.body();
                    if(body!=null) {
                        if(body.getErrorCode()!=null && body.getErrorCode().length()!=0){
                            if(saveEventCallback!=null) {
                                saveEventCallback.onError(collectEvent, new EventError(body.getErrorCode()));
                            }
                            storeUnsent(collectEvent);
                        } else {
                            if(saveEventCallback!=null) {
                                saveEventCallback.onSaved(collectEvent, body.getValue());
                            }
                        }
                    } else {
                        if(saveEventCallback!=null) {
                            saveEventCallback.onSaved(collectEvent, null);
                        }
                    }
                } else {

                    storeUnsent(collectEvent);
                    if(saveEventCallback!=null) {
                        saveEventCallback.onError(collectEvent, new EventError(response.code()));
                    }
                }
            }

            @Override
            public void onFailure(Call<SingleResultResponse> call, Throwable throwable) {
                error(throwable.getMessage(), throwable);
                storeUnsent(collectEvent);
                if(saveEventCallback!=null) {
                    saveEventCallback.onError(collectEvent, new EventError(throwable));
                }
            }
        });
    }

    private void merge(CollectEvent collectEvent, CollectSession collectSession) {
        collectEvent.setApplicationId(collectSession.getApplicationId());
        collectEvent.setSessionId(defaultSessionId);
    }

    /**
     * Store the collect event if we cannot do it online
     */
    private void storeUnsent(CollectEvent collectEvent) {

        // Without a valid unsent folder the payload is dropped silently.
        if(unsentFile != null) {
            try {
                // Writes one JSON document per line while holding the file lock. IOExceptions
                // inside are logged, while a lock failure surfaces as the RuntimeException caught
                // below.
                localFileLock.doWithLock(() -> {
                    FileWriter fileWriter = null;
                    try {
                        // Append mode keeps lines already waiting in the file.
                        fileWriter = new FileWriter(unsentFile, true);
                        fileWriter.write(MAPPER.writeValueAsString(collectEvent) + System.lineSeparator());
                        fileWriter.flush();
                        debug("Stored event at:" + System.currentTimeMillis());

                    } catch (IOException e) {
                        error(e.toString());
                    } finally {
                        if(fileWriter!=null) {
                            try {
                                fileWriter.close();
                            } catch (IOException e) {
                                error(e.toString());
                            }
                        }
                    }
                    return null;
                });
            } catch (Exception e) {
                error("Unable to store collect event", e);
            }
        }
    }

    /**
     * Store the session event if we cannot do it online
     */
    private void storeUnsent(CollectSession sessionEvent) {

        // Mirrors the event overload; sessions and events share the same events.json, one JSON
        // object per line.
        if(unsentFile != null) {
            try {
                localFileLock.doWithLock(() -> {
                    FileWriter fileWriter = null;
                    try {
                        fileWriter = new FileWriter(unsentFile, true);
                        fileWriter.write(MAPPER.writeValueAsString(sessionEvent) + System.lineSeparator());
                        fileWriter.flush();
                        debug("Stored event at:" + System.currentTimeMillis());
                    } catch (IOException e) {
                        error(e.toString());
                    } finally {
                        if(fileWriter!=null) {
                            try {
                                fileWriter.close();
                            } catch (IOException e) {
                                error(e.toString());
                            }
                        }
                    }
                    return null;
                });
            } catch (Exception e) {
                error("Unable to store collect event", e);
            }
        }
    }


    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }


    /**
     * Can also be called directly, not only by the scheduler. It reads every line, resends each
     * synchronously with execute(), and collects the ones that fail. Example: with three stored
     * lines where only the second gets a 500, the file is rewritten to hold just that second line.
     */
    public void processUnsentEvents() {

        localFileLock.doWithLock(()-> {
            List<String> notSendedEvents = new ArrayList<>();
            try (Scanner sc = new Scanner(unsentFile)) {
                while (sc.hasNext()) {
                    String eventToSend = sc.nextLine();
                    // Any line containing the text osVersion is parsed as a session, and all
                    // others as events; a line that fails to parse is kept as unsent.
                    if(eventToSend.contains("osVersion")) {
                        try {
                            CollectSession collectSession = MAPPER.readValue(eventToSend, CollectSession.class);
                            Response<SingleResultResponse> response = collectRestClient.sendSession(collectSession).execute();
                            // A non-2xx response or a line that throws stays unsent.
                            if( !response.isSuccessful() ) {
                                notSendedEvents.add(eventToSend);
                            }
                        } catch( Exception ex ) {
                            error(ex.getMessage(), ex);
                            notSendedEvents.add(eventToSend);
                        }
                    } else {
                        try {
                            CollectEvent collectEvent = MAPPER.readValue(eventToSend, CollectEvent.class);
                            Response<SingleResultResponse> response = collectRestClient.sendEvent(collectEvent).execute();
                            if (!response.isSuccessful()) {
                                notSendedEvents.add(eventToSend);
                            }
                        } catch (Exception ex) {
                            error(ex.getMessage(), ex);
                            notSendedEvents.add(eventToSend);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                error("Event file not found", e);
            }
            // The file is removed when everything was sent. Otherwise it keeps only the unsent
            // lines for the next pass. The next storeUnsent recreates the file because it opens it
            // in append mode.
            if(notSendedEvents.isEmpty()) {
                if( !unsentFile.delete() ) {
                    debug("Unsent file not deleted after send",unsentFile.getAbsolutePath());
                }
            } else {
                // Without the append flag, FileWriter truncates, so the file ends up holding
                // exactly the failed lines in their original order.
                try (FileWriter fileWriter = new FileWriter(unsentFile)) {
                    for (String line : notSendedEvents) {
                        fileWriter.write(line + System.lineSeparator());
                    }
                } catch (IOException e) {
                    error(e.toString());
                }
            }
            return null;
        });
    }

    /**
     * All error and debug output goes to the console only when debugEnabled is set; otherwise it
     * is discarded.
     */
    private void error(String message, Throwable ex) {
        if(debugEnabled) {
            System.err.println(message);
            ex.printStackTrace();
        }
    }

    /**
     * Java picks this overload for a message followed by non-Throwable arguments, which are
     * appended after a space.
     */
    private void error(String message, Object ...args) {
        if(debugEnabled) {
            System.out.println(message + " " + this.joined( args ));
        }
    }

    /**
     * Joins each argument's toString with commas, so {"a", 3} gives "a,3".
     */
    private String joined(Object[] args) {
        final int arrayLength = args.length;
        String[] result = new String[arrayLength];
        for (int i = 0; i != arrayLength; i++) {
            result[i] = args[i].toString();
        }
        return String.join(",", result);
    }

    private void error(String message) {
        if(debugEnabled) {
            System.err.println(message);
        }
    }

    private void debug(String message) {
        if(debugEnabled) {
            System.out.println(message);
        }
    }

    /**
     * Unlike the error form, no space separates the message from the joined arguments.
     */
    private void debug(String message, Object ...args) {
        if(debugEnabled) {
            System.out.println(message + this.joined(args));
        }
    }

    /**
     * True when the file holds any bytes. After a pass that sent everything the file is deleted,
     * File.length reports 0, and this returns false.
     */
    public boolean isPendingEvents(){
        return unsentFile.length() > 0;
    }

    public File getPendingFile() {
        return unsentFile;
    }

    /**
     * Rebuilds the REST client right away so the interceptor picks up the new pair; passing either
     * value as null removes basic authentication.
     */
    public void setApiAuth(String apiUser, String apiPassword) {
        this.apiUser = apiUser;
        this.apiPassword = apiPassword;
        updateRetrofitClient();
    }

    /**
     * Shows the password as **** when it is set; an unset password prints as null.
     */
    public String dumpInfo() {
        return "COLLECT CONFIG: "+
                "API_USER:" +apiUser+
                " API_PASSWORD:" +(apiPassword != null ? "****" : null)+
                " APPLICATION_ID:" +defaultApplicationId+
                " COLLECT_SERVER:" +url;
    }
}
