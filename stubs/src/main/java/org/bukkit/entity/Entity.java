// Stand-in for the Paper server API (no registry here serves it): only what StarItems calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Entity {

    private final String name;
    private final UUID uniqueId;
    private Location location;

    public Entity(String name, UUID uniqueId, Location location) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public Location getLocation() { return location; }
    public void teleport(Location location) { this.location = location; }
}
