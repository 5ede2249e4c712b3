/*
 * Gives each test a new server started in its own temporary folder, with the built plug-in jar
 * copied into plugins. All tests share one ChatServer that the bot connects to, and the base class
 * adds helpers to run console lines, send chat and wait for output or replies. Each server keeps
 * its own output list, so output starts empty per test, while the shared chat log is cleared
 * before each test instead.
 */
package com.telteto.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import twitch.ChatServer;

/**
 * Starts the stand-in server with target/TelteTo.jar in its plugins folder, as a real server loads
 * it, and the chat stand-in that the bot reaches as irc.chat.twitch.tv.
 */
abstract class ServerTestBase {
    /**
     * Static, so one chat server lives across all tests; only its received log is reset per test.
     */
    static ChatServer chat;

    @TempDir
    Path dir;
    Server server;
    TelteTo plugin;

    @BeforeEach
    void startServers() throws Exception {
        if (chat == null) {
            chat = new ChatServer();
        }
        chat.received.clear();
        server = startServer(true);
    }

    Server startServer(boolean withCitizens) throws Exception {
        Path plugins = Files.createDirectories(dir.resolve("plugins"));
        // The jar path comes from the plugin.jar system property; replacing it lets a test start a
        // second server in the same folder.
        Files.copy(Path.of(System.getProperty("plugin.jar")), plugins.resolve("TelteTo.jar"), StandardCopyOption.REPLACE_EXISTING);
        Server started = new Server(plugins.toFile(), withCitizens);
        started.start();
        // Looked up after start, so it is the instance the server loaded, whether it stayed
        // enabled or disabled itself.
        plugin = (TelteTo) started.getPluginManager().getPlugin("TelteTo");
        return started;
    }

    @AfterEach
    void stopServer() throws Exception {
        // A stopped server has no main thread left to run the stop line, so calling stop again
        // would block until the 30 s timeout of Server.run.
        if (!printed("Server stopped.")) {
            stop();
        }
    }

    void stop() throws InterruptedException {
        server.console("stop");
        server.awaitStop();
    }

    boolean printed(String text) {
        return count(text) > 0;
    }

    long count(String text) {
        // Counts lines that contain the text, not equal lines, over a copy of the output, since
        // the main thread may be adding to it.
        return List.copyOf(server.output).stream().filter(line -> line.contains(text)).count();
    }

    void assertPrinted(String... texts) {
        for (String text : texts) {
            assertTrue(printed(text), "not printed: " + text);
        }
    }

    String config() throws IOException {
        return Files.readString(dir.resolve("plugins/TelteTo/config.yml"));
    }

    /** Sets a channel and a token, reloads, and waits for the bot to join the channel. */
    void connectBot() {
        server.console("settings channel chan");
        server.console("settings oauth oauth:token");
        server.console("telteto reload");
        await(() -> chat.received.contains("JOIN #chan"));
    }

    /** Sends a viewer's chat message, as the chat stand-in's console does. */
    void say(String user, String message) throws IOException {
        chat.send(user + " " + message);
    }

    void awaitReply(String text) {
        // A reply is the exact PRIVMSG line the chat server got on #chan, the channel connectBot
        // sets.
        await(() -> chat.received.contains("PRIVMSG #chan :" + text));
    }

    static void await(BooleanSupplier condition) {
        // Polls every 20 ms for up to 10 s and fails the test when the time runs out.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
