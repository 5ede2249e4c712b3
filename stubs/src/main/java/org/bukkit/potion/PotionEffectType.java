package org.bukkit.potion;

/** Stand-in for Bukkit's PotionEffectType: the effects the plug-in uses. */
public enum PotionEffectType {
    GLOWING
}
