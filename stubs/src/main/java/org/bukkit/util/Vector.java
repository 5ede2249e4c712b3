package org.bukkit.util;

/** Stand-in for Bukkit's Vector: an entity's velocity. */
public class Vector implements Cloneable {
    /**
     * Unlike Bukkit's Vector, which can set x and z, this stub keeps them fixed.
     */
    private final double x;
    private double y;
    private final double z;

    public Vector(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getY() {
        return y;
    }

    public Vector setY(double y) {
        this.y = y;
        return this;
    }

    @Override
    public Vector clone() {
        return new Vector(x, y, z);
    }
}
