/*
 * A Retrofit Callback subtype that redeclares both methods unchanged, so PayApiClient can pass one
 * anonymous instance to Call.enqueue.
 */
package com.ld.sdk.charge.http;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public interface EnqueueCallback<T> extends Callback<T> {
    @Override
    void onResponse(Call<T> call, Response<T> response);

    @Override
    void onFailure(Call<T> call, Throwable t);
}
