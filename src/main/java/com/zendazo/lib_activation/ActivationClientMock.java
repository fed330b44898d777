/*
 * Simulates activation without a network. Each call posts a task that runs 500 ms later on the
 * Handler's thread. The task reports an error for an empty or null code; otherwise it returns a
 * result whose success depends on matching one fixed code.
 */
package com.zendazo.lib_activation;

import android.os.Handler;
import android.text.TextUtils;

public class ActivationClientMock implements ActivationClient {

    /**
     * new Handler() binds to the Looper of the constructing thread, so this object must be created
     * on a thread that has a Looper, and callbacks run on that thread.
     */
    private Handler handler = new Handler();

    @Override
    public void activate(final String code, String deviceId, final Callback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(code)) {
                    callback.onError(new RuntimeException("code is empty"));
                } else {
                    boolean matches = "BD654C-514EB5-4A3BE4".equals(code);
                    // A match gives success with error code 0, and any other code gives error code
                    // 1, which ActivationFragmentViewModel shows as code not accepted. The host id
                    // is the code prefixed with "a!", and deviceId is ignored.
                    callback.onFinished(new ActivationResult(matches, "a!" + code, matches ? 0 : 1));
                }
            }
        }, 500);
    }

    @Override
    public void activate(final String code, String deviceId, String type, final Callback callback) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(code)) {
                    callback.onError(new RuntimeException("code is empty"));
                } else {
                    boolean matches = "BD654C-514EB5-4A3BE4".equals(code);
                    // Same behaviour as the three-argument overload above; type is ignored as
                    // well.
                    callback.onFinished(new ActivationResult(matches, "a!" + code, matches ? 0 : 1));
                }
            }
        }, 500);
    }

}
