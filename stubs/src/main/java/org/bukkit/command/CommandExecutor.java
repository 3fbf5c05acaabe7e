// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.command;

public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
