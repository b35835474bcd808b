// Stand-in for the Velocity API: the proxy's commands by name and alias.
package com.velocitypowered.api.command;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommandManager {
    private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

    public CommandMeta.Builder metaBuilder(String alias) {
        return new CommandMeta.Builder(alias);
    }

    public void register(CommandMeta meta, SimpleCommand command) {
        meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(), command));
    }

    /** Runs a command line as the source; false, and nothing run, when no such command is registered. */
    public boolean executeImmediately(CommandSource source, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        SimpleCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            return false;
        }
        String[] arguments = List.of(words).subList(1, words.length).toArray(new String[0]);
        command.execute(new SimpleCommand.Invocation() {
            @Override
            public CommandSource source() {
                return source;
            }

            @Override
            public String[] arguments() {
                return arguments;
            }
        });
        return true;
    }
}
