// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.command;

/** A command named in plugin.yml, run by the executor that the plugin sets. */
public class PluginCommand extends Command {

    private CommandExecutor executor;

    public PluginCommand(String name) { super(name); }

    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
}
