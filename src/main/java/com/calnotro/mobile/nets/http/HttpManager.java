/*
 * Runs HTTP GET and POST requests on a BaseBackgroundTask, each with a new HttpHelper, then wraps
 * the HttpResult with its request and body in a BaseHttpResponse. onResult picks the listener's
 * success or fail callback from the result's state. OnHttpListener supplies an empty onHttpFail,
 * so callers need only implement onHttpSuccess, and a null listener simply receives nothing.
 */
package com.calnotro.mobile.nets.http;

import com.calnotro.mobile.common.task.BaseBackgroundTask;
import com.calnotro.mobile.nets.http.message.BaseHttpRequest;
import com.calnotro.mobile.nets.http.message.BaseHttpResponse;

/**
 * HTTP 요청을 처리하는 모듈
 */
public class HttpManager {

    private static HttpManager sInstance;

    private final String TAG = getClass().getSimpleName();

    private HttpManager() {
    }

    public static synchronized HttpManager getInstance() {
        if (sInstance == null) {
            sInstance = new HttpManager();
        }
        return sInstance;
    }

    /**
     * Being private, this can only be implemented through OnHttpListener.
     */
    private interface IHttpListener {
        public void onHttpSuccess(BaseHttpResponse response);
        public void onHttpFail(BaseHttpResponse response);
    }

    public static abstract class OnHttpListener implements IHttpListener {
        @Override
        public void onHttpFail(BaseHttpResponse response) {
            // do nothing
        }
    }

    public void get(final BaseHttpRequest request, final OnHttpListener listener) {
        new BaseBackgroundTask<Void, Void, HttpResult>() {
            @Override
            protected HttpResult doInBackground(Void... params) {
                HttpHelper http = new HttpHelper();
                return http.get(request);
            }

            @Override
            protected void onPostExecute(HttpResult result) {
                // Dispatch happens in onPostExecute, after doInBackground has produced the result.
                onResult(request, result, listener);
                super.onPostExecute(result);
            }
        }
        .start();
    }

    public void post(final BaseHttpRequest request, final OnHttpListener listener) {
        new BaseBackgroundTask<Void, Void, HttpResult>() {
            @Override
            protected HttpResult doInBackground(Void... params) {
                HttpHelper http = new HttpHelper();
                return http.post(request);
            }

            @Override
            protected void onPostExecute(HttpResult result) {
                onResult(request, result, listener);
                super.onPostExecute(result);
            }
        }
        .start();
    }

    /**
     * content is copied even on failure, where it is null unless setSuccess had been called on
     * that result.
     */
    private void onResult(BaseHttpRequest request, HttpResult result, OnHttpListener listener) {
        BaseHttpResponse response = new BaseHttpResponse();
        response.request = request;
        response.result = result;
        response.content = result.getContent();

        if (result.isSuccess()) {
            onSuccess(response, listener);
        } else {
            onFail(response, listener);
        }
    }

    /**
     * With a null listener the result is dropped silently.
     */
    private void onSuccess(BaseHttpResponse response, OnHttpListener listener) {
        if (listener != null) {
            listener.onHttpSuccess(response);
        }
    }

    private void onFail(BaseHttpResponse response, OnHttpListener listener) {
        if (listener != null) {
            listener.onHttpFail(response);
        }
    }
}
