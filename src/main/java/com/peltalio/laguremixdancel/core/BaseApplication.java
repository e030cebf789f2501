package com.peltalio.laguremixdancel.core;

import android.app.Application;

/**
 * Base of AppApplication.
 */
public class BaseApplication extends Application {
}
