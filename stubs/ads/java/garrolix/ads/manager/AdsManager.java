// Stand-in for the ad SDK's AdsManager (garrolix.ads): there is nothing to initialise, so init
// reports success at once and the app goes on.
package garrolix.ads.manager;

import android.content.Context;

import garrolix.ads.callback.AdsInitCallback;

public class AdsManager {

    public static void init(Context context, AdsInitCallback callback) {
        callback.onSuccess();
    }

    public static void start(Context context) {
    }
}
