// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.entity;

import java.util.UUID;

public class Projectile extends Entity {

    private final Entity shooter;

    public Projectile(String name, Entity shooter) {
        super(name, UUID.randomUUID(), shooter.getLocation());
        this.shooter = shooter;
    }

    public Entity getShooter() { return shooter; }
}
