// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class LivingEntity extends Entity {

    private double health = 20;

    public LivingEntity(String name, UUID uniqueId, Location location) {
        super(name, uniqueId, location);
    }

    public double getHealth() { return health; }
    public void setHealth(double health) { this.health = health; }
    public double getMaxHealth() { return 20; }
}
