/*
 * Stand-in for androidx.multidex.MultiDexApplication (an AAR, not served as a jar). On this host
 * every class is on one class path, so it is a plain Application.
 */
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
