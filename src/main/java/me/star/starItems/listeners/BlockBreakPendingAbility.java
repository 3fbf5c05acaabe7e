/*
 * Queued block-break ability with its cooldown index within its type group.
 */
package me.star.starItems.listeners;

import me.star.starItems.models.Ability;

record BlockBreakPendingAbility(Ability ability, int typedIndex) {}
