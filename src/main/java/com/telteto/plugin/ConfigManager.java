/*
 * Wraps the plugin's FileConfiguration for the Twitch channel, the OAuth token and the viewer cap.
 * Reads fall back to defaults, and every setter writes the config file to disk straight after
 * changing the value.
 */
package com.telteto.plugin;

import org.bukkit.configuration.file.FileConfiguration;

public class ConfigManager {
    private final TelteTo plugin;
    /**
     * Captured once from plugin.getConfig() in the constructor; every getter and setter works on
     * this object.
     */
    private final FileConfiguration config;

    public ConfigManager(TelteTo plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }

    public String getTwitchChannel() {
        return config.getString("twitch.channel", "");
    }

    public String getOAuthToken() {
        String token = config.getString("twitch.oauth-token", "");
        // A token without the oauth: prefix is logged as a warning on every read, but is still
        // returned unchanged.
        if (!token.startsWith("oauth:")) {
            plugin.getLogger().warning("Le token OAuth doit commencer par 'oauth:'");
        }
        return token;
    }

    public int getMaxViewers() {
        return config.getInt("max-viewers", 100);
    }

    public void setTwitchChannel(String channel) {
        config.set("twitch.channel", channel);
        plugin.saveConfig();
    }

    public void setOAuthToken(String token) {
        config.set("twitch.oauth-token", token);
        plugin.saveConfig();
    }

    public void setMaxViewers(int max) {
        config.set("max-viewers", max);
        plugin.saveConfig();
    }
}
