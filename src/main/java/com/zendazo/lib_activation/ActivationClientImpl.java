/*
 * Runs activation and API-token requests against ActivationApi off the main thread and reports
 * each outcome through a callback. Every public call starts a new AsyncTask. In the task,
 * doInBackground runs the Retrofit call synchronously and folds a success body, a non-success
 * status or a thrown exception into one AsyncResult. onPostExecute then calls exactly one callback
 * method on the main thread. AsyncTask.execute must be invoked on the UI thread, so the public
 * methods here must be called from it too.
 */
package com.zendazo.lib_activation;

import android.os.AsyncTask;

import com.torlerel.rt.core.Trace;

import retrofit2.Response;

public class ActivationClientImpl implements ActivationClient, ApiTokenClient {

    private static final String TAG = "Activation";

    private final ActivationApi activationApi;

    public ActivationClientImpl(ActivationApi activationApi) {
        this.activationApi = activationApi;
    }

    @Override
    public void activate(String code, String deviceId, ActivationClient.Callback callback) {
        // Passing null as the third argument makes ActivateTask build a request whose type is
        // null, the same as the two-argument ActivationRequest constructor would.
        new ActivateTask(activationApi, callback).execute(code, deviceId, null);
    }

    @Override
    public void activate(String code, String deviceId, String type, ActivationClient.Callback callback) {
        new ActivateTask(activationApi, callback).execute(code, deviceId, type);
    }

    @Override
    public void getApiToken(String hostId, String deviceId, ApiTokenClient.Callback callback) {
        new ApiTokenTask(activationApi, callback).execute(hostId, deviceId);
    }

    /**
     * Holds either a value or an exception; each constructor sets only one of them, so a null
     * getError is the success signal that onPostExecute checks.
     */
    private static final class AsyncResult<T> {

        private T result;

        public T getResult() {
            return result;
        }

        private Exception error;

        public Exception getError() {
            return error;
        }

        AsyncResult(T result) {
            this.result = result;
        }

        AsyncResult(Exception error) {
            this.error = error;
        }

    }

    private static final class ActivateTask extends AsyncTask<String, Void, AsyncResult<ActivationResult>> {

        private final ActivationApi activationApi;
        private final ActivationClient.Callback callback;

        private ActivateTask(ActivationApi activationApi, ActivationClient.Callback callback) {
            this.activationApi = activationApi;
            this.callback = callback;
        }

        @Override
        protected AsyncResult<ActivationResult> doInBackground(String... params) {
            String code = params[0];
            String deviceId = params[1];
            String type = params[2];
            try {
                // execute runs the HTTP call on this background thread and blocks until a response
                // arrives or an exception is thrown.
                Response<ActivationResult> response = activationApi.activate(new ActivationRequest(code, deviceId, type)).execute();
                if (response.isSuccessful()) {
                    return new AsyncResult<>(response.body());
                } else {
                    // A non-2xx response becomes an error carrying only the status code; for
                    // example, a 404 reaches the callback as "Service returned status code: 404".
                    return new AsyncResult<>(new RuntimeException("Service returned status code: " + response.code()));
                }
            } catch (Exception e) {
                // Network and conversion failures are logged and handed to the callback as a
                // result instead of propagating out of the task.
                Trace.e(TAG, "activation request failed", e);
                return new AsyncResult<>(e);
            }
        }

        @Override
        protected void onPostExecute(AsyncResult<ActivationResult> response) {
            super.onPostExecute(response);
            if (response.getError() != null) {
                callback.onError(response.getError());
            } else {
                callback.onFinished(response.getResult());
            }
        }

    }

    /**
     * Follows the same pattern as ActivateTask for the token endpoint, but a success calls
     * onSuccess instead of onFinished.
     */
    private static final class ApiTokenTask extends AsyncTask<String, Void, AsyncResult<ApiTokenResult>> {

        private final ActivationApi activationApi;
        private final ApiTokenClient.Callback callback;

        private ApiTokenTask(ActivationApi activationApi, ApiTokenClient.Callback callback) {
            this.activationApi = activationApi;
            this.callback = callback;
        }

        @Override
        protected AsyncResult<ApiTokenResult> doInBackground(String... params) {
            String hostId = params[0];
            String deviceId = params[1];
            try {
                Response<ApiTokenResult> response = activationApi.getApiToken(new ApiTokenRequest(hostId, deviceId)).execute();
                if (response.isSuccessful()) {
                    return new AsyncResult<>(response.body());
                } else {
                    return new AsyncResult<>(new RuntimeException("Service returned status code: " + response.code()));
                }
            } catch (Exception e) {
                Trace.e(TAG, "api token request failed", e);
                return new AsyncResult<>(e);
            }
        }

        @Override
        protected void onPostExecute(AsyncResult<ApiTokenResult> response) {
            super.onPostExecute(response);
            if (response.getError() != null) {
                callback.onError(response.getError());
            } else {
                callback.onSuccess(response.getResult());
            }
        }

    }

}
