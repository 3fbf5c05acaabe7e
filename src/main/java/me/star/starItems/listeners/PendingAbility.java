/*
 * Queued ability with its per-type cooldown index, used by processAbilities.
 */
package me.star.starItems.listeners;

import me.star.starItems.models.Ability;

record PendingAbility(Ability ability, int typedIndex) {}
