/*
 * Checks for the Plan and PlaceholderAPI plugins at startup and, when both are present, keeps a
 * per-player baseline playtime in milliseconds. The baseline is read from Plan placeholders and
 * saved to a local SQLite file. initialize opens that file before any lookup can use
 * cacheConnection. getPlanBaseline looks in the planBaselines map, then the table row, then
 * captures through placeholders; capturePlanBaseline parses the text and stores it in both places.
 * getPlayerPlaytime puts a two-minute timed cache (memoryCache plus cacheTimestamps) in front and
 * runs lookups through CompletableFuture. The nested DataExtension draws three tables for Plan's
 * web view from a caller-supplied DataSupplier, and disconnect closes the connection and empties
 * all three maps.
 */
package com.Welbetix.referralx.integration;

import com.djrapitops.plan.capability.CapabilityService;
import com.djrapitops.plan.extension.CallEvents;
import com.djrapitops.plan.extension.DataExtension;
import com.djrapitops.plan.extension.ElementOrder;
import com.djrapitops.plan.extension.ExtensionService;
import com.djrapitops.plan.extension.annotation.InvalidateMethod;
import com.djrapitops.plan.extension.annotation.PluginInfo;
import com.djrapitops.plan.extension.annotation.Tab;
import com.djrapitops.plan.extension.annotation.TabInfo;
import com.djrapitops.plan.extension.annotation.TableProvider;
import com.djrapitops.plan.extension.icon.Color;
import com.djrapitops.plan.extension.icon.Family;
import com.djrapitops.plan.extension.icon.Icon;
import com.djrapitops.plan.extension.table.Table;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PlaceholderAPI-based Plan integration for ReferralX.
 * Uses Plan placeholders to capture baseline playtime when players first join.
 */
public class PlanIntegration {

    private static final Logger logger = LoggerFactory.getLogger(PlanIntegration.class);

    // Integration status
    private boolean enabled = false;
    /**
     * Set to true only after Plan and PlaceholderAPI are both found and enabled;
     * registerDataExtension and isEnabled both check it.
     */
    private boolean planAvailable = false;
    /**
     * Always set together with planAvailable in initialize; capturePlanBaseline returns 0 without
     * querying placeholders when it is false.
     */
    private boolean placeholderAPIAvailable = false;

    // Database connection for baseline caching
    private Connection cacheConnection = null;

    // In-memory cache for performance
    private final Map<UUID, Long> memoryCache = new ConcurrentHashMap<>();
    /**
     * Write time in epoch milliseconds for each memoryCache entry; getMemoryCachedPlaytime counts
     * a hit only when both maps hold the UUID.
     */
    private final Map<UUID, Long> cacheTimestamps = new ConcurrentHashMap<>();

    // Configuration
    private static final long MEMORY_CACHE_DURATION = TimeUnit.MINUTES.toMillis(2);
    /**
     * Absolute path of plan_baselines.db inside the plan_cache folder, filled in by
     * initializeCacheDatabase.
     */
    private String cacheDatabasePath;
    private String cacheDatabaseUrl;

    // Baseline storage
    private final Map<UUID, Long> planBaselines = new ConcurrentHashMap<>();

    /**
     * Initialize the PlaceholderAPI-based integration
     */
    public boolean initialize(boolean enablePlan) {
        // Stored first so that a config-level disable is visible to isEnabled and getStatusInfo;
        // each later failed check resets it to false.
        this.enabled = enablePlan;

        if (!enabled) {
            logger.info("Plan integration is DISABLED in config - using ReferralX internal playtime tracking");
            // A disabled integration counts as success; only a database failure further down makes
            // this method return false.
            return true;
        }

        // Step 1: Check if Plan is available
        Plugin planPlugin = Bukkit.getPluginManager().getPlugin("Plan");
        // getPlugin returns null when no plugin of that name is loaded, so a missing Plan falls
        // back quietly instead of throwing.
        if (planPlugin == null) {
            logger.info("Plan plugin not found - using internal playtime tracking");
            this.enabled = false;
            return true;
        }

        if (!planPlugin.isEnabled()) {
            logger.info("Plan plugin found but not enabled - using internal playtime tracking");
            this.enabled = false;
            return true;
        }

        // Step 2: Check if PlaceholderAPI is available
        Plugin papiPlugin = Bukkit.getPluginManager().getPlugin("PlaceholderAPI");
        // PlaceholderAPI is required because baselines are read only through its placeholders;
        // without it the integration has nothing to capture with.
        if (papiPlugin == null || !papiPlugin.isEnabled()) {
            logger.warn("PlaceholderAPI not found or not enabled - cannot use Plan integration");
            this.enabled = false;
            return true;
        }

        // These flags are raised before the database step, so they stay true even if that step
        // fails below.
        this.planAvailable = true;
        this.placeholderAPIAvailable = true;

        logger.info("Plan plugin detected! Version: " + planPlugin.getDescription().getVersion());
        logger.info("PlaceholderAPI detected! Will use Plan placeholders for baseline playtime");

        // Step 3: Initialize baseline storage database
        if (!initializeCacheDatabase()) {
            // At this point planAvailable is still true, so isPlanAvailable reports true and
            // registerDataExtension can still register the dashboard tabs, while isEnabled is
            // false through enabled.
            logger.error("Failed to initialize cache database! Falling back to internal playtime tracking");
            this.enabled = false;
            return false;
        }

        logger.info("Plan integration ENABLED with PlaceholderAPI method!");
        logger.info("Using Plan placeholders for historical playtime + internal tracking for new time");

        return true;
    }

    /**
     * Register DataExtension for Plan to show ReferralX data in Plan web dashboard
     */
    public void registerDataExtension(DataSupplier supplier) {
        // Registration depends only on plugin detection, not on the baseline database.
        if (!planAvailable) return;
        try {
            // The extension reads all of its data from the supplier; this class's baseline cache
            // is not involved.
            ExtensionService.getInstance().register(new ReferralXDataExtension(supplier));

            // Register enable listener for Plan reloads
            CapabilityService.getInstance().registerEnableListener(isPlanEnabled -> {
                // The listener runs on each change of Plan's enabled state; on true it registers a
                // fresh extension with the same supplier so the tabs come back after Plan reloads.
                if (isPlanEnabled) {
                    try {
                        ExtensionService.getInstance().register(new ReferralXDataExtension(supplier));
                        logger.info("Re-registered ReferralX DataExtension after Plan reload.");
                    } catch (Exception e) {
                        logger.warn("Failed to re-register DataExtension after Plan reload: " + e.getMessage());
                    }
                }
            });

            logger.info("Plan DataExtension (Referrals + Leaderboards tabs) registered successfully!");
        } catch (NoClassDefFoundError | Exception e) {
            // NoClassDefFoundError is caught with the checked exceptions so that Plan API classes
            // failing to load only produce a warning instead of stopping the caller.
            logger.warn("Failed to register Plan DataExtension: " + e.getMessage());
        }
    }

    /**
     * Initialize SQLite database for storing Plan baselines
     */
    private boolean initializeCacheDatabase() {
        try {
            // Find ReferralX plugin directory
            Plugin referralPlugin = Bukkit.getPluginManager().getPlugin("ReferralX");
            // The data folder comes from the plugin looked up by name, so the cache file lives
            // next to that plugin's other files.
            File cacheDir = new File(referralPlugin.getDataFolder(), "plan_cache");
            // mkdirs does nothing when the folder already exists, so this runs safely on every
            // start.
            cacheDir.mkdirs();

            File cacheFile = new File(cacheDir, "plan_baselines.db");
            this.cacheDatabasePath = cacheFile.getAbsolutePath();
            // The URL form jdbc:sqlite:<path> tells DriverManager to use the SQLite driver loaded
            // on the next line.
            this.cacheDatabaseUrl = "jdbc:sqlite:" + cacheDatabasePath;

            logger.info("Initializing Plan baseline database at: " + cacheDatabasePath);

            // Initialize SQLite driver
            Class.forName("org.sqlite.JDBC");

            // Create connection
            this.cacheConnection = DriverManager.getConnection(cacheDatabaseUrl);
            // With auto-commit on, each INSERT OR REPLACE is written at once; nothing in this
            // class calls commit.
            cacheConnection.setAutoCommit(true);

            // Create tables
            createBaselineTables();

            logger.info("Plan baseline database initialized successfully");
            // Reaching here means the connection is open and the table exists, which isEnabled
            // relies on through cacheConnection being non-null.
            return true;

        } catch (Exception e) {
            // Any failure, such as a missing driver or an unwritable path, leaves cacheConnection
            // as it was and makes initialize return false.
            logger.error("Failed to initialize baseline database: " + e.getMessage(), e);
            return false;
        }
    }

    /**
     * Create baseline storage tables
     */
    private void createBaselineTables() throws SQLException {
        // Simple table to store Plan baselines
        String createBaselinesTable = """
        CREATE TABLE IF NOT EXISTS plan_baselines (
            uuid TEXT PRIMARY KEY,
            plan_baseline_hours REAL NOT NULL,
            plan_baseline_ms BIGINT NOT NULL,
            baseline_captured_at BIGINT NOT NULL,
            plan_placeholder_used TEXT,
            original_value TEXT,
            player_name TEXT,
            notes TEXT
        )
        """;

        // Every statement uses IF NOT EXISTS, so running this on each start keeps existing rows
        // and indexes.
        try (Statement stmt = cacheConnection.createStatement()) {
            stmt.execute(createBaselinesTable);
            // getCacheStats reads MAX(baseline_captured_at) from this table.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_baselines_captured ON plan_baselines(baseline_captured_at)");
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_baselines_player ON plan_baselines(player_name)");
        }

        logger.info("Plan baseline tables created successfully");
    }

    /**
     * Get or capture Plan baseline using PlaceholderAPI for a player
     */
    private long getPlanBaseline(Player player) {
        // The UUID is the table's primary key and the key of every map, so it identifies the
        // player everywhere in this class.
        UUID uuid = player.getUniqueId();

        // Try memory cache first
        Long cachedBaseline = planBaselines.get(uuid);
        // The planBaselines map has no expiry; once a baseline is found it is served from memory
        // until clearPlayerCache, clearAllCache or disconnect removes it.
        if (cachedBaseline != null) {
            return cachedBaseline;
        }

        // Try database
        try {
            // uuid is the primary key, so at most one row can come back.
            String query = "SELECT plan_baseline_ms FROM plan_baselines WHERE uuid = ?";
            try (PreparedStatement stmt = cacheConnection.prepareStatement(query)) {
                stmt.setString(1, uuid.toString());
                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    long baseline = rs.getLong("plan_baseline_ms");
                    // Copying the row into the map lets the next call skip the query.
                    planBaselines.put(uuid, baseline);
                    logger.debug("Found existing Plan baseline for " + player.getName() +
                            ": " + (baseline / (60.0 * 60 * 1000)) + " hours");
                    return baseline;
                }
            }
        } catch (SQLException e) {
            // After an SQL error the method falls through to a fresh capture, whose INSERT OR
            // REPLACE would overwrite any row that does exist.
            logger.error("Error checking existing baseline: " + e.getMessage());
        }

        // Capture new baseline using multiple placeholder formats
        return capturePlanBaseline(player);
    }

    /**
     * Capture Plan baseline using multiple PlaceholderAPI formats
     */
    private long capturePlanBaseline(Player player) {
        if (!placeholderAPIAvailable) {
            return 0L;
        }

        try {
            // These stay null unless a placeholder gives a usable result; playtimeValue is checked
            // after the loop.
            String successfulPlaceholder = null;
            String playtimeValue = null;

            // Try different placeholder formats in order of preference
            String[] placeholders = {
                    "%plan_player_server_time_total%",      // Standard Plan format
                    "%plan_player_time_total%",             // Alternative format
                    "%plan_player_playtime_total%",         // Another variation
                    "%plan_playtime_total%",                // Another variation
                    "%plan_player_server_time_active%",     // Active time (last resort)
            };

            // Order matters: the first placeholder with an acceptable result wins and later ones
            // are not queried. For example, if the first returns "12h", the other four are never
            // expanded.
            for (String placeholder : placeholders) {
                String result = PlaceholderAPI.setPlaceholders(player, placeholder);

                // Check if we got a valid result (not the placeholder itself and not empty)
                if (result != null && !result.equals(placeholder) && !result.isEmpty() &&
                        !result.equals("0") && !result.equals("-") && !result.equals("0s")) {

                    // The placeholder name is kept so storePlanBaseline can record which one
                    // produced the value.
                    successfulPlaceholder = placeholder;
                    playtimeValue = result;
                    logger.info("Successfully captured Plan playtime for " + player.getName() +
                            " using " + placeholder + ": " + result);
                    break;
                }
            }

            // All five placeholders were either left unexpanded by PlaceholderAPI or gave an
            // empty, zero or dash result.
            if (playtimeValue == null) {
                logger.warn("Could not get Plan playtime for " + player.getName() +
                        " - all placeholders returned null/empty/zero");
                return 0L;
            }

            // Parse the playtime value (handle different formats)
            long playtimeMs = parsePlanPlaytime(playtimeValue);

            // A value parsed as 0 is neither stored nor cached, so the next lookup for this player
            // tries a capture again.
            if (playtimeMs > 0) {
                // Store the baseline
                storePlanBaseline(player, playtimeMs, successfulPlaceholder, playtimeValue);
                planBaselines.put(player.getUniqueId(), playtimeMs);

                logger.info("Captured Plan baseline for " + player.getName() +
                        ": " + (playtimeMs / (60.0 * 60 * 1000)) + " hours");
                return playtimeMs;
            } else {
                logger.warn("Plan playtime parsing failed for " + player.getName() +
                        " - value: " + playtimeValue);
                return 0L;
            }

        } catch (Exception e) {
            // Any runtime failure during expansion or parsing becomes a baseline of 0, which the
            // callers treat the same as "no Plan data".
            logger.error("Error capturing Plan baseline for " + player.getName() + ": " + e.getMessage());
            return 0L;
        }
    }

    /**
     * Parse Plan playtime string (handles different formats)
     */
    private long parsePlanPlaytime(String playtimeValue) {
        try {
            // Null, empty or whitespace-only input gives 0 before any parsing.
            if (playtimeValue == null || playtimeValue.trim().isEmpty()) {
                return 0L;
            }

            // Lower-casing lets "2H30M" take the same compact path as "2h30m".
            String cleaned = playtimeValue.toLowerCase().trim();

            logger.info("Parsing Plan playtime value: '" + playtimeValue + "'");

            // Handle formatted time strings like "2h30m15s", "15d432h33m24s", "3days,2hours", etc.
            if (cleaned.matches(".*\\d+[dhms].*")) {
                // Taken when any digit is directly followed by d, h, m or s, for example
                // "2h30m15s", or "3days2hours", where the digit touches the unit word.
                return parseFormattedTime(cleaned);
            }

            // Handle word formats with spaces like "2 days, 5 hours, 30 minutes"
            if (cleaned.contains("minute") || cleaned.contains("hour") ||
                    cleaned.contains("day") || cleaned.contains("second")) {
                // Reached only when no digit touches a unit letter, for example "2 days, 5 hours",
                // where a space separates number and unit.
                return parseFormattedTimeWords(cleaned);
            }

            // Remove any non-numeric characters except dots and colons for other formats
            String numericOnly = playtimeValue.replaceAll("[^0-9.:]", "").trim();

            // Strings such as "unknown" have nothing left after stripping and give 0.
            if (numericOnly.isEmpty()) {
                logger.warn("No numeric content found in: " + playtimeValue);
                return 0L;
            }

            // Check if it's in time format (hh:mm or hh:mm:ss)
            if (numericOnly.contains(":")) {
                // For example "02:30" goes to parseTimeFormat; the colon check comes before the
                // dot check, so "1:30.5" is treated as a time.
                return parseTimeFormat(numericOnly);
            }

            // Check if it's decimal hours
            if (numericOnly.contains(".")) {
                // Decimal input is read as hours: "1.5" gives 1.5 × 3,600,000 = 5,400,000 ms. A
                // string with two dots makes parseDouble throw and the catch below returns 0.
                double hours = Double.parseDouble(numericOnly);
                long result = (long)(hours * 60 * 60 * 1000);
                logger.info("Parsed as decimal hours: " + hours + " -> " + (result / (60.0 * 60 * 1000)) + " hours");
                return result;
            }

            // Plain number - assume it's in some standard unit
            long value = Long.parseLong(numericOnly);

            // If it's a very large number, probably milliseconds
            if (value > 1_000_000_000L) {
                // Above one billion the number is taken as milliseconds: 3,600,000,000 is returned
                // unchanged, which is 1000 hours.
                logger.info("Parsed as milliseconds: " + value + " -> " + (value / (60.0 * 60 * 1000)) + " hours");
                return value;
            }

            // If it's a large number, probably seconds
            if (value > 100_000L) {
                // From 100,001 up to one billion the number is taken as seconds: 360,000 becomes
                // 360,000,000 ms, which is 100 hours.
                long result = value * 1000L;
                logger.info("Parsed as seconds: " + value + " -> " + (result / (60.0 * 60 * 1000)) + " hours");
                return result;
            }

            // If it's a medium number, probably minutes
            if (value > 1_000L) {
                // From 1,001 up to 100,000 the number is taken as minutes: 1,500 becomes
                // 90,000,000 ms, which is 25 hours.
                long result = value * 60L * 1000L;
                logger.info("Parsed as minutes: " + value + " -> " + (result / (60.0 * 60 * 1000)) + " hours");
                return result;
            }

            // Small number, probably hours
            long result = value * 60L * 60L * 1000L;
            // At 1,000 or below the number is taken as hours: 12 becomes 43,200,000 ms.
            logger.info("Parsed as hours: " + value + " -> " + (result / (60.0 * 60 * 1000)) + " hours");
            return result;

        } catch (Exception e) {
            // Catches number-format errors from the parses above, including digit runs too long
            // for a long, and returns 0.
            logger.warn("Failed to parse Plan playtime value: '" + playtimeValue + "' - " + e.getMessage());
            return 0L;
        }
    }

    /**
     * Parse formatted time strings like "15d432h33m24s", "2h30m15s", etc.
     */
    private long parseFormattedTime(String timeString) {
        // Each unit found adds to this total; a unit that does not appear adds nothing.
        long totalMs = 0L;

        try {
            logger.info("Parsing compact formatted time: '" + timeString + "'");

            // Extract each time unit if present
            if (timeString.matches(".*\\d+d.*")) {
                // The reluctant prefix makes the group capture the first full digit run before a
                // 'd', and because the pattern spans the whole string the result is just those
                // digits. For "15d432h33m24s" this gives 15 days = 1,296,000,000 ms. Only the
                // first occurrence of each unit is counted.
                String dayPart = timeString.replaceAll(".*?(\\d+)d.*", "$1");
                totalMs += Long.parseLong(dayPart) * 24L * 60L * 60L * 1000L;
                logger.debug("Found days: " + dayPart);
            }

            // Digits before an 'h' are hours, also when a unit word follows, as in "3days2hours".
            if (timeString.matches(".*\\d+h.*")) {
                // For "15d432h33m24s" the first digits directly before an 'h' are 432, adding
                // 1,555,200,000 ms; in "2h30m15s" they are 2.
                String hourPart = timeString.replaceAll(".*?(\\d+)h.*", "$1");
                totalMs += Long.parseLong(hourPart) * 60L * 60L * 1000L;
                logger.debug("Found hours: " + hourPart);
            }

            // The lookahead keeps the 'm' of "ms" from counting as minutes, so "500ms" adds no
            // minutes; in "2h30m15s", 30 minutes add 1,800,000 ms.
            if (timeString.matches(".*\\d+m(?!s).*")) { // 'm' not followed by 's'
                String minutePart = timeString.replaceAll(".*?(\\d+)m(?!s).*", "$1");
                totalMs += Long.parseLong(minutePart) * 60L * 1000L;
                logger.debug("Found minutes: " + minutePart);
            }

            // Seconds count only when the 's' ends the string or is followed by whitespace, so
            // "15s" at the end of "2h30m15s" adds 15,000 ms. That makes the total 9,015,000 ms, or
            // about 2.5 hours.
            if (timeString.matches(".*\\d+s(?:\\s|$).*")) { // 's' at end of string or space
                String secondPart = timeString.replaceAll(".*?(\\d+)s(?:\\s|$).*", "$1");
                totalMs += Long.parseLong(secondPart) * 1000L;
                logger.debug("Found seconds: " + secondPart);
            }

            // The minutes figure uses integer division: 9,015,000 / 60,000 = 150.
            logger.info("Parsed compact '" + timeString + "' as " + (totalMs / (60.0 * 60 * 1000)) +
                    " hours (" + (totalMs / (60 * 1000)) + " minutes)");
            return totalMs;

        } catch (Exception e) {
            // Long.parseLong throws on a digit run too long for a long; that case returns 0 and
            // drops any units already added.
            logger.warn("Failed to parse compact formatted time: " + timeString + " - " + e.getMessage());
            return 0L;
        }
    }

    /**
     * Parse word-based time formats like "3 days, 2 hours, 15 minutes"
     */
    private long parseFormattedTimeWords(String timeString) {
        // Word units are summed the same way; "2 days, 5 hours, 30 minutes" gives 172,800,000 +
        // 18,000,000 + 1,800,000 = 192,600,000 ms, which is 53.5 hours.
        long totalMs = 0L;

        try {
            // Extract each time unit if present
            if (timeString.contains("day")) {
                // The group takes the first digit run followed, after optional spaces, by "day" or
                // "days".
                String dayPart = timeString.replaceAll(".*?(\\d+)\\s*days?.*", "$1");
                // When no digits come before the word, the pattern does not match and replaceAll
                // returns the string unchanged; this check then skips the unit instead of handing
                // the whole string to parseLong.
                if (!dayPart.equals(timeString)) {
                    totalMs += Long.parseLong(dayPart) * 24L * 60L * 60L * 1000L;
                }
            }

            if (timeString.contains("hour")) {
                String hourPart = timeString.replaceAll(".*?(\\d+)\\s*hours?.*", "$1");
                if (!hourPart.equals(timeString)) {
                    totalMs += Long.parseLong(hourPart) * 60L * 60L * 1000L;
                }
            }

            if (timeString.contains("minute")) {
                String minutePart = timeString.replaceAll(".*?(\\d+)\\s*minutes?.*", "$1");
                if (!minutePart.equals(timeString)) {
                    totalMs += Long.parseLong(minutePart) * 60L * 1000L;
                }
            }

            if (timeString.contains("second")) {
                String secondPart = timeString.replaceAll(".*?(\\d+)\\s*seconds?.*", "$1");
                if (!secondPart.equals(timeString)) {
                    totalMs += Long.parseLong(secondPart) * 1000L;
                }
            }

            // Units that appear without a number in front add nothing, so a text such as "a few
            // days" gives 0.
            logger.info("Parsed word-formatted time '" + timeString + "' as " + (totalMs / (60.0 * 60 * 1000)) + " hours");
            return totalMs;

        } catch (Exception e) {
            logger.warn("Failed to parse word-formatted time: " + timeString + " - " + e.getMessage());
            return 0L;
        }
    }

    /**
     * Parse time format strings like "02:30" or "02:30:15"
     */
    private long parseTimeFormat(String timeFormat) {
        try {
            // String.split drops trailing empty parts, so "5:" yields one part and returns 0 at
            // the length check.
            String[] parts = timeFormat.split(":");

            if (parts.length < 2) {
                return 0L;
            }

            // The first part is hours, the second minutes and the optional third seconds; any
            // fourth part is ignored.
            long hours = Long.parseLong(parts[0]);
            long minutes = Long.parseLong(parts[1]);
            long seconds = parts.length > 2 ? Long.parseLong(parts[2]) : 0L;

            // "02:30:15" gives (7,200 + 1,800 + 15) × 1,000 = 9,015,000 ms; minute or second
            // values of 60 or more are simply added as they are.
            long result = (hours * 60L * 60L + minutes * 60L + seconds) * 1000L;
            logger.info("Parsed time format '" + timeFormat + "' as " + (result / (60.0 * 60 * 1000)) + " hours");
            return result;

        } catch (Exception e) {
            logger.warn("Failed to parse time format: " + timeFormat + " - " + e.getMessage());
            return 0L;
        }
    }

    /**
     * Store Plan baseline in database
     */
    private void storePlanBaseline(Player player, long playtimeMs, String placeholder, String originalValue) {
        try {
            // INSERT OR REPLACE keys on the uuid primary key, so a second capture for the same
            // player replaces the earlier row instead of failing.
            String insertQuery = """
            INSERT OR REPLACE INTO plan_baselines
            (uuid, plan_baseline_hours, plan_baseline_ms, baseline_captured_at, plan_placeholder_used, original_value, player_name, notes)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?)
            """;

            try (PreparedStatement stmt = cacheConnection.prepareStatement(insertQuery)) {
                stmt.setString(1, player.getUniqueId().toString());
                // Hours are stored for reading by people; the lookups in this class read only
                // plan_baseline_ms.
                stmt.setDouble(2, playtimeMs / (60.0 * 60 * 1000)); // hours
                stmt.setLong(3, playtimeMs); // milliseconds
                // The capture time is what getCacheStats measures "last capture" against.
                stmt.setLong(4, System.currentTimeMillis());
                stmt.setString(5, placeholder);
                stmt.setString(6, originalValue);
                stmt.setString(7, player.getName());
                stmt.setString(8, "Baseline captured from Plan on first join to ReferralX");

                stmt.executeUpdate();
            }

        } catch (SQLException e) {
            // The error is only logged; capturePlanBaseline still caches and returns the value.
            logger.error("Error storing Plan baseline for " + player.getName() + ": " + e.getMessage());
        }
    }

    /**
     * Get player's Plan baseline (historical playtime before ReferralX)
     */
    public CompletableFuture<Long> getPlayerPlaytime(UUID playerUUID) {
        // When the integration is off, callers get a finished future with 0 and no cache or
        // database is touched.
        if (!isEnabled()) {
            return CompletableFuture.completedFuture(0L);
        }

        // Try memory cache first
        Long memoryPlaytime = getMemoryCachedPlaytime(playerUUID);
        // A hit under two minutes old is returned as an already completed future, with no async
        // work.
        if (memoryPlaytime != null) {
            return CompletableFuture.completedFuture(memoryPlaytime);
        }

        // supplyAsync without an executor runs the lookup on the common ForkJoinPool, not on the
        // calling thread.
        return CompletableFuture.supplyAsync(() -> {
            Player player = Bukkit.getPlayer(playerUUID);
            // Offline players are never captured, because placeholders need a Player; only the map
            // and the stored row are used.
            if (player == null) {
                // Player offline, try to get from database
                Long baseline = planBaselines.get(playerUUID);
                if (baseline == null) {
                    baseline = getPlanBaselineSync(playerUUID);
                }
                return baseline != null ? baseline : 0L;
            }

            // Player online, get baseline
            long planBaseline = getPlanBaseline(player);
            // Only this online path fills the timed cache; a 0 result is cached too, so repeat
            // calls within two minutes skip the lookup.
            memoryCache.put(playerUUID, planBaseline);
            cacheTimestamps.put(playerUUID, System.currentTimeMillis());

            return planBaseline;
        });
    }

    /**
     * Get player's playtime from memory cache
     */
    private Long getMemoryCachedPlaytime(UUID playerUUID) {
        Long cachedTime = memoryCache.get(playerUUID);
        Long cacheTimestamp = cacheTimestamps.get(playerUUID);

        if (cachedTime != null && cacheTimestamp != null) {
            long cacheAge = System.currentTimeMillis() - cacheTimestamp;
            // The window is half-open: an entry written at time t is a hit at t + 119,999 ms and
            // is evicted at t + 120,000 ms.
            if (cacheAge < MEMORY_CACHE_DURATION) {
                return cachedTime;
            } else {
                // Both maps are cleared together so that a stale value never pairs with a fresh
                // timestamp.
                memoryCache.remove(playerUUID);
                cacheTimestamps.remove(playerUUID);
            }
        }

        return null;
    }

    /**
     * Preload a player's Plan baseline (call on join)
     */
    public void preloadPlayerPlaytime(Player player) {
        // Does nothing while isEnabled is false, the same gate getPlayerPlaytime uses.
        if (!isEnabled()) return;

        // The returned value is only logged; what this call leaves behind is the planBaselines
        // entry and, on a new capture, the stored row.
        CompletableFuture.runAsync(() -> {
            long baseline = getPlanBaseline(player);
            if (baseline > 0) {
                logger.debug("Plan baseline ready for " + player.getName() + ": " +
                        (baseline / (60.0 * 60 * 1000)) + " hours");
            }
        });
    }

    /**
     * Get Plan baseline synchronously
     */
    public long getPlanBaselineSync(UUID playerUUID) {
        // Check memory cache
        Long baseline = planBaselines.get(playerUUID);
        // Reads the same map as getPlanBaseline but never captures, so it never calls
        // PlaceholderAPI.
        if (baseline != null) {
            return baseline;
        }

        // Check database
        try {
            // Same single-row query as getPlanBaseline; a missing row or an SQL error gives 0.
            String query = "SELECT plan_baseline_ms FROM plan_baselines WHERE uuid = ?";
            try (PreparedStatement stmt = cacheConnection.prepareStatement(query)) {
                stmt.setString(1, playerUUID.toString());
                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    long result = rs.getLong("plan_baseline_ms");
                    // A row found here is cached, so getPlayerPlaytime's offline path and
                    // hasPlayerData skip the query next time.
                    planBaselines.put(playerUUID, result);
                    return result;
                }
            }
        } catch (SQLException e) {
            logger.error("Error loading Plan baseline: " + e.getMessage());
        }

        return 0L;
    }

    /**
     * Get player's Plan baseline in hours
     */
    public CompletableFuture<Long> getPlayerPlaytimeHours(UUID playerUUID) {
        // Integer division truncates toward zero: 5,399,999 ms becomes 1 hour, not 1.5.
        return getPlayerPlaytime(playerUUID)
                .thenApply(ms -> ms / (1000 * 60 * 60));
    }

    /**
     * Get player's Plan baseline synchronously
     */
    public long getPlayerPlaytimeSync(UUID playerUUID) {
        Long cached = getMemoryCachedPlaytime(playerUUID);
        // Checks the timed cache, then the baseline map and stored row; like getPlanBaselineSync
        // it never captures.
        return cached != null ? cached : getPlanBaselineSync(playerUUID);
    }

    /**
     * Clear cache for specific player
     */
    public void clearPlayerCache(UUID playerUUID) {
        // Only memory is cleared; the stored row stays and is loaded again by the next lookup.
        memoryCache.remove(playerUUID);
        cacheTimestamps.remove(playerUUID);
        planBaselines.remove(playerUUID);
    }

    /**
     * Clear all cached data
     */
    public void clearAllCache() {
        // The table is left untouched, so baselines survive this call and a restart.
        memoryCache.clear();
        cacheTimestamps.clear();
        planBaselines.clear();

        logger.info("Cleared Plan baseline cache");
    }

    /**
     * Check if integration is enabled and functional
     */
    public boolean isEnabled() {
        // cacheConnection is non-null only after initializeCacheDatabase has succeeded.
        return enabled && planAvailable && placeholderAPIAvailable && cacheConnection != null;
    }

    /**
     * Check if Plan is available
     */
    public boolean isPlanAvailable() {
        // Reports plugin detection only; it can be true while isEnabled is false after a database
        // failure.
        return planAvailable;
    }

    /**
     * Get detailed status information
     */
    public String getStatusInfo() {
        // Checks run in the same order as the steps of initialize, and the first failing condition
        // decides the message.
        if (!enabled) {
            return "Plan integration disabled in config";
        }
        if (!planAvailable) {
            return "Plan plugin not found or disabled";
        }
        if (!placeholderAPIAvailable) {
            return "PlaceholderAPI not found or disabled";
        }
        if (cacheConnection == null) {
            return "Plan baseline database failed to initialize";
        }

        try {
            // Reached only with all flags set and a connection object, so a closed connection is
            // the remaining state to report.
            if (cacheConnection.isClosed()) {
                return "Plan baseline database connection closed";
            }
        } catch (SQLException e) {
            return "Plan baseline database error: " + e.getMessage();
        }

        // The count is the size of the in-memory planBaselines map, not the number of stored rows.
        return "Plan integration active (PlaceholderAPI method) - " +
                planBaselines.size() + " baselines cached";
    }

    /**
     * Shutdown and cleanup resources
     */
    public void disconnect() {
        try {
            // isClosed is checked first so that calling disconnect twice does not close the
            // connection again.
            if (cacheConnection != null && !cacheConnection.isClosed()) {
                cacheConnection.close();
                logger.info("Disconnected from Plan baseline database");
            }
        } catch (SQLException e) {
            logger.error("Error disconnecting from baseline database: " + e.getMessage());
        }

        // Runs even when closing fails, so memory is always emptied.
        clearAllCache();
    }

    /**
     * Get cache statistics
     */
    public String getCacheStats() {
        try {
            // Without a usable connection only the in-memory count can be reported.
            if (cacheConnection == null || cacheConnection.isClosed()) {
                return "Plan baselines (disconnected): " + planBaselines.size() + " memory entries";
            }

            // A single aggregate query gives both the stored row count and the newest capture
            // time.
            String query = "SELECT COUNT(*) as total, MAX(baseline_captured_at) as last_capture FROM plan_baselines";
            try (PreparedStatement stmt = cacheConnection.prepareStatement(query)) {
                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    int total = rs.getInt("total");
                    long lastCapture = rs.getLong("last_capture");
                    // Elapsed time is in milliseconds and is shown in whole seconds by dividing by
                    // 1000.
                    long timeSinceCapture = System.currentTimeMillis() - lastCapture;

                    return "Plan baselines: " + total + " stored, " +
                            planBaselines.size() + " memory cached, " +
                            "last capture: " + (timeSinceCapture / 1000) + "s ago";
                }
            }
        } catch (SQLException e) {
            // Ignore
        }

        // Also the result when the query throws, since that exception is ignored.
        return "Plan baselines: " + planBaselines.size() + " memory cached";
    }

    /**
     * Refresh player's Plan baseline (force re-capture)
     */
    public CompletableFuture<Long> refreshPlayerPlaytime(UUID playerUUID) {
        // Memory entries are dropped first, so the following getPlanBaseline cannot answer from
        // planBaselines.
        clearPlayerCache(playerUUID);

        Player player = Bukkit.getPlayer(playerUUID);
        if (player != null) {
            return CompletableFuture.supplyAsync(() -> getPlanBaseline(player));
        }

        // Offline players cannot be captured, so the future completes with 0 at once.
        return CompletableFuture.completedFuture(0L);
    }

    /**
     * Check if player has any Plan data
     */
    public CompletableFuture<Boolean> hasPlayerData(UUID playerUUID) {
        if (!isEnabled()) {
            return CompletableFuture.completedFuture(false);
        }

        return CompletableFuture.supplyAsync(() -> {
            // Counts as data when a stored or cached baseline above 0 exists; it never triggers a
            // capture.
            return getPlanBaselineSync(playerUUID) > 0L;
        });
    }

    /**
     * Player's first join date; not tracked, always completes with 0
     */
    public CompletableFuture<Long> getPlayerFirstJoin(UUID playerUUID) {
        return CompletableFuture.completedFuture(0L);
    }

    /**
     * Interface for providing ReferralX data to Plan
     */
    public interface DataSupplier {
        /**
         * Keys are UUID strings that the tables pass to UUID.fromString; values are referral
         * counts, and the first ten entries also drive the activity table.
         */
        List<Map.Entry<String, Integer>> getTopReceivedReferrals(int limit);
        /**
         * Values are playtime in milliseconds; topPlaytimeLeaderboard converts them to whole
         * hours.
         */
        List<Map.Entry<String, Long>> getTopPlaytimes(int limit);
        /**
         * Called with a referrer UUID string and a limit of 5; an empty list gives that referrer a
         * single placeholder row.
         */
        List<ReferredPlayerInfo> getReferredPlayersWithActivity(String referrerUUID, int limit);
    }

    /**
     * Data class for referred player information
     */
    public static class ReferredPlayerInfo {
        public final String name;
        /**
         * Already in hours; shown as given in the "Playtime (h)" column.
         */
        public final long playtimeHours;
        public final String activityStatus;
        /**
         * Shown as given in the "Activity Index" column next to the status text.
         */
        public final int activityIndex;

        public ReferredPlayerInfo(String name, long playtimeHours, String activityStatus, int activityIndex) {
            this.name = name;
            this.playtimeHours = playtimeHours;
            this.activityStatus = activityStatus;
            this.activityIndex = activityIndex;
        }
    }

    /**
     * Plan DataExtension for ReferralX stats
     */
    @PluginInfo(
            name = "ReferralX",
            iconName = "user-plus",
            iconFamily = Family.SOLID,
            color = Color.GREEN
    )
    @TabInfo(
            tab = "ReferralX",
            iconName = "user-plus",
            iconFamily = Family.SOLID,
            elementOrder = ElementOrder.TABLE
    )
    @InvalidateMethod.Multiple({
            // None of these names match a method of this class, whose providers are the three
            // table methods below.
            @InvalidateMethod("referralCount"),
            @InvalidateMethod("referralCode"),
            @InvalidateMethod("referredBy"),
            @InvalidateMethod("hasBeenReferred"),
            @InvalidateMethod("totalReferrals"),
            @InvalidateMethod("totalReferredPlayers"),
            @InvalidateMethod("topReferrersLeaderboard")
    })
    public static class ReferralXDataExtension implements DataExtension {

        // All table content comes from this supplier; the extension holds no other state.
        private final DataSupplier supplier;

        public ReferralXDataExtension(DataSupplier supplier) {
            this.supplier = supplier;
        }

        @Override
        public CallEvents[] callExtensionMethodsOn() {
            // Plan calls the providers only on its periodic server update, never on player events,
            // which fits three server-wide tables.
            return new CallEvents[] { CallEvents.SERVER_PERIODICAL };
        }

        // Leaderboard: Top Referral Code Owners
        @Tab("ReferralX")
        @TableProvider(tableColor = Color.GREEN)
        public Table topReceivedReferralsLeaderboard() {
            // Row values must follow the column order: rank, player name, count.
            Table.Factory table = Table.builder()
                    .columnOne("Rank", Icon.called("trophy").of(Family.SOLID).of(Color.YELLOW).build())
                    .columnTwo("Player", Icon.called("user").of(Family.SOLID).of(Color.GREEN).build())
                    .columnThree("Referrals Given", Icon.called("user-plus").of(Family.SOLID).of(Color.GREEN).build());

            // Ranks follow the supplier's list order starting at 1; this method does not sort.
            int rank = 1;
            for (Map.Entry<String, Integer> entry : supplier.getTopReceivedReferrals(10)) {
                String name;
                try {
                    // A key that is not a UUID throws IllegalArgumentException and, like an
                    // unknown name, is shown as "Unknown".
                    name = Bukkit.getOfflinePlayer(UUID.fromString(entry.getKey())).getName();
                    if (name == null) name = "Unknown";
                } catch (IllegalArgumentException e) {
                    name = "Unknown";
                }
                table.addRow(rank++, name, entry.getValue());
            }
            return table.build();
        }

        // Table: Referred Players Activity Status
        @Tab("ReferralX")
        @TableProvider(tableColor = Color.TEAL)
        public Table referredPlayersActivityTable() {
            // Rows are added as referrer, referred player, hours, index, status to match these
            // five columns.
            Table.Factory table = Table.builder()
                    .columnOne("Referrer", Icon.called("user-shield").of(Family.SOLID).of(Color.TEAL).build())
                    .columnTwo("Referred Player", Icon.called("user").of(Family.SOLID).of(Color.GREEN).build())
                    .columnThree("Playtime (h)", Icon.called("clock").of(Family.SOLID).of(Color.CYAN).build())
                    .columnFour("Activity Index", Icon.called("chart-line").of(Family.SOLID).of(Color.ORANGE).build())
                    .columnFive("Status", Icon.called("circle-check").of(Family.SOLID).of(Color.GREEN).build());

            // Uses the same top-ten referrer list as the leaderboard, so the table shows at most
            // ten referrers with up to five referred players each.
            for (Map.Entry<String, Integer> referrerEntry : supplier.getTopReceivedReferrals(10)) {
                String referrerUUID = referrerEntry.getKey();
                String referrerName;
                try {
                    referrerName = Bukkit.getOfflinePlayer(UUID.fromString(referrerUUID)).getName();
                    if (referrerName == null) referrerName = "Unknown";
                } catch (IllegalArgumentException e) {
                    referrerName = "Unknown";
                }

                // The limit of 5 caps the rows per referrer; with ten referrers the table holds at
                // most 50 rows.
                List<ReferredPlayerInfo> referred = supplier.getReferredPlayersWithActivity(referrerUUID, 5);

                if (referred.isEmpty()) {
                    // The "-" name, zero values and "No referred players" status keep referrers
                    // with no referred players visible.
                    table.addRow(referrerName, "-", 0L, 0, "No referred players");
                } else {
                    for (ReferredPlayerInfo info : referred) {
                        table.addRow(referrerName, info.name, info.playtimeHours, info.activityIndex, info.activityStatus);
                    }
                }
            }
            return table.build();
        }

        // Table: Top Playtime Leaderboard
        @Tab("ReferralX")
        @TableProvider(tableColor = Color.BLUE)
        public Table topPlaytimeLeaderboard() {
            Table.Factory table = Table.builder()
                    .columnOne("Rank", Icon.called("trophy").of(Family.SOLID).of(Color.YELLOW).build())
                    .columnTwo("Player", Icon.called("user").of(Family.SOLID).of(Color.BLUE).build())
                    .columnThree("Playtime (h)", Icon.called("clock").of(Family.SOLID).of(Color.CYAN).build());

            int rank = 1;
            // Ranks follow the supplier's order starting at 1, as in the referral leaderboard.
            for (Map.Entry<String, Long> entry : supplier.getTopPlaytimes(10)) {
                String name;
                try {
                    name = Bukkit.getOfflinePlayer(UUID.fromString(entry.getKey())).getName();
                    if (name == null) name = "Unknown";
                } catch (IllegalArgumentException e) {
                    name = "Unknown";
                }
                // Milliseconds become whole hours by truncation: 9,000,000 ms shows as 2.
                long hours = entry.getValue() / (1000 * 60 * 60);
                table.addRow(rank++, name, hours);
            }
            return table.build();
        }
    }
}
