// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

import standin.StandInServer;

/** A player; what it receives and the screens it opens are printed by the stand-in server. */
public class Player extends LivingEntity implements CommandSender {

    private final PlayerInventory inventory = new PlayerInventory();
    private boolean sneaking;
    private boolean blocking;
    private boolean op;
    private InventoryView openInventory;

    /** The UUID comes from the name, as on an offline-mode server. */
    public Player(String name, Location location) {
        super(name, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), location);
    }

    public PlayerInventory getInventory() { return inventory; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public boolean isBlocking() { return blocking; }
    public void setBlocking(boolean blocking) { this.blocking = blocking; }
    public boolean isOnline() { return Bukkit.getPlayer(getUniqueId()) == this; }

    @Override
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    public boolean performCommand(String command) { return Bukkit.dispatchCommand(this, command); }

    @Override
    public void sendMessage(Component message) { StandInServer.current().tell(getName(), "chat", message); }

    @Override
    public void sendActionBar(Component message) { StandInServer.current().tell(getName(), "action bar", message); }

    /**
     * This stub only prints the cooldown, whereas Paper puts the material on cooldown for the
     * player for that many ticks.
     */
    public void setCooldown(Material material, int ticks) {
        StandInServer.current().print(getName() + " cooldown: " + material + " " + ticks + " ticks");
    }

    /**
     * In this stub the result is null when no inventory is open, unlike Paper, which then returns
     * the view of the player's own inventory.
     */
    public InventoryView getOpenInventory() { return openInventory; }

    public InventoryView openInventory(Inventory inventory) {
        openInventory = new InventoryView(this, inventory);
        StandInServer.current().printOpened(this, openInventory);
        return openInventory;
    }

    public void closeInventory() {
        if (openInventory == null) return;
        openInventory = null;
        StandInServer.current().print(getName() + " closed the inventory");
    }
}
