/*
 * Answers whether an activity's transition is still running, guarded by API level so callers can
 * ask on any version.
 */
package app.appops;

import android.app.Activity;
import android.os.Build;

final class RecreateGuard {
    /**
     * Whether the activity's transition is running; Activity.isActivityTransitionRunning exists
     * from API 26, below that no transition counts as running.
     */
    static boolean isTransitionRunning(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return activity.isActivityTransitionRunning();
        }
        return false;
    }
}
