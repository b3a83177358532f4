package com.talvivan.collect.client.retrofit;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Abstract class Utilities to retry
 */
public abstract class CallbackWithRetry<T> implements Callback<T> {

    /**
     * Prop to allow debug mode to shows more verbose
     */
    private  boolean debugEnabled = false;


    /**
     * Number of attemps to retyr
     */
    private final int retryAttempts = 10;
    /**
     * Retry counts
     */
    private int retryCount = 0;

    protected CallbackWithRetry() {

        debugEnabled = "true".equals(System.getenv("COLLECT_DEBUG_ENABLED"));
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        // The clone is enqueued with this same callback, so retryCount spans every attempt of the
        // request: at most ten re-sends follow the first failure, then only a message is printed.
        if (retryCount < retryAttempts) {
            if(debugEnabled){
                System.out.println("Retrying " + retryCount + " out of " + retryAttempts);
            }

            retry(call);
            retryCount++;
        } else {
            System.out.println("Failed request  after " + retryAttempts );
        }
    }

    private void retry(Call<T> call) {
        // A Retrofit Call runs only once, so each retry enqueues a fresh clone of it.
        call.clone().enqueue(this);
    }

}
