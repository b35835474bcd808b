// Stand-in for the Velocity API: a command run with its source and its arguments.
package com.velocitypowered.api.command;

public interface SimpleCommand {
    void execute(Invocation invocation);

    interface Invocation {
        CommandSource source();

        String[] arguments();
    }
}
