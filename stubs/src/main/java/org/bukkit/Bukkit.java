// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit;

import java.util.UUID;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

import standin.StandInServer;

/** Static access to the running stand-in server. */
public final class Bukkit {

    private Bukkit() {}

    public static BukkitScheduler getScheduler() { return StandInServer.current().scheduler; }
    public static PluginManager getPluginManager() { return StandInServer.current().pluginManager; }
    public static ConsoleCommandSender getConsoleSender() { return StandInServer.current().console; }

    /** The online player of that name, in any case; null when there is none. */
    public static Player getPlayer(String name) {
        return StandInServer.current().players.get(name.toLowerCase());
    }

    public static Player getPlayer(UUID id) {
        for (Player p : StandInServer.current().players.values()) if (p.getUniqueId().equals(id)) return p;
        return null;
    }

    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        return StandInServer.current().dispatch(sender, commandLine);
    }

    /** The title is legacy text with section signs, as the client would show it. */
    public static Inventory createInventory(Object owner, int size, String title) {
        return new Inventory(size, LegacyComponentSerializer.legacySection().deserialize(title));
    }
}
