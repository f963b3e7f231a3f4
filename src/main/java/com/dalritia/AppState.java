package com.dalritia;

/**
 * Global mutable state; SplashScreen reads flag to clear the midlet's firstTime.
 */
public final class AppState {
    public static boolean flag = false;
    public static String text = "";
    
    public static boolean enabled = true;
}
