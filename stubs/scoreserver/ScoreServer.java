/*
 * Stand-in for Clay Pigeons' online score server (the URL in the MIDlet property G4RT-Net).
 * The real server is the game's own online service and is not rebuilt: this plain stand-in
 * keeps each player's best score in memory and answers with the whole table, best first, in
 * the form ScoreSubmitter.run reads (no More games package, no message).
 * Start: java stubs/scoreserver/ScoreServer.java [port]   (default 8642, path /score, loopback)
 */
package scoreserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {

    static class Entry {
        long id;
        String nick;
        long score;
    }

    private final List<Entry> table = new ArrayList<Entry>();
    private long lastId;
    private HttpServer server;

    public ScoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/score", this::exchange);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void exchange(HttpExchange exchange) throws IOException {
        String form = new DataInputStream(exchange.getRequestBody()).readUTF();
        long id = 0;
        long score = 0;
        String nick = "";
        for (String line : form.split("\n")) {
            int eq = line.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String key = line.substring(0, eq);
            String value = line.substring(eq + 1);
            if (key.equals("ID")) {
                id = Long.parseLong(value);
            } else if (key.equals("score")) {
                score = Long.parseLong(value);
            } else if (key.equals("nick")) {
                nick = value;
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        synchronized (table) {
            if (id == 0) {
                id = ++lastId;
            }
            keepBest(id, nick, score);
            int own = -1;
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i).id == id) {
                    own = i;
                }
            }
            out.writeShort(0);                 // no More games package
            out.writeUTF("");                  // no message
            out.writeLong(id);
            out.writeLong(table.size());       // borderIndex: every row is ranked from the top
            out.writeLong(table.size());       // entries
            out.writeLong(table.size());       // rows
            out.writeLong(own);                // the index of the player's own row
            for (Entry entry : table) {
                out.writeUTF(entry.nick);
                out.writeUTF(Long.toString(entry.score));
            }
        }
        exchange.sendResponseHeaders(200, bytes.size());
        OutputStream body = exchange.getResponseBody();
        body.write(bytes.toByteArray());
        body.close();
    }

    // Keeps the player's best score, under the name last sent with it; a player with no score has no row.
    private void keepBest(long id, String nick, long score) {
        Entry entry = null;
        for (Entry e : table) {
            if (e.id == id) {
                entry = e;
            }
        }
        if (score <= 0 || entry != null && entry.score >= score) {
            return;
        }
        if (entry == null) {
            entry = new Entry();
            entry.id = id;
        } else {
            table.remove(entry);
        }
        entry.nick = nick;
        entry.score = score;
        int at = 0;
        while (at < table.size() && table.get(at).score >= score) {
            at++;
        }
        table.add(at, entry);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8642;
        new ScoreServer(port);
        System.out.println("Clay Pigeons score server stand-in on http://localhost:" + port + "/score");
    }
}
