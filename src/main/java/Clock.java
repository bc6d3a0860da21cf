import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine: a full-screen canvas that runs the frame loop, the staged commands, input, soft
 * keys, drawing, text, resources, records and sound for the running GameScreen. All art is
 * missing, so every sprite id draws one blank placeholder and every sound is a silent one.
 */
public final class Clock extends Canvas implements Runnable {
    public static MIDlet midlet;
    public static GameScreen commandHandler;
    public static boolean compactLayout;
    public static int screenWidth;
    public static int screenHeight;
    /** Milliseconds of the last frame. */
    public static int frameDelta;
    /** TextLayout's icon gap is metricScale >>> 5. */
    public static int metricScale = 128;

    private static final int PLACEHOLDER_SIZE = 16;
    private static final int PLACEHOLDER_FRAMES = 4;

    private static Clock canvas;
    private static Thread loop;
    private static volatile boolean running;
    private static volatile boolean paused;
    private static Image screen;
    private static Graphics target;
    private static long lastFrame;
    private static int maxDelta = 150;

    private static int command = -1;
    private static int stage;
    private static boolean navigated;

    private static final int[] keyQueue = new int[16];
    private static int keyCount;
    private static int heldKeys;
    private static int latchedKeys;

    private static final String[] softLabels = new String[3];
    private static final int[] softData = new int[3];

    private static final Image placeholder = Image.createRGBImage(new int[PLACEHOLDER_SIZE * PLACEHOLDER_SIZE], PLACEHOLDER_SIZE, PLACEHOLDER_SIZE, true);
    private static final Hashtable images = new Hashtable();
    private static final Hashtable resources = new Hashtable();
    private static Player player;

    private static Font font = Font.getDefaultFont();
    private static int fontFace = -3;
    private static int fontStyle = 1;
    private static int textColour;
    private static int edgeColour;

    // Lifecycle and loop

    /** 1 starts the game, 2 pauses it, 3 resumes it; each is handed on to the GameScreen. */
    public static void setState(int state) {
        if (state == 1) {
            canvas = new Clock();
            canvas.setFullScreenMode(true);
            Display.getDisplay(midlet).setCurrent(canvas);
            screenWidth = canvas.getWidth();
            screenHeight = canvas.getHeight();
            screen = Image.createImage(screenWidth, screenHeight);
            commandHandler = new GameScreen();
            running = true;
            lastFrame = System.currentTimeMillis();
            loop = new Thread(canvas);
            loop.start();
        } else if (state == 2) {
            paused = true;
            stopAll();
        } else if (state == 3) {
            resetTimer();
            paused = false;
        }
        commandHandler.onSystemEvent(state);
    }

    public static void release() {
        running = false;
        stopAll();
    }

    public static void quit() {
        release();
        midlet.notifyDestroyed();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            if (!paused) {
                frame();
            }
            long wait = 33 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 0 ? wait : 1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private static void frame() {
        long now = System.currentTimeMillis();
        frameDelta = (int) Math.min(now - lastFrame, maxDelta);
        lastFrame = now;
        beginFrame();
        while (keyCount > 0) {
            int code;
            synchronized (keyQueue) {
                code = keyQueue[0];
                System.arraycopy(keyQueue, 1, keyQueue, 0, --keyCount);
            }
            commandHandler.onKey(code);
        }
        if (command >= 0) {
            int cmd = command;
            navigated = false;
            int next = commandHandler.handleCommand(cmd, stage);
            if (!navigated) {
                if (next == 0) {
                    command = -1;
                } else {
                    stage = next;
                }
            }
            beginFrame();
            commandHandler.render(2);
        } else {
            commandHandler.update();
            beginFrame();
            commandHandler.render(1);
        }
        beginFrame();
        drawSoftKeys();
        latchedKeys = 0;
        present();
    }

    /**
     * Starts the staged command cmd at stage 0, replacing any other command that is running; the
     * running one asked for again (the splash does so every frame it ends) goes on.
     */
    public static void navigate(int cmd) {
        if (cmd == command) {
            return;
        }
        command = cmd;
        stage = 0;
        navigated = true;
    }

    /** Caps frameDelta at ms. */
    public static void setTimer(int ms) {
        maxDelta = ms;
    }

    public static void resetTimer() {
        lastFrame = System.currentTimeMillis();
    }

    /** The time multiplier; nothing changes it. */
    public static int speedScale() {
        return 1;
    }

    public static void beginFrame() {
        target = screen.getGraphics();
        target.setClip(0, 0, screenWidth, screenHeight);
    }

    public static Graphics getGraphics() {
        return target;
    }

    public static void setGraphics(Graphics g) {
        target = g;
    }

    public static void present() {
        canvas.repaint();
    }

    public static void endFrame() {
        canvas.serviceRepaints();
    }

    protected void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Input

    protected void keyPressed(int keyCode) {
        int code = gameKey(keyCode);
        heldKeys |= 1 << code;
        latchedKeys |= 1 << code;
        synchronized (keyQueue) {
            if (keyCount < keyQueue.length) {
                keyQueue[keyCount++] = code;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        heldKeys &= ~(1 << gameKey(keyCode));
    }

    /** A key counts as held until the frame after its press, however short the press. */
    public static boolean isKeyHeld(int code) {
        return ((heldKeys | latchedKeys) & 1 << code) != 0;
    }

    /** The key map of the README: 0 for keys the game does not read. */
    private int gameKey(int keyCode) {
        switch (keyCode) {
            case -6: return 7;
            case -7: return 5;
            case KEY_NUM2: return 1;
            case KEY_NUM8: return 2;
            case KEY_NUM4: return 3;
            case KEY_NUM6: return 4;
            case KEY_NUM5: return 12;
            case KEY_NUM0: return 15;
            case KEY_NUM1: return 20;
            case KEY_STAR: return 10;
            case KEY_POUND: return 11;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        switch (action) {
            case UP: return 1;
            case DOWN: return 2;
            case LEFT: return 3;
            case RIGHT: return 4;
            case FIRE: return 7;
        }
        return 0;
    }

    // Soft keys

    /** Slot 0 left, 1 right, 2 middle; a null label clears the slot. */
    public static void setSoftKey(int slot, String label, int data) {
        softLabels[slot] = label;
        softData[slot] = data;
    }

    public static void reset() {
        for (int i = 0; i < 3; i++) {
            setSoftKey(i, null, 0);
        }
    }

    private static final int[] softAnchors = { Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.RIGHT, Graphics.BOTTOM | Graphics.HCENTER };

    private static void drawSoftKeys() {
        int[] xs = { 2, screenWidth - 2, screenWidth >> 1 };
        for (int i = 0; i < 3; i++) {
            if (softLabels[i] != null) {
                GameScreen.drawText(softLabels[i], softData[i], xs[i], screenHeight - 2, softAnchors[i]);
            }
        }
    }

    /** 1 top, 2 bottom, 3 left, 4 right. */
    public static int getSoftKeyBarPosition() {
        return 2;
    }

    public static boolean hasHorizontalSoftKeyBar() {
        return true;
    }

    public static boolean hasSideSoftKeyBar() {
        return false;
    }

    public static int softKeyHeight() {
        return GameScreen.softKeyWidth();
    }

    public static int getSoftKeyBarWidth() {
        return screenWidth;
    }

    // Drawing

    public static Image getImage(int id) {
        Image image = (Image) images.get(new Integer(id));
        return image != null ? image : placeholder;
    }

    public static void setImage(int id, Image image) {
        images.put(new Integer(id), image);
    }

    /** Draws sprite id with its pivot at x, y. */
    public static void draw(int x, int y, int id) {
        target.drawImage(getImage(id), x - spriteSize(id, 2), y - spriteSize(id, 3), Graphics.TOP | Graphics.LEFT);
    }

    /** Draws sprite id with its box placed by the anchor bits, any combination of them. */
    public static void draw(int x, int y, int id, int anchor) {
        Image image = getImage(id);
        target.drawImage(image, anchorX(x, image.getWidth(), anchor), anchorY(y, image.getHeight(), image.getHeight(), anchor), Graphics.TOP | Graphics.LEFT);
    }

    public static void drawFrame(int x, int y, int id, int frame) {
        draw(x, y, id);
    }

    /** The top-right corner of the menu frame: corner sprite 12 mirrored upside down. */
    public static void drawMarker(int x, int y) {
        Image image = getImage(12);
        target.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR_ROT180, x, y, Graphics.TOP | Graphics.RIGHT);
    }

    private static int anchorX(int x, int w, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            return x - (w >> 1);
        }
        return (anchor & Graphics.RIGHT) != 0 ? x - w : x;
    }

    private static int anchorY(int y, int h, int baseline, int anchor) {
        if ((anchor & Graphics.VCENTER) != 0) {
            return y - (h >> 1);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            return y - h;
        }
        return (anchor & Graphics.BASELINE) != 0 ? y - baseline : y;
    }

    /** Width, height, pivot x and pivot y of sprite id. */
    public static int spriteSize(int id, int i) {
        Image image = getImage(id);
        return i == 0 ? image.getWidth() : i == 1 ? image.getHeight() : 0;
    }

    public static int frameCount(int id) {
        return PLACEHOLDER_FRAMES;
    }

    /** Box i of sprite id as two packed 16-bit values; a placeholder has none. */
    public static int spriteRect(int id, int i) {
        return 0;
    }

    /** The data of one frame, fields of 16 bits; a placeholder frame has none. */
    public static int packFrame(int id, int frame) {
        return 0;
    }

    public static int extractField(int packed, int i) {
        return packed >> (i << 4) & 0xFFFF;
    }

    public static void storeBounds(int x, int y, int w, int h, int[] out) {
        out[0] = x;
        out[1] = y;
        out[2] = w;
        out[3] = h;
    }

    // Text

    private static Font systemFont(int face) {
        int size = face == -1 ? Font.SIZE_LARGE : face == -2 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL;
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, size);
    }

    /** Face -1, -2, -3 large, medium, small; style 1 plain, 2 shadow, 3 outline. */
    public static void setFont(int face, int style) {
        fontFace = face;
        fontStyle = style;
        font = systemFont(face);
    }

    /** 0 the text colour, 1 the shadow or outline colour. */
    public static void setTextStyle(int i, int colour) {
        if (i == 0) {
            textColour = colour;
        } else {
            edgeColour = colour;
        }
    }

    public static int fontSize(int face) {
        return systemFont(face).getHeight();
    }

    /** The current face. */
    public static int fontHeight() {
        return fontFace;
    }

    public static int textWidth(int face, String s, int off, int len) {
        return systemFont(face).substringWidth(s, off, len);
    }

    public static void drawText(String s, int len, int x, int y, int anchor) {
        x = anchorX(x, font.substringWidth(s, 0, len), anchor);
        y = anchorY(y, font.getHeight(), font.getBaselinePosition(), anchor);
        target.setFont(font);
        target.setColor(edgeColour);
        if (fontStyle == 2) {
            target.drawSubstring(s, 0, len, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        } else if (fontStyle == 3) {
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    target.drawSubstring(s, 0, len, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        target.setColor(textColour);
        target.drawSubstring(s, 0, len, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Lays text out in lines. Entry 0 is the header "lineCount highlightedLines iconWidth width
     * height"; the lines follow. With wrap, the lines beside the icon (the highlighted ones) fit
     * maxWidth - iconSpace and the others maxWidth; unwrapped text starts below the icon.
     */
    public static String[] wrapText(String text, int maxWidth, int face, boolean wrap, int iconSpace, int iconHeight, boolean fitWidth) {
        Font f = systemFont(face);
        int lineHeight = f.getHeight();
        java.util.Vector lines = new java.util.Vector();
        int highlighted = 0;
        int widest = 0;
        int iconWidth = 0;
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            int from = start;
            do {
                boolean beside = wrap && lines.size() * lineHeight < iconHeight;
                int room = beside ? maxWidth - iconSpace : maxWidth;
                int cut = end;
                while (wrap && cut > from && f.substringWidth(text, from, cut - from) > room) {
                    int space = text.lastIndexOf(' ', cut - 1);
                    if (space <= from) {
                        break;
                    }
                    cut = space;
                }
                String line = text.substring(from, cut);
                int width = f.stringWidth(line) + (beside ? iconSpace : 0);
                lines.addElement(line);
                if (beside) {
                    highlighted++;
                    iconWidth = Math.max(iconWidth, width);
                }
                widest = Math.max(widest, width);
                from = cut < end ? cut + 1 : end;
            } while (from < end);
            start = end + 1;
        }
        int height = lines.size() * lineHeight;
        height = wrap ? Math.max(height, iconHeight) : height + iconHeight;
        int width = fitWidth ? Math.max(widest, iconSpace) : maxWidth;
        String[] result = new String[lines.size() + 1];
        result[0] = lines.size() + " " + highlighted + " " + iconWidth + " " + width + " " + height;
        for (int i = 0; i < lines.size(); i++) {
            result[i + 1] = (String) lines.elementAt(i);
        }
        return result;
    }

    // Resources, records, sound

    /** Loads resource id: its file in the jar, or a blank placeholder where there is none. */
    public static void queueSound(int id) {
        Integer key = new Integer(id);
        if (resources.get(key) == null) {
            byte[] data = readFile("/res/" + id + ".bin");
            resources.put(key, data != null ? (Object) data : placeholder);
        }
    }

    public static void stopSound(int id) {
        resources.remove(new Integer(id));
    }

    public static boolean hasSprite(int id) {
        return resources.get(new Integer(id)) != null;
    }

    /** The content of data file id, or null when there is no such file. */
    public static Object loadResource(int id) {
        Object content = resources.get(new Integer(id));
        if (content == null) {
            content = readFile("/res/" + id + ".bin");
        }
        return content instanceof byte[] ? content : null;
    }

    static byte[] readFile(String name) {
        InputStream in = Clock.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (java.io.IOException e) {
            return null;
        }
    }

    public static void writeRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** Whether a record store other than the game's own "game" is left on the phone. */
    public static boolean hasRecord() {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            if (!names[i].equals("game")) {
                return true;
            }
        }
        return false;
    }

    /** Deletes every record store but "game". */
    public static void deleteRecord() {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            try {
                if (!names[i].equals("game")) {
                    RecordStore.deleteRecordStore(names[i]);
                }
            } catch (Exception e) {
            }
        }
    }

    /** Plays sound id, loops -1 for ever, one sound at a time; a silent placeholder stands in. */
    public static void playSound(int id, int loops) {
        stopAll();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(silence()), "audio/x-wav");
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable e) {
            player = null;
        }
    }

    public static void stopAll() {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Throwable e) {
        }
        player = null;
    }

    /** A tenth of a second of 8-bit mono 8 kHz silence as a WAV file. */
    private static byte[] silence() {
        int samples = 800;
        byte[] wav = new byte[44 + samples];
        String tags = "RIFF....WAVEfmt ....";
        for (int i = 0; i < tags.length(); i++) {
            wav[i] = (byte) tags.charAt(i);
        }
        int[][] fields = { { 4, 36 + samples }, { 16, 16 }, { 20, 1 | 1 << 16 }, { 24, 8000 }, { 28, 8000 }, { 32, 1 | 8 << 16 }, { 40, samples } };
        for (int i = 0; i < fields.length; i++) {
            for (int b = 0; b < 4; b++) {
                wav[fields[i][0] + b] = (byte) (fields[i][1] >> (b << 3));
            }
        }
        wav[36] = 'd';
        wav[37] = 'a';
        wav[38] = 't';
        wav[39] = 'a';
        for (int i = 44; i < wav.length; i++) {
            wav[i] = (byte) 128;
        }
        return wav;
    }
}
