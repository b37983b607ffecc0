/*
 * Defines the two-way answer to one request; a success is forwarded to onResponse, so a subclass
 * can override just onResponse and onError.
 */
package com.rennemex.jfpalpay_v2_ui.request;

import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/**
 * The answer to one request. PayRequestBase calls onSuccess for a reply whose code is "0000" and
 * onError for everything else, on OkHttp's thread.
 */
public abstract class ResponseCallback {

    protected void onSuccess(ResponseBuilder builder) {
        onResponse(builder);
    }

    protected void onResponse(ResponseBuilder builder) {
    }

    protected abstract void onError(ResponseBuilder builder);
}
