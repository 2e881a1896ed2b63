/*
 * Routes the game's generic hooks to this build's services. submitAchievement starts a purchase
 * through BillingHelper. checkOption either queries or disables ads when feature is negative, or
 * passes the side flag and mode to AdHelper.show.
 */
package norvovia.androie;

import app.io.Achievement;

public class CnGame extends GameRenderer {
    @Override
    public boolean submitAchievement(Achievement btn) {
        return BillingHelper.purchase(btn);
    }

    @Override
    public boolean checkOption(boolean showBottom, int feature) {
        boolean supported = true;
        if (feature < 0) {
            // -2 queries the ad state, any other negative value disables ads
            if (feature == -2) {
                supported = AdHelper.isEnabled();
            } else {
                AdHelper.setEnabled(false);
            }
        } else {
            AdHelper.show(showBottom, feature);
        }

        return supported;
    }
}
