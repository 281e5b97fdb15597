package com.zhy.http.okhttp.callback;

import okhttp3.Call;

/**
 * Replacement for okhttputils' StringCallback (see OkHttpUtils): the body as a string, on the main thread.
 */
public abstract class StringCallback {
    /**
     * Unlike okhttputils' callbacks, this has no onBefore or onAfter hooks.
     */
    public abstract void onError(Call call, Exception e, int id);

    public abstract void onResponse(String response, int id);
}
