package com.Welbetix.referralx;

/**
 * Tells which host the plugin runs on from the host API found on the class path.
 */
public class PlatformDetector {

    public enum Platform {
        VELOCITY,
        PAPER_SPIGOT_BUKKIT,
        UNKNOWN
    }

    public static Platform detectPlatform() {
        if (isClassPresent("com.velocitypowered.api.proxy.ProxyServer")) {
            return Platform.VELOCITY;
        }
        if (isClassPresent("org.bukkit.Bukkit")) {
            return Platform.PAPER_SPIGOT_BUKKIT;
        }
        return Platform.UNKNOWN;
    }

    private static boolean isClassPresent(String className) {
        try {
            Class.forName(className, false, PlatformDetector.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
