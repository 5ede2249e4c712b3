/*
 * Plays viewers typing in Twitch chat. Each test connects the bot to the ChatServer with
 * connectBot, sends lines with say, and then polls with await or awaitReply, because replies and
 * their effects appear some time after the send. Replies are read as PRIVMSG lines the ChatServer
 * received; effects on the server are read from console output, the NPC manager and the Citizens
 * registry. join is the shared step that makes a viewer's NPC and returns it once the plug-in has
 * logged its creation.
 */
package com.telteto.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

/** The bot and the viewers' chat commands. */
class ChatTest extends ServerTestBase {

    /**
     * Counts the earlier "NPC created" lines first, so a second join of the same name waits for a
     * new line instead of passing at once on the old one.
     */
    NPC join(String user) throws IOException {
        long before = count("NPC created: " + user);
        say(user, "!join");
        await(() -> count("NPC created: " + user) > before);
        return plugin.getNPCManager().getNPC(user);
    }

    @Test
    void botLogsInJoinsAndAnswersPing() throws Exception {
        connectBot();
        // The login the bot must send: the password, the nickname and the capability request.
        assertTrue(chat.received.containsAll(List.of("PASS oauth:token", "NICK twitchintbot",
            "CAP REQ :twitch.tv/tags twitch.tv/commands twitch.tv/membership")));
        chat.send("PING");
        // A server PING must be answered with this PONG line.
        await(() -> chat.received.contains("PONG :tmi.twitch.tv"));
        server.console("telteto info");
        assertPrinted("Statut: Connecté");
    }

    @Test
    void joinSpawnsAGlowingNamedNpcBesideTheFirstPlayer() throws Exception {
        connectBot();
        Player body = (Player) join("alice").getEntity();
        // §b and §e are the AQUA and YELLOW colour codes around the prefix and the name.
        assertEquals("§b[Twitch] §ealice", body.getCustomName());
        Location op = server.players.get(0).getLocation();
        // The op stands at (0, 64, 0), so the body must be at X 2 and Z 2.
        assertEquals(op.getX() + 2, body.getLocation().getX());
        assertEquals(op.getZ() + 2, body.getLocation().getZ());
        assertEquals("alice", plugin.getNPCManager().getNPC("alice").getOrAddTrait(SkinTrait.class).getSkinName());
        assertTrue(body.hasPotionEffect(PotionEffectType.GLOWING));
        awaitReply("@alice joined the game! PogChamp");
        assertPrinted("[Broadcast] [Twitch] alice joined the game!");

        // A viewer whose NPC was despawned (its chunk unloaded) joins again: the old NPC goes.
        NPC old = plugin.getNPCManager().getNPC("alice");
        // Despawning keeps the NPC in the registry, as an unloaded chunk would; the rejoin must
        // destroy it and leave only the new NPC.
        old.despawn();
        join("alice");
        List<NPC> left = new ArrayList<>();
        CitizensAPI.getNPCRegistry().forEach(left::add);
        assertEquals(List.of(plugin.getNPCManager().getNPC("alice")), left);
    }

    @Test
    void joinIsRefusedWhenClosedAlreadyInOrFull() throws Exception {
        connectBot();
        // stop closes the game to joins and start opens it again.
        server.console("telteto stop");
        say("alice", "!join");
        awaitReply("@alice game is currently CLOSED. Try later!");
        server.console("telteto start");
        join("alice");
        say("alice", "!join");
        awaitReply("@alice you're already in!");
        // With alice in and the limit set to 1, bob must be refused and get no NPC.
        server.console("settings maxviewers 1");
        say("bob", "!join");
        awaitReply("Sorry @bob, server is full! (1 max)");
        assertFalse(plugin.getNPCManager().hasNPC("bob"));
    }

    @Test
    void joinWithNoPlayerOnlineMakesNoNpc() throws Exception {
        connectBot();
        // With no player online there is nobody to spawn beside; the registry must stay empty, so
        // no unspawned NPC is left behind either.
        server.players.clear();
        say("alice", "!join");
        await(() -> printed("No player online → cannot spawn NPC"));
        assertFalse(CitizensAPI.getNPCRegistry().iterator().hasNext());
    }

    @Test
    void leaveRemovesTheNpc() throws Exception {
        connectBot();
        // Leaving before joining gets its own reply.
        say("alice", "!leave");
        awaitReply("@alice you're not in the game!");
        NPC npc = join("alice");
        say("alice", "!leave");
        awaitReply("@alice left the game.");
        await(() -> !npc.isSpawned());
        assertPrinted("[Broadcast] [Twitch] alice left.");
    }

    @Test
    void chatIsBroadcastWithItsCase() throws Exception {
        connectBot();
        say("alice", "!chat Hi");
        awaitReply("@alice do !join first to chat!");
        join("alice");
        // The command word is matched in any case, while the message keeps its own case.
        say("alice", "!CHAT Hello World");
        await(() -> printed("[Broadcast] [Twitch] alice: Hello World"));
    }

    @Test
    void jumpSetsTheVerticalSpeed() throws Exception {
        connectBot();
        Player body = (Player) join("alice").getEntity();
        say("alice", "!jump");
        // Polls until the body's vertical speed is exactly 0.5.
        await(() -> body.getVelocity().getY() == 0.5);
    }

    @Test
    void crouchTogglesSneaking() throws Exception {
        connectBot();
        Player body = (Player) join("alice").getEntity();
        say("alice", "!crouch");
        // Each !crouch flips sneaking.
        await(body::isSneaking);
        say("alice", "!crouch");
        await(() -> !body.isSneaking());
    }

    @Test
    void kickTellsTheChatAndStopParts() throws Exception {
        connectBot();
        join("alice");
        server.console("telteto kick alice");
        awaitReply("@alice a été retiré du jeu par un admin!");
        // Stopping the server disables the plug-in, which must make the bot leave the channel.
        stop();
        await(() -> chat.received.contains("PART #chan"));
    }

    @Test
    void deadViewerNpcLeavesAndCanJoinAgain() throws Exception {
        connectBot();
        NPC alice = join("alice");
        // Another NPC, not a viewer's, dies first: alice must stay managed, so death handling acts
        // only on the plug-in's own NPCs.
        CitizensAPI.getNPCRegistry().createNPC(EntityType.PLAYER, "other").spawn(new Location(9, 64, 9));
        server.console("kill other");
        server.waitTicks(2);
        assertTrue(plugin.getNPCManager().hasNPC("alice"));

        // kill fires an EntityDeathEvent on the main thread, and the Citizens listener despawns
        // the body; the NPC itself stays in the registry until it is destroyed.
        server.console("kill alice");
        server.waitTicks(2);
        // Both NPCManager and OneLifeListener drop it.
        assertEquals(2, count("NPC TelteTo mort et retiré de la gestion : [Twitch] alice"));
        server.console("telteto list");
        assertPrinted("Aucun viewer connecté.");
        List<NPC> left = new ArrayList<>();
        CitizensAPI.getNPCRegistry().forEach(left::add);
        // The dead NPC must be destroyed, not only despawned, and a new join must spawn a fresh
        // body.
        assertFalse(left.contains(alice));
        assertTrue(join("alice").isSpawned());
    }
}
