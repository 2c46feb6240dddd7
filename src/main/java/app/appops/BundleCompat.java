/*
 * Reads an IBinder from a Bundle: from JELLY_BEAN_MR2 through the public getBinder, and below that
 * by a reflective call to getIBinder that is looked up once and cached in static fields.
 */
package app.appops;

import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class BundleCompat {
    static class BundleCompatBaseImpl {
        private static final String TAG = "BundleCompatBaseImpl";
        private static Method sGetIBinderMethod;
        private static boolean sGetIBinderMethodFetched;

        public static IBinder getBinder(Bundle bundle, String key) {
            // The flag makes the lookup run once per process, even when it fails and the method
            // stays null.
            if (!sGetIBinderMethodFetched) {
                try {
                    sGetIBinderMethod = Bundle.class.getMethod("getIBinder", String.class);
                    sGetIBinderMethod.setAccessible(true);
                } catch (NoSuchMethodException e) {
                    Log.i(TAG, "Failed to retrieve getIBinder method", e);
                }
                sGetIBinderMethodFetched = true;
            }
            if (sGetIBinderMethod != null) {
                try {
                    return (IBinder) sGetIBinderMethod.invoke(bundle, key);
                } catch (InvocationTargetException | IllegalAccessException | IllegalArgumentException e) {
                    Log.i(TAG, "Failed to invoke getIBinder via reflection", e);
                    // The method is cleared while the flag stays set, so every later call returns
                    // null without looking it up again.
                    sGetIBinderMethod = null;
                }
            }
            // null covers a missing method, an earlier failure and a failed call alike.
            return null;
        }
    }

    public static IBinder getBinder(Bundle in, String key) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return in.getBinder(key);
        }
        return BundleCompatBaseImpl.getBinder(in, key);
    }
}
