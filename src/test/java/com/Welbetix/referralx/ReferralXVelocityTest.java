/*
 * Runs the proxy plugin and the backend plugin in velocity mode as one network, each test on its
 * own fresh set of ReferralX tables in the local MariaDB. A test configures the proxy and backend
 * through TestNetwork, starts them, drives joins, quits and commands as console lines, and checks
 * the collected chat output against rows read straight from the database. Tests often edit rows
 * directly to force a state, and then run a sync, a scheduled task or a quit to see what the
 * plugins write back.
 */
package com.Welbetix.referralx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The proxy plugin and the server plugin in velocity mode, run together in the stand-in network. */
class ReferralXVelocityTest {

    /**
     * JUnit injects this folder before each test method runs, and the proxy writes
     * plugins/referralx/config.yml under it.
     */
    @TempDir
    Path workDir;

    /**
     * Stays null until a test first calls network(). Tests then use the field directly, which is
     * only valid after that first call.
     */
    private TestNetwork network;

    /**
     * Built lazily, not in a field initializer. The TestNetwork constructor needs workDir, which
     * is not injected yet at construction time, and it drops the ReferralX tables.
     */
    private TestNetwork network() throws Exception {
        if (network == null) {
            network = new TestNetwork(workDir);
        }
        return network;
    }

    /**
     * Closing is harmless after a test's own network.stop(), because TestNetwork.stop() nulls its
     * inner network and then skips.
     */
    @AfterEach
    void stopNetwork() {
        if (network != null) {
            network.close();
        }
    }

    /**
     * Keeps matching lines in their printed order. Tests use an empty result for "[server] ran:"
     * to mean that no reward command was executed.
     */
    private static List<String> of(List<String> lines, String prefix) {
        return lines.stream().filter(l -> l.startsWith(prefix)).toList();
    }

    @Test
    void proxyWritesItsDefaultConfigAndRunsOnWithoutADatabase() throws Exception {
        // start(false) leaves the proxy to write its own default config. With those defaults there
        // is no database, so the referral request only prints its loading message and setcode
        // reports the missing connection instead of failing.
        network().start(false).run("join Alice 10.0.0.1", "as Alice referral", "proxy rx setcode Alice ABCD");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(network.proxyConfigFile());
        assertEquals(List.of("SurvivalBW", "Survival"), config.getStringList("enabledServers"));
        assertEquals("your_password", config.getString("database.password"));
        assertEquals(6, config.getInt("referral.codeLength", 0));
        assertEquals(List.of("[Alice] Loading your referral data, please wait...", "[proxy] Database is not connected."), network.take());
    }

    @Test
    void proxyCreatesTablesAndSavesPlaytimesOnStop() throws Exception {
        network().start().run("join Alice 10.0.0.1");
        // The milestones table already exists, empty, right after start.
        assertEquals("0", TestNetwork.query("SELECT COUNT(*) FROM referralx_milestones"));
        // Playtime counts in milliseconds, so this 30 ms online time must appear in the row once
        // stop saves the session.
        Thread.sleep(30);
        network.stop();
        assertTrue(Long.parseLong(TestNetwork.column("total_playtime", "Alice")) >= 30);
    }

    @Test
    void loginCreatesTheRowWithCodeAndIpAndPlaytimeIsSavedOnDisconnectAndByTheTask() throws Exception {
        // A codeLength of 8 gives codes of exactly eight upper-case letters or digits, as the
        // regex checks.
        network().proxyConfig("referral.codeLength", 8).start().run("join Alice 10.0.0.1");
        assertTrue(TestNetwork.column("referral_code", "Alice").matches("[A-Z0-9]{8}"));
        assertEquals("10.0.0.1", TestNetwork.column("last_known_ip", "Alice"));

        // Zeroing the column first means the value checked next can only come from the scheduled
        // task.
        TestNetwork.query("UPDATE referralx_players SET total_playtime = ? WHERE uuid = ?", 0, TestServer.uuid("Alice"));
        Thread.sleep(30);
        // Runs each proxy task once on this thread instead of waiting for its schedule.
        network.network().getProxy().getScheduler().getTasks().forEach(task -> task.getTask().run());
        assertTrue(Long.parseLong(TestNetwork.column("total_playtime", "Alice")) >= 30);

        network.run("quit Alice", "join Alice 10.0.0.7");
        assertEquals("10.0.0.7", TestNetwork.column("last_known_ip", "Alice"));

        // Kills the first other connection to the test database, which is the plugin's own. After
        // the next task run and a join, no "[proxy] error" line may appear, and Bob's IP must
        // still be stored.
        TestNetwork.query("KILL ?", Long.parseLong(TestNetwork.query("SELECT id FROM information_schema.processlist WHERE db = ? AND id <> CONNECTION_ID()", "test")));
        network.network().getProxy().getScheduler().getTasks().forEach(task -> task.getTask().run());
        // Drops the output of the task run, so that only lines from Bob's join are checked.
        network.take();
        network.run("join Bob 10.0.0.2");
        assertTrue(of(network.take(), "[proxy] error").isEmpty());
        assertEquals("10.0.0.2", TestNetwork.column("last_known_ip", "Bob"));
    }

    @Test
    void backendShowsTheProxysDataAndAsksForItAgainOnSync() throws Exception {
        network().start().run("join Alice 10.0.0.1", "as Alice referral");
        String code = TestNetwork.column("referral_code", "Alice");
        assertTrue(network.take().contains("[Alice] Your referral code: " + code));

        // Changing the code directly in the database does not reach the backend by itself. Only
        // the sync makes /referral show SYNCED1, and "sync all" does the same for every online
        // player.
        TestNetwork.query("UPDATE referralx_players SET referral_code = ? WHERE uuid = ?", "SYNCED1", TestServer.uuid("Alice"));
        network.run("referraladmin sync Alice", "as Alice referral");
        assertTrue(network.take().containsAll(List.of("[console] Asked the proxy for Alice's data.", "[Alice] Your referral code: SYNCED1")));

        TestNetwork.query("UPDATE referralx_players SET referral_code = ? WHERE uuid = ?", "SYNCED2", TestServer.uuid("Alice"));
        network.run("referraladmin sync all", "as Alice referral");
        assertTrue(network.take().containsAll(List.of("[console] Asked the proxy for every online player's data.", "[Alice] Your referral code: SYNCED2")));
    }

    @Test
    void networkReferralIsCheckedRecordedRewardedOnceWithItsMilestone() throws Exception {
        // Only one referral is allowed per IP, and milestone 1 pays 5 emeralds to the referrer.
        // Carol joins from Alice's IP, 10.0.0.1.
        network().proxyConfig("referral.maxReferralsPerIP", 1).proxyConfig("milestones.referralCounts", List.of(1))
                .backendConfig("milestones.referralCounts", List.of(1)).backendConfig("milestoneRewards.1", List.of("give %player% emerald 5")).start();
        network.run("join Alice 10.0.0.1", "join Bob 10.0.0.2", "join Carol 10.0.0.1", "join Old 10.0.0.4");
        String alice = TestNetwork.column("referral_code", "Alice");
        // A first join 25 h ago (90,000,000 ms) puts Old past the window for using a code.
        TestNetwork.query("UPDATE referralx_players SET first_join = ? WHERE uuid = ?", System.currentTimeMillis() - 25L * 3600_000, TestServer.uuid("Old"));
        network.take();

        // Each attempt prints "Checking the referral code..." before its answer.
        network.run("as Bob refer NOPE99", "as Old refer " + alice);
        assertEquals(List.of("[Bob] Checking the referral code...", "[Bob] That referral code does not exist.",
                "[Old] Checking the referral code...", "[Old] You can no longer use a referral code: your time has run out."), network.take());

        // The lower-case code is still accepted, so codes match regardless of case.
        network.run("as Bob refer " + alice.toLowerCase());
        List<String> lines = network.take();
        // The diamond rewards come from the backend's default config. The emeralds come from
        // milestone 1.
        assertTrue(lines.containsAll(List.of("[Bob] \u2705 Successfully used referral code!", "[Alice] \ud83c\udf89 Bob used your referral code!",
                "[server] ran: give Bob diamond 1", "[server] ran: give Alice diamond 2", "[server] ran: give Alice emerald 5")), lines.toString());
        // MariaDB returns the boolean has_been_referred as "1". Joining the three columns checks
        // all of them in one assertion.
        assertEquals("1|1|" + TestServer.uuid("Alice"), TestNetwork.column("referrals_made", "Alice") + "|"
                + TestNetwork.column("has_been_referred", "Bob") + "|" + TestNetwork.column("referred_by", "Bob"));
        // Reaching a milestone stores one row per player and milestone.
        assertEquals("1", TestNetwork.query("SELECT COUNT(*) FROM referralx_milestones WHERE uuid = ? AND milestone = 1", TestServer.uuid("Alice")));

        // Bob's repeated use and Carol's same-IP attempt both fail without running any command,
        // and leave both counts at 1.
        network.run("as Bob refer " + alice, "as Carol refer " + alice);
        lines = network.take();
        assertTrue(lines.contains("[Carol] Too many referrals have been made from your IP address."), lines.toString());
        assertTrue(of(lines, "[server] ran:").isEmpty(), lines.toString());
        assertEquals("1|1", TestNetwork.column("referrals_made", "Alice") + "|" + TestNetwork.query("SELECT COUNT(*) FROM referralx_referrals"));
    }

    @Test
    void aRepeatedPairIsRolledBackAndAMilestoneIsNotSentTwice() throws Exception {
        network().proxyConfig("milestones.referralCounts", List.of(1)).backendConfig("milestones.referralCounts", List.of(1))
                .backendConfig("milestoneRewards.1", List.of("give %player% emerald 5")).start().run("join Alice 10.0.0.1", "join Bob 10.0.0.2");
        String alice = TestNetwork.column("referral_code", "Alice");
        network.run("as Bob refer " + alice);
        assertTrue(network.take().contains("[server] ran: give Alice emerald 5"));

        // Clears the flags but keeps the referrals row. The sync makes the backend forget that Bob
        // was referred, so only the proxy's pair check can stop the repeat. The 0|0|1|1 result
        // shows that the counters it touched were rolled back.
        TestNetwork.query("UPDATE referralx_players SET has_been_referred = FALSE, referrals_made = 0 WHERE uuid IN (?, ?)",
                TestServer.uuid("Bob"), TestServer.uuid("Alice"));
        network.run("referraladmin sync Bob", "as Bob refer " + alice);
        assertTrue(of(network.take(), "[server] ran:").isEmpty());
        assertEquals("0|0|1|1", TestNetwork.column("referrals_made", "Alice") + "|" + TestNetwork.column("has_been_referred", "Bob")
                + "|" + TestNetwork.query("SELECT COUNT(*) FROM referralx_referrals")
                + "|" + TestNetwork.query("SELECT referrals_made FROM referralx_ip_tracking"));

        // With the pair row gone the referral succeeds again. Milestone 1 is already recorded for
        // Alice, so no emeralds are given a second time.
        TestNetwork.query("DELETE FROM referralx_referrals");
        network.run("as Bob refer " + alice);
        List<String> lines = network.take();
        assertTrue(lines.contains("[Alice] \ud83c\udf89 Bob used your referral code!"), lines.toString());
        assertFalse(lines.contains("[server] ran: give Alice emerald 5"), lines.toString());
    }

    @Test
    void aMilestoneReachedWhileTheReferrerIsOfflineIsHandedOutWhenTheyReturn() throws Exception {
        network().proxyConfig("milestones.referralCounts", List.of(1)).backendConfig("milestones.referralCounts", List.of(1))
                .backendConfig("milestoneRewards.1", List.of("give %player% emerald 5")).start().run("join Alice 10.0.0.1", "join Bob 10.0.0.2");
        String alice = TestNetwork.column("referral_code", "Alice");
        // Alice is offline when Bob refers her, so the milestone reward cannot run yet.
        network.run("quit Alice", "as Bob refer " + alice);
        assertFalse(network.take().contains("[server] ran: give Alice emerald 5"));

        // The backend asks the proxy for a player's data about a second after the join.
        // awaitJoinRequests waits 1.5 s from the last join, and the pending reward runs only after
        // that request.
        network.run("join Alice 10.0.0.1").awaitJoinRequests();
        assertTrue(network.take().contains("[server] ran: give Alice emerald 5"));
    }

    @Test
    void backendPlaytimeReachesTheDatabaseByItsTrackerAndOnQuit() throws Exception {
        // The join request must finish first, or its answer could overwrite the value that the
        // sync below loads.
        network().start().run("join Alice 10.0.0.1").awaitJoinRequests();
        // The sync loads one hour (3,600,000 ms) into the backend. The row is then zeroed, so a
        // value of at least 3,600,000 afterwards must come from the backend's tracker, and later
        // from the quit.
        TestNetwork.query("UPDATE referralx_players SET total_playtime = ? WHERE uuid = ?", 3600_000, TestServer.uuid("Alice"));
        network.run("referraladmin sync Alice");
        TestNetwork.query("UPDATE referralx_players SET total_playtime = ? WHERE uuid = ?", 0, TestServer.uuid("Alice"));

        network.network().getBackend().getScheduler().fireRepeatingTasks();
        network.network().settle();
        assertTrue(Long.parseLong(TestNetwork.column("total_playtime", "Alice")) >= 3600_000);

        TestNetwork.query("UPDATE referralx_players SET total_playtime = ? WHERE uuid = ?", 0, TestServer.uuid("Alice"));
        network.run("quit Alice");
        assertTrue(Long.parseLong(TestNetwork.column("total_playtime", "Alice")) >= 3600_000);
    }

    @Test
    void proxySetCodeChecksAndSetsTheCode() throws Exception {
        network().start().run("join Alice 10.0.0.1", "join Bob 10.0.0.2");
        String alice = TestNetwork.column("referral_code", "Alice");
        network.take();
        // The expected answers, in order: no permission; usage with no arguments; usage with a
        // missing code; length failure for "AB" (2 characters, below 4); a clash with Alice's code
        // in any case; an offline player; and success through the rx alias, with bob123
        // upper-cased.
        network.run("as Bob referralx setcode Bob ABCD", "proxy referralx", "proxy referralx setcode Bob", "proxy referralx setcode Bob AB",
                "proxy referralx setcode Bob " + alice.toLowerCase(), "proxy referralx setcode Nobody WXYZ", "proxy rx setcode Bob bob123",
                "as Bob referral");
        List<String> lines = network.take();
        // subList(0, 9) checks only the first nine lines, so any later output is ignored.
        assertEquals(List.of("[Bob] You do not have permission to use this command.",
                "[proxy] Usage: /referralx setcode <playerName> <newCode>", "[proxy] Usage: /referralx setcode <playerName> <newCode>",
                "[proxy] Invalid code: Code must be between 4 and 10 characters long.",
                "[proxy] That code is already taken by another player.", "[proxy] Player 'Nobody' is not online.",
                "[proxy] Successfully set Bob's referral code to BOB123.", "[Bob] An admin has updated your referral code to: BOB123",
                "[Bob] Your referral code: BOB123"), lines.subList(0, 9));
        assertEquals("BOB123", TestNetwork.column("referral_code", "Bob"));
    }

    @Test
    void backendAdminCommandsAnswerForVelocityMode() throws Exception {
        // In velocity mode each of these backend commands only answers, points to the proxy, or
        // shows the mode. Alice's row keeps a code afterwards.
        network().start().run("join Alice 10.0.0.1", "referraladmin save", "referraladmin reset Alice", "referraladmin mode",
                "referraladmin stats", "referraladmin info Alice", "referraladmin setcode Alice ABCD");
        List<String> lines = network.take();
        assertTrue(lines.containsAll(List.of("[console] Data is kept by the Velocity proxy: nothing to save here.",
                "[console] Reset players on the Velocity proxy.", "[console] Current Mode: Velocity Network", "[console] Server ID: Survival",
                "[console] Mode: Velocity", "[console] Mode: Velocity Network",
                "[console] You are in Velocity mode. Use '/referralx setcode Alice ABCD' on the proxy instead.")), lines.toString());
        assertNotNull(TestNetwork.column("referral_code", "Alice"));
    }
}
