/*
 * Lets an Activity subclass get the whole startup-and-engine flow by forwarding its lifecycle,
 * dialog, menu, result, permission and back-key callbacks to one ActivityDelegate, along with its
 * setters. Framework work runs first in most overrides, while activity results, permission results
 * and low memory reach the delegate before the superclass.
 */
package jp.co.talrovo.kineticlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;

import jp.co.talrovo.dialog.DialogController;
import jp.co.talrovo.dialog.DialogHandler;
import jp.co.talrovo.dialog.StepBase;

// Kinetic を Activity クラスとして実装する者は、こちらを継承すれば最小限の実装で済む。

public abstract class KineticActivity extends Activity {
    /**
     * Built during construction, before onCreate, so its KineticEngine already exists when the
     * setters below are called.
     */
    private ActivityDelegate delegate = new ActivityDelegate(this);

    /**
     * For the pre step to receive onSaveState, this must run before super.onCreate reaches the
     * delegate.
     */
    public void setPreStep(DialogHandler step) {
        delegate.setPreStep(step);
    }

    /**
     * Must be set before the first onResume, as the delegate runs the load step without a null
     * check.
     */
    public void setLoadStep(StepBase step) {
        delegate.setLoadStep(step);
    }

    public void setAuthStep(DialogController step) {
        delegate.setAuthStep(step);
    }

    public void setEventListener(AppEventListener listener) {
        delegate.setEventListener(listener);
    }

    public void setStore(BillingBase store) {
        delegate.setStore(store);
    }

    public void setLogger(ScriptCallbacks logger) {
        delegate.setLogger(logger);
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        return delegate.createDialog(id, args);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        delegate.prepareDialog(id, dialog, args);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        delegate.onActivityResult(requestCode, resultCode, data);

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        delegate.onRequestPermissionsResult(requestCode, permissions, grantResults);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate.onCreate(savedInstanceState);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        delegate.onNewIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        delegate.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStart() {
        super.onStart();
        delegate.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        delegate.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        delegate.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        delegate.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        delegate.onDestroy();
    }

    /**
     * The superclass is bypassed: before the main phase the delegate returns true, and afterwards
     * the engine decides.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return delegate.onCreateOptionsMenu(menu);
    }

    /**
     * super.onBackPressed is never called, so the back key does not finish the activity by
     * default; only a running engine hears it.
     */
    @Override
    public void onBackPressed() {
        delegate.onBackPressed();
    }

    @Override
    public void onLowMemory() {
        delegate.onLowMemory();
        super.onLowMemory();
    }
}
