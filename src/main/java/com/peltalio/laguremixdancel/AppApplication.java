package com.peltalio.laguremixdancel;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.peltalio.laguremixdancel.config.AppConstants;
import com.peltalio.laguremixdancel.core.BaseApplication;
import com.peltalio.laguremixdancel.util.ResourceCipher;

import java.util.HashMap;

import garrolix.ads.config.IMBConstants;

/**
 * Application class that decodes the app's configuration values at startup.
 */
public class AppApplication extends BaseApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        AppConstants.soundData = ResourceCipher.decryptToString(ResourceCipher.readRawSound(this));
        AppConstants.fu1 = ResourceCipher.decryptToString(getString(R.string.fu_1).getBytes());
        AppConstants.fu2 = ResourceCipher.decryptToString(getString(R.string.fu_2).getBytes());
        AppConstants.fu3 = ResourceCipher.decryptToString(getString(R.string.fu_3).getBytes());
        AppConstants.fu4 = ResourceCipher.decryptToString(getString(R.string.fu_4).getBytes());
        AppConstants.fu5 = ResourceCipher.decryptToString(getString(R.string.fu_5).getBytes());

        AppConstants.requestKey = ResourceCipher.decryptToString("".getBytes());

        AppConstants.configToken = ResourceCipher.decryptToString("".getBytes());
        AppConstants.configPrefix = ResourceCipher.decryptToString("".getBytes());
        AppConstants.configSuffix = ResourceCipher.decryptToString("".getBytes());
        AppConstants.configName = ResourceCipher.decryptToString("".getBytes());
        AppConstants.configPath = ResourceCipher.decryptToString("".getBytes());

        AppConstants.headers = new HashMap<>();
        AppConstants.headers.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:14.0) Gecko/20100101 Firefox/14.0.1");

        IMBConstants.debugMode = false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

}
