package com.Welbetix.referralx;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

import standin.velocity.StandInNetwork;

/**
 * Runs the proxy plugin and the server plugin in the stand-in network, against the MariaDB on this
 * machine (127.0.0.1:3306, database test), whose ReferralX tables are dropped first.
 */
final class TestNetwork implements AutoCloseable {
    static final String DATABASE_URL = "jdbc:mysql://127.0.0.1:3306/test";

    private final Path workDir;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private final YamlConfiguration proxyConfig = new YamlConfiguration();
    private final java.util.Map<String, Object> backendConfig = new java.util.LinkedHashMap<>();
    private StandInNetwork network;
    private long lastJoin;

    TestNetwork(Path workDir) throws Exception {
        this.workDir = workDir;
        try (Connection connection = DriverManager.getConnection(DATABASE_URL, "root", "");
             Statement statement = connection.createStatement()) {
            statement.execute("DROP TABLE IF EXISTS referralx_players, referralx_referrals, referralx_milestones, referralx_ip_tracking");
        }
        proxyConfig.set("database.host", "127.0.0.1");
        proxyConfig.set("database.port", 3306);
        proxyConfig.set("database.database", "test");
        proxyConfig.set("database.username", "root");
        proxyConfig.set("database.password", "");
    }

    File proxyConfigFile() {
        return workDir.resolve("plugins/referralx/config.yml").toFile();
    }

    /** Sets a key of the proxy's config.yml, which points at the MariaDB, before the start. */
    TestNetwork proxyConfig(String path, Object value) {
        proxyConfig.set(path, value);
        return this;
    }

    /** Sets a key of the backend's config.yml over the one the network writes on the first start. */
    TestNetwork backendConfig(String path, Object value) {
        backendConfig.put(path, value);
        return this;
    }

    /** Starts with the proxy's config.yml as set, or as the plugin writes it when writeConfig is false. */
    TestNetwork start(boolean writeConfig) throws Exception {
        if (writeConfig) {
            proxyConfig.save(proxyConfigFile());
        }
        network = new StandInNetwork(workDir.toFile(), "Survival", output::add);
        network.loadProxyPlugin(getClass().getClassLoader());
        File config = new File(network.loadBackendPlugin(getClass().getClassLoader()).getDataFolder(), "config.yml");
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config);
        backendConfig.forEach(yaml::set);
        yaml.save(config);
        network.start();
        output.clear();
        return this;
    }

    TestNetwork start() throws Exception {
        return start(true);
    }

    TestNetwork run(String... lines) throws Exception {
        for (String line : lines) {
            if (line.startsWith("join ")) {
                lastJoin = System.currentTimeMillis();
            }
            network.console(line);
        }
        return this;
    }

    /** Waits until the backend has asked the proxy for the data of the last joined player, a second after the join. */
    TestNetwork awaitJoinRequests() throws InterruptedException {
        Thread.sleep(Math.max(0, lastJoin + 1500 - System.currentTimeMillis()));
        network.settle();
        return this;
    }

    StandInNetwork network() {
        return network;
    }

    /** Everything printed since the last call, colour codes removed. */
    List<String> take() {
        List<String> lines = output.stream().map(ChatColor::stripColor).collect(Collectors.toList());
        output.clear();
        return lines;
    }

    /** The first column of the first row the query gives, or null. */
    static String query(String sql, Object... parameters) throws Exception {
        try (Connection connection = DriverManager.getConnection(DATABASE_URL, "root", "");
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            if (!statement.execute()) {
                return null;
            }
            ResultSet result = statement.getResultSet();
            return result.next() ? result.getString(1) : null;
        }
    }

    static String column(String column, String player) throws Exception {
        return query("SELECT " + column + " FROM referralx_players WHERE uuid = ?", TestServer.uuid(player));
    }

    void stop() {
        if (network != null) {
            network.stop();
            network = null;
        }
    }

    @Override
    public void close() {
        stop();
    }
}
