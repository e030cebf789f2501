// Stand-in for the ad SDK's settings (garrolix.ads).
package garrolix.ads.config;

public class IMBConstants {
    public static boolean debugMode = false;
}
