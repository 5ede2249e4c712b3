/*
 * Tracks one Citizens player NPC per Twitch viewer in a map keyed by lower-cased username, and
 * applies per-viewer and server-wide actions to those NPCs. Methods that spawn, destroy or move
 * NPCs wrap their work in Bukkit.getScheduler().runTask, so they run on the main thread on a later
 * tick. hasNPC, getNPC, isOurNPC, getNPCCount and getAllNPCUsernames work on the map right away on
 * the caller's thread. A repeating wander task, held in a shared field, is started by
 * unfreezeAllNPCs and cancelled by the freeze, remove-all and kill-all actions. The death listener
 * hands a dying viewer NPC to removeNPC.
 */
package com.telteto.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class NPCManager implements Listener {
    private final TelteTo plugin;
    /**
     * Keys are always lower-cased, so Bob and bob share one entry; values can still hold NPCs that
     * are no longer spawned until a prune or removal drops them.
     */
    private final Map<String, NPC> npcs = new HashMap<>();
    /**
     * Null whenever no wander timer runs; every method that cancels it also resets it to null, so
     * unfreezeAllNPCs can tell whether one is active.
     */
    private BukkitTask wanderTask;

    public NPCManager(TelteTo plugin) {
        this.plugin = plugin;
    }

    /**
     * Quand une entité meurt on vérifie si :
     * - c’est un NPC Citizens
     * - c’est un NPC créé par NOTRE plugin (présent dans notre Map)
     * Si oui, on retrouve le username via le nom affiché qui commence par [Twitch]
     * et on le retire de notre Map.
     */
    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        Entity entity = event.getEntity();

        // Ignore les entités qui ne sont pas des NPCs Citizens
        if (!CitizensAPI.getNPCRegistry().isNPC(entity)) {
            return;
        }

        // Ce NPC appartient-il à notre TelteTo ?
        NPC deadNPC = CitizensAPI.getNPCRegistry().getNPC(entity);
        // isOurNPC scans the map values, so an NPC from another plugin, or one already dropped
        // from the map, is ignored here.
        if (!isOurNPC(deadNPC)) {
            return;
        }

        // Récupère le username pour l'enlever de notre Map
        String displayName = entity.getCustomName(); // Ex : "§b[Twitch] §eusername"
        // createNPC sets this exact prefix, so for NPCs made here the stripped remainder is the
        // username; for example §b[Twitch] §eBob becomes bob, which matches the map key.
        if (displayName != null && displayName.startsWith("\u00a7b[Twitch] \u00a7e")) {
            // On retire le préfixe du NPC
            String username = displayName.replace("\u00a7b[Twitch] \u00a7e", "").toLowerCase();

            // On enlève du suivi interne (Map)
            removeNPC(username);

            plugin.getLogger().info("NPC TelteTo mort et retiré de la gestion : " + displayName);
        }
    }

    /** Créer un NPC pour un viewer Twitch */
    public void createNPC(String username) {
        // All the work, including the key and the replacement of an existing NPC, runs on a later
        // tick, so calls for the same viewer are applied in the order they were made.
        Bukkit.getScheduler().runTask(plugin, () -> {
            final String key = username.toLowerCase();
            // si existe, on le supprime tout de suite (avant d'ajouter le nouveau)
            if (npcs.containsKey(key)) {
                // An NPC held under the same name, spawned or not, is destroyed first, so a viewer
                // never has two.
                npcs.remove(key).destroy();
            }

            // On choisit un joueur online comme base de spawn
            Player target = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            // The old NPC has already been destroyed by this point, so when nobody is online the
            // viewer ends up with no NPC at all.
            if (target == null) {
                plugin.getLogger().warning("No player online → cannot spawn NPC");
                return;
            }

            // position
            Location loc = target.getLocation().add(2,0,2);

            // Create / spawn
            NPC npc = CitizensAPI.getNPCRegistry()
                    .createNPC(EntityType.PLAYER, username);
            // The entity only exists after spawn, which is why the name, silence and glow are set
            // afterwards.
            npc.spawn(loc);

            Entity e = npc.getEntity();
            e.setCustomName("\u00a7b[Twitch] \u00a7e" + username);
            e.setCustomNameVisible(true);
            e.setSilent(true);

            // Autoriser interactions
            npc.setProtected(false);
            npc.data().setPersistent(
                 NPC.Metadata.COLLIDABLE,
                 true
            );

            // Skin
            SkinTrait skin = npc.getOrAddTrait(SkinTrait.class);
            skin.setSkinName(username,true);

            // Glow
            if (e instanceof LivingEntity le) {
                // Integer.MAX_VALUE ticks keeps the glow on indefinitely, with amplifier 0 and
                // neither ambient nor particles shown.
                le.addPotionEffect(new PotionEffect(
                    PotionEffectType.GLOWING,
                    Integer.MAX_VALUE,0,false,false));
            }

            // The NPC is stored only after it has spawned and been set up, so a failed spawn
            // before this line leaves no map entry.
            npcs.put(key, npc);
            plugin.getLogger().info("NPC created: " + username);
        });
    }

    /**
     * Returns immediately; if no entry exists when the task runs, nothing happens and nothing is
     * logged.
     */
    public void removeNPC(String username) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            NPC npc = npcs.remove(username.toLowerCase());
            if (npc != null) {
                npc.destroy();
                plugin.getLogger().info("NPC removed: " + username);
            }
        });
    }

    public void makeNPCJump(String username) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            NPC npc = npcs.get(username.toLowerCase());
            if (npc != null && npc.isSpawned()) {
                Entity e = npc.getEntity();
                Vector v = e.getVelocity();
                // Only the vertical component changes to 0.5, so any horizontal movement is kept.
                e.setVelocity(v.setY(0.5));
            }
        });
    }

    public void toggleNPCSneak(String username) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            NPC npc = npcs.get(username.toLowerCase());
            if (npc != null && npc.isSpawned()) {
                Entity e = npc.getEntity();
                // Sneaking is flipped only when the NPC's entity is a Player.
                if (e instanceof Player p) {
                    p.setSneaking(!p.isSneaking());
                }
            }
        });
    }

    public boolean hasNPC(String username) {
        NPC n = npcs.get(username.toLowerCase());
        // A stored but despawned NPC counts as absent here, unlike in getNPC.
        return n != null && n.isSpawned();
    }

    /**
     * For example, with 3 entries and one despawned, that NPC is destroyed and removed and 2 is
     * returned. This runs on the caller's thread, not through the scheduler.
     */
    public int getNPCCount() {
        // filtre nettoyage : un NPC non spawné est détruit, pas seulement oublié
        npcs.values().stream().filter(n -> !n.isSpawned()).forEach(NPC::destroy);
        npcs.entrySet().removeIf(e -> !e.getValue().isSpawned());
        return npcs.size();
    }

    public void removeAllNPCs() {
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Destroys every tracked NPC and also stops wandering, leaving the manager as it was
            // when first constructed.
            npcs.values().forEach(NPC::destroy);
            npcs.clear();
            if (wanderTask != null) {
                wanderTask.cancel();
                wanderTask = null;
            }
            plugin.getLogger().info("All NPCs removed");
        });
    }

    // ---- utilités ----

    public NPC getNPC(String username) {
        // Returns the entry even when it is not spawned, so callers must check isSpawned
        // themselves.
        return npcs.get(username.toLowerCase());
    }

    public Set<String> getAllNPCUsernames() {
        // Same prune as getNPCCount; the returned set is a new HashSet, so later map changes don't
        // affect the caller's copy.
        npcs.values().stream().filter(n -> !n.isSpawned()).forEach(NPC::destroy);
        npcs.entrySet().removeIf(e -> !e.getValue().isSpawned());
        return new HashSet<>(npcs.keySet());
    }

    /**
     * Détecte si un NPC appartient à notre plugin
     */
    public boolean isOurNPC(NPC npc) {
        return npcs.containsValue(npc);
    }

    // ---- actions globales ----

    public void freezeAllNPCs() {
        Bukkit.getScheduler().runTask(plugin, () -> {
            // The timer is cancelled before paths are cleared, so no tick can hand out a new
            // target once freezing begins.
            if (wanderTask != null) {
                wanderTask.cancel();
                wanderTask = null;
            }
            npcs.values().stream()
                    .filter(n -> n.isSpawned())
                    .forEach(n -> n.getNavigator().cancelNavigation());

            plugin.getLogger().info("All NPCs frozen");
        });
    }

    public void unfreezeAllNPCs() {
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Cancelling the old timer first is what keeps repeated unfreeze calls from stacking
            // timers.
            if (wanderTask != null) wanderTask.cancel();

            // The first run comes after 40 ticks, then one every 100 ticks, which is 2 s and then
            // every 5 s at the usual 20 ticks per second.
            wanderTask = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
                for (NPC npc : npcs.values()) {
                    if (!npc.isSpawned()) continue;
                    npc.getNavigator().cancelNavigation();
                    Location loc = npc.getStoredLocation();

                    // Each offset falls in [-5, 5); for example, Math.random() = 0.8 gives (0.8 -
                    // 0.5) * 10 = 3 blocks. The height is left as it is.
                    double dx = (Math.random() - 0.5) * 10;
                    double dz = (Math.random() - 0.5) * 10;

                    npc.getNavigator().setTarget(loc.add(dx,0,dz));
                }
            }, 40L, 100L);

            plugin.getLogger().info("All NPCs unfrozen (wandering enabled)");
        });
    }

    public void setAllGameMode(GameMode gameMode) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            int count = 0;
            for (NPC npc : npcs.values()) {
                if (!npc.isSpawned()) continue;

                Entity entity = npc.getEntity();
                // Only Player entities have a game mode, so other entity types are skipped and
                // left out of the logged count.
                if (entity instanceof Player p) {
                    p.setGameMode(gameMode);
                    count++;
                }
            }
            plugin.getLogger().info(count + " NPCs set to " + gameMode.name());
        });
    }

    public void teleportAllNPCs(Location location) {
        Bukkit.getScheduler().runTask(plugin, () -> {
            int count = 0;
            for (NPC npc : npcs.values()) {
                if (!npc.isSpawned()) continue;

                // Every spawned NPC goes to the very same location, so they end up stacked on one
                // spot.
                npc.teleport(location, PlayerTeleportEvent.TeleportCause.PLUGIN);
                count++;
            }
            plugin.getLogger().info(count + " NPCs teleported");
        });
    }

    public void toggleAllGlow() {
        Bukkit.getScheduler().runTask(plugin, () -> {
            for (NPC npc : npcs.values()) {
                if (!npc.isSpawned()) continue;

                Entity entity = npc.getEntity();
                if (entity instanceof LivingEntity le) {
                    // Each NPC is flipped on its own, based on its own current glow.
                    if (le.hasPotionEffect(PotionEffectType.GLOWING)) {
                        le.removePotionEffect(PotionEffectType.GLOWING);
                    } else {
                        le.addPotionEffect(new PotionEffect(
                                PotionEffectType.GLOWING,
                                Integer.MAX_VALUE,0,false,false
                        ));
                    }
                }
            }
            plugin.getLogger().info("Glow toggled for all NPCs");
        });
    }

    public void killAllNPCs() {
        Bukkit.getScheduler().runTask(plugin, () -> {
            NPCRegistry registry = CitizensAPI.getNPCRegistry();

            int count = 0;
            // Walks the whole Citizens registry, so NPCs from other sources are destroyed too and
            // included in the count. Destroying deregisters the NPC, so the loop walks a copy.
            List<NPC> all = new ArrayList<>();
            registry.forEach(all::add);
            for (NPC npc : all) {
                npc.destroy();
                count++;
            }

            // The map is cleared after the registry walk; its NPCs were registered and so were
            // already destroyed in the loop above.
            npcs.clear();
            if (wanderTask != null) {
                wanderTask.cancel();
                wanderTask = null;
            }

            plugin.getLogger().info(count + " NPCs deleted");
        });
    }
}
