package me.star.starItems.managers;

import java.util.Locale;

import me.star.starItems.StarItemsPlugin;
import me.star.starItems.models.Ability;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * <p>Centralised logic for executing an {@link Ability}, optionally after a delay.
 *
 * <p>When {@code delayMs > 0} the ability is scheduled using the Bukkit scheduler.
 * The following placeholders are snapshotted <em>before</em> scheduling so they
 * keep the values from the moment of triggering even if the target moves:
 * <ul>
 *   <li>{@code %target%} / {@code %enemy%} / {@code %t%}  — entity name</li>
 *   <li>{@code %target_x%} / {@code %target_y%} / {@code %target_z%} / {@code %target_world%}</li>
 * </ul>
 * A delayed ability is skipped if the player is no longer online.
 */
public class ExecutionHelper {

    /**
     * Executes {@code ability} for {@code player}, respecting its {@link Ability#getDelayMs()}.
     *
     * @param player       the player who triggered the ability
     * @param ability      the ability to run
     * @param plugin       plugin instance (for scheduler)
     */
    public static void execute(Player player, Ability ability, StarItemsPlugin plugin) {
        execute(player, ability, plugin, null);
    }

    /**
     * Executes {@code ability} for {@code player}, respecting its {@link Ability#getDelayMs()}.
     *
     * <p>{@code targetEntity} provides the values for the target placeholders
     * (%target%, %enemy%, %t%, %target_x%, %t_x%, %target_world%, %t_world% etc.).
     * Pass {@code null} for self-targeting abilities; the placeholders then become empty.
     *
     * @param player       the player who triggered the ability
     * @param ability      the ability to run
     * @param plugin       plugin instance (for scheduler)
     * @param targetEntity the entity to use as target placeholders (null for self-targeting)
     */
    public static void execute(Player player, Ability ability, StarItemsPlugin plugin, Entity targetEntity) {
        long delayMs = ability.getDelayMs();

        if (delayMs <= 0) {
            // Immediate execution — no snapshot needed
            run(player, ability, targetEntity);
            return;
        }

        // Snapshot targetEntity position BEFORE scheduling so it's stable if entity moves
        String targetName = targetEntity != null ? targetEntity.getName() : "";
        String tx = "", ty = "", tz = "", tw = "";
        if (targetEntity != null) {
            Location loc = targetEntity.getLocation();
            tx = String.format(Locale.ROOT, "%.4f", loc.getX());
            ty = String.format(Locale.ROOT, "%.4f", loc.getY());
            tz = String.format(Locale.ROOT, "%.4f", loc.getZ());
            tw = loc.getWorld() != null ? loc.getWorld().getName() : "";
        }

        // Convert ms → ticks (1 tick = 50ms)
        long ticks = Math.max(1L, (long) Math.ceil(delayMs / 50.0));

        final String fTx = tx, fTy = ty, fTz = tz, fTw = tw;

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (!player.isOnline()) return;
            runWithSnapshot(player, ability, targetName, fTx, fTy, fTz, fTw);
        }, ticks);
    }

    /** Runs a command immediately with live placeholder values. */
    private static void run(Player player, Ability ability, Entity targetEntity) {
        String targetName = targetEntity != null ? targetEntity.getName() : "";
        String tx = "", ty = "", tz = "", tw = "";
        if (targetEntity != null) {
            Location loc = targetEntity.getLocation();
            tx = String.format(Locale.ROOT, "%.4f", loc.getX());
            ty = String.format(Locale.ROOT, "%.4f", loc.getY());
            tz = String.format(Locale.ROOT, "%.4f", loc.getZ());
            tw = loc.getWorld() != null ? loc.getWorld().getName() : "";
        }
        runWithSnapshot(player, ability, targetName, tx, ty, tz, tw);
    }

    /** Dispatches the command with pre-snapshotted placeholder values. */
    private static void runWithSnapshot(Player player, Ability ability,
                                         String targetName, String tx, String ty, String tz, String tw) {
        String cmd = ability.buildCommand(player.getName(), targetName, tx, ty, tz, tw);

        switch (ability.getExecMode()) {
            case CONSOLE ->
                    Bukkit.dispatchCommand(Bukkit.getConsoleSender(), cmd);
            case ASOP -> {
                boolean wasOp = player.isOp();
                player.setOp(true);
                try {
                    player.performCommand(cmd);
                } finally {
                    if (!wasOp) player.setOp(false);
                }
            }
            case PLAYER ->
                    player.performCommand(cmd);
        }
    }
}
