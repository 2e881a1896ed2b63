/*
 * Keeps one process-wide set of static ad state: the activity, the banner view, the interstitial,
 * the pending request and the display mode. init fills this state, show updates it, and
 * ShowAdRunnable reads it on the UI thread. show does nothing while activity is null, so init has
 * to run first. The single AdHelper instance serves only as the interstitial's listener. Turning
 * ads off through setEnabled(false) makes show request a banner hide, and ShowAdRunnable then
 * destroys the banner.
 */
package norvovia.androie;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdHelper extends AdListener {
    static boolean enabled = true;
    private static AdHelper instance = null;

    static Activity activity = null;
    static AdRequest adRequest = null;
    static AdView adView = null;
    static InterstitialAd interstitial = null;
    /**
     * 0 sends ShowAdRunnable down the banner path; any other value sends it to the interstitial.
     */
    static int adMode = 0;
    /**
     * Non-null only when show asked for a visible banner; null tells ShowAdRunnable to remove the
     * banner from the view.
     */
    static RelativeLayout.LayoutParams bannerParams = null;

    /**
     * Set to 1 by ShowAdRunnable after an interstitial is shown.
     */
    static int adShown = 0;

    public static void destroyBanner() {
        if (adView != null) {
            try {
                adView.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            adView = null;
        }
    }

    public static void init(Activity owner, int flags) {
        if (instance == null) {
            instance = new AdHelper();
        }
        // A banner from an earlier init is destroyed and dropped before any new ad objects are
        // made.
        if (adView != null) {
            try {
                adView.destroy();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            adView = null;
        }
        enabled = true;
        activity = owner;
        // Bit 1: banner, bit 2: interstitial
        if ((flags & 1) != 0) {
            adView = new AdView(activity);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
            activity.addContentView(adView, new RelativeLayout.LayoutParams(GameRenderer.displayMetrics.widthPixels, 100));
            // This local shadows the static field, so AdHelper.adRequest tracks only the
            // interstitial's request and never the banner's.
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
        if ((flags & 2) != 0) {
            interstitial = new InterstitialAd(activity);
            interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            // Registering the instance makes onAdClosed reload the interstitial after each one is
            // dismissed.
            interstitial.setAdListener(instance);
            // A non-null adRequest tells ShowAdRunnable that a load is already under way, so its
            // next run may show the ad once it has loaded.
            adRequest = new AdRequest.Builder().build();
            interstitial.loadAd(adRequest);
        }
    }

    public static void setEnabled(boolean flag) {
        enabled = flag;
        if (!flag) {
            show(false, 0);
        }
    }

    /**
     * bottom matters only for mode 0, where true shows the banner and false hides it. While ads
     * are disabled, every call becomes a banner hide, or is ignored when there is no banner.
     */
    public static void show(boolean bottom, int mode) {
        boolean expectBanner = bottom;
        if (!enabled) {
            if (adView == null) {
                return;
            }
            mode = 0;
            expectBanner = false;
        }
        // With no banner, mode 0 has nothing to act on, so only interstitial requests get through.
        // For example, show(true, 0) with adView null returns without posting anything.
        if (activity != null && (adView != null || mode != 0)) {
            adMode = mode;
            bannerParams = null;
            if (mode == 0 && expectBanner) {
                bannerParams = new RelativeLayout.LayoutParams(GameRenderer.displayMetrics.widthPixels, 100);
            }
            // The view work happens on the UI thread in ShowAdRunnable, which reads the adMode and
            // bannerParams set just above.
            activity.runOnUiThread(new ShowAdRunnable());
        }
    }

    public static void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public static void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        // Starts loading the next interstitial and leaves adRequest non-null, so a later
        // ShowAdRunnable run shows it once isLoaded is true.
        adRequest = new AdRequest.Builder().build();
        interstitial.loadAd(adRequest);
    }
}
