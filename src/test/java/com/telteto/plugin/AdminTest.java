/*
 * Drives the plug-in's /telteto admin commands from the server console and checks the printed
 * replies and the state of the viewers' NPCs. Most tests make viewers directly through the NPC
 * manager, without the chat bot. Before reading NPCs, bodies or the Citizens registry, they let
 * whole main-thread ticks pass with waitTicks, so work run on that thread has happened first.
 */
package com.telteto.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** The /telteto admin commands on viewers' NPCs. */
class AdminTest extends ServerTestBase {

    /**
     * Creates one NPC per name, then lets two ticks pass before any test reads them.
     */
    void viewers(String... users) {
        for (String user : users) {
            plugin.getNPCManager().createNPC(user);
        }
        server.waitTicks(2);
    }

    /**
     * NPC.getEntity is null while the NPC is not spawned, so this yields null for a despawned
     * viewer; the tests call it only on spawned ones.
     */
    Player body(String user) {
        return (Player) plugin.getNPCManager().getNPC(user).getEntity();
    }

    @Test
    void reloadReadsTheFileAndSettingsKeepSaving() throws Exception {
        // The file sets max-viewers to 3 instead of the default 100, so the later show and file
        // checks prove that reload read it.
        Files.writeString(dir.resolve("plugins/TelteTo/config.yml"),
            "twitch:\n  channel: ondisk\n  oauth-token: oauth:token\nmax-viewers: 3\n");
        server.console("telteto reload");
        await(() -> chat.received.contains("JOIN #ondisk"));
        // Changing the channel saves the settings, and that save must keep max-viewers: 3 from the
        // file.
        server.console("settings channel other");
        server.console("settings show");
        assertPrinted("Channel: other", "Max Viewers: 3");
        assertTrue(config().contains("max-viewers: 3"));
        // A second reload must leave the channel joined first and join the newly set one.
        server.console("telteto reload");
        await(() -> chat.received.contains("PART #ondisk") && chat.received.contains("JOIN #other"));
    }

    @Test
    void infoShowsChannelStatusAndViewers() {
        viewers("alice", "bob");
        server.console("telteto info");
        // 2/100 is the two viewers against the default maximum of 100.
        assertPrinted("Channel: Non configuré", "Statut: Déconnecté", "Viewers: 2/100");
    }

    @Test
    void listNamesTheViewers() {
        server.console("telteto list");
        assertPrinted("Aucun viewer connecté.");
        viewers("alice", "bob");
        server.console("telteto list");
        assertPrinted("===== Viewers connectés (2) =====", "- alice", "- bob");
    }

    @Test
    void kickRemovesAViewerAndRefusesAnUnknownOne() {
        viewers("alice");
        NPC npc = plugin.getNPCManager().getNPC("alice");
        server.console("telteto kick alice");
        server.waitTicks(1);
        assertPrinted("Viewer alice retiré!");
        assertFalse(npc.isSpawned());
        server.console("telteto kick zed");
        assertPrinted("Ce viewer n'est pas connecté!");
    }

    @Test
    void unfreezeWandersAndFreezeStops() {
        viewers("alice");
        NPC npc = plugin.getNPCManager().getNPC("alice");
        Location start = npc.getStoredLocation();
        server.console("telteto unfreeze");
        // The Citizens navigator moves a body 0.25 blocks a tick toward its target, so wandering
        // shows up as a change of stored location within a few ticks.
        await(() -> npc.getStoredLocation().distance(start) > 0);
        server.console("telteto freeze");
        server.waitTicks(1);
        Location frozen = npc.getStoredLocation();
        // 5 * sqrt(2), about 7.07, is the distance to a point 5 blocks off on both X and Z.
        assertTrue(frozen.distance(start) <= 5 * Math.sqrt(2));
        // 110 ticks is 5.5 s at 20 ticks a second; a frozen NPC must not move at all in that time.
        server.waitTicks(110);
        assertEquals(0, npc.getStoredLocation().distance(frozen));
    }

    @Test
    void survivalAndCreativeSetEveryGameMode() {
        viewers("alice", "bob");
        server.console("telteto creative all");
        server.waitTicks(1);
        assertEquals(GameMode.CREATIVE, body("alice").getGameMode());
        assertEquals(GameMode.CREATIVE, body("bob").getGameMode());
        server.console("telteto survival all");
        server.waitTicks(1);
        assertEquals(GameMode.SURVIVAL, body("alice").getGameMode());
        server.console("telteto creative alice");
        // Only the word all is accepted as the target.
        assertPrinted("Usage: /telteto creative all");
    }

    @Test
    void tpallMovesEveryNpcToThePlayer() {
        viewers("alice", "bob");
        server.console("telteto tpall nobody");
        assertPrinted("Joueur non trouvé: nobody");
        // Admin is the one op player the server puts online at (0, 64, 0).
        server.console("telteto tpall Admin");
        server.waitTicks(1);
        Location op = server.players.get(0).getLocation();
        // An exact distance of 0 means each body stands on the player's own location.
        assertEquals(0, body("alice").getLocation().distance(op));
        assertEquals(0, body("bob").getLocation().distance(op));
    }

    @Test
    void glowallToggles() {
        viewers("alice");
        // The first toggle must leave the body without the glow and the second must give it back.
        server.console("telteto glowall");
        server.waitTicks(1);
        assertFalse(body("alice").hasPotionEffect(PotionEffectType.GLOWING));
        server.console("telteto glowall");
        server.waitTicks(1);
        assertTrue(body("alice").hasPotionEffect(PotionEffectType.GLOWING));
    }

    @Test
    void killallDestroysEveryCitizensNpc() {
        viewers("alice");
        // This NPC is made straight through the Citizens registry, not by the plug-in, so the
        // count of 2 shows killall also deletes NPCs it does not manage.
        CitizensAPI.getNPCRegistry().createNPC(EntityType.PLAYER, "other").spawn(new Location(9, 64, 9));
        server.console("telteto killall");
        server.waitTicks(1);
        assertPrinted("2 NPCs deleted");
        assertFalse(CitizensAPI.getNPCRegistry().iterator().hasNext());
        // The plug-in's own viewer list must be emptied too, not only the registry.
        server.console("telteto list");
        assertPrinted("Aucun viewer connecté.");
    }
}
