/*
 * Robolectric tests that call library classes directly, as a caller would: an activity's lifecycle
 * and back key, a task stack builder, a bundle binder lookup, a parcelable result receiver, a
 * permission check combined with app ops, and a themed checkbox tint. Every test shares the one
 * application from RuntimeEnvironment and builds its own inputs, so no test depends on another's
 * state.
 */
package ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Process;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import androidx.core.widget.CompoundButtonCompat;
import androidx.lifecycle.Lifecycle;

import app.appops.BaseActivity;
import app.appops.BundleCompat;
import app.appops.PermissionChecker;
import app.appops.TaskStackBuilder;
import material.MaterialCheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The library parts that no screen uses, each called as a caller would. */
@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void baseActivityReportsItsLifecycleAndRoutesKeysToTheActivity() {
        // setup() drives the activity through create, start and resume, which is why the lifecycle
        // is expected to report RESUMED.
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        BaseActivity activity = controller.get();
        assertEquals(Lifecycle.State.RESUMED, activity.getLifecycle().getCurrentState());
        // Both events are sent because Activity tracks the back key on the down event and only
        // acts on a tracked up event, so an up alone would not finish the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue("the back key reached Activity's own handling", activity.isFinishing());
    }

    @Test
    public void taskStackStartsRootFirstWithTaskFlags() {
        Intent root = new Intent("root");
        Intent top = new Intent("top");
        TaskStackBuilder.create(app).addNextIntent(root).addNextIntent(top).startActivities();
        // The test expects the shadow to hand back the last-started intent first, so top comes out
        // before root.
        assertEquals("top", shadowOf(app).getNextStartedActivity().getAction());
        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals("root", first.getAction());
        // Only the root intent is expected to carry the task flags, which make it start a fresh
        // task above the home screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_TASK_ON_HOME, first.getFlags());
        // The flags go onto what is started, not onto the caller's intent, so a later
        // startActivities starts from the same stored intents.
        assertEquals("the stored root intent is not changed", 0, root.getFlags());
    }

    @Test
    public void bundleCompatReturnsTheBinderPut() {
        Binder binder = new Binder();
        Bundle bundle = new Bundle();
        bundle.putBinder("key", binder);
        assertSame(binder, BundleCompat.getBinder(bundle, "key"));
    }

    @Test
    public void parcelledReceiverForwardsResultsToTheOriginal() throws Exception {
        // A one-element array lets the anonymous subclass write its result where the test can read
        // it.
        final int[] got = new int[1];
        // The constructor reads from a parcel; this one holds only a null binder and is rewound so
        // reading starts at position zero.
        Parcel empty = Parcel.obtain();
        empty.writeStrongBinder(null);
        empty.setDataPosition(0);
        CallbackReceiver original = new CallbackReceiver(empty) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                got[0] = resultCode + resultData.getInt("n");
            }
        };
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        // Writing the original and reading it back through CREATOR gives a copy that talks to the
        // original over its binder.
        CallbackReceiver copy = CallbackReceiver.CREATOR.createFromParcel(parcel);
        Bundle data = new Bundle();
        data.putInt("n", 40);
        // Sending on the copy reaches the original's onReceiveResult: 2 + 40 = 42.
        copy.service.send(2, data);
        assertEquals(42, got[0]);
        Parcel again = Parcel.obtain();
        copy.writeToParcel(again, 0);
        again.setDataPosition(0);
        // Parcelling the copy again must pass on the same binder, so a receiver can be forwarded
        // more than once.
        assertSame("a copy hands on the original's binder", original.service.asBinder(), again.readStrongBinder());
    }

    @Test
    public void permissionCheckAddsTheAppOp() {
        // The test expects -1 while the permission is not granted, 0 once granted, and -2 when the
        // permission is granted but its app op is refused.
        assertEquals(-1, PermissionChecker.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION));
        // INTERNET is granted as well, to cover a permission that has no app op.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.INTERNET);
        assertEquals(0, PermissionChecker.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals("a permission with no app op rests on the permission", 0, PermissionChecker.checkSelfPermission(app, Manifest.permission.INTERNET));
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Setting the fine-location op to ignored for this uid and package is what turns a granted
        // permission into -2.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_FINE_LOCATION, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_IGNORED);
        assertEquals(-2, PermissionChecker.checkSelfPermission(app, Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void materialCheckBoxTintsCheckedAndUncheckedFromTheTheme() {
        // The MaterialComponents theme supplies the colour attributes that the theme-derived tint
        // reads.
        Context themed = new ContextThemeWrapper(app, com.google.android.material.R.style.Theme_MaterialComponents_Light);
        MaterialCheckBox box = new MaterialCheckBox(themed, null);
        box.setUseMaterialThemeColors(true);
        // The tint is looked up for the enabled and checked state; the default 0 would come back
        // if no state matched.
        int checked = CompoundButtonCompat.getButtonTintList(box).getColorForState(
                new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, 0);
        int unchecked = CompoundButtonCompat.getButtonTintList(box).getColorForState(
                new int[] {android.R.attr.state_enabled}, 0);
        assertNotEquals(0, checked);
        assertNotEquals(checked, unchecked);
    }
}
