// Stand-in for the ad SDK's DeviceInfo (garrolix.ads): the device's id, country and model.
package garrolix.ads.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class DeviceInfo {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // The network's country, else the SIM's, else the locale's (ISO code, upper case).
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String code = null;
        if (tm != null) {
            code = tm.getNetworkCountryIso();
            if (code == null || code.isEmpty()) {
                code = tm.getSimCountryIso();
            }
        }
        if (code == null || code.isEmpty()) {
            code = Locale.getDefault().getCountry();
        }
        return code.toUpperCase(Locale.US);
    }

    public static String getDeviceModel(Context context) {
        return Build.MODEL;
    }
}
