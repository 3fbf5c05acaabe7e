// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/** A chest-like inventory with a title, made by Bukkit.createInventory. */
public class Inventory {

    private final ItemStack[] items;
    private final Component title;

    public Inventory(int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }
    public Component title() { return title; }
    public ItemStack getItem(int index) { return items[index]; }
    public void setItem(int index, ItemStack item) { items[index] = item; }
}
