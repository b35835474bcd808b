/*
 * Asks PlatformDetector for the running platform and prints a startup message naming it; a value
 * matching neither case prints nothing.
 */
package com.Welbetix.referralx;

public class ReferralXBootstrap {
    public static void main(String[] args) {
        PlatformDetector.Platform platform = PlatformDetector.detectPlatform();

        switch (platform) {
            case VELOCITY:
                System.out.println("Starting ReferralX for Velocity proxy...");
                break;
            case PAPER_SPIGOT_BUKKIT:
                System.out.println("Starting ReferralX for Paper/Spigot/Bukkit...");
                break;
        }
    }
}
