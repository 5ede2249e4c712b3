package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Stand-in for Bukkit's JavaPlugin: a plug-in's name, data folder plugins/&lt;name&gt;/, logger,
 * config.yml and commands, as the stand-in server gives them when it loads the plug-in.
 */
public abstract class JavaPlugin {
    private Server server;
    private String name;
    private File dataFolder;
    private URLClassLoader jar;
    private Map<String, PluginCommand> commands;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Called by the stand-in server once it has made the plug-in; jar is null for a built-in one. */
    public final void init(Server server, String name, URLClassLoader jar, Map<String, PluginCommand> commands) {
        this.server = server;
        this.name = name;
        this.jar = jar;
        this.commands = commands;
        this.dataFolder = new File(server.getPluginsFolder(), name);
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                server.print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final String getName() {
        return name;
    }

    public final Server getServer() {
        return server;
    }

    public final Logger getLogger() {
        return logger;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml again into a new object, as a real server does. */
    public void reloadConfig() {
        try {
            // No defaults are taken from the jar's config.yml, so a missing key gives the getter's
            // own default; Bukkit's reloadConfig adds the jar's file as defaults.
            config = FileConfiguration.load(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            // On a read error the previous object stays, or null on first use, while Bukkit's
            // loader logs the error and gives an empty configuration.
            logger.severe("Cannot load config.yml: " + e.getMessage());
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            logger.severe("Cannot save config.yml: " + e.getMessage());
        }
    }

    /** Writes the jar's config.yml to the data folder, unless a config.yml is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        URL resource = jar == null ? null : jar.findResource("config.yml");
        // A jar without config.yml is skipped without notice, while Bukkit's saveResource throws
        // IllegalArgumentException.
        if (file.exists() || resource == null) {
            return;
        }
        try (InputStream in = resource.openStream()) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.severe("Cannot save config.yml: " + e.getMessage());
        }
    }
}
