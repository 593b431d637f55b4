/*
 * Reports whether the app runs as an instant app, caching the answer per application context under
 * the class lock. On Android O and later it asks the PackageManager. Before O it tries to load the
 * instant-apps runtime class and treats success as true. A different application context clears
 * the cache and recomputes.
 */
package instantapp.check;

import android.content.Context;

import com.google.android.gms.common.util.PlatformVersion;

public class InstantAppDetector {
    private static Context appContext;
    private static Boolean cachedResult;

    public static synchronized boolean isInstantApp(Context context) {
        Context applicationContext = context.getApplicationContext();
        if (appContext != null && cachedResult != null && appContext == applicationContext) {
            return cachedResult;
        }
        cachedResult = null;
        if (PlatformVersion.isAtLeastO()) {
            cachedResult = Boolean.valueOf(applicationContext.getPackageManager().isInstantApp());
        } else {
            try {
                context.getClassLoader().loadClass("com.google.android.instantapps.supervisor.InstantAppsRuntime");
                cachedResult = Boolean.TRUE;
            } catch (ClassNotFoundException e) {
                cachedResult = Boolean.FALSE;
            }
        }
        appContext = applicationContext;
        return cachedResult.booleanValue();
    }
}
