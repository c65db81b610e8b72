import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the game's HTTP server, for trying and testing the online features on this
 * machine: it listens on 127.0.0.1, reads each request as Sprite.openPost writes it and answers
 * each command in the form its caller in the game reads. Registered names and submitted scores are
 * kept in memory while it runs: one top-list entry per user, raised by a higher score.
 * Run: java stubs/GameServer.java [port] (default 8765).
 */
public class GameServer {
    // user id -> registered name, and name -> PIN
    static final Map<String, String> names = new HashMap<>();
    static final Map<String, String> pins = new HashMap<>();
    // user id -> name and best score
    static final Map<String, Object[]> scores = new LinkedHashMap<>();
    static final List<Integer> ratings = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] reply;
            try (DataInputStream in = new DataInputStream(exchange.getRequestBody())) {
                reply = answer(in);
            } catch (IOException e) {
                reply = null;
            }
            if (reply == null) {
                exchange.sendResponseHeaders(400, -1);
            } else {
                exchange.sendResponseHeaders(200, reply.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("game server on 127.0.0.1:" + port);
    }

    static synchronized byte[] answer(DataInputStream in) throws IOException {
        if (in.readInt() != 90001) {
            return null;
        }
        String user = in.readUTF();
        in.readInt(); // device id
        in.readInt(); // game id
        in.readUTF(); // language
        in.readInt();
        in.readInt(); // buffer size
        String command = in.readUTF();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header that Sprite.readResponse skips.
        out.writeLong(0);
        out.writeInt(0);
        out.writeUTF("");
        out.writeInt(0);
        switch (command) {
            case "LookupUserProp": {
                String key = in.readUTF();
                String name = names.get(user);
                if (key.equals("FRIENDS")) {
                    List<String> others = new ArrayList<>(names.values());
                    others.remove(name);
                    out.writeInt(1);
                    out.writeUTF(String.join(",", others));
                } else if (name != null) {
                    out.writeInt(1);
                    out.writeUTF(name);
                } else {
                    out.writeInt(-40);
                    out.writeUTF("");
                }
                break;
            }
            case "REGISTERUSER": {
                String name = in.readUTF();
                String pin = in.available() > 0 ? in.readUTF() : null;
                String owner = null;
                for (Map.Entry<String, String> e : names.entrySet()) {
                    if (e.getValue().equalsIgnoreCase(name)) {
                        owner = e.getKey();
                    }
                }
                // A name of another user can be logged in to only with its PIN.
                if (owner != null && !owner.equals(user) && (pin == null || !pin.equals(pins.get(name)))) {
                    out.writeInt(-2);
                    out.writeUTF("The name " + name + " is taken.");
                } else {
                    names.put(user, name);
                    if (pin != null) {
                        pins.put(name, pin);
                    }
                    out.writeInt(1);
                    out.writeUTF("Welcome, " + name + "!");
                }
                break;
            }
            case "RATEGAME":
                ratings.add(in.readInt());
                out.writeInt(1);
                break;
            case "addHighScore": {
                int score = in.readInt();
                in.readUTF(); // device
                String name = in.readUTF();
                if (name.isEmpty()) {
                    name = names.getOrDefault(user, "???");
                }
                Object[] entry = scores.get(user);
                if (entry == null || (Integer) entry[1] < score) {
                    scores.put(user, new Object[] { name, score });
                }
                out.writeInt(1);
                out.writeUTF("Your score " + score + " is in the top list.");
                break;
            }
            case "getHighScore": {
                in.readInt(); // first entry
                in.readInt(); // mode
                in.readUTF(); // device
                List<Object[]> list = new ArrayList<>(scores.values());
                list.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
                int n = Math.min(10, list.size());
                out.writeInt(1);
                out.writeUTF("Top list");
                out.writeInt(0);
                out.writeInt(1); // version
                out.writeInt(0);
                out.writeInt(n);
                for (int i = 0; i < n; i++) {
                    out.writeInt(i + 1);
                    out.writeUTF((String) list.get(i)[0]);
                    out.writeInt((Integer) list.get(i)[1]);
                    out.writeUTF("");
                }
                break;
            }
            default:
                return null;
        }
        out.flush();
        return bytes.toByteArray();
    }
}
