// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** An item of a material; every stack but air keeps an ItemMeta. */
public class ItemStack {

    private final Material type;
    private ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
        this.meta = type.isAir() ? null : new ItemMeta();
    }

    public Material getType() { return type; }
    public boolean hasItemMeta() { return meta != null; }

    /** A copy: changes reach the item only through setItemMeta. */
    public ItemMeta getItemMeta() { return meta == null ? null : meta.clone(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) return false;
        this.meta = itemMeta.clone();
        return true;
    }
}
