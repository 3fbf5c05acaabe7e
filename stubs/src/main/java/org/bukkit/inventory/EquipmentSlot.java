// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
