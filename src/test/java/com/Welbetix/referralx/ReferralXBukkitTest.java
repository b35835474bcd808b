/*
 * Runs the server plugin in standalone mode end to end: each test drives a TestServer with
 * scripted join, quit, refer, permission and admin commands, then checks the lines sent to
 * players, the console and the server, and the YAML data the plugin saves. Tests configure or seed
 * the server before start, and several stop and restart it to show data is written on stop and
 * read back on start. The server is created on first use and closed after every test.
 */
package com.Welbetix.referralx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server plugin in standalone mode, run in the stand-in Bukkit server. */
class ReferralXBukkitTest {

    /**
     * The uuid that testrefer records as the referrer; referinfo is expected to print it.
     */
    private static final String TEST_ACCOUNT = "00000000-0000-0000-0000-000000000001";

    @TempDir
    Path workDir;

    private TestServer server;

    private TestServer server() {
        if (server == null) {
            server = new TestServer(workDir);
        }
        return server;
    }

    @AfterEach
    void stopServer() throws InterruptedException {
        server().close();
    }

    @Test
    void startWritesDefaultConfigAndStopSavesDataAndTheTestCodeWorksOnlyInDebugMode() throws Exception {
        // Without debug logging the code tpo125a is rejected as nonexistent.
        server().start().run("join Bob 10.0.0.2", "as Bob refer tpo125a");
        assertTrue(new File(server.dataFolder(), "config.yml").exists());
        assertTrue(server.take().contains("[Bob] That referral code does not exist."));
        String bob = server.codeOf("Bob");

        // Stopping saves standalone_data.yml, so data() can read Bob's generated code back.
        server.stop();
        YamlConfiguration data = server.data();
        assertEquals(bob, data.getString("players." + TestServer.uuid("Bob") + ".code"));
        // Putting this code on an account in the saved file still leaves it unusable while debug
        // logging is off.
        data.set("players." + TEST_ACCOUNT + ".code", "Tpo125a");
        data.save(new File(server.dataFolder(), "standalone_data.yml"));
        server.start().run("join Bob 10.0.0.2", "as Bob refer tpo125a");
        assertTrue(server.take().contains("[Bob] That referral code does not exist."));

        server.stop();
        // Only with logging.debug on does the same code succeed.
        server.config("logging.debug", true).start().run("join Bob 10.0.0.2", "as Bob refer tpo125a");
        assertTrue(server.take().contains("[Bob] You used a referral code!"));
    }

    @Test
    void joinGivesUniqueCodeOfConfiguredLengthAndQuitAddsPlaytime() throws Exception {
        // With codeLength 8, each code must be 8 uppercase letters or digits and differ between
        // players.
        server().config("codeLength", 8).start().run("join Alice 10.0.0.1", "join Bob 10.0.0.2");
        String alice = server.codeOf("Alice");
        assertTrue(alice.matches("[A-Z0-9]{8}"), alice);
        assertNotEquals(alice, server.codeOf("Bob"));

        // The 30 ms pause gives Alice's session a length, so quitting must add at least 30 to her
        // stored playtime, which is kept in milliseconds.
        Thread.sleep(30);
        server.run("quit Alice");
        YamlConfiguration data = server.data();
        assertEquals(alice, data.getString("players." + TestServer.uuid("Alice") + ".code"));
        assertTrue(data.getLong("players." + TestServer.uuid("Alice") + ".playtime", 0) >= 30);
    }

    @Test
    void referralShowsStatusToPlayersAndRefusesTheConsole() throws Exception {
        // Alice runs referral as a player; the bare command comes from the console and is refused.
        server().start().run("join Alice 10.0.0.1", "as Alice referral", "referral");
        List<String> lines = server.take();
        assertTrue(lines.stream().anyMatch(l -> l.matches("\\[Alice] Your referral code: [A-Z0-9]{6}")), lines.toString());
        assertTrue(lines.containsAll(List.of("[Alice] Successful referrals: 0", "[Alice] Playtime: 0 hours",
                "[Alice] Can use a code: Yes", "[Alice] Mode: standalone", "[console] Only players can use this command.")), lines.toString());
    }

    @Test
    void referRecordsTheReferralAndRunsBothRewards() throws Exception {
        server().start().run("join Alice 10.0.0.1", "join Bob 10.0.0.2");
        String code = server.codeOf("Alice");
        // The lowercase code is still accepted; Bob's reward gives 1 diamond and Alice's gives 2.
        server.run("as Bob refer " + code.toLowerCase());
        List<String> lines = server.take();
        assertTrue(lines.containsAll(List.of("[Bob] You used a referral code!", "[Alice] Bob used your referral code!",
                "[server] ran: give Bob diamond 1", "[server] ran: give Alice diamond 2",
                "[Bob] Thanks for joining through Alice's code!", "[Alice] Bob joined with your code " + code + "!")), lines.toString());

        YamlConfiguration data = server.data();
        // referredBy holds the referrer's uuid, not the name.
        assertEquals(TestServer.uuid("Alice"), data.getString("players." + TestServer.uuid("Bob") + ".referredBy"));
        assertEquals(1, data.getInt("players." + TestServer.uuid("Alice") + ".referrals", 0));
    }

    @Test
    void referRefusesEachFailedCheckWithItsMessage() throws Exception {
        // Both limits are 1, Carol shares Bob's IP, and Old is seeded with 25 hours, past the
        // window.
        server().config("maxReferralsPerIP", 1).config("maxReferralsPerPlayer", 1)
                .seed("Old", "OLD123", 25L * 3600_000).start()
                .run("join Alice 10.0.0.1", "join Bob 10.0.0.2", "join Carol 10.0.0.2", "join Dan 10.0.0.4", "join Old 10.0.0.5");
        String alice = server.codeOf("Alice");
        String bob = server.codeOf("Bob");

        // The first four lines show the checks in order: missing argument, unknown code, own code,
        // time run out; Bob's fifth command succeeds, so only subList(0, 4) is compared.
        server.run("as Bob refer", "as Bob refer NOPE99", "as Bob refer " + bob, "as Old refer " + alice, "as Bob refer " + alice);
        assertEquals(List.of("[Bob] Usage: /refer <code>", "[Bob] That referral code does not exist.",
                "[Bob] You cannot use your own referral code.",
                "[Old] You can no longer use a referral code: your time has run out."),
                server.take().subList(0, 4));

        // Carol would also hit Alice's limit of 1, but gets the IP message, so the IP check comes
        // before the referrer limit; Dan, on his own IP, reaches the referrer limit.
        server.run("as Bob refer " + alice, "as Carol refer " + alice, "as Dan refer " + alice);
        assertEquals(List.of("[Bob] You have already used a referral code.",
                "[Carol] Too many referrals have been made from your IP address.",
                "[Dan] That player has reached the maximum number of referrals."), server.take());
    }

    @Test
    void rewardsComeFromCodeOverrideThenPermissionThenPlaytimeThenDefaultOnce() throws Exception {
        // Four reward sources are set: an override for the code ALICE1, a vip permission reward, a
        // playtime tier needing 2 hours (Pat has 3), and the default.
        server().config("codeRewards.ALICE1.rewards.referredPlayer", List.of("say code %player%"))
                .config("permissionRewards.referralx.reward.vip.referredPlayer.commands", List.of("say vip %player%"))
                .config("playtimeBasedRewards.referredPlayer.tier1.requiredHours", 2)
                .config("playtimeBasedRewards.referredPlayer.tier1.commands", List.of("say playtime %player%"))
                .seed("Pat", "PAT123", 3L * 3600_000).start()
                .run("join Alice 10.0.0.1", "join Bob 10.0.0.2", "join Vic 10.0.0.3", "join Pat 10.0.0.4", "join Dee 10.0.0.5",
                        "perm Vic referralx.reward.vip", "referraladmin setcode Alice ALICE1");
        String bob = server.codeOf("Bob");
        // Discards the join and setcode output before the checks.
        server.take();

        // Vic holds the vip permission, yet the code override wins.
        server.run("as Vic refer ALICE1", "as Vic referral");
        assertTrue(server.take().contains("[server] ran: say code Vic"));

        // With Bob's code there is no override, so Vic gets the permission reward, Pat the
        // playtime tier and Dee the default diamond.
        server.run("referraladmin reset Vic", "as Vic refer " + bob, "as Pat refer " + bob, "as Dee refer " + bob);
        List<String> lines = server.take();
        assertTrue(lines.containsAll(List.of("[server] ran: say vip Vic", "[server] ran: say playtime Pat", "[server] ran: give Dee diamond 1")), lines.toString());

        // ALICE1x does not match ALICE1; after a reset, Dee's next referral must not run the
        // default reward a second time.
        server.run("referraladmin reset Dee", "as Dee refer ALICE1x", "as Dee refer " + server.codeOf("Pat"));
        assertFalse(server.take().contains("[server] ran: give Dee diamond 1"));
    }

    @Test
    void milestoneRewardsRunOnceForOnlineAndOfflineReferrers() throws Exception {
        // The milestone at 2 referrals runs a command and sends a message in which %milestone%
        // becomes 2 and the &6 colour code is removed.
        server().config("milestones.referralCounts", List.of(2)).config("milestoneRewards.2", List.of("say milestone %player%"))
                .config("milestoneMessages.2", List.of("&6Reached %milestone%!")).start()
                .run("join Alice 10.0.0.1", "join Bob 10.0.0.2", "join Carol 10.0.0.3", "join Dan 10.0.0.4", "join Eve 10.0.0.5");
        String alice = server.codeOf("Alice");
        String bob = server.codeOf("Bob");

        server.run("as Carol refer " + alice, "as Dan refer " + alice);
        List<String> lines = server.take();
        assertTrue(lines.containsAll(List.of("[server] ran: say milestone Alice", "[Alice] Reached 2!", "[Alice] Milestone reached: 2 referrals!")), lines.toString());

        // Resetting Alice gives her a new code and a count of 0; reaching 2 again must not repeat
        // the milestone.
        server.run("referraladmin reset Alice", "referraladmin reset Carol", "referraladmin reset Dan");
        alice = server.codeOf("Alice");
        server.run("as Carol refer " + alice, "as Dan refer " + alice);
        lines = server.take();
        assertTrue(lines.contains("[Alice] Dan used your referral code!"), lines.toString());
        assertFalse(lines.contains("[server] ran: say milestone Alice"), lines.toString());

        // With Bob offline, Eve's referral brings him to 1, below the milestone; Fay's brings him
        // to 2 while he is still offline, and the milestone command runs.
        server.run("quit Bob", "as Eve refer " + bob);
        assertFalse(server.take().contains("[server] ran: say milestone Bob"));
        server.run("join Fay 10.0.0.6", "as Fay refer " + bob);
        assertTrue(server.take().contains("[server] ran: say milestone Bob"));
    }

    @Test
    void delayedRewardsWaitForTheRequiredPlaytime() throws Exception {
        // One hour of playtime is required; Vet is seeded with 2 hours and New has none.
        server().config("requiredPlayTimeHours", 1.0).seed("Vet", "VET123", 2L * 3600_000).start()
                .run("join Alice 10.0.0.1", "join Vet 10.0.0.2", "join New 10.0.0.3");
        String alice = server.codeOf("Alice");
        server.run("as Vet refer " + alice, "as New refer " + alice);
        List<String> lines = server.take();
        assertTrue(lines.contains("[New] Your rewards arrive after 1.0 hours of playtime."), lines.toString());
        // Neither referral pays out at refer time, not even Vet's.
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("[server] ran: give")), lines.toString());

        // When the scheduled tasks run, Vet has enough time and both sides of his referral are
        // rewarded, New is still not, and Vet's referralTime goes back to 0.
        server.fireTasks();
        lines = server.take();
        assertTrue(lines.containsAll(List.of("[Vet] You played long enough: here are your referral rewards!",
                "[server] ran: give Vet diamond 1", "[server] ran: give Alice diamond 2")), lines.toString());
        assertFalse(lines.contains("[server] ran: give New diamond 1"), lines.toString());
        assertEquals(0, server.data().getLong("players." + TestServer.uuid("Vet") + ".referralTime", 0));
    }

    @Test
    void referralTopListsReferrersWithMedalsOrSaysThereAreNone() throws Exception {
        server().start().run("referraltop");
        assertEquals(List.of("[console] No referrals yet."), server.take());

        server.run("join Alice 10.0.0.1", "join Bob 10.0.0.2", "join Carol 10.0.0.3", "join Dan 10.0.0.4");
        String alice = server.codeOf("Alice");
        // Alice ends with 2 referrals and Bob with 1, so the list is ordered by count with a medal
        // label per rank.
        server.run("as Bob refer " + alice, "as Carol refer " + alice, "as Dan refer " + server.codeOf("Bob"));
        server.take();
        server.run("as Dan referraltop");
        assertEquals(List.of("[Dan] === Top Referrers ===", "[Dan] [1st] #1 Alice - 2 referrals", "[Dan] [2nd] #2 Bob - 1 referrals"), server.take());
    }

    @Test
    void adminCommandsAnswerOrRefuse() throws Exception {
        // Bob lacks permission, a bare or unknown subcommand prints usage, and sync is refused in
        // standalone mode.
        server().start().run("join Alice 10.0.0.1", "join Bob 10.0.0.2", "as Bob referraladmin stats", "referraladmin",
                "referraladmin bogus", "referraladmin info", "referraladmin info Nobody", "referraladmin sync", "referraladmin reset");
        assertEquals(List.of("[Bob] You do not have permission to use this command.",
                "[console] Usage: /referraladmin <reload|info|sync|save|reset|stats|mode|plan|setcode|testrefer|testcleanup|referinfo>",
                "[console] Usage: /referraladmin <reload|info|sync|save|reset|stats|mode|plan|setcode|testrefer|testcleanup|referinfo>",
                "[console] Usage: /referraladmin info <player>", "[console] Player not found.",
                "[console] Sync only works in Velocity mode.", "[console] Usage: /referraladmin reset <player>"), server.take());

        String oldCode = server.codeOf("Alice");
        // op Alice lets her run stats and mode; resetting her gives a new code and sets her
        // referrals to 0.
        server.run("as Bob refer " + oldCode, "op Alice", "as Alice referraladmin stats", "as Alice referraladmin mode",
                "referraladmin info Bob", "referraladmin reset Alice", "referraladmin save");
        List<String> lines = server.take();
        assertTrue(lines.containsAll(List.of("[Alice] Total Players: 2", "[Alice] Total Referrals: 1", "[Alice] Mode: Standalone",
                "[Alice] Current Mode: Standalone", "[Alice] Server ID: standalone", "[Alice] MiniMessage: Disabled",
                "[console] Has Been Referred: Yes", "[console] Referred By: Alice", "[console] IP Can Refer: Yes",
                "[console] Alice's referral data has been reset.", "[console] Referral data saved.")), lines.toString());
        assertNotEquals(oldCode, server.data().getString("players." + TestServer.uuid("Alice") + ".code"));
        assertEquals(0, server.data().getInt("players." + TestServer.uuid("Alice") + ".referrals", -1));

        // The message is changed in config.yml and picked up by reload; the &a code does not
        // appear in the line.
        server.config("messages.configReloaded", "&aReloaded again.").run("referraladmin reload");
        assertEquals(List.of("[console] Reloaded again."), server.take());
    }

    @Test
    void setCodeValidatesRefusesTakenCodesAndSets() throws Exception {
        server().start().run("join Alice 10.0.0.1", "join Bob 10.0.0.2");
        String bob = server.codeOf("Bob");
        // Checked in order: missing argument, unknown player, length outside 4–10, a character
        // other than A–Z or 0–9, then a code already taken; the taken check matches Bob's code in
        // lower case, and the accepted code is stored in upper case with Alice told.
        server.run("referraladmin setcode Alice", "referraladmin setcode Nobody ABCD", "referraladmin setcode Alice AB",
                "referraladmin setcode Alice AB-CD", "referraladmin setcode Alice " + bob.toLowerCase(), "referraladmin setcode Alice alice1");
        assertEquals(List.of("[console] Usage: /referraladmin setcode <playerName> <newCode>", "[console] Player not found.",
                "[console] Invalid code: Code must be between 4 and 10 characters long.",
                "[console] Invalid code: Code may only contain letters (A-Z) and digits (0-9).",
                "[console] That code is already taken by another player.",
                "[console] Set Alice's referral code to ALICE1.", "[Alice] An admin has updated your referral code to: ALICE1"), server.take());
        assertEquals("ALICE1", server.data().getString("players." + TestServer.uuid("Alice") + ".code"));

        // Carol's lowercase alice1 still reaches Alice's new code.
        server.run("join Carol 10.0.0.3", "as Carol refer alice1");
        assertTrue(server.take().contains("[Alice] Carol used your referral code!"));
    }

    @Test
    void testReferReferInfoAndForcedCleanup() throws Exception {
        // A timeout of 0 minutes marks any referral for cleanup; the second testrefer is refused
        // because Alice is already referred.
        server().config("inactiveReferralCleanup.timeoutMinutes", 0).start()
                .run("join Alice 10.0.0.1", "referraladmin testrefer Alice", "referraladmin testrefer Alice", "referraladmin referinfo Alice");
        List<String> lines = server.take();
        assertTrue(lines.containsAll(List.of("[console] Alice is now referred by the test account. Referrer count: 1",
                "[console] Alice is already referred. Use /referraladmin reset Alice first.",
                "[console] ReferredBy: " + TEST_ACCOUNT, "[console] Will be cleaned: YES")), lines.toString());

        // Forced cleanup removes the one test referral, and the test referrer's count goes back to
        // 0.
        server.run("referraladmin testcleanup", "referraladmin referinfo Alice");
        lines = server.take();
        assertTrue(lines.containsAll(List.of("[console] Force cleanup done. Removed 1 referral(s).", "[console] Referred: false",
                "[console] Test referrer count: 0")), lines.toString());
    }

    @Test
    void inactiveCleanupTaskRemovesReferralsOfPlayersUnseenPastTheTimeout() throws Exception {
        server().config("inactiveReferralCleanup.enabled", true).start()
                .run("join Alice 10.0.0.1", "join Bob 10.0.0.2", "join Carol 10.0.0.3");
        String alice = server.codeOf("Alice");
        server.run("as Bob refer " + alice, "as Carol refer " + alice, "quit Bob", "quit Carol");
        server.stop();

        YamlConfiguration data = server.data();
        assertTrue(data.getLong("players." + TestServer.uuid("Carol") + ".lastSeen", 0) > 0);
        // Bob's lastSeen is moved 10081 minutes back, past the timeout in use, while Carol's stays
        // recent.
        data.set("players." + TestServer.uuid("Bob") + ".lastSeen", System.currentTimeMillis() - 10081L * 60_000);
        data.save(new File(server.dataFolder(), "standalone_data.yml"));
        // Running the scheduled tasks after a restart performs the cleanup: Bob loses his
        // referral, Carol keeps hers and Alice's count drops from 2 to 1.
        server.start().fireTasks();
        server.stop();

        data = server.data();
        assertFalse(data.getBoolean("players." + TestServer.uuid("Bob") + ".hasBeenReferred", true));
        assertNull(data.getString("players." + TestServer.uuid("Bob") + ".referredBy"));
        assertTrue(data.getBoolean("players." + TestServer.uuid("Carol") + ".hasBeenReferred", false));
        assertEquals(1, data.getInt("players." + TestServer.uuid("Alice") + ".referrals", 0));
    }

    @Test
    void tabCompletionAnswersEachCommand() throws Exception {
        server().start().run("join Alice 10.0.0.1", "join Albert 10.0.0.2", "op Alice", "tab Alice referraladmin s",
                "tab Alice referraladmin sync Al", "tab Albert referraladmin ", "tab Albert refer ", "tab Albert refer AB",
                "tab Alice referral ", "tab Alice referraltop ");
        // Alice, an operator, gets the subcommands starting with s and the players plus all for
        // sync; non-op Albert gets nothing for referraladmin; refer suggests CODE123 when empty or
        // echoes the typed prefix with ...; referral and referraltop suggest nothing.
        assertEquals(List.of("[tab] sync, save, stats, setcode", "[tab] Albert, Alice, all", "[tab] ", "[tab] CODE123",
                "[tab] AB...", "[tab] ", "[tab] "), server.take());
    }

    @Test
    void dataSurvivesARestart() throws Exception {
        // The IP limit of 1 makes Carol's later attempt from Bob's IP show the limit survived the
        // restart.
        server().config("maxReferralsPerIP", 1).start().run("join Alice 10.0.0.1", "join Bob 10.0.0.2");
        String alice = server.codeOf("Alice");
        server.run("as Bob refer " + alice, "op Alice", "quit Alice", "quit Bob");
        server.stop();
        // Discards the output of the stop before the restarted server is checked.
        server.take();

        server.start().run("join Alice 10.0.0.1", "join Bob 10.0.0.2", "join Carol 10.0.0.2");
        assertEquals(alice, server.codeOf("Alice"));
        server.run("as Bob refer " + alice, "as Carol refer " + alice, "referraltop");
        assertEquals(List.of("[Bob] You have already used a referral code.",
                "[Carol] Too many referrals have been made from your IP address.",
                "[console] === Top Referrers ===", "[console] [1st] #1 Alice - 1 referrals"), server.take());
    }

    @Test
    void formattedTextsReachPlayersWithoutTagsInBothModes() throws Exception {
        // Without MiniMessage a plain message reaches the player unchanged.
        server().start().run("join Alice 10.0.0.1", "op Alice", "as Alice referraladmin plan bogus");
        assertEquals(List.of("[Alice] Unknown Plan subcommand. Use: status, reload, cache, test"), server.take());
        server.stop();

        // With MiniMessage on, the gradient tags and the &a code must both be gone from the
        // recorded line, leaving None yet for the player and the console alike.
        server.config("enableMiniMessage", true).config("messages.noReferralsFound", "<gradient:#FF0000:#0000FF>None</gradient> &ayet")
                .start().run("join Alice 10.0.0.1", "op Alice", "as Alice referraladmin plan bogus", "as Alice referraltop", "referraltop");
        List<String> raw = server.take();
        assertEquals("[Alice] Unknown Plan subcommand. Use: status, reload, cache, test", raw.get(0));
        assertEquals(List.of("[Alice] None yet", "[console] None yet"), raw.subList(1, 3));
    }
}
