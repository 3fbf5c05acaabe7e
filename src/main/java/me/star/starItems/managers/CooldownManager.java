package me.star.starItems.managers;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * <p>Tracks per-player, per-ability cooldowns in memory.
 * Keys are formed as: {@code uuid:itemKey:abilityIndex}
 *
 * <p>Additionally supports shared cooldowns: abilities that declare the same
 * {@code cooldownId} share a single timer. When one of them fires, the timer
 * is started for every ability with that {@code cooldownId}.
 */
public class CooldownManager {

    // key = uuid:itemKey:abilityIndex  →  lastUsedAtMs
    private final Map<String, Long> lastUsed = new HashMap<>();

    // key = uuid:cooldownId  →  { lastUsedAtMs, cooldownMs }
    // Used for abilities that declared a cooldown id to share a timer
    private final Map<String, long[]> sharedCooldowns = new HashMap<>();

    private String key(UUID player, String itemKey, int abilityIndex) {
        return player + ":" + itemKey + ":" + abilityIndex;
    }
    private String sharedKey(UUID player, String cooldownId) {
        return player + ":" + cooldownId;
    }

    // ── Individual ability cooldowns ──────────────────────────────────────────

    public boolean isOnCooldown(UUID player, String itemKey, int abilityIndex, long cooldownMs) {
        if (cooldownMs <= 0) return false;
        Long last = lastUsed.get(key(player, itemKey, abilityIndex));
        if (last == null) return false;
        return System.currentTimeMillis() - last < cooldownMs;
    }

    public long getRemainingMs(UUID player, String itemKey, int abilityIndex, long cooldownMs) {
        Long last = lastUsed.get(key(player, itemKey, abilityIndex));
        if (last == null) return 0;
        return Math.max(0, cooldownMs - (System.currentTimeMillis() - last));
    }

    public void trigger(UUID player, String itemKey, int abilityIndex) {
        lastUsed.put(key(player, itemKey, abilityIndex), System.currentTimeMillis());
    }

    public void reset(UUID player, String itemKey, int abilityIndex) {
        lastUsed.remove(key(player, itemKey, abilityIndex));
    }

    // ── Shared cooldown IDs ───────────────────────────────────────────────────

    /**
     * Returns true if the cooldownId is still on cooldown for this player.
     * The timestamp and the cooldown duration are stored together, so the
     * duration is the one declared by the ability that fired last.
     */
    public boolean isSharedOnCooldown(UUID player, String cooldownId) {
        long[] entry = sharedCooldowns.get(sharedKey(player, cooldownId));
        if (entry == null) return false;
        long last = entry[0], cdMs = entry[1];
        if (cdMs <= 0) return false;
        return System.currentTimeMillis() - last < cdMs;
    }

    public long getSharedRemainingMs(UUID player, String cooldownId) {
        long[] entry = sharedCooldowns.get(sharedKey(player, cooldownId));
        if (entry == null) return 0;
        long last = entry[0], cdMs = entry[1];
        return Math.max(0, cdMs - (System.currentTimeMillis() - last));
    }

    /** Triggers the shared cooldown for all abilities that use this cooldownId. */
    public void triggerShared(UUID player, String cooldownId, long cooldownMs) {
        sharedCooldowns.put(sharedKey(player, cooldownId),
                new long[]{ System.currentTimeMillis(), cooldownMs });
    }

    public void resetShared(UUID player, String cooldownId) {
        sharedCooldowns.remove(sharedKey(player, cooldownId));
    }

    /** Returns the stored cooldown duration for a shared cooldownId (0 if unknown). */
    public long getSharedCooldownMs(UUID player, String cooldownId) {
        long[] entry = sharedCooldowns.get(sharedKey(player, cooldownId));
        return entry == null ? 0 : entry[1];
    }
}
