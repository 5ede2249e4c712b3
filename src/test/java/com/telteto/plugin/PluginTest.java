/*
 * Checks the plug-in's life cycle and its /settings command, each test on a fresh server with an
 * empty data folder. It covers the default config written on enable, the warnings for a missing
 * channel or token, and self-disabling without Citizens. It also checks NPC removal on stop, and
 * how each setting is validated, saved to config.yml and shown.
 */
package com.telteto.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.npc.NPC;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** Enable, disable and /settings. */
class PluginTest extends ServerTestBase {

    @Test
    void enableWritesTheDefaultConfigAndWarnsWithoutChannelOrToken() throws Exception {
        assertTrue(plugin.isEnabled());
        assertTrue(config().contains("max-viewers: 100"));
        assertPrinted("Aucun channel Twitch configuré!");
        server.console("telteto");
        server.console("settings");
        assertPrinted("===== TelteTo Commands =====", "===== TelteTo Settings =====");

        server.console("settings channel chan");
        // With a channel set, the reload gets past the channel check and warns that the token is
        // missing.
        server.console("telteto reload");
        assertPrinted("Aucun token OAuth configuré!");
    }

    @Test
    void withoutCitizensThePluginDisablesItself() throws Exception {
        // The first server is stopped before a second one is made in the same folder; startServer
        // also replaces the plugin field, so the after-each stop and the checks act on the new
        // pair.
        stop();
        server = startServer(false);
        assertPrinted("Citizens requis mais non trouvé ! Désactivation...");
        assertFalse(plugin.isEnabled());
    }

    @Test
    void stopRemovesEveryNpc() throws Exception {
        plugin.getNPCManager().createNPC("alice");
        server.waitTicks(2);
        NPC npc = plugin.getNPCManager().getNPC("alice");
        // stop disables plug-ins in the reverse of their load order, so TelteTo is disabled while
        // Citizens and its registry are still enabled.
        stop();
        assertPrinted("All NPCs removed");
        assertFalse(npc.isSpawned());
        assertFalse(CitizensAPI.getNPCRegistry().iterator().hasNext());
    }

    @Test
    void settingsChannelIsSaved() throws Exception {
        server.console("settings channel mychan");
        assertPrinted("Channel configure: mychan");
        assertTrue(config().contains("channel: mychan"));
    }

    @Test
    void settingsOauthIsSavedAndNeverPrinted() throws Exception {
        server.console("settings oauth oauth:secret");
        server.console("settings show");
        assertTrue(config().contains("oauth-token: oauth:secret"));
        assertPrinted("Token OAuth configure!", "OAuth Token: Configuré");
        // No console line may hold the token's text, neither when it is set nor in show.
        assertFalse(printed("secret"));
    }

    @Test
    void settingsMaxViewersTakesOneToFiveHundred() throws Exception {
        server.console("settings maxviewers 0");
        server.console("settings maxviewers 501");
        server.console("settings maxviewers abc");
        // 0 and 501 are out of range and abc is not a number, so the file keeps the default 100.
        assertTrue(config().contains("max-viewers: 100"));
        assertPrinted("Le nombre doit etre entre 1 et 500!", "Nombre invalide!");
        server.console("settings maxviewers 1");
        // The newline keeps this from matching max-viewers: 100, which also begins with
        // max-viewers: 1.
        assertTrue(config().contains("max-viewers: 1\n"));
        server.console("settings maxviewers 500");
        assertTrue(config().contains("max-viewers: 500"));
    }

    @Test
    void settingsShowTellsWhatIsSet() {
        server.console("settings show");
        assertPrinted("Channel: Non configuré", "OAuth Token: Non configuré", "Max Viewers: 100");

        server.console("settings channel mychan");
        server.console("settings oauth oauth:ok");
        // Clearing the output makes the check below see only this show's lines.
        server.output.clear();
        server.console("settings show");
        assertPrinted("Channel: mychan", "OAuth Token: Configuré");
        assertFalse(printed("Le token OAuth doit commencer par 'oauth:'"));

        // show must then print the warning about the missing oauth: prefix.
        server.console("settings oauth nottoken");
        server.console("settings show");
        assertPrinted("Le token OAuth doit commencer par 'oauth:'");
    }

    @Test
    void helpUnknownSubcommandAndNoPermission() throws Exception {
        server.console("telteto nope");
        assertPrinted("Commande inconnue.", "/telteto killall");
        server.console("settings nope");
        assertPrinted("/settings maxviewers <nombre>");

        // Built with false as the third argument, unlike the op Admin, so the commands below are
        // refused.
        Player guest = new Player("guest", new Location(0, 64, 0), false);
        server.run(guest, "telteto info");
        assertPrinted("[-> guest] Pas de permission!");
        // Cleared so the second refusal is not matched by the first one's line.
        server.output.clear();
        server.run(guest, "settings channel stolen");
        assertPrinted("[-> guest] Pas de permission!");
        assertFalse(config().contains("stolen"));
    }
}
