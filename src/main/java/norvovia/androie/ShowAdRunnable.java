/*
 * Applies, on the UI thread, the ad state that AdHelper.show left behind. A non-zero adMode loads
 * or shows the interstitial. A null bannerParams removes the banner and destroys it when ads are
 * disabled. Otherwise the banner is attached to the content view. Any exception is caught and only
 * logged.
 */
package norvovia.androie;

import android.util.Log;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;

class ShowAdRunnable implements Runnable {
    @Override
    public void run() {
        try {
            ViewGroup mainView = (ViewGroup)GameRenderer.glView.getParent();
            if (AdHelper.adMode != 0) {
                // Interstitial calls alternate: with no request pending, one is started. Once a
                // request exists and its ad has loaded, the ad is shown and the request is
                // cleared, so the next call loads again.
                if (AdHelper.adRequest == null) {
                    AdHelper.adRequest = new AdRequest.Builder().build();
                    AdHelper.interstitial.loadAd(AdHelper.adRequest);
                } else if (AdHelper.interstitial.isLoaded()) {
                    AdHelper.interstitial.show();
                    AdHelper.adShown = 1;
                    AdHelper.adRequest = null;
                }
            } else if (AdHelper.bannerParams == null) {
                // Hide ad
                mainView.removeView(AdHelper.adView);
                if (!AdHelper.enabled) {
                    AdHelper.destroyBanner();
                }
            } else if (AdHelper.adView != null) {
                // Show ad
                ViewGroup parentView = (ViewGroup)AdHelper.adView.getParent();
                if (parentView != null && parentView != mainView) {
                    parentView.removeView(AdHelper.adView);
                }
                if (parentView != mainView) {
                    AdHelper.activity.addContentView(AdHelper.adView, AdHelper.bannerParams);
                }
            }
        } catch (Exception ex) {
            Log.v("ADS", "ShowAd Failed!");
        }
    }
}
