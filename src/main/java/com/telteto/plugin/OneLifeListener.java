/*
 * While one-life mode is on, removes a dead Citizens NPC from the plugin's NPC manager. Each check
 * runs in order: the mode flag, then whether the entity is an NPC, then whether the manager owns
 * it.
 */
package com.telteto.plugin;

import net.citizensnpcs.api.CitizensAPI;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDeathEvent;

public class OneLifeListener implements Listener {
    private final TelteTo plugin;

    public OneLifeListener(TelteTo plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onEntityDeath(EntityDeathEvent event) {
        if (!plugin.isOneLifeEnabled())
            return;

        org.bukkit.entity.Entity entity = event.getEntity();
        if (!CitizensAPI.getNPCRegistry().isNPC(entity))
            return;

        net.citizensnpcs.api.npc.NPC deadNPC = CitizensAPI.getNPCRegistry().getNPC(entity);

        // Verify if it's a TelteTo NPC
        if (!plugin.getNPCManager().isOurNPC(deadNPC))
            return;

        // If it's ours, and the mode is on, we remove it internally
        String displayName = entity.getCustomName();
        // An owned NPC whose custom name is null or lacks this exact prefix stays registered.
        if (displayName != null && displayName.startsWith("§b[Twitch] §e")) {
            // The name is turned into the manager's lowercase key, so the prefix followed by
            // "StreamFan" gives "streamfan".
            String username = displayName.replace("§b[Twitch] §e", "").toLowerCase();
            plugin.getNPCManager().removeNPC(username);
            plugin.getLogger().info("NPC TelteTo mort et retiré de la gestion : " + displayName);
        }
    }
}
