/*
 * Connects to Twitch chat over TLS-secured IRC, joins one channel and reads it on a background
 * daemon thread. That thread answers PING and parses each PRIVMSG line into a username and text,
 * then hands recognised ! commands to the server's main thread, where they create, move or remove
 * NPCs through NPCManager and broadcast to players. The connected flag is shared between threads:
 * connect sets it, disconnect clears it, and the reading loop and sendMessage test it. connect
 * must run before sendMessage has any effect, and disconnect ends the session.
 */
package com.telteto.plugin;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;

public class TwitchBot {
    private final TelteTo plugin;
    private final String channel;
    private final String oauth;
    private final String botName;
    private Socket socket;
    private BufferedWriter writer;
    private BufferedReader reader;
    private Thread listenerThread;
    private boolean connected;
    
    public TwitchBot(TelteTo plugin, String channel, String oauth, String botName) {
        this.plugin = plugin;
        // Lowercased once here so the JOIN, PRIVMSG and PART lines all name the channel the same
        // way.
        this.channel = channel.toLowerCase();
        this.oauth = oauth;
        this.botName = botName;
    }
    
    public void connect() {
        SSLSocket sslSocket = null;
        try {
            plugin.getLogger().info("Connecting to Twitch IRC...");
            
            // Port 6697 is Twitch's TLS IRC port; setting the HTTPS endpoint identification
            // algorithm makes the handshake check that the certificate matches this host name.
            sslSocket = (SSLSocket) SSLSocketFactory.getDefault().createSocket("irc.chat.twitch.tv", 6697);
            SSLParameters sslParams = sslSocket.getSSLParameters();
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParams);
            // The handshake is started explicitly so certificate or TLS errors surface inside this
            // try rather than on the first write.
            sslSocket.startHandshake();
            socket = sslSocket;
            writer = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            
            // Authentification
            writer.write("PASS " + oauth + "\r\n");
            writer.write("NICK " + botName + "\r\n");
            writer.flush();
            
            // Request capabilities (essentiel pour lire les messages)
            writer.write("CAP REQ :twitch.tv/tags twitch.tv/commands twitch.tv/membership\r\n");
            writer.flush();
            
            // Join channel
            writer.write("JOIN #" + channel + "\r\n");
            writer.flush();
            
            // Set once the lines are written, not on any reply from the server, since none is read
            // here.
            connected = true;
            plugin.getLogger().info("Connected to #" + channel + " | Bot: " + botName);
            
            startListening();
            
        } catch (Exception e) {
            plugin.getLogger().severe("Twitch connection failed: " + e.getMessage());
            e.printStackTrace();
            // A socket made before the failure is closed, so a failed connect leaves none open.
            if (sslSocket != null) {
                try { sslSocket.close(); } catch (IOException ignored) { }
            }
        }
    }
    
    private void startListening() {
        // The loop ends when readLine returns null on a closed stream or when connected is false;
        // a closed socket makes readLine throw, and the catch logs only while still connected, so
        // a deliberate disconnect stays silent.
        listenerThread = new Thread(() -> {
            try {
                String line;
                while (connected && (line = reader.readLine()) != null) {
                    // Answering each PING keeps the server from dropping the bot as idle.
                    if (line.startsWith("PING")) {
                        writer.write("PONG :tmi.twitch.tv\r\n");
                        writer.flush();
                        continue;
                    }
                    
                    // A plain substring test; handleMessage then rejects any line that does not
                    // parse.
                    if (line.contains("PRIVMSG")) {
                        handleMessage(line);
                    }
                }
            } catch (Exception e) {
                if (connected) {
                    plugin.getLogger().severe("Twitch connection lost: " + e.getMessage());
                }
            }
        });
        // Daemon status keeps this thread from holding the JVM open at shutdown.
        listenerThread.setDaemon(true);
        listenerThread.start();
    }
    
    private void handleMessage(String line) {
        try {
            // Format Twitch : @tags :username!username@... PRIVMSG #channel :message
            if (!line.startsWith("@")) return;
            
            // Trace for "@id=1 :alice!alice@host PRIVMSG #chan :!join": the first " :" ends the
            // tags, rest is ":alice!alice@host PRIVMSG #chan :!join", the name runs from after ':'
            // to '!' giving "alice", and the text after the next " :" is "!join".
            int tagEnd = line.indexOf(" :");
            if (tagEnd == -1) return;
            
            String rest = line.substring(tagEnd + 1).trim();
            
            // Extract username
            int userStart = rest.indexOf(':') + 1;
            int excl = rest.indexOf('!', userStart);
            if (excl == -1) return;
            String username = rest.substring(userStart, excl);
            
            // Extract message (after the first " :" following the prefix)
            int msgColon = rest.indexOf(" :", excl);
            if (msgColon == -1) return;
            String message = rest.substring(msgColon + 2).trim();
            
            // Every parsed chat line is logged, not just commands.
            plugin.getLogger().info("[DEBUG] Username: " + username + " | Message: " + message);
            
            // Parsing stays on the reader thread, but NPC changes and broadcasts are queued onto
            // the main server thread through the scheduler.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // Lowercasing is only for matching; !chat takes its text from the original
                // message, so "!CHAT Hello" broadcasts "Hello". A bare "!chat" is ignored because
                // the trimmed text lacks the trailing space.
                String msg = message.toLowerCase().trim();
                
                if (msg.equals("!join")) {
                    plugin.getLogger().info("[DEBUG] !join DETECTED from " + username);
                    handleJoin(username);
                    
                } else if (msg.startsWith("!chat ")) {
                    plugin.getLogger().info("[DEBUG] !chat DETECTED");
                    handleChat(username, message.substring(6).trim());
                    
                } else if (msg.equals("!jump")) {
                    plugin.getLogger().info("[DEBUG] !jump DETECTED");
                    handleJump(username);
                    
                } else if (msg.equals("!crouch")) {
                    plugin.getLogger().info("[DEBUG] !crouch DETECTED");
                    handleCrouch(username);
                    
                } else if (msg.equals("!leave")) {
                    plugin.getLogger().info("[DEBUG] !leave DETECTED");
                    handleLeave(username);
                }
            });
            
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to parse line: " + line + " | Error: " + e.getMessage());
        }
    }
    
    /**
     * Checks run in order closed, full, already joined: with max 100 and 100 NPCs, a viewer who is
     * already in still gets the full reply.
     */
    private void handleJoin(String username) {
        // Vérifier si le jeu est ouvert
        if (!plugin.isAcceptingViewers()) {
            sendMessage("@" + username + " game is currently CLOSED. Try later!");
            return;
        }
        
        // Vérifier la limite de viewers
        int max = plugin.getConfigManager().getMaxViewers();
        int current = plugin.getNPCManager().getNPCCount();
        
        if (current >= max) {
            sendMessage("Sorry @" + username + ", server is full! (" + max + " max)");
            return;
        }
        
        if (plugin.getNPCManager().hasNPC(username)) {
            sendMessage("@" + username + " you're already in!");
            return;
        }
        
        plugin.getNPCManager().createNPC(username);
        sendMessage("@" + username + " joined the game! PogChamp");
        Bukkit.broadcastMessage(ChatColor.GREEN + "[Twitch] " + ChatColor.YELLOW + username + ChatColor.WHITE + " joined the game!");
    }
    
    private void handleLeave(String username) {
        if (!plugin.getNPCManager().hasNPC(username)) {
            sendMessage("@" + username + " you're not in the game!");
            return;
        }
        
        plugin.getNPCManager().removeNPC(username);
        sendMessage("@" + username + " left the game.");
        Bukkit.broadcastMessage(ChatColor.RED + "[Twitch] " + ChatColor.YELLOW + username + ChatColor.WHITE + " left.");
    }
    
    /**
     * Chat from viewers without an NPC is answered with a hint and never broadcast.
     */
    private void handleChat(String username, String msg) {
        if (!plugin.getNPCManager().hasNPC(username)) {
            sendMessage("@" + username + " do !join first to chat!");
            return;
        }
        
        String clean = msg.trim();
        if (clean.isEmpty()) return;
        
        Bukkit.broadcastMessage(ChatColor.LIGHT_PURPLE + "[Twitch] " + ChatColor.AQUA + username + ChatColor.WHITE + ": " + clean);
    }
    
    /**
     * Jump and crouch from viewers without an NPC are ignored with no reply.
     */
    private void handleJump(String username) {
        if (plugin.getNPCManager().hasNPC(username)) {
            plugin.getNPCManager().makeNPCJump(username);
        }
    }
    
    private void handleCrouch(String username) {
        if (plugin.getNPCManager().hasNPC(username)) {
            plugin.getNPCManager().toggleNPCSneak(username);
        }
    }
    
    /**
     * Silently does nothing when not connected, so callers need no check of their own.
     */
    public void sendMessage(String msg) {
        if (connected && writer != null) {
            try {
                writer.write("PRIVMSG #" + channel + " :" + msg + "\r\n");
                writer.flush();
            } catch (IOException e) {
                plugin.getLogger().warning("Failed to send message: " + e.getMessage());
            }
        }
    }
    
    public void disconnect() {
        // Cleared first so the reader thread's exception from the socket closing below is not
        // logged as a lost connection.
        connected = false;
        try {
            if (writer != null) {
                writer.write("PART #" + channel + "\r\n");
                writer.flush();
            }
        } catch (Exception e) { }
        // Closed in its own try, so a PART that fails on a dropped connection still closes it.
        try {
            if (socket != null) socket.close();
        } catch (Exception e) { }
        if (listenerThread != null) {
            listenerThread.interrupt();
        }
        plugin.getLogger().info("Disconnected from Twitch");
    }
    
    /**
     * Reflects only the flag; a connection dropped by the server leaves it true until disconnect
     * runs.
     */
    public boolean isConnected() {
        return connected;
    }
}
