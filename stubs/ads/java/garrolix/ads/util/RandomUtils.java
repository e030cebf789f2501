// Stand-in for the ad SDK's RandomUtils (garrolix.ads).
package garrolix.ads.util;

import java.util.Random;

public class RandomUtils {

    private static final Random random = new Random();

    // A random int from min (inclusive) to max (exclusive).
    public static int randomInt(int min, int max) {
        return min + random.nextInt(max - min);
    }
}
