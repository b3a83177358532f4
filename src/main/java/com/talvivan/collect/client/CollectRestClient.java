package com.talvivan.collect.client;

import com.talvivan.collect.model.CollectEvent;
import com.talvivan.collect.model.CollectSession;
import com.talvivan.collect.response.SingleResultResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Retrofit interface of the collect server. Both bodies go as JSON and the answer is
 * {"value": id, "errorCode": null}. The paths are relative, so the server URL must end with "/".
 */
public interface CollectRestClient {

    @POST("session")
    Call<SingleResultResponse> sendSession(@Body CollectSession session);

    @POST("event")
    Call<SingleResultResponse> sendEvent(@Body CollectEvent event);
}
