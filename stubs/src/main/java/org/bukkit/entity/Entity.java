package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.util.Vector;

/**
 * Stand-in for Bukkit's Entity: a named thing of the world with a location and a velocity. The
 * getters return copies, as Bukkit's do.
 */
public class Entity {
    private final String name;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private String customName;
    private boolean customNameVisible;
    private boolean silent;

    public Entity(String name, Location location) {
        this.name = name;
        this.location = location.clone();
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location.clone();
    }

    public void teleport(Location location) {
        this.location = location.clone();
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public String getCustomName() {
        return customName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    /**
     * Both flags are only stored here, while in Bukkit they show the name above the entity and
     * mute its sounds.
     */
    public void setCustomNameVisible(boolean customNameVisible) {
        this.customNameVisible = customNameVisible;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }
}
