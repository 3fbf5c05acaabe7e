package me.star.starItems.managers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.star.starItems.models.Ability;

/**
 * In-memory per-player clipboard used by the copy/paste ability feature.
 * Not persisted across server restarts.
 */
public class ClipboardManager {

    /** Snapshot of a clipboard entry. */
    public record ClipboardEntry(List<Ability> abilities, Ability.Type type) {}

    private final Map<UUID, ClipboardEntry> clipboard = new HashMap<>();

    /**
     * Copies all abilities from {@code fromAbilities} whose type matches {@code type}
     * into the clipboard for {@code player}.  Returns the number of abilities copied.
     */
    public int copy(UUID player, List<Ability> fromAbilities, Ability.Type type) {
        List<Ability> snapshot = new ArrayList<>();
        for (Ability a : fromAbilities) {
            if (a.getType() == type) snapshot.add(cloneAbility(a));
        }
        clipboard.put(player, new ClipboardEntry(Collections.unmodifiableList(snapshot), type));
        return snapshot.size();
    }

    /** Returns the current clipboard entry for {@code player}, or {@code null} if empty. */
    public ClipboardEntry get(UUID player) {
        return clipboard.get(player);
    }

    /** Clears the clipboard for {@code player}. */
    public void clear(UUID player) {
        clipboard.remove(player);
    }

    /** Copies an ability into a new instance. */
    private Ability cloneAbility(Ability src) {
        Ability copy;
        if (src.getType() == Ability.Type.ACTIVE) {
            copy = new Ability(src.getActiveTrigger(), src.getExecMode(),
                    src.getCommand(), src.getCooldownMs(), src.getRawTrigger());
        } else {
            copy = new Ability(src.getPassiveTrigger(), src.getTriggerParam(),
                    src.getExecMode(), src.getCommand(), src.getCooldownMs(), src.getRawTrigger());
        }
        copy.setVisualCooldown(src.isVisualCooldown());
        copy.setCooldownMessage(src.getCooldownMessage());
        copy.setCooldownMsgType(src.getCooldownMsgType());
        copy.setSlotFilter(src.getSlotFilter());
        copy.setCooldownId(src.getCooldownId());
        copy.setDelayMs(src.getDelayMs());
        copy.setProbability(src.getProbability());
        copy.setSharedProb(src.isSharedProb());
        copy.setBlockFilter(src.getBlockFilter());
        copy.setDamageFilter(src.getDamageFilter());
        return copy;
    }
}
