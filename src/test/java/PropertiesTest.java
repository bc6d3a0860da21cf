/*
 * Starts the emulator once with src/test/resources/on.jad, after hooking the host's messages into
 * a buffer. It then checks that More games is listed and sends its URL as a message. It also
 * checks that key sequences on the selector (screen 18) rewrite the progress array, the saved
 * record and, in play, the shot count. Each test starts on the main menu, screen 17, and the
 * second test returns there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The JAD's properties reach the game: More games and the cheats. */
public class PropertiesTest {
    private static final StringBuffer messages = new StringBuffer();

    @BeforeClass
    public static void start() throws Exception {
        // The headless host shows a platform request as a message.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                messages.append(text).append('\n');
            }
        });
        Emulator.start("src/test/resources/on.jad", "memory");
    }

    @Test
    public void moreGamesIsListedAndAsksThePhoneToOpenTheUrl() throws Exception {
        assertTrue(Emulator.items().endsWith("|High scores|Help|More games|"));
        // Entries end in '|', so split drops the trailing empty string: four entries give length 4
        // and index 3, the last one.
        Emulator.choose(Emulator.items().split("\\|").length - 1);
        Emulator.frames(10);
        assertTrue(messages.toString(), messages.toString().indexOf("http://127.0.0.1:8080/") >= 0);
        // The host serves the request without quitting, so the menu stays.
        assertEquals(17, Emulator.screen());
    }

    @Test
    public void cheatSequencesInTheSelectorOpenThenMaxEveryLevel() throws Exception {
        Emulator.choose(0);
        Emulator.waitForScreen(18, 2000);
        short[] progress = Emulator.progress();
        assertEquals(0, progress[5]);
        // A wrong key resets the sequence.
        Emulator.key('*');
        Emulator.key('*');
        Emulator.key('5');
        Emulator.key('*');
        assertEquals(0, progress[5]);
        Emulator.key('*');
        Emulator.key('*');
        for (int level = 0; level < 15; level++) {
            assertEquals(300, progress[(level << 2) + 1]);
            assertEquals(0, progress[level << 2]);
        }
        // Three hashes give every level 30 in slot 0, 1 in slot 1 and 9999 in slot 3.
        Emulator.key('#');
        Emulator.key('#');
        Emulator.key('#');
        for (int level = 0; level < 15; level++) {
            assertEquals(30, progress[level << 2]);
            assertEquals(1, progress[(level << 2) + 1]);
            assertEquals(9999, progress[(level << 2) + 3]);
        }
        byte[] saved = Clock.readRecord("game");
        // 15 levels of four shorts at two bytes each make 120 bytes; byte 1 is the low byte of
        // level 1's slot 0.
        assertEquals(120, saved.length);
        assertEquals(30, saved[1]);

        // In play the sequence ends the level with 30 shots (no messages once level 13 is done).
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.frames(30);
        assertEquals(4, Emulator.field(GameScreen.class, "state").get(Clock.commandHandler));
        assertEquals(-1, Emulator.screen());
        Emulator.key('*');
        Emulator.key('*');
        Emulator.key('*');
        assertEquals(30, GameScreen.shotsMade);
        Emulator.waitForScreen(31, 6000);
        assertTrue(Emulator.items(), Emulator.items().indexOf("|30/30|") > 0);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(18, 2000);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(17, 2000);
    }
}
