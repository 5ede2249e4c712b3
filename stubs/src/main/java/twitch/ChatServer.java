package twitch;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Stand-in for Twitch's chat server irc.chat.twitch.tv: TLS on the loopback address, port 6697,
 * with the certificate of the key store that javax.net.ssl.keyStore names (stubs/chat.p12). It
 * prints and keeps in {@link #received} each line a client sends, and notes the channel it JOINs.
 * Console lines: "PING", or "&lt;user&gt; &lt;message&gt;", sent to the joined channel as that viewer's
 * chat message.
 */
public class ChatServer {
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final ServerSocket serverSocket;
    private BufferedWriter client;
    private String channel;

    public ChatServer() throws IOException {
        serverSocket = SSLServerSocketFactory.getDefault().createServerSocket(6697, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "chat accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static void main(String[] args) throws IOException {
        ChatServer server = new ChatServer();
        System.out.println("Chat server on port 6697. Type PING, or <user> <message>.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                server.send(line);
            } catch (IOException e) {
                System.out.println("Client gone: " + e.getMessage());
            }
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                Thread reader = new Thread(() -> serve(socket), "chat client");
                reader.setDaemon(true);
                reader.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            synchronized (this) {
                client = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
            }
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println("< " + line);
                if (line.startsWith("JOIN #")) {
                    synchronized (this) {
                        channel = line.substring(6);
                    }
                }
                received.add(line);
            }
        } catch (IOException e) {
            System.out.println("Client gone: " + e.getMessage());
        }
    }

    /** Sends a console line to the last client: a PING, or a viewer's message to the joined channel. */
    public synchronized void send(String line) throws IOException {
        String[] words = line.trim().split(" ", 2);
        if (client == null || words[0].isEmpty()) {
            System.out.println("No client.");
            return;
        }
        String user = words[0].toLowerCase();
        String out = words[0].equals("PING") ? "PING :tmi.twitch.tv"
            : "@display-name=" + words[0] + " :" + user + "!" + user + "@" + user + ".tmi.twitch.tv PRIVMSG #" + channel + " :" + (words.length > 1 ? words[1] : "");
        System.out.println("> " + out);
        client.write(out + "\r\n");
        client.flush();
    }
}
