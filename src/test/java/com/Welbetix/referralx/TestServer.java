package com.Welbetix.referralx;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

/** Runs the plugin in the stand-in Bukkit server, in a work folder of the test's, and keeps what it prints. */
final class TestServer implements AutoCloseable {
    private final Path workDir;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private Server server;

    TestServer(Path workDir) {
        this.workDir = workDir;
    }

    File dataFolder() {
        return workDir.resolve("plugins/ReferralX").toFile();
    }

    /** Sets a config.yml key over the plugin's defaults before the start. */
    TestServer config(String path, Object value) throws IOException {
        File file = new File(dataFolder(), "config.yml");
        YamlConfiguration config = new YamlConfiguration();
        if (file.exists()) {
            config.load(file);
        } else {
            try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
                config.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        config.set(path, value);
        config.save(file);
        return this;
    }

    /** Stores a player in standalone_data.yml before the start, as an earlier run would have. */
    TestServer seed(String name, String code, long playtimeMillis) throws IOException {
        File file = new File(dataFolder(), "standalone_data.yml");
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file);
        String path = "players." + uuid(name);
        data.set(path + ".code", code);
        data.set(path + ".playtime", playtimeMillis);
        data.set(path + ".firstJoin", System.currentTimeMillis());
        data.save(file);
        return this;
    }

    TestServer start() throws Exception {
        server = new Server(workDir.toFile(), output::add);
        server.loadPlugin(getClass().getClassLoader());
        server.enablePlugins();
        output.clear();
        return this;
    }

    /** Runs console lines, each to its end. */
    TestServer run(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
        return this;
    }

    /** Runs every repeating task once, at once. */
    TestServer fireTasks() {
        server.getScheduler().fireRepeatingTasks();
        return this;
    }

    /** Everything printed since the last call, colour codes removed. */
    List<String> take() {
        List<String> lines = output.stream().map(ChatColor::stripColor).collect(Collectors.toList());
        output.clear();
        return lines;
    }

    YamlConfiguration data() {
        return YamlConfiguration.loadConfiguration(new File(dataFolder(), "standalone_data.yml"));
    }

    static String uuid(String name) {
        return Server.offlinePlayerUuid(name).toString();
    }

    /** The code the plugin gave the player, read from what /referral shows. */
    String codeOf(String name) {
        run("as " + name + " referral");
        String prefix = "[" + name + "] Your referral code: ";
        return take().stream().filter(l -> l.startsWith(prefix)).findFirst().orElseThrow().substring(prefix.length());
    }

    void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public void close() {
        stop();
    }
}
