package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

/**
 * Stand-in for Bukkit's PluginManager: loads the plug-in jars by their plugin.yml, enables and
 * disables them, and calls the @EventHandler methods of the registered listeners.
 */
public class PluginManager {
    private final Server server;
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<String, JavaPlugin> commandOwners = new LinkedHashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /** Makes the plug-in of a jar from its plugin.yml: its main class, name and commands. */
    @SuppressWarnings("unchecked")
    public void loadPlugin(File file) throws Exception {
        URLClassLoader jar = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        Map<String, Object> description;
        try (InputStream in = jar.findResource("plugin.yml").openStream()) {
            description = new Yaml().load(in);
        }
        JavaPlugin plugin = (JavaPlugin) jar.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> own = new LinkedHashMap<>();
        for (String name : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            own.put(name, new PluginCommand());
            commandOwners.put(name, plugin);
        }
        plugin.init(server, (String) description.get("name"), jar, own);
        plugins.add(plugin);
    }

    /** Adds a plug-in that the server holds itself, not from a jar. */
    public void addPlugin(JavaPlugin plugin) {
        plugins.add(plugin);
    }

    public List<JavaPlugin> getPlugins() {
        return plugins;
    }

    public JavaPlugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equals(name)).findFirst().orElse(null);
    }

    public boolean isPluginEnabled(String name) {
        JavaPlugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    public void enablePlugin(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getName());
        plugin.setEnabled(true);
    }

    public void disablePlugin(JavaPlugin plugin) {
        plugin.setEnabled(false);
    }

    /** The command of an enabled plug-in by that name, or null. */
    public PluginCommand getCommand(String name) {
        JavaPlugin owner = commandOwners.get(name);
        return owner != null && owner.isEnabled() ? owner.getCommand(name) : null;
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        listeners.add(listener);
    }

    /** Calls each @EventHandler method whose parameter takes this event, listener by listener. */
    public void callEvent(Object event) {
        for (Listener listener : List.copyOf(listeners)) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
