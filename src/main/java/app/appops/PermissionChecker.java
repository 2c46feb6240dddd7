/*
 * Checks a process in two stages: first the ordinary permission grant, then the app op tied to
 * that permission. A process that holds the permission can still come back as -2 when its app op
 * is not allowed. checkSelfPermission supplies the caller's own pid, uid and package and hands the
 * work to checkPermission. Results are plain ints (0, -1, -2) rather than PackageManager
 * constants, so callers must compare against these values.
 */
package app.appops;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.core.app.AppOpsManagerCompat;

/**
 * Holds only static methods and keeps no state between calls.
 */
public final class PermissionChecker {

    /**
     * Checks whether the given pid and uid hold a permission and whether the app op
     * that belongs to this permission is allowed.
     *
     * @param context       Context for accessing resources.
     * @param permission    The permission to check.
     * @param pid           The process id to check.
     * @param uid           The user id to check.
     * @param packageName   The package to check the app op for.
     *                      If null the first package of the uid is used.
     * @return 0 if granted, -1 if the permission is denied, -2 if only the app op is denied.
     */
    public static int checkPermission(Context context, String permission,
                                    int pid, int uid, String packageName) {
        // A denied permission takes precedence, so -1 is returned before the app op is looked at.
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return -1;
        }
        // Permissions that have no matching app op give null here.
        final String op = AppOpsManagerCompat.permissionToOp(permission);
        // A null op means the result rests on the permission check alone.
        if (op == null) {
            return 0;
        }
        // With no package given, only the first package of the uid is checked. A uid with no
        // packages counts as denied.
        if (packageName == null) {
            String[] packageNames = context.getPackageManager().getPackagesForUid(uid);
            if (packageNames == null || packageNames.length <= 0) {
                return -1;
            }
            // Example: for a uid shared by two packages, only packageNames[0] is checked. The
            // order PackageManager returns therefore decides whose op mode counts.
            packageName = packageNames[0];
        }
        // Any mode other than MODE_ALLOWED, including MODE_IGNORED and MODE_DEFAULT, gives -2.
        if (AppOpsManagerCompat.noteProxyOpNoThrow(context, op, packageName) != AppOpsManager.MODE_ALLOWED) {
            return -2;
        }
        return 0;
    }

    /**
     * Checks the permission and its app op for the calling process and package.
     *
     * @param context       Context for accessing resources.
     * @param permission    The permission to check.
     * @return 0 if granted, -1 if the permission is denied, -2 if only the app op is denied.
     */
    public static int checkSelfPermission(Context context, String permission) {
        // Passing getPackageName skips the uid package lookup, so the no-packages case above is
        // not reached from here.
        return checkPermission(context, permission, Process.myPid(), Process.myUid(),
                context.getPackageName());
    }

}
