import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start, the main menu and its screens, through the real loop, and the engine rules. */
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void startRunsTheSplashThenShowsTheMainMenu() throws Exception {
        assertEquals(3, Emulator.field(GameScreen.class, "state").get(Clock.commandHandler));
        assertEquals(240, Clock.screenWidth);
        assertEquals(320, Clock.screenHeight);
        // No saved progress: one entry to start, no more games (its property is off).
        assertEquals("New game|High scores|Help|", Emulator.items());
        assertEquals("Select", Emulator.softKey(0));
        assertEquals("Quit", Emulator.softKey(1));
    }

    @Test
    public void menuMovesAndOpensHighScoresAndHelp() throws Exception {
        Emulator.choose(1);
        Emulator.waitForScreen(10, 2000);
        assertEquals("High scores", Emulator.title());
        assertEquals("No scores yet|", Emulator.items());
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(17, 2000);

        Emulator.choose(2);
        Emulator.waitForScreen(22, 2000);
        assertEquals("Help", Emulator.title());
        assertTrue(Emulator.items().startsWith(Text.get(79) + "|" + Text.get(78) + "|"));
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(17, 2000);
    }

    @Test
    public void newGameOpensTheSelectorOnLevelOne() throws Exception {
        Emulator.choose(0);
        Emulator.waitForScreen(18, 2000);
        assertEquals("Select", Emulator.softKey(0));
        assertEquals("Back", Emulator.softKey(1));
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(17, 2000);
    }

    @Test
    public void keysMapToTheGameCodesAndStayHeldForAFrame() throws Exception {
        // On the help screen none of these keys but the last (back) does anything.
        int[][] map = { { Emulator.UP, 1 }, { Emulator.DOWN, 2 }, { Emulator.LEFT, 3 }, { Emulator.RIGHT, 4 }, { Emulator.LEFT_SOFT, 7 }, { Emulator.FIRE, 7 }, { '5', 12 }, { '0', 15 }, { '1', 20 }, { '*', 10 }, { '#', 11 }, { Emulator.RIGHT_SOFT, 5 } };
        Emulator.choose(2);
        Emulator.waitForScreen(22, 2000);
        for (int i = 0; i < map.length; i++) {
            Emulator.press(map[i][0]);
            assertTrue("held " + map[i][0], Clock.isKeyHeld(map[i][1]));
            Emulator.release(map[i][0]);
            // A press shorter than a frame still counts until the frame has run.
            assertTrue(Clock.isKeyHeld(map[i][1]));
            Emulator.frames(3);
            assertFalse(Clock.isKeyHeld(map[i][1]));
        }
        Emulator.waitForScreen(17, 2000);
    }

    @Test
    public void wrapTextBreaksAtWordsAndLinesAndReportsItsBox() throws Exception {
        int small = Clock.fontSize(-3);
        String[] one = Clock.wrapText("one two\nthree", Integer.MAX_VALUE, -3, false, 0, 0, true);
        assertEquals(3, one.length);
        assertEquals("one two", one[1]);
        assertEquals("three", one[2]);
        assertEquals("2 0 0 " + Clock.textWidth(-3, "one two", 0, 7) + " " + 2 * small, one[0]);

        int width = Clock.textWidth(-3, "alpha beta", 0, 10);
        String[] wrapped = Clock.wrapText("alpha beta gamma", width, -3, true, 0, 0, false);
        assertEquals("alpha beta", wrapped[1]);
        assertEquals("gamma", wrapped[2]);
        assertEquals("2 0 0 " + width + " " + 2 * small, wrapped[0]);

        // Beside an icon one line tall, the first line loses the icon's room.
        int full = Clock.textWidth(-3, "alpha beta gamma", 0, 16);
        int room = full - Clock.textWidth(-3, "alpha", 0, 5);
        String[] icon = Clock.wrapText("alpha beta gamma", full, -3, true, room, small, false);
        assertEquals("alpha", icon[1]);
        assertEquals("beta gamma", icon[2]);
        assertEquals("2 1 " + full + " " + full + " " + 2 * small, icon[0]);

        // Unwrapped text starts below the icon.
        assertEquals("1 0 0 " + Clock.textWidth(-3, "x", 0, 1) + " " + (10 + small), Clock.wrapText("x", 50, -3, false, 0, 10, true)[0]);
    }

    @Test
    public void anAbsentDataFileGivesNullAndTheMenuKeepsItsStyle() throws Exception {
        assertNull(Clock.loadResource(36));
        ListMenu menu = new ListMenu();
        menu.setSecondaryAttr(11, 77);
        int[] style = menu.secondaryAttrs;
        menu.loadStyle(36);
        assertTrue(style == menu.secondaryAttrs);
        // Level files are there as data.
        assertTrue(Clock.loadResource(39) instanceof byte[]);
    }
}
