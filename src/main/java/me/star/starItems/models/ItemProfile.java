/*
 * Keeps one item key's abilities in a single mutable list; getActives and getPassives build new
 * unmodifiable lists filtered by type, while getAbilities hands out the live list itself.
 */
package me.star.starItems.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds all abilities (active + passive) assigned to a single item key.
 */
public class ItemProfile {

    private final String itemKey;
    private final List<Ability> abilities = new ArrayList<>();

    public ItemProfile(String itemKey) {
        this.itemKey = itemKey;
    }

    public String getItemKey() { return itemKey; }
    public List<Ability> getAbilities() { return abilities; }

    public List<Ability> getActives() {
        return abilities.stream().filter(a -> a.getType() == Ability.Type.ACTIVE).toList();
    }

    public List<Ability> getPassives() {
        return abilities.stream().filter(a -> a.getType() == Ability.Type.PASSIVE).toList();
    }

    public void addAbility(Ability ability) {
        abilities.add(ability);
    }

    /**
     * The index counts positions in the combined list, not in getActives or getPassives; an
     * out-of-range index returns false instead of throwing.
     */
    public boolean removeAbility(int index) {
        if (index >= 0 && index < abilities.size()) {
            abilities.remove(index);
            return true;
        }
        return false;
    }
}
