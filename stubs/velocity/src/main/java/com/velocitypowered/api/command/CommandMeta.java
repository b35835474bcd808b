// Stand-in for the Velocity API: the names a command is registered under.
package com.velocitypowered.api.command;

import java.util.ArrayList;
import java.util.List;

public class CommandMeta {
    private final List<String> aliases;

    private CommandMeta(List<String> aliases) {
        this.aliases = aliases;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public static class Builder {
        private final List<String> aliases = new ArrayList<>();

        Builder(String alias) {
            aliases.add(alias);
        }

        public Builder aliases(String... more) {
            aliases.addAll(List.of(more));
            return this;
        }

        /**
         * The plugin is ignored here, while Velocity records it as the command's owner.
         */
        public Builder plugin(Object plugin) {
            return this;
        }

        public CommandMeta build() {
            return new CommandMeta(aliases);
        }
    }
}
