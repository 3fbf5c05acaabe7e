/*
 * Queued damage-dealt ability, its cooldown index, and whether a kill matched it.
 */
package me.star.starItems.listeners;

import me.star.starItems.models.Ability;

record DamageDealtPendingAbility(Ability ability, int typedIndex, boolean isKillTrigger) {}
