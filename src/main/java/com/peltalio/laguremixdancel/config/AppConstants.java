package com.peltalio.laguremixdancel.config;

import java.util.Map;

/**
 * The app's constants and the values set at run time (from the server's first answer and, in
 * AppApplication, from the hidden resources, which ship empty).
 */
public class AppConstants {

    // Content server (a Retrofit endpoint, no trailing slash) and the comment server.
    public static String BASE_URL = System.getProperty("app.server", "http://127.0.0.1:8089");
    /**
     * Both are read once, when the class loads, so later changes to the properties have no effect.
     */
    public static String COMMENT_BASE_URL = System.getProperty("app.comment.server", BASE_URL);

    // Keys of the request JSON (RequestJson).
    public static final String KEY_PLAYLIST_ID = "playlist_id";
    public static final String KEY_QUERY_TYPE = "query_type";
    public static final String KEY_SEARCH_VALUE = "search_value";
    public static final String KEY_USER_ID = "user_id";

    // The first two fields of every request (RequestJson's playlist_id and type).
    public static final String API_KEY = "";
    public static final String API_ACTION = "";

    public static final int PAGE_SIZE = 20;

    // Under Environment.DIRECTORY_MUSIC.
    public static final String DOWNLOAD_FOLDER = "/MusicPlayer";

    // Set from the server's list answer (HomeFragment): search URL with KEY_SEARCH, the suffix of
    // the next search page, the stream URL template of the search results and the default icon.
    public static String urlSearch = "";
    /**
     * Mutable statics: written when the list answer arrives and read by later screens in the same
     * process.
     */
    public static String searchNext = "";
    public static String urlSearchPlay = "";
    public static String defaultIcon = "";

    // Request headers of the streams (set in AppApplication).
    public static Map<String, String> headers;

    // Hidden values, decoded in AppApplication from resources that ship empty.
    public static String requestKey = "";
    public static String soundData = "";
    public static String fu1 = "";
    public static String fu2 = "";
    public static String fu3 = "";
    public static String fu4 = "";
    public static String fu5 = "";
    public static String configToken = "";
    public static String configPrefix = "";
    public static String configSuffix = "";
    public static String configName = "";
    public static String configPath = "";
}
