// Stand-in for the ad SDK's AdManager (garrolix.ads): no ad is ever loaded or shown; every call
// returns at once so the app goes on as after a closed ad.
package garrolix.ads.ad;

import android.app.Activity;

public class AdManager {

    private AdManager() {
    }

    public static AdManager getInstance(Activity activity, String adUnitId) {
        return new AdManager();
    }

    public void loadAd() {
    }

    public void showAd() {
    }

    public void showInterstitial() {
    }

    public void onAdClosed() {
    }
}
