/*
 * Keeps the referral system's data in MySQL over JDBC: it connects, creates four tables, and reads
 * and writes player records, referral rows, per-IP referral counters and milestones. connect()
 * must succeed before any query method runs, since until then the connection field is null. Player
 * records come from ensurePlayerExists, which also starts a lookup on a small thread pool that
 * asks the Mojang API for the player's earliest name change and writes it back as
 * mojang_first_join. isPlayerEligibleToRefer reads that time, and processReferral records a
 * referral in one transaction. reconnect swaps in a new connection and a new pool.
 */
package com.Welbetix.referralx.database;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * One JDBC connection serves every method. The two transactional methods switch its auto-commit
 * off and back on; they and the background lookup's update hold this manager's lock, so that update
 * never joins their transaction.
 */
public class DatabaseManager {

    /**
     * Null until connect() succeeds. The query methods, the two transactions and the background
     * update all use this one object.
     */
    private Connection connection;
    private final String host;
    private final int port;
    private final String database;
    private final String username;
    private final String password;
    private final Logger logger;
    /**
     * Sets how many characters generateUniqueCode produces. setCodeLength keeps it within 4 to 10,
     * which matches the VARCHAR(10) referral_code column.
     */
    private int codeLength = 6;
    /**
     * Volatile because reconnect replaces the pool while lookups started on other threads read
     * this field, so they see the new reference.
     */
    private volatile ScheduledExecutorService executor;

    public DatabaseManager(String host, int port, String database, String username, String password, Logger logger) {
        this.host = host;
        this.port = port;
        this.database = database;
        this.username = username;
        this.password = password;
        this.logger = logger;
        // The pool's two threads run the Mojang lookups, so a slow HTTP call never blocks the
        // caller of ensurePlayerExists.
        this.executor = Executors.newScheduledThreadPool(2);
    }

    /**
     * Returns true at once if an open connection already exists. Otherwise it loads the driver,
     * opens a connection and creates any missing tables. It returns false when the driver class is
     * absent or any SQLException occurs.
     */
    public boolean connect() {
        try {
            if (connection != null && !connection.isClosed()) {
                return true;
            }

            try {
                Class.forName("com.mysql.cj.jdbc.Driver");
                logger.info("MySQL driver loaded successfully");
            } catch (ClassNotFoundException e) {
                logger.error("MySQL driver not found! Please download mysql-connector-java-8.0.33.jar " +
                        "and put it in your Velocity plugins/ folder", e);
                logger.error("Download from: https://repo1.maven.org/maven2/mysql/mysql-connector-java/8.0.33/mysql-connector-java-8.0.33.jar");
                return false;
            }

            // autoReconnect lets the driver reopen a dropped link, and serverTimezone=UTC fixes
            // the session time zone. Host, port and database are joined into the URL unescaped.
            String url = "jdbc:mysql://" + host + ":" + port + "/" + database + "?autoReconnect=true&serverTimezone=UTC";

            logger.info("Connecting to database: " + url);
            logger.info("Using credentials: " + username + " / " + (password.isEmpty() ? "empty" : "***"));

            connection = DriverManager.getConnection(url, username, password);
            // Runs on every fresh connection; IF NOT EXISTS makes repeat runs leave existing
            // tables and data untouched.
            createTables();
            logger.info("Successfully connected to MySQL database!");
            return true;

        } catch (SQLException e) {
            logger.error("Failed to connect to database: " + e.getMessage(), e);
            return false;
        }
    }

    public void setCodeLength(int length) {
        // Clamps to the range 4 to 10: 3 becomes 4, 12 becomes 10, 7 stays 7. Only codes generated
        // afterwards use the new length.
        this.codeLength = Math.max(4, Math.min(10, length));
    }

    public void disconnect() {
        try {
            executor.shutdown();
            // Waits up to five seconds for queued or running lookups, so one that finishes in time
            // can still write its update before the connection closes.
            executor.awaitTermination(5, TimeUnit.SECONDS);

            if (connection != null && !connection.isClosed()) {
                connection.close();
                logger.info("Disconnected from database");
            }
        } catch (SQLException | InterruptedException e) {
            logger.error("Error disconnecting from database: " + e.getMessage());
        }
    }

    /**
     * Returns an empty set both when the player has no milestones and when the query fails, so
     * callers cannot tell the two apart.
     */
    public Set<Integer> getPlayerCompletedMilestones(UUID uuid) {
        Set<Integer> completedMilestones = new HashSet<>();
        try {
            String query = "SELECT milestone FROM referralx_milestones WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, uuid.toString());
                ResultSet rs = stmt.executeQuery();

                while (rs.next()) {
                    completedMilestones.add(rs.getInt("milestone"));
                }
            }
        } catch (SQLException e) {
            logger.error("Error getting completed milestones: " + e.getMessage());
        }
        return completedMilestones;
    }

    public boolean markMilestoneCompleted(UUID uuid, int milestone) {
        try {
            // The (uuid, milestone) primary key turns a repeat call into an update of
            // completed_time, so a milestone never appears twice for a player.
            String query = "INSERT INTO referralx_milestones (uuid, milestone, completed_time) VALUES (?, ?, ?) ON DUPLICATE KEY UPDATE completed_time = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                long now = System.currentTimeMillis();
                stmt.setString(1, uuid.toString());
                stmt.setInt(2, milestone);
                stmt.setLong(3, now);
                stmt.setLong(4, now);
                return stmt.executeUpdate() > 0;
            }
        } catch (SQLException e) {
            logger.error("Error marking milestone as completed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Creates the player, referral, milestone and IP-tracking tables in that order on the current
     * connection. Any failure propagates to connect(), which then returns false.
     */
    private void createTables() throws SQLException {
        String createPlayersTable = """
            CREATE TABLE IF NOT EXISTS referralx_players (
                uuid VARCHAR(36) PRIMARY KEY,
                referral_code VARCHAR(10) UNIQUE NOT NULL,
                referrals_made INT DEFAULT 0,
                has_been_referred BOOLEAN DEFAULT FALSE,
                referred_by VARCHAR(36) NULL,
                total_playtime BIGINT DEFAULT 0,
                first_join BIGINT DEFAULT 0,
                mojang_first_join BIGINT DEFAULT 0,
                first_join_fetched BOOLEAN DEFAULT FALSE,
                last_updated BIGINT DEFAULT 0,
                last_known_ip VARCHAR(45) NULL,
                INDEX idx_referral_code (referral_code),
                INDEX idx_referred_by (referred_by),
                INDEX idx_last_known_ip (last_known_ip)
            )
            """;

        // unique_referral rejects a second row for the same referrer and referred pair.
        // processReferral then gets an SQLException and rolls back.
        String createReferralsTable = """
            CREATE TABLE IF NOT EXISTS referralx_referrals (
                id INT AUTO_INCREMENT PRIMARY KEY,
                referrer_uuid VARCHAR(36) NOT NULL,
                referred_uuid VARCHAR(36) NOT NULL,
                referral_time BIGINT NOT NULL,
                server_name VARCHAR(50),
                referrer_ip VARCHAR(45),
                referred_ip VARCHAR(45),
                INDEX idx_referrer (referrer_uuid),
                INDEX idx_referred (referred_uuid),
                INDEX idx_referrer_ip (referrer_ip),
                INDEX idx_referred_ip (referred_ip),
                UNIQUE KEY unique_referral (referrer_uuid, referred_uuid)
            )
            """;

        String createMilestonesTable = """
            CREATE TABLE IF NOT EXISTS referralx_milestones (
                uuid VARCHAR(36) NOT NULL,
                milestone INT NOT NULL,
                completed_time BIGINT NOT NULL,
                PRIMARY KEY (uuid, milestone),
                INDEX idx_uuid (uuid)
            )
            """;

        // One row per IP address. Its referrals_made counter is raised by incrementIPReferralCount
        // and read by canIPMakeReferral.
        String createIpTrackingTable = """
            CREATE TABLE IF NOT EXISTS referralx_ip_tracking (
                ip_address VARCHAR(45) NOT NULL,
                referrals_made INT DEFAULT 0,
                last_updated BIGINT DEFAULT 0,
                PRIMARY KEY (ip_address)
            )
            """;

        try (Statement stmt = connection.createStatement()) {
            stmt.execute(createPlayersTable);
            stmt.execute(createReferralsTable);
            stmt.execute(createMilestonesTable);
            stmt.execute(createIpTrackingTable);
            logger.info("Database tables created/verified successfully!");
        }
    }

    public boolean ensurePlayerExists(UUID uuid) {
        // Passing a null IP means an existing player's last_known_ip and last_updated are left
        // unchanged.
        return ensurePlayerExists(uuid, null);
    }

    /**
     * For a new UUID, inserts a row with a fresh code, first_join set to now and the given IP,
     * then starts a lookup. For a known UUID, it stores the IP when one is given and starts a
     * lookup again unless a Mojang time is already stored. It returns false only on an
     * SQLException.
     */
    public boolean ensurePlayerExists(UUID uuid, String ipAddress) {
        try {
            String selectQuery = "SELECT uuid, first_join_fetched, mojang_first_join FROM referralx_players WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(selectQuery)) {
                stmt.setString(1, uuid.toString());
                ResultSet rs = stmt.executeQuery();

                if (!rs.next()) {
                    // The uniqueness check and the insert are separate statements. If another
                    // insert takes the same code in between, the UNIQUE column rejects this
                    // insert, and the catch returns false.
                    String code = generateUniqueCode();
                    String insertQuery = """
                        INSERT INTO referralx_players (uuid, referral_code, first_join, last_updated, last_known_ip)
                        VALUES (?, ?, ?, ?, ?)
                        """;

                    try (PreparedStatement insertStmt = connection.prepareStatement(insertQuery)) {
                        long now = System.currentTimeMillis();
                        insertStmt.setString(1, uuid.toString());
                        insertStmt.setString(2, code);
                        insertStmt.setLong(3, now);
                        insertStmt.setLong(4, now);
                        insertStmt.setString(5, ipAddress);
                        insertStmt.executeUpdate();
                        logger.info("Created new player record with code " + code + " for " + uuid);

                        // Returns before the lookup ends, so mojang_first_join stays 0 until
                        // updateMojangFirstJoin runs.
                        fetchMojangFirstJoinAsync(uuid);
                        return true;
                    }
                } else {
                    if (ipAddress != null) {
                        updatePlayerIP(uuid, ipAddress);
                    }

                    boolean firstJoinFetched = rs.getBoolean("first_join_fetched");
                    long mojangFirstJoin = rs.getLong("mojang_first_join");

                    // A lookup that yields 0 never sets first_join_fetched, so every later call
                    // for that player schedules another lookup.
                    if (!firstJoinFetched || mojangFirstJoin == 0) {
                        fetchMojangFirstJoinAsync(uuid);
                    }
                    return true;
                }
            }
        } catch (SQLException e) {
            logger.error("Error ensuring player exists: " + e.getMessage(), e);
            return false;
        }
    }

    private void updatePlayerIP(UUID uuid, String ipAddress) {
        try {
            String updateQuery = "UPDATE referralx_players SET last_known_ip = ?, last_updated = ? WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(updateQuery)) {
                stmt.setString(1, ipAddress);
                stmt.setLong(2, System.currentTimeMillis());
                stmt.setString(3, uuid.toString());
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error("Error updating player IP: " + e.getMessage());
        }
    }

    /**
     * Any exception inside the lookup is logged and turned into 0. Only a positive time leads to a
     * database update. The executor field is read at call time, so after reconnect the new pool is
     * used.
     */
    private void fetchMojangFirstJoinAsync(UUID uuid) {
        CompletableFuture.supplyAsync(() -> {
            try {
                return fetchMojangFirstJoin(uuid);
            } catch (Exception e) {
                logger.error("Error fetching Mojang first join for " + uuid + ": " + e.getMessage());
                return 0L;
            }
        }, executor).thenAccept(firstJoin -> {
            if (firstJoin > 0) {
                updateMojangFirstJoin(uuid, firstJoin);
                logger.info("Updated Mojang first join for " + uuid + ": " + new Date(firstJoin));
            }
        });
    }

    /**
     * Makes two GET requests, each with 10-second connect and read timeouts, using the UUID
     * without dashes. Any non-200 status throws. It returns the changedToAt value of the first
     * name-history entry, or 0 when that entry is missing or lacks the field.
     */
    private long fetchMojangFirstJoin(UUID uuid) throws Exception {
        String nameUrl = "https://sessionserver.mojang.com/session/minecraft/profile/" +
                uuid.toString().replace("-", "");

        HttpURLConnection nameConn = (HttpURLConnection) new URL(nameUrl).openConnection();
        nameConn.setRequestMethod("GET");
        nameConn.setConnectTimeout(10000);
        nameConn.setReadTimeout(10000);

        if (nameConn.getResponseCode() != 200) {
            throw new Exception("Failed to fetch profile: " + nameConn.getResponseCode());
        }

        StringBuilder nameResponse = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(nameConn.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                nameResponse.append(line);
            }
        }

        JsonObject profileJson = JsonParser.parseString(nameResponse.toString()).getAsJsonObject();
        // The result is not kept, but a profile without a name field throws here. The lookup then
        // ends with 0 through the caller's catch.
        profileJson.get("name").getAsString();

        String historyUrl = "https://api.mojang.com/user/profiles/" +
                uuid.toString().replace("-", "") + "/names";

        HttpURLConnection historyConn = (HttpURLConnection) new URL(historyUrl).openConnection();
        historyConn.setRequestMethod("GET");
        historyConn.setConnectTimeout(10000);
        historyConn.setReadTimeout(10000);

        if (historyConn.getResponseCode() != 200) {
            throw new Exception("Failed to fetch name history: " + historyConn.getResponseCode());
        }

        StringBuilder historyResponse = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(historyConn.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                historyResponse.append(line);
            }
        }

        // getAsJsonArray throws if the body is not a JSON array, which also ends the lookup with
        // 0.
        JsonArray historyArray = JsonParser.parseString(historyResponse.toString()).getAsJsonArray();
        JsonObject[] nameHistory = new JsonObject[historyArray.size()];
        for (int i = 0; i < historyArray.size(); i++) {
            nameHistory[i] = historyArray.get(i).getAsJsonObject();
        }

        if (nameHistory.length > 0 && nameHistory[0].has("changedToAt")) {
            return nameHistory[0].get("changedToAt").getAsLong();
        }

        return 0;
    }

    /**
     * Setting first_join_fetched to TRUE together with a nonzero time stops ensurePlayerExists and
     * isPlayerEligibleToRefer from scheduling further lookups for this player.
     */
    private synchronized void updateMojangFirstJoin(UUID uuid, long firstJoin) {
        try {
            String updateQuery = """
                UPDATE referralx_players
                SET mojang_first_join = ?, first_join_fetched = TRUE, last_updated = ?
                WHERE uuid = ?
                """;
            try (PreparedStatement stmt = connection.prepareStatement(updateQuery)) {
                stmt.setLong(1, firstJoin);
                stmt.setLong(2, System.currentTimeMillis());
                stmt.setString(3, uuid.toString());
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error("Error updating Mojang first join: " + e.getMessage());
        }
    }

    /**
     * referralTimeLimit is in hours, and zero or less turns the check off. The Mojang time is
     * preferred over the plugin's first_join. A missing row, both times zero, or an SQLException
     * all end in true.
     */
    public boolean isPlayerEligibleToRefer(UUID uuid, long referralTimeLimit) {
        if (referralTimeLimit <= 0) return true;

        try {
            String query = """
                SELECT mojang_first_join, first_join, first_join_fetched
                FROM referralx_players WHERE uuid = ?
                """;

            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, uuid.toString());
                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    long mojangFirstJoin = rs.getLong("mojang_first_join");
                    long pluginFirstJoin = rs.getLong("first_join");
                    boolean firstJoinFetched = rs.getBoolean("first_join_fetched");

                    long firstJoinTime = mojangFirstJoin > 0 ? mojangFirstJoin : pluginFirstJoin;

                    if (firstJoinTime > 0) {
                        long timeSinceFirstJoin = System.currentTimeMillis() - firstJoinTime;
                        // Converts hours to milliseconds: a limit of 24 gives 86,400,000 ms. A
                        // player first seen 30 hours ago (108,000,000 ms) is then not eligible.
                        long timeLimitMs = referralTimeLimit * 60 * 60 * 1000L;
                        boolean eligible = timeSinceFirstJoin <= timeLimitMs;

                        logger.debug("Player " + uuid + " eligibility check: " +
                                "firstJoin=" + new Date(firstJoinTime) +
                                ", timeSince=" + (timeSinceFirstJoin / (60 * 60 * 1000L)) + "h" +
                                ", limit=" + referralTimeLimit + "h" +
                                ", eligible=" + eligible);

                        return eligible;
                    } else if (!firstJoinFetched) {
                        fetchMojangFirstJoinAsync(uuid);
                        return true;
                    }
                }
            }
        } catch (SQLException e) {
            logger.error("Error checking player eligibility: " + e.getMessage());
        }

        return true;
    }

    /**
     * A limit of zero or less disables the check. An IP with no tracking row, or a failed query,
     * is allowed. With a limit of 3, stored counts 0, 1 and 2 pass and 3 fails.
     */
    public boolean canIPMakeReferral(String ipAddress, int maxReferralsPerIP) {
        if (maxReferralsPerIP <= 0) return true;

        try {
            String query = "SELECT referrals_made FROM referralx_ip_tracking WHERE ip_address = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, ipAddress);
                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    int currentReferrals = rs.getInt("referrals_made");
                    return currentReferrals < maxReferralsPerIP;
                }
                return true;
            }
        } catch (SQLException e) {
            logger.error("Error checking IP referral limit: " + e.getMessage());
            return true;
        }
    }

    /**
     * The first referral from an IP inserts a count of 1, and later ones add 1. It runs inside
     * processReferral's transaction, but its own SQLException is only logged and does not reach
     * that method's catch.
     */
    private void incrementIPReferralCount(String ipAddress) {
        try {
            String upsertQuery = """
                INSERT INTO referralx_ip_tracking (ip_address, referrals_made, last_updated)
                VALUES (?, 1, ?)
                ON DUPLICATE KEY UPDATE
                referrals_made = referrals_made + 1, last_updated = ?
                """;

            try (PreparedStatement stmt = connection.prepareStatement(upsertQuery)) {
                long now = System.currentTimeMillis();
                stmt.setString(1, ipAddress);
                stmt.setLong(2, now);
                stmt.setLong(3, now);
                stmt.executeUpdate();
            }
        } catch (SQLException e) {
            logger.error("Error incrementing IP referral count: " + e.getMessage());
        }
    }

    /**
     * Returns null when the player has no row or the query fails.
     */
    public String getPlayerCode(UUID uuid) {
        try {
            String query = "SELECT referral_code FROM referralx_players WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, uuid.toString());
                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    return rs.getString("referral_code");
                }
            }
        } catch (SQLException e) {
            logger.error("Error getting player code: " + e.getMessage());
        }
        return null;
    }

    /**
     * Upper-cases the input because generated codes and codes saved by setPlayerCode are stored in
     * upper case. A null code throws, since only SQLException is caught.
     */
    public UUID getCodeOwner(String code) {
        try {
            String query = "SELECT uuid FROM referralx_players WHERE referral_code = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, code.toUpperCase());
                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    return UUID.fromString(rs.getString("uuid"));
                }
            }
        } catch (SQLException e) {
            logger.error("Error getting code owner: " + e.getMessage());
        }
        return null;
    }

    /**
     * Holds one players row as filled by getPlayerData. Times are epoch milliseconds, with 0
     * meaning unknown, and referredBy keeps the referrer's UUID as a string.
     */
    public static class PlayerData {
        public UUID uuid;
        public String code;
        public int referralsMade;
        public boolean hasBeenReferred;
        public String referredBy;
        public long totalPlaytime;
        public long firstJoin;
        public long mojangFirstJoin;
        public boolean firstJoinFetched;
        public String lastKnownIP;
    }

    /**
     * Returns null when no row exists or the query fails, otherwise a new PlayerData with every
     * selected column copied.
     */
    public PlayerData getPlayerData(UUID uuid) {
        try {
            String query = """
                SELECT referral_code, referrals_made, has_been_referred,
                       referred_by, total_playtime, first_join, mojang_first_join,
                       first_join_fetched, last_known_ip
                FROM referralx_players WHERE uuid = ?
                """;

            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, uuid.toString());
                ResultSet rs = stmt.executeQuery();

                if (rs.next()) {
                    PlayerData data = new PlayerData();
                    data.uuid = uuid;
                    data.code = rs.getString("referral_code");
                    data.referralsMade = rs.getInt("referrals_made");
                    data.hasBeenReferred = rs.getBoolean("has_been_referred");
                    data.referredBy = rs.getString("referred_by");
                    data.totalPlaytime = rs.getLong("total_playtime");
                    data.firstJoin = rs.getLong("first_join");
                    data.mojangFirstJoin = rs.getLong("mojang_first_join");
                    data.firstJoinFetched = rs.getBoolean("first_join_fetched");
                    data.lastKnownIP = rs.getString("last_known_ip");
                    return data;
                }
            }
        } catch (SQLException e) {
            logger.error("Error getting player data: " + e.getMessage());
        }
        return null;
    }

    public boolean updatePlayerPlaytime(UUID uuid, long playtime) {
        try {
            // Replaces the stored total rather than adding to it. It returns false when no row
            // matches the UUID.
            String query = "UPDATE referralx_players SET total_playtime = ?, last_updated = ? WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setLong(1, playtime);
                stmt.setLong(2, System.currentTimeMillis());
                stmt.setString(3, uuid.toString());
                return stmt.executeUpdate() > 0;
            }
        } catch (SQLException e) {
            logger.error("Error updating playtime: " + e.getMessage());
            return false;
        }
    }

    /**
     * With auto-commit off, marks the referred player, adds one to the referrer's count, inserts
     * the referral row and raises the referrer IP's counter, then commits. Only a player already
     * marked as referred makes it return false before any write.
     */
    public synchronized boolean processReferral(UUID referredUUID, UUID referrerUUID, String serverName, String referredIP, String referrerIP) {
        try {
            connection.setAutoCommit(false);

            String checkQuery = "SELECT has_been_referred FROM referralx_players WHERE uuid = ?";
            try (PreparedStatement checkStmt = connection.prepareStatement(checkQuery)) {
                checkStmt.setString(1, referredUUID.toString());
                ResultSet rs = checkStmt.executeQuery();

                // Only a row with has_been_referred true stops the referral. A referred UUID with
                // no row passes this check.
                if (rs.next() && rs.getBoolean("has_been_referred")) {
                    // The rollback ends the open transaction before the early return. The finally
                    // block still restores auto-commit.
                    connection.rollback();
                    return false;
                }
            }

            String updateReferredQuery = """
                UPDATE referralx_players
                SET has_been_referred = TRUE, referred_by = ?, last_updated = ?
                WHERE uuid = ?
                """;
            try (PreparedStatement stmt = connection.prepareStatement(updateReferredQuery)) {
                stmt.setString(1, referrerUUID.toString());
                stmt.setLong(2, System.currentTimeMillis());
                stmt.setString(3, referredUUID.toString());
                stmt.executeUpdate();
            }

            String updateReferrerQuery = """
                UPDATE referralx_players
                SET referrals_made = referrals_made + 1, last_updated = ?
                WHERE uuid = ?
                """;
            try (PreparedStatement stmt = connection.prepareStatement(updateReferrerQuery)) {
                stmt.setLong(1, System.currentTimeMillis());
                stmt.setString(2, referrerUUID.toString());
                stmt.executeUpdate();
            }

            String insertReferralQuery = """
                INSERT INTO referralx_referrals (referrer_uuid, referred_uuid, referral_time, server_name, referrer_ip, referred_ip)
                VALUES (?, ?, ?, ?, ?, ?)
                """;
            try (PreparedStatement stmt = connection.prepareStatement(insertReferralQuery)) {
                stmt.setString(1, referrerUUID.toString());
                stmt.setString(2, referredUUID.toString());
                stmt.setLong(3, System.currentTimeMillis());
                stmt.setString(4, serverName);
                stmt.setString(5, referrerIP);
                stmt.setString(6, referredIP);
                stmt.executeUpdate();
            }

            // A null referrer IP leaves the per-IP counters unchanged.
            if (referrerIP != null) {
                incrementIPReferralCount(referrerIP);
            }

            connection.commit();
            logger.info("Processed referral: " + referredUUID + " referred by " + referrerUUID +
                    " (IPs: " + referredIP + " <- " + referrerIP + ")");
            return true;

        } catch (SQLException e) {
            // A duplicate referral pair or any other failed statement lands here. All of the
            // transaction's writes are rolled back, and the method returns false.
            try {
                connection.rollback();
            } catch (SQLException rollbackEx) {
                logger.error("Error rolling back transaction: " + rollbackEx.getMessage());
            }
            logger.error("Error processing referral: " + e.getMessage());
            return false;
        } finally {
            try {
                // Restores auto-commit on every path, so statements from the non-transactional
                // methods commit on their own again.
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                logger.error("Error resetting auto-commit: " + e.getMessage());
            }
        }
    }

    /**
     * Does no format or uniqueness check itself. A code already held by another player breaks the
     * UNIQUE column, and the caught SQLException makes the method return false.
     */
    public boolean setPlayerCode(UUID uuid, String code) {
        try {
            String query = "UPDATE referralx_players SET referral_code = ?, last_updated = ? WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(query)) {
                stmt.setString(1, code.toUpperCase());
                stmt.setLong(2, System.currentTimeMillis());
                stmt.setString(3, uuid.toString());
                return stmt.executeUpdate() > 0;
            }
        } catch (SQLException e) {
            logger.error("Error setting player code: " + e.getMessage());
            return false;
        }
    }

    /**
     * In one transaction, deletes every referral row naming the player on either side and the
     * player's milestones, then gives a new code and zeroes counts, the referred flag and
     * playtime. First-join times, the last IP and the per-IP counters are kept.
     */
    public synchronized boolean resetPlayer(UUID uuid) {
        try {
            connection.setAutoCommit(false);

            String deleteReferralsQuery = "DELETE FROM referralx_referrals WHERE referrer_uuid = ? OR referred_uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(deleteReferralsQuery)) {
                stmt.setString(1, uuid.toString());
                stmt.setString(2, uuid.toString());
                stmt.executeUpdate();
            }

            String deleteMilestonesQuery = "DELETE FROM referralx_milestones WHERE uuid = ?";
            try (PreparedStatement stmt = connection.prepareStatement(deleteMilestonesQuery)) {
                stmt.setString(1, uuid.toString());
                stmt.executeUpdate();
            }

            // getCodeOwner runs on the same connection, so its check sees the transaction's
            // uncommitted state.
            String newCode = generateUniqueCode();
            String resetQuery = """
                UPDATE referralx_players
                SET referral_code = ?, referrals_made = 0, has_been_referred = FALSE,
                    referred_by = NULL, total_playtime = 0, last_updated = ?
                WHERE uuid = ?
                """;
            try (PreparedStatement stmt = connection.prepareStatement(resetQuery)) {
                stmt.setString(1, newCode);
                stmt.setLong(2, System.currentTimeMillis());
                stmt.setString(3, uuid.toString());
                stmt.executeUpdate();
            }

            connection.commit();
            return true;
        } catch (SQLException e) {
            try {
                connection.rollback();
            } catch (SQLException rollbackEx) {
                logger.error("Error rolling back reset: " + rollbackEx.getMessage());
            }
            logger.error("Error resetting player: " + e.getMessage());
            return false;
        } finally {
            try {
                connection.setAutoCommit(true);
            } catch (SQLException e) {
                logger.error("Error resetting auto-commit: " + e.getMessage());
            }
        }
    }

    /**
     * Draws codeLength characters uniformly from the 36 letters and digits, since Math.random() *
     * 36 gives indexes 0 to 35. It repeats until getCodeOwner finds no owner. At length 6 there
     * are 36^6 = 2,176,782,336 possible codes.
     */
    private String generateUniqueCode() {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < codeLength; i++) {
                sb.append(chars.charAt((int) (Math.random() * chars.length())));
            }
            code = sb.toString();
        } while (getCodeOwner(code) != null);
        return code;
    }

    public boolean isConnected() {
        try {
            // isValid asks the driver to check the connection, with a five-second timeout. An open
            // but unresponsive connection therefore counts as disconnected.
            return connection != null && !connection.isClosed() && connection.isValid(5);
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Returns {@code true} if the given code (in any case) is not yet
     * used by any player.
     */
    public boolean isCodeAvailable(String code) {
        // getCodeOwner also returns null when its query fails, so a database error reports the
        // code as available.
        return getCodeOwner(code.toUpperCase()) == null;
    }

    /**
     * Validates a user-supplied custom referral code.
     * <p>Rules:
     * <ul>
     *   <li>Must not be blank.</li>
     *   <li>Must be between 4 and 10 characters long.</li>
     *   <li>May only contain letters (A-Z) and digits (0-9) — the same
     *       alphabet automatic codes use.</li>
     * </ul>
     *
     * @param code the candidate code (any case)
     * @return {@code null} if the code is valid, otherwise a human-readable
     *         description of why it was rejected
     */
    public String validateCustomCode(String code) {
        if (code == null || code.isBlank()) {
            return "Code cannot be empty.";
        }
        // Upper-cases before the checks, so lowercase letters pass the pattern. For example,
        // "ab12" is accepted as "AB12", while "ab-12" fails the pattern.
        String upper = code.toUpperCase();
        if (upper.length() < 4 || upper.length() > 10) {
            return "Code must be between 4 and 10 characters long.";
        }
        // matches tests the whole string, so a single character outside A-Z and 0-9 rejects the
        // code.
        if (!upper.matches("[A-Z0-9]+")) {
            return "Code may only contain letters (A-Z) and digits (0-9).";
        }
        return null;
    }

    public void reconnect() {
        // Disconnecting first closes the old connection, so connect() does not return early on the
        // open-connection check and builds a new one. It also shuts the lookup executor down, so a
        // new one takes the lookups from then on.
        disconnect();
        executor = Executors.newScheduledThreadPool(2);
        // The boolean from connect is discarded here, so a failure shows only in the log and
        // through isConnected.
        connect();
    }
}
