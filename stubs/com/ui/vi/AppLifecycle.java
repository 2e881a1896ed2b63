// Stand-in for a vendor SDK's activity lifecycle hooks (not served by any registry): no-ops.
package com.ui.vi;

import android.app.Activity;

public class AppLifecycle {
    public static void init(Activity activity) {
    }

    public static void pauseApp(Activity activity) {
    }

    public static void resumeApp(Activity activity) {
    }
}
