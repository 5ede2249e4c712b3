package org.bukkit.potion;

/** Stand-in for Bukkit's PotionEffect: only its type is kept, the stand-in server applies no effect over time. */
public class PotionEffect {
    private final PotionEffectType type;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this.type = type;
    }

    public PotionEffectType getType() {
        return type;
    }
}
