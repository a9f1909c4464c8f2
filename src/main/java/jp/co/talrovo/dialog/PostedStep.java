/*
 * Completes a deferred step asynchronously, posting onReady to a Handler on the calling thread's
 * Looper instead of calling it directly.
 */
package jp.co.talrovo.dialog;

import android.os.Handler;

public class PostedStep extends StepBase {

    @Override
    public void runDeferred(final ReadyCallback callback) {
        (new Handler()).post(new Runnable() {
            @Override
            public void run() {
                callback.onReady();
            }
        });
    }
}
