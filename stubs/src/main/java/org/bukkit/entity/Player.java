package org.bukkit.entity;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;

/**
 * Stand-in for Bukkit's Player: an op holds every permission, anyone else none. What it is sent
 * is printed at the server console.
 */
public class Player extends LivingEntity implements CommandSender {
    private final boolean op;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;

    public Player(String name, Location location, boolean op) {
        super(name, location);
        this.op = op;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[-> " + getName() + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean isSneaking() {
        return sneaking;
    }

    public void setSneaking(boolean sneaking) {
        this.sneaking = sneaking;
    }
}
