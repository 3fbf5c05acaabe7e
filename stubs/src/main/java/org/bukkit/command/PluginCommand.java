// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

/** A command named in plugin.yml, run by the executor that the plugin sets. */
public class PluginCommand extends Command {

    private final JavaPlugin owner;
    private CommandExecutor executor;

    public PluginCommand(String name, JavaPlugin owner) {
        super(name);
        this.owner = owner;
    }

    public JavaPlugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
}
