/*
 * Handles the admin-only /settings command: after the permission check, the first argument picks a
 * handler that writes the Twitch channel, the OAuth token or the viewer limit through the plugin's
 * config manager, or prints the current values. Each handler reports its result straight back to
 * the sender in chat. Every path returns true, so Bukkit never falls back to printing the
 * command's registered usage text.
 */
package com.telteto.plugin;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Settings Command Handler
 * Allows configuration through in-game commands
 */
public class SettingsCommand implements CommandExecutor {
    
    /**
     * The config manager is fetched from the plugin on every call rather than kept here, because
     * reloadAndRestartBot swaps in a new ConfigManager instance and a cached one would go stale.
     */
    private final TelteTo plugin;
    
    public SettingsCommand(TelteTo plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        
        // The check runs before anything else, so without telteto.admin even the help text and
        // /settings show are refused.
        if (!sender.hasPermission("telteto.admin")) {
            sender.sendMessage(ChatColor.RED + "Pas de permission!");
            return true;
        }
        
        if (args.length == 0) {
            sendSettingsHelp(sender);
            return true;
        }
        
        // Lowercasing lets CHANNEL or Show match. Only args[1] is used after this, so extra words
        // are dropped: "/settings channel my chan" stores just "my".
        switch (args[0].toLowerCase()) {
            case "channel":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /settings channel <nom_du_channel>");
                    return true;
                }
                handleChannelSetting(sender, args[1]);
                break;
                
            case "oauth":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /settings oauth <token>");
                    sender.sendMessage(ChatColor.YELLOW + "Obtiens ton token ici: https://twitchtokengenerator.com");
                    return true;
                }
                handleOAuthSetting(sender, args[1]);
                break;
                
            case "maxviewers":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /settings maxviewers <nombre>");
                    return true;
                }
                handleMaxViewersSetting(sender, args[1]);
                break;
                
            case "show":
                showCurrentSettings(sender);
                break;
                
            // An unknown subcommand shows the same help as calling /settings with no arguments.
            default:
                sendSettingsHelp(sender);
                break;
        }
        
        return true;
    }
    
    private void sendSettingsHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "===== TelteTo Settings =====");
        sender.sendMessage(ChatColor.YELLOW + "/settings channel <nom>" + ChatColor.WHITE + " - Definit le channel Twitch");
        sender.sendMessage(ChatColor.YELLOW + "/settings oauth <token>" + ChatColor.WHITE + " - Definit le token OAuth");
        sender.sendMessage(ChatColor.YELLOW + "/settings maxviewers <nombre>" + ChatColor.WHITE + " - Limite de viewers (défaut: 100)");
        sender.sendMessage(ChatColor.YELLOW + "/settings show" + ChatColor.WHITE + " - Affiche les paramètres actuels");
        sender.sendMessage(ChatColor.GOLD + "==============================");
        sender.sendMessage(ChatColor.AQUA + "Token OAuth: " + ChatColor.UNDERLINE + "https://twitchtokengenerator.com");
    }
    
    /**
     * The name is stored exactly as typed; TwitchBot lowercases it when it is built, so case here
     * does not change which channel is joined.
     */
    private void handleChannelSetting(CommandSender sender, String channel) {
        plugin.getConfigManager().setTwitchChannel(channel);
        sender.sendMessage(ChatColor.GREEN + "Channel configure: " + channel);
        sender.sendMessage(ChatColor.YELLOW + "Redemarre le serveur ou utilise /telteto reload");
    }
    
    /**
     * The token is echoed nowhere, neither in this reply nor in showCurrentSettings.
     */
    private void handleOAuthSetting(CommandSender sender, String token) {
        plugin.getConfigManager().setOAuthToken(token);
        sender.sendMessage(ChatColor.GREEN + "Token OAuth configure!");
        sender.sendMessage(ChatColor.YELLOW + "Redemarre le serveur ou utilise /telteto reload");
    }
    
    /**
     * Unlike channel and token, no restart hint is sent, since handleJoin reads the limit from the
     * config manager on each !join.
     */
    private void handleMaxViewersSetting(CommandSender sender, String maxStr) {
        try {
            int max = Integer.parseInt(maxStr);
            // Bounds are inclusive: "1" and "500" pass, while "0" or "501" are rejected without
            // saving anything.
            if (max < 1 || max > 500) {
                sender.sendMessage(ChatColor.RED + "Le nombre doit etre entre 1 et 500!");
                return;
            }
            plugin.getConfigManager().setMaxViewers(max);
            sender.sendMessage(ChatColor.GREEN + "Nombre max de viewers: " + max);
        } catch (NumberFormatException e) {
            // Reached for text such as "abc" or "1.5", and for digits beyond the int range, which
            // parseInt also rejects.
            sender.sendMessage(ChatColor.RED + "Nombre invalide!");
        }
    }
    
    /**
     * An empty channel or token shows as not configured; for the token only its presence is shown,
     * never its value.
     */
    private void showCurrentSettings(CommandSender sender) {
        String channel = plugin.getConfigManager().getTwitchChannel();
        String oauth = plugin.getConfigManager().getOAuthToken();
        int maxViewers = plugin.getConfigManager().getMaxViewers();
        
        sender.sendMessage(ChatColor.GOLD + "===== Paramètres actuels =====");
        sender.sendMessage(ChatColor.YELLOW + "Channel: " + ChatColor.WHITE + 
            (channel.isEmpty() ? ChatColor.RED + "Non configuré" : channel));
        sender.sendMessage(ChatColor.YELLOW + "OAuth Token: " + ChatColor.WHITE + 
            (oauth.isEmpty() ? ChatColor.RED + "Non configuré" : ChatColor.GREEN + "Configuré"));
        sender.sendMessage(ChatColor.YELLOW + "Max Viewers: " + ChatColor.WHITE + maxViewers);
        sender.sendMessage(ChatColor.GOLD + "==============================");
    }
}
