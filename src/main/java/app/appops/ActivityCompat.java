/*
 * Restarts an activity depending on platform level: from P it recreates at once, above M and below
 * P only when RecreateGuard reports no running transition, and at M or lower it posts the check
 * and the restart to the main looper.
 */
package app.appops;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;

import androidx.core.content.ContextCompat;

public class ActivityCompat extends ContextCompat {
    public static void finishAffinity(Activity activity) {
        activity.finishAffinity();
    }

    public static void recreateActivity(final Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            activity.recreate();
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            if (!RecreateGuard.isTransitionRunning(activity)) {
                activity.recreate();
            }
        } else {
            // Posting runs the restart after the current main-thread work, so isFinishing is
            // checked then, since the activity may have begun finishing in between.
            new Handler(activity.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()
                            && !RecreateGuard.isTransitionRunning(activity)) {
                        activity.recreate();
                    }
                }
            });
        }
    }
}
