// Stand-in for the ad SDK's resource ids (garrolix.ads), read by garrolix.ads.widget.MyTextView.
package garrolix.ads.view;

public class AdViewResourceIds {

    public static final class Styleable {
        public static final int[] hihiTv = {android.R.attr.fontFamily};
        public static final int hihiTv_hihiFontName = 0;
    }
}
