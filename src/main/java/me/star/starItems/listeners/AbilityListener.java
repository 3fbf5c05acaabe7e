/*
 * Turns Bukkit player events into runs of item abilities. Each handler picks a trigger and
 * collects the player's items: the main hand only for clicks, otherwise everything held or worn.
 * For each item that has a profile, it walks that profile's abilities and keeps those whose type,
 * slot and trigger match. A match on cooldown gets a message, and the rest roll their probability.
 * All winners execute through ExecutionHelper before any cooldown starts, including shared
 * cooldown ids and the item-type visual cooldown. Per-player sets and maps hold the sneak,
 * per-tick attacker and health-ratio state, and a repeating task fires the sneak-hold trigger.
 */
package me.star.starItems.listeners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.star.starItems.StarItemsPlugin;
import me.star.starItems.managers.AbilityManager;
import me.star.starItems.managers.CooldownManager;
import me.star.starItems.managers.ExecutionHelper;
import me.star.starItems.models.Ability;
import me.star.starItems.models.BlockTags;
import me.star.starItems.models.ItemProfile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.Trident;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * All handlers and the repeating task run on the main server thread, so the plain HashMap and
 * HashSet fields are only touched from that thread.
 */
public class AbilityListener implements Listener {

    private final StarItemsPlugin plugin;
    /**
     * Read once here; getProfile maps an ItemStack to its ItemProfile, and a null result is
     * treated everywhere as an item with no abilities.
     */
    private final AbilityManager manager;
    /**
     * Cooldown store keyed by player UUID plus either a shared cooldown id or an item key with a
     * typed index.
     */
    private final CooldownManager cooldowns;

    /**
     * Health ratio (0 to 1) each player reaches after the latest damage or heal event; cleared on
     * quit.
     */
    private final Map<UUID, Double> prevHealthRatio = new HashMap<>();
    /**
     * Players currently holding sneak; added and removed by onSneak, pruned by the tick task and
     * on quit.
     */
    private final Set<UUID> sneakingPlayers = new HashSet<>();
    /**
     * Scheduler id of the sneak-hold timer; -1 until startSneakHoldTask runs.
     */
    private int sneakTickTask = -1;

    // Per-tick guard: only the first damage event per attacker in a tick is processed
    private final Set<UUID> damageDealtThisTick = new HashSet<>();

    /**
     * Starts the sneak-hold timer right away, so ON_SNEAK_HOLD abilities can run from the first
     * tick after construction.
     */
    public AbilityListener(StarItemsPlugin plugin) {
        this.plugin = plugin;
        this.manager = plugin.getAbilityManager();
        this.cooldowns = plugin.getCooldownManager();
        startSneakHoldTask();
    }

    /**
     * Scheduled with a one-tick delay and one-tick period on the main thread; each run also drops
     * players who went offline or stopped sneaking without a toggle event reaching onSneak.
     */
    private void startSneakHoldTask() {
        // Fires ON_SNEAK_HOLD every tick for players that are still sneaking.
        sneakTickTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // Iterates over a copy because entries are removed from sneakingPlayers inside the
            // loop.
            for (UUID uuid : new HashSet<>(sneakingPlayers)) {
                Player p = Bukkit.getPlayer(uuid);
                if (p == null || !p.isOnline() || !p.isSneaking()) {
                    sneakingPlayers.remove(uuid);
                    continue;
                }
                // Every non-air held and worn item is checked; slot filters are applied inside
                // processAbilities.
                for (SlottedItem si : allPassiveItems(p)) {
                    processAbilities(p, si.item(), si.slot(), Ability.Type.PASSIVE,
                            Ability.PassiveTrigger.ON_SNEAK_HOLD, -1);
                }
            }
        }, 1L, 1L).getTaskId(); // every tick = 20 fires per second
    }

    // -------------------------------------------------------------------------
    // Slot scanning
    // -------------------------------------------------------------------------

    private List<SlottedItem> allPassiveItems(Player player) {
        // Gathers main hand, off hand and the four armor pieces, skipping air, each tagged with
        // its slot; an empty list means nothing to check.
        List<SlottedItem> list = new ArrayList<>();

        ItemStack main = player.getInventory().getItemInMainHand();
        if (!main.getType().isAir()) list.add(new SlottedItem(main, EquipmentSlot.HAND));

        ItemStack off = player.getInventory().getItemInOffHand();
        if (!off.getType().isAir()) list.add(new SlottedItem(off, EquipmentSlot.OFF_HAND));

        // getArmorContents returns boots, leggings, chestplate, helmet in that order, which the
        // slots array below mirrors by index.
        ItemStack[] armor = player.getInventory().getArmorContents();
        if (armor != null) {
            EquipmentSlot[] slots = {EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD};
            for (int i = 0; i < armor.length; i++) {
                // Empty armor slots may come back null, so both null and air are skipped.
                if (armor[i] != null && !armor[i].getType().isAir())
                    list.add(new SlottedItem(armor[i], slots[i]));
            }
        }
        return list;
    }

    /**
     * Exhaustive switch over SlotFilter: ARMOR accepts any of the four armor slots, while a named
     * piece accepts just one, so a HELMET filter on an item found in CHEST fails.
     */
    private boolean matchesSlot(EquipmentSlot slot, Ability.SlotFilter filter) {
        return switch (filter) {
            case ANY       -> true;
            case MAIN_HAND -> slot == EquipmentSlot.HAND;
            case OFF_HAND  -> slot == EquipmentSlot.OFF_HAND;
            case ARMOR     -> slot == EquipmentSlot.HEAD || slot == EquipmentSlot.CHEST
                           || slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET;
            case HELMET     -> slot == EquipmentSlot.HEAD;
            case CHESTPLATE -> slot == EquipmentSlot.CHEST;
            case LEGGINGS   -> slot == EquipmentSlot.LEGS;
            case BOOTS      -> slot == EquipmentSlot.FEET;
        };
    }

    /**
     * Pairs an item with the slot it was found in so slot filters can be tested later.
     */
    private record SlottedItem(ItemStack item, EquipmentSlot slot) {}

    // -------------------------------------------------------------------------
    // Cooldown helpers (use the shared cooldown id if the ability has one)
    // -------------------------------------------------------------------------

    private boolean isOnCooldown(Player player, String itemKey, int typedIndex, Ability ability) {
        // A non-null cooldown id makes abilities sharing it use one timer per player across items;
        // otherwise the timer is per item key and typed index, with the duration supplied on each
        // check.
        String cdId = ability.getCooldownId();
        if (cdId != null) {
            return cooldowns.isSharedOnCooldown(player.getUniqueId(), cdId);
        }
        return cooldowns.isOnCooldown(player.getUniqueId(), itemKey, typedIndex, ability.getCooldownMs());
    }

    /**
     * Shared timers receive their duration when started; the per-item call passes none, the
     * duration instead being given to isOnCooldown and getRemainingMs.
     */
    private void startCooldown(Player player, String itemKey, int typedIndex, Ability ability) {
        String cdId = ability.getCooldownId();
        if (cdId != null) {
            cooldowns.triggerShared(player.getUniqueId(), cdId, ability.getCooldownMs());
        } else {
            cooldowns.trigger(player.getUniqueId(), itemKey, typedIndex);
        }
    }

    /**
     * Makes the same shared-versus-per-item choice as isOnCooldown, so the feedback message reads
     * the timer that blocked the ability.
     */
    private long getRemainingMs(Player player, String itemKey, int typedIndex, Ability ability) {
        String cdId = ability.getCooldownId();
        if (cdId != null) {
            return cooldowns.getSharedRemainingMs(player.getUniqueId(), cdId);
        }
        return cooldowns.getRemainingMs(player.getUniqueId(), itemKey, typedIndex, ability.getCooldownMs());
    }

    // -------------------------------------------------------------------------
    // Core processing
    // -------------------------------------------------------------------------

    private void processAbilities(Player player, ItemStack item,
                                  EquipmentSlot slot, Ability.Type type, Object trigger, double prevRatio) {
        // Overload for triggers with no target entity; passes null through to ExecutionHelper.
        processAbilities(player, item, slot, type, trigger, prevRatio, null);
    }

    /**
     * Splits this item's matching abilities into cooldown feedback and roll winners, then sends
     * feedback, runs effects and starts cooldowns in that order.
     */
    private void processAbilities(Player player, ItemStack item,
                                  EquipmentSlot slot, Ability.Type type, Object trigger, double prevRatio,
                                  Entity targetEntity) {
        ItemProfile profile = manager.getProfile(item);
        // Items without a profile carry no abilities and are ignored.
        if (profile == null) return;

        String itemKey = profile.getItemKey();
        List<Ability> abilities = profile.getAbilities();

        // Collect abilities to fire this tick; start cooldowns after the loop
        // so shared-cooldown abilities are not blocked by prior peers in the same loop.
        List<PendingAbility> toFire = new ArrayList<>();
        List<PendingAbility> toFeedback = new ArrayList<>();
        Map<Double, Boolean> sharedRolls = new HashMap<>(); // per-call shared probability cache

        // Counts abilities of the requested type in profile order, including ones later skipped by
        // slot or trigger, so an ability keeps the same cooldown index whichever event checks it;
        // for [ACTIVE a, PASSIVE b, PASSIVE c], b gets 0 and c gets 1.
        int typedIndex = 0;
        for (Ability ability : abilities) {
            if (ability.getType() != type) continue;
            int myTypedIndex = typedIndex++; // cooldown index within this type group

            // Slot filters apply only to passive abilities; active ones come from onInteract,
            // which always passes the main hand.
            if (type == Ability.Type.PASSIVE && !matchesSlot(slot, ability.getSlotFilter())) {
                continue;
            }

            // --- Trigger-specific condition check ---
            boolean triggered;
            if (type == Ability.Type.ACTIVE) {
                triggered = ability.getActiveTrigger() == trigger;
            } else {
                Ability.PassiveTrigger pt = ability.getPassiveTrigger();
                // Current health over max, e.g. 10 of 20 gives 0.5; the WHEN_HEALTH cases test it
                // against the ability's parameter on whatever passive trigger is being processed.
                double curRatio = player.getHealth() / player.getMaxHealth();
                triggered = switch (pt) {
                    case WHEN_HEALTH_BELOW ->
                            curRatio <= ability.getTriggerParam();
                    case WHEN_HEALTH_ABOVE ->
                            curRatio >= ability.getTriggerParam();
                    // REACH cases also require the passed trigger to be that same REACH trigger,
                    // so calls here that pass another trigger with -1 never fire them;
                    // fireHealthThresholdChecks handles crossings.
                    case REACH_HEALTH_BELOW ->
                            (trigger == Ability.PassiveTrigger.REACH_HEALTH_BELOW
                              && prevRatio > ability.getTriggerParam()
                              && curRatio <= ability.getTriggerParam());
                    case REACH_HEALTH_ABOVE ->
                            (trigger == Ability.PassiveTrigger.REACH_HEALTH_ABOVE
                              && prevRatio < ability.getTriggerParam()
                              && curRatio >= ability.getTriggerParam());
                    // Event triggers such as ON_MOVE or ON_SNEAK match only when equal to the
                    // trigger passed in.
                    default -> (pt == trigger);
                };
            }
            if (!triggered) continue;

            // Matched but cooling down: queued for a message instead of rolled, so no probability
            // is spent on it.
            if (isOnCooldown(player, itemKey, myTypedIndex, ability)) {
                toFeedback.add(new PendingAbility(ability, myTypedIndex));
                continue;
            }

            // --- Probability roll ---
            if (!rollProbability(ability, sharedRolls)) continue;

            // Only abilities off cooldown that pass their roll reach the fire list.
            toFire.add(new PendingAbility(ability, myTypedIndex));
        }

        // Send cooldown feedback
        for (PendingAbility p : toFeedback) {
            // Feedback goes out before any effect runs, and only for abilities already cooling
            // down when this call began.
            sendCooldownFeedback(player, p.ability(), itemKey, p.typedIndex());
        }

        // Execute all effects - no cooldown started yet
        for (PendingAbility p : toFire) {
            // Effects run in profile order; targetEntity is null unless a caller supplies one.
            ExecutionHelper.execute(player, p.ability(), plugin, targetEntity);
        }

        // Start cooldowns after every fire decision is locked in
        for (PendingAbility p : toFire) {
            // Starting timers only now lets two matched abilities with the same shared cooldown id
            // both fire here, instead of the second seeing the first's fresh timer.
            startCooldown(player, itemKey, p.typedIndex(), p.ability());
            if (p.ability().isVisualCooldown() && p.ability().getCooldownMs() > 0) {
                // Converts milliseconds to 50 ms server ticks, rounding up: 1230 ms gives 24.6,
                // then 25 ticks.
                int ticks = (int) Math.ceil(p.ability().getCooldownMs() / 50.0);
                // The client cooldown overlay is set per material, so every item of that type in
                // the player's inventory shows it.
                player.setCooldown(item.getType(), ticks);
            }
        }
    }

    private void sendCooldownFeedback(Player player, Ability ability,
                                      String itemKey, int typedIndex) {
        // A null or empty cooldown message means the player is told nothing.
        String msg = ability.getCooldownMessage();
        if (msg == null || msg.isEmpty()) return;
        long remainingMs = getRemainingMs(player, itemKey, typedIndex, ability);
        // %remaining% becomes seconds with one decimal and %remaining_ms% raw milliseconds; for
        // 2340 ms they read 2.3 and 2340.
        String formatted = msg.replace("%remaining%", String.format("%.1f", remainingMs / 1000.0))
                              .replace("%remaining_ms%", String.valueOf(remainingMs));
        // Ampersand colour codes such as &c are turned into an Adventure component.
        Component component = LegacyComponentSerializer.legacyAmpersand().deserialize(formatted);
        // Message types other than CHAT and ACTION_BAR send nothing.
        switch (ability.getCooldownMsgType()) {
            case CHAT -> player.sendMessage(component);
            case ACTION_BAR -> player.sendActionBar(component);
            default -> {}
        }
    }

    // -------------------------------------------------------------------------
    // ACTIVE listeners
    // -------------------------------------------------------------------------

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        // A right click fires one event for each hand; only the main hand's counts
        if (event.getHand() != EquipmentSlot.HAND) return;
        Player player = event.getPlayer();
        // The item is read from the main hand, matching the hand check above.
        ItemStack item = player.getInventory().getItemInMainHand();

        Ability.ActiveTrigger trigger;
        // Sneak variants are tested first so a sneaking click never also counts as a plain click;
        // non-click actions such as PHYSICAL fall through to the return.
        if (player.isSneaking() && event.getAction().isRightClick()) {
            trigger = Ability.ActiveTrigger.ON_SNEAK_RIGHT_CLICK;
        } else if (player.isSneaking() && event.getAction().isLeftClick()) {
            trigger = Ability.ActiveTrigger.ON_SNEAK_LEFT_CLICK;
        } else if (event.getAction().isRightClick()) {
            trigger = Ability.ActiveTrigger.ON_RIGHT_CLICK;
        } else if (event.getAction().isLeftClick()) {
            trigger = Ability.ActiveTrigger.ON_LEFT_CLICK;
        } else return;

        // Active abilities are looked up only on the main-hand item; prevRatio plays no part in
        // their matching.
        processAbilities(player, item, EquipmentSlot.HAND, Ability.Type.ACTIVE, trigger, -1);
    }

    // -------------------------------------------------------------------------
    // PASSIVE listeners
    // -------------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(EntityDamageEvent event) {
        // Runs at MONITOR and skips cancelled events; it also receives EntityDamageByEntityEvent,
        // a subclass, so player-on-player hits reach both handlers.
        if (!(event.getEntity() instanceof Player player)) return;
        // Damage is not applied yet, so this is the ratio before the hit: 20 of 20 health and 6
        // final damage give 1.0 here and 0.7 after.
        double prevRatio = player.getHealth() / player.getMaxHealth();
        double afterHealth = player.getHealth() - event.getFinalDamage();
        // Clamped at zero so a lethal hit gives 0 instead of a negative ratio.
        double afterRatio = Math.max(0, afterHealth) / player.getMaxHealth();

        // Track the player's health ratio after this damage
        prevHealthRatio.put(player.getUniqueId(), afterRatio);

        List<SlottedItem> items = allPassiveItems(player);
        for (SlottedItem si : items) {
            processAbilities(player, si.item(), si.slot(), Ability.Type.PASSIVE,
                    Ability.PassiveTrigger.ON_DAMAGE_TAKEN, -1);
            // Crossings use the computed before and after ratios, so a REACH_HEALTH_BELOW at 0.75
            // fires on the 1.0 to 0.7 hit above.
            fireHealthThresholdChecks(player, si.item(), si.slot(), prevRatio, afterRatio);

            // ON_BLOCKING: player was blocking at the time damage was taken
            if (player.isBlocking()) {
                processAbilities(player, si.item(), si.slot(), Ability.Type.PASSIVE,
                        Ability.PassiveTrigger.ON_BLOCKING, -1);
            }
        }
    }

    /**
     * Records the player's health ratio after healing and fires the health threshold checks.
     */
    @EventHandler
    public void onRegainHealth(EntityRegainHealthEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // The heal is not applied yet, so the new ratio is current health plus the amount, capped
        // at 1.0: 18 plus 5 over 20 gives 1.0.
        double newRatio = Math.min(1.0, (player.getHealth() + event.getAmount()) / player.getMaxHealth());
        prevHealthRatio.put(player.getUniqueId(), newRatio);
        for (SlottedItem si : allPassiveItems(player)) {
            // The previous ratio is the health before healing, letting REACH_HEALTH_ABOVE fire on
            // an upward crossing.
            fireHealthThresholdChecks(player, si.item(), si.slot(), player.getHealth() / player.getMaxHealth(), newRatio);
        }
    }

    /**
     * Tests only the four health-ratio passive triggers, against the supplied before and after
     * ratios instead of the player's live health; every other trigger falls to false.
     */
    private void fireHealthThresholdChecks(Player player, ItemStack item,
                                           EquipmentSlot slot, double prevRatio, double curRatio) {
        ItemProfile profile = manager.getProfile(item);
        if (profile == null) return;
        String itemKey = profile.getItemKey();
        List<Ability> abilities = profile.getAbilities();
        // Execute all effects before starting any cooldown
        List<ThresholdPendingAbility> toFire = new ArrayList<>();
        List<ThresholdPendingAbility> toFeedback = new ArrayList<>();
        Map<Double, Boolean> sharedRolls = new HashMap<>();
        int typedIndex = 0;
        for (Ability ability : abilities) {
            if (ability.getType() != Ability.Type.PASSIVE) continue;
            int myTypedIndex = typedIndex++; // filter non-PASSIVE first, then assign
            if (!matchesSlot(slot, ability.getSlotFilter())) continue;
            Ability.PassiveTrigger pt = ability.getPassiveTrigger();
            boolean triggered = switch (pt) {
                case WHEN_HEALTH_BELOW ->
                        curRatio <= ability.getTriggerParam();
                case WHEN_HEALTH_ABOVE ->
                        curRatio >= ability.getTriggerParam();
                // A crossing needs the previous ratio strictly above the threshold and the new one
                // at or below it, so staying under it does not refire.
                case REACH_HEALTH_BELOW ->
                        prevRatio > ability.getTriggerParam()
                     && curRatio <= ability.getTriggerParam();
                case REACH_HEALTH_ABOVE ->
                        prevRatio < ability.getTriggerParam()
                     && curRatio >= ability.getTriggerParam();
                default -> false;
            };
            if (!triggered) continue;
            if (isOnCooldown(player, itemKey, myTypedIndex, ability)) {
                toFeedback.add(new ThresholdPendingAbility(ability, myTypedIndex));
                continue;
            }
            if (!rollProbability(ability, sharedRolls)) continue;
            toFire.add(new ThresholdPendingAbility(ability, myTypedIndex));
        }

        for (ThresholdPendingAbility p : toFeedback) {
            sendCooldownFeedback(player, p.ability(), itemKey, p.typedIndex());
        }
        for (ThresholdPendingAbility p : toFire) {
            // Threshold abilities run with no target entity.
            ExecutionHelper.execute(player, p.ability(), plugin);
        }
        for (ThresholdPendingAbility p : toFire) {
            startCooldown(player, itemKey, p.typedIndex(), p.ability());
            if (p.ability().isVisualCooldown() && p.ability().getCooldownMs() > 0) {
                player.setCooldown(item.getType(),
                        (int) Math.ceil(p.ability().getCooldownMs() / 50.0));
            }
        }
    }

    /**
     * Runs at MONITOR on uncancelled hits, crediting a player who struck directly or shot the
     * projectile.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamageByEntity(EntityDamageByEntityEvent event) {
        Player attacker;
        Entity damager = event.getDamager();
        if (damager instanceof Player p) {
            attacker = p;
        } else if (damager instanceof Projectile proj && proj.getShooter() instanceof Player p) {
            attacker = p;
        } else {
            return;
        }

        // Non-living targets such as item frames are ignored.
        if (!(event.getEntity() instanceof LivingEntity victim)) return;

        // Process only the first damage event per attacker in a tick
        UUID attackerId = attacker.getUniqueId();
        // add returns false when this attacker already hit something this tick, so a sweep
        // striking three mobs processes only the first.
        if (!damageDealtThisTick.add(attackerId)) return;
        // Clears the guard on the next tick so the attacker's following hit is processed again.
        Bukkit.getScheduler().runTask(plugin, () -> damageDealtThisTick.remove(attackerId));

        // Damage is not applied yet, so a kill is predicted from health minus final damage: 4
        // health and 5 damage counts as a kill.
        boolean isKill = (victim.getHealth() - event.getFinalDamage()) <= 0;
        DamageCause cause = event.getCause();
        for (SlottedItem si : allPassiveItems(attacker)) {
            // The raw damager is passed so the damage filter can tell arrows and tridents apart.
            processAbilitiesDamageDealt(attacker, si.item(), si.slot(), victim, cause, damager, isKill);
        }
    }

    /**
     * Like processAbilities, but matching ON_DAMAGE_DEALT (subject to the damage filter) and
     * ON_KILL on a predicted kill, with the victim as target.
     */
    private void processAbilitiesDamageDealt(Player attacker, ItemStack item,
                                              EquipmentSlot slot, LivingEntity victim,
                                              DamageCause cause, Entity rawDamager,
                                              boolean isKill) {
        ItemProfile profile = manager.getProfile(item);
        if (profile == null) return;
        String itemKey = profile.getItemKey();

        // Collect first: no cooldown starts until every effect here runs.
        List<DamageDealtPendingAbility> toFire = new ArrayList<>();
        List<DamageDealtPendingAbility> toFeedback = new ArrayList<>();
        Map<Double, Boolean> sharedRolls = new HashMap<>(); // per-call shared probability cache

        int typedIndex = 0;
        for (Ability ability : profile.getAbilities()) {
            if (ability.getType() != Ability.Type.PASSIVE) continue;
            // Same passive index scheme as the other passive methods so cooldowns line up across
            // events.
            int myTypedIndex = typedIndex++;

            if (!matchesSlot(slot, ability.getSlotFilter())) continue;

            Ability.PassiveTrigger pt = ability.getPassiveTrigger();
            boolean isDamageDealt = pt == Ability.PassiveTrigger.ON_DAMAGE_DEALT;
            boolean isKillTrigger = pt == Ability.PassiveTrigger.ON_KILL && isKill;
            // Abilities with any other trigger are skipped here.
            if (!isDamageDealt && !isKillTrigger) continue;
            // For ON_KILL abilities the damage filter is ignored.
            if (isDamageDealt && !matchesDamageFilter(ability.getDamageFilter(), cause, rawDamager)) continue;

            if (isOnCooldown(attacker, itemKey, myTypedIndex, ability)) {
                toFeedback.add(new DamageDealtPendingAbility(ability, myTypedIndex, isKillTrigger));
                continue;
            }

            // --- Probability roll ---
            if (!rollProbability(ability, sharedRolls)) continue;

            toFire.add(new DamageDealtPendingAbility(ability, myTypedIndex, isKillTrigger));
        }

        // Send cooldown feedback
        for (DamageDealtPendingAbility p : toFeedback) {
            sendCooldownFeedback(attacker, p.ability(), itemKey, p.typedIndex());
        }

        // Execute ALL effects before starting ANY cooldown
        for (DamageDealtPendingAbility p : toFire) {
            // The victim is the execution target for both damage and kill abilities.
            ExecutionHelper.execute(attacker, p.ability(), plugin, victim);
        }
        for (DamageDealtPendingAbility p : toFire) {
            startCooldown(attacker, itemKey, p.typedIndex(), p.ability());
            if (p.ability().isVisualCooldown() && p.ability().getCooldownMs() > 0) {
                attacker.setCooldown(item.getType(),
                        (int) Math.ceil(p.ability().getCooldownMs() / 50.0));
            }
        }
    }

    private boolean matchesDamageFilter(String filter, DamageCause cause, Entity rawDamager) {
        // A null filter accepts every hit. Any string outside the named groups is compared to the
        // DamageCause name ignoring case, so "fall" matches FALL and an unknown word matches
        // nothing.
        if (filter == null) return true;
        return switch (filter) {
            case "melee"      -> cause == DamageCause.ENTITY_ATTACK;
            case "projectile" -> rawDamager instanceof Projectile;
            // Tridents are excluded because Bukkit's Trident extends AbstractArrow.
            case "arrow"      -> rawDamager instanceof AbstractArrow && !(rawDamager instanceof Trident);
            case "trident"    -> rawDamager instanceof Trident;
            case "explosion"  -> cause == DamageCause.ENTITY_EXPLOSION || cause == DamageCause.BLOCK_EXPLOSION;
            case "magic"      -> cause == DamageCause.MAGIC;
            case "fire"       -> cause == DamageCause.FIRE || cause == DamageCause.FIRE_TICK
                              || cause == DamageCause.LAVA;
            default           -> cause.name().equalsIgnoreCase(filter);
        };
    }

    /**
     * Evaluate probability for an ability.  When the ability uses a shared probability,
     * the result is cached in {@code sharedRolls} keyed by the probability value
     * so all abilities with the same probability share one roll per call.
     */
    private boolean rollProbability(Ability ability, Map<Double, Boolean> sharedRolls) {
        double prob = ability.getProbability();
        // Probabilities at or above 1 always pass and at or below 0 never do, without drawing a
        // random number.
        if (prob >= 1.0) return true;
        if (prob <= 0.0) return false;
        if (ability.isSharedProb()) {
            // Two shared abilities with probability 0.25 in one call both pass or both fail
            // together; non-shared ones roll independently below.
            return sharedRolls.computeIfAbsent(prob, k -> Math.random() < prob);
        }
        return Math.random() < prob;
    }

    @EventHandler
    public void onMove(PlayerMoveEvent event) {
        // Returns unless block X or Z changed, so head turns, steps within a block and purely
        // vertical movement do not fire ON_MOVE.
        if (event.getFrom().getBlockX() == event.getTo().getBlockX()
                && event.getFrom().getBlockZ() == event.getTo().getBlockZ()) return;

        Player player = event.getPlayer();
        for (SlottedItem si : allPassiveItems(player)) {
            processAbilities(player, si.item(), si.slot(), Ability.Type.PASSIVE,
                    Ability.PassiveTrigger.ON_MOVE, -1);
        }
    }

    @EventHandler
    public void onSneak(PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();
        // Starting to sneak fires ON_SNEAK once and registers the player for per-tick
        // ON_SNEAK_HOLD; releasing stops the hold.
        if (event.isSneaking()) {
            sneakingPlayers.add(player.getUniqueId());
            for (SlottedItem si : allPassiveItems(player)) {
                processAbilities(player, si.item(), si.slot(), Ability.Type.PASSIVE,
                        Ability.PassiveTrigger.ON_SNEAK, -1);
            }
        } else {
            sneakingPlayers.remove(player.getUniqueId());
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Player player = event.getPlayer();
        // Runs at MONITOR on uncancelled breaks; the block still holds its material at this point.
        Material broken = event.getBlock().getType();
        for (SlottedItem si : allPassiveItems(player)) {
            ItemProfile profile = manager.getProfile(si.item());
            if (profile == null) continue;
            processAbilitiesBlockBreak(player, si.item(), si.slot(), broken);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Drops the player's entries so the per-player sets and map do not keep offline players.
        UUID uuid = event.getPlayer().getUniqueId();
        sneakingPlayers.remove(uuid);
        prevHealthRatio.remove(uuid);
        damageDealtThisTick.remove(uuid);
    }

    /**
     * Matches ON_BLOCK_BREAK abilities whose slot fits and whose block filter BlockTags.matches
     * accepts for the broken material.
     */
    private void processAbilitiesBlockBreak(Player player, ItemStack item,
                                             EquipmentSlot slot, Material broken) {
        ItemProfile profile = manager.getProfile(item);
        if (profile == null) return;
        String itemKey = profile.getItemKey();

        // Collect abilities to fire before starting any cooldown.
        List<BlockBreakPendingAbility> toFire = new ArrayList<>();
        List<BlockBreakPendingAbility> toFeedback = new ArrayList<>();
        Map<Double, Boolean> sharedRolls = new HashMap<>();

        int typedIndex = 0;
        for (Ability ability : profile.getAbilities()) {
            if (ability.getType() != Ability.Type.PASSIVE) continue;
            // The index is taken before the trigger test so it matches the other passive methods.
            int myTypedIndex = typedIndex++;

            if (ability.getPassiveTrigger() != Ability.PassiveTrigger.ON_BLOCK_BREAK) continue;
            if (!matchesSlot(slot, ability.getSlotFilter())) continue;
            if (!BlockTags.matches(broken, ability.getBlockFilter())) continue;

            if (isOnCooldown(player, itemKey, myTypedIndex, ability)) {
                toFeedback.add(new BlockBreakPendingAbility(ability, myTypedIndex));
                continue;
            }
            if (!rollProbability(ability, sharedRolls)) continue;
            toFire.add(new BlockBreakPendingAbility(ability, myTypedIndex));
        }

        // Send cooldown feedback for abilities that were on cooldown
        for (BlockBreakPendingAbility p : toFeedback) {
            sendCooldownFeedback(player, p.ability(), itemKey, p.typedIndex());
        }

        // Execute all effects before starting any cooldown
        for (BlockBreakPendingAbility p : toFire) {
            // Block-break abilities run with no target entity.
            ExecutionHelper.execute(player, p.ability(), plugin);
        }
        for (BlockBreakPendingAbility p : toFire) {
            startCooldown(player, itemKey, p.typedIndex(), p.ability());
            if (p.ability().isVisualCooldown() && p.ability().getCooldownMs() > 0) {
                player.setCooldown(item.getType(),
                        (int) Math.ceil(p.ability().getCooldownMs() / 50.0));
            }
        }
    }
}
