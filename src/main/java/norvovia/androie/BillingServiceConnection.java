/*
 * Stores the bound service object in BillingHelper.billingService and keeps it only if a first
 * call on it returns 0. Otherwise, including when that call throws, it unbinds and clears both
 * shared fields. On success, if GameRenderer.needsUpdateCheck is true, QueryPurchasesTask runs on
 * a new thread to refresh products and owned items.
 */
package norvovia.androie;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

class BillingServiceConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Create a billing service object.
        BillingHelper.billingService = com.a.a.a.b.a(service);
        boolean supported = false;
        try {
            int response = BillingHelper.billingService.a(3, GameRenderer.packageName, "inapp");
            if (response == 0) {
                supported = true;
            }
        } catch (Exception ex) {
            // Fall Through
        }
        if (!supported) {
            GameRenderer.activity.unbindService(BillingHelper.serviceConnection);
            BillingHelper.serviceConnection = null;
            BillingHelper.billingService = null;
        } else {
            Log.v("BillingHelper", "SERVICE RUN");
            if (GameRenderer.needsUpdateCheck()) {
                (new Thread(new QueryPurchasesTask(this))).start();
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        BillingHelper.billingService = null;
    }
}
