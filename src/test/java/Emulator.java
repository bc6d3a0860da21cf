import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Runs the MIDlet under MicroEmulator's headless host, as the README starts it, and drives it
 * through the canvas's own key handlers. Surefire forks a fresh JVM for each test class, so each
 * class starts the game once.
 */
public final class Emulator {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Emulator() {
    }

    /** Starts the game with the properties of the given JAD and waits for the main menu. */
    public static void start(String jad, String rms) throws Exception {
        final String[] args = { "--rms", rms, "--appclassloader", "system", "--resizableDevice", "240", "320", "--propertiesjad", jad, "RMIDlet" };
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        }).start();
        // Clock's class needs the emulator's device: touch it only once the MIDlet runs.
        for (int i = 0; i < 1000 && org.microemu.MIDletBridge.getCurrentMIDlet() == null; i++) {
            Thread.sleep(20);
        }
        waitForScreen(17, 20000);
    }

    public static void start() throws Exception {
        start("game.jad", "memory");
    }

    /**
     * One start of the game in a JVM of its own, with records in files under user.home, for the
     * restart test: "save" opens every level by the cheat; both print what the start read.
     */
    public static void main(String[] args) throws Exception {
        start("src/test/resources/on.jad", "file");
        System.out.println("started " + progress()[5] + " " + items());
        if (args[0].equals("save")) {
            choose(0);
            waitForScreen(18, 2000);
            key('*');
            key('*');
            key('*');
        }
        System.exit(0);
    }

    /** The id of the screen shown, or -1 when none is (play, splash). */
    public static int screen() throws Exception {
        if (Clock.commandHandler == null) {
            return -1;
        }
        ListMenu menu = (ListMenu) field(GameScreen.class, "currentScreen").get(Clock.commandHandler);
        return menu == null ? -1 : menu.flags;
    }

    public static void waitForScreen(int id, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (screen() != id) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + id + " not reached, on " + screen());
            }
            Thread.sleep(20);
        }
        frames(2);
    }

    /** Waits until the engine has run n more frames. */
    public static void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            Thread.sleep(40);
        }
    }

    public static void press(int keyCode) throws Exception {
        handler("keyPressed").invoke(field(Clock.class, "canvas").get(null), new Object[] { new Integer(keyCode) });
    }

    public static void release(int keyCode) throws Exception {
        handler("keyReleased").invoke(field(Clock.class, "canvas").get(null), new Object[] { new Integer(keyCode) });
    }

    /** A press and release, then a few frames for the game to act on it. */
    public static void key(int keyCode) throws Exception {
        press(keyCode);
        release(keyCode);
        frames(3);
    }

    /** Moves the selection of the menu shown down to entry index and chooses it. */
    public static void choose(int index) throws Exception {
        ListMenu menu = (ListMenu) field(GameScreen.class, "currentScreen").get(Clock.commandHandler);
        for (int i = 0; i < 10 && menu.getSelectedIndex() != index; i++) {
            key(DOWN);
        }
        key(LEFT_SOFT);
    }

    public static void hold(int keyCode, long ms) throws Exception {
        press(keyCode);
        Thread.sleep(ms);
        release(keyCode);
    }

    private static Method handler(String name) throws Exception {
        Method m = Clock.class.getDeclaredMethod(name, new Class[] { int.class });
        m.setAccessible(true);
        return m;
    }

    public static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static Object get(Class c, String name) throws Exception {
        return field(c, name).get(null);
    }

    public static short[] progress() throws Exception {
        return (short[]) get(GameScreen.class, "progress");
    }

    /** The items (Widgets) of the shown screen. */
    public static java.util.Vector widgets() throws Exception {
        ListMenu menu = (ListMenu) field(GameScreen.class, "currentScreen").get(Clock.commandHandler);
        return (java.util.Vector) field(ListMenu.class, "items").get(menu);
    }

    /** The texts the shown screen lists, one per item, lines joined by "\n". */
    public static String items() throws Exception {
        java.util.Vector items = widgets();
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            all.append(((Widget) items.elementAt(i)).textLayout.text).append('|');
        }
        return all.toString();
    }

    /** The icon ids of the shown screen's items, -1 for none, each followed by a space. */
    public static String icons() throws Exception {
        java.util.Vector items = widgets();
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            all.append(field(TextLayout.class, "iconId").get(((Widget) items.elementAt(i)).textLayout)).append(' ');
        }
        return all.toString();
    }

    public static String title() throws Exception {
        ListMenu menu = (ListMenu) field(GameScreen.class, "currentScreen").get(Clock.commandHandler);
        return menu.titleText == null ? null : menu.titleText.text;
    }

    /** The label drawn in soft key slot 0 left, 1 right, 2 middle. */
    public static String softKey(int slot) throws Exception {
        return ((String[]) get(Clock.class, "softLabels"))[slot];
    }
}
