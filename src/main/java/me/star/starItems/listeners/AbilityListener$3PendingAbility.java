package me.star.starItems.listeners;

import me.star.starItems.models.Ability;

record AbilityListener$3PendingAbility(Ability ability, int typedIndex, boolean kill) {}
