/*
 * Checks the placeholder expansion and the Plan integration by driving a TestServer built with
 * PlaceholderAPI and Plan support through scripted commands, then comparing the text it returns.
 * Each test gets the server through server(), so it can configure or seed it before start, and the
 * AfterEach closes it. papi expands a string for a named player; awaitPapi is used where a Plan
 * value is expected, since a join command can return before that value appears. Stored Plan
 * baselines are also read straight from the SQLite file the plugin writes, to show they are
 * captured once and then kept.
 */
package com.Welbetix.referralx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The PlaceholderAPI expansion and the Plan integration, run with the PlaceholderAPI and Plan stand-ins. */
class PlaceholdersAndPlanTest {

    /**
     * The exact per-cell strings the progress bar placeholder is expected to emit; expected bars
     * are built by repeating them.
     */
    private static final String FILLED = "\u00e2\u2013 ";
    private static final String EMPTY = "\u00e2\u2013\u00a1";

    /**
     * JUnit gives each test a fresh directory, so data files and databases never carry over
     * between tests.
     */
    @TempDir
    Path workDir;

    private TestServer server;

    /**
     * Creating the server here lets a test chain config and seed calls onto it before start; the
     * AfterEach also goes through this, so a test that never used the server still closes one.
     */
    private TestServer server() {
        if (server == null) {
            server = new TestServer(workDir).withPlaceholderApiAndPlan();
        }
        return server;
    }

    @AfterEach
    void stopServer() throws InterruptedException {
        server().close();
    }

    @Test
    void everyPlaceholderAnswersFromThePluginsData() throws Exception {
        // Joining from different IPs gives each player a code; Bob then uses Alice's code, so Bob
        // has values for the referred-side keys.
        server().start().run("join Alice 10.0.0.1", "join Bob 10.0.0.2");
        String alice = server.codeOf("Alice");
        String bob = server.codeOf("Bob");
        server.run("as Bob refer " + alice);

        // All keys go into one text joined by ';' and are split back, so one papi call checks them
        // in order; the last key is unknown and must come back as its literal placeholder.
        String[] keys = {"referrals", "code", "hasbeenreferred", "playtime", "playtime_minutes", "playtime_formatted",
            "playtime_source", "playtime_plan", "playtime_internal", "playtime_difference", "plan_status", "plan_enabled",
            "plan_cache_size", "playtime_detailed", "system_info", "eligible", "eligible_formatted", "ip_can_refer",
            "ip_can_refer_formatted", "time_remaining", "time_remaining_formatted", "max_referrals", "referrals_left",
            "can_make_referrals", "status", "referral_progress", "my_referrer", "my_referrer_formatted", "code_i_used",
            "code_i_used_formatted", "referral_info", "referral_summary", "no_such_key"};
        StringBuilder text = new StringBuilder();
        for (String key : keys) {
            text.append("%referralx_").append(key).append("%;");
        }
        // Nothing is configured and no time has passed, so playtime reads 0 from the Internal
        // source and Plan reads Not Configured; referrals_left stays 5 of 5 because Bob has
        // referred nobody himself.
        assertEquals(List.of("0", bob, "true", "0", "0", "0h", "Internal", "0", "0", "0", "Not Configured", "false", "0",
                "0h (internal only)", "Mode: Standalone | Plan: Disabled", "true", "\u2705 Eligible", "true", "\u2705 IP OK",
                "23", "23h left", "5", "5", "true", "Already Referred", "0/5", "Alice", "My referrer: Alice", alice,
                "The code I used: " + alice, "Referred by Alice with code " + alice,
                "My code: " + bob + " | Referrals made: 0 | Referred by: Alice", "%referralx_no_such_key%"),
                List.of(server.papi("Bob", text.toString()).split(";")));
    }

    @Test
    void statusAndProgressBarFollowTheirBranches() throws Exception {
        // Old is seeded with 25 hours, past the window to use a code; Dan shares Bob's IP and
        // maxReferralsPerIP is 1, so after Bob refers, Dan's IP is used up.
        server().config("maxReferralsPerIP", 1).seed("Old", "OLD123", 25L * 3600_000).start()
                .run("join Alice 10.0.0.1", "join Bob 10.0.0.2", "join Carol 10.0.0.3", "join Dan 10.0.0.2", "join Old 10.0.0.5");
        String alice = server.codeOf("Alice");
        server.run("as Bob refer " + alice, "as Carol refer " + alice);

        // Each status comes from a separate branch: Bob already referred, Old out of time, Dan
        // blocked by his IP, and Alice still free to use a code.
        assertEquals("Already Referred|Time Expired|IP Limit Reached|Can Use Codes", server.papi("Bob", "%referralx_status%")
                + "|" + server.papi("Old", "%referralx_status%") + "|" + server.papi("Dan", "%referralx_status%")
                + "|" + server.papi("Alice", "%referralx_status%"));
        // Alice has 2 of 5 referrals, so the ten-cell bar has 2/5 × 10 = 4 filled cells and 6
        // empty ones.
        assertEquals(FILLED.repeat(4) + EMPTY.repeat(6), server.papi("Alice", "%referralx_referral_progress_bar%"));

        // A per-player maximum of 0 is the edge case: the bar reads full, no referrals are left
        // and can_make_referrals is false.
        server.config("maxReferralsPerPlayer", 0).run("referraladmin reload");
        assertEquals(FILLED.repeat(10) + "|0|false", server.papi("Alice",
                "%referralx_referral_progress_bar%|%referralx_referrals_left%|%referralx_can_make_referrals%"));
    }

    @Test
    void planPlaytimeIsCapturedOnceAsTheBaselineAndDecidesEligibility() throws Exception {
        // Old has 30 hours in Plan and the server total is 500 hours; the expected baseline is the
        // player's 30 hours.
        server().config("plan.enabled", true).start().run("plan playtime Old 30h", "plan servertime 500h", "join Alice 10.0.0.1", "join Old 10.0.0.2");
        assertEquals("30", server.awaitPapi("Old", "%referralx_playtime%", "30"));
        assertEquals("0", server.papi("Alice", "%referralx_playtime%"));
        // Alice has no Plan time, so the cache holds only Old's entry.
        assertEquals("Plan + Internal|1", server.papi("Old", "%referralx_playtime_source%|%referralx_plan_cache_size%"));
        // Old's 30 Plan hours put him past the window, so his refer is refused even though his
        // internal time is 0.
        server.run("as Old refer " + server.codeOf("Alice"));
        assertEquals(List.of("[Old] You can no longer use a referral code: your time has run out."), server.take());

        File db = new File(server.dataFolder(), "plan_cache/plan_baselines.db");
        assertEquals(30L * 3600_000, storedBaseline(db, TestServer.uuid("Old")));
        // Raising Plan time to 50 hours and rejoining must leave the baseline alone: the test
        // command still reports 30 hours stored and fresh, and the row stays at 30 × 3,600,000 ms.
        server.run("plan playtime Old 50h", "quit Old", "join Old 10.0.0.2", "referraladmin plan test Old");
        List<String> lines = server.awaitLine("COMPREHENSIVE PLAN TEST");
        assertTrue(String.join("\n", lines).contains("Stored Plan baseline: 30h 0m\n\u2022 Fresh Plan lookup: 30h 0m"), lines.toString());
        assertEquals(30L * 3600_000, storedBaseline(db, TestServer.uuid("Old")));
    }

    /**
     * Returns -1 when the uuid has no row, so a missing baseline fails the equality check.
     */
    private static long storedBaseline(File db, String uuid) throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
             PreparedStatement statement = connection.prepareStatement("SELECT plan_baseline_ms FROM plan_baselines WHERE uuid = ?")) {
            statement.setString(1, uuid);
            ResultSet result = statement.executeQuery();
            return result.next() ? result.getLong(1) : -1;
        }
    }

    @Test
    void eachPlanPlaytimeFormatIsParsed() throws Exception {
        // Each row is a player name, one Plan time text and the whole hours expected: 3d 4h 12m
        // gives 72 + 4 = 76, 7.5 gives 7, and the bare numbers 12, 5000, 360000 and 3600000000 are
        // expected as hours, minutes, seconds and milliseconds (83, 100, 1000).
        String[][] cases = {{"Compact", "3d 4h 12m", "76"}, {"Words", "2 days, 5 hours", "53"}, {"Clock", "15:30:00", "15"},
            {"Short", "04:45", "4"}, {"Decimal", "7.5", "7"}, {"Hours", "12", "12"}, {"Minutes", "5000", "83"},
            {"Seconds", "360000", "100"}, {"Millis", "3600000000", "1000"}};
        server().config("plan.enabled", true).start();
        for (String[] c : cases) {
            server.run("plan playtime " + c[0] + " " + c[1], "join " + c[0] + " 10.0.0.9");
        }
        for (String[] c : cases) {
            assertEquals(c[2], server.awaitPapi(c[0], "%referralx_playtime%", c[2]), c[1]);
        }
    }

    @Test
    void withoutPlanOrWithPlanDisabledOnlyInternalTimeCounts() throws Exception {
        server().start().run("plan playtime Old 30h", "join Old 10.0.0.2");
        // A fixed pause gives any Plan lookup time to run, so the 0 below shows Plan time was not
        // applied with plan.enabled off.
        Thread.sleep(300);
        assertEquals("0|Internal|Not Configured|false", server.papi("Old",
                "%referralx_playtime%|%referralx_playtime_source%|%referralx_plan_status%|%referralx_plan_enabled%"));
        server.stop();

        // A second server without Plan support, in its own folder; even with plan.enabled true,
        // the admin command must report Plan as not enabled.
        TestServer noPlan = new TestServer(workDir.resolve("no-plan"));
        // try-with-resources closes this second server; the AfterEach only closes the first.
        try (noPlan) {
            noPlan.config("plan.enabled", true).start().run("join Old 10.0.0.2", "referraladmin plan cache stats");
            assertEquals(List.of("[console] Plan integration not enabled"), noPlan.take());
        }
    }

    @Test
    void planAdminCommandsAnswer() throws Exception {
        server().start().run("referraladmin plan status", "referraladmin plan test Old");
        assertEquals(List.of("[console] === Plan Integration Status ===\nPlan integration not initialized",
                "[console] Plan integration not enabled"), server.take());
        server.stop();

        server.config("plan.enabled", true).start().run("plan playtime Old 30h", "join Old 10.0.0.2");
        server.awaitPapi("Old", "%referralx_playtime%", "30");
        // Bare plan prints help, an unknown subcommand and a bare cache print usage, and test is
        // refused without a name from the console or for an unknown player.
        server.run("referraladmin plan", "referraladmin plan bogus", "referraladmin plan cache", "referraladmin plan cache stats",
                "referraladmin plan status", "referraladmin plan test", "referraladmin plan test Nobody");
        List<String> lines = server.take();
        assertTrue(lines.get(0).startsWith("[console] Plan commands:\n/referraladmin plan status"), lines.get(0));
        assertEquals(List.of("[console] Unknown Plan subcommand. Use: status, reload, cache, test",
                "[console] Usage: /referraladmin plan cache <clear|stats>"), lines.subList(1, 3));
        assertTrue(lines.get(3).startsWith("[console] Plan baselines: 1 stored, 1 memory cached, last capture: "), lines.get(3));
        assertTrue(lines.get(4).contains("Plan integration active (PlaceholderAPI method) - 1 baselines cached\nPlan Available: true"), lines.get(4));
        assertEquals(List.of("[console] Console must specify a player name", "[console] Player not found: Nobody"), lines.subList(5, 7));

        server.run("referraladmin plan cache clear", "referraladmin plan reload");
        assertEquals(List.of("[console] Plan cache cleared", "[console] Plan integration reloaded successfully!"), server.take());
        assertEquals("0", server.papi("Old", "%referralx_plan_cache_size%"));
    }

    @Test
    void planTablesShowTheReferralDataAndComeBackAfterAPlanReload() throws Exception {
        server().config("plan.enabled", true).start().run("join Alice 10.0.0.1", "join Bob 10.0.0.2");
        server.run("as Bob refer " + server.codeOf("Alice"));
        // Gives Bob's session some length before he quits; it still shows as 0 hours in the
        // tables.
        Thread.sleep(20);
        server.run("quit Bob", "plan tables");
        List<String> expected = List.of(
                "[plan] table referredPlayersActivityTable: Referrer | Referred Player | Playtime (h) | Activity Index | Status",
                "[plan]   Alice | Bob | 0 | 30 | Active",
                "[plan] table topPlaytimeLeaderboard: Rank | Player | Playtime (h)",
                "[plan]   1 | Bob | 0",
                "[plan] table topReceivedReferralsLeaderboard: Rank | Player | Referrals Given",
                "[plan]   1 | Alice | 1");
        // Only [plan] lines are compared, because the quit can produce other output.
        assertEquals(expected, server.take().stream().filter(l -> l.startsWith("[plan]")).toList());

        // After a Plan reload the same tables come back, and this time they are the only lines.
        server.run("plan reload", "plan tables");
        assertEquals(expected, server.take());
    }
}
