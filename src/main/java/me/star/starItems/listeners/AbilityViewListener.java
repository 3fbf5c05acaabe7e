/*
 * Cancels every click and drag in inventory views whose title, serialized with section-sign codes,
 * starts with the GUI's title prefix, so items there cannot be moved. On a plain right-click over
 * a non-air item whose meta holds a non-empty string under the GUI's set-command key, it closes
 * the view and sends two chat lines. The second line suggests that stored command when clicked.
 * Views are recognised only by title, so any inventory with a matching title prefix is handled the
 * same way.
 */
package me.star.starItems.listeners;

import me.star.starItems.gui.AbilityViewGUI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Handles clicks in the [ItemAbilities] view GUI.
 * All clicks and drags are cancelled; plain left-click does nothing — the GUI is view-only.
 * Right-click on an item with a stored set-command value closes the GUI
 * and prints a clickable Suggest Command line.
 */
public class AbilityViewListener implements Listener {

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // The prefix is compared against the section-sign form, colour codes included, so the
        // stored prefix must match that form.
        String rawTitle = LegacyComponentSerializer.legacySection().serialize(event.getView().title());
        if (!rawTitle.startsWith(AbilityViewGUI.TITLE_PREFIX)) return;

        // Always cancel to prevent item movement
        event.setCancelled(true);

        // Cancellation has already happened, so shift-right, left and other click types stop here
        // with the item still locked in place.
        if (event.getClick() != ClickType.RIGHT) return;

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType().isAir()) return;

        ItemMeta meta = clicked.getItemMeta();
        if (meta == null) return;

        // Skips the container lookup when the GUI's key is null.
        if (AbilityViewGUI.SET_CMD_KEY == null) return;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        String setCmd = pdc.get(AbilityViewGUI.SET_CMD_KEY, PersistentDataType.STRING);
        if (setCmd == null || setCmd.isEmpty()) return;

        // Close the GUI and print a clickable Suggest Command line
        player.closeInventory();
        player.sendMessage(Component.text("[ItemAbilities] ", NamedTextColor.GOLD)
                .decoration(TextDecoration.ITALIC, false)
                .append(Component.text("Pre-filled command (click to fill):", NamedTextColor.YELLOW)
                        .decoration(TextDecoration.ITALIC, false)));
        // The two-space indent affects display only; the suggestion fills the chat box with the
        // bare command without running it.
        player.sendMessage(Component.text("  " + setCmd, NamedTextColor.AQUA)
                .decoration(TextDecoration.ITALIC, false)
                .clickEvent(ClickEvent.suggestCommand(setCmd))
                .hoverEvent(HoverEvent.showText(Component.text("Click to fill in chat", NamedTextColor.GRAY))));
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        // Drags have no Player check, so a drag by any human entity in such a view is cancelled.
        String rawTitle = LegacyComponentSerializer.legacySection().serialize(event.getView().title());
        if (rawTitle.startsWith(AbilityViewGUI.TITLE_PREFIX)) {
            event.setCancelled(true);
        }
    }
}
