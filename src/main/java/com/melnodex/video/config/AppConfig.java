package com.melnodex.video.config;

/**
 * The app's feature settings.
 */
public class AppConfig {
    /**
     * Plain mutable statics, read without synchronisation.
     */
    public static boolean PRAISE_ENABLE = true;
    public static boolean AD_ENABLE = true;
    public static int INSTALL_TYPE = 0;
    /**
     * Base address of the MV server, which the catalogue's relative URLs are joined to.
     */
    public static String MV_SERVER = "http://localhost:8080/";
}
