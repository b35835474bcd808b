// Stand-in for the Bukkit API: a configuration kept as YAML, read and written through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists()) {
                config.load(file);
            }
        } catch (IOException | RuntimeException e) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + e.getMessage());
        }
        return config;
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        String text = new Yaml(options).dump(getValues());
        return "{}\n".equals(text) ? "" : text;
    }

    @Override
    public void loadFromString(String contents) {
        Object root = new Yaml().load(contents);
        // A document whose top level is not a map loads as empty; Bukkit throws
        // InvalidConfigurationException instead.
        setValues(root instanceof Map<?, ?> map ? map : Map.of());
    }
}
