package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.api.npc.NPCRegistry;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Stand-in for the Citizens plug-in, named "Citizens": makes a new NPC registry when enabled,
 * moves each navigating NPC every tick and despawns an NPC whose body dies.
 */
public class Citizens extends JavaPlugin implements Listener {
    @Override
    public void onEnable() {
        NPCRegistry registry = new NPCRegistry();
        CitizensAPI.registry = registry;
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getScheduler().runTaskTimer(this, () -> registry.forEach(npc -> npc.getNavigator().step()), 1, 1);
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        NPC npc = CitizensAPI.registry.getNPC(event.getEntity());
        if (npc != null) {
            npc.despawn();
        }
    }
}
