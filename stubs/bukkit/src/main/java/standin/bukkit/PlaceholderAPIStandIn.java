// Stand-in for the PlaceholderAPI plugin: a plugin named PlaceholderAPI whose console line
// "papi parse <player> <text>" prints the text with its placeholders replaced.
package standin.bukkit;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderAPIStandIn extends JavaPlugin {

    public static final PluginDescriptionFile DESCRIPTION = new PluginDescriptionFile("PlaceholderAPI", "2.11-standin", PlaceholderAPIStandIn.class.getName());

    @Override
    public void onEnable() {
        PlaceholderAPI.getExpansions().clear();
        getServer().addConsoleHandler("papi", line -> {
            String[] words = line.split(" ", 3);
            Player player = words.length == 3 && words[0].equals("parse") ? getServer().getPlayer(words[1]) : null;
            getServer().print("[papi] " + (player == null ? "usage: papi parse <online player> <text>" : PlaceholderAPI.setPlaceholders(player, words[2])));
        });
    }

    @Override
    public void onDisable() {
        PlaceholderAPI.getExpansions().clear();
    }
}
