/*
 * Runs a mobile game's front end and its in-level loop on top of the Clock helper. setScreen
 * builds every menu into one reused ListMenu, beforePaint draws their backgrounds and the
 * level-select carousel, and onCommand and handleCommand turn soft-key commands into screen
 * changes and staged loading. Once loadLevel has parsed a scene resource into a SceneNode tree,
 * update steps the kicker, scripts and camera each frame, and render draws the sky, parallax
 * layers, scene and HUD. ScriptRunner.registers carry level state between this class and the
 * scripts. Per-level results live in the static progress table, which is saved as a big-endian
 * record named game.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
    public static final short[] keyCodes = { 1, 47, 48, 45, 43, 46, 44, 55, 8, 72, 73, 74, 0, 87, 79, 78, 80, 77, 76, 9, 12, 54, 7, 53, 52, 5, 89, 88, 56, 75, 91, 90, 71, 67, 66, 59, 65, 64, 63, 62, 58, 61, 60, 70, 69, 57, 68, 6, 11, 10, 86, 85, 83, 84, 50, 82, 81, 51, 49, 41, 40, 39, 42, 38, 37, 36, 35, 34, 33, 27, 26, 25, 24, 23, 22, 21, 20, 19, 18, 17, 16, 15, 14, 13, 32, 31, 30, 29, 28, 4, 3, 2 };

    /**
     * The single assignment also stores the same flag in Clock.compactLayout, so both classes
     * agree on layout. Text entry 2 must be exactly "1" to turn compact layout on.
     */
    private static boolean compactLayout = Clock.compactLayout = Text.get(2).equals("1");

    /**
     * Non-null while a menu is showing. onKey, update and render check this first and hand control
     * to the menu; only when it is null does intro or in-level handling run.
     */
    private ListMenu currentScreen = null;

    /**
     * Only one ListMenu exists. setScreen resets and refills it for every screen, so building a
     * new screen discards the previous screen's items.
     */
    private final ListMenu builder = new ListMenu();

    /**
     * Screen mode: 1 before boot, 2 while intro splashes play, 3 once a menu has been opened by
     * commands 5 or 36, 4 while a level is loaded and playing.
     */
    private int state = 1;

    /**
     * Count of keys matched so far in a cheat sequence. Both sequences and both the menu and
     * in-level checks share this one counter, and any key that matches neither sequence sets it
     * back to 0.
     */
    private static byte cheatIndex;

    /**
     * Each sequence is the same key code pressed three times; matching is done against cheatIndex
     * in onKey.
     */
    private static final byte[] cheatCodeA = { 10, 10, 10 };
    private static final byte[] cheatCodeB = { 11, 11, 11 };

    /**
     * Set once at class load from the application property and never changed afterwards.
     */
    private static boolean cheatsEnabled;

    private static boolean moreGamesEnabled;
    private static String moreGamesUrl;

    static {
        // The property must equal "On" exactly; a missing property (null) or any other spelling
        // leaves cheats off.
        String cheats = Clock.midlet.getAppProperty("Cheats");
        if (cheats != null && cheats.equals("On")) {
            cheatsEnabled = true;
        } else {
            cheatsEnabled = false;
        }

        String moreGames = Clock.midlet.getAppProperty("more_games_status");
        // Only "on" and "On" enable the extra menu item; other capitalisations do not.
        if (moreGames != null && (moreGames.equals("on") || moreGames.equals("On"))) {
            moreGamesEnabled = true;
        } else {
            moreGamesEnabled = false;
        }

        // Passed as it stands to platformRequest by command 38; it may be null when the property
        // is absent.
        moreGamesUrl = Clock.midlet.getAppProperty("more_games_url");
    }

    /**
     * Icon per tier, indexed by the 0..2 result of upperTier or lowerTier; the tier result 2 picks
     * the last entry.
     */
    private static short[] iconIds = { 314, 315, 389 };

    /**
     * render reseeds this generator with the level number while drawing parallax and then reseeds
     * it with the time, so the same object serves both fixed layouts and ordinary randomness.
     */
    public static Random random = new Random(System.currentTimeMillis());
    // Progress table layout: [maxShots, minSeconds, bestPoints, bestScore]
    public static int elapsedMs;
    /**
     * Milliseconds added on every in-level frame that reaches the game step, even while register 1
     * is 3 and elapsedMs is frozen; loadLevel zeroes it.
     */
    public static int totalMs;
    /**
     * Level under the level-select carousel, 0..14. pushScreen refuses to pass 14 and the back key
     * refuses to go below 0.
     */
    private static int levelIndex = 0;
    /**
     * Level shown before the last carousel move; the slide animation draws it as the outgoing
     * card.
     */
    private static int prevLevel = 0;
    /**
     * Current position of the carousel slide, from 0 to 650. beforePaint moves it toward
     * scrollTarget by the scaled frame delta each frame, and its value picks the animation phase.
     */
    private static int lastCategory = 0;
    /**
     * Rest position of the slide: 0 after a forward move, 650 after a backward move.
     */
    private static int scrollTarget = 0;
    /**
     * Counts down from 3000 ms during register 0 phases 3 and 4.
     */
    public static int fadeTimer;
    /**
     * Vertical position of the kicker when it dropped below the world, stored when phase 3 starts.
     */
    public static int transitionLevel;
    /**
     * Selected item remembered across a rebuild; only screens 17 and 25 restore it, and any
     * command other than 17 or 25 clears it.
     */
    private static int menuIndex = 0;

    /**
     * One factor per level, 15 in all, multiplied into the end-of-level score formula in update.
     */
    private static float[] speedFactors = { 0.937f, 0.969f, 0.659f, 0.937f, 1.412f, 0.969f, 2.121f, 1.298f, 1.298f, 1.011f, 1.298f, 1.921f, 1.298f, 0.712f, 1.195f };
    /**
     * Pairs of (level, required total of the shots column): level 4 needs 60, level 9 needs 200,
     * level 14 needs 400. isSpecial treats exactly these three levels as special.
     */
    private static int[] thresholdPairs = { 4, 60, 9, 200, 14, 400 };
    /**
     * Levels 3 and 8, tested in that order by selectorLevel.
     */
    private static int[] selectorIds = { 3, 8 };
    /**
     * Score of the last finished level, clamped to fit a short; read by results screen 31.
     */
    private static int points;
    /**
     * Three shot thresholds per level (15 × 3 = 45), highest first; upperTier compares a level's
     * best shots with its three entries.
     */
    private static short[] upperThresholds = { 30, 29, 26, 30, 28, 26, 30, 25, 21, 30, 25, 20, 30, 30, 30, 30, 28, 25, 30, 28, 22, 30, 27, 20, 30, 27, 24, 30, 30, 30, 30, 29, 27, 30, 28, 19, 30, 25, 20, 30, 25, 20, 30, 30, 30 };
    /**
     * Three time thresholds in seconds per level, lowest first; lowerTier compares a best time
     * with them. The rows for levels 4, 9 and 14 hold 9999, so their tier checks pass for any
     * recorded time.
     */
    private static short[] lowerThresholds = { 30, 40, 50, 36, 45, 55, 35, 40, 48, 32, 42, 50, 9999, 9999, 9999, 34, 45, 60, 75, 85, 95, 42, 46, 55, 45, 55, 65, 9999, 9999, 9999, 45, 50, 58, 60, 70, 80, 48, 54, 60, 24, 34, 44, 9999, 9999, 9999 };
    /**
     * 15 levels × 4 slots. Slot 1 also encodes the lock state: 0 means locked, 9999 means opened
     * but never finished, and any other positive value is the best time in seconds.
     */
    private static short[] progress = new short[60];

    /**
     * Card sprite per level, drawn by drawSegments at the carousel centre.
     */
    private static short[] spriteIds = { 359, 363, 364, 365, 328, 366, 367, 368, 369, 329, 370, 360, 361, 362, 330 };
    /**
     * Text id per level for the line drawn under the level title on the card.
     */
    private static short[] labelIds = { 71, 67, 66, 65, 59, 64, 63, 62, 61, 58, 60, 70, 69, 68, 57 };

    private static short[] effectIdsA = { 388 };
    private static short[] effectIdsB = { 251 };
    private static short[] effectIdsC = { 252 };
    private static short[] effectIdsD = new short[0];

    private static short[] effectIdsE = { 373 };
    private static short[] effectIdsF = { 161 };
    private static short[] effectIdsG = { 159, 160 };
    private static short[] effectIdsH = new short[0];

    private static short[] effectIdsI = { 352 };
    private static short[] effectIdsJ = { 113 };
    private static short[] effectIdsK = { 114 };
    private static short[] effectIdsL = { 353 };

    /**
     * Image ids that get a channel-swapped copy in loadLevel; update swaps between the two copies
     * during a flash, and restoreTints puts the originals back.
     */
    private static short[] animIds = { 388, 373, 145, 313, 265, 157, 174, 55, 345, 243, 78, 317, 176, 267 };
    /**
     * Scene resource per level 0..14; index 15 is the shared scene that loadLevel parses before
     * the level's own scene.
     */
    private static short[] sceneIds = { 39, 40, 41, 42, 51, 43, 44, 45, 46, 52, 47, 48, 49, 50, 53, 54 };

    /**
     * Width passed to the main menu style on screen 17.
     */
    private static int panelWidth;
    /**
     * Subtracted from screen height to give the list bottom on screens 10, 22 and 31 to 33.
     */
    private static int marginX;
    /**
     * Screen size captured at class load; render uses it as the clip rectangle for the game view.
     */
    private static int screenW;
    private static int screenH;
    /**
     * One entry per degree, filled by initSinTable in the static initialiser.
     */
    public static short[] sinTable = new short[360];

    /**
     * Cleared at the start of every in-level step.
     */
    public static boolean redrawPending;
    /**
     * Created in loadLevel and attached to the scene root with identity scale.
     */
    public static BackdropSprite backdrop;
    /**
     * Text last shown on message screen 34. When a system event interrupts that screen, update
     * shows this same text again.
     */
    private static String pendingMessage;

    /**
     * All emitters are built once in the static initialiser and reattached to each newly loaded
     * scene root by loadLevel.
     */
    public static ParticleSystem emitterTrail;
    public static ParticleSystem emitterDust;
    public static ParticleSystem emitterMain;
    public static ParticleSystem emitterRing;
    public static ParticleSystem emitterSpark;
    public static ParticleSystem emitterSmoke;
    public static ParticleSystem emitterGlow;
    public static ParticleSystem emitterBurst;

    /**
     * Id lists handed to the matching emitters' constructors in the static initialiser.
     */
    private static int[] idsMain;
    private static int[] idsDust;
    private static int[] idsSpark;
    private static int[] idsSmoke;
    private static int[] idsGlow;
    private static int[] idsTrail;
    private static int[] idsRing;
    private static int[] idsBurst;

    public static ParticleSystem emitterHeavy;
    private static int[] idsHeavy;

    /**
     * Set when platformRequest reports that the MIDlet must exit; the next update then calls
     * Clock.quit.
     */
    private static boolean quitRequested;
    /**
     * Makes the next update play sound 28 once and clear the flag.
     */
    private static boolean openUrlPending;

    /**
     * Index-aligned with animIds: the original image and its channel-swapped copy; an entry stays
     * null where the image did not exist.
     */
    private static Image[] baseImages;
    private static Image[] tintedImages;

    /**
     * Off-screen buffers allocated when a level starts loading (command 6 or 15, stage 0) and
     * dropped by resetState; the back buffer side is three times Kicker.drawSizes[0].
     */
    public static Image backBuffer;
    public static Graphics backGraphics;
    public static int[] backPixels;
    public static Image barImage;
    public static Graphics barGraphics;
    public static int[] barPixels;

    /**
     * True while screen 34 is showing a queued message, so queueNext does not open a second one;
     * command 35 clears it.
     */
    private static boolean queueBusy;
    /**
     * Number of message ids waiting in pendingValues, never more than 5.
     */
    private static int pendingCount;
    private static int[] pendingValues;
    /**
     * Format arguments for the next queued message; setScreen uses them once and sets this back to
     * null.
     */
    private static String[] pendingArgs;
    /**
     * When set, the next updateWorld only runs the scripts and returns, skipping physics and
     * camera for that frame.
     */
    private static boolean rebuildFlag;
    /**
     * Set when system event 3 interrupts a message screen; update then rebuilds screen 34 from
     * pendingMessage instead of running the game.
     */
    private static boolean pendingFlag;
    /**
     * Screen that handleCommand case 5 opens at stage 1. It starts at 17; screen 29 sets it to 18,
     * screen 30 to 17 and returnToMenu to 31.
     */
    private static int nextScreen;

    /**
     * Loading-bar step, 0..20, advanced by each drawIntroFade call.
     */
    private int barFrame = 0;
    /**
     * False until advanceIntro shows the first splash; drawIntroFade draws a white screen before
     * that and the loading bar after.
     */
    private static boolean introActive;
    /**
     * Index into the intro arrays; handleCommand sets it to -1 before the first splash appears.
     */
    private int introIndex;
    private long introStart;
    /**
     * Parallel arrays with one entry per splash: resource queued, sprite drawn, display time in ms
     * and background colour.
     */
    private static final int[] introScreens;
    private static final int[] introSprites;
    private static final int[] introDurations;
    private static final int[] introColors;

    /**
     * Stops handleCommand case 6/15 from reloading a level that is already loaded when play
     * resumes; cleared whenever a fresh load is wanted.
     */
    private boolean gameLoaded = false;
    /**
     * Set by the back key or a system event; the next update opens screen 25 instead of stepping
     * the game.
     */
    public static boolean backRequested;
    public static int currentLevel;

    /**
     * Holds the level's nodes only while loadLevel links them; nulled once root is taken.
     */
    private static SceneNode[] tempNodes;
    /**
     * Meshes read from the shared scene, indexed by serial.
     */
    public static SceneNode[] nodes;
    public static SceneNode root;
    /**
     * Every script node of the level, in file order; run together by ScriptRunner.updateAll.
     */
    private static ScriptRunner[] scripts;
    public static Kicker kicker;
    public static Launcher launcher;
    /**
     * Set after a respawn so the next updateWorld zeroes velocity and snaps the camera instead of
     * easing it.
     */
    public static boolean resetFlag;
    /**
     * Compared with totalSpawns: on a special level, reaching it ends the level, and the count is
     * also the first term of the score.
     */
    public static int shotsMade;
    /**
     * Kicker start position read from its node transform; phase 3 places the kicker back here.
     */
    public static int spawnX;
    public static int spawnY;
    public static boolean cameraLocked;
    /**
     * The byte script every runner executes before its own each pass: the no-op instruction.
     */
    public static byte[] currentScript = { 22 };
    /**
     * Camera y right after SceneNode.resetScene; drawParallax measures vertical scroll from this
     * baseline.
     */
    private static int cameraBaseY;
    /**
     * Snapshot of allTiersMet taken at every level load.
     */
    public static boolean tiersComplete;
    /**
     * Number of type 13 and type 15 nodes in the loaded level, shown as the right side of the
     * shots counter.
     */
    private static int totalSpawns;

    /**
     * Scratch arrays for drawParallax, which uses at most maxLayers + 1 entries, so maxLayers must
     * stay below 10.
     */
    private static int[] offsetXs;
    private static int[] offsetYs;
    private static int[] pickIdx;
    /**
     * Four-corner scratch polygon reused by drawBottomPanel.
     */
    private static int[] polyX;
    private static int[] polyY;
    /**
     * Sprite id for each digit 0..9, indexed by the digit value.
     */
    private static short[] digitGlyphs;

    /**
     * A tint is active when exactly one of these two flags is true. tintState holds the lasting
     * tint, and tintFlip inverts it for single frames during a flash.
     */
    private static boolean tintFlip;
    private static boolean tintState;
    /**
     * Milliseconds left in a flash started by a change in register 7; flashCount counts down to
     * the next one-frame flicker.
     */
    private static int flashTimer;
    private static int flashCount;

    /**
     * Results of the last level end, read and then cleared by screen 31. upperGained means level
     * 13 became completed, lowerGained means allTiersMet became true; upperLevel receives a raised
     * lowerTier and lowerLevel a raised upperTier.
     */
    private boolean upperGained = false;
    private boolean lowerGained = false;
    private boolean levelUnlocked = false;
    private int upperLevel = -1;
    private int lowerLevel = -1;
    private boolean progressGained = false;

    static {
        // Static initialiser: fixes the layout constants, fills the sine table, builds the
        // emitters and sets the initial queue, intro and screen state.
        screenW = Clock.screenWidth;
        screenH = Clock.screenHeight;
        panelWidth = 129;
        marginX = 56;
        // Must run here so sinTable is filled before beforePaint reads it for the menu arrows.
        initSinTable();
        idsMain = new int[] { 536 };
        idsDust = new int[] { 526, 516, 531, 521 };
        idsSpark = new int[] { 390, 420 };
        idsSmoke = new int[] { 420, 426 };
        idsGlow = new int[] { 414, 396, 420 };
        idsTrail = new int[] { 420, 426, 402, 408 };
        idsRing = new int[] { 420, 426 };
        idsBurst = new int[] { 390, 414, 396 };
        emitterMain = new ParticleSystem(150, 80, 0, 1, idsMain, 4000, 7);
        emitterDust = new ParticleSystem(20, -200, 0, 0, idsDust, 800, 7);
        emitterSpark = new ParticleSystem(10, 0, 30, 2, idsSpark, 800, -1);
        emitterSmoke = new ParticleSystem(50, 0, 85, 3, idsSmoke, 540, -2);
        emitterGlow = new ParticleSystem(50, 0, 35, 4, idsGlow, 1840, -3);
        emitterTrail = new ParticleSystem(20, 0, 35, 4, idsTrail, 1840, -4);
        emitterRing = new ParticleSystem(10, 0, 0, 6, idsRing, 1000, -5);
        emitterBurst = new ParticleSystem(24, 0, 35, 4, idsBurst, 2040, -6);
        idsHeavy = new int[] { 437, 432 };
        emitterHeavy = new ParticleSystem(150, 0, 0, 7, idsHeavy, 2000, 15);
        quitRequested = false;
        openUrlPending = false;
        pendingValues = new int[5];
        pendingArgs = null;
        pendingFlag = false;
        // The first screen opened through handleCommand case 5 is the main menu.
        nextScreen = 17;
        introActive = false;
        introScreens = new int[] { 7 };
        introSprites = new int[] { 1 };
        introDurations = new int[] { 3000 };
        introColors = new int[] { 16777215 };
        resetFlag = false;
        offsetXs = new int[10];
        offsetYs = new int[10];
        pickIdx = new int[10];
        polyX = new int[4];
        polyY = new int[4];
        digitGlyphs = new short[] {90, 91, 92, 93, 94, 95, 96, 97, 98, 99};
    }

    /**
     * Returns 0, 1 or 2. Level 8 is checked after level 3, so it wins. Example: level 3 completed
     * and the player now inside level 8 with register 2 above 0 gives 2. A level counts when it is
     * completed, or when it is the current level and register 2 is above 0.
     */
    public static int selectorLevel() {
        int n = 0;
        if (isUnlocked(selectorIds[0]) || (currentLevel == selectorIds[0] && ScriptRunner.registers[2] > 0)) {
            n = 1;
        }

        if (isUnlocked(selectorIds[1]) || (currentLevel == selectorIds[1] && ScriptRunner.registers[2] > 0)) {
            n = 2;
        }

        return n;
    }

    /**
     * True for any nonzero time slot, including the 9999 placeholder, so it means the level is
     * open rather than finished.
     */
    private static boolean hasProgress(int level) {
        if (progress[(level << 2) + 1] > 0) {
            return true;
        }
        return false;
    }

    /**
     * True only for a recorded time (1..9998); an opened but unplayed level holding 9999 and a
     * locked level holding 0 both give false.
     */
    public static boolean isUnlocked(int level) {
        int offset = level << 2;
        if (progress[offset + 1] > 0 && progress[offset + 1] < 9999) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the best of each column: more shots, a lower time, a higher score. The score goes into
     * both slot 2 and slot 3. A time slot of 0 is never replaced by a positive time, so the level
     * must already be open.
     */
    private static void recordProgress(int level, short maxShots, short minTime, short points) {
        int base = level << 2;
        if (maxShots > progress[base]) {
            progress[base] = maxShots;
        }
        if (minTime < progress[base + 1]) {
            progress[base + 1] = minTime;
        }
        if (points > progress[base + 2]) {
            progress[base + 2] = points;
        }
        if (points > progress[base + 3]) {
            progress[base + 3] = points;
        }
    }

    /**
     * Opens a locked level by writing the 9999 placeholder; a level already open or finished is
     * left untouched.
     */
    private static void unlock(int level) {
        if (progress[(level << 2) + 1] == 0) {
            progress[(level << 2) + 1] = 9999;
        }
    }

    /**
     * Turns a locked or unplayed level into a finished one with a 300-second time (5:00), so
     * isUnlocked returns true for it afterwards.
     */
    private static void ensureUnlocked(int level) {
        int base = level << 2;
        if (progress[base + 1] == 0 || progress[base + 1] == 9999) {
            progress[base + 1] = 300;
        }
    }

    /**
     * True exactly for the level entries of thresholdPairs: 4, 9 and 14.
     */
    private static boolean isSpecial(int level) {
        for (int n = 0; n < thresholdPairs.length; n += 2) {
            if (level == thresholdPairs[n]) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sum of the best-shots slot over all 15 levels; with 30 per level the maximum is 450,
     * matching the "/450" drawn on the level-select screen.
     */
    private static int totalProgress() {
        int total = 0;
        for (int n = 0; n < 15; ++n) {
            total += progress[n << 2];
        }

        return total;
    }

    /**
     * Requires every level to reach its top tier in both columns: shots at least the first upper
     * threshold and time at most the first lower threshold. Levels still holding 9999 only pass
     * where the threshold is also 9999.
     */
    private static boolean allTiersMet() {
        for (int n = 0; n < 15; ++n) {
            int base = n << 2;
            if (progress[base] < upperThresholds[n * 3]) {
                return false;
            }

            if (progress[base + 1] > lowerThresholds[n * 3]) {
                return false;
            }
        }

        return true;
    }

    // Fills the table with a scaled sine wave using an integer oscillator.
    private static final void initSinTable() {
        // Dividing by 57 turns about one degree per entry, and the start value gives an amplitude
        // of about 360. Trace: entry 0 is 0, then s becomes 360; entry 1 is 360 / 57 = 6, close to
        // 360 × sin 1°.
        int t = 20520;
        int i = 0;
        int s = 0;
        while (i < 360) {
            int value = s / 57;
            t -= value;
            s += t / 57;
            sinTable[i++] = (short) value;
        }
    }

    /**
     * Rebuilds the shared ListMenu for screenId, then makes it the current screen and presents it.
     * The soft-key and item command numbers (17, 18, 7 and so on) are the values onCommand
     * switches on, so they choose which screen or action follows.
     */
    private void setScreen(int screenId) {
        builder.reset();  // clear items and style
        builder.clearSoftKey(0);   // clear left soft key
        builder.clearSoftKey(1);   // clear right soft key
        builder.secondaryText = null;
        builder.titleText = null;
        // beforePaint and onKey read flags to tell the screens apart, so it must hold the screen
        // id.
        builder.flags = screenId;
        builder.setPrimaryAttr(9, -2);
        builder.setSecondaryAttr(13, -2);
        switch (screenId) {
            // Score list: one row per level with its title and best score from slot 3, or a single
            // text item when no level has a score yet.
            case 10: {
                builder.loadStyle(36);
                builder.setPrimaryAttr(9, -3);
                builder.setSecondaryAttr(13, -2);
                builder.setSecondaryAttr(15, 2);
                builder.setSecondaryAttr(16, 2);
                builder.setSecondaryAttr(6, 40);
                builder.setSecondaryAttr(7, 5);
                builder.setSecondaryAttr(12, Clock.screenHeight - GameScreen.marginX);
                builder.setSecondaryAttr(11, Clock.screenWidth - 40 + 4);
                builder.setSecondaryAttr(9, 18);
                builder.setPrimaryAttr(3, 0);
                builder.setPrimaryAttr(2, 32);
                builder.setSecondaryAttr(14, Clock.fontSize(-3) << 1);
                builder.setTitle(Text.get(72));
                builder.setSoftKey(1, Text.get(48), 17);
                boolean hasScores = false;
                for (int n = 0; n < 15; ++n) {
                    // A score above 0 in any level is enough to show the full list.
                    if (progress[(n << 2) + 3] > 0) {
                        hasScores = true;
                    }
                }

                if (hasScores) {
                    String[] param = new String[1];
                    for (int n = 0; n < 15; ++n) {
                        String score = "0";
                        if (progress[(n << 2) + 3] > 0) {
                            score = "" + progress[(n << 2) + 3];
                        }

                        String label;
                        if (isSpecial(n)) {
                            param[0] = levelLabel(n);
                            label = Text.get(75, param);
                        } else {
                            param[0] = levelLabel(n);
                            label = Text.get(56, param);
                        }

                        // Every row except the one for level 0 passes 89 as the second Widget
                        // argument.
                        int softKeyId = 89;
                        if (n == 0) {
                            softKeyId = -1;
                        }

                        Widget w = new Widget(label + "\n" + score, softKeyId, builder, -1);
                        builder.addItem(w);
                    }
                } else {
                    Widget w = new Widget(Text.get(87), -1, builder, -1);
                    builder.addItem(w);
                }
                break;
            }

            // Main menu. When level 1 is open, two entries lead to commands 18 and 20; otherwise a
            // single entry leads to 18 and the carousel starts back at level 0.
            case 17: {
                builder.loadStyle(37);
                builder.setPrimaryAttr(9, -2);
                builder.setSecondaryAttr(13, -2);
                builder.setPrimaryAttr(5, 256);
                builder.setSecondaryAttr(6, panelWidth);
                builder.setSecondaryAttr(5, 128);
                builder.setPrimaryAttr(18, 16742400);
                builder.setTitle("");
                builder.setSoftKey(0, Text.get(1), -2);
                builder.setSoftKey(1, Text.get(47), 9);
                if (hasProgress(1)) {
                    builder.addItem(new Widget(Text.get(74), -1, builder, 18));
                    builder.addItem(new Widget(Text.get(55), -1, builder, 20));
                } else {
                    builder.addItem(new Widget(Text.get(55), -1, builder, 18));
                    levelIndex = 0;
                }

                builder.addItem(new Widget(Text.get(72), -1, builder, 10));
                builder.addItem(new Widget(Text.get(73), -1, builder, 22));
                // The extra entry, command 38, appears only when the application property enabled
                // it.
                if (moreGamesEnabled) {
                    Widget w = new Widget(Text.get(0), -1, builder, 38);
                    builder.addItem(w);
                }

                // Restores the highlight saved by commands 17 and 25, or 0 after other commands.
                builder.setSelectedIndex(menuIndex);
                break;
            }

            // Level select. The left key runs command 7, which starts the level under the
            // carousel, and the right key returns to the main menu; showStatus hides the left
            // label for a locked level.
            case 18: {
                builder.setSoftKey(0, Text.get(1), 7);
                builder.setSoftKey(1, Text.get(48), 17);
                showStatus(builder);
                break;
            }

            // Confirmation screen: the left key runs command 11, which wipes progress, and the
            // right key goes back to screen 17.
            case 20: {
                builder.loadStyle(37);
                builder.setPrimaryAttr(9, -3);
                builder.setSecondaryAttr(13, -2);
                builder.setSecondaryAttr(11, Clock.screenWidth - 40 + 4);
                builder.setSecondaryAttr(9, 18);
                builder.setSecondaryAttr(6, 40);
                builder.setSecondaryAttr(7, 5);
                builder.setTitle(Text.get(8));
                builder.setSoftKey(0, Text.get(43), 11);
                builder.setSoftKey(1, Text.get(46), 17);
                builder.addItem(new Widget(Text.get(89), -1, builder, -1));
                break;
            }

            // Static screen of text rows, some with a second argument of 102, 371 or 372; only the
            // right key, back to 17, is set.
            case 22: {
                builder.loadStyle(36);
                builder.setPrimaryAttr(9, -3);
                builder.setSecondaryAttr(13, -2);
                builder.setSecondaryAttr(15, 2);
                builder.setSecondaryAttr(16, 2);
                builder.setSecondaryAttr(6, 40);
                builder.setSecondaryAttr(7, 5);
                builder.setSecondaryAttr(12, Clock.screenHeight - GameScreen.marginX);
                builder.setSecondaryAttr(11, Clock.screenWidth - 40 + 4);
                builder.setSecondaryAttr(9, 18);
                builder.setPrimaryAttr(3, 0);
                builder.setPrimaryAttr(2, 32);
                builder.setSecondaryAttr(14, Clock.fontSize(-3) << 1);
                builder.setTitle(Text.get(73));
                builder.setSoftKey(1, Text.get(48), 17);
                builder.addItem(new Widget(Text.get(79), -1, builder, -1));
                builder.addItem(new Widget(Text.get(78), 102, builder, -1));
                builder.addItem(new Widget(Text.get(80), -1, builder, -1));
                builder.addItem(new Widget(Text.get(77), 371, builder, -1));
                builder.addItem(new Widget(Text.get(76), 372, builder, -1));
                break;
            }
            case 24: {
                builder.setTitle(Text.get(12));
                builder.setSoftKey(0, Text.get(43), 9);
                builder.setSoftKey(1, Text.get(46), 17);
                break;
            }

            // Menu reached when back is pressed in a level. Its items lead to commands 8, 28 and
            // 29, and the right key to 30; the highlighted item is restored from menuIndex.
            case 25: {
                builder.loadStyle(37);
                builder.setPrimaryAttr(9, -3);
                builder.setSecondaryAttr(13, -2);
                builder.setPrimaryAttr(5, 256);
                builder.setSecondaryAttr(15, 2);
                builder.setSecondaryAttr(16, 2);
                builder.setSecondaryAttr(11, Clock.screenWidth - 40 + 4);
                builder.setSecondaryAttr(12, Clock.screenHeight - 40);
                builder.setSecondaryAttr(4, 64);
                builder.setSecondaryAttr(3, 32);
                builder.setSecondaryAttr(5, 128);
                builder.setPrimaryAttr(18, 16742400);
                builder.setSecondaryAttr(2, 0);
                builder.setTitle(Text.get(9));
                builder.setSoftKey(0, Text.get(1), -2);
                builder.setSoftKey(1, Text.get(44), 30);
                builder.addItem(new Widget(Text.get(53), -1, builder, 8));
                builder.addItem(new Widget(Text.get(54), -1, builder, 28));
                builder.addItem(new Widget(Text.get(52), -1, builder, 29));
                builder.setSelectedIndex(menuIndex);
                break;
            }

            // The left key runs command 37, which restores the original images and then starts the
            // same level again through command 7.
            case 28: {
                builder.loadStyle(37);
                builder.setPrimaryAttr(9, -3);
                builder.setSecondaryAttr(13, -2);
                builder.setPrimaryAttr(5, 256);
                builder.setSecondaryAttr(15, 2);
                builder.setSecondaryAttr(16, 2);
                builder.setSecondaryAttr(11, Clock.screenWidth - 40 + 4);
                builder.setSecondaryAttr(12, Clock.screenHeight - 40);
                builder.setSecondaryAttr(4, 64);
                builder.setSecondaryAttr(3, 32);
                builder.setSecondaryAttr(2, 0);
                builder.setTitle(Text.get(7));
                builder.setSoftKey(0, Text.get(43), 37);
                builder.setSoftKey(1, Text.get(46), 25);
                builder.addItem(new Widget(Text.get(88), -1, builder, -1));
                break;
            }

            // Setting nextScreen before the left key's command 5 makes handleCommand case 5 open
            // the level select at stage 1.
            case 29: {
                builder.loadStyle(37);
                builder.setPrimaryAttr(9, -3);
                builder.setSecondaryAttr(13, -2);
                GameScreen.nextScreen = 18;
                builder.setPrimaryAttr(5, 256);
                builder.setSecondaryAttr(15, 2);
                builder.setSecondaryAttr(16, 2);
                builder.setSecondaryAttr(11, Clock.screenWidth - 40 + 4);
                builder.setSecondaryAttr(12, Clock.screenHeight - 40);
                builder.setSecondaryAttr(4, 64);
                builder.setSecondaryAttr(3, 32);
                builder.setSecondaryAttr(2, 0);
                builder.setTitle(Text.get(5));
                builder.setSoftKey(0, Text.get(43), 5);
                builder.setSoftKey(1, Text.get(46), 25);
                builder.addItem(new Widget(Text.get(88), -1, builder, -1));
                break;
            }

            // Same confirmation as screen 29, but returns to the main menu because nextScreen is
            // 17.
            case 30: {
                builder.loadStyle(37);
                builder.setPrimaryAttr(9, -3);
                builder.setSecondaryAttr(13, -2);
                GameScreen.nextScreen = 17;
                builder.setPrimaryAttr(5, 256);
                builder.setSecondaryAttr(15, 2);
                builder.setSecondaryAttr(16, 2);
                builder.setSecondaryAttr(11, Clock.screenWidth - 40 + 4);
                builder.setSecondaryAttr(12, Clock.screenHeight - 40);
                builder.setSecondaryAttr(4, 64);
                builder.setSecondaryAttr(3, 32);
                builder.setSecondaryAttr(2, 0);
                builder.setTitle(Text.get(12));
                builder.setSoftKey(0, Text.get(43), 5);
                builder.setSoftKey(1, Text.get(46), 25);
                builder.addItem(new Widget(Text.get(88), -1, builder, -1));
                break;
            }

            // Results screen. The left key opens screen 33 if all tiers were just met, otherwise
            // 32 if level 13 was just completed, otherwise the level select.
            case 31: {
                builder.loadStyle(36);
                builder.setPrimaryAttr(9, -3);
                builder.setSecondaryAttr(13, -2);
                builder.setSecondaryAttr(6, 40);
                builder.setSecondaryAttr(7, 5);
                builder.setSecondaryAttr(15, 2);
                builder.setSecondaryAttr(16, 2);
                builder.setSecondaryAttr(12, Clock.screenHeight - GameScreen.marginX);
                builder.setSecondaryAttr(11, Clock.screenWidth - 40 + 4);
                builder.setSecondaryAttr(9, 18);
                builder.setTitle(Text.get(6));
                if (lowerGained) {
                    builder.setSoftKey(0, Text.get(45), 33);
                } else if (upperGained) {
                    builder.setSoftKey(0, Text.get(45), 32);
                } else {
                    builder.setSoftKey(0, Text.get(45), 18);
                }

                String[] param = new String[1];
                param[0] = "" + points;
                Widget w = new Widget(Text.get(49, param), -1, builder, -1);
                builder.addItem(w);
                // Shots shown as a fraction, for example 12 hits of 15 spawns gives "12/15".
                param[0] = shotsMade + "/" + totalSpawns;
                w = new Widget(param[0], 102, builder, -1);
                if (compactLayout) {
                    w.setAttribute(2, 16);
                    w.setText(param[0], 102);
                }

                builder.addItem(w);
                // Whole seconds only: 75400 ms gives 75 s, which formatTime turns into "1:15".
                param[0] = GameScreen.formatTime(elapsedMs / 1000);
                w = new Widget(param[0], 103, builder, -1);
                if (compactLayout) {
                    w.setAttribute(2, 16);
                    w.setText(param[0], 103);
                }

                builder.addItem(w);

                // Extra line only when this run raised the stored best score.
                if (progressGained) {
                    w = new Widget(Text.get(51), -1, builder, -1);
                    w.setAttribute(1, 8);
                    w.setText(Text.get(51), -1);
                    builder.addItem(w);
                }

                // Tier rows need level 13 already completed, not completed just now, and a level
                // that is not special. Text 50 appears when neither tier rose.
                if (isUnlocked(13) && !upperGained && !isSpecial(currentLevel)) {
                    boolean hasIcon = false;
                    int iconId;
                    if (upperLevel >= 0) {
                        iconId = iconIds[upperLevel];
                        hasIcon = true;
                        w = new Widget(Text.get(83), iconId, builder, -1);
                        if (compactLayout) {
                            w.setAttribute(2, 0);
                        } else {
                            w.setAttribute(2, 16);
                        }

                        w.setAttribute(3, 64);
                        w.setAttribute(1, 8);
                        w.setText(Text.get(83), iconId);
                        builder.addItem(w);
                    }

                    if (lowerLevel >= 0) {
                        iconId = iconIds[lowerLevel];
                        hasIcon = true;
                        w = new Widget(Text.get(84), iconId, builder, -1);
                        if (compactLayout) {
                            w.setAttribute(2, 0);
                        } else {
                            w.setAttribute(2, 16);
                        }

                        w.setAttribute(3, 64);
                        w.setAttribute(1, 8);
                        w.setText(Text.get(84), iconId);
                        builder.addItem(w);
                    }

                    if (!hasIcon) {
                        w = new Widget(Text.get(50), -1, builder, -1);
                        w.setAttribute(1, 8);
                        w.setText(Text.get(50), -1);
                        builder.addItem(w);
                    }
                }

                // Clears the one-shot results so a later rebuild of this screen does not show them
                // again.
                upperGained = false;
                lowerGained = false;
                upperLevel = -1;
                lowerLevel = -1;
                progressGained = false;
                // Moves the carousel one level forward, so the next level select shows the
                // following level; nothing happens at level 14.
                pushScreen(builder, false);
                break;
            }

            // Notice screens 32 and 33 both return to the level select.
            case 32: {
                builder.loadStyle(36);
                builder.setPrimaryAttr(9, -3);
                builder.setSecondaryAttr(13, -2);
                builder.setSecondaryAttr(6, 40);
                builder.setSecondaryAttr(7, 5);
                builder.setSecondaryAttr(15, 2);
                builder.setSecondaryAttr(16, 2);
                builder.setSecondaryAttr(12, Clock.screenHeight - GameScreen.marginX);
                builder.setSecondaryAttr(11, Clock.screenWidth - 40 + 4);
                builder.setSecondaryAttr(9, 18);
                builder.setTitle(Text.get(11));
                builder.setSoftKey(0, Text.get(45), 18);
                builder.addItem(new Widget(Text.get(86), -1, builder, -1));
                break;
            }

            case 33: {
                builder.loadStyle(36);
                builder.setPrimaryAttr(9, -3);
                builder.setSecondaryAttr(13, -2);
                builder.setSecondaryAttr(6, 40);
                builder.setSecondaryAttr(7, 5);
                builder.setSecondaryAttr(15, 2);
                builder.setSecondaryAttr(16, 2);
                builder.setSecondaryAttr(12, Clock.screenHeight - GameScreen.marginX);
                builder.setSecondaryAttr(11, Clock.screenWidth - 40 + 4);
                builder.setSecondaryAttr(9, 18);
                builder.setTitle(Text.get(10));
                builder.setSoftKey(0, Text.get(45), 18);
                builder.addItem(new Widget(Text.get(85), -1, builder, -1));
                break;
            }

            // Message popup. It shows either the saved text again after an interruption, or queue
            // entry 0 formatted with pendingArgs when present; the args are used once.
            case 34: {
                builder.setPrimaryAttr(9, -1);
                builder.setSecondaryAttr(13, -1);
                builder.setSecondaryAttr(15, 2);
                builder.setSecondaryAttr(16, 2);
                builder.setSecondaryAttr(11, Clock.screenWidth - 40 + 4);
                builder.setSecondaryAttr(12, Clock.screenHeight - 40);
                builder.setSecondaryAttr(4, 64);
                builder.setSecondaryAttr(3, 32);
                builder.setSecondaryAttr(2, 0);
                builder.setTitle("");
                builder.setSoftKey(0, Text.get(45), 35);
                if (pendingFlag) {
                    builder.addItem(new Widget(pendingMessage, -1, builder, -1));
                    pendingFlag = false;
                } else {
                    String msg;
                    if (pendingArgs != null) {
                        msg = Text.get(pendingValues[0], pendingArgs);
                        pendingArgs = null;
                    } else {
                        msg = Text.get(pendingValues[0]);
                    }

                    // Only one blank-line pair is removed: "abc\n\n" becomes "abc", and a leading
                    // pair is removed only when there is no trailing one.
                    if (msg.endsWith("\n\n")) {
                        msg = msg.substring(0, msg.length() - 2);
                    } else if (msg.startsWith("\n\n")) {
                        msg = msg.substring(2, msg.length());
                    }

                    // Saved so that an interrupted popup can be shown again with the same text.
                    pendingMessage = msg;
                    builder.addItem(new Widget(msg, -1, builder, -1));
                }
                break;

            }
        }

        // Every case, including the unlisted ones that keep only the defaults set above, ends by
        // making the builder current.
        currentScreen = builder;
        builder.applySoftKeys();
        Clock.present();
        Clock.endFrame();
    }

    /**
     * Leaves menu mode. With currentScreen null, update and render run the game or intro again,
     * and soft key 1 is given an empty label.
     */
    private void resetScreen() {
        currentScreen = null;
        Clock.reset();
        Clock.setSoftKey(1, "", 1);
        Clock.present();
        Clock.endFrame();
    }

    /**
     * Steps the carousel forward one level and arms the slide. When already resting at 0 or
     * continuing forward, the slide restarts from 650; when reversing in the middle of a backward
     * slide, it keeps its position and runs back toward 0. Example: lastCategory 300 heading to
     * 650, then forward, ends with it still 300 with target 0.
     */
    private static void pushScreen(ListMenu screen, boolean flag) {
        if (levelIndex == 14) {
            return;
        }

        boolean direction = false;
        if (prevLevel < levelIndex) {
            direction = true;
        }

        prevLevel = levelIndex;
        ++levelIndex;
        if (lastCategory == 0 || direction) {
            lastCategory = 650;
        }

        scrollTarget = 0;
        // Only the level-select screen passes true, to update its left key label.
        if (flag) {
            showStatus(screen);
        }
    }

    /**
     * Shows the left soft key label only when the carousel level is open, so locked levels cannot
     * be started.
     */
    private static void showStatus(ListMenu screen) {
        if (hasProgress(levelIndex)) {
            screen.updateLeftSoftKeyLabel(Text.get(1));
        } else {
            screen.updateLeftSoftKeyLabel(null);
        }
    }

    /**
     * Paint hook called by ListMenu with a callMode and the item area. It draws custom
     * backgrounds, the carousel or the selection arrows. Returning true lets the menu paint
     * normally and false means this method has drawn it.
     */
    public static boolean beforePaint(ListMenu screen, int callMode, int x, int y, int w, int h) {
        Clock.beginFrame();
        Graphics g = Clock.getGraphics();
        // Slide step for this frame in the same units as lastCategory, so faster settings move the
        // carousel faster.
        int dt = Clock.frameDelta * Clock.speedScale();
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        // Popup-style screens get a translucent black box (ARGB alpha 0x55) with four corner
        // sprites over the game or menu behind them, plus the bottom strip.
        if ((screen.flags == 34 || screen.flags == 25 || screen.flags == 28 || screen.flags == 29 || screen.flags == 30) && callMode == 1) {
            int[] px = TriangleMesh.sharedX;
            int[] py = TriangleMesh.sharedY;
            px[0] = x;
            py[0] = y;
            px[1] = x + w;
            py[1] = y;
            px[2] = x + w;
            py[2] = y + h;
            px[3] = x;
            py[3] = y + h;
            // DirectGraphics fillPolygon takes an ARGB colour, which is how the box is drawn
            // translucent.
            dg.fillPolygon(px, 0, py, 0, 4, 1426063360);
            Clock.draw(x, y, 311);
            Clock.draw(x + w, y, 312);
            Clock.draw(x, y + h, 309);
            Clock.draw(x + w, y + h, 310);
            GameScreen.drawBottomPanel(dg);
            return false;
        }

        // Level-select screen: background, centre bar, end arrows, the sliding cards and the total
        // counter.
        if (screen.flags == 18) {
            if (callMode == 1) {
                GameScreen.drawBackground(g);
                int cx = Clock.screenWidth >> 1;
                int cy = Clock.screenHeight >> 1;
                // Only the low 16 bits of the packed rect value are used, sign-extended by the
                // short cast, as vertical offsets from the screen centre.
                int top = (short)(Clock.spriteRect(331, 2)) + cy;
                int bot = (short)(Clock.spriteRect(331, 3)) + cy;
                Clock.setFont(-3, 3);
                int alt = 10 + Clock.fontSize(Clock.fontHeight()) * 3;
                // Moves the title line down if the header text would otherwise overlap it.
                if (alt > top) {
                    top = alt + 2;
                }

                drawBar(cx, cy, g);
                // Back and forward arrows are hidden at levels 0 and 14, where the carousel cannot
                // move further.
                if (levelIndex != 0) {
                    Clock.draw(3, cy, 326, 6);
                }

                if (levelIndex != 14) {
                    Clock.draw(Clock.screenWidth - 3, cy, 2, 10);
                }

                int fromIdx = 0;
                int toIdx = 0;
                // During a backward slide (rising toward 650) the new level is the outgoing card;
                // during a forward slide (falling to 0) the previous level is. The clamp keeps the
                // value from overshooting its target.
                if (lastCategory < scrollTarget) {
                    lastCategory += dt;
                    if (lastCategory > scrollTarget) {
                        lastCategory = scrollTarget;
                    }

                    fromIdx = levelIndex;
                    toIdx = prevLevel;
                } else if (lastCategory > scrollTarget) {
                    lastCategory -= dt;
                    if (lastCategory < scrollTarget) {
                        lastCategory = scrollTarget;
                    }

                    fromIdx = prevLevel;
                    toIdx = levelIndex;
                }

                // Phase 400 to 650 overlays frame 0 or 1 of sprite 442 on the outgoing card:
                // (alpha × 2) / 250 is 0 up to 524 and 1 from 525. For example, 600 gives 400 /
                // 250 = 1.
                if (lastCategory > 400 && lastCategory < 650) {
                    int alpha = lastCategory - 400;
                    int progress = (alpha << 1) / 250;
                    drawSegments(cx, cy, fromIdx, top, bot);
                    Clock.drawFrame(cx, cy, 442, progress);
                } else if (lastCategory <= 400 && lastCategory > 0) {
                    int cardLeft = cx - 119;
                    int cardRight = cx + 120;
                    int x1 = cardLeft - 239 + 22;
                    int x2 = cardRight - 30;
                    int nx1 = cardLeft + 22;
                    int leftTravel = x2 - 25 - x1;
                    int rightTravel = x2 - nx1;
                    int nw = lastCategory * leftTravel / 400 + x1;
                    int nh = lastCategory * rightTravel / 400 + nx1;
                    int panelY = cy - 158 - 3;
                    // The clip must be widened back to the full screen before the edge sprites and
                    // cover are drawn.
                    g.setClip(0, 0, nw + 3, Clock.screenHeight);
                    drawSegments(cx, cy, fromIdx, top, bot);
                    g.setClip(nh - 2, 0, Clock.screenWidth - nh + 2, Clock.screenHeight);
                    drawSegments(cx, cy, toIdx, top, bot);
                    g.setClip(0, 0, Clock.screenWidth, Clock.screenHeight);
                    Clock.draw(nw, panelY, 377);
                    g.setColor(15394508);
                    int pw = nh - nw - 12 - 13;
                    g.fillRect(nw + 12, panelY, pw, 295);
                    g.setColor(0);
                    g.fillRect(nw + 12, panelY, pw, 1);
                    g.fillRect(nw + 12, panelY + 307 - 1 - 12, pw, 1);
                    Clock.draw(nw + 12 + pw, panelY, 378);
                    Clock.draw(cx, cy, 376);
                } else {
                    drawSegments(cx, cy, levelIndex, top, bot);
                }

                Clock.setFont(-3, 3);
                Clock.setTextStyle(0, 16742400);
                Clock.setTextStyle(1, 0);
                Clock.draw(9, 9, 102);
                // Total of best shots against the maximum of 15 × 30.
                String total = "" + totalProgress() + "/" + 450;
                Clock.drawText(total, total.length(), 41, 10, 20);
                GameScreen.drawBottomPanel(dg);
            }

            return false;
        }

        // All remaining full screens except 15: background plus either the framed main-menu panel
        // (17) or the centre bar.
        if (screen.flags != 25 && screen.flags != 28 && screen.flags != 29 && screen.flags != 30 && screen.flags != 15 && screen.flags != 34 && callMode == 1) {
            GameScreen.drawBackground(g);
            int cx = Clock.screenWidth >> 1;
            int cy = Clock.screenHeight >> 1;
            if (screen.flags == 17) {
                // spriteRect packs two values: x in the high 16 bits (arithmetic shift) and y in
                // the signed low 16 bits.
                int r = Clock.spriteRect(332, 0);
                int tx = r >> 16;
                int ty = (short)(r);
                int r2 = Clock.spriteRect(332, 1);
                int bx = r2 >> 16;
                int by = (short)(r2);
                int left = cx - 117;
                int top = cy - 157;
                int rw = cx + bx - left;
                g.setColor(6570800);
                g.fillRect(cx + tx, cy + ty, bx - tx, by - ty);
                Clock.draw(cx, cy, 332);
                g.setColor(5580559);
                g.drawRect(left + 2, top + 2, rw - 4, 296);
                g.drawRect(left + 3, top + 3, rw - 6, 294);
                g.setColor(3610889);
                g.drawRect(left, top, rw, 300);
                g.drawRect(left + 1, top + 1, rw - 2, 298);
                Clock.drawMarker(cx + rw - 117 + 2, top - 2);
                Clock.draw(cx + rw - 117 + 2, cy + 300 - 157 + 2, 12, 40);
                Clock.draw(left - 5, cy - 75, 15, 6);
                Clock.draw(left - 5, cy + 75, 15, 6);
            } else {
                GameScreen.drawBar(cx, cy, g);
            }

            GameScreen.drawBottomPanel(dg);
            return false;
        }

        // Only screen 15 reaches here with callMode 1, since every other screen has already
        // returned for that mode.
        if (callMode == 1) {
            GameScreen.drawBottomPanel(dg);
        }

        if (callMode == 4) {
            return false;
        }

        if (callMode == 2) {
            return false;
        }

        if (callMode == 9) {
            return false;
        }

        // Plain screens drawn with callMode 10 fall through to draw the bobbing arrows; every
        // other combination leaves painting to the menu.
        if (screen.flags == 25 || screen.flags == 28 || screen.flags == 29 || screen.flags == 30 || screen.flags == 34 || callMode != 10) {
            return true;
        }

        g.setClip(0, 0, Clock.screenWidth, Clock.screenHeight);
        // Index (ms / 2) % 360 completes one cycle every 720 ms. Table values up to about 360,
        // times 5 / 360, give an offset of up to about ±5 pixels.
        int off = sinTable[(int)((System.currentTimeMillis() >> 1) % 360L)] * 5 / 360;
        Clock.draw(x - 5 - 4 + off, y + (h >> 1), 2, 10);
        Clock.draw(x + w + 5 + 4 - off, y + (h >> 1), 326, 6);
        return false;
    }

    /**
     * Two solid halves, then four full-screen decoration sprites, the last anchored at the bottom
     * edge.
     */
    private static void drawBackground(Graphics g) {
        g.setColor(4135425);
        g.fillRect(0, 0, Clock.screenWidth >> 1, Clock.screenHeight);
        g.setColor(6170113);
        g.fillRect(Clock.screenWidth >> 1, 0, Clock.screenWidth >> 1, Clock.screenHeight);
        Clock.draw(0, 0, 4);
        Clock.draw(0, 0, 74);
        Clock.draw(0, 0, 75);
        Clock.draw(0, Clock.screenHeight, 3);
    }

    /**
     * Tier from best shots: 2 at or above the first threshold, 1 at the second, 0 at the third, -1
     * below all. Level 0 thresholds are 30, 29, 26, so 27 shots gives 0.
     */
    private static int upperTier(int level) {
        int result = -1;
        int base = level << 2;
        if (progress[base] >= upperThresholds[level * 3]) {
            result = 2;
        } else if (progress[base] >= upperThresholds[level * 3 + 1]) {
            result = 1;
        } else if (progress[base] >= upperThresholds[level * 3 + 2]) {
            result = 0;
        }

        return result;
    }

    /**
     * Tier from best time, where lower is better. Level 0 thresholds are 30, 40, 50 seconds, so 38
     * gives 1 and 55 gives -1. A 9999 placeholder reaches tier 2 only on the special levels, whose
     * thresholds are 9999.
     */
    private static int lowerTier(int level) {
        int result = -1;
        int base = level << 2;
        if (progress[base + 1] <= lowerThresholds[level * 3]) {
            result = 2;
        } else if (progress[base + 1] <= lowerThresholds[level * 3 + 1]) {
            result = 1;
        } else if (progress[base + 1] <= lowerThresholds[level * 3 + 2]) {
            result = 0;
        }

        return result;
    }

    /**
     * Draws one level card at the centre: group background, card sprite, then either a lock sprite
     * with the unlock requirement for special levels, or the stored score, shots, time and tier
     * icons, and finally the title and objective texts.
     */
    private static void drawSegments(int cx, int cy, int level, int top, int bottom) {
        int group = levelGroup(level);
        if (group == 0) {
            Clock.draw(cx, cy, 8);
        } else if (group == 2) {
            Clock.draw(cx, cy, 380);
        }

        Clock.draw(cx, cy, spriteIds[level]);
        String[] param = new String[1];
        Clock.setFont(-3, 1);
        Clock.setTextStyle(0, 0);
        if (!hasProgress(level)) {
            Clock.draw(cx, cy, 149);
            if (isSpecial(level)) {
                // Looks up the required total for this special level; level 9, for example, gives
                // 200.
                int thresh = 0;
                for (int n = 0; n < thresholdPairs.length; n += 2) {
                    if (level == thresholdPairs[n]) {
                        thresh = thresholdPairs[n + 1];
                    }
                }

                param[0] = "" + thresh;
                String hint = Text.get(91, param);
                // Adds room for the 23-pixel offset plus the 5-pixel gap that sits before the
                // text, then centres the whole hint on screen.
                int hw = Clock.textWidth(-3, hint, 0, hint.length()) + 23 + 5;
                int x1 = (Clock.screenWidth >> 1) - (hw >> 1);
                int x2 = x1 + hw;
                if (compactLayout) {
                    Clock.draw(x2, bottom, 102, 24);
                    Clock.drawText(hint, hint.length(), x1, bottom, 20);
                } else {
                    Clock.draw(x1, bottom, 102, 20);
                    Clock.drawText(hint, hint.length(), x1 + 23 + 5, bottom, 20);
                }
            }
        } else {
            int mlh = Clock.fontSize(-3) + 1;
            int hlh = Clock.fontSize(-3) + 23 + 3;
            // Measuring a four-digit score places the column the same way whatever the real score
            // is.
            param[0] = "9999";
            String ref999 = Text.get(49, param);
            int refW = Clock.textWidth(-3, ref999, 0, ref999.length());
            param[0] = Integer.toString(0);
            int base = level << 2;
            if (progress[base + 2] > 0) {
                param[0] = "" + progress[base + 2];
            }

            int x1 = (Clock.screenWidth >> 1) - (refW >> 1) - 6;
            String ref99 = "00/00";
            int refW2 = Clock.textWidth(-3, ref99, 0, ref99.length()) + 23 + 11;
            String scoreStr = Text.get(49, param);
            if (compactLayout) {
                Clock.drawText(scoreStr, scoreStr.length(), x1 + refW, bottom, 24);
            } else {
                Clock.drawText(scoreStr, scoreStr.length(), x1, bottom, 20);
            }

            String label;
            if (!isSpecial(level)) {
                // Shot count over the 30 per level, for example "27/30"; special levels skip this
                // row.
                param[0] = "" + progress[base] + "/" + 30;
                label = param[0];
                if (compactLayout) {
                    Clock.draw(x1 + refW2, bottom + mlh, 102, 20);
                    Clock.drawText(label, label.length(), x1 - 11 + refW2, bottom + mlh + 11, 10);
                } else {
                    Clock.draw(x1, bottom + mlh, 102, 20);
                    Clock.drawText(label, label.length(), x1 + 23 + 11, bottom + mlh + 11, 6);
                }
            }

            // Tier icons and time appear only once level 13 is completed, and never on special
            // levels.
            if (isUnlocked(13) && !isSpecial(level)) {
                int upper = upperTier(level);
                if (upper >= 0) {
                    // Converts tier 0..2 into its icon sprite id; -1 stays -1 and means no icon.
                    upper = iconIds[upper];
                }

                int lower = lowerTier(level);
                if (lower >= 0) {
                    lower = iconIds[lower];
                }

                param[0] = GameScreen.formatTime(progress[base + 1]);
                label = param[0];
                if (compactLayout) {
                    Clock.draw(x1 + refW2, bottom + hlh, 103, 20);
                    Clock.drawText(label, label.length(), x1 - 11 + refW2, bottom + hlh + 11, 10);
                } else {
                    Clock.draw(x1, bottom + hlh, 103, 20);
                    Clock.drawText(label, label.length(), x1 + 23 + 11, bottom + hlh + 11, 6);
                }

                String ref59 = "00:00";
                int refW5 = Clock.textWidth(-3, ref59, 0, ref59.length()) + 23 + 11;
                if (compactLayout) {
                    if (upper >= 0) {
                        Clock.draw(x1, bottom + mlh, upper, 24);
                    }

                    if (lower >= 0) {
                        Clock.draw(x1, bottom + hlh, lower, 12);
                    }
                } else {
                    if (upper >= 0) {
                        Clock.draw(x1 + refW5 + 11, bottom + mlh, upper, 20);
                    }

                    if (lower >= 0) {
                        Clock.draw(x1 + refW5 + 11, bottom + hlh, lower, 20);
                    }
                }
            }
        }

        // Title line above the objective: special levels use text 75 with their bonus number,
        // others text 56 with their regular number.
        Clock.setFont(-2, 3);
        Clock.setTextStyle(0, 16742400);
        Clock.setTextStyle(1, 0);
        if (isSpecial(level)) {
            param[0] = levelLabel(level);
            String hint = Text.get(75, param);
            Clock.drawText(hint, hint.length(), cx, top - Clock.fontSize(Clock.fontHeight()), 33);
        } else {
            param[0] = levelLabel(level);
            String hint = Text.get(56, param);
            Clock.drawText(hint, hint.length(), cx, top - Clock.fontSize(Clock.fontHeight()), 33);
        }

        String objective = Text.get(labelIds[level]);
        Clock.drawText(objective, objective.length(), cx, top, 33);
    }

    /**
     * Counts how many special levels are at or below level. Specials return that count (level 9
     * gives "2"), while others return level + 1 minus it: level 10 gives 11 - 2 = "9" and level 3
     * gives "4".
     */
    private static String levelLabel(int level) {
        int offset = 0;
        for (int n = 0; n < thresholdPairs.length && level >= thresholdPairs[n]; n += 2) {
            ++offset;
        }

        if (isSpecial(level)) {
            return "" + offset;
        } else {
            return "" + (level + 1 - offset);
        }
    }

    /**
     * Draws sprite 331, then fills the rectangle between its two packed corner points. Rect index
     * 1 is the top-left and index 0 the bottom-right. A 4-pixel black line is drawn on the left
     * edge.
     */
    private static void drawBar(int cx, int cy, Graphics gfx) {
        Clock.draw(cx, cy, 331);
        int rt = Clock.spriteRect(331, 0);
        int spanW = rt >> 16;
        int spanH = (short)(rt);
        rt = Clock.spriteRect(331, 1);
        int spanX = rt >> 16;
        int spanY = (short)(rt);
        gfx.setColor(16512995);
        gfx.fillRect(cx + spanX, cy + spanY, spanW - spanX, spanH - spanY);
        gfx.setColor(0);
        gfx.fillRect(cx + spanX - 2, cy + spanY, 4, spanH - spanY);
    }

    /**
     * Adds a message id to the queue; once 5 are waiting, further ids are dropped without notice.
     */
    public static final void pushMessage(int id) {
        if (pendingCount < 5) {
            pendingValues[pendingCount] = id;
            ++pendingCount;
        }
    }

    /**
     * Shows the front message, then shifts the queue. setScreen(34) reads pendingValues[0], so the
     * shift must come after it. rebuildFlag makes the next world step run only the scripts, and
     * queueBusy stays set until command 35.
     */
    private void queueNext() {
        if (!queueBusy && pendingCount > 0) {
            setScreen(34);
            rebuildFlag = true;
            queueBusy = true;
            for (int n = 0; n < 4; ++n) {
                pendingValues[n] = pendingValues[n + 1];
            }

            --pendingCount;
        }
    }

    /**
     * Key handler. In menus it runs the cheat check and carousel keys 3 and 4 on the level-select
     * screen before passing the key to the menu. During the intro any key advances. In a level it
     * runs the in-level cheat, key 5 for back and key 20 for switching kind.
     */
    public final void onKey(int keyCode) {
        if (currentScreen != null) {
            ListMenu scr = currentScreen;
            if (scr.flags == 18) {
                if (cheatsEnabled) {
                    // Three presses of the first sequence force every level to a finished state
                    // with a 300 s time. Three presses of the second also record 30 shots, 1
                    // second and 9999 points for all 15 levels. Both save at once.
                    if (GameScreen.cheatCodeA[GameScreen.cheatIndex] == keyCode) {
                        ++GameScreen.cheatIndex;
                        if (GameScreen.cheatIndex == GameScreen.cheatCodeA.length) {
                            for (int slot = 0; slot < 15; ++slot) {
                                ensureUnlocked(slot);
                            }

                            GameScreen.cheatIndex = 0;
                            showStatus(scr);
                            saveProgress();
                        }
                    } else if (GameScreen.cheatCodeB[GameScreen.cheatIndex] == keyCode) {
                        ++GameScreen.cheatIndex;
                        if (GameScreen.cheatIndex == GameScreen.cheatCodeB.length) {
                            for (int slot = 0; slot < 15; ++slot) {
                                ensureUnlocked(slot);
                                recordProgress(slot, (short)30, (short)1, (short)9999);
                            }

                            GameScreen.cheatIndex = 0;
                            showStatus(scr);
                            saveProgress();
                        }
                    } else {
                        GameScreen.cheatIndex = 0;
                    }
                }

                switch (keyCode) {
                    // Mirror of pushScreen for the back key. The slide restarts from 0 when
                    // resting at 650 or continuing backward, and the target becomes 650.
                    case 3: {
                        int direction = 0;
                        if (levelIndex != 0) {
                            if (prevLevel > levelIndex) {
                                direction = 1;
                            }

                            prevLevel = levelIndex;
                            --levelIndex;
                            if (lastCategory == 650 || direction != 0) {
                                lastCategory = 0;
                            }

                            scrollTarget = 650;
                            showStatus(scr);
                        }
                        break;
                    }
                    case 4:
                        pushScreen(scr, true);
                        break;
                    default:
                        break;
                }
            }

            currentScreen.handleKey(keyCode);
        } else if (state == 2) {
            advanceIntro();
        } else if (state == 4) {
            if (cheatsEnabled) {
                // Only while register 1 is 0 or 1. Completing the sequence ends the level as won
                // with 30 shots credited.
                if (cheatCodeA[cheatIndex] == keyCode && (ScriptRunner.registers[1] == 0 || ScriptRunner.registers[1] == 1)) {
                    ++cheatIndex;
                    if (cheatIndex == cheatCodeA.length) {
                        ScriptRunner.registers[0] = 2;
                        cheatIndex = 0;
                        shotsMade = 30;
                    }
                } else {
                    cheatIndex = 0;
                }
            }

            switch (keyCode) {
                case 5:
                    backRequested = true;
                    return;
                case 20:
                    // Switching kind is allowed only while the kicker is controlled and the level
                    // is not in its after-fall fade.
                    if (ScriptRunner.registers[1] == 0 && ScriptRunner.registers[0] != 3) {
                        GameScreen.kicker.nextKind();
                    }
                    break;
            }
        }

    }

    /**
     * Game loop. Register 0 drives the level: 0 running, 1 set when the kicker drops below the
     * root's minY, 2 level end, 3 and 4 their 3-second fades. Register 1 picks the
     * controlled object (0 the kicker, 1 the launcher), and 3 stops the clock.
     */
    public final int update() {
        // A quit requested by command 38 happens on the first update after it, before any other
        // work.
        if (quitRequested) {
            Clock.quit();
        }

        if (openUrlPending) {
            Clock.playSound(28, -1);
            openUrlPending = false;
        }

        // In menu mode only the menu's soft keys and scrolling advance; the game does not step.
        if (currentScreen != null) {
            currentScreen.applySoftKeys();
            currentScreen.updateScroll();
            return 0;
        } else if (state == 2) {
            return 0;
        } else if (state == 4) {
            // Back turns the level into screen 25 and stops every sound, leaving the loaded level
            // in place for command 8.
            if (backRequested) {
                setScreen(25);
                Clock.stopAll();
                return 0;
            }

            // Shows the interrupted message again before any game step runs.
            if (pendingFlag) {
                setScreen(34);
                rebuildFlag = true;
                queueBusy = true;
                return 0;
            }

            totalMs += Clock.frameDelta;
            redrawPending = false;
            // Phase 0: read input, step the world, then check for a fall or a finished special
            // level.
            if (ScriptRunner.registers[0] == 0) {
                GameScreen.kicker.inputState = 0;
                if (ScriptRunner.registers[1] != 3) {
                    // Register 1 value 3 stops only the level clock; the world still steps.
                    elapsedMs += Clock.frameDelta;
                }

                if (ScriptRunner.registers[1] == 0) {
                    boolean moved = false;
                    if (Clock.isKeyHeld(3)) {
                        GameScreen.kicker.kickLeft();
                        moved = true;
                    }

                    if (Clock.isKeyHeld(4)) {
                        GameScreen.kicker.kickRight();
                        moved = true;
                    }

                    // Any of four held keys triggers a jump.
                    if (Clock.isKeyHeld(15) || Clock.isKeyHeld(12) || Clock.isKeyHeld(1) || Clock.isKeyHeld(7)) {
                        GameScreen.kicker.jump(false);
                        moved = true;
                    }

                    // Any input resets the idle countdown to 3000 ms and puts the kicker back to
                    // phase 0 unless it is in phase 1.
                    if (moved) {
                        if (Kicker.phase != 1) {
                            Kicker.phase = 0;
                        }

                        Kicker.idleTimer = 3000;
                    }
                } else if (ScriptRunner.registers[1] == 1) {
                    if (Clock.isKeyHeld(1)) {
                        GameScreen.launcher.moveLeft();
                    }

                    if (Clock.isKeyHeld(2)) {
                        GameScreen.launcher.moveRight();
                    }

                    if (Clock.isKeyHeld(15) || Clock.isKeyHeld(7)) {
                        GameScreen.launcher.startCharge();
                    }
                }

                // Register 4 still holds last frame's speed. If the scripts zero it during
                // updateWorld, the kicker is stopped before its new speed is written back.
                int oldSpeed = ScriptRunner.registers[4];
                updateWorld();
                if (ScriptRunner.registers[4] == 0 && oldSpeed != 0) {
                    GameScreen.kicker.stop();
                }

                // Dropping below the root's lowest extent starts the fall sequence in the next
                // frame.
                if (GameScreen.kicker.localTransform.ty < GameScreen.root.minY && ScriptRunner.registers[0] == 0) {
                    ScriptRunner.registers[0] = 1;
                }

                // On a special level, hitting every spawn wins the level.
                if (shotsMade == GameScreen.totalSpawns && isSpecial(GameScreen.currentLevel)) {
                    ScriptRunner.registers[0] = 2;
                }

                // Publishes kicker speed, position and kind so the scripts can read them in the
                // next step.
                ScriptRunner.registers[4] = (int)GameScreen.kicker.speed;
                ScriptRunner.registers[5] = (int)GameScreen.kicker.posX;
                ScriptRunner.registers[6] = (int)GameScreen.kicker.posY;
                ScriptRunner.registers[3] = GameScreen.kicker.ballKind;
                int dt = Clock.frameDelta;
                // A flash started by a register 7 change makes one-frame flickers every 101 to 499
                // ms (the absolute value of rand % 200 + 300). render clears tintFlip after each
                // frame. When the 2000 ms run out, tintState itself flips, so the tint lasts.
                if (GameScreen.flashTimer > 0) {
                    GameScreen.flashTimer -= dt;
                    GameScreen.flashCount -= dt;
                    if (GameScreen.flashCount <= 0) {
                        GameScreen.flashCount = Math.abs(GameScreen.random.nextInt() % 200 + 300);
                        GameScreen.tintFlip = true;
                    }

                    if (GameScreen.flashTimer <= 0) {
                        GameScreen.flashTimer = 0;
                        GameScreen.flashCount = 0;
                        GameScreen.tintFlip = false;
                        GameScreen.tintState = !GameScreen.tintState;
                    }

                    // Swaps each loaded image to the tinted or original copy to match the current
                    // tint test; missing copies are skipped.
                    for (int n = 0; n < GameScreen.animIds.length; ++n) {
                        if (Clock.getImage(GameScreen.animIds[n]) != null) {
                            if (GameScreen.tintState && !GameScreen.tintFlip || !GameScreen.tintState && GameScreen.tintFlip) {
                                if (GameScreen.tintedImages[n] != null) {
                                    Clock.setImage(GameScreen.animIds[n], GameScreen.tintedImages[n]);
                                }
                            } else if (GameScreen.baseImages[n] != null) {
                                Clock.setImage(GameScreen.animIds[n], GameScreen.baseImages[n]);
                            }
                        }
                    }
                }
            } else if (ScriptRunner.registers[0] == 1) {
                Clock.playSound(33, 1);
                ScriptRunner.registers[0] = 3;
                GameScreen.fadeTimer = 3000;
                GameScreen.transitionLevel = GameScreen.kicker.localTransform.ty;
            } else if (ScriptRunner.registers[0] == 2) {
                Clock.playSound(34, 1);
                ScriptRunner.registers[0] = 4;
                GameScreen.fadeTimer = 3000;
                GameScreen.kicker.stop();
                if (isSpecial(currentLevel)) {
                    GameScreen.kicker.updating = false;
                }

                GameScreen.emitterTrail.emitBurst(20, GameScreen.kicker.localTransform.tx, GameScreen.kicker.localTransform.ty, 740, 1840, 230);
            } else if (ScriptRunner.registers[0] == 3) {
                GameScreen.fadeTimer -= Clock.frameDelta;
                GameScreen.kicker.idleAnimate();
                if (GameScreen.fadeTimer <= 0) {
                    GameScreen.kicker.placeAt(GameScreen.spawnX, GameScreen.spawnY);
                    GameScreen.resetFlag = true;
                    ScriptRunner.registers[0] = 0;
                    GameScreen.kicker.fadeAlpha = -16777216;
                    Clock.playSound(nextScreenId(), -1);
                }
            } else if (ScriptRunner.registers[0] == 4) {
                GameScreen.fadeTimer -= Clock.frameDelta;
                GameScreen.kicker.jump(true);
                updateWorld();
                if (GameScreen.fadeTimer <= 0) {
                    // Values before recording, so the results screen can tell what this run
                    // improved.
                    int prevLowerTier = lowerTier(currentLevel);
                    int prevUpperTier = upperTier(currentLevel);
                    short prevBest = progress[(currentLevel << 2) + 3];
                    boolean hadGroundPass = isUnlocked(13);
                    boolean hadMaxTiers = GameScreen.allTiersMet();
                    // A minimum of one second keeps the score division from dividing by zero.
                    short timeSeconds = (short)(elapsedMs / 1000);
                    if (timeSeconds <= 0) {
                        timeSeconds = 1;
                    }

                    // Example on level 0: 30 shots × 10000 × 0.937 / 60 s = 4685. Scores above
                    // 32767 are clamped so they fit the short slots.
                    int scored = (int)(GameScreen.shotsMade * 10000 * GameScreen.speedFactors[GameScreen.currentLevel] / timeSeconds);
                    if (scored > 32767) {
                        scored = 32767;
                    }

                    GameScreen.points = (short)scored;
                    recordProgress(GameScreen.currentLevel, (short)GameScreen.shotsMade, timeSeconds, (short)GameScreen.points);
                    // Finishing a regular level opens the next regular one, skipping a special
                    // level: finishing 3 opens 5, and finishing 13 opens nothing because 15 is
                    // past the end.
                    if (!isSpecial(currentLevel)) {
                        int advanceLevel = GameScreen.currentLevel + 1;
                        if (isSpecial(advanceLevel)) {
                            ++advanceLevel;
                        }

                        if (advanceLevel <= 14 && !hasProgress(advanceLevel)) {
                            unlock(advanceLevel);
                        }
                    }

                    int unlockedBonus = 0;
                    // Each special level opens once the shot total, which already includes this
                    // run, reaches its threshold. unlockedBonus keeps the highest pair number
                    // (1..3) opened by this run.
                    for (int n = 0; n < thresholdPairs.length; n += 2) {
                        int bonusLevel;
                        if (totalProgress() >= thresholdPairs[n + 1] && !hasProgress(bonusLevel = thresholdPairs[n])) {
                            unlock(bonusLevel);
                            unlockedBonus = (n >> 1) + 1;
                        }
                    }

                    // Gains are decided by comparing the snapshots with the freshly recorded
                    // table.
                    if (!hadGroundPass && isUnlocked(13)) {
                        upperGained = true;
                    }

                    if (!hadMaxTiers && GameScreen.allTiersMet()) {
                        lowerGained = true;
                    }

                    int newLowerTier;
                    if ((newLowerTier = lowerTier(currentLevel)) > prevLowerTier) {
                        upperLevel = newLowerTier;
                    }

                    int newUpperTier;
                    if ((newUpperTier = upperTier(currentLevel)) > prevUpperTier) {
                        lowerLevel = newUpperTier;
                    }

                    if (progress[(currentLevel << 2) + 3] > prevBest) {
                        progressGained = true;
                    }

                    // Saved before leaving, so the record is written even if the bonus message is
                    // interrupted.
                    GameScreen.saveProgress();
                    // A bonus unlock first shows message 90 with the bonus number; command 35 then
                    // calls returnToMenu because levelUnlocked is set.
                    if (unlockedBonus > 0) {
                        levelUnlocked = true;
                        pendingArgs = new String[1];
                        pendingArgs[0] = "" + unlockedBonus;
                        pushMessage(90);
                    } else {
                        returnToMenu();
                    }
                }
            }

            // Runs each in-level frame, opening any waiting message once no popup is showing.
            queueNext();
            return 0;
        } else {
            return 0;
        }
    }

    /**
     * Draws one frame. During the intro it shows the loading fade or the current splash and
     * advances when time is up. With callMode 1 in a level it draws sky, parallax, scene and HUD,
     * then any open menu on top.
     */
    public final int render(int callMode) {
        Graphics g = Clock.getGraphics();
        if (state == 2) {
            if (introIndex < 0) {
                drawIntroFade(g);
                advanceIntro();
            } else {
                g.setColor(introColors[introIndex]);
                g.fillRect(0, 0, Clock.screenWidth, Clock.screenHeight);
                int sprId = introSprites[introIndex];
                // spriteSize indices 0 and 1 are used as width and height and 2 and 3 as offsets,
                // which centres the sprite on screen.
                Clock.draw((Clock.screenWidth - Clock.spriteSize(sprId, 0)) / 2 + Clock.spriteSize(sprId, 2), (Clock.screenHeight - Clock.spriteSize(sprId, 1)) / 2 + Clock.spriteSize(sprId, 3), sprId);
                if (System.currentTimeMillis() - introStart > introDurations[introIndex]) {
                    advanceIntro();
                }
            }

            return 0;
        } else {
            if (callMode == 1) {
                if (state == 4) {
                    Clock.beginFrame();
                    g = Clock.getGraphics();
                    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                    g.setClip(0, 0, screenW, screenH);
                    int gfxGroup = levelGroup(currentLevel);
                    short[] fx1 = effectIdsA;
                    short[] fx2 = effectIdsB;
                    short[] fx3 = effectIdsC;
                    short[] fx4 = effectIdsD;
                    int topRgb = 5413606;
                    int botRgb = 7460351;
                    if (gfxGroup == 1) {
                        fx1 = effectIdsE;
                        fx2 = effectIdsF;
                        fx3 = effectIdsG;
                        fx4 = effectIdsH;
                        topRgb = 7263689;
                        botRgb = 10485759;
                    } else if (gfxGroup == 2) {
                        fx1 = effectIdsI;
                        fx2 = effectIdsJ;
                        fx3 = effectIdsK;
                        fx4 = effectIdsL;
                        topRgb = 7737588;
                        botRgb = 131610;
                    }

                    // Special levels use their own gradient colours whatever their group.
                    if (isSpecial(currentLevel)) {
                        topRgb = 11796669;
                        botRgb = 16616467;
                    }

                    // Vertical sky gradient drawn in strips, colours in 16.16 fixed point.
                    int dspW = Clock.screenWidth;
                    int dspH = Clock.screenHeight;
                    // About 40 strips: a 320-pixel screen gives 8-pixel strips.
                    int stripH = Clock.screenHeight / 40;
                    int topR = topRgb >> 16 & 255;
                    int topG = topRgb >> 8 & 255;
                    int topB = topRgb & 255;
                    int botR = botRgb >> 16 & 255;
                    int botG = botRgb >> 8 & 255;
                    int botB = botRgb & 255;
                    // For a channel going from 0 to 255 on 320 lines, step is 204 and each 8-line
                    // strip adds 255 × 204 × 8 = 416160, about 6.35 in 16.16 form, reaching about
                    // 254 by the last strip.
                    int step = 0x10000 / dspH;
                    int incR = (botR - topR) * step * stripH;
                    int incG = (botG - topG) * step * stripH;
                    int incB = (botB - topB) * step * stripH;
                    int curR = topR << 16;
                    int curG = topG << 16;
                    int curB = topB << 16;
                    for (int stripY = 0; stripY < dspH; stripY += stripH) {
                        // The colour passes through setTint so the sky changes along with the
                        // tinted images.
                        GameScreen.setTint((curR >> 16 << 16) + (curG >> 16 << 8) + (curB >> 16), g);
                        g.fillRect(0, stripY, dspW, stripH);
                        curR += incR;
                        curG += incG;
                        curB += incB;
                    }

                    // A fixed seed per level lays the parallax out the same way every frame.
                    // Reseeding with the time afterwards keeps later random calls from repeating.
                    GameScreen.random.setSeed(GameScreen.currentLevel + 1);
                    if (gfxGroup == 2) {
                        // Group 2 draws three layers, the last two filling the area below them
                        // with a solid colour; the other groups draw three unfilled layers.
                        GameScreen.drawParallax(fx4, 5, 600, 100, -80, 50, 2, -1, g);
                        GameScreen.drawParallax(fx3, 20, Clock.spriteSize(fx3[0], 0), 0, -50, 0, 3, 1380668, g);
                        GameScreen.drawParallax(fx2, 50, Clock.spriteSize(fx2[0], 0), 0, -30, 0, 3, 131610, g);
                    } else {
                        GameScreen.drawParallax(fx3, 20, 200, 140, -200, 200, 5, -1, g);
                        GameScreen.drawParallax(fx2, 50, 100, 70, -70, 300, 5, -1, g);
                        GameScreen.drawParallax(fx1, 80, 150, 100, -70, 300, 5, -1, g);
                    }

                    GameScreen.random.setSeed(System.currentTimeMillis());
                    SceneNode.renderScene(GameScreen.root, g, dg);
                    g.setClip(0, 0, Clock.screenWidth, Clock.screenHeight);
                    Clock.setFont(-3, 1);
                    Clock.setTextStyle(0, 0);
                    // HUD: the shots counter starts at x 32 and is measured first so the separator
                    // and total follow it. The time is built right to left from near the right
                    // edge as padded seconds, separator, then minutes.
                    Clock.draw(0, 0, 102);
                    int drawX = 32 + GameScreen.drawNumber(32, shotsMade, 4, false);
                    Clock.draw(drawX, 7, 101);
                    drawX += 9;
                    GameScreen.drawNumber(drawX, totalSpawns, 4, false);
                    Clock.draw(Clock.screenWidth, 0, 103);
                    int seconds = elapsedMs / 1000;
                    int minutes = seconds / 60;
                    int secs = seconds % 60;
                    drawX = Clock.screenWidth - 25 - 6 - 1;
                    drawX -= GameScreen.drawNumber(drawX, secs, 8, true);
                    Clock.draw(drawX, 7, 100, 24);
                    drawX -= 5;
                    GameScreen.drawNumber(drawX, minutes, 8, false);
                    // Ending each frame with tintFlip false makes a flicker last exactly one
                    // frame.
                    GameScreen.tintFlip = false;
                }

                // A menu opened during play is painted over the game view.
                if (currentScreen != null) {
                    currentScreen.paint();
                }
            } else if (callMode == 2) {
                // callMode 2 draws the loading fade screen.
                drawIntroFade(g);
            }

            return 0;
        }
    }

    /**
     * With anchor 1 it draws a sprite instead of text: 151 when offset is 0 or 16 (the only values
     * for which offset | 16 equals 16), otherwise 150. Other anchors draw the text in the menu
     * font and colours.
     */
    public static void drawText(String text, int anchor, int x, int y, int offset) {
        if (anchor == 1) {
            Clock.draw(x, y, (offset | 16) == 16 ? 151 : 150, offset);
            return;
        }

        Clock.setFont(-3, 3);
        Clock.setTextStyle(0, 16742400);
        Clock.setTextStyle(1, 0);
        Clock.drawText(text, text.length(), x, y, offset);
    }

    public static int softKeyWidth() {
        return Clock.fontSize(-3) + 4;
    }

    /**
     * Event 1 queues a set of resources and navigates to 0. Event 3 during a level requests back;
     * if a message popup is open, its text is kept for update to show again and menu mode is left.
     */
    public final void onSystemEvent(int event) {
        if (event == 1) {
            Clock.queueSound(9);
            Clock.queueSound(14);
            Clock.queueSound(15);
            Clock.queueSound(37);
            Clock.queueSound(36);
            Clock.queueSound(-1);
            Clock.queueSound(-2);
            Clock.queueSound(-3);
            Clock.navigate(0);
        }

        if (event == 3 && state == 4) {
            backRequested = true;
            if (queueBusy) {
                pendingFlag = true;
                queueBusy = false;
                resetScreen();
                return;
            }

            // Clears the saved text unless an interrupted message is still waiting to be shown
            // again.
            if (!pendingFlag) {
                pendingMessage = null;
            }
        }
    }

    /**
     * Staged command handler: each stage returns the number of the stage that follows, and 0 once
     * finished. Case 1 boots and loads the save, case 5 opens nextScreen, case 6/15 loads a level,
     * case 11 wipes progress and case 36 ends the intro.
     */
    public final int handleCommand(int command, int stage) {
        if (command != 17 && command != 25) {
            menuIndex = 0;
        }

        switch (command) {
            case 0:
                Clock.navigate(2);
                return 0;
            // Stages 0 to length - 1 queue one splash resource each; stage 0 also enters intro
            // mode with no splash shown yet.
            case 1:
                if (stage >= 0 && stage < introScreens.length) {
                    if (stage == 0) {
                        introIndex = -1;
                        state = 2;
                    }

                    Clock.queueSound(introScreens[stage]);
                    return stage + 1;
                }

                if (stage == introScreens.length) {
                    resetState();
                    // If Clock reports an existing record, it is deleted before the game record is
                    // read.
                    if (Clock.hasRecord()) {
                        Clock.deleteRecord();
                    }

                    byte[] data = Clock.readRecord("game");
                    int pos = 0;
                    if (data != null) {
                        for (int n = 0; n < progress.length; ++n) {
                            // Two bytes per short, high byte first, the same layout saveProgress
                            // writes; the record must hold at least 120 bytes.
                            progress[n] = (short)(((data[pos++] & 255) << 8) | (data[pos++] & 255));
                        }

                        // Until level 13 is completed, the carousel opens on the highest open
                        // regular level. For example, with levels 0 to 5 open it starts at 5,
                        // skipping special level 4.
                        if (!isUnlocked(13)) {
                            for (int n = 14; n >= 0; --n) {
                                if (hasProgress(n) && !isSpecial(n)) {
                                    levelIndex = n;
                                    return 0;
                                }
                            }

                            return 0;
                        }
                    } else {
                        // No save: all slots are cleared and only level 0 is opened.
                        for (int n = 0; n < progress.length; ++n) {
                            progress[n] = 0;
                        }

                        unlock(0);
                    }

                    return 0;
                }
                break;
            case 2:
                if (stage == 0) {
                    return 1;
                }

                if (stage == 1) {
                    return 2;
                }

                // Final stage: a menu other than screen 14 is replaced by screen 19; otherwise
                // every sound stops and navigation goes to 1.
                if (stage == 2) {
                    if (currentScreen != null && currentScreen.flags != 14) {
                        setScreen(19);
                    } else {
                        Clock.stopAll();
                        Clock.navigate(1);
                    }

                    return 0;
                }
                break;
            case 5:
                // Stage 0 releases the level's objects and sounds; stage 1 enters menu mode on
                // nextScreen with sound 28.
                if (stage == 0) {
                    Clock.stopAll();
                    resetState();
                    return 1;
                }

                if (stage == 1) {
                    state = 3;
                    setScreen(GameScreen.nextScreen);
                    Clock.playSound(28, -1);
                    return 0;
                }
                break;
            case 6:
            case 15:
                // Stage 0 queues the level's scene, the shared scene, the common resources and the
                // resources of the level's group, then allocates the off-screen buffers.
                if (stage == 0) {
                    Clock.stopAll();
                    Clock.stopSound(10);
                    Clock.stopSound(13);
                    Clock.queueSound(GameScreen.sceneIds[GameScreen.currentLevel]);
                    Clock.queueSound(GameScreen.sceneIds[15]);
                    Clock.queueSound(2);
                    Clock.queueSound(1);
                    Clock.queueSound(6);
                    Clock.queueSound(5);
                    Clock.queueSound(24);
                    Clock.queueSound(0);
                    Clock.queueSound(3);
                    Clock.queueSound(26);
                    Clock.queueSound(20);
                    Clock.queueSound(19);
                    Clock.queueSound(16);
                    Clock.queueSound(25);
                    Clock.queueSound(27);
                    Clock.queueSound(21);
                    Clock.queueSound(23);
                    Clock.queueSound(22);
                    int group = GameScreen.levelGroup(GameScreen.currentLevel);
                    if (group == 0) {
                        Clock.queueSound(12);
                        Clock.queueSound(17);
                        Clock.queueSound(18);
                    }

                    if (group == 1) {
                        Clock.queueSound(11);
                        Clock.queueSound(17);
                        Clock.queueSound(18);
                    }

                    if (group == 2) {
                        Clock.queueSound(8);
                        Clock.queueSound(4);
                        Clock.queueSound(17);
                    }

                    GameScreen.backBuffer = Image.createImage(Kicker.drawSizes[0] * 3, Kicker.drawSizes[0] * 3);
                    GameScreen.backGraphics = GameScreen.backBuffer.getGraphics();
                    GameScreen.backPixels = new int[GameScreen.backBuffer.getWidth() * GameScreen.backBuffer.getHeight()];
                    GameScreen.barImage = Image.createImage(112, 26);
                    GameScreen.barGraphics = GameScreen.barImage.getGraphics();
                    GameScreen.barPixels = new int[GameScreen.barImage.getWidth() * GameScreen.barImage.getHeight()];
                    return 1;
                }

                if (stage == 1) {
                    // A level already loaded, as when resuming, is not parsed again.
                    if (!gameLoaded) {
                        gameLoaded = true;
                        backRequested = false;
                        loadLevel();
                    }

                    state = 4;
                    resetScreen();
                    // Sound stays off when back was requested while the level was loading.
                    if (!backRequested) {
                        Clock.playSound(GameScreen.nextScreenId(), -1);
                    }

                    return 0;
                }
                break;
            case 11:
                // Clears shots, time and score for every level but keeps slot 3 (n = 3, 7, 11,
                // ...), so the best-score list survives a new game.
                for (int n = 0; n < progress.length; ++n) {
                    if ((n + 1) % 4 != 0) {
                        progress[n] = 0;
                    }
                }

                unlock(0);
                levelIndex = 0;
                saveProgress();
                gameLoaded = false;
                setScreen(18);
                return 0;
            case 21:
            case 22:
                // The selection is remembered before the rebuild.
                menuIndex = builder.getSelectedIndex();
                setScreen(command);
                return 0;
            case 27:
                return 0;
            case 36:
                // Stage 0 releases the last splash resource; stage 1 opens the main menu with
                // sound 28.
                if (stage == 0) {
                    Clock.stopSound(introScreens[introScreens.length - 1]);
                    return 1;
                }

                if (stage == 1) {
                    state = 3;
                    Clock.playSound(28, -1);
                    setScreen(17);
                    return 0;
                }
                break;
        }

        return 0;
    }

    /**
     * Returns the sound id played when a level starts or the kicker respawns: 29, 30 or 31 by
     * group. Levels 4, 9 and 14 get 35 instead, and levels 3, 8 and 13 get 32.
     */
    private static int nextScreenId() {
        int result = 31;
        if (levelGroup(currentLevel) == 1) {
            result = 30;
        }

        if (levelGroup(currentLevel) == 0) {
            result = 29;
        }

        if (currentLevel == 4 || currentLevel == 9 || currentLevel == 14) {
            result = 35;
        }

        if (currentLevel == 3 || currentLevel == 8 || currentLevel == 13) {
            result = 32;
        }

        return result;
    }

    /**
     * Splits the 15 levels into three groups of five: 0 to 4 give 0, 5 to 9 give 1, 10 and up give
     * 2.
     */
    public static int levelGroup(int level) {
        int group = 2;
        if (level <= 9) {
            group = 1;
        }

        if (level <= 4) {
            group = 0;
        }

        return group;
    }

    /**
     * Runs soft-key and menu commands. Some are passed on to Clock.navigate, others rebuild a
     * screen directly or start, resume or leave a level.
     */
    public final void onCommand(int command) {
        if (command != 17 && command != 25) {
            menuIndex = 0;
        }

        switch (command) {
            case 2:
            case 5:
            case 6:
            case 11:
            case 15:
            case 21:
            case 22:
            case 27:
                Clock.navigate(command);
                return;
            // With no break, 37 restores the original images and then falls into 7 to start the
            // carousel level.
            case 37:
                restoreTints();
            case 7:
                // Locked levels do nothing. Otherwise the slide snaps to rest, the level is marked
                // for a fresh load and navigation 6 runs the loading stages.
                if (hasProgress(levelIndex)) {
                    lastCategory = scrollTarget;
                    gameLoaded = false;
                    currentLevel = levelIndex;
                    Clock.navigate(6);
                    return;
                }
                break;
            // Resumes play by leaving menu mode and replaying the level's sound.
            case 8:
                backRequested = false;
                resetScreen();
                if (!backRequested) {
                    Clock.playSound(GameScreen.nextScreenId(), -1);
                    return;
                }
                break;
            case 9:
                Clock.quit();
                return;
            case 10:
            case 20:
            case 28:
            case 29:
            case 30:
                // These commands remember the highlighted item and then, with no break, share the
                // rebuild below.
                menuIndex = builder.getSelectedIndex();
            case 17:
            case 18:
            case 19:
            case 23:
            case 24:
            case 25:
            case 26:
            case 31:
            case 32:
            case 33:
                setScreen(command);
                return;
            case 13:
                return;
            case 35:
                // The message popup is closed. After a bonus-unlock message the level is left for
                // the results screen; otherwise play continues.
                queueBusy = false;
                resetScreen();
                if (levelUnlocked) {
                    levelUnlocked = false;
                    returnToMenu();
                    return;
                }
                break;
            case 38:
                try {
                    // Per MIDP, platformRequest returns true when the MIDlet must exit first, so
                    // the quit is deferred to the next update. Any exception is swallowed and ends
                    // the command.
                    openUrlPending = true;
                    Clock.stopAll();
                    if (Clock.midlet.platformRequest(moreGamesUrl)) {
                        quitRequested = true;
                    }
                    return;
                } catch (Exception e1) {
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Stores each short as two bytes, high first, giving 120 bytes that handleCommand case 1 reads
     * back.
     */
    private static void saveProgress() {
        byte[] data = new byte[progress.length << 1];
        for (int n = 0; n < progress.length; ++n) {
            data[n << 1] = (byte)(progress[n] >> 8);
            data[(n << 1) + 1] = (byte)(progress[n]);
        }

        Clock.writeRecord("game", data);
    }

    /**
     * Before the first splash the screen is plain white. Afterwards a 60 × 10 bar fills over 20
     * calls: barFrame 10 gives 60 × 10 / 20 - 2 = 28 pixels, and frame 0 gives a negative width,
     * which draws nothing.
     */
    private void drawIntroFade(Graphics g) {
        if (introActive) {
            g.setColor(7352325);
            g.fillRect(0, 0, Clock.screenWidth, Clock.screenHeight);
            g.setColor(0);
            g.fillRect((Clock.screenWidth - 60) / 2, (Clock.screenHeight - 10) / 2, 60, 10);
            g.setColor(4660480);
            g.fillRect((Clock.screenWidth - 60) / 2 + 1, (Clock.screenHeight - 10) / 2 + 1, 58, 8);
            g.setColor(11460924);
            g.fillRect((Clock.screenWidth - 60) / 2 + 1, (Clock.screenHeight - 10) / 2 + 1, 60 * barFrame / 20 - 2, 8);
            ++barFrame;
            if (barFrame > 20) {
                barFrame = 0;
            }
        } else {
            g.setColor(16777215);
            g.fillRect(0, 0, Clock.screenWidth, Clock.screenHeight);
        }
    }

    /**
     * Moves to the next splash only once its sprite is available, and otherwise tries again on a
     * later call. It releases the previous splash's resource and navigates to 36 after the last
     * one.
     */
    private void advanceIntro() {

        if (introIndex + 1 < introScreens.length) {
            if (!Clock.hasSprite(introScreens[introIndex + 1])) {
                return;
            }

            introActive = true;
            ++introIndex;
            introStart = System.currentTimeMillis();
            if (introIndex - 1 >= 0) {
                Clock.stopSound(introScreens[introIndex - 1]);
            }
        } else {
            Clock.navigate(36);
        }
    }

    /**
     * Drops the level's objects, buffers and image copies so they can be collected, and stops the
     * sounds queued for the level and its group. It then queues resources 10 and 13.
     */
    private static void resetState() {
        backBuffer = null;
        backGraphics = null;
        backPixels = null;
        barImage = null;
        barGraphics = null;
        barPixels = null;
        TriangleMesh.sharedX = null;
        TriangleMesh.sharedY = null;
        root = null;
        SceneNode.rootNode = null;
        GameScreen.kicker = null;
        scripts = null;
        GameScreen.launcher = null;
        baseImages = null;
        tintedImages = null;
        Clock.stopSound(2);
        Clock.stopSound(1);
        Clock.stopSound(6);
        Clock.stopSound(5);
        Clock.stopSound(24);
        Clock.stopSound(0);
        Clock.stopSound(3);
        Clock.stopSound(26);
        Clock.stopSound(20);
        Clock.stopSound(19);
        Clock.stopSound(16);
        Clock.stopSound(25);
        Clock.stopSound(22);
        Clock.stopSound(27);
        Clock.stopSound(21);
        Clock.stopSound(23);
        int group = levelGroup(currentLevel);
        if (group == 0) {
            Clock.stopSound(12);
            Clock.stopSound(17);
            Clock.stopSound(18);
        }

        if (group == 1) {
            Clock.stopSound(11);
            Clock.stopSound(17);
            Clock.stopSound(18);
        }

        if (group == 2) {
            Clock.stopSound(8);
            Clock.stopSound(4);
        }

        Clock.queueSound(10);
        Clock.queueSound(13);
    }

    /**
     * Parses the shared scene, keeping only its meshes, then the current level's scene into a
     * linked SceneNode tree. It attaches the backdrop and emitters, sizes the shared vertex
     * arrays, resets the registers and camera, and builds tinted image copies. Per-level counters
     * and queues are cleared first.
     */
    private static void loadLevel() {
        Clock.resetTimer();
        Clock.setTimer(150 / Clock.speedScale());
        for (int n = 0; n < 5; ++n) {
            pendingValues[n] = -1;
        }

        pendingCount = 0;
        queueBusy = false;
        pendingFlag = false;
        GameScreen.tiersComplete = GameScreen.allTiersMet();
        SceneNode.accel = 90;
        SceneNode.damping = 140;
        elapsedMs = 0;
        totalMs = 0;
        shotsMade = 0;
        points = 0;
        queueBusy = false;
        redrawPending = false;
        rebuildFlag = false;
        // Centres the projection on the screen in 16.16 fixed point: width << 15 equals (width /
        // 2) << 16.
        SceneNode.projection.tx = Clock.screenWidth << 15;
        SceneNode.projection.ty = Clock.screenHeight << 15;
        byte[] cnt;
        int offset;
        byte code;
        int extraSize;
        short sx;
        // Resource layout: node count as a short at byte 8, script count at 12, first record code
        // at 14, then records of code byte, two-byte size and payload. Code 127 ends the list.
        cnt = (byte[])Clock.loadResource(sceneIds[15]);
        offset = 8;
        GameScreen.nodes = new SceneNode[SceneNode.readShort(cnt, 8)];

        offset += 6;
        ++offset;
        code = cnt[14];
        int sharedMaxCount = 0;
        sx = 0;
        // Only type 4 records become nodes here; other records are skipped by their size.
        while (code != 127) {
            extraSize = SceneNode.readShort(cnt, offset);
            offset += 2;
            switch (code) {
                case 4: {
                    TriangleMesh mesh = new TriangleMesh();
                    mesh.setSerial(sx);
                    mesh.readNode(cnt, offset);
                    if (mesh.vertexCount > sharedMaxCount) {
                        sharedMaxCount = mesh.vertexCount;
                    }

                    nodes[sx++] = mesh;
                    break;
                }
                default:
                    break;
            }

            offset += extraSize;
            code = cnt[offset++];
        }

        int maxCount = sharedMaxCount;

        cnt = (byte[])Clock.loadResource(sceneIds[currentLevel]);
        // With no level resource the method returns early, leaving root, kicker and registers
        // unset.
        if (cnt == null) {
            return;
        }

        offset = 8;
        tempNodes = new SceneNode[SceneNode.readShort(cnt, 8)];
        scripts = new ScriptRunner[SceneNode.readShort(cnt, 12)];
        offset += 6;
        ++offset;
        code = cnt[14];
        sx = 0;
        int scriptIndex = 0;
        totalSpawns = 0;
        while (code != 127) {
            extraSize = SceneNode.readShort(cnt, offset);
            offset += 2;
            switch (code) {
                case 4: {
                    TriangleMesh mesh = new TriangleMesh();
                    mesh.setSerial(sx);
                    mesh.readNode(cnt, offset);
                    if (mesh.vertexCount > maxCount) {
                        maxCount = mesh.vertexCount;
                    }

                    tempNodes[sx++] = mesh;
                    break;
                }
                case 6: {
                    ScriptRunner script = new ScriptRunner();
                    script.setSerial(sx);
                    script.readNode(cnt, offset);
                    tempNodes[sx++] = script;
                    scripts[scriptIndex++] = script;
                    break;
                }
                case 8: {
                    // The type 8 record is the controlled kicker; its initial transform becomes
                    // the respawn point.
                    kicker = new Kicker(true);
                    kicker.setSerial(sx);
                    kicker.readNode(cnt, offset);
                    kicker.resetExtents();
                    tempNodes[sx++] = kicker;
                    GameScreen.spawnX = kicker.localTransform.tx;
                    GameScreen.spawnY = kicker.localTransform.ty;
                    break;
                }
                case 9: {
                    tempNodes[sx] = new TimedSpriteList();
                    tempNodes[sx].setSerial(sx);
                    tempNodes[sx].readNode(cnt, offset);
                    tempNodes[sx++].resetExtents();
                    break;
                }
                case 10: {
                    WaveSurface surface = new WaveSurface();
                    surface.setSerial(sx);
                    surface.readNode(cnt, offset);
                    surface.resetExtents();
                    if (surface.sampleCount > maxCount) {
                        maxCount = surface.sampleCount;
                    }

                    tempNodes[sx++] = surface;
                    break;
                }
                case 11: {
                    Launcher launcherNode = new Launcher();
                    launcherNode.setSerial(sx);
                    launcherNode.readNode(cnt, offset);
                    launcherNode.resetExtents();
                    tempNodes[sx++] = launcherNode;
                    break;
                }
                case 12: {
                    TimedEffect effect = new TimedEffect();
                    effect.setSerial(sx);
                    effect.readNode(cnt, offset);
                    effect.resetExtents();
                    tempNodes[sx++] = effect;
                    break;
                }
                case 13: {
                    BackdropSprite sprite = new BackdropSprite();
                    sprite.setSerial(sx);
                    sprite.readNode(cnt, offset);
                    sprite.resetExtents();
                    tempNodes[sx++] = sprite;
                    // Type 13 and type 15 nodes are the ones counted into totalSpawns.
                    ++totalSpawns;
                    break;
                }
                case 14: {
                    Kicker otherKicker = new Kicker(false);
                    otherKicker.setSerial(sx);
                    otherKicker.readNode(cnt, offset);
                    otherKicker.resetExtents();
                    tempNodes[sx++] = otherKicker;
                    break;
                }
                case 15: {
                    Creature creature = new Creature();
                    creature.setSerial(sx);
                    creature.readNode(cnt, offset);
                    creature.resetExtents();
                    tempNodes[sx++] = creature;
                    ++totalSpawns;
                    break;
                }
                default: {
                    tempNodes[sx] = new SceneNode();
                    tempNodes[sx].setSerial(sx);
                    tempNodes[sx++].readNode(cnt, offset);
                    break;
                }
            }

            offset += extraSize;
            code = cnt[offset++];
        }

        // The first node of the level file becomes the scene root.
        SceneNode.linkNodes(tempNodes);
        root = tempNodes[0];
        tempNodes = null;
        backdrop = new BackdropSprite();
        backdrop.setSerial(sx++);
        backdrop.attachTo(root);
        // 65536 is 1.0 in 16.16, so the backdrop has identity scale, placed at the largest
        // position.
        backdrop.localTransform.m00 = 65536;
        backdrop.localTransform.m01 = 0;
        backdrop.localTransform.tx = Integer.MAX_VALUE;
        backdrop.localTransform.m10 = 0;
        backdrop.localTransform.m11 = 65536;
        backdrop.localTransform.ty = Integer.MAX_VALUE;
        backdrop.worldTransform.copyFrom(backdrop.localTransform);
        backdrop.resetExtents();
        // Emitter serials continue after the last scene node so every attached node has its own
        // serial.
        emitterMain.setSerial(sx++);
        emitterMain.attach(root);

        emitterDust.setSerial(sx++);
        emitterDust.attach(root);

        emitterSpark.setSerial(sx++);
        emitterSpark.attach(root);

        emitterSmoke.setSerial(sx++);
        emitterSmoke.attach(root);

        emitterGlow.setSerial(sx++);
        emitterGlow.attach(root);

        emitterTrail.setSerial(sx++);
        emitterTrail.attach(root);

        emitterRing.setSerial(sx++);
        emitterRing.attach(root);

        emitterBurst.setSerial(sx++);
        emitterBurst.attach(root);

        emitterHeavy.setSerial(sx);
        emitterHeavy.attach(root);

        // Sized to the largest mesh vertex count or surface sample count found in either scene.
        TriangleMesh.sharedX = new int[maxCount];
        TriangleMesh.sharedY = new int[maxCount];
        // A fresh register array on every load, so no script state survives between levels.
        ScriptRunner.registers = new int[73];

        ScriptRunner.registers[1] = 0;
        ScriptRunner.registers[0] = 0;
        ScriptRunner.registers[2] = 0;
        ScriptRunner.registers[7] = 0;
        Clock.stopSound(sceneIds[currentLevel]);
        Clock.stopSound(sceneIds[15]);
        // The kicker is set as the root node before the scene reset, and the camera baseline is
        // read after it.
        SceneNode.rootNode = kicker;
        SceneNode.resetScene();
        GameScreen.cameraBaseY = SceneNode.camera.ty;
        GameScreen.flashTimer = 0;
        GameScreen.flashCount = 0;
        GameScreen.tintFlip = false;
        GameScreen.tintState = false;
        try {
            GameScreen.baseImages = new Image[GameScreen.animIds.length];
            GameScreen.tintedImages = new Image[GameScreen.animIds.length];
            // Each existing image gets a copy in which every channel becomes the mean of the other
            // two: r 200, g 100, b 0 becomes 50, 100, 150. An exception stops the loop, leaving
            // later entries null.
            for (int n = 0; n < GameScreen.animIds.length; ++n) {
                if (Clock.getImage(GameScreen.animIds[n]) != null) {
                    GameScreen.baseImages[n] = Clock.getImage(GameScreen.animIds[n]);
                    GameScreen.tintedImages[n] = Image.createImage(GameScreen.baseImages[n]);
                    int[] pixels = new int[GameScreen.tintedImages[n].getWidth() * GameScreen.tintedImages[n].getHeight()];
                    GameScreen.tintedImages[n].getRGB(pixels, 0, GameScreen.tintedImages[n].getWidth(), 0, 0, GameScreen.tintedImages[n].getWidth(), GameScreen.tintedImages[n].getHeight());
                    for (int i = 0; i < pixels.length; ++i) {
                        // each channel becomes the average of the other two
                        int a = pixels[i] >>> 24;
                        int r = pixels[i] >> 16 & 0xFF;
                        int g = pixels[i] >> 8 & 0xFF;
                        int b = pixels[i] & 0xFF;
                        pixels[i] = (a << 24) + (g + b >> 1 << 16) + (r + b >> 1 << 8) + (r + g >> 1);
                    }

                    int w = GameScreen.tintedImages[n].getWidth();
                    int h = GameScreen.tintedImages[n].getHeight();
                    GameScreen.tintedImages[n] = Image.createRGBImage(pixels, w, h, true);
                }
            }
        } catch (Exception e) {
        }

        // All emitters are set to -1 on each load.
        GameScreen.emitterDust.count = -1;
        GameScreen.emitterMain.count = -1;
        GameScreen.emitterSpark.count = -1;
        GameScreen.emitterSmoke.count = -1;
        GameScreen.emitterGlow.count = -1;
        GameScreen.emitterTrail.count = -1;
        GameScreen.emitterRing.count = -1;
        GameScreen.emitterBurst.count = -1;
        GameScreen.emitterHeavy.count = -1;
        kicker.fadeAlpha = -16777216;
        // On a special level, message 80 is queued while none of the special levels has a recorded
        // time yet.
        boolean noProgress = true;
        for (int n = 0; n < GameScreen.thresholdPairs.length; n += 2) {
            if (isUnlocked(GameScreen.thresholdPairs[n])) {
                noProgress = false;
            }
        }

        if (noProgress && isSpecial(currentLevel)) {
            pushMessage(80);
        }

        // The kicker starts each level in phase 0 with a full 3000 ms idle countdown.
        Kicker.phase = 0;
        Kicker.idleTimer = 3000;
    }

    /**
     * Applies the same channel swap as the tinted images when the tint test is true, keeping
     * alpha, so other drawing can match the swapped images.
     */
    public static int tintColor(int color) {
        if (GameScreen.tintState && !GameScreen.tintFlip || !GameScreen.tintState && GameScreen.tintFlip) {
            int a = color >>> 24;
            int r = color >> 16 & 0xFF;
            int g = color >> 8 & 0xFF;
            int b = color & 0xFF;
            color = (a << 24) + (g + b >> 1 << 16) + (r + b >> 1 << 8) + (r + g >> 1);
        }

        return color;
    }

    /**
     * Same swap as tintColor but drops alpha, since it only sets the Graphics colour.
     */
    private static void setTint(int color, Graphics gfx) {
        if (GameScreen.tintState && !GameScreen.tintFlip || !GameScreen.tintState && GameScreen.tintFlip) {
            int r = color >> 16 & 0xFF;
            int g = color >> 8 & 0xFF;
            int b = color & 0xFF;
            color = (g + b >> 1 << 16) + (r + b >> 1 << 8) + (r + g >> 1);
        }

        gfx.setColor(color);
    }

    /**
     * Draws one wrapping parallax row. Positions and sprite choices come from the seeded
     * generator; the row scrolls with the camera at minSize percent of the camera's movement. Each
     * item is drawn up to three times, one and two row-widths apart, so the row tiles across the
     * screen.
     */
    private static void drawParallax(short[] effects, int minSize, int extraRange, int layerIncrement, int heightMin, int heightMax, int maxLayers, int topColor, Graphics g) {
        GameScreen.offsetXs[0] = 0;
        // The remainder keeps its sign, so vertical offsets range from heightMin - (heightMax - 1)
        // to heightMin + heightMax - 1.
        int r = heightMax == 0 ? 0 : GameScreen.random.nextInt() % heightMax;
        GameScreen.offsetYs[0] = heightMin + r;
        for (int i = 1; i < maxLayers + 1; ++i) {
            r = layerIncrement == 0 ? 0 : Math.abs(GameScreen.random.nextInt() % layerIncrement);
            GameScreen.offsetXs[i] = GameScreen.offsetXs[i - 1] + r + extraRange;
            r = heightMax == 0 ? 0 : GameScreen.random.nextInt() % heightMax;
            GameScreen.offsetYs[i] = heightMin + r;
            GameScreen.pickIdx[i] = Math.abs(GameScreen.random.nextInt() % effects.length);
        }

        r = GameScreen.offsetXs[maxLayers];
        // The camera x is offset by 33000 before scaling, and the modulo then wraps the scroll
        // into one row-width.
        int x = r - (((SceneNode.camera.tx >> 16) + 33000) * SceneNode.projection.m00 >> 16) * minSize / 100 % r;
        int y = ((SceneNode.camera.ty - GameScreen.cameraBaseY >> 16) * SceneNode.projection.m00 >> 16) * minSize / 100 + Clock.screenHeight;
        for (int i = 0; i < maxLayers; ++i) {
            // Items 0 and 1 also draw at their own position, items above 2 also draw two widths
            // back, and every item draws one width back.
            if (i < 2) {
                Clock.draw(x + GameScreen.offsetXs[i], y + GameScreen.offsetYs[i], effects[GameScreen.pickIdx[i]]);
            }

            if (i > 2) {
                Clock.draw(x + GameScreen.offsetXs[i] - (r << 1), y + GameScreen.offsetYs[i], effects[GameScreen.pickIdx[i]]);
            }

            Clock.draw(x + GameScreen.offsetXs[i] - r, y + GameScreen.offsetYs[i], effects[GameScreen.pickIdx[i]]);
        }

        // Fills from the first item's height to the bottom with the tinted colour, hiding whatever
        // lies below the row.
        if (topColor != -1) {
            GameScreen.setTint(topColor, g);
            g.fillRect(0, y + GameScreen.offsetYs[0], Clock.screenWidth, Clock.screenHeight - (y + GameScreen.offsetYs[0]));
        }

    }

    /**
     * Translucent black strip the height of the soft-key bar across the bottom of the screen.
     */
    private static void drawBottomPanel(DirectGraphics dg) {
        int h = Clock.softKeyHeight();
        int w = Clock.screenWidth;
        int ph = Clock.screenHeight - h;
        GameScreen.polyX[0] = 0;
        GameScreen.polyY[0] = ph;
        GameScreen.polyX[1] = w;
        GameScreen.polyY[1] = ph;
        GameScreen.polyX[2] = w;
        GameScreen.polyY[2] = ph + h;
        GameScreen.polyX[3] = 0;
        GameScreen.polyY[3] = ph + h;
        dg.fillPolygon(GameScreen.polyX, 0, GameScreen.polyY, 0, 4, 1426063360);
    }

    /**
     * Draws n in digit sprites right to left ending at x and returns the width drawn. Mode 4 first
     * measures and shifts x, so the number starts at the given x instead. pad adds a leading zero
     * below 10: 7 becomes "07", and the width of both glyphs is returned.
     */
    private static int drawNumber(int x, int n, int mode, boolean pad) {
        int writeX = 0;
        int remainder = n;
        boolean zero = n < 10 && pad;

        // mode 4 first measures the number so it can be drawn left-aligned
        int limit = 1;
        // Starting the loop at 1 skips the measuring pass.
        if (mode == 4) {
            limit = 0;
        }

        for (int i = limit; i < 2; ++i) {
            // Zero has no digits for the loop below, so a single 0 glyph is drawn instead.
            if (n == 0) {
                if (i == 1) {
                    Clock.draw(x, 7, digitGlyphs[0], 24);
                }

                writeX += Clock.spriteSize(digitGlyphs[0], 0);
            } else {
                int digit;
                short glyph;
                while (n != 0) {
                    digit = n % 10;
                    glyph = digitGlyphs[digit];
                    if (i == 1) {
                        Clock.draw(x - writeX, 7, glyph, 24);
                    }

                    n /= 10;
                    writeX += Clock.spriteSize(glyph, 0);
                }
            }

            if (i == 0) {
                x += writeX;
                writeX = 0;
                n = remainder;
            }
        }

        if (zero) {
            Clock.draw(x - writeX, 7, digitGlyphs[0], 24);
            writeX += Clock.spriteSize(digitGlyphs[0], 0);
        }

        return writeX;
    }

    /**
     * Minutes and zero-padded seconds: 65 gives "1:05" and 75 gives "1:15".
     */
    private static String formatTime(int totalSeconds) {
        int minutes = totalSeconds / 60;
        String result;
        int remainder;
        if ((remainder = totalSeconds % 60) < 10) {
            result = "" + minutes + ":" + "0" + remainder;
        } else {
            result = "" + minutes + ":" + remainder;
        }

        return result;
    }

    /**
     * Puts each original image back wherever Clock still holds an image for that id and an
     * original was saved.
     */
    private static void restoreTints() {
        for (int n = 0; n < GameScreen.animIds.length; ++n) {
            if (Clock.getImage(GameScreen.animIds[n]) != null && GameScreen.baseImages[n] != null) {
                Clock.setImage(GameScreen.animIds[n], GameScreen.baseImages[n]);
            }
        }

    }

    /**
     * One world step: if rebuildFlag is set, only the scripts run. Otherwise extents, transforms,
     * script collisions with the kicker, scripts and node collisions are processed in that order,
     * then the camera.
     */
    private static void updateWorld() {
        if (rebuildFlag) {
            ScriptRunner.updateAll(GameScreen.scripts);
            rebuildFlag = false;
            return;
        }

        GameScreen.root.updateExtents();

        for (SceneNode node = GameScreen.root; node != null; node = node.nextNode(GameScreen.root)) {
            node.updateTransform();
        }

        ScriptRunner.collide(GameScreen.scripts, GameScreen.kicker);
        int oldPhase = ScriptRunner.registers[7];
        ScriptRunner.updateAll(GameScreen.scripts);
        // A script changing register 7 starts a 2000 ms flash.
        if (ScriptRunner.registers[7] != oldPhase) {
            GameScreen.tintFlip = false;
            GameScreen.flashTimer = 2000;
            GameScreen.flashCount = 0;
        }

        for (SceneNode node = GameScreen.root; node != null; node = node.nextNode(GameScreen.root)) {
            node.resolveCollisions(GameScreen.root);
        }

        // After a respawn the velocity is zeroed and the camera snaps into place, once.
        if (GameScreen.resetFlag) {
            SceneNode.velocityX = 0;
            SceneNode.velocityY = 0;
            SceneNode.updateCamera(true);
            GameScreen.resetFlag = false;
            return;
        }

        SceneNode.updateCamera(false);
    }

    /**
     * Leaves the level through navigation 5 with the images restored. nextScreen 31 makes case 5's
     * stage 1 open the results screen, and register 0 is set back to 0.
     */
    private void returnToMenu() {
        restoreTints();
        gameLoaded = false;
        Clock.navigate(5);
        GameScreen.nextScreen = 31;
        ScriptRunner.registers[0] = 0;
    }

}
