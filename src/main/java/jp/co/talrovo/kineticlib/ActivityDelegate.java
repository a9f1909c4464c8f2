/*
 * Moves a host activity through fixed startup phases before starting the engine, and routes each
 * lifecycle, dialog, intent and result callback to whichever phase is current. The int step
 * records the phase: 0 not started, 1 pre step, 2 load step, 3 auth step, 4 engine running.
 * advanceStep moves through 0 to 2 and runAuthStep leads to startMainStep, which sets 4. The first
 * onResume starts the chain. Each phase's completion nulls its step object and moves on. The
 * engine is created in the constructor but only started after the auth step succeeds or is absent.
 */
package jp.co.talrovo.kineticlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.widget.RelativeLayout;

import jp.co.talrovo.dialog.AppUtils;
import jp.co.talrovo.dialog.DialogController;
import jp.co.talrovo.dialog.DialogHandler;
import jp.co.talrovo.dialog.StepBase;

public class ActivityDelegate {

    /**
     * A phase value persists only while its step object exists: a missing pre or auth step is
     * passed through synchronously, so step 1 or 3 never stays set without one.
     */
    private int step = 0;
    private Activity activity = null;
    /**
     * Created in the constructor and nulled by onDestroy, so the setEventListener, setStore and
     * setLogger forwards only work before destroy.
     */
    private KineticEngine engine = null;
    /**
     * Kept from onCreate and handed to the engine only when startMainStep runs, which may be long
     * after onCreate.
     */
    private Bundle savedState = null;
    private RelativeLayout rootLayout = null;
    private DialogHandler preStep = null;
    private StepBase loadStep = null;
    private DialogController authStep = null;

    private BillingBase store = null;

    public void setPreStep(DialogHandler step) {
        preStep = step;
    }

    public void setLoadStep(StepBase step) {
        loadStep = step;
    }

    public void setAuthStep(DialogController step) {
        authStep = step;
    }

    public void setEventListener(AppEventListener listener) {
        engine.setEventListener(listener);
    }

    public void setStore(BillingBase store) {
        this.store = store;
        engine.setStore(store);
    }

    public void setLogger(ScriptCallbacks logger) {
        engine.setLogger(logger);
    }

    public void startMainStep() {
        AppUtils.endProgress(activity);

        // メイン処理の開始
        step = 4;
        // The engine is created here, after the activity has already passed onStart and onResume,
        // so those two calls are replayed to bring it level with the activity.
        engine.onCreateEngine(savedState);
        engine.notifyStart();
        engine.onResume();
    }

    public void finishOnDeny() {
        activity.finish();
    }

    public void finishOnCancel() {
        activity.finish();
    }

    public void onAuthSucceeded() {
        authStep = null;

        startMainStep();
    }

    public void onLoadStepDone() {
        loadStep = null;

        advanceStep();
    }

    public void runAuthStep() {
        step = 3;

        // With a controller present nothing more happens here; the phase waits for its listener,
        // where positive starts the main step and negative or neutral finish the activity.
        if (authStep != null) {
            authStep.setListener(new DialogController.DialogListener() {
                @Override
                public void onPositive() {
                    onAuthSucceeded();
                }

                @Override
                public void onNegative() {
                    finishOnDeny();
                }

                @Override
                public void onNeutral() {
                    finishOnCancel();
                }
            });
        } else {
            onAuthSucceeded();
        }
    }

    public void onPreStepDone() {
        preStep = null;

        advanceStep();
    }

    private void runPreStep() {
        step = 1;

        if (preStep == null) {
            advanceStep();
        } else {
            preStep.postCallback(new DialogHandler.Callback() {
                @Override
                public void execute() {
                    onPreStepDone();
                }
            });
        }
    }

    private void runLoadStep() {
        step = 2;

        // Unlike the pre and auth steps, the load step is used without a null check, so
        // setLoadStep must be called before the first onResume. The phase ends only when
        // runDeferred calls onReady, which the StepBase default never does.
        loadStep.runDeferred(new StepBase.ReadyCallback() {
            @Override
            public void onReady() {
                onLoadStepDone();
            }
        });
    }

    /**
     * Only phases 0 to 2 advance from here; phase 3 leaves through the auth listener, and any
     * other value is ignored.
     */
    private void advanceStep() {
        AppUtils.logWithTag("[★]", "next_step: " + step);
        if (step == 0) {
            runPreStep();
        } else if (step == 1) {
            runLoadStep();
        } else if (step == 2) {
            runAuthStep();
        }
    }


    public ActivityDelegate(Activity activity) {
        this.activity = activity;
        step = 0;
        savedState = null;
        rootLayout = null;
        preStep = null;
        loadStep = null;
        authStep = null;
        store = null;
        engine = new KineticEngine(activity, activity);

    }

    public void onCreate(Bundle savedInstanceState) {
        savedState = savedInstanceState;

        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

        rootLayout = new RelativeLayout(activity);
        rootLayout.setBackgroundColor(Color.WHITE);

        activity.setContentView(rootLayout);

        // Reset so that the next onResume starts the phase chain from the beginning.
        step = 0;

        // The pre step is optional, as runPreStep skips a missing one.
        if (preStep != null) {
            preStep.onSaveState(savedInstanceState);
        }
    }

    public void onNewIntent(Intent intent) {
        if (step == 1) {
            preStep.onNewIntent(intent);
        }
        else if (step == 4) {
            engine.onNewIntent(intent);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        // Ignored
    }

    /**
     * Dialogs from AppUtils take precedence; the current phase is asked only when AppUtils returns
     * null for the id, and in phase 0 the result stays null.
     */
    public Dialog createDialog(int id, Bundle args) {
        Dialog dialog = AppUtils.createDialog(activity, id, args);
        if (dialog == null) {
            if (step == 1) {
                dialog = preStep.createDialog(id, args);
            } else if (step == 2) {
                dialog = loadStep.createDialog(id, args);
            } else if (step == 3) {
                dialog = authStep.createDialog(id, args);
            } else if (step == 4) {
                dialog = engine.createDialog(id, args);
            }
        }

        return dialog;
    }

    public void prepareDialog(int id, Dialog dialog, Bundle args) {
        // Unlike createDialog, both AppUtils and the current phase see every dialog being
        // prepared.
        AppUtils.prepareDialog(id, dialog, args);

        if (step == 1) {
            preStep.prepareDialog(id, dialog, args);
        } else if (step == 2) {
            loadStep.prepareDialog(id, dialog, args);
        } else if (step == 3) {
            authStep.prepareDialog(id, dialog, args);
        } else if (step == 4) {
            engine.prepareDialog(id, dialog, args);
        }
    }

    public void onResume() {
        AppUtils.showProgressCancelling(activity);
        // A null external files directory stops startup: the error dialog finishes the activity
        // and no phase is advanced or resumed.
        if (activity.getExternalFilesDir(null) == null) {
            AppUtils.showOkDialog(activity, "エラー", "SD カードにアクセスできませんでした。アプリケーションを終了します。", new AppUtils.OkListener() {
                @Override
                public void onPositive() {
                    activity.finish();
                }
            });
        } else if (step == 0) {
            // The first resume after onCreate is what starts the phase chain.
            advanceStep();
        } else if (step == 1) {
            preStep.onPositive();
        } else if (step == 2) {
            loadStep.onStart();
        } else if (step == 3) {
            authStep.onPositive();
        } else if (step == 4) {
            engine.onResume();
        }
    }

    public void onStart() {
        if (step == 4) {
            engine.notifyStart();
        }
    }

    public void onPause() {
        AppUtils.dismissProgress(activity);

        if (step == 1) {
            preStep.onNegative();
        } else if (step == 2) {
            loadStep.onResume();
        } else if (step == 3) {
            authStep.onNegative();
        } else if (step == 4) {
            engine.onPause();
        }
    }

    public void onStop() {
        if (step == 4) {
            engine.notifyStop();
        }
    }

    public void onDestroy() {
        AppUtils.resetProgress();

        if (step == 2) {
            loadStep.onPause();
        } else if (step == 3) {
            authStep.onNeutral();
        } else if (step == 4) {
            engine.onDestroy();
        }

        if (store != null) {
            store.reset();
        }

        // Once these references are dropped, any later call that reaches the engine or a step
        // object would throw.
        engine = null;
        rootLayout = null;
        preStep = null;
        loadStep = null;
        authStep = null;
        store = null;
        savedState = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ホストストアには段階に関係なく結果を渡す
        if (store != null) {
            store.onActivityResult(activity, requestCode, resultCode, data);
        }

        if (step == 1) {
            preStep.onActivityResult(requestCode, resultCode, data);
        }
        else if (step == 4) {
            engine.onActivityResult(requestCode, resultCode, data);
        }
    }


    public boolean onCreateOptionsMenu(Menu menu) {
        if (step == 4) {
            return engine.createOptionsMenu(menu);
        }
        // メイン処理の開始前は true を返す

        return true;
    }

    public void onBackPressed() {
        // Before the main phase back presses are swallowed, since KineticActivity does not call
        // the default handler.
        if (step == 4) {
            engine.notifyBackPressed();
        }
    }

    public void onLowMemory() {
        if (step == 4) {
            engine.notifyLowMemory();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (step == 4) {
            engine.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
