import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Clay Pigeons on MicroEmulator without a window, its context set up as org.microemu.app.Headless
 * does. The MIDlet is loaded from target/classes by MicroEmulator's own class loader, a new one at
 * each start, as a phone loads it; the game's classes are reached by name. The tests' own
 * resources (target/test-classes) are on the MIDlet's class path too. Its own loop is held
 * once it has started, and the test steps its frames with stepFrame.
 */
public class Phone implements AutoCloseable {
    /**
     * Key codes as the phone sends them for the arrows, fire and soft keys; digit keys are sent as
     * their characters, as '1'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** What the game asked the platform to open. */
    public final List<String> requests = new ArrayList<String>();
    /**
     * Each Phone starts with empty stores, and the same manager is handed to every start, so
     * restart keeps what was saved.
     */
    private final RecordStoreManager records = new MemoryRecordStoreManager();
    private final String[] properties;
    private MIDlet midlet;

    private final EmulatorContext context = new EmulatorContext() {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() { return displayComponent; }
        public InputMethod getDeviceInputMethod() { return inputMethod; }
        public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
        public FontManager getDeviceFontManager() { return fontManager; }
        // Resources are read through the running MIDlet's class, so they come from its own class
        // path, target/test-classes included.
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        // Returning false tells the MIDlet it need not exit for the request to be served; the URL
        // is only recorded.
        public boolean platformRequest(String url) {
            requests.add(url);
            return false;
        }
    };

    /** Starts the game with these MIDlet properties ("Name: value") beside its own. */
    public Phone(String... properties) throws Exception {
        this.properties = properties;
        start();
    }

    private void start() throws Exception {
        // A fresh JAD for each start names App as the MIDlet; the test's properties follow the
        // fixed ones.
        File jad = File.createTempFile("clay", ".jad");
        jad.deleteOnExit();
        PrintWriter out = new PrintWriter(jad, "UTF-8");
        out.println("MIDlet-1: Clay Pigeons,,App");
        out.println("MIDlet-Name: Clay Pigeons");
        out.println("MIDlet-Vendor: Clay Pigeons");
        out.println("MIDlet-Version: 1.1.1");
        for (String property : properties) {
            out.println(property);
        }
        out.close();
        Common emulator = new Common(context);
        // A new emulator and strict class loader at each start give the game fresh static fields;
        // only the record stores carry over.
        emulator.initParams(new ArrayList<String>(Arrays.asList("--appclasspath", "target/classes",
                "--appclasspath", "target/test-classes", "--appclassloader", "strict", "App", "--propertiesjad", jad.getPath())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emulator.setRecordStoreManager(records);
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Waits at most 100 × 20 ms = 2 s for the game to start, and goes on even if it has not.
        for (int i = 0; i < 100 && !(Boolean) get("App.started"); i++) {
            Thread.sleep(20);
        }
        set("GameCanvas.running", false);
        // Holds the game's loop, so frames advance only through stepFrame, and gives the loop a
        // moment to come to rest.
        Thread.sleep(250);
    }

    /** Ends the MIDlet as the phone does, and starts it again with the same record stores. */
    public void restart() throws Exception {
        close();
        start();
    }

    public void close() throws Exception {
        // A game that has already ended itself, as after exits(), is not destroyed again.
        if (!ended()) {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            Thread.sleep(250);
        }
    }

    /** Steps frames until the game ends; whether the MIDlet told the phone it is done. */
    public boolean exits() throws Exception {
        // Gives the game at most 100 frames to end.
        for (int i = 0; i < 100 && !(Boolean) get("App.destroyed"); i++) {
            frames(1);
        }
        return ended();
    }

    /** Whether the MIDlet has told the phone it is done, waiting a little for its loop to end. */
    public boolean ended() throws Exception {
        // Returns false at once while the game has not asked to end; otherwise waits up to 20 × 50
        // ms = 1 s for the phone to drop its context.
        for (int i = 0; i < 20 && (Boolean) get("App.destroyed"); i++) {
            if (MIDletBridge.getMIDletContext(midlet) == null) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** The phone pauses the MIDlet and resumes it, as for a call; the game's loop runs meanwhile. */
    public void interrupt() throws Exception {
        set("GameCanvas.running", true);
        // The loop runs during the pause and resume, as it would on a phone, and is held again
        // afterwards.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        MIDletBridge.getMIDletAccess(midlet).startApp();
        set("GameCanvas.running", false);
        Thread.sleep(250);
    }

    private Field field(String path) throws Exception {
        int dot = path.indexOf('.');
        // The class name comes before the first dot, so classes are named without a package;
        // getField finds only public fields.
        Field field = type(path.substring(0, dot)).getField(path.substring(dot + 1));
        field.setAccessible(true);
        return field;
    }

    public Class<?> type(String name) throws ClassNotFoundException {
        // Loads through the running MIDlet's loader. The same class loaded by the test's own
        // loader would have separate static fields.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    /** A static field of the game, "Class.field". */
    public Object get(String path) throws Exception {
        return field(path).get(null);
    }

    public int num(String path) throws Exception {
        // Takes any Number, so byte, short and int fields all read the same way.
        return ((Number) get(path)).intValue();
    }

    public void set(String path, Object value) throws Exception {
        // Field.set only widens, so a byte field needs a Byte, as GameCanvas2.shots does.
        field(path).set(null, value);
    }

    /** A field of one of the game's objects. */
    public Object get(Object target, String name) throws Exception {
        return target.getClass().getField(name).get(target);
    }

    public void set(Object target, String name, Object value) throws Exception {
        target.getClass().getField(name).set(target, value);
    }

    /** Calls the method of that name and number of arguments, "Class.method", on target (null: static). */
    public Object call(Object target, String path, Object... args) throws Exception {
        int dot = path.indexOf('.');
        // The first public method with that name and argument count wins; overloads of equal arity
        // are not told apart.
        for (Method method : type(path.substring(0, dot)).getMethods()) {
            if (method.getName().equals(path.substring(dot + 1)) && method.getParameterTypes().length == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(path);
    }

    public String string(int index) throws Exception {
        return (String) call(null, "GameCanvas2.getString", index);
    }

    public int state() throws Exception {
        return num("GameCanvas2.gameState");
    }

    public byte[] saveData() throws Exception {
        return (byte[]) get("GameCanvas2.saveData");
    }

    /** The saved record of a store, as the game wrote it. */
    public byte[] record(String store) throws Exception {
        javax.microedition.rms.RecordStore rs = records.openRecordStore(store, false);
        // Reads the record whose id was handed out last; opening with false fails if the game
        // never created the store.
        return rs.getRecord(rs.getNextRecordID() - 1);
    }

    /** Steps and paints the game's frames; in play a frame waits as long as the game's actors wait to move. */
    public void frames(int count) throws Exception {
        for (int i = 0; i < count && !(Boolean) get("App.destroyed"); i++) {
            step();
            // In play the frame also waits 55 ms, so actors that move on time get to move.
            if ((Boolean) call(null, "GameCanvas.isGameState", state())) {
                Thread.sleep(55);
            }
        }
    }

    /**
     * Steps a frame on a thread of its own: once a frame ends the game, the game's loop tells the
     * phone, which stops painting, and that frame's wait for its paint never returns.
     */
    private void step() throws Exception {
        final Object canvas = get("App.canvas");
        final Throwable[] failure = new Throwable[1];
        Thread frame = new Thread() {
            public void run() {
                try {
                    call(canvas, "GameCanvas.stepFrame");
                    screen();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        };
        frame.setDaemon(true);
        frame.start();
        // Joins in 20 ms slices until the frame ends or the game ends; a frame left blocked is a
        // daemon thread, so it cannot keep the JVM alive.
        while (frame.isAlive() && !ended()) {
            frame.join(20);
        }
        // Failures from the frame's thread, the paint's included, are thrown again in the test
        // thread.
        if (failure[0] instanceof Error) {
            throw (Error) failure[0];
        } else if (failure[0] != null) {
            throw (Exception) failure[0];
        }
    }

    /** Steps frames until the game is in that state and no screen is sliding in or out. */
    public void until(int state) throws Exception {
        // Gives up after 10 s; only the state is then checked, not whether the screen is idle.
        long end = System.currentTimeMillis() + 10000;
        while (!(state() == state && idle()) && System.currentTimeMillis() < end) {
            frames(1);
            Thread.sleep(2);
        }
        if (state() != state) {
            throw new AssertionError("state " + state() + ", not " + state);
        }
    }

    private boolean idle() throws Exception {
        // A negative nextScreen means that no screen is queued.
        return !(Boolean) get("GameCanvas2.leaving") && num("GameCanvas2.nextScreen") < 0;
    }

    /** Presses and releases a key as the phone sends it, once the screen takes keys. */
    public void key(int code) throws Exception {
        // Waits at most 200 frames for a transition to finish, since the screen takes no keys
        // during it.
        for (int i = 0; i < 200 && !idle(); i++) {
            frames(1);
        }
        DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display.keyPressed(code);
        // The frame between press and release lets the game act on the key while it is held down.
        settle();
        frames(1);
        // A frame that ended the game leaves no one to take the release.
        if (!(Boolean) get("App.destroyed")) {
            display.keyReleased(code);
            settle();
        }
    }

    /** Waits until the phone has handed the game the events sent so far. */
    private void settle() throws Exception {
        final CountDownLatch handed = new CountDownLatch(1);
        // The call is queued behind the events already sent, so its count-down shows they have
        // been handed over; the wait gives up silently after 2 s.
        Display.getDisplay(midlet).callSerially(new Runnable() {
            public void run() {
                handed.countDown();
            }
        });
        handed.await(2, TimeUnit.SECONDS);
    }

    /** Starts past the splash screens and answers the sound question: Yes or No. */
    public void toMenu(boolean sound) throws Exception {
        until(10);
        // The left soft key answers yes, the right one no.
        key(sound ? SOFT_LEFT : SOFT_RIGHT);
        until(7);
    }

    /** The labels of the menu shown: a toggle's as its setting reads, More games' as its page's title. */
    public List<String> menu() throws Exception {
        int[][][] menu = (int[][][]) get("MenuScreen.activeMenu");
        String moreTitle = (String) get("ScoreSubmitter.pubUrl");
        List<String> labels = new ArrayList<String>();
        for (int[] item : menu[num("MenuScreen.activeMenuIndex")]) {
            // item[1] between -51 and -79 points to the toggle's own menu: -52 gives menu[2].
            int[][] toggle = item[1] < -50 && item[1] > -80 ? menu[-50 - item[1]] : null;
            if (item[0] == 17 && moreTitle != null && moreTitle.length() > 0) {
                labels.add(moreTitle);
            } else {
                // A toggle's row 0, column 1 holds the saveData index; that setting's value picks
                // the row whose label is shown. With toggle[0][1] = 0 and saveData[0] = 1, the
                // label is string toggle[1][0].
                labels.add(string(toggle == null ? item[0] : toggle[saveData()[toggle[0][1]]][0]));
            }
        }
        return labels;
    }

    /** Moves the menu's selection to that label and selects it. */
    public void choose(String label) throws Exception {
        // Moves with keys only, so the selection never wraps around the menu.
        int at = menu().indexOf(label);
        if (at < 0) {
            throw new AssertionError(label + " is not in " + menu());
        }
        while (num("MenuScreen.selectedItem") < at) {
            key(DOWN);
        }
        while (num("MenuScreen.selectedItem") > at) {
            key(UP);
        }
        key(FIRE);
    }

    /** From the main menu through the new game's intro into level 1. */
    public void newGame() throws Exception {
        choose("New game");
        until(9);
        key(SOFT_LEFT);
        until(4);
    }

    /** Lets the level being played run out with these points: its end shows over the field. */
    public void endLevel(int points) throws Exception {
        set("GameCanvas2.coins", points);
        set("GameCanvas2.timer", 1);
        frames(2);
    }

    /** The title and the text of the page shown, its wrapped lines joined again. */
    public String page() throws Exception {
        return get("MenuScreen.titleText") + ": " + String.join(" ", (String[]) get("MenuScreen.wrappedLines"));
    }

    /** Paints the screen as the phone shows it. */
    public Image screen() throws Exception {
        // The phone's 176 × 220 screen; a paint that throws fails the step that called it.
        Image image = Image.createImage(176, 220);
        Graphics g = image.getGraphics();
        call(get("App.canvas"), "GameCanvas.paint", g);
        return image;
    }
}
