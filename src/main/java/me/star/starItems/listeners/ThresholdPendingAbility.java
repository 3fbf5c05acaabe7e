/*
 * Queued health-threshold ability paired with its passive cooldown index.
 */
package me.star.starItems.listeners;

import me.star.starItems.models.Ability;

record ThresholdPendingAbility(Ability ability, int typedIndex) {}
