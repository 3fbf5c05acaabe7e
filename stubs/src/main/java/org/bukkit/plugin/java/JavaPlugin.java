// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;

/** The base of a plugin's main class; the stand-in server calls init before onEnable. */
public abstract class JavaPlugin {

    private String name;
    private File dataFolder;
    private Logger logger;
    private Map<String, PluginCommand> commands;

    /** Names the plugin, gives it its folder and the commands of its plugin.yml. */
    public final void init(String name, File dataFolder, Map<String, PluginCommand> commands) {
        this.name = name;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
        this.commands = commands;
    }

    public void onEnable() {}
    public void onDisable() {}

    public final String getName() { return name; }
    public final File getDataFolder() { return dataFolder; }
    public final Logger getLogger() { return logger; }
    public final PluginCommand getCommand(String name) { return commands.get(name.toLowerCase()); }
}
