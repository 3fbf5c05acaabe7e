// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.inventory;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;

/** The hands and armour slots; an empty slot holds an air stack. */
public class PlayerInventory {

    private final Map<EquipmentSlot, ItemStack> slots = new EnumMap<>(EquipmentSlot.class);

    public ItemStack getItem(EquipmentSlot slot) { return slots.getOrDefault(slot, new ItemStack(Material.AIR)); }
    public void setItem(EquipmentSlot slot, ItemStack item) { slots.put(slot, item); }
    public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
    public ItemStack getItemInOffHand() { return getItem(EquipmentSlot.OFF_HAND); }

    /** Boots, leggings, chestplate, helmet. */
    public ItemStack[] getArmorContents() {
        return new ItemStack[] { getItem(EquipmentSlot.FEET), getItem(EquipmentSlot.LEGS),
                getItem(EquipmentSlot.CHEST), getItem(EquipmentSlot.HEAD) };
    }
}
