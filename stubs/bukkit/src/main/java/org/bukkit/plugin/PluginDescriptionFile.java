// Stand-in for the Bukkit API: what a plugin's plugin.yml says of it.
package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final List<String> commands = new ArrayList<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    /** Reads the keys of a parsed plugin.yml. */
    public PluginDescriptionFile(Map<?, ?> yaml) {
        // A missing key becomes the text "null"; Bukkit rejects a plugin.yml lacking name, version
        // or main.
        this(String.valueOf(yaml.get("name")), String.valueOf(yaml.get("version")), String.valueOf(yaml.get("main")));
        if (yaml.get("commands") instanceof Map<?, ?> declared) {
            declared.keySet().forEach(key -> commands.add(String.valueOf(key)));
        }
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    public List<String> getCommands() {
        return commands;
    }
}
