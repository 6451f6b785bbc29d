package stubs.host;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Stand-in for Android's managed activity dialogs: showDialog, dismissDialog and removeDialog run
 * as the framework's own Activity code does (onCreateDialog(id, args), then onPrepareDialog);
 * Robolectric's ShadowActivity would call only the one-argument onCreateDialog(id).
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @Implementation
    protected void showDialog(int id) {
        showDialog(id, null);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return framework().showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        framework().dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        framework().removeDialog(id);
    }

    private ActivityFramework framework() {
        return Reflector.reflector(ActivityFramework.class, realActivity);
    }

    @ForType(Activity.class)
    interface ActivityFramework {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
