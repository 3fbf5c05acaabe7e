package me.star.starItems.models;

import java.util.Set;

import org.bukkit.Material;

/**
 * Block filters of on_block_break_[filter], judged by the material's name.
 */
public final class BlockTags {

    private static final Set<String> STONES = Set.of("STONE", "COBBLESTONE", "MOSSY_COBBLESTONE", "SMOOTH_STONE",
            "GRANITE", "DIORITE", "ANDESITE", "DEEPSLATE", "COBBLED_DEEPSLATE", "TUFF", "CALCITE");

    private BlockTags() {}

    /** Null matches every block; ores, wood and stone match those families; else the material of that name. */
    public static boolean matches(Material material, String filter) {
        if (filter == null) return true;
        String name = material.name();
        return switch (filter) {
            case "ores"  -> name.endsWith("_ORE");
            case "wood"  -> name.endsWith("_LOG") || name.endsWith("_WOOD") || name.endsWith("_PLANKS");
            case "stone" -> STONES.contains(name);
            default      -> name.equalsIgnoreCase(filter);
        };
    }
}
