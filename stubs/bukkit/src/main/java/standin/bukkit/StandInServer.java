// The stand-in Bukkit server program: loads the plugin jars named on the command line, enables
// them, and reads console lines from standard input until "stop" or the end of input.
// Usage: java -jar bukkit-standin-1.0-server.jar <work folder> [--placeholderapi] [--plan] <plugin.jar>...
// The two flags load the stand-ins of PlaceholderAPI and Plan before the plugin jars.
package standin.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;

import org.bukkit.Server;

public final class StandInServer {

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        if (args.length < 1) {
            System.err.println("Usage: StandInServer <work folder> [--placeholderapi] [--plan] <plugin.jar>...");
            System.exit(2);
        }
        Server server = new Server(new File(args[0]), System.out::println);
        for (int i = 1; i < args.length; i++) {
            if (args[i].equals("--placeholderapi")) {
                server.addPlugin(new PlaceholderAPIStandIn(), PlaceholderAPIStandIn.DESCRIPTION);
            } else if (args[i].equals("--plan")) {
                server.addPlugin(new PlanStandIn(), PlanStandIn.DESCRIPTION);
            } else {
                URL jar = new File(args[i]).toURI().toURL();
                server.loadPlugin(new URLClassLoader(new URL[] {jar}, StandInServer.class.getClassLoader()));
            }
        }
        server.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && server.console(line)) {
            // each line has run
        }
        server.stop();
        System.exit(0);
    }
}
