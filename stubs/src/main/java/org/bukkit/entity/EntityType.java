package org.bukkit.entity;

/** Stand-in for Bukkit's EntityType: the types the plug-in spawns. */
public enum EntityType {
    PLAYER
}
