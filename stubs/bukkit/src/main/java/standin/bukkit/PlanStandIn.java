// Stand-in for the Plan plugin: a plugin named Plan with a PlaceholderAPI expansion "plan" that
// answers player_server_time_total with the text set by the console line
// "plan playtime <player> <text>", and server_time_total, the whole server's time, with the text
// set by "plan servertime <text>". "plan tables" prints every table of the registered data
// extensions; "plan reload" drops the extensions, as Plan does when it reloads, and calls the
// enable listeners with true.
package standin.bukkit;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import com.djrapitops.plan.capability.CapabilityService;
import com.djrapitops.plan.extension.DataExtension;
import com.djrapitops.plan.extension.ExtensionService;
import com.djrapitops.plan.extension.annotation.TableProvider;
import com.djrapitops.plan.extension.table.Table;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public class PlanStandIn extends JavaPlugin {

    public static final PluginDescriptionFile DESCRIPTION = new PluginDescriptionFile("Plan", "5.6-standin", PlanStandIn.class.getName());

    private final Map<String, String> playtimes = new ConcurrentHashMap<>();
    private volatile String serverTime;

    @Override
    public void onEnable() {
        ExtensionService.getInstance().getExtensions().clear();
        CapabilityService.getInstance().getEnableListeners().clear();
        new PlaceholderExpansion() {
            @Override
            public String getIdentifier() {
                return "plan";
            }

            @Override
            public String getAuthor() {
                return "stand-in";
            }

            @Override
            public String getVersion() {
                return getDescription().getVersion();
            }

            @Override
            public String onPlaceholderRequest(Player player, String params) {
                return switch (params) {
                    case "player_server_time_total" -> playtimes.get(player.getName().toLowerCase());
                    case "server_time_total" -> serverTime;
                    default -> null;
                };
            }
        }.register();
        getServer().addConsoleHandler("plan", this::console);
    }

    private void console(String line) {
        String[] words = line.split(" ", 3);
        switch (words[0]) {
            case "playtime" -> playtimes.put(words[1].toLowerCase(), words[2]);
            case "servertime" -> serverTime = line.substring("servertime ".length());
            case "tables" -> ExtensionService.getInstance().getExtensions().forEach(this::printTables);
            case "reload" -> {
                ExtensionService.getInstance().getExtensions().clear();
                CapabilityService.getInstance().getEnableListeners().forEach(listener -> listener.accept(true));
            }
            default -> getServer().print("[plan] usage: plan playtime <player> <text> | plan servertime <text> | plan tables | plan reload");
        }
    }

    private void printTables(DataExtension extension) {
        Method[] methods = extension.getClass().getMethods();
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        // Only methods marked TableProvider are called here, in name order, and one whose
        // invocation throws prints its cause while the rest still run. Plan itself also reads its
        // other provider annotations and shows the results on its web pages rather than the
        // console.
        for (Method method : methods) {
            if (method.isAnnotationPresent(TableProvider.class)) {
                try {
                    Table table = (Table) method.invoke(extension);
                    getServer().print("[plan] table " + method.getName() + ": " + String.join(" | ", table.getColumns()));
                    for (Object[] row : table.getRows()) {
                        getServer().print("[plan]   " + Arrays.stream(row).map(String::valueOf).collect(Collectors.joining(" | ")));
                    }
                } catch (ReflectiveOperationException e) {
                    getServer().print("[plan] table " + method.getName() + " failed: " + e.getCause());
                }
            }
        }
    }
}
