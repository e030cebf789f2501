// Stand-in for the ad SDK's AdsLoader (garrolix.ads): loads no ad.
package garrolix.ads.manager;

import android.content.Context;

public class AdsLoader {

    public static void loadInterstitial(Context context) {
    }

    public static void loadNative(Context context) {
    }
}
