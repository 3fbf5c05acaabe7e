// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.Entity;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends InventoryEvent {

    private final int slot;
    private final ClickType click;

    public InventoryClickEvent(InventoryView view, int slot, ClickType click) {
        super(view);
        this.slot = slot;
        this.click = click;
    }

    public Entity getWhoClicked() { return getView().getPlayer(); }
    public ClickType getClick() { return click; }
    public ItemStack getCurrentItem() { return getView().getTopInventory().getItem(slot); }
}
