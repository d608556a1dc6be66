/*
 * Checks the local and online high score tables. Local scores are either written straight into the
 * game's save data or reached by losing a game with a top score and entering a name. Online scores
 * go to the bundled ScoreServer, to a port with no listener, or to Answering. Answering is an
 * in-process HTTP server that records each request's form and replies with bytes built by answer
 * and morePage. The G4RT-Net and G4RT-More properties given to Phone decide whether online scores
 * and More games are offered.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import scoreserver.ScoreServer;

public class ScoresTest {
    /**
     * Binding port 0 lets the system pick a free port; the socket is closed at once, so nothing
     * listens there until a server is started on it.
     */
    private static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** A best local score, as name entry leaves it in the save data. */
    private static void best(Phone phone, String name, int score) throws Exception {
        // The first name slot starts at offset 44 and the first score slot at 252 of the save
        // data.
        phone.call(null, "GameCanvas2.writeStringAt", name, 44);
        phone.call(null, "GameCanvas2.writeIntAt", score, 252);
    }

    private static void onlineScores(Phone phone, int state) throws Exception {
        // The labels come from the game's string table rather than being written out, so these
        // steps work in whatever language the game is set to.
        phone.choose(phone.string(16));
        phone.choose(phone.string(34));
        phone.until(state);
    }

    /**
     * Copies a String[] field into a list, so a whole column can be compared through toString in
     * one assertion.
     */
    private static List<String> column(Phone phone, String field) throws Exception {
        List<String> column = new ArrayList<String>();
        for (String cell : (String[]) phone.get(field)) {
            column.add(cell);
        }
        return column;
    }

    /** A new game lost with 20 points, a top score, through Game over to name entry. */
    private static void toNameEntry(Phone phone) throws Exception {
        phone.newGame();
        // 20 points miss level 1's goal, so the game ends, yet on an empty table they are a top
        // score; state 13 is the name entry.
        phone.endLevel(20);
        phone.key(Phone.SOFT_LEFT);
        phone.until(16);
        assertEquals("Game over: A new high score: 20!", phone.page());
        phone.key(Phone.SOFT_LEFT);
        phone.until(13);
    }

    @Test
    public void topScoreTakesANameThenTheLocalTableShowsIt() throws Exception {
        try (Phone phone = new Phone()) {
            phone.toMenu(false);
            toNameEntry(phone);
            assertEquals("Player", phone.get("MenuScreen.enteredName"));
            // Each LEFT deletes a character, so six empty the six-letter default name.
            for (int i = 0; i < 6; i++) {
                phone.key(Phone.LEFT);
            }
            assertEquals("", phone.get("MenuScreen.enteredName"));
            phone.key(Phone.FIRE);
            assertEquals("an empty name is not taken", 13, phone.state());
            // Key 2 pressed twice cycles to its second letter, b. The 600 ms pause lets that
            // letter settle, so key 3 starts a new letter, d, instead of cycling.
            phone.key('2');
            phone.key('2');
            Thread.sleep(600);
            phone.key('3');
            assertEquals("bd", phone.get("MenuScreen.enteredName"));
            phone.key(Phone.FIRE);
            phone.until(19);
            assertEquals("bd", column(phone, "MenuScreen.entryNames").get(0));
            assertEquals("20", column(phone, "MenuScreen.entryScores").get(0));
            // The new row ranks 0, the top. SOFT_LEFT then offers to send it online (state 22),
            // and SOFT_RIGHT declines.
            assertEquals(0, phone.num("MenuScreen.newEntryRank"));
            phone.key(Phone.SOFT_LEFT);
            phone.until(22);
            assertEquals("New record: Send your score to the online table?", phone.page());
            phone.key(Phone.SOFT_RIGHT);
            phone.until(7);
        }
    }

    @Test
    public void localTableKeepsTheBestEightInOrder() throws Exception {
        try (Phone phone = new Phone()) {
            // State 0 comes before the sound question, and the table is filled meanwhile with
            // scores from 80 down to 10.
            phone.until(0);
            for (int i = 0; i < 8; i++) {
                // Slot i holds its name at 44 + 26·i and its score at 252 + 6·i.
                phone.call(null, "GameCanvas2.writeStringAt", "P" + (80 - 10 * i), 44 + i * 26);
                phone.call(null, "GameCanvas2.writeIntAt", 80 - 10 * i, 252 + i * 6);
            }
            phone.set("GameCanvas2.coins", 45);
            // 45 beats 40 but not 50, so it takes slot 4 after 80, 70, 60 and 50; insertScore
            // shifts the rest down, and 10 falls off the end.
            assertEquals(4, phone.call(null, "MenuScreen.findRankSlot"));
            phone.set("MenuScreen.enteredName", "New");
            phone.call(null, "MenuScreen.insertScore");
            phone.set("GameCanvas2.coins", 20);
            // After that insert the lowest score is 20, so another 20 finds no slot.
            assertEquals("no place for a score equal to the lowest", -1, phone.call(null, "MenuScreen.findRankSlot"));
            phone.toMenu(false);
            phone.choose("High scores");
            phone.choose("Local scores");
            phone.until(19);
            assertEquals("[P80, P70, P60, P50, New, P40, P30, P20]", column(phone, "MenuScreen.entryNames").toString());
            assertEquals("[80, 70, 60, 50, 45, 40, 30, 20]", column(phone, "MenuScreen.entryScores").toString());
            assertEquals("[1, 2, 3, 4, 5, 6, 7, 8]", column(phone, "MenuScreen.entryRanks").toString());
        }
    }

    @Test
    public void withoutNetworkHighScoresIsTheLocalTableAndNoPromptFollows() throws Exception {
        // G4RT-Net set to 0 leaves out the network. The main menu then offers Local scores itself,
        // and after a name is entered the table returns straight to the menu with no sending
        // prompt.
        try (Phone phone = new Phone("G4RT-Net: 0")) {
            phone.toMenu(false);
            phone.choose("Local scores");
            phone.until(19);
            phone.key(Phone.SOFT_LEFT);
            phone.until(7);
            toNameEntry(phone);
            phone.key(Phone.FIRE);
            phone.until(19);
            phone.key(Phone.SOFT_LEFT);
            phone.until(7);
        }
    }

    @Test
    public void onlineScoresOfTwoPlayersComeBackRankedWithTheSendersRowMarked() throws Exception {
        // Each Phone has its own in-memory record stores, so Ann and Bob are two separate players
        // of one ScoreServer; finally stops the server even if an assertion fails.
        int port = freePort();
        ScoreServer server = new ScoreServer(port);
        try {
            String net = "G4RT-Net: http://localhost:" + port + "/score";
            try (Phone ann = new Phone(net)) {
                best(ann, "Ann", 50);
                ann.toMenu(false);
                onlineScores(ann, 18);
                assertEquals("[Ann]", column(ann, "MenuScreen.entryNames").toString());
                // The marked row is the sender's: index 0 for Ann, and index 1 for Bob, whose 30
                // ranks under Ann's 50.
                assertEquals(0, ann.num("MenuScreen.newEntryRank"));
            }
            try (Phone bob = new Phone(net)) {
                best(bob, "Bob", 30);
                bob.toMenu(false);
                onlineScores(bob, 18);
                assertEquals("[Ann, Bob]", column(bob, "MenuScreen.entryNames").toString());
                assertEquals("[50, 30]", column(bob, "MenuScreen.entryScores").toString());
                assertEquals("[1, 2]", column(bob, "MenuScreen.entryRanks").toString());
                assertEquals(1, bob.num("MenuScreen.newEntryRank"));
                bob.key(Phone.SOFT_LEFT);
                bob.until(7);
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableServerGivesTheErrorScreen() throws Exception {
        // A port just freed has no listener, so the request fails and the error page, state 15,
        // shows.
        try (Phone phone = new Phone("G4RT-Net: http://localhost:" + freePort() + "/score")) {
            phone.toMenu(false);
            onlineScores(phone, 15);
            assertEquals("No connection: The online scores could not be reached. Please try again later.", phone.page());
            phone.key(Phone.SOFT_LEFT);
            phone.until(7);
        }
    }

    /** A score server of the test's own, giving the answers the stand-in does not. */
    private static class Answering implements AutoCloseable {
        /**
         * Each request body is read as one writeUTF string, the form the game sends.
         */
        final List<String> forms = new ArrayList<String>();
        final HttpServer server;

        Answering(final byte[] answer) throws Exception {
            // Port 0 on the loopback address takes any free port, and net reads back the one
            // bound.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/score", exchange -> {
                forms.add(new DataInputStream(exchange.getRequestBody()).readUTF());
                exchange.sendResponseHeaders(200, answer.length);
                OutputStream body = exchange.getResponseBody();
                body.write(answer);
                body.close();
            });
            server.start();
        }

        String net() {
            return "G4RT-Net: http://localhost:" + server.getAddress().getPort() + "/score";
        }

        public void close() {
            server.stop(0);
        }
    }

    /** An answer: a More games package, a message, the player's id, and a one-row table. */
    private static byte[] answer(byte[] pack, String message, long id) throws Exception {
        // The answer holds the package length as a short followed by its bytes, the message, the
        // id as a long, four longs, then one name and one score as strings.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(pack.length);
        out.write(pack);
        out.writeUTF(message);
        out.writeLong(id);
        for (long value : new long[] {1, 1, 1, 0}) {
            out.writeLong(value);
        }
        out.writeUTF("Zoe");
        out.writeUTF("70");
        return bytes.toByteArray();
    }

    private static byte[] morePage(String title, String link) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // A long, eight strings and two zero shorts; the first string is the title and the second
        // the text that the page shows later.
        out.writeLong(7);
        for (String text : new String[] {title, "Text", "", "", link, "", "", "Go"}) {
            out.writeUTF(text);
        }
        out.writeShort(0);
        out.writeShort(0);
        return bytes.toByteArray();
    }

    @Test
    public void serverMessageIsShownBeforeTheTable() throws Exception {
        // The message Hello is shown first as state 29, and SOFT_LEFT then reaches the table sent
        // in the answer.
        try (Answering server = new Answering(answer(new byte[0], "Hello", 5)); Phone phone = new Phone(server.net())) {
            phone.toMenu(false);
            onlineScores(phone, 29);
            assertEquals("[Hello]", column(phone, "MenuScreen.wrappedLines").toString());
            phone.key(Phone.SOFT_LEFT);
            phone.until(18);
            assertEquals("[Zoe]", column(phone, "MenuScreen.entryNames").toString());
            // The first form begins with ID=0 and score=0: no id yet and no local best.
            assertTrue(server.forms.get(0), server.forms.get(0).startsWith("ID=0\nscore=0\n"));
        }
    }

    @Test
    public void refusedAnswerGivesTheErrorScreen() throws Exception {
        // An id of -1 sends the game to the error screen.
        try (Answering server = new Answering(answer(new byte[0], "", -1)); Phone phone = new Phone(server.net())) {
            phone.toMenu(false);
            onlineScores(phone, 15);
            phone.key(Phone.SOFT_LEFT);
            phone.until(7);
        }
    }

    @Test
    public void moreGamesPageOpensItsLinkAndCountsGoWithTheNextScore() throws Exception {
        byte[] pack = morePage("New games", "http://localhost/new");
        try (Answering server = new Answering(answer(pack, "", 5));
                Phone phone = new Phone("Locale: ru", "G4RT-More: 1", server.net())) {
            phone.toMenu(false);
            phone.choose("More games");
            phone.until(30);
            assertEquals("More games: More games like Clay Pigeons are waiting for you on our page.", phone.page());
            // SOFT_LEFT asks the platform to open the game's own page, which Phone records in
            // requests, rather than the link inside pack.
            phone.key(Phone.SOFT_LEFT);
            assertEquals("[http://localhost/claypigeons/more]", phone.requests.toString());
            phone.key(Phone.SOFT_RIGHT);
            phone.until(7);
            // Scores sent after that carry the page's counts at the end of the form, and the
            // answer's package is stored whole in the run record.
            onlineScores(phone, 18);
            assertTrue(server.forms.get(0), server.forms.get(0).endsWith("\npubId=1\npubView=1\npubAction=1\nпока"));
            assertArrayEquals(pack, phone.record("run"));
            phone.key(Phone.SOFT_LEFT);
            phone.until(7);
            phone.key(Phone.SOFT_RIGHT);
            // Phone.menu now labels the More games item by ScoreSubmitter.pubUrl, the package's
            // title, and its page shows the package's text.
            phone.choose("New games");
            phone.until(30);
            assertEquals("New games: Text", phone.page());
        }
    }

    @Test
    public void moreGamesIsNotOfferedWhenTheMorePropertyIsZero() throws Exception {
        // With G4RT-More set to 0 the item is left out of the main menu.
        try (Phone phone = new Phone("Locale: ru", "G4RT-More: 0")) {
            phone.toMenu(false);
            assertFalse(phone.menu().contains("More games"));
        }
    }
}
