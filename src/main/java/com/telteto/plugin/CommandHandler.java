/*
 * Dispatches the /telteto subcommands to the plugin's NPC manager, config manager and Twitch bot,
 * after checking the telteto.admin permission. onCommand picks a branch from the first argument
 * and checks any required second argument. The matching private handler then makes one call on the
 * plugin and reports back to the sender in colour. The NPC manager methods used here for removal
 * and bulk actions queue their work with the Bukkit scheduler, so the confirmation reaches the
 * sender before the NPCs actually change.
 */
package com.telteto.plugin;

import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Executor for /telteto. Every branch returns true, so Bukkit never prints the plugin.yml usage
 * line and all feedback comes from this class.
 */
public class CommandHandler implements CommandExecutor {

    /**
     * Every handler fetches the config manager, NPC manager and Twitch bot through this reference
     * on each call, instead of keeping its own copies.
     */
    private final TelteTo plugin;

    public CommandHandler(TelteTo plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This check runs before any argument parsing, so a sender without telteto.admin cannot
        // even see the help list.
        if (!sender.hasPermission("telteto.admin")) {
            sender.sendMessage(ChatColor.RED + "Pas de permission!");
            return true;
        }

        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        // Only the subcommand is lower-cased, so /telteto KICK Bob still matches kick. The second
        // argument is passed on as typed, and the NPC manager lower-cases names itself when it
        // looks them up.
        switch (args[0].toLowerCase()) {
            case "reload" -> handleReload(sender);
            case "stop" -> handleStop(sender);
            case "start" -> handleStart(sender);
            case "info" -> handleInfo(sender);
            case "freeze" -> handleFreeze(sender);
            case "unfreeze" -> handleUnfreeze(sender);
            case "list" -> handleList(sender);
            // Arguments after the second are ignored, so /telteto kick bob extra still kicks bob.
            case "kick" -> {
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /telteto kick <username>");
                    return true;
                }
                handleKick(sender, args[1]);
            }
            case "survival" -> {
                // The second word must be all, in any case; /telteto survival bob or a bare
                // /telteto survival prints the usage line and changes nothing.
                if (args.length < 2 || !args[1].equalsIgnoreCase("all")) {
                    sender.sendMessage(ChatColor.RED + "Usage: /telteto survival all");
                    return true;
                }
                handleSurvivalAll(sender);
            }
            case "creative" -> {
                if (args.length < 2 || !args[1].equalsIgnoreCase("all")) {
                    sender.sendMessage(ChatColor.RED + "Usage: /telteto creative all");
                    return true;
                }
                handleCreativeAll(sender);
            }
            case "tpall" -> {
                // Without a player name nothing is teleported; the name is resolved to an online
                // player in handleTpAll.
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /telteto tpall <joueur>");
                    return true;
                }
                handleTpAll(sender, args[1]);
            }
            case "glowall" -> handleGlowAll(sender);
            case "killall" -> handleKillAll(sender);
            // An unknown subcommand gets both the error line and the full help list.
            default -> {
                sender.sendMessage(ChatColor.RED + "Commande inconnue.");
                sendHelp(sender);
            }
        }

        return true;
    }

    /**
     * Lists each subcommand the switch accepts; a new case in onCommand needs its own line here,
     * or admins won't see it in the help.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "===== TelteTo Commands =====");
        sender.sendMessage(ChatColor.YELLOW + "/telteto info" + ChatColor.WHITE + " - Infos sur le plugin");
        sender.sendMessage(ChatColor.YELLOW + "/telteto list" + ChatColor.WHITE + " - Liste des viewers connectés");
        sender.sendMessage(ChatColor.YELLOW + "/telteto kick <username>" + ChatColor.WHITE + " - Retire un viewer");
        sender.sendMessage(ChatColor.YELLOW + "/telteto reload" + ChatColor.WHITE + " - Recharge la config");
        sender.sendMessage(ChatColor.YELLOW + "/telteto freeze" + ChatColor.WHITE + " - Gèle tous les NPCs");
        sender.sendMessage(ChatColor.YELLOW + "/telteto unfreeze" + ChatColor.WHITE + " - Dégèle tous les NPCs");
        sender.sendMessage(ChatColor.YELLOW + "/telteto stop" + ChatColor.WHITE + " - Empêche les viewers de rejoindre");
        sender.sendMessage(ChatColor.YELLOW + "/telteto start" + ChatColor.WHITE + " - Autorise les viewers à rejoindre");
        sender.sendMessage(ChatColor.YELLOW + "/telteto survival all" + ChatColor.WHITE + " - Tous les NPCs en survie");
        sender.sendMessage(ChatColor.YELLOW + "/telteto creative all" + ChatColor.WHITE + " - Tous les NPCs en créatif");
        sender.sendMessage(ChatColor.YELLOW + "/telteto tpall <joueur>" + ChatColor.WHITE + " - TP tous les NPCs vers un joueur");
        sender.sendMessage(ChatColor.YELLOW + "/telteto glowall" + ChatColor.WHITE + " - Active/désactive glow sur tous les NPCs");
        sender.sendMessage(ChatColor.YELLOW + "/telteto killall" + ChatColor.WHITE + " - Supprime tous les NPCs (Citizens et TelteTo)");
        sender.sendMessage(ChatColor.GOLD + "=============================");
    }

    private void handleReload(CommandSender sender) {
        // The confirmation is sent as soon as reloadAndRestartBot returns, without checking
        // whether the bot actually reconnected.
        plugin.reloadAndRestartBot();
        sender.sendMessage(ChatColor.GREEN + "Configuration rechargée et bot Twitch redémarré!");
    }

    private void handleStop(CommandSender sender) {
        // Only passes false to the plugin; no NPC is touched here.
        plugin.setAcceptingViewers(false);
        sender.sendMessage(ChatColor.RED + "Les viewers ne peuvent plus rejoindre.");
    }

    private void handleStart(CommandSender sender) {
        plugin.setAcceptingViewers(true);
        sender.sendMessage(ChatColor.GREEN + "Les viewers peuvent maintenant rejoindre.");
    }

    private void handleInfo(CommandSender sender) {
        String channel = plugin.getConfigManager().getTwitchChannel();
        // getNPCCount is not a plain read: it destroys any tracked NPC that is no longer spawned
        // and drops it from the map, so /telteto info also prunes the map.
        int viewers = plugin.getNPCManager().getNPCCount();
        int maxViewers = plugin.getConfigManager().getMaxViewers();
        // The null check comes first, so a missing bot reads as disconnected instead of throwing.
        boolean connected = plugin.getTwitchBot() != null && plugin.getTwitchBot().isConnected();

        sender.sendMessage(ChatColor.GOLD + "===== TelteTo Info =====");
        // A missing twitch.channel key comes back as ConfigManager's default and is shown as not
        // configured.
        sender.sendMessage(ChatColor.YELLOW + "Channel: " + ChatColor.WHITE + (channel.isEmpty() ? "Non configuré" : channel));
        sender.sendMessage(ChatColor.YELLOW + "Statut: " + (connected ? ChatColor.GREEN + "Connecté" : ChatColor.RED + "Déconnecté"));
        // With 3 spawned viewer NPCs and no max-viewers key, this prints 3/100, since 100 is
        // ConfigManager's default.
        sender.sendMessage(ChatColor.YELLOW + "Viewers: " + ChatColor.WHITE + viewers + "/" + maxViewers);
        sender.sendMessage(ChatColor.GOLD + "==========================");
    }

    private void handleList(CommandSender sender) {
        // The set is a copy of the map's lower-cased keys, taken after unspawned NPCs are pruned,
        // so names appear in lower case and in no fixed order.
        Set<String> viewers = plugin.getNPCManager().getAllNPCUsernames();
        int count = viewers.size();

        if (count == 0) {
            sender.sendMessage(ChatColor.YELLOW + "Aucun viewer connecté.");
            return;
        }

        sender.sendMessage(ChatColor.GOLD + "===== Viewers connectés (" + count + ") =====");
        for (String viewer : viewers) {
            sender.sendMessage(ChatColor.YELLOW + "- " + viewer);
        }
    }

    private void handleKick(CommandSender sender, String username) {
        // hasNPC also requires the NPC to be spawned, so a tracked but despawned viewer is
        // reported as not connected and stays in the map.
        if (!plugin.getNPCManager().hasNPC(username)) {
            sender.sendMessage(ChatColor.RED + "Ce viewer n'est pas connecté!");
            return;
        }

        // removeNPC only schedules the removal for a later tick, so the success message and the
        // chat announcement go out before the NPC is destroyed.
        plugin.getNPCManager().removeNPC(username);
        sender.sendMessage(ChatColor.GREEN + "Viewer " + username + " retiré!");

        // With no bot, the chat announcement is skipped but the in-game removal still goes ahead.
        if (plugin.getTwitchBot() != null) {
            plugin.getTwitchBot().sendMessage("@" + username + " a été retiré du jeu par un admin!");
        }
    }

    private void handleFreeze(CommandSender sender) {
        // The NPC manager cancels the wander task and any current path on a later tick; this
        // message is sent before that work runs.
        plugin.getNPCManager().freezeAllNPCs();
        sender.sendMessage(ChatColor.GREEN + "Tous les NPCs sont gelés.");
    }

    private void handleUnfreeze(CommandSender sender) {
        // Starts or restarts the wander timer; running unfreeze twice cancels the old timer, so
        // two timers never run at once.
        plugin.getNPCManager().unfreezeAllNPCs();
        sender.sendMessage(ChatColor.GREEN + "Tous les NPCs sont dégelés.");
    }

    private void handleSurvivalAll(CommandSender sender) {
        // Only NPCs whose entity is a Player change mode; the count is logged to the console, not
        // sent to the sender.
        plugin.getNPCManager().setAllGameMode(GameMode.SURVIVAL);
        sender.sendMessage(ChatColor.GREEN + "Tous les NPCs sont passés en mode Survie.");
    }

    private void handleCreativeAll(CommandSender sender) {
        plugin.getNPCManager().setAllGameMode(GameMode.CREATIVE);
        sender.sendMessage(ChatColor.GREEN + "Tous les NPCs sont passés en mode Créatif.");
    }

    private void handleTpAll(CommandSender sender, String playerName) {
        // Only online players can be found; an unknown or offline name stops here, with nothing
        // scheduled.
        Player target = Bukkit.getPlayer(playerName);
        if (target == null) {
            sender.sendMessage(ChatColor.RED + "Joueur non trouvé: " + playerName);
            return;
        }
        // The location is read now, so NPCs go to where the target stood when the command ran,
        // even if the target moves before the teleport tick.
        plugin.getNPCManager().teleportAllNPCs(target.getLocation());
        sender.sendMessage(ChatColor.GREEN + "Tous les NPCs ont été téléportés vers " + target.getName());
    }

    private void handleGlowAll(CommandSender sender) {
        // Each NPC flips on its own, so if some glow and some don't, the command swaps the two
        // groups instead of lining them up.
        plugin.getNPCManager().toggleAllGlow();
        sender.sendMessage(ChatColor.GREEN + "Glow basculé pour tous les NPCs.");
    }

    private void handleKillAll(CommandSender sender) {
        // This destroys every Citizens NPC on the server, not only TelteTo viewers.
        plugin.getNPCManager().killAllNPCs();
        sender.sendMessage(ChatColor.GREEN + "Tous les NPCs ont été supprimés.");
    }
}
