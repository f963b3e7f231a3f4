package com.dalritia;

/**
 * Global mutable state; SplashScreen reads debugMode to clear the midlet's firstTime.
 */
public final class AppState {
    public static boolean debugMode = false;
    public static String appVersion = "";
    
    public static boolean focusCheckEnabled = true;
}
