package com.peltalio.laguremixdancel;

/**
 * The styleables of the app's custom views (declared in res/values/attrs.xml).
 */
public final class Styleables {

    public static final class StyleableSet {
        public static final int[] MyMenu = R.styleable.MyMenu;
        public static final int[] MyTextView = R.styleable.MyTextView;
        public static final int[] PlayPause = R.styleable.PlayPause;
    }
}
