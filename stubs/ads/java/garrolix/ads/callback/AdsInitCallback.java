// Stand-in for the ad SDK's init callback (garrolix.ads).
package garrolix.ads.callback;

public interface AdsInitCallback {
    void onSuccess();

    void onFailure();
}
