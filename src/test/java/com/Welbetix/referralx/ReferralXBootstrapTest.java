/*
 * Runs ReferralXBootstrap.main in a new class loader that sees only the plugin's code location and
 * the code locations of the host API classes passed in, and returns what it printed. The platform
 * loader is the parent, so host classes on the test class path stay invisible unless passed.
 * System.out is swapped for a buffer around the call and restored afterwards.
 */
package com.Welbetix.referralx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** ReferralXBootstrap run with only the plugin and the given host API on its class path. */
class ReferralXBootstrapTest {

    private static String runWith(Class<?>... hostApiClasses) throws Exception {
        URL[] path = new URL[hostApiClasses.length + 1];
        // Each code source location is a jar or directory, so a lookup by class name succeeds only
        // for the hosts given.
        path[0] = ReferralXBootstrap.class.getProtectionDomain().getCodeSource().getLocation();
        for (int i = 0; i < hostApiClasses.length; i++) {
            path[i + 1] = hostApiClasses[i].getProtectionDomain().getCodeSource().getLocation();
        }
        PrintStream original = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        try (URLClassLoader loader = new URLClassLoader(path, ClassLoader.getPlatformClassLoader())) {
            System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
            // main is loaded by name through the new loader so it sees only that path; the cast to
            // Object passes the array as one argument instead of spreading it as varargs.
            loader.loadClass(ReferralXBootstrap.class.getName()).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } finally {
            // Restored even when main throws, so later tests still print normally.
            System.setOut(original);
        }
        return captured.toString(StandardCharsets.UTF_8).strip();
    }

    @Test
    void printsTheLineOfTheHostWhoseApiIsThereAndNothingWithoutOne() throws Exception {
        assertEquals("Starting ReferralX for Paper/Spigot/Bukkit...", runWith(org.bukkit.Bukkit.class));
        assertEquals("Starting ReferralX for Velocity proxy...", runWith(com.velocitypowered.api.proxy.ProxyServer.class));
        // With neither host API present, nothing is printed.
        assertEquals("", runWith());
    }
}
