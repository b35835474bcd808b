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

import standin.bukkit.PlaceholderAPIStandIn;
import standin.bukkit.PlanStandIn;

/** Runs the plugin in the stand-in Bukkit server, in a work folder of the test's, and keeps what it prints. */
final class TestServer implements AutoCloseable {
    private final Path workDir;
    private final List<String> output = new CopyOnWriteArrayList<>();
    private Server server;
    private boolean withPlaceholderApiAndPlan;
    private long lastJoin;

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

    /** Loads the PlaceholderAPI and Plan stand-ins before the plugin from now on. */
    TestServer withPlaceholderApiAndPlan() {
        withPlaceholderApiAndPlan = true;
        return this;
    }

    TestServer start() throws Exception {
        server = new Server(workDir.toFile(), output::add);
        if (withPlaceholderApiAndPlan) {
            server.addPlugin(new PlaceholderAPIStandIn(), PlaceholderAPIStandIn.DESCRIPTION);
            server.addPlugin(new PlanStandIn(), PlanStandIn.DESCRIPTION);
        }
        server.loadPlugin(getClass().getClassLoader());
        server.enablePlugins();
        output.clear();
        return this;
    }

    /** Runs console lines, each to its end. */
    TestServer run(String... lines) {
        for (String line : lines) {
            if (line.startsWith("join ")) {
                lastJoin = System.currentTimeMillis();
            }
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

    /** The text with its placeholders replaced for the player, through "papi parse". */
    String papi(String player, String text) {
        take();
        run("papi parse " + player + " " + text);
        return take().get(0).substring("[papi] ".length());
    }

    /** Waits up to five seconds for the placeholder text to give the expected answer. */
    String awaitPapi(String player, String text, String expected) throws InterruptedException {
        String answer = papi(player, text);
        for (int i = 0; i < 50 && !answer.equals(expected); i++) {
            Thread.sleep(100);
            answer = papi(player, text);
        }
        return answer;
    }

    /** Waits up to five seconds for a printed line that contains the text. */
    List<String> awaitLine(String text) throws InterruptedException {
        List<String> lines = new java.util.ArrayList<>(take());
        for (int i = 0; i < 50 && lines.stream().noneMatch(l -> l.contains(text)); i++) {
            Thread.sleep(100);
            lines.addAll(take());
        }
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

    /** Lets the Plan baseline capture that a join starts two seconds later end first, then stops. */
    @Override
    public void close() throws InterruptedException {
        if (withPlaceholderApiAndPlan) {
            Thread.sleep(Math.max(0, lastJoin + 2500 - System.currentTimeMillis()));
        }
        stop();
    }
}
