/*
 * Main plugin class that wires everything at enable: it writes the default config, stops if the
 * Citizens plugin is absent, builds the config and NPC managers, registers the two command
 * executors and two listeners, then starts the Twitch bot when a channel and token are set. Other
 * classes reach the managers, the bot and the acceptingViewers flag through its getters. onDisable
 * disconnects the bot and removes all NPCs, with null checks because enabling may have ended
 * early.
 */
package com.telteto.plugin;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * TelteTo - Visualisez votre stream Twitch en tant que NPCs dans Minecraft
 */
public class TelteTo extends JavaPlugin {
    
    /**
     * Stays null when startTwitchBot returns early for a missing channel or token, so getTwitchBot
     * can return null.
     */
    private TwitchBot twitchBot;
    private NPCManager npcManager;
    private ConfigManager configManager;
    
    // Réception des viewers ouverte par défaut
    private boolean acceptingViewers = true;
    
    @Override
    public void onEnable() {
        getLogger().info("=================================");
        getLogger().info(" TelteTo est en train de démarrer!");
        getLogger().info("=================================");
        
        // Sauvegarder la config par défaut si elle n'existe pas
        saveDefaultConfig();
        
        // Vérifier si Citizens est installé
        if (!Bukkit.getPluginManager().isPluginEnabled("Citizens")) {
            getLogger().severe("Citizens requis mais non trouvé ! Désactivation...");
            // Returning here leaves every manager null, which is why onDisable tests each one
            // before use.
            Bukkit.getPluginManager().disablePlugin(this);
            return;
        }
        
        // Initialiser les managers
        configManager = new ConfigManager(this);
        // Both managers are built before the commands and listeners are registered, since
        // npcManager is itself registered as a listener below.
        npcManager = new NPCManager(this);
        
        // Enregistrer les commandes
        getCommand("telteto").setExecutor(new CommandHandler(this));
        getCommand("settings").setExecutor(new SettingsCommand(this));
        
        // Enregistrer les listeners
        getServer().getPluginManager().registerEvents(npcManager, this);
        getServer().getPluginManager().registerEvents(new OneLifeListener(this), this);
        
        // Démarrer le bot Twitch
        startTwitchBot();
        
        getLogger().info("TelteTo activé avec succès!");
    }
    
    @Override
    public void onDisable() {
        if (twitchBot != null) {
            twitchBot.disconnect();
        }
        if (npcManager != null) {
            npcManager.removeAllNPCs();
        }
        getLogger().info("TelteTo désactivé!");
    }
    
    private void startTwitchBot() {
        // Both values are read directly from the plugin config file, not through configManager.
        String channel = getConfig().getString("twitch.channel");
        String oauth = getConfig().getString("twitch.oauth-token");
        
        if (channel == null || channel.isEmpty()) {
            getLogger().warning("Aucun channel Twitch configuré!");
            getLogger().warning("Utilisez /settings pour configurer le plugin");
            return;
        }
        
        if (oauth == null || oauth.isEmpty()) {
            getLogger().warning("Aucun token OAuth configuré!");
            getLogger().warning("Visitez: https://twitchtokengenerator.com");
            return;
        }
        
        // Lancer le bot Twitch
        twitchBot = new TwitchBot(this, channel, oauth, "twitchintbot");
        twitchBot.connect();
    }
    
    /**
     * reloadConfig rereads the file and a fresh ConfigManager is made over it; the running bot is
     * disconnected before startTwitchBot so two listener threads never read chat at once.
     */
    public void reloadAndRestartBot() {
        reloadConfig();
        configManager = new ConfigManager(this);
        if (twitchBot != null) {
            twitchBot.disconnect();
        }
        startTwitchBot();
    }
    
    public NPCManager getNPCManager() {
        return npcManager;
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    public TwitchBot getTwitchBot() {
        return twitchBot;
    }
    
    /** In this version a viewer's NPC that dies always leaves the game. */
    public boolean isOneLifeEnabled() {
        return true;
    }
    
    /**
     * Read by TwitchBot.handleJoin, so turning it off only blocks new !join requests and leaves
     * existing NPCs in place.
     */
    public boolean isAcceptingViewers() {
        return acceptingViewers;
    }
    
    public void setAcceptingViewers(boolean value) {
        this.acceptingViewers = value;
    }
}
