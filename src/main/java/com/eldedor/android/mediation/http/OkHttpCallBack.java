/*
 * Result of an asynchronous request: an exception, or the status code with the body.
 */
package com.eldedor.android.mediation.http;

public interface OkHttpCallBack<T> {
    void onError(Exception e);

    void onResponse(int code, T response);
}
