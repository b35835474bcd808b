/*
 * Runs on a Velocity proxy as a referral system. Referral codes, counts, playtime and milestone
 * records live in a database reached through DatabaseManager, and backend servers talk to the
 * proxy with colon-separated text messages on the referralx:sync channel. Startup loads config.yml
 * into fields, connects the database, registers the channel, schedules playtime saving and
 * registers the /referralx setcode command; every later handler depends on those fields and on
 * database. Logins cache each player's join time and IP in two concurrent maps, which the playtime
 * flush and the IP limit checks read, and disconnects flush and then clear them. onPluginMessage
 * routes backend requests to handlers that check the database and reply through
 * sendMessageToServer, and joining an enabled server pushes a full SYNC_DATA snapshot.
 */
package com.Welbetix.referralx.velocity;

import com.Welbetix.referralx.database.DatabaseManager;
import com.google.inject.Inject;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.io.File;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.slf4j.Logger;
import org.spongepowered.configurate.ConfigurationNode;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

/**
 * Velocity reads this annotation to load the class as plugin id referralx and builds it through
 * the injected constructor below.
 */
@Plugin(
        id = "referralx",
        name = "ReferralX",
        version = "2.0.3-UNIVERSAL",
        description = "COMPLETE referral system with Velocity proxy support, MySQL database, time limits, IP tracking and MiniMessage formatting",
        authors = {"ExampleAuthor"}
)
public class ReferralXVelocity {

    private final ProxyServer server;
    private final Logger logger;
    private final Path dataDirectory;
    // Root of config.yml, set once by loadConfiguration. It stays null if loading throws before
    // assignment; initializeDatabase then fails inside its own try block and leaves database null.
    private ConfigurationNode config;

    // DATABASE
    private DatabaseManager database;

    // SESSION JOIN TIMES
    private Map<UUID, Long> playerJoinTimes = new ConcurrentHashMap<>();

    // PLAYER IP TRACKING (cached on login)
    private Map<UUID, String> playerIPs = new ConcurrentHashMap<>();

    // CONFIG VALUES
    private int maxReferralsPerPlayer = 5;
    // Measured in hours. It is passed to isPlayerEligibleToRefer and also sent to backends as a
    // field of SYNC_DATA.
    private long referralTimeLimit = 24;
    // Upper bound handed to canIPMakeReferral; the database decides how the count per IP is kept.
    private int maxReferralsPerIP = 3;
    private boolean debugMode = false;
    private boolean logReferralAttempts = true;
    private boolean logIPTracking = true;
    // When true, sendFormattedMessage parses chat text as MiniMessage; otherwise it sends plain
    // colored text.
    private boolean enableMiniMessage = false;

    // MESSAGE CHANNELS
    private static final MinecraftChannelIdentifier SYNC_CHANNEL = MinecraftChannelIdentifier.from("referralx:sync");

    // ENABLED SERVERS
    private Set<String> enabledServers = new HashSet<>();

    // TASKS
    private ScheduledTask saveTask;

    // MINI MESSAGE
    private MiniMessage miniMessage;
    private LegacyComponentSerializer legacySerializer;

    // Clamped to 4..10 by loadConfiguration and handed to the database only after a successful
    // connect.
    private int codeLength = 6;
    // Interval of the periodic playtime flush. It is forced to at least 1 so the repeating task
    // never gets a zero period.
    private int dataSaveIntervalMinutes = 5;

    // Velocity injects the proxy, logger and plugin folder here. Only config-independent objects
    // are built now; everything that reads config.yml waits for onProxyInitialization.
    @Inject
    public ReferralXVelocity(ProxyServer server, Logger logger, @DataDirectory Path dataDirectory) {
        this.server = server;
        this.logger = logger;
        this.dataDirectory = dataDirectory;
        this.miniMessage = MiniMessage.miniMessage();
        this.legacySerializer = LegacyComponentSerializer.legacyAmpersand();
    }

    // Order matters here. The configuration must load before initializeDatabase reads the database
    // node and codeLength, and the save task reads dataSaveIntervalMinutes, so both must come
    // after loadConfiguration.
    @Subscribe
    public void onProxyInitialization(ProxyInitializeEvent event) {
        // Create data directory
        dataDirectory.toFile().mkdirs();

        // Load configuration
        loadConfiguration();

        // Initialize database
        initializeDatabase();

        // Register message channel
        server.getChannelRegistrar().register(SYNC_CHANNEL);

        // Start periodic save task
        startPeriodicSaveTask();

        // Register /referralx command (alias /rx)
        registerCommands();

        // Prints the values loadConfiguration settled on, including the defaults used for missing
        // keys.
        logger.info("ReferralX Velocity v1.4.0 with ADVANCED FEATURES + MINIMESSAGE LOADED!");
        logger.info("Enabled servers: " + enabledServers);
        logger.info("Referral time limit: " + referralTimeLimit + " hours");
        logger.info("Max referrals per IP: " + maxReferralsPerIP);
        logger.info("Max referrals per player: " + maxReferralsPerPlayer);
        logger.info("Code length: " + codeLength);
        logger.info("MiniMessage formatting: " + (enableMiniMessage ? "ENABLED" : "DISABLED"));
    }

    // A single SimpleCommand serves both /referralx and /rx, and setcode is its only subcommand.
    // Checks run in order: permission, argument count, database connection, code format, code
    // availability, then the target must be online.
    private void registerCommands() {
        SimpleCommand setCodeCmd = invocation -> {
            CommandSource source = invocation.source();
            String[] args = invocation.arguments();

            // Permission is checked first, so a caller without referralx.admin.setcode never sees
            // the usage text.
            if (!source.hasPermission("referralx.admin.setcode")) {
                source.sendMessage(Component.text("You do not have permission to use this command.").color(NamedTextColor.RED));
                return;
            }

            // This check alone lets "/rx setcode Steve" through, since that has two arguments; the
            // next check catches it because a code is still missing.
            if (args.length < 2 || !args[0].equalsIgnoreCase("setcode")) {
                source.sendMessage(Component.text("Usage: /referralx setcode <playerName> <newCode>").color(NamedTextColor.YELLOW));
                return;
            }

            if (args.length < 3) {
                source.sendMessage(Component.text("Usage: /referralx setcode <playerName> <newCode>").color(NamedTextColor.YELLOW));
                return;
            }

            String targetName = args[1];
            // The code is upper-cased before validation and the availability lookup, matching
            // handleFindCode, which also upper-cases codes before lookup.
            String newCode = args[2].toUpperCase();

            // database is null when initializeDatabase threw, so both cases are reported the same
            // way.
            if (database == null || !database.isConnected()) {
                source.sendMessage(Component.text("Database is not connected.").color(NamedTextColor.RED));
                return;
            }

            // validateCustomCode returns null for an acceptable code, or a reason string that is
            // shown to the admin.
            String validationError = database.validateCustomCode(newCode);
            if (validationError != null) {
                source.sendMessage(Component.text("Invalid code: " + validationError).color(NamedTextColor.RED));
                return;
            }

            // Availability is checked before the target is resolved, so a taken code is reported
            // even when the named player is offline.
            if (!database.isCodeAvailable(newCode)) {
                source.sendMessage(Component.text("That code is already taken by another player.").color(NamedTextColor.RED));
                return;
            }

            // getPlayer by name finds only players connected to this proxy, so offline players
            // cannot be renamed with this command.
            server.getPlayer(targetName).ifPresentOrElse(target -> {
                UUID targetUUID = target.getUniqueId();
                // A false result means the database did not update the row, for example when the
                // player has no row.
                if (database.setPlayerCode(targetUUID, newCode)) {
                    source.sendMessage(Component.text("Successfully set " + targetName + "'s referral code to " + newCode + ".").color(NamedTextColor.GREEN));
                    target.sendMessage(Component.text("An admin has updated your referral code to: " + newCode).color(NamedTextColor.GOLD));
                    // The fresh SYNC_DATA is pushed only when the target sits on an enabled
                    // server, so that server sees the new code at once; other players wait for
                    // their next server switch.
                    target.getCurrentServer().ifPresent(cs -> {
                        if (enabledServers.contains(cs.getServerInfo().getName())) {
                            sendCompleteDataToServer(target, cs.getServer());
                        }
                    });
                    logger.info("[SetCode] " + source + " set referral code for " + targetName + " (" + targetUUID + ") to " + newCode);
                } else {
                    source.sendMessage(Component.text("Failed to update code. Is the player registered?").color(NamedTextColor.RED));
                }
            }, () -> source.sendMessage(Component.text("Player '" + targetName + "' is not online.").color(NamedTextColor.RED)));
        };

        // The metadata ties the command to this plugin instance and adds the rx alias. Both names
        // run the same lambda.
        server.getCommandManager().register(
                server.getCommandManager().metaBuilder("referralx").aliases("rx").plugin(this).build(),
                setCodeCmd
        );
        logger.info("Registered /referralx setcode command.");
    }

    // Steps run in this order on purpose. The save task is cancelled so it cannot flush alongside
    // the final flush, and saveAllPlaytimes needs the database still connected, so disconnect
    // comes last.
    @Subscribe
    public void onProxyShutdown(ProxyShutdownEvent event) {
        // Cancel tasks
        if (saveTask != null) {
            saveTask.cancel();
        }

        // Save all data
        saveAllPlaytimes();

        // Close database connection
        if (database != null) {
            database.disconnect();
        }

        logger.info("ReferralX Velocity saved all data and shut down!");
    }

    // PostLoginEvent starts a playtime session. The join time and IP are cached here because
    // savePlayerSessionTime and the IP limit checks read these maps, not the live connection.
    @Subscribe
    public void onPlayerLogin(PostLoginEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        // Read once per login; later checks use this cached text, not the connection address.
        String ipAddress = getPlayerIP(player);

        // Save join time
        playerJoinTimes.put(uuid, System.currentTimeMillis());

        // Cache IP address
        playerIPs.put(uuid, ipAddress);

        if (logIPTracking) {
            logger.info("Player " + player.getUsername() + " connected from IP: " + ipAddress);
        }

        // Load player data from database
        if (database != null && database.isConnected()) {
            // Ensure player exists in database
            database.ensurePlayerExists(uuid, ipAddress);

            DatabaseManager.PlayerData data = database.getPlayerData(uuid);
            // Nothing is logged for the loaded record unless debug logging is on; the load itself
            // only feeds these log lines.
            if (data != null && debugMode) {
                logger.info("LOADED PLAYER " + player.getUsername() + " with code " + data.code);

                // Log eligibility info
                logger.info("Player eligibility check - Time limit: " + referralTimeLimit + "h");
                if (data.mojangFirstJoin > 0) {
                    // Integer division truncates to whole hours. For example, 5,400,000 ms (90
                    // minutes) prints as 1.
                    long hoursSinceFirst = (System.currentTimeMillis() - data.mojangFirstJoin) / (60 * 60 * 1000);
                    logger.info("Hours since Mojang first join: " + hoursSinceFirst);
                }
            }
        } else {
            // The join time is still cached, so once the database is back, a later flush counts
            // the whole span from this login.
            logger.warn("Database not connected! Player data may not be saved.");
        }
    }

    // The session is flushed before the maps are cleared, because savePlayerSessionTime needs the
    // join time; clearing first would drop the session.
    @Subscribe
    public void onPlayerDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Save session time
        savePlayerSessionTime(uuid);

        // Clean up
        playerJoinTimes.remove(uuid);
        playerIPs.remove(uuid);
    }

    // Fires on every backend connect, including switches between servers. Only servers listed in
    // enabledServers get a snapshot, and each snapshot also flushes the current playtime.
    @Subscribe
    public void onServerConnected(ServerConnectedEvent event) {
        Player player = event.getPlayer();
        String serverName = event.getServer().getServerInfo().getName();

        // If player moved to an enabled server, send ALL data immediately
        if (enabledServers.contains(serverName)) {
            sendCompleteDataToServer(player, event.getServer());

            if (debugMode) {
                logger.info("SENT COMPLETE DATA to " + serverName + " for " + player.getUsername());
            }
        }
    }

    /**
     * Check if referrer crossed a milestone threshold (milestones.referralCounts)
     * and ask the backend server to hand out the milestone rewards.
     */
    private void checkMilestoneRewardsVelocity(UUID playerUUID, int oldReferralCount, int newReferralCount) {
        Player player = server.getPlayer(playerUUID).orElse(null);

        // With the referrer offline, nothing is recorded or sent for this referral; handleRequestData
        // checks again once a backend asks for their data.
        if (player == null) {
            if (debugMode) {
                logger.info("Player offline for milestone check: " + playerUUID);
            }
            return;
        }

        // Recorded milestones are fetched once before the loop. markMilestoneCompleted in the
        // condition is what stops a repeat inside the same pass.
        Set<Integer> completedMilestones = database.getPlayerCompletedMilestones(playerUUID);
        List<Integer> milestones;
        try {
            // The list comes from the config loaded at startup. A missing node yields an empty
            // list, so nothing fires. An unreadable entry throws, and the whole check stops before
            // any milestone is recorded.
            milestones = config.node("milestones", "referralCounts").getList(Integer.class);
            if (milestones == null) {
                milestones = new ArrayList<>();
            }
        } catch (Exception e) {
            logger.error("Failed to load milestone config: " + e.getMessage());
            return;
        }

        for (int milestone : milestones) {
            // A milestone fires only when old < milestone <= new and it is not yet recorded.
            // Example: old 4, new 5, milestones [5, 10] fires only 5. markMilestoneCompleted runs
            // last, so rewards are sent only when it returns true. The backend is sent the milestone
            // as the count, so it hands out that milestone even when the count has gone past it.
            if (!completedMilestones.contains(milestone) && oldReferralCount < milestone
                    && newReferralCount >= milestone && database.markMilestoneCompleted(playerUUID, milestone)) {
                sendMilestoneRewardsToServer(player, milestone);
                logger.info("MILESTONE COMPLETED: " + player.getUsername() +
                        " reached " + milestone + " referrals (went from " + oldReferralCount + " to " + newReferralCount + ")");
            }
        }
    }

    private void processReferralVelocity(UUID referredUUID, UUID referrerUUID, String serverId) {
        // Get old referral count before processing
        DatabaseManager.PlayerData referrerData = database != null ? database.getPlayerData(referrerUUID) : null;
        int oldReferralCount = referrerData != null ? referrerData.referralsMade : 0;

        // Process in database
        boolean success = database.processReferral(referredUUID, referrerUUID, serverId,
                playerIPs.get(referredUUID), playerIPs.get(referrerUUID));

        if (!success) {
            logger.warn("Failed to process referral in database");
            return;
        }

        // Get new referral count after processing
        DatabaseManager.PlayerData updatedReferrerData = database.getPlayerData(referrerUUID);
        int newReferralCount = updatedReferrerData != null ? updatedReferrerData.referralsMade : oldReferralCount + 1;

        Player referred = server.getPlayer(referredUUID).orElse(null);
        Player referrer = server.getPlayer(referrerUUID).orElse(null);

        // Send messages
        if (referred != null) {
            sendFormattedMessage(referred, "\u2705 Successfully used referral code!", NamedTextColor.GREEN);
            // Request rewards from the backend server
            sendRewardsToServer(referred, "REFERRED_PLAYER");
        }

        if (referrer != null) {
            String message = "\ud83c\udf89 " + (referred != null ? referred.getUsername() : "Someone") + " used your referral code!";
            sendFormattedMessage(referrer, message, NamedTextColor.GOLD);
            // Request rewards from the backend server
            sendRewardsToServer(referrer, "REFERRER");
        }

        // Check milestone rewards
        checkMilestoneRewardsVelocity(referrerUUID, oldReferralCount, newReferralCount);

        if (logReferralAttempts) {
            logger.info("PROCESSED REFERRAL: " + referredUUID + " referred by " + referrerUUID +
                    " (IPs: " + playerIPs.get(referredUUID) + " <- " + playerIPs.get(referrerUUID) + ")");
        }
    }

    // Sends CHECK_MILESTONE:<uuid>:<milestone> to the server the player is on now. The caller has
    // already recorded the milestone before this runs.
    private void sendMilestoneRewardsToServer(Player player, int referralCount) {
        String serverName = player.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse(null);
        // Returns silently when the player is between servers or on a server not listed in
        // enabledServers.
        if (serverName == null || !enabledServers.contains(serverName)) return;

        RegisteredServer targetServer = server.getServer(serverName).orElse(null);
        if (targetServer == null) return;

        // Send milestone check message
        String message = "CHECK_MILESTONE:" + player.getUniqueId().toString() + ":" + referralCount;
        sendMessageToServer(player, targetServer, message);

        if (debugMode) {
            logger.info("Sent milestone check to " + serverName + " for " + player.getUsername() + " - Count: " + referralCount);
        }
    }

    // Handles only the referralx:sync channel. The message is marked handled before the source
    // check, so Velocity does not forward it. Anything that does not come from a backend
    // ServerConnection, such as a player's client, is then dropped.
    @Subscribe
    public void onPluginMessage(PluginMessageEvent event) {
        if (!event.getIdentifier().equals(SYNC_CHANNEL)) {
            return;
        }

        event.setResult(PluginMessageEvent.ForwardResult.handled());

        if (!(event.getSource() instanceof ServerConnection)) {
            return;
        }

        try {
            // Decoded with the platform default charset, the same one getBytes uses when
            // sendMessageToServer encodes replies.
            String message = new String(event.getData());
            if (debugMode) {
                logger.info("RECEIVED MESSAGE: " + message);
            }

            // Parse the command
            String[] parts = message.split(":");
            if (parts.length == 0) {
                return;
            }

            String command = parts[0];

            // Each handler checks its own field count. A malformed UUID or number inside them
            // throws, and the catch below logs it.
            switch (command) {
                case "FIND_CODE":
                    handleFindCode(parts);
                    break;
                case "PROCESS_REFERRAL":
                    handleProcessReferral(parts);
                    break;
                case "UPDATE_DATA":
                    handleUpdateData(parts);
                    break;
                case "REQUEST_DATA":
                    handleRequestData(parts);
                    break;
                default:
                    if (debugMode) {
                        logger.warn("Unknown command: " + command);
                    }
                    break;
            }

        } catch (Exception e) {
            logger.error("Error processing plugin message", e);
        }
    }

    // Expects REQUEST_DATA:<serverName>:<uuid>. The server name must match one registered with the
    // proxy, and nothing is sent if the player is offline.
    private void handleRequestData(String[] parts) {
        if (parts.length < 3) {
            return;
        }

        String serverId = parts[1];
        // A bad UUID throws IllegalArgumentException, which onPluginMessage catches and logs.
        UUID playerUUID = UUID.fromString(parts[2]);

        // This is a request for data from a specific server
        Player player = server.getPlayer(playerUUID).orElse(null);
        if (player == null) {
            return;
        }

        RegisteredServer targetServer = server.getServer(serverId).orElse(null);
        if (targetServer == null) {
            return;
        }

        sendCompleteDataToServer(player, targetServer);
        // A milestone reached while the player was offline is handed out now.
        DatabaseManager.PlayerData data = database != null && database.isConnected() ? database.getPlayerData(playerUUID) : null;
        if (data != null) {
            // An old count of 0 makes every configured milestone up to the current count eligible,
            // and recorded ones are skipped. Example: with count 7, milestones [5, 10] and none
            // recorded, only 5 fires.
            checkMilestoneRewardsVelocity(playerUUID, 0, data.referralsMade);
        }

        if (debugMode) {
            logger.info("SENT REQUESTED DATA to " + serverId + " for " + player.getUsername());
        }
    }

    // Expects FIND_CODE:<serverName>:<uuid>:<code>. Checks run in order: the requester's time
    // limit, then the requester's IP limit, then the code lookup and self-use. Each reply carries
    // the uuid and code so the backend can match it.
    private void handleFindCode(String[] parts) {
        if (parts.length < 4) {
            return;
        }

        String serverId = parts[1];
        String playerUUIDStr = parts[2];
        // Upper-cased so the lookup matches codes stored in upper case, such as those set through
        // setcode.
        String code = parts[3].toUpperCase();

        UUID playerUUID = UUID.fromString(playerUUIDStr);
        Player player = server.getPlayer(playerUUID).orElse(null);

        // An offline requester or an unknown server name gets no reply at all.
        if (player == null) {
            return;
        }

        RegisteredServer targetServer = server.getServer(serverId).orElse(null);
        if (targetServer == null) {
            return;
        }

        if (logReferralAttempts) {
            logger.info("REFERRAL ATTEMPT: " + player.getUsername() + " trying to use code " + code);
        }

        // Check if player is eligible (time limit)
        if (!database.isPlayerEligibleToRefer(playerUUID, referralTimeLimit)) {
            String response = "TIME_EXPIRED:" + playerUUIDStr + ":" + code;
            sendMessageToServer(player, targetServer, response);
            logger.info("BLOCKED REFERRAL - TIME EXPIRED: " + playerUUID + " tried to use code " + code);
            return;
        }

        // Check if player's IP has reached referral limit
        String playerIP = playerIPs.get(playerUUID);
        // Here the limit is tested against the requesting player's IP. A player with no cached IP
        // skips this check.
        if (playerIP != null && !database.canIPMakeReferral(playerIP, maxReferralsPerIP)) {
            String response = "IP_LIMIT_REACHED:" + playerUUIDStr + ":" + code;
            sendMessageToServer(player, targetServer, response);
            if (logIPTracking) {
                logger.info("BLOCKED REFERRAL - IP LIMIT: " + playerUUID + " (IP: " + playerIP + ") tried to use code " + code);
            }
            return;
        }

        // Find the owner of this code from database
        UUID codeOwner = null;
        if (database != null && database.isConnected()) {
            codeOwner = database.getCodeOwner(code);
        }

        if (codeOwner != null) {
            // Don't allow self-referral
            if (codeOwner.equals(playerUUID)) {
                // Using one's own code gets the same CODE_NOT_FOUND reply as an unknown code; only
                // the log tells them apart.
                String response = "CODE_NOT_FOUND:" + playerUUIDStr + ":" + code;
                sendMessageToServer(player, targetServer, response);
                logger.info("BLOCKED SELF-REFERRAL: " + playerUUID + " tried to use their own code " + code);
                return;
            }

            // Send code found message
            String response = "CODE_FOUND:" + playerUUIDStr + ":" + code + ":" + codeOwner.toString();
            sendMessageToServer(player, targetServer, response);

            if (debugMode) {
                logger.info("FOUND CODE " + code + " owned by " + codeOwner + " for " + playerUUID);
            }

        } else {
            String response = "CODE_NOT_FOUND:" + playerUUIDStr + ":" + code;
            sendMessageToServer(player, targetServer, response);

            if (debugMode) {
                logger.info("CODE NOT FOUND: " + code + " for " + playerUUID);
            }
        }
    }

    // Expects PROCESS_REFERRAL:<serverName>:<referredUuid>:<referrerUuid>. Every check from
    // FIND_CODE is repeated with fresh database reads, plus the already-referred and per-player
    // cap checks, because state may have changed since the code lookup.
    private void handleProcessReferral(String[] parts) {
        if (parts.length < 4) {
            return;
        }

        String serverId = parts[1];
        UUID referredUUID = UUID.fromString(parts[2]);
        UUID referrerUUID = UUID.fromString(parts[3]);

        // Don't allow self-referral
        if (referredUUID.equals(referrerUUID)) {
            logger.warn("Player tried to refer themselves: " + referredUUID);
            return;
        }

        if (database == null || !database.isConnected()) {
            logger.warn("Database not connected! Cannot process referral.");
            return;
        }

        // Check if the referred player is still eligible (time limit)
        if (!database.isPlayerEligibleToRefer(referredUUID, referralTimeLimit)) {
            logger.warn("Player not eligible to refer (time expired): " + referredUUID);
            return;
        }

        // Check if IP limit is OK
        String referredIP = playerIPs.get(referredUUID);
        String referrerIP = playerIPs.get(referrerUUID);

        // The IP limit here applies to the referrer's cached IP. When the referrer is offline
        // there is no cached IP, and the check is skipped.
        if (referrerIP != null && !database.canIPMakeReferral(referrerIP, maxReferralsPerIP)) {
            if (logIPTracking) {
                logger.warn("IP limit reached for referrer: " + referrerUUID + " (IP: " + referrerIP + ")");
            }
            return;
        }

        // Check if referred player has already been referred
        DatabaseManager.PlayerData referredData = database.getPlayerData(referredUUID);
        if (referredData != null && referredData.hasBeenReferred) {
            logger.warn("Player already referred: " + referredUUID);
            return;
        }

        // Check if referrer has reached max referrals
        DatabaseManager.PlayerData referrerData = database.getPlayerData(referrerUUID);
        // Example: with maxReferralsPerPlayer 5, a referrer at 5 is refused, while one at 4 goes
        // through and ends at 5.
        if (referrerData != null && referrerData.referralsMade >= maxReferralsPerPlayer) {
            logger.warn("Referrer reached max referrals: " + referrerUUID);
            return;
        }

        // Get old referral count before processing
        int oldReferralCount = referrerData != null ? referrerData.referralsMade : 0;

        // Process in database
        boolean success = database.processReferral(referredUUID, referrerUUID, serverId,
                referredIP, referrerIP);

        if (!success) {
            logger.warn("Failed to process referral in database");
            return;
        }

        // Get new referral count after processing
        DatabaseManager.PlayerData updatedReferrerData = database.getPlayerData(referrerUUID);
        // If the re-read returns null, the count is assumed to have grown by one. Example: old 4
        // gives new 5.
        int newReferralCount = updatedReferrerData != null ? updatedReferrerData.referralsMade : oldReferralCount + 1;

        // Both players are looked up after the database write; either may have left, and messages
        // and reward requests go only to those still online.
        Player referred = server.getPlayer(referredUUID).orElse(null);
        Player referrer = server.getPlayer(referrerUUID).orElse(null);

        // Send messages
        if (referred != null) {
            sendFormattedMessage(referred, "\u2705 Successfully used referral code!", NamedTextColor.GREEN);
            // Request rewards from the backend server
            sendRewardsToServer(referred, "REFERRED_PLAYER");
        }

        if (referrer != null) {
            // Falls back to "Someone" when the referred player is no longer online.
            String message = "\ud83c\udf89 " + (referred != null ? referred.getUsername() : "Someone") + " used your referral code!";
            sendFormattedMessage(referrer, message, NamedTextColor.GOLD);
            // Request rewards from the backend server
            sendRewardsToServer(referrer, "REFERRER");
        }

        // Check milestone rewards
        checkMilestoneRewardsVelocity(referrerUUID, oldReferralCount, newReferralCount);

        if (logReferralAttempts) {
            logger.info("PROCESSED REFERRAL: " + referredUUID + " referred by " + referrerUUID +
                    " (IPs: " + referredIP + " <- " + referrerIP + ")");
        }
    }

    // Expects at least five fields but reads only the uuid at index 2 and the playtime at index 3.
    // The value replaces the stored total, and the next flush adds the time elapsed since the last
    // join-time reset on top of it.
    private void handleUpdateData(String[] parts) {
        if (parts.length < 5) {
            return;
        }

        UUID playerUUID = UUID.fromString(parts[2]);
        // A non-numeric value throws NumberFormatException, which onPluginMessage catches.
        long playtime = Long.parseLong(parts[3]);

        // Backend sent us updated playtime, store it
        if (database != null && database.isConnected()) {
            database.updatePlayerPlaytime(playerUUID, playtime);
        }
    }

    /**
     * Send COMPLETE player data to server (Velocity pushes everything to backend)
     */
    private void sendCompleteDataToServer(Player player, RegisteredServer server) {
        UUID uuid = player.getUniqueId();

        // Returns without sending when the database is down or the player has no row, so the
        // backend keeps whatever it had before.
        if (database == null || !database.isConnected()) {
            logger.warn("Database not connected! Cannot send data to server.");
            return;
        }

        // Get fresh player data from database
        DatabaseManager.PlayerData data = database.getPlayerData(uuid);
        if (data == null) {
            logger.warn("No data found for player " + uuid);
            return;
        }

        // Flush current session time
        savePlayerSessionTime(uuid);
        data = database.getPlayerData(uuid); // Get updated playtime

        // Check eligibility
        boolean eligible = database.isPlayerEligibleToRefer(uuid, referralTimeLimit);
        String playerIP = playerIPs.get(uuid);
        // A player with no cached IP is reported as able to refer.
        boolean ipCanRefer = playerIP == null || database.canIPMakeReferral(playerIP, maxReferralsPerIP);

        // Build complete sync message with ALL data
        String message = "SYNC_DATA:" +
                uuid.toString() + ":" +
                data.code + ":" +
                data.referralsMade + ":" +
                data.hasBeenReferred + ":" +
                data.totalPlaytime + ":" +
                eligible + ":" +
                ipCanRefer + ":" +
                referralTimeLimit + ":" +
                maxReferralsPerIP;

        sendMessageToServer(player, server, message);
    }

    // Sends GIVE_REWARDS:<uuid>:<type> to the player's current server, adding whole playtime hours
    // as a last field when the record exists. Nothing is sent for players on servers outside
    // enabledServers.
    private void sendRewardsToServer(Player player, String rewardType) {
        String serverName = player.getCurrentServer().map(s -> s.getServerInfo().getName()).orElse(null);
        if (serverName == null || !enabledServers.contains(serverName)) return;

        RegisteredServer targetServer = server.getServer(serverName).orElse(null);
        if (targetServer == null) return;

        UUID uuid = player.getUniqueId();
        DatabaseManager.PlayerData data = database != null ? database.getPlayerData(uuid) : null;

        // Determine rewards to give
        String rewardTier = "default";
        String rewardInfo = "";

        if (data != null) {
            // Whole hours, truncated. Example: 9,000,000 ms is 2.5 hours and is sent as 2.
            long playtimeHours = data.totalPlaytime / (60 * 60 * 1000);
            rewardInfo = ":" + playtimeHours;
        }

        String message = "GIVE_REWARDS:" + player.getUniqueId().toString() + ":" + rewardType + rewardInfo;
        sendMessageToServer(player, targetServer, message);

        if (debugMode) {
            logger.info("Sent reward request to " + serverName + " for " + player.getUsername() + " - Type: " + rewardType);
        }
    }

    // Encodes with the platform default charset and sends on the sync channel to the given server.
    // Send errors are logged and swallowed, so the calling handler goes on.
    private void sendMessageToServer(Player player, RegisteredServer server, String message) {
        try {
            server.sendPluginMessage(SYNC_CHANNEL, message.getBytes());
            if (debugMode) {
                logger.debug("SENT TO " + server.getServerInfo().getName() + ": " + message);
            }
        } catch (Exception e) {
            logger.error("Failed to send message to server", e);
        }
    }

    // With MiniMessage on, the text is wrapped in a color tag built from the hex value and parsed,
    // so tags inside the text also apply. If parsing throws, the plain colored text is sent
    // instead.
    private void sendFormattedMessage(Player player, String message, NamedTextColor color) {
        if (enableMiniMessage) {
            // Parse as MiniMessage
            try {
                Component component = miniMessage.deserialize(
                        "<color:" + color.asHexString() + ">" + message + "</color>"
                );
                player.sendMessage(component);
            } catch (Exception e) {
                player.sendMessage(Component.text(message).color(color));
            }
        } else {
            // Plain text message in the given color
            player.sendMessage(Component.text(message).color(color));
        }
    }

    // Adds the time since the stored join time to the stored total, then restarts the clock. This
    // keeps repeated flushes (periodic task, server switch, SYNC_DATA, disconnect) from counting
    // the same time twice. Example: a player joins at 0 and is saved at 5 min, which adds 300000
    // ms. Saved again at 7 min, it adds 120000 ms. Flushes from different threads take turns, so two
    // never add the same time.
    private synchronized void savePlayerSessionTime(UUID uuid) {
        Long joinTime = playerJoinTimes.get(uuid);
        // With no join time or no connection nothing is written, and the clock is not reset, so a
        // later successful flush counts the whole span.
        if (joinTime != null && database != null && database.isConnected()) {
            try {
                // Get current data from database
                DatabaseManager.PlayerData data = database.getPlayerData(uuid);
                // With no row nothing is written and the clock keeps running, the same as when the
                // database is down.
                if (data != null) {
                    long sessionTime = System.currentTimeMillis() - joinTime;
                    long newTotal = data.totalPlaytime + sessionTime;

                    // Update database
                    database.updatePlayerPlaytime(uuid, newTotal);

                    // Reset join time for next session
                    playerJoinTimes.put(uuid, System.currentTimeMillis());
                }
            } catch (Exception e) {
                logger.error("Error saving session time for " + uuid, e);
            }
        }
    }

    // Iterates the live key set of the concurrent map, which tolerates logins and disconnects
    // during the loop. Each player is flushed under the lock on its own.
    private void saveAllPlaytimes() {
        for (UUID uuid : playerJoinTimes.keySet()) {
            savePlayerSessionTime(uuid);
        }
    }

    // Runs after loadConfiguration, so the configured interval, at least 1 minute, applies. The
    // handle is kept so onProxyShutdown can cancel it.
    private void startPeriodicSaveTask() {
        // Save playtimes every N minutes (from config.yml)
        saveTask = server.getScheduler()
                .buildTask(this, this::saveAllPlaytimes)
                .repeat(Duration.ofMinutes(dataSaveIntervalMinutes))
                .schedule();

        logger.info("Started periodic save task (every " + dataSaveIntervalMinutes + " minutes)");
    }

    /**
     * Get player IP address
     */
    private String getPlayerIP(Player player) {
        // Textual form of the remote address without the port; IPv6 clients get the IPv6 text.
        return player.getRemoteAddress().getAddress().getHostAddress();
    }

    // ===== CONFIG METHODS (Velocity-specific using Configurate) =====

    private void loadConfiguration() {
        try {
            File configFile = new File(dataDirectory.toFile(), "config.yml");

            if (!configFile.exists()) {
                // Create default config
                YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                        .file(configFile)
                        .build();

                config = loader.createNode();

                // Set defaults
                config.node("enabledServers").setList(String.class, Arrays.asList("SurvivalBW", "Survival"));
                config.node("database", "host").set("localhost");
                config.node("database", "port").set(3306);
                config.node("database", "database").set("referralx");
                config.node("database", "username").set("root");
                config.node("database", "password").set("your_password");
                config.node("referral", "maxReferralsPerPlayer").set(5);
                config.node("referral", "referralTimeLimit").set(24);
                config.node("referral", "maxReferralsPerIP").set(3);
                config.node("referral", "codeLength").set(6);
                config.node("dataSaveIntervalMinutes").set(5);
                config.node("enableMiniMessage").set(false);
                config.node("logging", "debug").set(false);
                config.node("logging", "logReferralAttempts").set(true);
                config.node("logging", "logIPTracking").set(true);

                // The defaults are saved to disk before being read back into fields below, the
                // same way a loaded file is read.
                loader.save(config);
                logger.info("Created default config");
            } else {
                YamlConfigurationLoader loader = YamlConfigurationLoader.builder()
                        .file(configFile)
                        .build();

                config = loader.load();
            }

            // Load values
            List<String> servers = config.node("enabledServers").getList(String.class, Arrays.asList("SurvivalBW", "Survival"));
            // Clearing first makes a repeated call replace the set instead of merging the old and
            // new lists.
            enabledServers.clear();
            enabledServers.addAll(servers);

            maxReferralsPerPlayer = config.node("referral", "maxReferralsPerPlayer").getInt(5);
            referralTimeLimit = config.node("referral", "referralTimeLimit").getLong(24);
            maxReferralsPerIP = config.node("referral", "maxReferralsPerIP").getInt(3);
            // Clamped to 4..10. Example: 12 becomes 10, and 2 becomes 4.
            codeLength = Math.max(4, Math.min(10, config.node("referral", "codeLength").getInt(6)));
            // Clamped to at least 1. Example: 0 becomes 1.
            dataSaveIntervalMinutes = Math.max(1, config.node("dataSaveIntervalMinutes").getInt(5));
            enableMiniMessage = config.node("enableMiniMessage").getBoolean(false);
            debugMode = config.node("logging", "debug").getBoolean(false);
            logReferralAttempts = config.node("logging", "logReferralAttempts").getBoolean(true);
            logIPTracking = config.node("logging", "logIPTracking").getBoolean(true);

        } catch (Exception e) {
            logger.error("Could not load configuration!", e);
        }
    }


    // Builds DatabaseManager from the database node, using defaults for missing keys. The code
    // length and the reconnect task are set up only when the first connect succeeds. Errors leave
    // database either null or unconnected, and the handlers check for both.
    private void initializeDatabase() {
        try {
            String host = config.node("database", "host").getString("localhost");
            int port = config.node("database", "port").getInt(3306);
            String dbName = config.node("database", "database").getString("referralx");
            String username = config.node("database", "username").getString("root");
            String password = config.node("database", "password").getString("password");

            database = new DatabaseManager(host, port, dbName, username, password, logger);

            if (database.connect()) {
                // codeLength is already clamped by loadConfiguration, which ran earlier in
                // onProxyInitialization.
                database.setCodeLength(codeLength);
                logger.info("Successfully connected to MySQL database! Code length: " + codeLength);

                // Start maintenance task
                server.getScheduler().buildTask(this, () -> {
                    if (!database.isConnected()) {
                        logger.warn("Database connection lost! Attempting to reconnect...");
                        database.reconnect();
                    }
                }).repeat(Duration.ofMinutes(1)).schedule();

            } else {
                logger.error("Failed to connect to database! Plugin will not function properly.");
            }
        } catch (Exception e) {
            logger.error("Error initializing database!", e);
        }
    }
}
