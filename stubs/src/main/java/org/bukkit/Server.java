package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import net.citizensnpcs.api.Citizens;

/**
 * Stand-in for the Minecraft server: loads the plug-in jars of its plugins folder by their
 * plugin.yml after enabling the Citizens stand-in, runs its main thread at 20 ticks a second, has
 * one op player online, and runs console lines as commands of the console on the main thread:
 * a plug-in's command, "kill &lt;name&gt;" (that entity dies) or "stop". What it prints, it also keeps
 * in {@link #output}, colour codes left out.
 */
public class Server {
    public final List<String> output = Collections.synchronizedList(new ArrayList<>());
    public final List<Player> players = new CopyOnWriteArrayList<>();
    public final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final File pluginsFolder;
    private final boolean withCitizens;
    private final PluginManager pluginManager = new PluginManager(this);
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private volatile boolean stopping;
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(File pluginsFolder, boolean withCitizens) {
        this.pluginsFolder = pluginsFolder;
        this.withCitizens = withCitizens;
        Bukkit.setServer(this);
        Player op = new Player("Admin", new Location(0, 64, 0), true);
        players.add(op);
        entities.add(op);
    }

    /** Starts the stand-in server in the current folder and reads console lines until "stop". */
    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("plugins"), true);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            server.console(line);
        }
        server.console("stop");
        server.awaitStop();
        System.exit(0);
    }

    /** Enables Citizens, then the plug-ins of the plugins folder, and starts the main thread. */
    public void start() throws Exception {
        if (withCitizens) {
            Citizens citizens = new Citizens();
            citizens.init(this, "Citizens", null, Map.of());
            pluginManager.addPlugin(citizens);
        }
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            pluginManager.loadPlugin(jar);
        }
        pluginManager.getPlugins().forEach(pluginManager::enablePlugin);
        Thread main = new Thread(this::tickLoop, "Server thread");
        main.start();
        print("Done! Type a command, or stop.");
    }

    private void tickLoop() {
        boolean last = false;
        while (!last) {
            last = stopping;
            long start = System.nanoTime();
            scheduler.tick();
            long rest = 50 - (System.nanoTime() - start) / 1_000_000;
            try {
                Thread.sleep(Math.max(0, rest));
            } catch (InterruptedException e) {
                return;
            }
        }
        print("Server stopped.");
        stopped.countDown();
    }

    /** Runs a console line on the main thread and returns once it has run. */
    public void console(String line) {
        run(console, line);
    }

    /** Runs a command line of this sender on the main thread and returns once it has run. */
    public void run(CommandSender sender, String line) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        scheduler.runTask(null, () -> {
            try {
                dispatch(sender, line);
            } finally {
                done.complete(null);
            }
        });
        done.orTimeout(30, TimeUnit.SECONDS).join();
    }

    /** Returns once the main thread has run this many more ticks. */
    public void waitTicks(long ticks) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        scheduler.runTaskTimer(null, () -> done.complete(null), ticks, 0);
        done.orTimeout(30, TimeUnit.SECONDS).join();
    }

    public void awaitStop() throws InterruptedException {
        stopped.await();
    }

    private void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        String name = words[0].toLowerCase().replaceFirst("^/", "");
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (name.isEmpty()) {
            return;
        }
        if (name.equals("stop")) {
            print("Stopping the server");
            List<JavaPlugin> plugins = new ArrayList<>(pluginManager.getPlugins());
            Collections.reverse(plugins);
            plugins.forEach(pluginManager::disablePlugin);
            stopping = true;
            return;
        }
        if (name.equals("kill") && args.length > 0) {
            Entity entity = entities.stream().filter(e -> e.getName().equalsIgnoreCase(args[0])).findFirst().orElse(null);
            if (entity instanceof LivingEntity living) {
                pluginManager.callEvent(new EntityDeathEvent(living));
                print("Killed " + entity.getName());
            } else {
                sender.sendMessage("No entity was found");
            }
            return;
        }
        PluginCommand command = pluginManager.getCommand(name);
        if (command == null) {
            sender.sendMessage("Unknown command.");
        } else {
            command.execute(sender, name, args);
        }
    }

    /** Prints a line at the console, without its colour codes, and keeps it in output. */
    public void print(String line) {
        String plain = line.replaceAll("§.", "");
        System.out.println(plain);
        output.add(plain);
    }

    public File getPluginsFolder() {
        return pluginsFolder;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public List<Player> getOnlinePlayers() {
        return players;
    }

    public Player getPlayer(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public int broadcastMessage(String message) {
        print("[Broadcast] " + message);
        return players.size();
    }
}
