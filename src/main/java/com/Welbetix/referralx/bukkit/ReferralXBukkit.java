/*
 * Runs a referral system on a Bukkit server: each player gets a code, another player can redeem
 * one code once with /refer, and configured console commands reward both sides, with extra
 * milestone rewards at set referral counts. In standalone mode all state sits in maps keyed by
 * UUID string and is written to standalone_data.yml. In proxy mode the same maps are filled from,
 * and reported to, a Velocity proxy as colon-separated text messages on the referralx:sync plugin
 * channel. Playtime is measured from join times and, with Plan integration, added to a Plan
 * baseline taken once per player. Rewards pass through executeRewardCommands, which tries per-code
 * overrides, then permission tiers, playtime tiers and default rewards, in that order.
 */
package com.Welbetix.referralx.bukkit;

import com.Welbetix.referralx.ReferralXPlaceholders;
import com.Welbetix.referralx.integration.PlanIntegration;
import com.Welbetix.referralx.util.MessageHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.scheduler.BukkitRunnable;

public class ReferralXBukkit extends JavaPlugin implements Listener, PluginMessageListener, TabCompleter {

    /**
     * Set once in onEnable from velocity.enabled and not touched by loadConfigValues, so a reload
     * never switches mode. Nearly every method branches on it: proxy mode relays to the proxy, and
     * standalone mode keeps and saves local state.
     */
    private boolean hasVelocityProxy = false;
    /**
     * Placed as the second field of the outgoing PROCESS_REFERRAL, UPDATE_DATA, REQUEST_DATA and
     * FIND_CODE messages. Defaults to standalone when velocity.serverId is absent.
     */
    private String serverId;
    /**
     * Null whenever plan.enabled is false or initialize failed, so every use checks for null
     * first. It is replaced on each /referraladmin plan reload.
     */
    private PlanIntegration planIntegration;
    /**
     * Only true after a successful Plan start with plan.features.usePlanPlaytime on. It decides
     * whether getTotalPlaytime and getPlayerPlaytimeHours add the Plan baseline.
     */
    private boolean usePlanPlaytime = false;
    /**
     * Milestones whose rewards have already run, keyed by referrer UUID. A milestone in this set
     * never fires again, even if inactive cleanup lowers the count and it later climbs past the
     * milestone a second time.
     */
    private Map<String, Set<Integer>> playerCompletedMilestones = new ConcurrentHashMap<>();
    /**
     * Plan playtime in milliseconds, captured once per player. The playtime total is this baseline
     * plus internal tracking, and internal playtime is set to 0 at capture so the hours before it
     * are counted only through the baseline.
     */
    private Map<String, Long> playerPlanBaselines = new ConcurrentHashMap<>();
    /**
     * Players whose baseline capture has run, which stops any later capture. A player can be in
     * here with no baseline when loaded with planBaselineCaptured true and a zero baseline.
     */
    private Set<String> planBaselinesCaptured = ConcurrentHashMap.newKeySet();
    /**
     * Referred players who already received default rewards. Both giveDefaultRewards and
     * giveDefaultRewardsFromPath skip a player who is marked here.
     */
    private Map<String, Boolean> playerReceivedDefaultRewards = new ConcurrentHashMap<>();
    /**
     * For each referrer, the UUIDs of referred players whose default referrer rewards have already
     * run. An entry is only added when the referred player's UUID could be resolved from the name.
     */
    private Map<String, Set<String>> referrerGaveDefaultRewardsFor = new ConcurrentHashMap<>();
    /**
     * These defaults apply until loadConfigValues reads config.yml, and they match the defaults
     * used there.
     */
    private int maxReferralsPerPlayer = 5;
    /**
     * Hours of total playtime under which a player may still redeem a code. Zero or less turns the
     * limit off, in isPlayerEligibleToReferStandalone and in getPlayerTimeRemaining.
     */
    private double referralTimeLimit = 24.0;
    /**
     * How many different players may redeem codes from one IP address, counted in
     * ipReferralTracking. Zero or less, or enableIPCheck false, turns the check off.
     */
    private int maxReferralsPerIP = 3;
    private boolean enableIPCheck = true;
    /**
     * When above zero, a new referral's rewards wait until the referred player has played this
     * many hours. At zero they are given as soon as the code is redeemed.
     */
    private double requiredPlayTimeHours = 0;
    private boolean debugMode = false;
    private boolean logRewards = true;
    private boolean enablePermissionRewards = true;
    private boolean enablePlaytimeRewards = true;
    private boolean enableDefaultRewards = true;

    private File standaloneDataFile;
    private FileConfiguration standaloneData;
    /**
     * UUID string to referral code. Its keys are the set of known players in standalone mode:
     * saveStandaloneData writes only these, and loadStandaloneData keeps only records that carry a
     * code. Lookups by code ignore case.
     */
    private Map<String, String> playerCodes = new ConcurrentHashMap<>();
    private Map<String, Integer> playerReferrals = new ConcurrentHashMap<>();
    private Map<String, Boolean> playerHasBeenReferred = new ConcurrentHashMap<>();
    /**
     * Internal playtime in milliseconds up to the last fold. The still-open session since
     * playerJoinTimes is added when read by getTotalPlaytimeInternal.
     */
    private Map<String, Long> playerPlaytimes = new ConcurrentHashMap<>();
    /**
     * Start of the part of the current session not yet added to playerPlaytimes. It moves forward
     * on each fold and is removed on quit, so an absent entry means the player is offline.
     */
    private Map<String, Long> playerJoinTimes = new ConcurrentHashMap<>();
    /**
     * Referred UUID to referrer UUID, which is the link that inactive cleanup and reset undo.
     * Several referred players can share a referrer.
     */
    private Map<String, String> playerReferredBy = new ConcurrentHashMap<>();
    private Map<String, Long> playerFirstJoinTimes = new ConcurrentHashMap<>();
    private Map<String, String> playerLastKnownIPs = new ConcurrentHashMap<>();
    /**
     * IP address to the set of referred UUIDs that redeemed a code from it. The size of the set is
     * what maxReferralsPerIP limits, so the same UUID counts once.
     */
    private Map<String, Set<String>> ipReferralTracking = new ConcurrentHashMap<>();
    /**
     * Proxy mode only: players with a FIND_CODE lookup awaiting a reply. An entry is removed by
     * any reply or by the 200-tick timeout, and while it exists a second /refer is refused.
     */
    private Map<String, String> pendingReferralRequests = new ConcurrentHashMap<>();
    /**
     * Proxy mode: players whose SYNC_DATA arrived during this session. An entry is cleared on
     * quit, and /referral waits before showing a code while it is missing.
     */
    private Set<String> syncedPlayers = new HashSet<>();
    private ReferralXPlaceholders placeholderExpansion;

    /**
     * Holds two kinds of key. A plain referred UUID maps to the time its rewards were delayed, and
     * referrerUUID_pending_referredUUID marks the same delay for the referrer. Only plain UUID
     * keys are saved and checked by checkAndGivePendingRewards.
     */
    private Map<String, Long> playerReferralTimes = new ConcurrentHashMap<>();

    private MessageHandler messageHandler;
    /**
     * Length of generated codes. loadConfigValues clamps it to 4 through 10, the same range
     * validateCustomCode accepts.
     */
    private int codeLength = 6;

    private boolean inactiveReferralCleanupEnabled = false;
    /**
     * The default 10080 minutes is seven days (7 × 24 × 60).
     */
    private long inactiveReferralTimeoutMinutes = 10080L;
    /**
     * Last join or quit time for each player, used by inactive cleanup, the activity index and the
     * activity status. Every joining player gets an entry, not only referred players.
     */
    private Map<String, Long> referredPlayerLastSeen = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        // saveDefaultConfig writes the bundled config only if none exists. loadConfigValues must
        // run before the mode setup and the test code setup, since both read debugMode.
        saveDefaultConfig();
        loadConfigValues();
        messageHandler = new MessageHandler(getConfig());

        // Mode and server id are read here rather than in loadConfigValues, so /referraladmin
        // reload never changes them.
        hasVelocityProxy = getConfig().getBoolean("velocity.enabled", false);
        serverId = getConfig().getString("velocity.serverId", "standalone");

        if (hasVelocityProxy) {
            getLogger().info("VELOCITY PROXY MODE ENABLED - Server ID: " + serverId);
            initializeVelocityMode();
        } else {
            getLogger().info("STANDALONE BUKKIT MODE ENABLED");
            initializeStandaloneMode();
        }

        initializePlanIntegration();
        // Runs after loadStandaloneData, so a test code saved by an earlier start is already in
        // playerCodes and can be removed when debug is off.
        initializeTestReferralCode();
        getServer().getPluginManager().registerEvents(this, this);

        // getCommand returns null for a command that plugin.yml does not declare, so all four
        // commands must be declared there before these calls can succeed.
        getCommand("referral").setExecutor(new ReferralCommand());
        getCommand("refer").setExecutor(new ReferCommand());
        getCommand("referraladmin").setExecutor(new ReferralAdminCommand());
        getCommand("referraltop").setExecutor(new ReferralTopCommand());

        setupTabCompletion();

        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            placeholderExpansion = new ReferralXPlaceholders(this);
            placeholderExpansion.register();
            getLogger().info("PlaceholderAPI support enabled!");
        }

        if (messageHandler.isMiniMessageEnabled()) {
            getLogger().info("MiniMessage formatting ENABLED - Using modern hex colors and gradients!");
        } else {
            getLogger().info("MiniMessage formatting DISABLED - Using legacy ChatColor formatting for backward compatibility");
        }

        // Starts three repeating tasks. The inactive cleanup task is scheduled only when
        // inactiveReferralCleanup.enabled was true at enable time.
        startRewardCheckTask();
        startPlaytimeTracker();
        startInactiveReferralCleanupTask();

        getLogger().info("ReferralX Bukkit v2.0.3 with " + (hasVelocityProxy ? "VELOCITY" : "STANDALONE") + " mode loaded!");
    }

    /**
     * One completer serves all four commands. onTabComplete dispatches on the command's name, not
     * on the alias typed.
     */
    private void setupTabCompletion() {
        Objects.requireNonNull(getCommand("referral")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("refer")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("referraladmin")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("referraltop")).setTabCompleter(this);
    }

    /**
     * Leaves planIntegration null unless plan.enabled is true and initialize succeeds, so null can
     * mean internal playtime only. On success it registers a data supplier that reads this
     * plugin's maps. It is called again by the plan reload subcommand.
     */
    private void initializePlanIntegration() {
        boolean planEnabled = getConfig().getBoolean("plan.enabled", false);

        if (planEnabled) {
            planIntegration = new PlanIntegration();
            boolean success = planIntegration.initialize(planEnabled);

            if (success) {
                // Plan playtime is used by default once integration works, unless the config turns
                // it off.
                usePlanPlaytime = getConfig().getBoolean("plan.features.usePlanPlaytime", true);
                getLogger().info("Plan integration initialized successfully!");
                getLogger().info("- Using Plan playtime: " + usePlanPlaytime);

                planIntegration.registerDataExtension(createPlanDataSupplier());
            } else {
                getLogger().warning("Plan integration failed to initialize - using internal tracking");
                planIntegration = null;
                usePlanPlaytime = false;
            }
        } else {
            getLogger().info("Plan integration disabled in config");
            planIntegration = null;
            usePlanPlaytime = false;
        }
    }

    /**
     * Builds an anonymous supplier over the live maps, so each call sees current data. It gives
     * top referrers and top playtimes sorted highest first with zero values dropped, and a
     * referrer's referred players ranked by activity index.
     */
    private PlanIntegration.DataSupplier createPlanDataSupplier() {
        return new PlanIntegration.DataSupplier() {
            @Override
            public List<Map.Entry<String, Integer>> getTopReceivedReferrals(int limit) {
                // Zero counts are filtered out before sorting. With counts A=3, B=0, C=5 and a
                // limit of 2, the result is C=5 then A=3.
                return playerReferrals.entrySet().stream()
                        .filter(e -> e.getValue() > 0)
                        .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                        .limit(limit)
                        .collect(Collectors.toList());
            }

            @Override
            public List<Map.Entry<String, Long>> getTopPlaytimes(int limit) {
                return playerPlaytimes.entrySet().stream()
                        .filter(e -> e.getValue() > 0)
                        .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                        .limit(limit)
                        .collect(Collectors.toList());
            }

            @Override
            public List<PlanIntegration.ReferredPlayerInfo> getReferredPlayersWithActivity(String referrerUUID, int limit) {
                List<PlanIntegration.ReferredPlayerInfo> result = new ArrayList<>();
                // Scans every referral link for ones that name this referrer. The referrer UUID
                // comes from the caller, and equals is called on it, so it must not be null.
                for (Map.Entry<String, String> entry : playerReferredBy.entrySet()) {
                    if (referrerUUID.equals(entry.getValue())) {
                        String referredUUID = entry.getKey();
                        String name;
                        // A stored key that is not a valid UUID throws IllegalArgumentException,
                        // and an unknown name comes back as null. Both cases show as Unknown.
                        try {
                            name = Bukkit.getOfflinePlayer(UUID.fromString(referredUUID)).getName();
                            if (name == null) name = "Unknown";
                        } catch (IllegalArgumentException e) {
                            name = "Unknown";
                        }
                        // Whole hours, truncated: 5,400,000 ms gives 1.
                        long playtimeHours = getTotalPlaytime(referredUUID) / (60L * 60 * 1000);
                        int index = getActivityIndex(referredUUID);
                        String status = getActivityStatus(referredUUID);
                        result.add(new PlanIntegration.ReferredPlayerInfo(name, playtimeHours, status, index));
                    }
                }
                // Sorted by activity index, highest first, then cut to the limit. subList returns
                // a view of the sorted list.
                result.sort((a, b) -> Integer.compare(b.activityIndex, a.activityIndex));
                if (result.size() > limit) result = result.subList(0, limit);
                return result;
            }
        };
    }

    /**
     * Registers a fixed test referrer, a constant UUID with a constant code, only while
     * logging.debug is on. The testrefer and referinfo admin subcommands use the same UUID.
     */
    private void initializeTestReferralCode() {
        String testPlayerUUID = "00000000-0000-0000-0000-000000000001";
        String testCode = "Tpo125a";

        // The test code takes referrals only in debug mode; outside it, one saved by an earlier
        // start is dropped too.
        if (!debugMode) {
            playerCodes.remove(testPlayerUUID);
            return;
        }
        // A test record that already exists, including one loaded from the file, is left as it is.
        if (!playerCodes.containsKey(testPlayerUUID)) {
            playerCodes.put(testPlayerUUID, testCode);
            playerReferrals.put(testPlayerUUID, 0);
            playerHasBeenReferred.put(testPlayerUUID, false);
            playerPlaytimes.put(testPlayerUUID, 0L);
            getLogger().info("Test referral code '" + testCode + "' initialized for testing!");
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The command name is lower-cased before matching. An unknown command gets an empty list,
        // which shows no suggestions.
        String commandName = command.getName().toLowerCase();

        switch (commandName) {
            case "referraladmin":
                return getAdminTabComplete(sender, args);
            case "refer":
                return getReferTabComplete(sender, args);
            case "referral":
                return getReferralTabComplete(sender, args);
            case "referraltop":
                return getReferralTopTabComplete(sender, args);
            default:
                return new ArrayList<>();
        }
    }

    /**
     * Completes by argument position: subcommand names first, then online player names for info,
     * reset, setcode and sync (sync also offers all), then the target's current code for setcode.
     * Senders without referralx.admin get nothing at all.
     */
    private List<String> getAdminTabComplete(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();

        if (!sender.hasPermission("referralx.admin")) {
            return completions;
        }

        if (args.length == 1) {
            List<String> subcommands = Arrays.asList(
                    "reload", "info", "sync", "save", "reset", "stats", "mode",
                    "plan", "setcode", "testrefer", "testcleanup", "referinfo"
            );

            // Prefix match that ignores case. For example, typing re offers reload, reset and
            // referinfo.
            String input = args[0].toLowerCase();
            completions = subcommands.stream()
                    .filter(cmd -> cmd.toLowerCase().startsWith(input))
                    .collect(Collectors.toList());

        }
        else if (args.length == 2) {
            String subcommand = args[0].toLowerCase();

            switch (subcommand) {
                case "info":
                case "reset":
                case "setcode":
                    completions = getOnlinePlayerNames(args[1]);
                    break;

                case "sync":
                    completions = getOnlinePlayerNames(args[1]);
                    // all is also offered when the typed text is a prefix of it, and an empty
                    // prefix counts.
                    if ("all".startsWith(args[1].toLowerCase())) {
                        completions.add("all");
                    }
                    break;
            }
        } else if (args.length == 3 && args[0].equalsIgnoreCase("setcode")) {
            Player target = Bukkit.getPlayer(args[1]);
            if (target != null) {
                String currentCode = playerCodes.get(target.getUniqueId().toString());
                if (currentCode != null && currentCode.toLowerCase().startsWith(args[2].toLowerCase())) {
                    completions.add(currentCode);
                }
            }
        }

        return completions;
    }

    /**
     * Offers hints, not real codes. Console senders and players who have already been referred get
     * no suggestions.
     */
    private List<String> getReferTabComplete(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();

        if (!(sender instanceof Player)) {
            return completions;
        }

        Player player = (Player) sender;
        String uuid = player.getUniqueId().toString();

        if (playerHasBeenReferred.getOrDefault(uuid, false)) {
            return completions;
        }

        if (args.length == 1) {
            String input = args[0].toUpperCase();
            // An empty argument shows a sample code. A prefix under six characters is echoed in
            // upper case with ... appended, so ab becomes AB..., and six or more characters show
            // nothing.
            if (input.isEmpty()) {
                completions.add("CODE123");
            }
            else if (input.length() < 6) {
                completions.add(input + "...");
            }
        }

        return completions;
    }

    /**
     * ReferralCommand and ReferralTopCommand ignore their arguments, so these two completers
     * return empty lists.
     */
    private List<String> getReferralTabComplete(CommandSender sender, String[] args) {
        return new ArrayList<>();
    }

    private List<String> getReferralTopTabComplete(CommandSender sender, String[] args) {
        return new ArrayList<>();
    }

    /**
     * Matches online player names by prefix, ignoring case, and sorts them by name. The sync case
     * appends all to the list it gets back.
     */
    private List<String> getOnlinePlayerNames(String input) {
        String lowerInput = input.toLowerCase();
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase().startsWith(lowerInput))
                .sorted()
                .collect(Collectors.toList());
    }

    /**
     * Registers both directions of referralx:sync, and incoming messages arrive at
     * onPluginMessageReceived. No data file is loaded in this mode, so the maps start empty apart
     * from the debug test record and fill as SYNC_DATA replies arrive.
     */
    private void initializeVelocityMode() {
        getServer().getMessenger().registerOutgoingPluginChannel(this, "referralx:sync");
        getServer().getMessenger().registerIncomingPluginChannel(this, "referralx:sync", this);
        getLogger().info("Velocity plugin messaging enabled");
        getLogger().info("Referral time limit: " + referralTimeLimit + " hours");
        getLogger().info("Max referrals per IP: " + maxReferralsPerIP);
    }

    /**
     * Creates an empty standalone_data.yml when it is missing, then loads it. A failed create is
     * only logged; loadConfiguration then yields an empty configuration, and later saves try to
     * write the file again.
     */
    private void initializeStandaloneMode() {
        standaloneDataFile = new File(getDataFolder(), "standalone_data.yml");

        if (!standaloneDataFile.exists()) {
            try {
                standaloneDataFile.createNewFile();
            } catch (IOException e) {
                getLogger().severe("Could not create standalone data file: " + e.getMessage());
            }
        }

        standaloneData = YamlConfiguration.loadConfiguration(standaloneDataFile);
        loadStandaloneData();
        getLogger().info("Standalone data file loaded");
    }

    /**
     * Copies each players.<uuid> section into the maps, skipping records that have no code.
     * Entries are put over existing ones and nothing is cleared first, so on reload players no
     * longer in the YAML stay in memory.
     */
    private void loadStandaloneData() {
        if (standaloneData.contains("players")) {
            for (String uuid : standaloneData.getConfigurationSection("players").getKeys(false)) {
                String path = "players." + uuid;
                String code = standaloneData.getString(path + ".code");
                int referrals = standaloneData.getInt(path + ".referrals", 0);
                boolean hasBeenReferred = standaloneData.getBoolean(path + ".hasBeenReferred", false);
                long playtime = standaloneData.getLong(path + ".playtime", 0L);
                String referredBy = standaloneData.getString(path + ".referredBy");
                // firstJoin and lastSeen default to the moment of loading when the file has no
                // value for them.
                long firstJoin = standaloneData.getLong(path + ".firstJoin", System.currentTimeMillis());
                String lastIP = standaloneData.getString(path + ".lastIP");
                long planBaseline = standaloneData.getLong(path + ".planBaseline", 0L);
                boolean planBaselineCaptured = standaloneData.getBoolean(path + ".planBaselineCaptured", false);
                long referralTime = standaloneData.getLong(path + ".referralTime", 0L);

                List<Integer> completedMilestones = standaloneData.getIntegerList(path + ".completedMilestones");
                boolean receivedDefaultRewards = standaloneData.getBoolean(path + ".receivedDefaultRewards", false);
                List<String> gaveRewardsFor = standaloneData.getStringList(path + ".gaveDefaultRewardsFor");

                if (code != null) {
                    playerCodes.put(uuid, code);
                    playerReferrals.put(uuid, referrals);
                    playerHasBeenReferred.put(uuid, hasBeenReferred);
                    playerPlaytimes.put(uuid, playtime);
                    playerFirstJoinTimes.put(uuid, firstJoin);

                    // Empty lists and false flags are not put into the maps, so a missing key and
                    // its default mean the same thing.
                    if (!completedMilestones.isEmpty()) {
                        playerCompletedMilestones.put(uuid, new HashSet<>(completedMilestones));
                    }
                    if (receivedDefaultRewards) {
                        playerReceivedDefaultRewards.put(uuid, true);
                    }
                    if (!gaveRewardsFor.isEmpty()) {
                        referrerGaveDefaultRewardsFor.put(uuid, new HashSet<>(gaveRewardsFor));
                    }

                    // A positive baseline counts as captured. A zero baseline counts only when the
                    // saved planBaselineCaptured flag is true; otherwise the player stays open for
                    // a later capture.
                    if (planBaseline > 0) {
                        playerPlanBaselines.put(uuid, planBaseline);
                        planBaselinesCaptured.add(uuid);
                        if (debugMode) {
                            getLogger().info("Loaded Plan baseline for " + uuid + ": " + (planBaseline / (60 * 60 * 1000)) + " hours");
                        }
                    } else if (planBaselineCaptured) {
                        planBaselinesCaptured.add(uuid);
                        if (debugMode) {
                            getLogger().info("Plan baseline was captured for " + uuid + " but is 0 - will not recapture");
                        }
                    }

                    if (referralTime > 0) {
                        playerReferralTimes.put(uuid, referralTime);
                    }

                    if (referredBy != null) {
                        playerReferredBy.put(uuid, referredBy);
                    }
                    if (lastIP != null) {
                        playerLastKnownIPs.put(uuid, lastIP);
                    }
                    // Every loaded player gets a last-seen time. For an old record without one,
                    // the inactivity timeout counts from this load.
                    long lastSeen = standaloneData.getLong(path + ".lastSeen", System.currentTimeMillis());
                    referredPlayerLastSeen.put(uuid, lastSeen);
                }
            }
        }

        if (standaloneData.contains("ip_tracking")) {
            for (String ip : standaloneData.getConfigurationSection("ip_tracking").getKeys(false)) {
                List<String> referrals = standaloneData.getStringList("ip_tracking." + ip);
                // Reverses the substitution made in saveStandaloneData, so a stored key 127_0_0_1
                // becomes 127.0.0.1.
                ipReferralTracking.put(ip.replace('_', '.'), new HashSet<>(referrals));
            }
        }

        getLogger().info("Loaded " + playerCodes.size() + " players from standalone data" +
                (playerPlanBaselines.size() > 0 ? " (" + playerPlanBaselines.size() + " with Plan baselines)" : ""));
    }

    /**
     * Synchronized because it is called from the main thread and also from asynchronous code: the
     * baseline capture on join and the inactive cleanup task. It writes every player in
     * playerCodes into the in-memory YAML and then saves the whole file. It does nothing in proxy
     * mode.
     */
    private synchronized void saveStandaloneData() {
        if (hasVelocityProxy) return;

        for (String uuid : playerCodes.keySet()) {
            String path = "players." + uuid;
            standaloneData.set(path + ".code", playerCodes.get(uuid));
            standaloneData.set(path + ".referrals", playerReferrals.getOrDefault(uuid, 0));
            standaloneData.set(path + ".hasBeenReferred", playerHasBeenReferred.getOrDefault(uuid, false));
            standaloneData.set(path + ".playtime", playerPlaytimes.getOrDefault(uuid, 0L));
            standaloneData.set(path + ".firstJoin", playerFirstJoinTimes.getOrDefault(uuid, System.currentTimeMillis()));

            // Baselines are only ever written here, never removed, and writing one also sets the
            // captured flag.
            if (playerPlanBaselines.containsKey(uuid)) {
                standaloneData.set(path + ".planBaseline", playerPlanBaselines.get(uuid));
                standaloneData.set(path + ".planBaselineCaptured", true);
            }

            // A null value removes the key, so a removed link or a paid referral time leaves the file too.
            standaloneData.set(path + ".referredBy", playerReferredBy.get(uuid));
            // lastIP is only added or overwritten, so a player with no known IP keeps whatever the
            // file already holds.
            if (playerLastKnownIPs.containsKey(uuid)) {
                standaloneData.set(path + ".lastIP", playerLastKnownIPs.get(uuid));
            }

            standaloneData.set(path + ".referralTime", playerReferralTimes.get(uuid));
            standaloneData.set(path + ".lastSeen", referredPlayerLastSeen.getOrDefault(uuid, System.currentTimeMillis()));

            // Milestones, reward flags and reward sets are written only when present in memory.
            // Removing one from memory therefore leaves its saved value in the file.
            if (playerCompletedMilestones.containsKey(uuid)) {
                standaloneData.set(path + ".completedMilestones", new ArrayList<>(playerCompletedMilestones.get(uuid)));
            }
            if (playerReceivedDefaultRewards.containsKey(uuid)) {
                standaloneData.set(path + ".receivedDefaultRewards", playerReceivedDefaultRewards.get(uuid));
            }
            if (referrerGaveDefaultRewardsFor.containsKey(uuid)) {
                standaloneData.set(path + ".gaveDefaultRewardsFor", new ArrayList<>(referrerGaveDefaultRewardsFor.get(uuid)));
            }
        }

        // IP entries are only written. An address dropped from ipReferralTracking keeps its saved
        // list.
        for (String ip : ipReferralTracking.keySet()) {
            // Dots separate path sections, so an address is kept under a key with underscores.
            standaloneData.set("ip_tracking." + ip.replace('.', '_'), new ArrayList<>(ipReferralTracking.get(ip)));
        }

        // An IOException is logged and the in-memory state stays as it is, to be written again by
        // the next save.
        try {
            standaloneData.save(standaloneDataFile);
            if (debugMode) {
                getLogger().info("Saved standalone data (" + playerCodes.size() + " players, " + playerPlanBaselines.size() + " Plan baselines)");
            }
        } catch (IOException e) {
            getLogger().severe("Could not save standalone data: " + e.getMessage());
        }
    }

    /**
     * When enabled, this runs every 1200 ticks, the first run also after 1200, off the main
     * thread. It undoes referrals whose referred player has not been seen for the timeout: the
     * referrer's count drops by one, never below zero, and the referred player can redeem a code
     * again.
     */
    private void startInactiveReferralCleanupTask() {
        if (!inactiveReferralCleanupEnabled) return;

        // With the default 10080 minutes this gives 604,800,000 ms.
        long timeoutMs = inactiveReferralTimeoutMinutes * 60_000L;

        new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();

                List<String> toRemove = new ArrayList<>();

                // Candidates are collected in one pass and removed in a second one.
                for (Map.Entry<String, String> entry : playerReferredBy.entrySet()) {
                    String referredUUID = entry.getKey();
                    // A referred player with no last-seen entry counts as seen just now, so that
                    // player is never removed.
                    long lastSeen = referredPlayerLastSeen.getOrDefault(referredUUID, now);
                    if (now - lastSeen >= timeoutMs) {
                        toRemove.add(referredUUID);
                    }
                }

                if (toRemove.isEmpty()) return;

                for (String referredUUID : toRemove) {
                    String referrerUUID = playerReferredBy.get(referredUUID);
                    if (referrerUUID != null) {
                        int current = playerReferrals.getOrDefault(referrerUUID, 0);
                        if (current > 0) {
                            playerReferrals.put(referrerUUID, current - 1);
                        }
                        if (debugMode) {
                            getLogger().info("[InactiveCleanup] Removed referral: referred=" + referredUUID +
                                    " referrer=" + referrerUUID +
                                    " (inactive for " + inactiveReferralTimeoutMinutes + " min)");
                        }
                    }
                    // The referred flag is set to false rather than removed. The link and any
                    // delayed-reward time are dropped too, so rewards that were still pending are
                    // not paid.
                    playerHasBeenReferred.put(referredUUID, false);
                    playerReferredBy.remove(referredUUID);
                    playerReferralTimes.remove(referredUUID);
                }

                // Saves only when something was removed. In proxy mode the save returns at once.
                saveStandaloneData();
                getLogger().info("[ReferralX] Inactive referral cleanup removed " + toRemove.size() + " referral(s).");
            }
        }.runTaskTimerAsynchronously(this, 20L * 60, 20L * 60);
    }

    @Override
    public void onDisable() {
        if (placeholderExpansion != null) {
            placeholderExpansion.unregister();
        }

        // In standalone mode each open session is folded into playtime before the final save. In
        // proxy mode the report to the proxy already includes the open session, since
        // getTotalPlaytime adds it.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (hasVelocityProxy) {
                sendPlayerDataToVelocity(player);
            } else {
                updatePlayerSessionTime(player);
            }
        }

        if (!hasVelocityProxy) {
            saveStandaloneData();
        }

        if (planIntegration != null) {
            planIntegration.disconnect();
        }

        getLogger().info("ReferralX Bukkit disabled!");
    }

    /**
     * Reads every setting from config.yml, with defaults that match the field initializers. It
     * runs at enable and on reload. The cleanup enable flag is read again on reload, but the
     * cleanup task is only scheduled at enable.
     */
    private void loadConfigValues() {
        maxReferralsPerPlayer = getConfig().getInt("maxReferralsPerPlayer", 5);
        referralTimeLimit = getConfig().getDouble("referralTimeLimit", 24.0);
        maxReferralsPerIP = getConfig().getInt("maxReferralsPerIP", 3);
        enableIPCheck = getConfig().getBoolean("enableIPCheck", true);
        requiredPlayTimeHours = getConfig().getDouble("requiredPlayTimeHours", 0.0);
        debugMode = getConfig().getBoolean("logging.debug", false);
        logRewards = getConfig().getBoolean("logging.logRewards", true);

        enablePermissionRewards = getConfig().getBoolean("features.enablePermissionRewards", true);
        enablePlaytimeRewards = getConfig().getBoolean("features.enablePlaytimeRewards", true);
        enableDefaultRewards = getConfig().getBoolean("features.enableDefaultRewards", true);

        // Clamped to 4 through 10: a configured 2 becomes 4, and 15 becomes 10.
        codeLength = Math.max(4, Math.min(10, getConfig().getInt("codeLength", 6)));

        inactiveReferralCleanupEnabled = getConfig().getBoolean("inactiveReferralCleanup.enabled", false);

        inactiveReferralTimeoutMinutes = getConfig().getLong("inactiveReferralCleanup.timeoutMinutes", 10080L);
    }

    /**
     * Starts session timing and records last-seen and IP. Then standalone mode makes sure the
     * player has a code, while proxy mode asks the proxy for the player's data. Delayed rewards
     * that are already due are checked at the end.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();
        String playerIP = player.getAddress().getAddress().getHostAddress();
        playerJoinTimes.put(uuid, System.currentTimeMillis());
        referredPlayerLastSeen.put(uuid, System.currentTimeMillis());
        playerLastKnownIPs.put(uuid, playerIP);

        if (planIntegration != null && planIntegration.isEnabled() &&
                getConfig().getBoolean("plan.cache.preloadOnJoin", true)) {
            planIntegration.preloadPlayerPlaytime(player);

            // Baselines are captured here only in standalone mode, and only for a player with no
            // captured or stored baseline.
            if (!hasVelocityProxy) {
                if (!planBaselinesCaptured.contains(uuid) && !playerPlanBaselines.containsKey(uuid)) {
                    // Waits two seconds after starting the preload, then does a synchronous Plan
                    // lookup, all off the main thread, so the join event is not held up.
                    CompletableFuture.runAsync(() -> {
                        try {
                            Thread.sleep(2000);
                            long planBaseline = planIntegration.getPlayerPlaytimeSync(player.getUniqueId());
                            // On capture, internal playtime is reset to 0, so 50 h in Plan and 3 h
                            // internal become 50 h plus 0 h. A zero result captures nothing and
                            // leaves the player open for a later try.
                            if (planBaseline > 0) {
                                playerPlanBaselines.put(uuid, planBaseline);
                                planBaselinesCaptured.add(uuid);
                                playerPlaytimes.put(uuid, 0L);
                                if (debugMode) {
                                    long baselineHours = planBaseline / (60 * 60 * 1000);
                                    getLogger().info("NEW PLAN BASELINE captured ONCE for " + player.getName() + ": " + baselineHours + " hours - Internal tracking reset to 0. This baseline will NEVER be updated.");
                                }
                                saveStandaloneData();
                            } else if (debugMode) {
                                getLogger().info("No Plan baseline found for " + player.getName() + " - using internal tracking only");
                            }
                        } catch (Exception e) {
                            getLogger().warning("Error capturing Plan baseline for " + player.getName() + ": " + e.getMessage());
                        }
                    });
                } else if (debugMode) {
                    long existingBaseline = playerPlanBaselines.getOrDefault(uuid, 0L);
                    long baselineHours = existingBaseline / (60 * 60 * 1000);
                    getLogger().info("Plan baseline already captured for " + player.getName() + ": " + baselineHours + " hours ( using internal tracking for new playtime)");
                }
            }
        }

        // Asks the proxy for this player's data 20 ticks after joining. The reply arrives as
        // SYNC_DATA.
        if (hasVelocityProxy) {
            new BukkitRunnable() {
                @Override
                public void run() {
                    requestPlayerDataFromVelocity(player);
                }
            }.runTaskLater(this, 20L);
        } else {
            ensurePlayerExistsStandalone(uuid);
        }

        checkAndGivePendingRewards(player);
    }

    /**
     * Creates a fresh record the first time a UUID is seen and leaves existing players untouched,
     * so it can be called before every command.
     */
    private void ensurePlayerExistsStandalone(String uuid) {
        if (!playerCodes.containsKey(uuid)) {
            String code = generateUniqueCodeStandalone();
            playerCodes.put(uuid, code);
            playerReferrals.put(uuid, 0);
            playerHasBeenReferred.put(uuid, false);
            playerPlaytimes.put(uuid, 0L);
            playerFirstJoinTimes.put(uuid, System.currentTimeMillis());

            if (debugMode) {
                getLogger().info("Created new player " + uuid + " with code " + code + " (standalone mode)");
            }
        }
    }

    /**
     * Draws codeLength characters from 26 capital letters and 10 digits, retrying until the code
     * is unused. Six characters give 36^6, about 2.18 billion, codes. The uniqueness check scans
     * every stored code.
     */
    private String generateUniqueCodeStandalone() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < codeLength; i++) {
                sb.append(chars.charAt((int) (Math.random() * chars.length())));
            }
            code = sb.toString();
        } while (playerCodes.containsValue(code));
        return code;
    }

    /**
     * Returns an error message, or null when the code is valid: 4 to 10 letters A-Z or digits
     * after upper-casing. For example, ab12 passes and ab-12 fails.
     */
    private String validateCustomCode(String code) {
        if (code == null || code.isBlank()) return "Code cannot be empty.";
        String upper = code.toUpperCase();
        if (upper.length() < 4 || upper.length() > 10) return "Code must be between 4 and 10 characters long.";
        if (!upper.matches("[A-Z0-9]+")) return "Code may only contain letters (A-Z) and digits (0-9).";
        return null;
    }

    /**
     * Folds the session into playtime before saving or reporting it, then drops the join time so
     * time spent offline is never counted. In proxy mode it also clears the synced mark, so the
     * next join waits for fresh data.
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        String uuid = player.getUniqueId().toString();

        if (hasVelocityProxy) {
            updatePlayerSessionTime(player);
            sendPlayerDataToVelocity(player);
            syncedPlayers.remove(uuid);
        } else {
            updatePlayerSessionTime(player);
            saveStandaloneData();
        }

        if (planIntegration != null && getConfig().getBoolean("plan.cache.clearOnLeave", true)) {
            planIntegration.clearPlayerCache(player.getUniqueId());
        }

        // Last-seen is stamped at quit, so inactivity is measured from when the player left.
        referredPlayerLastSeen.put(uuid, System.currentTimeMillis());

        playerJoinTimes.remove(uuid);
    }

    /**
     * Adds the time since the last fold to playerPlaytimes and moves the join time to now, so no
     * millisecond is counted twice. With a join at 0 and calls at minutes 5 and 8, it adds 5
     * minutes and then 3. With no join time it changes nothing.
     */
    private void updatePlayerSessionTime(Player player) {
        String uuid = player.getUniqueId().toString();
        Long joinTime = playerJoinTimes.get(uuid);

        if (joinTime != null) {
            long sessionTime = System.currentTimeMillis() - joinTime;
            long currentPlaytime = playerPlaytimes.getOrDefault(uuid, 0L);
            long newTotal = currentPlaytime + sessionTime;
            playerPlaytimes.put(uuid, newTotal);
            playerJoinTimes.put(uuid, System.currentTimeMillis());
        }
    }

    /**
     * Total playtime in milliseconds. For an online player with Plan playtime on, it is the
     * baseline plus internal time, capturing the baseline on first use with a synchronous lookup
     * on the calling thread. Otherwise, including for any offline player, it is internal time
     * only.
     */
    private long getTotalPlaytime(String uuid) {
        Player player = Bukkit.getPlayer(UUID.fromString(uuid));
        if (player != null && planIntegration != null && planIntegration.isEnabled() && usePlanPlaytime) {
            long planBaseline = playerPlanBaselines.getOrDefault(uuid, 0L);
            if (planBaseline == 0 && !planBaselinesCaptured.contains(uuid)) {
                planBaseline = planIntegration.getPlayerPlaytimeSync(player.getUniqueId());
                if (planBaseline > 0) {
                    playerPlanBaselines.put(uuid, planBaseline);
                    planBaselinesCaptured.add(uuid);
                    playerPlaytimes.put(uuid, 0L);
                    saveStandaloneData();
                    if (debugMode) {
                        getLogger().info("Captured Plan baseline for " + player.getName() + " in getTotalPlaytime() - will NEVER update again");
                    }
                }
            }
            long internalTime = getTotalPlaytimeInternal(uuid);
            return planBaseline + internalTime;
        }
        return getTotalPlaytimeInternal(uuid);
    }

    /**
     * Fractional hours: 5,400,000 ms gives 1.5.
     */
    private double getPlaytimeInHours(String uuid) {
        return getTotalPlaytime(uuid) / (double) (60 * 60 * 1000);
    }

    /**
     * A score from 0 to 100. Playtime gives up to 70, reaching the cap at 100 hours, and recency
     * gives up to 30, falling in a straight line to 0 over 30 days since last seen. For example,
     * 50 h played and last seen 15 days ago gives 35 + 15 = 50.
     */
    private int getActivityIndex(String uuid) {
        long playtimeMs = getTotalPlaytime(uuid);
        double playtimeHours = playtimeMs / (double) (60 * 60 * 1000);
        double playtimeScore = Math.min(playtimeHours / 100.0, 1.0) * 70.0;

        // A player with no last-seen entry gets no recency points.
        long lastSeen = referredPlayerLastSeen.getOrDefault(uuid, 0L);
        double recencyScore = 0.0;
        if (lastSeen > 0) {
            long agoMs = System.currentTimeMillis() - lastSeen;
            long thirtyDaysMs = 30L * 24 * 60 * 60 * 1000;
            double recencyRatio = 1.0 - Math.min((double) agoMs / thirtyDaysMs, 1.0);
            recencyScore = recencyRatio * 30.0;
        }

        return (int) Math.round(playtimeScore + recencyScore);
    }

    /**
     * Active when last seen no more than seven days ago. A player with no last-seen entry reports
     * Never seen.
     */
    private String getActivityStatus(String uuid) {
        long lastSeen = referredPlayerLastSeen.getOrDefault(uuid, 0L);
        if (lastSeen == 0) return "Never seen";
        long agoMs = System.currentTimeMillis() - lastSeen;
        long sevenDaysMs = 7L * 24 * 60 * 60 * 1000;
        return agoMs <= sevenDaysMs ? "Active" : "Inactive";
    }

    /**
     * True while internal playtime plus any stored baseline is strictly under referralTimeLimit
     * hours. Unlike getTotalPlaytime, it adds the baseline whether or not the player is online and
     * never captures one. For example, a 24 h limit with a 20 h baseline and 5 h internal gives 25
     * h, which is not eligible.
     */
    private boolean isPlayerEligibleToReferStandalone(String uuid) {
        if (referralTimeLimit <= 0) return true;

        long totalPlaytimeMs = getTotalPlaytimeInternal(uuid);
        long planBaseline = playerPlanBaselines.getOrDefault(uuid, 0L);
        if (planBaseline > 0) {
            totalPlaytimeMs += planBaseline;
        }

        // Fractional limits work: 1.5 hours becomes 5,400,000 ms.
        long timeLimitMs = (long)(referralTimeLimit * 60 * 60 * 1000);
        boolean eligible = totalPlaytimeMs < timeLimitMs;

        if (debugMode) {
            long totalHours = totalPlaytimeMs / (60 * 60 * 1000);
            getLogger().info("Eligibility check for " + uuid + " - Total playtime: " + totalHours + "h, Limit: " + referralTimeLimit + "h, Eligible: " + eligible);
        }

        return eligible;
    }

    /**
     * Counts the different players already referred from this address. The default set is not
     * stored, so checking an unseen IP leaves the map unchanged. With the default limit of 3, a
     * fourth new player from one address is refused.
     */
    private boolean canIPReferStandalone(String ip) {
        if (!enableIPCheck || maxReferralsPerIP <= 0) return true;

        Set<String> referrals = ipReferralTracking.getOrDefault(ip, new HashSet<>());
        return referrals.size() < maxReferralsPerIP;
    }

    /**
     * A repeat for the same UUID does not raise the count, since the set holds it only once.
     */
    private void incrementIPReferralCountStandalone(String ip, String uuid) {
        ipReferralTracking.computeIfAbsent(ip, k -> new HashSet<>()).add(uuid);
    }

    /**
     * Per-code overrides live under codeRewards.<CODE> in upper case. The path is returned only
     * when the config contains it; otherwise null sends callers down the normal reward chain.
     */
    private String getCodeRewardsPath(String referralCode) {
        if (referralCode == null || referralCode.isEmpty()) return null;
        String path = "codeRewards." + referralCode.toUpperCase();
        return getConfig().contains(path) ? path : null;
    }

    /**
     * Checks and records one redemption, then rewards at once or later. The checks run in order:
     * the code exists, it is not the player's own, the player is not already referred, the
     * playtime limit is not passed, the IP is under its limit, and the referrer is under
     * maxReferralsPerPlayer. The first failure messages the player and returns false before any
     * state changes.
     */
    private boolean processReferralStandalone(Player referred, String code) {
        String referredUUID = referred.getUniqueId().toString();
        String referredIP = referred.getAddress().getAddress().getHostAddress();

        if(debugMode) {
            getLogger().info("Processing referral for " + referred.getName() + " with code " + code);
        }

        String referrerUUID = null;
        // Looks up the code by scanning every stored code and comparing while ignoring case.
        for (Map.Entry<String, String> entry : playerCodes.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(code)) {
                referrerUUID = entry.getKey();
                break;
            }
        }

        if (referrerUUID == null) {
            messageHandler.sendMessage(referred, "invalidCode");
            if(debugMode) {
                getLogger().info("Code " + code + " not found");
            }
            return false;
        }

        if (referredUUID.equals(referrerUUID)) {
            messageHandler.sendMessage(referred, "cannotUseSelf");
            if(debugMode) {
                getLogger().info("Player tried to use their own code");
            }
            return false;
        }

        if (playerHasBeenReferred.getOrDefault(referredUUID, false)) {
            messageHandler.sendMessage(referred, "alreadyReferred");
            if(debugMode) {
                getLogger().info("Player " + referred.getName() + " already been referred");
            }
            return false;
        }

        if (!isPlayerEligibleToReferStandalone(referredUUID)) {
            messageHandler.sendMessage(referred, "referralTimeExpired");
            if(debugMode) {
                getLogger().info("Player " + referred.getName() + " time eligibility expired");
            }
            return false;
        }

        if (!canIPReferStandalone(referredIP)) {
            messageHandler.sendMessage(referred, "ipLimitReached");
            if(debugMode) {
                getLogger().info("IP " + referredIP + " reached referral limit");
            }
            return false;
        }

        // The cap counts current referrals: with the default of 5, a referrer who already has 5
        // refuses any further player.
        int currentReferrals = playerReferrals.getOrDefault(referrerUUID, 0);
        if (currentReferrals >= maxReferralsPerPlayer) {
            messageHandler.sendMessage(referred, "maxReferralsReached");
            if(debugMode) {
                getLogger().info("Referrer " + referrerUUID + " has reached max referrals (" + currentReferrals + "/" + maxReferralsPerPlayer + ")");
            }
            return false;
        }

        if(debugMode) {
            getLogger().info("All checks passed, processing referral...");
            getLogger().info("Referrer current referrals: " + currentReferrals + "/" + maxReferralsPerPlayer);
        }

        // After all checks pass, four updates are made together: the referred flag, the link, the
        // referrer's count and the IP tracking.
        playerHasBeenReferred.put(referredUUID, true);
        playerReferredBy.put(referredUUID, referrerUUID);
        int newReferralCount = currentReferrals + 1;
        playerReferrals.put(referrerUUID, newReferralCount);
        incrementIPReferralCountStandalone(referredIP, referredUUID);

        String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName();
        if (referrerName == null) referrerName = "Unknown";

        messageHandler.sendMessage(referred, "referralSuccess");

        // Delayed mode stores the referred player's time. checkAndGivePendingRewards later pays
        // both sides, from the playtime timer or on a join.
        if (requiredPlayTimeHours > 0) {
            playerReferralTimes.put(referredUUID, System.currentTimeMillis());
            playerReferralTimes.put(referrerUUID + "_pending_" + referredUUID, System.currentTimeMillis());

            messageHandler.sendMessage(referred, "rewardsDelayed", "%hours%", String.valueOf(requiredPlayTimeHours));

            if(debugMode) {
                getLogger().info("Rewards delayed - player must play " + requiredPlayTimeHours + " hours first");
            }
        } else {
            // Immediate mode gives the referred player's rewards first. The referrer's messages
            // and rewards need the referrer online; when offline, only the global milestone
            // commands run.
            executeRewardCommands(referred, referrerName, referred.getName(), code, "referredPlayer");

            Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));
            if (referrer != null) {
                messageHandler.sendMessage(referrer, "referralReceived", "%player%", referred.getName());
                executeRewardCommands(referrer, referrerName, referred.getName(), code, "referrer");

                // Milestones compare the counts before and after this referral, so a step from 4
                // to 5 crosses a milestone of 5.
                checkMilestoneRewards(referrer, currentReferrals, newReferralCount);
            } else {
                checkMilestoneRewardsOffline(referrerUUID, currentReferrals, newReferralCount);
            }
        }

        saveStandaloneData();
        if (logRewards) {
            getLogger().info("PROCESSED REFERRAL (STANDALONE): " + referredUUID + " referred by " + referrerUUID);
            getLogger().info("Referrer now has " + newReferralCount + "/" + maxReferralsPerPlayer + " referrals");
        }
        return true;
    }

    /**
     * Runs on the main thread every dataSaveIntervalMinutes, default 5, with the first run at
     * once. It folds each online session into playtime. In standalone mode it also pays delayed
     * rewards that have come due and saves the file; in proxy mode it reports each player to the
     * proxy.
     */
    private void startPlaytimeTracker() {
        new BukkitRunnable() {
            @Override
            public void run() {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    updatePlayerSessionTime(player);

                    if (!hasVelocityProxy && requiredPlayTimeHours > 0) {
                        checkAndGivePendingRewards(player);
                    }

                    if (hasVelocityProxy) {
                        sendPlayerDataToVelocity(player);
                    }
                }
                if (!hasVelocityProxy) {
                    saveStandaloneData();
                }
            }
        }.runTaskTimer(this, 0L, 20L * 60L * getConfig().getInt("dataSaveIntervalMinutes", 5));
    }

    private void startRewardCheckTask() {
        new BukkitRunnable() {
            @Override
            public void run() {
                if (hasVelocityProxy) {
                    checkPendingRewards();
                }
            }
        }.runTaskTimer(this, 0L, 1200L);

    }

    private void checkPendingRewards() {
        if (!hasVelocityProxy) return;
    }

    private void checkAndGivePendingRewards(Player player) {
        if (hasVelocityProxy) {
            new BukkitRunnable() {
                @Override
                public void run() {
                }
            }.runTaskLater(this, 20L);
            return;
        }

        // Standalone only. The referral time entry is the marker that rewards are owed, and
        // removing it after payment stops them repeating on the next run.
        String uuid = player.getUniqueId().toString();
        Long referralTime = playerReferralTimes.get(uuid);
        if (referralTime == null) return;

        // With 2 required hours, 1.9 h keeps waiting and 2.0 h pays.
        double playtimeHours = getPlaytimeInHours(uuid);

        if (playtimeHours >= requiredPlayTimeHours) {
            // Without a link, as after an admin reset, nothing is paid and the marker stays.
            String referrerUUID = playerReferredBy.get(uuid);
            if (referrerUUID != null) {
                String code = playerCodes.get(referrerUUID);
                String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName();
                if (referrerName == null) referrerName = "Unknown";

                messageHandler.sendMessage(player, "pendingRewardsReceived");
                executeRewardCommands(player, referrerName, player.getName(), code, "referredPlayer");

                // The count already includes this referral, added when the code was redeemed, so
                // the milestone step is count - 1 to count.
                int referralCount = playerReferrals.getOrDefault(referrerUUID, 0);

                Player referrer = Bukkit.getPlayer(UUID.fromString(referrerUUID));
                if (referrer != null) {
                    messageHandler.sendMessage(referrer, "referralReceived", "%player%", player.getName());
                    executeRewardCommands(referrer, referrerName, player.getName(), code, "referrer");

                    checkMilestoneRewards(referrer, referralCount - 1, referralCount);
                } else {
                    checkMilestoneRewardsOffline(referrerUUID, referralCount - 1, referralCount);
                }

                playerReferralTimes.remove(uuid);
                playerReferralTimes.remove(referrerUUID + "_pending_" + uuid);
                saveStandaloneData();

                if (debugMode) {
                    getLogger().info("Gave pending rewards to " + player.getName() + " after " + playtimeHours + " hours of playtime");
                }
            }
        }
    }

    /**
     * Gives rewards from a single source per call. With a codeRewards override for the code, it
     * tries that override's playtime tiers and then its default rewards. Otherwise it tries
     * permission tiers, then playtime tiers, then default rewards. Each enabled stage runs only if
     * the earlier ones gave nothing, so a player holding a configured referralx.reward.vip gets
     * neither playtime nor default rewards.
     */
    private void executeRewardCommands(Player currentPlayer, String referrerName,
                                       String referredName, String referralCode, String playerType) {
        if (logRewards) {
            getLogger().info("=== EXECUTING " + playerType.toUpperCase() + " REWARDS ===");
            getLogger().info("Current Player: " + currentPlayer.getName());
            getLogger().info("Referrer: " + referrerName);
            getLogger().info("Referred: " + referredName);
            getLogger().info("Code: " + referralCode);
        }

        String codeOverridePath = getCodeRewardsPath(referralCode);

        // An override replaces the whole normal chain, permission rewards included, even when its
        // own sections give nothing.
        if (codeOverridePath != null) {
            if (debugMode) {
                getLogger().info("Using per-code reward overrides for code: " + referralCode);
            }

            boolean rewardsGiven = false;

            if (enablePlaytimeRewards) {
                rewardsGiven = givePlaytimeBasedRewardsFromPath(currentPlayer, referrerName, referredName,
                        referralCode, playerType, codeOverridePath + ".playtimeBasedRewards");
            }

            if (!rewardsGiven && enableDefaultRewards) {
                giveDefaultRewardsFromPath(currentPlayer, referrerName, referredName,
                        referralCode, playerType, codeOverridePath + ".rewards");
            }

            if (logRewards) {
                getLogger().info("=== FINISHED " + playerType.toUpperCase() + " REWARDS (CODE OVERRIDE) ===");
            }
            return;
        }

        boolean rewardsGiven = false;

        if (enablePermissionRewards) {
            rewardsGiven = givePermissionRewards(currentPlayer, referrerName, referredName, referralCode, playerType);
        }

        if (!rewardsGiven && enablePlaytimeRewards) {
            rewardsGiven = givePlaytimeBasedRewards(currentPlayer, referrerName, referredName, referralCode, playerType);
        }

        if (!rewardsGiven && enableDefaultRewards) {
            giveDefaultRewards(currentPlayer, referrerName, referredName, referralCode, playerType);
        }

        if (logRewards) {
            getLogger().info("=== FINISHED " + playerType.toUpperCase() + " REWARDS ===");
        }
    }

    /**
     * Default rewards from a codeRewards override, guarded like giveDefaultRewards: a referred
     * player gets them once ever, and a referrer once per referred player. The referrer's guard is
     * recorded before the config is read, so it stays set even when the path holds nothing. The
     * referred player's flag is set only after the rewards run.
     */
    private void giveDefaultRewardsFromPath(Player player, String referrerName, String referredName,
                                            String referralCode, String playerType, String basePath) {

        String playerUUID = player.getUniqueId().toString();

        if (playerType.equals("referredPlayer")) {
            if (playerReceivedDefaultRewards.getOrDefault(playerUUID, false)) return;
        } else if (playerType.equals("referrer")) {
            Set<String> rewardedFor = referrerGaveDefaultRewardsFor.getOrDefault(playerUUID, new HashSet<>());
            // The referred player is looked up by name among online players only. When that player
            // is offline, no guard is checked or recorded.
            Player referredPlayer = Bukkit.getPlayer(referredName);
            String referredUUID = referredPlayer != null ? referredPlayer.getUniqueId().toString() : null;
            if (referredUUID != null && rewardedFor.contains(referredUUID)) return;
            if (referredUUID != null) {
                rewardedFor.add(referredUUID);
                referrerGaveDefaultRewardsFor.put(playerUUID, rewardedFor);
            }
        }

        String rewardsPath = basePath + "." + playerType;
        if (!getConfig().contains(rewardsPath)) {
            if (debugMode) {
                getLogger().info("No per-code default rewards at: " + rewardsPath + " - nothing given");
            }
            return;
        }

        // Accepts either a plain command list at the path or a section with commands and messages
        // lists. A section read as a list comes back empty, which triggers the second lookup.
        List<String> commands = getConfig().getStringList(rewardsPath);
        if (commands == null || commands.isEmpty()) {
            commands = getConfig().getStringList(rewardsPath + ".commands");
        }

        List<String> messages = getConfig().getStringList(rewardsPath + ".messages");

        if (commands != null) {
            for (String cmd : commands) {
                cmd = replacePlaceholders(cmd, player.getName(), referrerName, referredName, referralCode);
                try {
                    // Commands run as the console after placeholders are filled in. A failing
                    // command is logged and the remaining ones still run.
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                } catch (Exception e) {
                    getLogger().warning("Failed per-code command: " + cmd + " - " + e.getMessage());
                }
            }
        }

        if (messages != null) {
            for (String msg : messages) {
                msg = replacePlaceholders(msg, player.getName(), referrerName, referredName, referralCode);
                messageHandler.sendFormattedMessage(player, msg);
            }
        }

        if (playerType.equals("referredPlayer")) {
            playerReceivedDefaultRewards.put(playerUUID, true);
        }

        if (!hasVelocityProxy) {
            saveStandaloneData();
        }
    }

    /**
     * Gives only the highest tier whose requiredHours the player meets, checking tier3, tier2 and
     * tier1 in that order. A tier without requiredHours needs 999999 hours, and a tier with no
     * commands and no messages is passed over. For example, tiers at 10, 5 and 1 hours with 6
     * hours played give tier2.
     */
    private boolean givePlaytimeBasedRewards(Player player, String referrerName, String referredName,
                                             String referralCode, String playerType) {
        String uuid = player.getUniqueId().toString();
        double playtimeHours;
        // With Plan playtime on, Plan's own current total is used when positive, rather than
        // baseline plus internal time. A zero result falls back to getPlaytimeInHours.
        if (planIntegration != null && planIntegration.isEnabled() && usePlanPlaytime) {
            long planPlaytime = planIntegration.getPlayerPlaytimeSync(player.getUniqueId());
            playtimeHours = planPlaytime > 0 ? planPlaytime / (60.0 * 60 * 1000) : getPlaytimeInHours(uuid);
            if (debugMode) {
                getLogger().info("Using Plan playtime for " + player.getName() + ": " + playtimeHours + " hours");
            }
        } else {
            playtimeHours = getPlaytimeInHours(uuid);
            if (debugMode) {
                getLogger().info("Using internal playtime for " + player.getName() + ": " + playtimeHours + " hours");
            }
        }

        // Highest tier first, so the first one that matches and has content wins.
        String[] tiers = {"tier3", "tier2", "tier1"};

        for (String tier : tiers) {
            String basePath = "playtimeBasedRewards." + playerType + "." + tier;

            if (getConfig().contains(basePath)) {
                double requiredHours = getConfig().getDouble(basePath + ".requiredHours", 999999.0);

                if (playtimeHours >= requiredHours) {
                    List<String> commands = getConfig().getStringList(basePath + ".commands");
                    List<String> messages = getConfig().getStringList(basePath + ".messages");

                    if ((commands != null && !commands.isEmpty()) ||
                            (messages != null && !messages.isEmpty())) {

                        if (debugMode) {
                            getLogger().info("Giving playtime tier " + tier + " rewards (" + playtimeHours + " >= " + requiredHours + " hours)");
                        }

                        if (commands != null && !commands.isEmpty()) {
                            for (String cmd : commands) {
                                cmd = replacePlaceholders(cmd, player.getName(), referrerName, referredName, referralCode);
                                try {
                                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                                    if (debugMode) {
                                        getLogger().info("Executed playtime command: " + cmd);
                                    }
                                } catch (Exception e) {
                                    getLogger().warning("Failed to execute playtime command: " + cmd + " - " + e.getMessage());
                                }
                            }
                        }

                        if (messages != null && !messages.isEmpty()) {
                            for (String msg : messages) {
                                msg = replacePlaceholders(msg, player.getName(), referrerName, referredName, referralCode);
                                messageHandler.sendFormattedMessage(player, msg);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * The same tier search under <basePath>.<playerType>.
     */
    private boolean givePlaytimeBasedRewardsFromPath(Player player, String referrerName, String referredName,
                                                     String referralCode, String playerType, String basePath) {
        String uuid = player.getUniqueId().toString();
        double playtimeHours;

        if (planIntegration != null && planIntegration.isEnabled() && usePlanPlaytime) {
            long planPlaytime = planIntegration.getPlayerPlaytimeSync(player.getUniqueId());
            playtimeHours = planPlaytime > 0 ? planPlaytime / (60.0 * 60 * 1000) : getPlaytimeInHours(uuid);
        } else {
            playtimeHours = getPlaytimeInHours(uuid);
        }

        String tierPath = basePath + "." + playerType;
        // Returns false when this player type has no section, so the caller falls through to the
        // override's default rewards.
        if (!getConfig().contains(tierPath)) return false;

        String[] tiers = {"tier3", "tier2", "tier1"};

        for (String tier : tiers) {
            String path = tierPath + "." + tier;
            if (!getConfig().contains(path)) continue;

            double requiredHours = getConfig().getDouble(path + ".requiredHours", 999999.0);
            if (playtimeHours < requiredHours) continue;

            List<String> commands = getConfig().getStringList(path + ".commands");
            List<String> messages = getConfig().getStringList(path + ".messages");

            if ((commands == null || commands.isEmpty()) && (messages == null || messages.isEmpty())) continue;

            if (debugMode) {
                getLogger().info("Per-code playtime tier " + tier + " matched for " + player.getName());
            }

            if (commands != null) {
                for (String cmd : commands) {
                    cmd = replacePlaceholders(cmd, player.getName(), referrerName, referredName, referralCode);
                    try {
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                    } catch (Exception e) {
                        getLogger().warning("Failed per-code playtime command: " + cmd + " - " + e.getMessage());
                    }
                }
            }

            if (messages != null) {
                for (String msg : messages) {
                    msg = replacePlaceholders(msg, player.getName(), referrerName, referredName, referralCode);
                    messageHandler.sendFormattedMessage(player, msg);
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Handles /referraladmin plan <sub>. args[0] is plan, so the subcommand is in args[1]. Players
     * get text with a colour tag through the message handler, and the console gets plain text.
     */
    private void handlePlan(CommandSender sender, String[] args) {
        if (args.length < 2) {
            String usage = "Plan commands:\n" +
                    "/referraladmin plan status - Show Plan integration status\n" +
                    "/referraladmin plan reload - Reload Plan integration\n" +
                    "/referraladmin plan cache <clear|stats> - Manage Plan cache\n" +
                    "/referraladmin plan test [player] - Test Plan integration";
            if (sender instanceof Player) {
                messageHandler.sendFormattedMessage((Player)sender, "<#FFFF00>" + usage);
            } else {
                sender.sendMessage(usage);
            }
            return;
        }

        String subcommand = args[1].toLowerCase();

        switch (subcommand) {
            case "status":
                showPlanStatus(sender);
                break;
            case "reload":
                reloadPlanIntegration(sender);
                break;
            case "cache":
                handlePlanCache(sender, args);
                break;
            case "test":
                testPlanIntegration(sender, args);
                break;
            default:
                String usage = "Unknown Plan subcommand. Use: status, reload, cache, test";
                if (sender instanceof Player) {
                    messageHandler.sendFormattedMessage((Player)sender, "<#FF5555>" + usage);
                } else {
                    sender.sendMessage(usage);
                }
                break;
        }
    }

    /**
     * Shows Plan's own status text, plus availability, enabled state, playtime use and cache stats
     * once an integration object exists.
     */
    private void showPlanStatus(CommandSender sender) {
        String status = planIntegration != null ? planIntegration.getStatusInfo() : "Plan integration not initialized";
        String info = "=== Plan Integration Status ===\n" + status;

        if (planIntegration != null) {
            info += "\nPlan Available: " + planIntegration.isPlanAvailable();
            info += "\nIntegration Enabled: " + planIntegration.isEnabled();
            info += "\nUsing Plan Playtime: " + usePlanPlaytime;
            info += "\nCache Stats: " + planIntegration.getCacheStats();
        }

        if (sender instanceof Player) {
            messageHandler.sendFormattedMessage((Player)sender, "<#FFFF00>" + info);
        } else {
            sender.sendMessage(info);
        }
    }

    /**
     * Disconnects the old integration before building a new one. A successful rebuild registers
     * the data supplier again.
     */
    private void reloadPlanIntegration(CommandSender sender) {
        if (planIntegration != null) {
            planIntegration.disconnect();
        }
        initializePlanIntegration();

        String message = planIntegration != null && planIntegration.isEnabled() ?
                "Plan integration reloaded successfully!" : "Plan integration reload failed or disabled";

        if (sender instanceof Player) {
            messageHandler.sendFormattedMessage((Player)sender, (planIntegration != null && planIntegration.isEnabled()) ? "<#00FF00>" + message : "<#FF5555>" + message);
        } else {
            sender.sendMessage(message);
        }
    }

    /**
     * args[2] chooses clear or stats, and anything else shows the usage again. Both actions need a
     * working integration.
     */
    private void handlePlanCache(CommandSender sender, String[] args) {
        if (planIntegration == null || !planIntegration.isEnabled()) {
            String message = "Plan integration not enabled";
            if (sender instanceof Player) {
                messageHandler.sendFormattedMessage((Player)sender, "<#FF5555>" + message);
            } else {
                sender.sendMessage(message);
            }
            return;
        }

        if (args.length < 3) {
            String usage = "Usage: /referraladmin plan cache <clear|stats>";
            if (sender instanceof Player) {
                messageHandler.sendFormattedMessage((Player)sender, "<#FF5555>" + usage);
            } else {
                sender.sendMessage(usage);
            }
            return;
        }

        String action = args[2].toLowerCase();

        switch (action) {
            case "clear":
                planIntegration.clearAllCache();
                String cleared = "Plan cache cleared";
                if (sender instanceof Player) {
                    messageHandler.sendFormattedMessage((Player)sender, "<#00FF00>" + cleared);
                } else {
                    sender.sendMessage(cleared);
                }
                break;
            case "stats":
                String stats = planIntegration.getCacheStats();
                if (sender instanceof Player) {
                    messageHandler.sendFormattedMessage((Player)sender, "<#FFFF00>" + stats);
                } else {
                    sender.sendMessage(stats);
                }
                break;
            default:
                String usage = "Usage: /referraladmin plan cache <clear|stats>";
                if (sender instanceof Player) {
                    messageHandler.sendFormattedMessage((Player)sender, "<#FF5555>" + usage);
                } else {
                    sender.sendMessage(usage);
                }
                break;
        }
    }

    /**
     * For one online player, compares the stored baseline, internal time and a fresh asynchronous
     * Plan lookup, and captures a baseline if none was ever taken. The console must name a player,
     * while a player may test themselves.
     */
    private void testPlanIntegration(CommandSender sender, String[] args) {
        if (planIntegration == null || !planIntegration.isEnabled()) {
            String message = "Plan integration not enabled";
            if (sender instanceof Player) {
                messageHandler.sendFormattedMessage((Player)sender, "<#FF5555>" + message);
            } else {
                sender.sendMessage(message);
            }
            return;
        }

        Player targetPlayer;
        UUID targetUUID;

        if (args.length >= 3) {
            // Test specific player
            targetPlayer = Bukkit.getPlayer(args[2]);
            if (targetPlayer == null) {
                String message = "Player not found: " + args[2];
                if (sender instanceof Player) {
                    messageHandler.sendFormattedMessage((Player)sender, "<#FF5555>" + message);
                } else {
                    sender.sendMessage(message);
                }
                return;
            }
            targetUUID = targetPlayer.getUniqueId();
        } else {
            // Test the sender; console has to name a player
            if (!(sender instanceof Player)) {
                sender.sendMessage("Console must specify a player name");
                return;
            }
            targetPlayer = (Player)sender;
            targetUUID = targetPlayer.getUniqueId();
        }

        String testMessage = "=== PLAN INTEGRATION TEST for " + targetPlayer.getName() + " ===";
        if (sender instanceof Player) {
            messageHandler.sendFormattedMessage((Player)sender, "<#FFFF00>" + testMessage);
        } else {
            sender.sendMessage(testMessage);
        }

        String uuid = targetUUID.toString();
        long planBaseline = playerPlanBaselines.getOrDefault(uuid, 0L);
        long internalTime = getTotalPlaytimeInternal(uuid);
        // This call can capture a baseline by itself. planBaseline and internalTime above were
        // read before it.
        long combinedHours = getPlayerPlaytimeHours(targetPlayer);

        // The callback may run on another thread. It checks that a player sender is still online
        // before messaging, and the console always gets the text.
        planIntegration.getPlayerPlaytime(targetUUID).thenAccept(freshPlanTime -> {
            long planHours = planBaseline / (60 * 60 * 1000);
            // Splits milliseconds into hours and leftover minutes, so 9,000,000 ms shows as 2h
            // 30m.
            long planMinutes = (planBaseline % (60 * 60 * 1000)) / (60 * 1000);
            long internalHours = internalTime / (60 * 60 * 1000);
            long internalMinutes = (internalTime % (60 * 60 * 1000)) / (60 * 1000);
            long freshHours = freshPlanTime / (60 * 60 * 1000);
            long freshMinutes = (freshPlanTime % (60 * 60 * 1000)) / (60 * 1000);

            String result = "COMPREHENSIVE PLAN TEST:\n" +
                    "• Stored Plan baseline: " + planHours + "h " + planMinutes + "m\n" +
                    "• Fresh Plan lookup: " + freshHours + "h " + freshMinutes + "m\n" +
                    "• Internal tracking: " + internalHours + "h " + internalMinutes + "m\n" +
                    "• Final combined total: " + combinedHours + " hours\n" +
                    "• Plan integration: " + (planIntegration.isEnabled() ? "ENABLED" : "DISABLED") + "\n" +
                    "• Use Plan playtime: " + usePlanPlaytime + "\n" +
                    "• Has stored baseline: " + (planBaseline > 0 ? "YES" : "NO");

            if (sender instanceof Player && ((Player)sender).isOnline()) {
                messageHandler.sendFormattedMessage((Player)sender, "<#00FF00>" + result);
            } else if (!(sender instanceof Player)) {
                sender.sendMessage(result);
            }

            // The same capture rule as on join: only a positive result, and only with nothing
            // stored or captured. Internal playtime is reset to 0 afterwards.
            if (freshPlanTime > 0L && planBaseline == 0 && !planBaselinesCaptured.contains(uuid)) {
                playerPlanBaselines.put(uuid, freshPlanTime);
                planBaselinesCaptured.add(uuid);
                playerPlaytimes.put(uuid, 0L);
                saveStandaloneData();
                String updated = "UPDATED: Captured fresh Plan baseline and reset internal tracking!.";
                if (sender instanceof Player && ((Player)sender).isOnline()) {
                    messageHandler.sendFormattedMessage((Player)sender, "<#00BFFF>" + updated);
                } else if (!(sender instanceof Player)) {
                    sender.sendMessage(updated);
                }
            } else if (planBaselinesCaptured.contains(uuid)) {
                String frozenMsg = "Plan baseline is at " + (planBaseline / (60 * 60 * 1000)) + " hours. Internal tracking is active for new playtime.";
                if (sender instanceof Player && ((Player)sender).isOnline()) {
                    messageHandler.sendFormattedMessage((Player)sender, "<#FFAA00>" + frozenMsg);
                } else if (!(sender instanceof Player)) {
                    sender.sendMessage(frozenMsg);
                }
            }
        }).exceptionally(throwable -> {
            // A failed lookup reports the exception message instead of the comparison.
            String error = "Plan lookup FAILED: " + throwable.getMessage();
            if (sender instanceof Player && ((Player)sender).isOnline()) {
                messageHandler.sendFormattedMessage((Player)sender, "<#FF5555>" + error);
            } else if (!(sender instanceof Player)) {
                sender.sendMessage(error);
            }
            return null;
        });
    }

    /**
     * Handles GIVE_REWARDS:<uuid>:<type>[:<hours>] for an online player. A non-zero hours field
     * replaces internal playtime before the reward chain runs, so playtime tiers use the proxy's
     * figure. Any type other than REFERRED_PLAYER is rewarded as referrer.
     */
    private void handleGiveRewards(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 3) return;

        String uuid = parts[1];
        String rewardType = parts[2];
        String playtimeInfo = parts.length > 3 ? parts[3] : "0";
        Player player = Bukkit.getPlayer(UUID.fromString(uuid));
        if (player == null) return;

        if (!playtimeInfo.equals("0")) {
            try {
                // The field must be a whole number: 12 becomes 43,200,000 ms, while 1.5 fails
                // parsing and is ignored.
                double playtimeHours = Long.parseLong(playtimeInfo);
                playerPlaytimes.put(uuid, (long)(playtimeHours * 60 * 60 * 1000));
            } catch (NumberFormatException e) {
                if (debugMode) {
                    getLogger().warning("Invalid playtime format in reward message: " + playtimeInfo);
                }
            }
        }

        String referrerName = "Unknown";
        String referredName = "Unknown";
        String referralCode = "";

        if (rewardType.equals("REFERRED_PLAYER")) {
            referredName = player.getName();
            String referrerUUID = playerReferredBy.get(uuid);
            if (referrerUUID != null) {
                String cachedName = Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName();
                if (cachedName != null) referrerName = cachedName;
                referralCode = playerCodes.getOrDefault(referrerUUID, "");
            }
        } else if (rewardType.equals("REFERRER")) {
            // The message does not carry the referred player's name, so referrer rewards see
            // Someone as %referred%.
            referrerName = player.getName();
            referredName = "Someone";
            referralCode = playerCodes.getOrDefault(uuid, "");
        }

        if (debugMode) {
            getLogger().info("Executing Velocity-triggered rewards for " + player.getName() + " - Type: " + rewardType);
            getLogger().info("Context: Referrer=" + referrerName + ", Referred=" + referredName + ", Code=" + referralCode);
        }

        executeRewardCommands(player, referrerName, referredName, referralCode,
                rewardType.equals("REFERRED_PLAYER") ? "referredPlayer" : "referrer");
    }

    /**
     * Runs the commands at rewards.<type> and the messages at messages.<type>. A referred player
     * gets them once ever, and a referrer once per referred player. When no referred UUID can be
     * found, no referrer guard applies.
     */
    private void giveDefaultRewards(Player player, String referrerName, String referredName,
                                    String referralCode, String playerType) {

        String playerUUID = player.getUniqueId().toString();

        if (playerType.equals("referredPlayer")) {
            if (playerReceivedDefaultRewards.getOrDefault(playerUUID, false)) {
                if (debugMode) {
                    getLogger().info("Referred player " + player.getName() + " already received default rewards - skipping");
                }
                return;
            }
        } else if (playerType.equals("referrer")) {
            Set<String> rewardedFor = referrerGaveDefaultRewardsFor.getOrDefault(playerUUID, new HashSet<>());
            Player referredPlayer = Bukkit.getPlayer(referredName);
            String referredUUID = null;

            // When the name lookup fails, it searches this referrer's links for an online referred
            // player with exactly that name.
            if (referredPlayer == null) {
                for (Map.Entry<String, String> entry : playerReferredBy.entrySet()) {
                    if (entry.getValue().equals(playerUUID)) {
                        Player tempPlayer = Bukkit.getPlayer(UUID.fromString(entry.getKey()));
                        if (tempPlayer != null && tempPlayer.getName().equals(referredName)) {
                            referredUUID = entry.getKey();
                            break;
                        }
                    }
                }
            } else {
                referredUUID = referredPlayer.getUniqueId().toString();
            }

            if (referredUUID != null && rewardedFor.contains(referredUUID)) {
                if (debugMode) {
                    getLogger().info("Referrer " + player.getName() + " already received default rewards for " + referredName + " - skipping");
                }
                return;
            }

            if (referredUUID != null) {
                rewardedFor.add(referredUUID);
                referrerGaveDefaultRewardsFor.put(playerUUID, rewardedFor);
            }
        }

        if (debugMode) {
            getLogger().info("Checking default rewards for " + player.getName() + " for " + playerType);
        }

        String rewardsPath = "rewards." + playerType;
        String messagesPath = "messages." + playerType;

        List<String> commands = null;
        List<String> messages = null;

        if (getConfig().contains(rewardsPath)) {
            commands = getConfig().getStringList(rewardsPath);
        }

        if (getConfig().contains(messagesPath)) {
            messages = getConfig().getStringList(messagesPath);
        }

        // With nothing configured, nothing is recorded for a referred player either, so a later
        // call after config is added still pays.
        if ((commands == null || commands.isEmpty()) && (messages == null || messages.isEmpty())) {
            if (debugMode) {
                getLogger().info("No default rewards configured for " + playerType + " (empty or missing config sections)");
            }
            return;
        }

        if (debugMode) {
            getLogger().info("Default commands: " + commands);
            getLogger().info("Default messages: " + messages);
        }

        if (commands != null && !commands.isEmpty()) {
            for (String cmd : commands) {
                cmd = replacePlaceholders(cmd, player.getName(), referrerName, referredName, referralCode);

                try {
                    if (debugMode) {
                        getLogger().info("Executing default command: " + cmd);
                    }
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                } catch (Exception e) {
                    getLogger().warning("Failed to execute default command: " + cmd + " - Error: " + e.getMessage());
                }
            }
        }

        if (messages != null && !messages.isEmpty()) {
            for (String message : messages) {
                message = replacePlaceholders(message, player.getName(), referrerName, referredName, referralCode);
                messageHandler.sendFormattedMessage(player, message);
            }
        }

        // Only the referred player gets the once-ever flag; referrers are guarded by the
        // per-referred set above.
        if (playerType.equals("referredPlayer")) {
            playerReceivedDefaultRewards.put(playerUUID, true);
        }

        if (!hasVelocityProxy) {
            saveStandaloneData();
        }
    }

    /**
     * For an online player, fires each configured milestone crossed by this step (old count below
     * it, new count at or above it) that has not been completed before. For example, milestones 5
     * and 10 with a step from 9 to 10 fire only 10.
     */
    private void checkMilestoneRewards(Player player, int oldReferralCount, int newReferralCount) {
        if (!getConfig().contains("milestones.referralCounts")) {
            if (debugMode) {
                getLogger().info("No milestone configuration found - milestones.referralCounts missing");
            }
            return;
        }

        String uuid = player.getUniqueId().toString();
        Set<Integer> completedMilestones = playerCompletedMilestones.computeIfAbsent(uuid, k -> new HashSet<>());

        List<Integer> milestones = getConfig().getIntegerList("milestones.referralCounts");
        if (milestones == null || milestones.isEmpty()) {
            if (debugMode) {
                getLogger().info("No milestones configured in milestones.referralCounts");
            }
            return;
        }

        for (int milestone : milestones) {
            if (completedMilestones.contains(milestone)) continue;
            if (oldReferralCount < milestone && newReferralCount >= milestone) {
                if (debugMode) {
                    getLogger().info("Player " + player.getName() + " JUST reached milestone: " + milestone + " (went from " + oldReferralCount + " to " + newReferralCount + " referrals)");
                }

                // Uses the player's own code's override when codeRewards.<CODE>.milestoneRewards
                // exists. Otherwise it uses the global milestoneRewards.<n> and
                // milestoneMessages.<n>.
                String referrerCode = playerCodes.getOrDefault(uuid, "");
                String codeOverrideMilestonePath = null;
                if (!referrerCode.isEmpty()) {
                    String codeRewardsPath = getCodeRewardsPath(referrerCode);
                    if (codeRewardsPath != null && getConfig().contains(codeRewardsPath + ".milestoneRewards")) {
                        codeOverrideMilestonePath = codeRewardsPath;
                    }
                }
                String milestonePath = codeOverrideMilestonePath != null
                        ? codeOverrideMilestonePath + ".milestoneRewards." + milestone
                        : "milestoneRewards." + milestone;
                String messagePathKey = codeOverrideMilestonePath != null
                        ? codeOverrideMilestonePath + ".milestoneMessages." + milestone
                        : "milestoneMessages." + milestone;

                List<String> commands = new ArrayList<>();
                List<String> messages = new ArrayList<>();

                if (getConfig().contains(milestonePath)) {
                    commands = getConfig().getStringList(milestonePath);
                }

                if (getConfig().contains(messagePathKey)) {
                    messages = getConfig().getStringList(messagePathKey);
                }

                // A milestone with nothing configured is not marked completed, so it can still
                // fire on a later crossing once config is added.
                if ((commands == null || commands.isEmpty()) && (messages == null || messages.isEmpty())) {
                    if (debugMode) {
                        getLogger().info("No rewards or messages configured for milestone " + milestone + " - skipping");
                    }
                    continue;
                }

                // Marked before the commands run, so a failing command does not make the milestone
                // fire again.
                completedMilestones.add(milestone);
                playerCompletedMilestones.put(uuid, completedMilestones);

                if (commands != null && !commands.isEmpty()) {
                    for (String cmd : commands) {
                        // Only %player% and %milestone% are filled in here; the referral
                        // placeholders are not.
                        cmd = cmd.replace("%player%", player.getName())
                                .replace("%milestone%", String.valueOf(milestone));
                        try {
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                            if (debugMode) {
                                getLogger().info("Executed milestone command: " + cmd);
                            }
                        } catch (Exception e) {
                            getLogger().warning("Failed to execute milestone command: " + cmd + " - " + e.getMessage());
                        }
                    }
                }

                if (messages != null && !messages.isEmpty()) {
                    for (String msg : messages) {
                        msg = msg.replace("%player%", player.getName())
                                .replace("%milestone%", String.valueOf(milestone));
                        messageHandler.sendFormattedMessage(player, msg);
                    }
                }

                // The generic milestoneReached notice is sent only when that message key exists.
                if (getConfig().contains("messages.milestoneReached")) {
                    messageHandler.sendMessage(player, "milestoneReached", "%milestone%", String.valueOf(milestone));
                }

                if (!hasVelocityProxy) {
                    saveStandaloneData();
                }
                if (logRewards) {
                    getLogger().info("MILESTONE COMPLETED: " + player.getName() + " reached " + milestone + " referrals (FIRST TIME)");
                }
            }
        }
    }

    /**
     * Offline counterpart of checkMilestoneRewards. It marks a milestone completed as soon as it
     * is crossed, even with nothing configured, and runs only the global milestoneRewards commands
     * under the last known name. Code overrides and messages are not used.
     */
    private void checkMilestoneRewardsOffline(String referrerUUID, int oldReferralCount, int newReferralCount) {
        if (!getConfig().contains("milestones.referralCounts")) return;

        Set<Integer> completedMilestones = playerCompletedMilestones.computeIfAbsent(referrerUUID, k -> new HashSet<>());
        List<Integer> milestones = getConfig().getIntegerList("milestones.referralCounts");
        if (milestones == null || milestones.isEmpty()) return;

        for (int milestone : milestones) {
            if (completedMilestones.contains(milestone)) continue;
            if (oldReferralCount < milestone && newReferralCount >= milestone) {
                String playerName = Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName();
                if (playerName == null) playerName = "Unknown";

                if (debugMode) {
                    getLogger().info("Offline player " + playerName + " JUST reached milestone: " + milestone + " (went from " + oldReferralCount + " to " + newReferralCount + " referrals)");
                }

                completedMilestones.add(milestone);
                playerCompletedMilestones.put(referrerUUID, completedMilestones);

                String milestonePath = "milestoneRewards." + milestone;
                if (getConfig().contains(milestonePath)) {
                    List<String> commands = getConfig().getStringList(milestonePath);
                    if (commands != null && !commands.isEmpty()) {
                        for (String cmd : commands) {
                            cmd = cmd.replace("%player%", playerName)
                                    .replace("%milestone%", String.valueOf(milestone));
                            try {
                                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                                if (debugMode) {
                                    getLogger().info("Executed milestone command for offline player: " + cmd);
                                }
                            } catch (Exception e) {
                                getLogger().warning("Failed to execute milestone command for offline player: " + cmd + " - " + e.getMessage());
                            }
                        }
                    }
                }

                if (!hasVelocityProxy) {
                    saveStandaloneData();
                }
                if (logRewards) {
                    getLogger().info("MILESTONE COMPLETED (OFFLINE): " + playerName + " reached " + milestone + " referrals (FIRST TIME)");
                }
            }
        }
    }

    /**
     * Checks reward permissions from highest to lowest: premium, vip, 3, 2, 1. The first one held
     * whose permissionRewards section has commands or messages is given, and lower tiers are
     * skipped. A held permission with an empty or missing section moves on to the next tier.
     */
    private boolean givePermissionRewards(Player player, String referrerName, String referredName, String referralCode, String playerType) {
        String[] tiers = {"premium", "vip", "3", "2", "1"};
        for (String tier : tiers) {
            String permission = "referralx.reward." + tier;

            if (player.hasPermission(permission)) {
                if (debugMode) {
                    getLogger().info("Player " + player.getName() + " has permission: " + permission);
                }

                String configPath = "permissionRewards.referralx.reward." + tier + "." + playerType;

                if (!getConfig().contains(configPath)) {
                    if (debugMode) {
                        getLogger().info("No config section found for " + configPath + " - checking next tier");
                    }
                    continue;
                }

                List<String> commands = getConfig().getStringList(configPath + ".commands");
                List<String> messages = getConfig().getStringList(configPath + ".messages");

                if ((commands == null || commands.isEmpty()) && (messages == null || messages.isEmpty())) {
                    if (debugMode) {
                        getLogger().info("No rewards configured for " + permission + " - " + playerType + " (empty lists) - checking next tier");
                    }
                    continue;
                }

                if (debugMode) {
                    getLogger().info("Executing " + tier + " rewards for " + playerType);
                    getLogger().info("Commands: " + commands);
                    getLogger().info("Messages: " + messages);
                }

                if (commands != null && !commands.isEmpty()) {
                    for (String cmd : commands) {
                        cmd = replacePlaceholders(cmd, player.getName(), referrerName, referredName, referralCode);
                        try {
                            if (debugMode) {
                                getLogger().info("Executing command: " + cmd);
                            }
                            Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
                        } catch (Exception e) {
                            getLogger().warning("Failed to execute command: " + cmd + " - Error: " + e.getMessage());
                        }
                    }
                }

                if (messages != null && !messages.isEmpty()) {
                    for (String msg : messages) {
                        msg = replacePlaceholders(msg, player.getName(), referrerName, referredName, referralCode);
                        messageHandler.sendFormattedMessage(player, msg);
                    }
                }
                return true;
            } else if (debugMode) {
                getLogger().info("Player " + player.getName() + " does NOT have permission: " + permission);
            }
        }

        if (debugMode) {
            getLogger().info("No permission-based rewards found for " + player.getName());
        }
        return false;
    }

    /**
     * Plain text replacement of four tokens. %player% is whoever receives this reward, which may
     * be the referrer or the referred player. Every argument must be non-null, because
     * String.replace throws on null.
     */
    private String replacePlaceholders(String text, String currentPlayerName, String referrerName,
                                       String referredName, String referralCode) {
        return text
                .replace("%player%", currentPlayerName)
                .replace("%referrer%", referrerName)
                .replace("%referred%", referredName)
                .replace("%referral_code%", referralCode);
    }

    /**
     * Reads a referralx:sync message as text, splits it on colons and dispatches on the first
     * field; unknown types are ignored. Outside proxy mode every message is ignored. An exception
     * in any handler, such as a malformed UUID or number, is logged here and the message is
     * dropped.
     */
    @Override
    public void onPluginMessageReceived(String channel, Player player, byte[] message) {
        if (!hasVelocityProxy || !channel.equals("referralx:sync")) return;

        try {
            String msg = new String(message);
            if (debugMode) {
                getLogger().info("RECEIVED FROM VELOCITY: " + msg);
            }

            // Splitting on colons means a field cannot contain one itself.
            String[] parts = msg.split(":");
            if (parts.length == 0) return;

            String command = parts[0];

            switch (command) {
                case "SYNC_DATA":
                    handleSyncData(parts);
                    break;
                case "GIVE_REWARDS":
                    handleGiveRewards(parts);
                    break;
                case "CODE_FOUND":
                    handleCodeFound(parts);
                    break;
                case "CODE_NOT_FOUND":
                    handleCodeNotFound(parts);
                    break;
                case "TIME_EXPIRED":
                    handleTimeExpired(parts);
                    break;
                case "IP_LIMIT_REACHED":
                    handleIPLimitReached(parts);
                    break;
                case "CHECK_MILESTONE":
                    handleCheckMilestone(parts);
                    break;
            }

        } catch (Exception e) {
            getLogger().severe("Error processing Velocity message: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * CHECK_MILESTONE:<uuid>:<count> is treated as a single step up from count - 1, so the
     * milestone equal to count fires if it has not been completed.
     */
    private void handleCheckMilestone(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 3) return;

        String uuid = parts[1];
        int referralCount = Integer.parseInt(parts[2]);

        Player player = Bukkit.getPlayer(UUID.fromString(uuid));
        if (player == null) return;

        int oldReferralCount = referralCount - 1;
        checkMilestoneRewards(player, oldReferralCount, referralCount);
    }

    /**
     * SYNC_DATA needs at least ten fields, and fields 1 to 5 are read: uuid, code, referral count,
     * referred flag and playtime in milliseconds. A non-numeric count or playtime throws, which
     * the dispatcher logs. Marking the player synced lets /referral show the code without the
     * delayed retry.
     */
    private void handleSyncData(String[] parts) {
        if (!hasVelocityProxy) return;

        if (parts.length < 10) {
            if (debugMode) {
                getLogger().warning("Invalid SYNC_DATA message format: " + Arrays.toString(parts));
            }
            return;
        }

        String uuid = parts[1];
        String code = parts[2];
        int referrals = Integer.parseInt(parts[3]);
        boolean hasBeenReferred = Boolean.parseBoolean(parts[4]);
        long playtime = Long.parseLong(parts[5]);
        playerCodes.put(uuid, code);
        playerReferrals.put(uuid, referrals);
        playerHasBeenReferred.put(uuid, hasBeenReferred);
        playerPlaytimes.put(uuid, playtime);
        syncedPlayers.add(uuid);
        if (debugMode) {
            getLogger().info("SYNCED DATA for " + uuid + " - Code: " + code + ", Referrals: " + referrals);
        }
    }

    /**
     * Label for the admin info screen. Plan + Internal means Plan playtime is on and a positive
     * baseline is stored.
     */
    public String getPlaytimeSource(Player player) {
        if (planIntegration != null && planIntegration.isEnabled() && usePlanPlaytime) {
            String uuid = player.getUniqueId().toString();
            boolean hasBaseline = playerPlanBaselines.containsKey(uuid) && playerPlanBaselines.get(uuid) > 0;
            return hasBaseline ? "Plan + Internal" : "Internal Only";
        }
        return "Internal";
    }

    public String getPlanIntegrationStatus() {
        if (planIntegration == null) return "Not Configured";
        return planIntegration.getStatusInfo();
    }

    public boolean isPlanIntegrationEnabled() {
        return planIntegration != null && planIntegration.isEnabled();
    }

    /**
     * Parses the number just before the word memory in the cache stats text, so text containing 12
     * memory gives 12. Any other shape or a parse error gives 0.
     */
    public int getPlanCacheSize() {
        if (planIntegration != null && planIntegration.isEnabled()) {
            String stats = planIntegration.getCacheStats();
            try {
                String[] parts = stats.split(" ");
                for (int i = 0; i < parts.length - 1; i++) {
                    if (parts[i + 1].equals("memory")) {
                        return Integer.parseInt(parts[i]);
                    }
                }
            } catch (Exception e) {
                // Ignore parsing errors
            }
        }
        return 0;
    }

    /**
     * Stored playtime plus the open session, read without changing any state. For example, 2 h
     * stored with a join 30 minutes ago gives 2.5 h, in milliseconds.
     */
    private long getTotalPlaytimeInternal(String uuid) {
        long storedPlaytime = playerPlaytimes.getOrDefault(uuid, 0L);
        Long joinTime = playerJoinTimes.get(uuid);

        if (joinTime != null) {
            long sessionTime = System.currentTimeMillis() - joinTime;
            return storedPlaytime + sessionTime;
        }
        return storedPlaytime;
    }

    /**
     * The stored baseline in whole hours, with no Plan lookup. It is 0 when the integration is off
     * or no baseline was captured.
     */
    public long getPlanPlaytimeHours(Player player) {
        if (planIntegration != null && planIntegration.isEnabled()) {
            String uuid = player.getUniqueId().toString();
            long planBaseline = playerPlanBaselines.getOrDefault(uuid, 0L);
            return planBaseline / (60 * 60 * 1000);
        }
        return 0;
    }

    public long getInternalPlaytimeHours(Player player) {
        String uuid = player.getUniqueId().toString();
        return getTotalPlaytimeInternal(uuid) / (60 * 60 * 1000);
    }

    /**
     * CODE_FOUND:<searcher>:<code>:<owner> answers a /refer lookup. Clearing the pending request
     * stops the timeout message, and the local checks in processReferralVelocity follow.
     */
    private void handleCodeFound(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 4) return;

        String searcherUUID = parts[1];
        String code = parts[2];
        String ownerUUID = parts[3];

        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;

        pendingReferralRequests.remove(searcherUUID);
        processReferralVelocity(searcher, code, ownerUUID);
    }

    /**
     * This reply and the two below each clear the pending request and show their message. A
     * searcher who has left is ignored here, and the timeout later clears that entry without
     * messaging.
     */
    private void handleCodeNotFound(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 3) return;

        String searcherUUID = parts[1];
        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;

        pendingReferralRequests.remove(searcherUUID);
        messageHandler.sendMessage(searcher, "invalidCode");
    }

    private void handleTimeExpired(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 3) return;

        String searcherUUID = parts[1];
        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;

        pendingReferralRequests.remove(searcherUUID);
        messageHandler.sendMessage(searcher, "referralTimeExpired");
    }

    private void handleIPLimitReached(String[] parts) {
        if (!hasVelocityProxy) return;
        if (parts.length < 3) return;

        String searcherUUID = parts[1];
        Player searcher = Bukkit.getPlayer(UUID.fromString(searcherUUID));
        if (searcher == null) return;

        pendingReferralRequests.remove(searcherUUID);
        messageHandler.sendMessage(searcher, "ipLimitReached");
    }

    /**
     * Runs the checks that local state allows (own code, already referred, referrer at the cap)
     * and then sends PROCESS_REFERRAL to the proxy. No local map is changed here, and success is
     * shown as soon as the message is sent.
     */
    private void processReferralVelocity(Player player, String code, String referrerUUID) {
        if (!hasVelocityProxy) return;

        String playerUUID = player.getUniqueId().toString();

        if (playerUUID.equals(referrerUUID)) {
            messageHandler.sendMessage(player, "cannotUseSelf");
            return;
        }

        if (playerHasBeenReferred.getOrDefault(playerUUID, false)) {
            messageHandler.sendMessage(player, "alreadyReferred");
            return;
        }

        int currentReferrals = playerReferrals.getOrDefault(referrerUUID, 0);
        if (currentReferrals >= maxReferralsPerPlayer) {
            messageHandler.sendMessage(player, "maxReferralsReached");
            return;
        }

        String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName();
        if (referrerName == null) referrerName = "Unknown";

        // Fields in order: server id, referred UUID, referrer UUID, referrer name, referred name
        // and the code as typed.
        String message = "PROCESS_REFERRAL:" + serverId + ":" + playerUUID + ":" + referrerUUID + ":" + referrerName + ":" + player.getName() + ":" + code;
        sendToVelocity(message);
        messageHandler.sendMessage(player, "referralSuccess");
    }

    /**
     * Plugin messages travel over a player's connection, so this sends through any online player
     * and does nothing when the server is empty.
     */
    private void sendToVelocity(String message) {
        if (!hasVelocityProxy) return;
        try {
            if (!Bukkit.getOnlinePlayers().isEmpty()) {
                Player anyPlayer = Bukkit.getOnlinePlayers().iterator().next();
                anyPlayer.sendPluginMessage(this, "referralx:sync", message.getBytes());
                if (debugMode) {
                    getLogger().info("SENT TO VELOCITY: " + message);
                }
            }
        } catch (Exception e) {
            getLogger().severe("Failed to send to Velocity: " + e.getMessage());
        }
    }

    /**
     * Sends UPDATE_DATA:<server>:<uuid>:<playtime ms>:<referrals>. The playtime comes from
     * getTotalPlaytime, so it includes the Plan baseline whenever that applies.
     */
    private void sendPlayerDataToVelocity(Player player) {
        if (!hasVelocityProxy) return;
        String uuid = player.getUniqueId().toString();
        long playtime = getTotalPlaytime(uuid);
        int referrals = playerReferrals.getOrDefault(uuid, 0);
        String message = "UPDATE_DATA:" + serverId + ":" + uuid + ":" + playtime + ":" + referrals;
        sendToVelocity(message);
    }

    /**
     * Sends REQUEST_DATA:<server>:<uuid>. The answer is expected as SYNC_DATA.
     */
    private void requestPlayerDataFromVelocity(Player player) {
        if (!hasVelocityProxy) return;
        String message = "REQUEST_DATA:" + serverId + ":" + player.getUniqueId().toString();
        sendToVelocity(message);
        if (debugMode) {
            getLogger().info("Requested data from Velocity for " + player.getName());
        }

    }

    /**
     * The public accessors below return a fixed value for a null player: 0, N/A, false or None, as
     * each one states.
     */
    public int getPlayerReferrals(Player player) {
        if (player == null) return 0;
        String uuid = player.getUniqueId().toString();
        return playerReferrals.getOrDefault(uuid, 0);
    }

    public String getPlayerReferralCode(Player player) {
        if (player == null) return "N/A";
        String uuid = player.getUniqueId().toString();
        return playerCodes.getOrDefault(uuid, "N/A");
    }

    public boolean hasPlayerBeenReferred(Player player) {
        if (player == null) return false;
        String uuid = player.getUniqueId().toString();
        return playerHasBeenReferred.getOrDefault(uuid, false);
    }

    /**
     * Whole hours by the same rules as getTotalPlaytime, including the capture on first use,
     * truncated so 2 h 59 m gives 2.
     */
    public long getPlayerPlaytimeHours(Player player) {
        if (player == null) return 0;
        String uuid = player.getUniqueId().toString();
        if (planIntegration != null && planIntegration.isEnabled() && usePlanPlaytime) {
            long planBaseline = playerPlanBaselines.getOrDefault(uuid, 0L);
            if (planBaseline == 0 && !planBaselinesCaptured.contains(uuid)) {
                planBaseline = planIntegration.getPlayerPlaytimeSync(player.getUniqueId());
                if (planBaseline > 0) {
                    playerPlanBaselines.put(uuid, planBaseline);
                    planBaselinesCaptured.add(uuid);
                    playerPlaytimes.put(uuid, 0L);
                    saveStandaloneData();
                    if (debugMode) {
                        getLogger().info("Captured Plan baseline for " + player.getName() + " - will NEVER update again");
                    }
                }
            }
            long internalTime = getTotalPlaytimeInternal(uuid);
            long totalTime = planBaseline + internalTime;
            long totalHours = totalTime / (60 * 60 * 1000);

            if (debugMode) {
                long planHours = planBaseline / (60 * 60 * 1000);
                long internalHours = internalTime / (60 * 60 * 1000);
                getLogger().info("Playtime for " + player.getName() + " - Plan baseline (FROZEN): " + planHours +
                        "h, Internal (GROWING): " + internalHours + "h, Total: " + totalHours + "h");
            }
            return totalHours;
        }
        return (long) getPlaytimeInHours(uuid);
    }

    public String getPlayerReferredBy(Player player) {
        if (player == null) return "None";
        String uuid = player.getUniqueId().toString();
        String referrerUUID = playerReferredBy.get(uuid);
        if (referrerUUID != null && !referrerUUID.isEmpty()) {
            String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName();
            return referrerName != null ? referrerName : "Unknown";
        }
        return "None";
    }

    /**
     * Reports the referrer's current code, which differs from the code that was typed if an admin
     * has since changed it.
     */
    public String getPlayerUsedCode(Player player) {
        if (player == null) return "None";
        String uuid = player.getUniqueId().toString();
        if (!playerHasBeenReferred.getOrDefault(uuid, false)) {
            return "None";
        }
        String referrerUUID = playerReferredBy.get(uuid);
        if (referrerUUID != null) {
            String referrerCode = playerCodes.get(referrerUUID);
            return referrerCode != null ? referrerCode : "Unknown";
        }
        return "Unknown";
    }

    /**
     * Proxy mode always answers true here and in canPlayerIPRefer; in that mode those limits
     * arrive from the proxy as TIME_EXPIRED and IP_LIMIT_REACHED replies.
     */
    public boolean isPlayerEligibleToRefer(Player player) {
        if (player == null) return false;
        String uuid = player.getUniqueId().toString();
        if (hasVelocityProxy) {
            return true;
        } else {
            return isPlayerEligibleToReferStandalone(uuid);
        }
    }

    public boolean canPlayerIPRefer(Player player) {
        if (player == null) return false;
        if (hasVelocityProxy) {
            return true;
        } else {
            String ip = player.getAddress().getAddress().getHostAddress();
            return canIPReferStandalone(ip);
        }
    }

    /**
     * Whole hours left before the playtime limit; Long.MAX_VALUE when there is no limit, and the
     * full limit in proxy mode. For example, a 24 h limit with 20.5 h played leaves 3.5 h,
     * returned as 3.
     */
    public long getPlayerTimeRemaining(Player player) {
        if (player == null) return 0;
        if (referralTimeLimit <= 0) return Long.MAX_VALUE;
        if (hasVelocityProxy) {
            return (long) referralTimeLimit;
        } else {
            String uuid = player.getUniqueId().toString();
            // The same playtime as isPlayerEligibleToReferStandalone counts against the limit.
            long playtime = getTotalPlaytimeInternal(uuid) + playerPlanBaselines.getOrDefault(uuid, 0L);
            long timeLimitMs = (long)(referralTimeLimit * 60 * 60 * 1000);
            long remaining = timeLimitMs - playtime;
            return Math.max(0, remaining / (60 * 60 * 1000));
        }
    }

    public int getMaxReferralsPerPlayer() { return maxReferralsPerPlayer; }

    /**
     * Truncates a fractional limit: 1.5 returns 1.
     */
    public long getReferralTimeLimit() { return (long) referralTimeLimit; }

    public int getMaxReferralsPerIP() { return maxReferralsPerIP; }

    /**
     * /referral shows the player's code, referral count and playtime, plus eligibility in
     * standalone mode. In proxy mode, before SYNC_DATA arrives, it shows a loading message and
     * tries once more after 40 ticks. If the code is still missing then, errorLoadingCode is
     * shown.
     */
    private class ReferralCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("onlyPlayers")));
                return true;
            }
            Player player = (Player) sender;
            String uuid = player.getUniqueId().toString();

            if (hasVelocityProxy) {
                if (!syncedPlayers.contains(uuid)) {
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            executeReferralCommand(player);
                        }
                    }.runTaskLater(ReferralXBukkit.this, 40L);
                    messageHandler.sendMessage(player, "loadingData");
                    return true;
                }
            } else {
                ensurePlayerExistsStandalone(uuid);
            }

            executeReferralCommand(player);
            return true;
        }

        private void executeReferralCommand(Player player) {
            String uuid = player.getUniqueId().toString();
            String code = playerCodes.get(uuid);
            if (code == null || code.isEmpty()) {
                messageHandler.sendMessage(player, "errorLoadingCode");
                return;
            }

            messageHandler.sendMessage(player, "existingCode", "%code%", code);
            messageHandler.sendMessage(player, "shareCodeText");

            int referralsMade = playerReferrals.getOrDefault(uuid, 0);
            // Hours are truncated, so 3.9 shows as 3.
            long playtimeHours = (long) getPlaytimeInHours(uuid);

            messageHandler.sendMessage(player, "successfulReferralsText", "%referrals%", String.valueOf(referralsMade));
            messageHandler.sendMessage(player, "playtimeText", "%hours%", String.valueOf(playtimeHours));

            if (hasVelocityProxy) {
                messageHandler.sendMessage(player, "velocityMode");
            } else {
                // Only one limit notice is shown, and the time limit takes precedence over the IP
                // limit.
                boolean eligible = isPlayerEligibleToReferStandalone(uuid);
                String playerIP = player.getAddress().getAddress().getHostAddress();
                boolean ipCanRefer = canIPReferStandalone(playerIP);

                messageHandler.sendMessage(player, "eligibleStatus", "%eligible%", eligible ? "Yes" : "No");

                if (!eligible) {
                    messageHandler.sendMessage(player, "timeExpiredStatus");
                } else if (!ipCanRefer) {
                    messageHandler.sendMessage(player, "ipLimitStatus");
                }

                messageHandler.sendMessage(player, "standaloneMode");
            }
        }
    }

    /**
     * /refer <code> refuses players already referred, a wrong argument count and the player's own
     * code, then hands off to the proxy lookup or the standalone path. The code is upper-cased
     * here.
     */
    private class ReferCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!(sender instanceof Player)) {
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("onlyPlayers")));
                return true;
            }
            Player player = (Player) sender;
            String uuid = player.getUniqueId().toString();

            if (playerHasBeenReferred.getOrDefault(uuid, false)) {
                messageHandler.sendMessage(player, "alreadyReferred");
                return true;
            }

            if (args.length != 1) {
                messageHandler.sendMessage(player, "referUsageText");
                return true;
            }

            String code = args[0].toUpperCase();

            // Compares upper-cased input with the stored code as it is. processReferralStandalone
            // checks the player's own code again by UUID after a case-insensitive lookup.
            if (code.equals(playerCodes.get(uuid))) {
                messageHandler.sendMessage(player, "cannotUseSelf");
                return true;
            }

            if (hasVelocityProxy) {
                handleReferVelocityMode(player, uuid, code);
            } else {
                handleReferStandaloneMode(player, code);
            }
            return true;
        }

        /**
         * Allows one outstanding lookup per player. After 200 ticks a request that is still
         * pending is dropped with a timeout message; remove returning non-null means no reply
         * arrived first.
         */
        private void handleReferVelocityMode(Player player, String uuid, String code) {
            if (pendingReferralRequests.containsKey(uuid)) {
                messageHandler.sendMessage(player, "alreadySearching");
                return;
            }

            pendingReferralRequests.put(uuid, code);

            String message = "FIND_CODE:" + serverId + ":" + uuid + ":" + code;
            sendToVelocity(message);

            messageHandler.sendMessage(player, "searchingCode");

            new BukkitRunnable() {
                @Override
                public void run() {
                    if (pendingReferralRequests.remove(uuid) != null && player.isOnline()) {
                        messageHandler.sendMessage(player, "searchTimeout");
                    }
                }
            }.runTaskLater(ReferralXBukkit.this, 200L);
        }

        /**
         * The eligibility and IP checks here run again inside processReferralStandalone.
         * ensurePlayerExistsStandalone creates the player's record first.
         */
        private void handleReferStandaloneMode(Player player, String code) {
            String uuid = player.getUniqueId().toString();
            ensurePlayerExistsStandalone(uuid);

            if (!isPlayerEligibleToReferStandalone(uuid)) {
                messageHandler.sendMessage(player, "referralTimeExpired");
                return;
            }

            String playerIP = player.getAddress().getAddress().getHostAddress();
            if (!canIPReferStandalone(playerIP)) {
                messageHandler.sendMessage(player, "ipLimitReached");
                return;
            }

            processReferralStandalone(player, code);
        }
    }

    /**
     * Admin subcommands, all behind referralx.admin; setcode also needs referralx.admin.setcode.
     * Player senders get keyed messages, the console gets them formatted for console, and setcode,
     * testrefer, testcleanup and referinfo send plain coloured text to both.
     */
    private class ReferralAdminCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            if (!sender.hasPermission("referralx.admin")) {
                if (sender instanceof Player) {
                    messageHandler.sendMessage((Player) sender, "noPermission");
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("noPermission")));
                }
                return true;
            }

            if (args.length == 0) {
                if (sender instanceof Player) {
                    messageHandler.sendMessage((Player) sender, "adminUsage");
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("adminUsage")));
                }
                return true;
            }

            switch (args[0].toLowerCase()) {
                // Reload reads the config values again, then in standalone mode applies the YAML
                // held in memory over the maps; the file is not read from disk again. Mode, Plan
                // integration and timer periods stay as they are.
                case "reload":
                    reloadConfig();
                    loadConfigValues();

                    // Rebuilt so message texts and the MiniMessage setting follow the new config.
                    messageHandler = new MessageHandler(getConfig());

                    if (!hasVelocityProxy) {
                        loadStandaloneData();
                    }

                    if (sender instanceof Player) {
                        messageHandler.sendMessage((Player) sender, "configReloaded");
                    } else {
                        sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("configReloaded")));
                    }
                    getLogger().info("Config reloaded by " + sender.getName());
                    getLogger().info("Permission rewards: " + (enablePermissionRewards ? "ENABLED" : "DISABLED"));
                    getLogger().info("Playtime rewards: " + (enablePlaytimeRewards ? "ENABLED" : "DISABLED"));
                    getLogger().info("Default rewards: " + (enableDefaultRewards ? "ENABLED" : "DISABLED"));
                    getLogger().info("MiniMessage: " + (messageHandler.isMiniMessageEnabled() ? "ENABLED" : "DISABLED"));
                    getLogger().info("Code length: " + codeLength);
                    break;

                case "info":
                    if (args.length == 2) {
                        Player target = Bukkit.getPlayer(args[1]);
                        if (target == null) {
                            if (sender instanceof Player) {
                                messageHandler.sendMessage((Player) sender, "playerNotFound");
                            } else {
                                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerNotFound")));
                            }
                            return true;
                        }
                        showPlayerInfo(sender, target);
                    } else {
                        if (sender instanceof Player) {
                            messageHandler.sendMessage((Player) sender, "infoUsage");
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("infoUsage")));
                        }
                    }
                    break;

                case "sync":
                    if (hasVelocityProxy) {
                        // A named player other than all is synced alone. all, no name, or extra
                        // arguments sync every online player.
                        if (args.length == 2 && !args[1].equalsIgnoreCase("all")) {
                            Player syncTarget = Bukkit.getPlayer(args[1]);
                            if (syncTarget == null) {
                                if (sender instanceof Player) {
                                    messageHandler.sendMessage((Player) sender, "playerNotFound");
                                } else {
                                    sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerNotFound")));
                                }
                                return true;
                            }
                            requestPlayerDataFromVelocity(syncTarget);
                            if (sender instanceof Player) {
                                messageHandler.sendMessage((Player) sender, "syncPlayer", "%player%", syncTarget.getName());
                            } else {
                                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("syncPlayer").replace("%player%", syncTarget.getName())));
                            }
                        } else {
                            for (Player player : Bukkit.getOnlinePlayers()) {
                                requestPlayerDataFromVelocity(player);
                            }
                            if (sender instanceof Player) {
                                messageHandler.sendMessage((Player) sender, "syncAll");
                            } else {
                                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("syncAll")));
                            }
                        }
                    } else {
                        if (sender instanceof Player) {
                            messageHandler.sendMessage((Player) sender, "noSyncStandalone");
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("noSyncStandalone")));
                        }
                    }
                    break;

                case "save":
                    // Open sessions are folded first so the saved playtime is current.
                    if (!hasVelocityProxy) {
                        for (Player player : Bukkit.getOnlinePlayers()) {
                            updatePlayerSessionTime(player);
                        }
                        saveStandaloneData();
                        if (sender instanceof Player) {
                            messageHandler.sendMessage((Player) sender, "dataSaved");
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("dataSaved")));
                        }
                    } else {
                        if (sender instanceof Player) {
                            messageHandler.sendMessage((Player) sender, "noSaveVelocity");
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("noSaveVelocity")));
                        }
                    }
                    break;

                case "reset":
                    if (args.length == 2) {
                        Player resetTarget = Bukkit.getPlayer(args[1]);
                        if (resetTarget == null) {
                            if (sender instanceof Player) {
                                messageHandler.sendMessage((Player) sender, "playerNotFound");
                            } else {
                                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerNotFound")));
                            }
                            return true;
                        }
                        String resetUuid = resetTarget.getUniqueId().toString();
                        // Reset gives the player a new code, zeroes count, referred flag and
                        // playtime, and removes the link and IP entries. Baselines, milestones,
                        // reward guards and any delayed-reward time are kept, and the former
                        // referrer's count is not lowered.
                        if (!hasVelocityProxy) {
                            String newCode = generateUniqueCodeStandalone();
                            playerCodes.put(resetUuid, newCode);
                            playerReferrals.put(resetUuid, 0);
                            playerHasBeenReferred.put(resetUuid, false);
                            playerPlaytimes.put(resetUuid, 0L);
                            playerReferredBy.remove(resetUuid);

                            // Taking the UUID out of every IP set frees one slot at each address
                            // where it was counted.
                            for (Set<String> ipReferrals : ipReferralTracking.values()) {
                                ipReferrals.remove(resetUuid);
                            }
                            saveStandaloneData();

                            if (sender instanceof Player) {
                                messageHandler.sendMessage((Player) sender, "playerReset", "%player%", resetTarget.getName());
                            } else {
                                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerReset").replace("%player%", resetTarget.getName())));
                            }
                        } else {
                            if (sender instanceof Player) {
                                messageHandler.sendMessage((Player) sender, "noResetVelocity");
                            } else {
                                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("noResetVelocity")));
                            }
                        }
                    } else {
                        if (sender instanceof Player) {
                            messageHandler.sendMessage((Player) sender, "resetUsage");
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("resetUsage")));
                        }
                    }
                    break;

                case "stats":
                    showStatsInfo(sender);
                    break;

                case "plan":
                    handlePlan(sender, args);
                    break;

                case "mode":
                    showModeInfo(sender);
                    break;

                case "setcode":
                    if (!sender.hasPermission("referralx.admin.setcode")) {
                        sender.sendMessage(ChatColor.RED + "You do not have permission to use this command.");
                        return true;
                    }
                    if (args.length != 3) {
                        sender.sendMessage(ChatColor.YELLOW + "Usage: /referraladmin setcode <playerName> <newCode>");
                        return true;
                    }

                    Player setcodeTarget = Bukkit.getPlayer(args[1]);
                    if (setcodeTarget == null) {
                        if (sender instanceof Player) {
                            messageHandler.sendMessage((Player) sender, "playerNotFound");
                        } else {
                            sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerNotFound")));
                        }
                        return true;
                    }

                    // Upper-cased before validation and the uniqueness check, so re-setting a
                    // player's own current code is allowed.
                    String requestedCode = args[2].toUpperCase();

                    String codeError = validateCustomCode(requestedCode);
                    if (codeError != null) {
                        sender.sendMessage(ChatColor.RED + "Invalid code: " + codeError);
                        return true;
                    }

                    String setcodeUuid = setcodeTarget.getUniqueId().toString();

                    if (playerCodes.containsValue(requestedCode) && !requestedCode.equals(playerCodes.get(setcodeUuid))) {
                        sender.sendMessage(ChatColor.RED + "That code is already taken by another player.");
                        return true;
                    }

                    // Validation and the uniqueness check still run in proxy mode, and then the
                    // admin is pointed to the proxy command.
                    if (hasVelocityProxy) {
                        sender.sendMessage(ChatColor.YELLOW + "You are in Velocity mode. Use '/referralx setcode " + setcodeTarget.getName() + " " + requestedCode + "' on the proxy instead.");
                        return true;
                    }

                    playerCodes.put(setcodeUuid, requestedCode);
                    saveStandaloneData();

                    sender.sendMessage(ChatColor.GREEN + "Set " + setcodeTarget.getName() + "'s referral code to " + requestedCode + ".");
                    setcodeTarget.sendMessage(ChatColor.GOLD + "An admin has updated your referral code to: " + requestedCode);
                    getLogger().info("[SetCode] " + sender.getName() + " set referral code for " + setcodeTarget.getName() + " (" + setcodeUuid + ") to " + requestedCode);
                    break;

                case "testrefer":
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.YELLOW + "Usage: /referraladmin testrefer <player>");
                        return true;
                    }
                    Player testreferTarget = Bukkit.getPlayer(args[1]);
                    if (testreferTarget == null) {
                        sender.sendMessage(ChatColor.RED + "Player not online.");
                        return true;
                    }
                    String testreferUUID = testreferTarget.getUniqueId().toString();
                    // The fixed test referrer from initializeTestReferralCode. The link is made
                    // without code, IP, time-limit or reward checks, and no rewards run.
                    String testReferrerUUID = "00000000-0000-0000-0000-000000000001";

                    if (playerHasBeenReferred.getOrDefault(testreferUUID, false)) {
                        sender.sendMessage(ChatColor.RED + testreferTarget.getName() + " is already referred. Use /referraladmin reset " + testreferTarget.getName() + " first.");
                        return true;
                    }

                    playerHasBeenReferred.put(testreferUUID, true);
                    playerReferredBy.put(testreferUUID, testReferrerUUID);
                    // Last-seen is set to now, so the cleanup timeout starts from this command.
                    referredPlayerLastSeen.put(testreferUUID, System.currentTimeMillis());
                    int current = playerReferrals.getOrDefault(testReferrerUUID, 0);
                    playerReferrals.put(testReferrerUUID, current + 1);
                    saveStandaloneData();

                    sender.sendMessage(ChatColor.GREEN + testreferTarget.getName() + " is now referred by the test account. Referrer count: " + (current + 1));
                    sender.sendMessage(ChatColor.YELLOW + "Use /referraladmin referinfo " + testreferTarget.getName() + " to check status, or /referraladmin testcleanup to force cleanup.");
                    break;

                case "testcleanup":
                    // Runs the inactive-cleanup pass at once, whether or not the timed task is
                    // enabled, iterating over a copy of the links.
                    long now = System.currentTimeMillis();
                    long timeoutMs = inactiveReferralTimeoutMinutes * 60_000L;
                    List<String> removed = new ArrayList<>();
                    for (Map.Entry<String, String> entry : new HashMap<>(playerReferredBy).entrySet()) {
                        String referredUUID = entry.getKey();
                        long lastSeen = referredPlayerLastSeen.getOrDefault(referredUUID, now);
                        if (now - lastSeen >= timeoutMs) {
                            String referrerUUID = entry.getValue();
                            int referrerCount = playerReferrals.getOrDefault(referrerUUID, 0);
                            if (referrerCount > 0) {
                                playerReferrals.put(referrerUUID, referrerCount - 1);
                            }
                            playerHasBeenReferred.put(referredUUID, false);
                            playerReferredBy.remove(referredUUID);
                            playerReferralTimes.remove(referredUUID);
                            removed.add(referredUUID);
                        }
                    }
                    saveStandaloneData();
                    sender.sendMessage(ChatColor.GREEN + "Force cleanup done. Removed " + ChatColor.YELLOW + removed.size() + ChatColor.GREEN + " referral(s).");
                    break;

                case "referinfo":
                    if (args.length < 2) {
                        sender.sendMessage(ChatColor.YELLOW + "Usage: /referraladmin referinfo <player>");
                        return true;
                    }
                    Player referinfoTarget = Bukkit.getPlayer(args[1]);
                    if (referinfoTarget == null) {
                        sender.sendMessage(ChatColor.RED + "Player not online.");
                        return true;
                    }
                    String referinfoUUID = referinfoTarget.getUniqueId().toString();
                    String referinfoTestReferrerUUID = "00000000-0000-0000-0000-000000000001";
                    // -1 marks a missing last-seen time, which shows as never and is reported as
                    // not cleanable.
                    long lastSeen = referredPlayerLastSeen.getOrDefault(referinfoUUID, -1L);
                    long referinfoTimeoutMs = inactiveReferralTimeoutMinutes * 60_000L;
                    long agoMs = System.currentTimeMillis() - lastSeen;
                    sender.sendMessage(ChatColor.GOLD + "--- ReferInfo: " + referinfoTarget.getName() + " ---");
                    sender.sendMessage(ChatColor.YELLOW + "Referred: " + ChatColor.WHITE + playerHasBeenReferred.getOrDefault(referinfoUUID, false));
                    sender.sendMessage(ChatColor.YELLOW + "ReferredBy: " + ChatColor.WHITE + playerReferredBy.getOrDefault(referinfoUUID, "none"));
                    sender.sendMessage(ChatColor.YELLOW + "Test referrer count: " + ChatColor.WHITE + playerReferrals.getOrDefault(referinfoTestReferrerUUID, 0));
                    sender.sendMessage(ChatColor.YELLOW + "LastSeen: " + ChatColor.WHITE +
                            (lastSeen == -1 ? "never" : (agoMs / 60_000L) + " min ago"));
                    sender.sendMessage(ChatColor.YELLOW + "Timeout: " + ChatColor.WHITE + inactiveReferralTimeoutMinutes + " min");
                    sender.sendMessage(ChatColor.YELLOW + "Will be cleaned: " +
                            (lastSeen != -1 && agoMs >= referinfoTimeoutMs
                                    ? ChatColor.RED + "YES"
                                    : ChatColor.GREEN + "NO"));
                    break;

                default:
                    if (sender instanceof Player) {
                        messageHandler.sendMessage((Player) sender, "adminUsage");
                    } else {
                        sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("adminUsage")));
                    }
                    break;
            }
            return true;
        }

        /**
         * Shows the Plan breakdown only when Plan playtime is in use. getPlayerPlaytimeHours may
         * capture a baseline as a side effect of this screen.
         */
        private void showPlayerInfo(CommandSender sender, Player target) {
            String uuid = target.getUniqueId().toString();
            String code = playerCodes.getOrDefault(uuid, "Unknown");
            int playerReferralCount = playerReferrals.getOrDefault(uuid, 0);
            boolean referred = playerHasBeenReferred.getOrDefault(uuid, false);
            long totalPlaytimeHours = getPlayerPlaytimeHours(target);
            long internalHours = getInternalPlaytimeHours(target);
            long planBaselineHours = getPlanPlaytimeHours(target);
            String playtimeSource = getPlaytimeSource(target);

            if (sender instanceof Player) {
                messageHandler.sendMessage((Player) sender, "playerInfoHeader", "%player%", target.getName());
                messageHandler.sendMessage((Player) sender, "playerInfoCode", "%code%", code);
                messageHandler.sendMessage((Player) sender, "playerInfoReferrals", "%referrals%", String.valueOf(playerReferralCount));
                messageHandler.sendMessage((Player) sender, "playerInfoReferred", "%referred%", referred ? "Yes" : "No");

                if (planIntegration != null && planIntegration.isEnabled() && usePlanPlaytime) {
                    messageHandler.sendFormattedMessage((Player) sender, "<#FFD700>=== PLAYTIME BREAKDOWN ===");
                    messageHandler.sendFormattedMessage((Player) sender, "<#FFFF00>Plan Baseline: <#00FF00>" + planBaselineHours + " hours <#888888>(historical)");
                    messageHandler.sendFormattedMessage((Player) sender, "<#FFFF00>Internal Tracking: <#00FF00>" + internalHours + " hours <#888888>(since ReferralX)");
                    messageHandler.sendFormattedMessage((Player) sender, "<#FFFF00>Total Combined: <#00FF00>" + totalPlaytimeHours + " hours");
                    messageHandler.sendFormattedMessage((Player) sender, "<#FFFF00>Source: <#00BFFF>" + playtimeSource);
                } else {
                    messageHandler.sendMessage((Player) sender, "playerInfoPlaytime", "%hours%", String.valueOf(totalPlaytimeHours));
                }
            } else {
                sender.sendMessage("=== Referral Info for " + target.getName() + " ===");
                sender.sendMessage("Referral Code: " + code);
                sender.sendMessage("Referrals Made: " + playerReferralCount);
                sender.sendMessage("Has Been Referred: " + (referred ? "Yes" : "No"));

                if (planIntegration != null && planIntegration.isEnabled() && usePlanPlaytime) {
                    sender.sendMessage("=== PLAYTIME BREAKDOWN ===");
                    sender.sendMessage("Plan Baseline: " + planBaselineHours + " hours (historical)");
                    sender.sendMessage("Internal Tracking: " + internalHours + " hours (since ReferralX)");
                    sender.sendMessage("Total Combined: " + totalPlaytimeHours + " hours");
                    sender.sendMessage("Source: " + playtimeSource);
                } else {
                    sender.sendMessage("Playtime: " + totalPlaytimeHours + " hours");
                }
            }

            String referredBy = playerReferredBy.get(uuid);
            if (referredBy != null) {
                String referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referredBy)).getName();
                String actualReferrerName = referrerName != null ? referrerName : "Unknown";
                if (sender instanceof Player) {
                    messageHandler.sendMessage((Player) sender, "playerInfoReferredBy", "%referrer%", actualReferrerName);
                } else {
                    sender.sendMessage("Referred By: " + actualReferrerName);
                }
            }

            if (hasVelocityProxy) {
                if (sender instanceof Player) {
                    messageHandler.sendMessage((Player) sender, "playerInfoVelocityMode");
                } else {
                    sender.sendMessage("Mode: Velocity Network");
                }
            } else {
                showStandalonePlayerInfo(sender, target, uuid);
            }

            if (planIntegration != null) {
                String planStatus = planIntegration.isEnabled() ? "ACTIVE" : "DISABLED";
                String planInfo = "Plan Integration: " + planStatus;
                if (sender instanceof Player) {
                    messageHandler.sendFormattedMessage((Player) sender, "<#00BFFF>" + planInfo);
                } else {
                    sender.sendMessage(planInfo);
                }
            }
        }

        private void showStandalonePlayerInfo(CommandSender sender, Player target, String uuid) {
            boolean eligible = isPlayerEligibleToReferStandalone(uuid);
            String playerIP = target.getAddress().getAddress().getHostAddress();
            boolean ipCanRefer = canIPReferStandalone(playerIP);
            if (sender instanceof Player) {
                messageHandler.sendMessage((Player) sender, "playerInfoStandaloneMode");
                messageHandler.sendMessage((Player) sender, "playerInfoEligible", "%eligible%", eligible ? "Yes" : "No");
                messageHandler.sendMessage((Player) sender, "playerInfoIPCanRefer", "%can_refer%", ipCanRefer ? "Yes" : "No");
            } else {
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerInfoStandaloneMode")));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerInfoEligible").replace("%eligible%", eligible ? "Yes" : "No")));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("playerInfoIPCanRefer").replace("%can_refer%", ipCanRefer ? "Yes" : "No")));
            }
        }

        private void showStatsInfo(CommandSender sender) {
            // The player total is the larger of the two map sizes. Total referrals sums every
            // count, including the test referrer's if one exists.
            int totalPlayers = Math.max(playerCodes.size(), playerReferrals.size());
            int totalReferrals = playerReferrals.values().stream().mapToInt(Integer::intValue).sum();
            if (sender instanceof Player) {
                messageHandler.sendMessage((Player) sender, "statsHeader");
                messageHandler.sendMessage((Player) sender, "statsTotalPlayers", "%count%", String.valueOf(totalPlayers));
                messageHandler.sendMessage((Player) sender, "statsTotalReferrals", "%count%", String.valueOf(totalReferrals));
                messageHandler.sendMessage((Player) sender, "statsMode", "%mode%", hasVelocityProxy ? "Velocity" : "Standalone");
            } else {
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("statsHeader")));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("statsTotalPlayers").replace("%count%", String.valueOf(totalPlayers))));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("statsTotalReferrals").replace("%count%", String.valueOf(totalReferrals))));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("statsMode").replace("%mode%", hasVelocityProxy ? "Velocity" : "Standalone")));
            }
        }

        private void showModeInfo(CommandSender sender) {
            String mode = hasVelocityProxy ? "Velocity Network" : "Standalone";
            String features = hasVelocityProxy ? "Database, Cross-server sync, Mojang API" : "Local file storage, Single server";
            if (sender instanceof Player) {
                messageHandler.sendMessage((Player) sender, "modeInfoHeader");
                messageHandler.sendMessage((Player) sender, "modeInfoCurrent", "%mode%", mode);
                messageHandler.sendMessage((Player) sender, "modeInfoServerId", "%server_id%", serverId);
                messageHandler.sendMessage((Player) sender, "modeInfoMiniMessage", "%enabled%", messageHandler.isMiniMessageEnabled() ? "Enabled" : "Disabled");
                messageHandler.sendMessage((Player) sender, "modeInfoFeatures", "%features%", features);
            } else {
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("modeInfoHeader")));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("modeInfoCurrent").replace("%mode%", mode)));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("modeInfoServerId").replace("%server_id%", serverId)));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("modeInfoMiniMessage").replace("%enabled%", messageHandler.isMiniMessageEnabled() ? "Enabled" : "Disabled")));
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("modeInfoFeatures").replace("%features%", features)));
            }
        }
    }

    /**
     * Lists the top ten referrers by count, named from the offline player cache. Counts are keyed
     * by name, so players who share a name, or several Unknown names, overwrite each other and
     * only one of them is listed.
     */
    private class ReferralTopCommand implements CommandExecutor {
        @Override
        public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
            Map<String, Integer> referralCounts = new HashMap<>();
            for (Map.Entry<String, Integer> entry : playerReferrals.entrySet()) {
                if (entry.getValue() > 0) {
                    String playerName = Bukkit.getOfflinePlayer(UUID.fromString(entry.getKey())).getName();
                    referralCounts.put(playerName != null ? playerName : "Unknown", entry.getValue());
                }
            }
            if (referralCounts.isEmpty()) {
                if (sender instanceof Player) {
                    messageHandler.sendMessage((Player) sender, "noReferralsFound");
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("noReferralsFound")));
                }
                return true;
            }
            List<Map.Entry<String, Integer>> sortedList = referralCounts.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(10)
                    .collect(Collectors.toList());
            if (sender instanceof Player) {
                messageHandler.sendMessage((Player) sender, "topReferrersHeader");
            } else {
                sender.sendMessage(messageHandler.formatForConsole(messageHandler.getMessageRaw("topReferrersHeader")));
            }
            for (int i = 0; i < sortedList.size(); i++) {
                Map.Entry<String, Integer> entry = sortedList.get(i);
                // The first three ranks get medal texts from the messages, and later ranks get an
                // empty medal.
                String medal = "";
                if (i == 0) medal = messageHandler.getMessageRaw("firstPlaceMedal");
                else if (i == 1) medal = messageHandler.getMessageRaw("secondPlaceMedal");
                else if (i == 2) medal = messageHandler.getMessageRaw("thirdPlaceMedal");
                String message = messageHandler.getColoredMessage("topReferrersFormat")
                        .replace("%medal%", medal)
                        .replace("%rank%", String.valueOf(i + 1))
                        .replace("%player%", entry.getKey())
                        .replace("%referrals%", String.valueOf(entry.getValue()));
                if (sender instanceof Player) {
                    messageHandler.sendFormattedMessage((Player) sender, message);
                } else {
                    sender.sendMessage(messageHandler.formatForConsole(message));
                }
            }
            return true;
        }
    }
}
