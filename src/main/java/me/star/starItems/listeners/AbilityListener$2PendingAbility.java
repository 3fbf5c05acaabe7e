package me.star.starItems.listeners;

import me.star.starItems.models.Ability;

record AbilityListener$2PendingAbility(Ability ability, int typedIndex) {}
