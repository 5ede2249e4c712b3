package net.citizensnpcs.api.npc;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Stand-in for Citizens' NPC: a named NPC whose body, once spawned, is a Player entity of the
 * stand-in server's world (not an online player), with its traits, data and navigator.
 */
public class NPC {
    public enum Metadata {
        COLLIDABLE
    }

    private final NPCRegistry registry;
    private final String name;
    private final Map<Class<?>, Object> traits = new HashMap<>();
    private final MetadataStore data = new MetadataStore();
    private final Navigator navigator = new Navigator();
    private boolean isProtected = true;
    Player body;
    private boolean spawned;

    NPC(NPCRegistry registry, String name) {
        this.registry = registry;
        this.name = name;
    }

    public boolean spawn(Location location) {
        body = new Player(name, location, false);
        spawned = true;
        Bukkit.getServer().entities.add(body);
        return true;
    }

    public boolean despawn() {
        spawned = false;
        navigator.cancelNavigation();
        Bukkit.getServer().entities.remove(body);
        return true;
    }

    public void destroy() {
        despawn();
        registry.remove(this);
    }

    public boolean isSpawned() {
        return spawned;
    }

    /** The body while spawned, else null. */
    public Entity getEntity() {
        return spawned ? body : null;
    }

    public Location getStoredLocation() {
        return body == null ? null : body.getLocation();
    }

    public void teleport(Location location, PlayerTeleportEvent.TeleportCause cause) {
        body.teleport(location);
    }

    public void setProtected(boolean isProtected) {
        this.isProtected = isProtected;
    }

    public MetadataStore data() {
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T> T getOrAddTrait(Class<T> trait) {
        return (T) traits.computeIfAbsent(trait, c -> {
            try {
                return c.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    public Navigator getNavigator() {
        return navigator;
    }

    /** Stand-in for Citizens' MetadataStore: values kept by key. */
    public static class MetadataStore {
        private final Map<Metadata, Object> values = new HashMap<>();

        public void setPersistent(Metadata key, Object value) {
            values.put(key, value);
        }
    }

    /** Stand-in for Citizens' Navigator: walks the body to its target, a quarter block a tick. */
    public class Navigator {
        private static final double STEP = 0.25;
        private Location target;

        public void setTarget(Location target) {
            this.target = target.clone();
        }

        public void cancelNavigation() {
            target = null;
        }

        /** One tick of walking, called by the Citizens stand-in. */
        public void step() {
            if (target == null || !spawned) {
                return;
            }
            Location at = body.getLocation();
            double distance = at.distance(target);
            if (distance <= STEP) {
                body.teleport(target);
                target = null;
            } else {
                double f = STEP / distance;
                body.teleport(at.add((target.getX() - at.getX()) * f, (target.getY() - at.getY()) * f, (target.getZ() - at.getZ()) * f));
            }
        }
    }
}
