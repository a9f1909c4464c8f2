/*
 * Gives every startup step no-op defaults for its hooks, so subclasses override only what they
 * need; createDialog returns null and runDeferred never calls back.
 */
package jp.co.talrovo.dialog;

import android.app.Dialog;
import android.os.Bundle;

public class StepBase {
    public interface ReadyCallback {
        void onReady();
    }

    public void prepareDialog(int id, Dialog dialog, Bundle args) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public Dialog createDialog(int id, Bundle args) {
        return null;
    }

    public void onPause() {
    }

    public void runDeferred(ReadyCallback callback) {
    }
}
