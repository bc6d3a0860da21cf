/*
 * Starts the emulator once and runs the tests in name order against that one instance, so each
 * test begins and ends on the main menu, screen 17. The x_ prefix puts the progress-writing test
 * after startRuns..., which expects no Continue entry, and the z_ prefix puts the quit last.
 * Besides the menu screens, the tests cover key mapping, staged commands from Clock.navigate,
 * Clock.wrapText's layout and resource loading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the main menu and its screens, through the real loop, and the engine rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Emulator.start();
    }

    @Test
    public void startRunsTheSplashThenShowsTheMainMenu() throws Exception {
        // This test runs late in name order, so every earlier test must leave the progress array
        // as it found it.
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
        // Without a Continue entry, index 1 is High scores and index 2 is Help.
        Emulator.choose(1);
        Emulator.waitForScreen(10, 2000);
        assertEquals("High scores", Emulator.title());
        assertEquals("No scores yet|", Emulator.items());
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(17, 2000);

        Emulator.choose(2);
        Emulator.waitForScreen(22, 2000);
        assertEquals("Help", Emulator.title());
        assertEquals(Text.get(79) + "|" + Text.get(78) + "|" + Text.get(80) + "|" + Text.get(77) + "|" + Text.get(76) + "|", Emulator.items());
        assertEquals("-1 102 -1 371 372 ", Emulator.icons());
        // Help items are laid out unwrapped (icon centred above them): every line must fit the
        // width the item lays its text out in, with the items' small font.
        Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        java.util.Vector items = Emulator.widgets();
        for (int i = 0; i < items.size(); i++) {
            Widget item = (Widget) items.elementAt(i);
            int width = item.getWidth() - (item.getAttribute(13) + item.getAttribute(14));
            String[] lines = (String[]) Emulator.field(TextLayout.class, "lines").get(item.textLayout);
            // Element 0 is left out, as in wrapText's results below, where it holds the box rather
            // than a line.
            for (int j = 1; j < lines.length; j++) {
                assertTrue(lines[j], small.stringWidth(lines[j]) <= width);
            }
        }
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
            // Three frames are enough for the held flag to clear.
            Emulator.frames(3);
            assertFalse(Clock.isKeyHeld(map[i][1]));
        }
        Emulator.waitForScreen(17, 2000);
    }

    @Test
    public void aNavigatedCommandRunsItsStagesOnceAFrameThenStops() throws Exception {
        // Command 22 opens help in one stage; command 5 resets in stage 0 and shows the main
        // menu in stage 1.
        Clock.navigate(22);
        Emulator.waitForScreen(22, 2000);
        // -1 in Clock's command field means no command is left running.
        assertEquals(new Integer(-1), Emulator.get(Clock.class, "command"));
        Clock.navigate(5);
        Emulator.waitForScreen(17, 2000);
        assertEquals(new Integer(-1), Emulator.get(Clock.class, "command"));
    }

    @Test
    public void wrapTextBreaksAtWordsAndLinesAndReportsItsBox() throws Exception {
        int small = Clock.fontSize(-3);
        // Integer.MAX_VALUE leaves only the \n to break lines, giving a header and two lines. The
        // header reads the line count, two zeros here, the width of "one two" and a height of two
        // font sizes.
        String[] one = Clock.wrapText("one two\nthree", Integer.MAX_VALUE, -3, false, 0, 0, true);
        assertEquals(3, one.length);
        assertEquals("one two", one[1]);
        assertEquals("three", one[2]);
        assertEquals("2 0 0 " + Clock.textWidth(-3, "one two", 0, 7) + " " + 2 * small, one[0]);

        // A width exactly that of "alpha beta" leaves no room for "gamma" on the first line, and
        // the header's width is then this width.
        int width = Clock.textWidth(-3, "alpha beta", 0, 10);
        String[] wrapped = Clock.wrapText("alpha beta gamma", width, -3, true, 0, 0, false);
        assertEquals("alpha beta", wrapped[1]);
        assertEquals("gamma", wrapped[2]);
        assertEquals("2 0 0 " + width + " " + 2 * small, wrapped[0]);

        // Beside an icon one line tall, the first line loses the icon's room.
        int full = Clock.textWidth(-3, "alpha beta gamma", 0, 16);
        // The first line gets full minus room, which is the width of "alpha", so it holds only
        // that word; the header's second and third fields turn to 1 and full.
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
        // Resource 36 is absent, so loadStyle must keep the very array set above, which is checked
        // with == rather than by contents.
        menu.loadStyle(36);
        assertTrue(style == menu.secondaryAttrs);
        // Level files are there as data.
        assertTrue(Clock.loadResource(39) instanceof byte[]);
    }

    @Test
    public void highScoresListTheBestScoreOfEachLevel() throws Exception {
        short[] progress = Emulator.progress();
        // Slot 3 of each level, at four shorts per level, is the score listed; level index 4
        // appears as Bonus level 1, after Level 4.
        progress[3] = 4685;
        progress[(4 << 2) + 3] = 120;
        Emulator.choose(1);
        Emulator.waitForScreen(10, 2000);
        String items = Emulator.items();
        assertTrue(items, items.startsWith("Level 1\n4685|Level 2\n0|Level 3\n0|Level 4\n0|Bonus level 1\n120|Level 5\n0|"));
        assertTrue(items.endsWith("|Level 12\n0|Bonus level 3\n0|"));
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(17, 2000);
        // Both slots go back to 0 so later tests see the progress array as it was.
        progress[3] = 0;
        progress[(4 << 2) + 3] = 0;
    }

    @Test
    public void selectorSlidesBetweenCardsAndStartsOnlyOpenLevels() throws Exception {
        Emulator.choose(0);
        Emulator.waitForScreen(18, 2000);
        Emulator.key(Emulator.RIGHT);
        // The index moves at once while the slide runs on; lastCategory holds the slide's progress
        // and is back at 0 after 25 frames.
        assertEquals(1, Emulator.get(GameScreen.class, "levelIndex"));
        int slide = ((Integer) Emulator.get(GameScreen.class, "lastCategory")).intValue();
        assertTrue("slide running", slide > 0 && slide <= 650);
        Emulator.frames(25);
        assertEquals(0, Emulator.get(GameScreen.class, "lastCategory"));
        // Level 2 is locked: no select key, and the left soft key starts nothing.
        assertNull(Emulator.softKey(0));
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.frames(5);
        assertEquals(18, Emulator.screen());
        Emulator.key(Emulator.LEFT);
        Emulator.frames(25);
        assertEquals(0, Emulator.get(GameScreen.class, "levelIndex"));
        assertEquals("Select", Emulator.softKey(0));
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(17, 2000);
    }

    @Test
    public void x_newGameWipesProgressButKeepsBestScores() throws Exception {
        short[] progress = Emulator.progress();
        short[] saved = { 30, 45, 4685, 4685, 12, 9999, 0, 0 };
        System.arraycopy(saved, 0, progress, 0, saved.length);
        // The menu is built anew when it opens.
        Emulator.choose(2);
        Emulator.waitForScreen(22, 2000);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(17, 2000);
        assertEquals("Continue|New game|High scores|Help|", Emulator.items());
        // With Continue at index 0, index 1 is now New game, which asks for confirmation on screen
        // 20.
        Emulator.choose(1);
        Emulator.waitForScreen(20, 2000);
        assertEquals("New game", Emulator.title());
        assertEquals(Text.get(89) + "|", Emulator.items());
        assertEquals("Yes", Emulator.softKey(0));
        assertEquals("No", Emulator.softKey(1));
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(18, 2000);
        // After Yes, level 1 keeps only its slot 3 best score, 4685, and its slot 1 becomes 9999;
        // level 2 is zeroed.
        short[] wiped = { 0, 9999, 0, 4685, 0, 0, 0, 0 };
        for (int i = 0; i < wiped.length; i++) {
            assertEquals(wiped[i], progress[i]);
        }
        // Bytes 6 and 7 of the record, high byte first, hold level 1's slot 3, so the kept best
        // score is also saved.
        assertEquals(4685, ((Clock.readRecord("game")[6] & 255) << 8) + (Clock.readRecord("game")[7] & 255));
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(17, 2000);
    }

    @Test
    public void z_quitFromTheMainMenuEndsTheMidlet() throws Exception {
        // The right soft key on the main menu is Quit, which clears Clock's running field.
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.frames(5);
        assertEquals(Boolean.FALSE, Emulator.get(Clock.class, "running"));
    }
}
