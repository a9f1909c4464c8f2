/*
 * Swaps Robolectric's handling of managed dialogs on Activity for the framework's own. showDialog,
 * dismissDialog and removeDialog each forward through a reflector to the real method of the same
 * name.
 */
package jp.co.talrovo.kineticlib;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's activity creates managed dialogs through onCreateDialog(int), where Android calls
 * onCreateDialog(int, Bundle) with the dialog's arguments. This shadow lets Android's own managed
 * dialog code run instead.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // A @Direct reflector call runs the framework's original method body instead of this
        // shadow again, so forwarding does not loop back into this showDialog.
        return reflector(ManagedDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
