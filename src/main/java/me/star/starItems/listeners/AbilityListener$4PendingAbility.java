package me.star.starItems.listeners;

import me.star.starItems.models.Ability;

record AbilityListener$4PendingAbility(Ability ability, int typedIndex) {}
