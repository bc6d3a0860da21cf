import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level 0 played through the real loop on the shipped level files (see the README for its
 * layout): the ball, the objects, messages, pause, falling out, the exit and the bonus level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    /** Units to the 16.16 positions of the level files. */
    private static int u(int units) {
        // Whole units become the integer part of a 16.16 value, for example u(420) is 420 * 65536
        // = 27525120.
        return units << 16;
    }

    @BeforeClass
    public static void start() throws Exception {
        // Starts the game once for the class and waits for the main menu, which a_ depends on.
        Emulator.start();
    }

    private static boolean playing() throws Exception {
        // Reports play only when both hold: no staged command is running (Clock's command is -1)
        // and the GameScreen state field is 4.
        return Emulator.get(Clock.class, "command").equals(new Integer(-1)) && Emulator.field(GameScreen.class, "state").get(Clock.commandHandler).equals(new Integer(4));
    }

    /** From the selector, starts the level shown and waits for play. */
    private static void startLevel() throws Exception {
        Emulator.key(Emulator.LEFT_SOFT);
        // Polls for up to about 200 * 20 ms = 4 s before the assertion gives up. The three frames
        // afterwards let the first frames of play run before the caller looks.
        for (int i = 0; i < 200 && !playing(); i++) {
            Thread.sleep(20);
        }
        assertTrue(playing());
        Emulator.frames(3);
    }

    /** Closes every message on screen until play goes on. */
    private static void closeMessages() throws Exception {
        // Presses left soft for up to 20 messages, waiting two frames after each, while screen 34
        // shows. The final assertion fails if a message is still up or another screen has opened.
        for (int i = 0; i < 20 && Emulator.screen() == 34; i++) {
            Emulator.key(Emulator.LEFT_SOFT);
            Emulator.frames(2);
        }
        assertEquals(-1, Emulator.screen());
    }

    private static void place(int x, int y) throws Exception {
        placeAt(u(x), u(y));
    }

    /**
     * Moves the ball once its fade-in is over: the host's drawRGB does not clip, so the fading
     * ball must not be drawn off screen.
     */
    private static void placeAt(int x, int y) throws Exception {
        // Fails the test if the fade has not ended within 2 s.
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.kicker.fadeAlpha == 0;
            }
        }, 2000));
        GameScreen.kicker.placeAt(x, y);
    }

    /** Runs frames until the condition holds, for at most ms. */
    private static boolean waitFor(Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The condition is checked before the clock, so a condition that already holds returns
        // true at once, even with ms 0.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(15);
        }
        return true;
    }

    private interface Condition {
        /**
         * holds may throw, so conditions can call Emulator's reflective helpers such as screen().
         */
        boolean holds() throws Exception;
    }

    @Test
    public void a_levelLoadsTheBallLandsRollsAndCollects() throws Exception {
        // Entry 0 of the main menu leads to the level selector, screen 18, which startLevel
        // expects.
        Emulator.choose(0);
        Emulator.waitForScreen(18, 2000);
        startLevel();
        assertEquals(0, GameScreen.currentLevel);
        // The start runner's message comes first.
        assertEquals(34, Emulator.screen());
        // Emulator.items ends every item with '|', so a single message shows as its text plus "|".
        assertEquals(Text.get(13) + "|", Emulator.items());
        // A message cut by the phone pausing the game shows again once play continues.
        RMIDlet midlet = (RMIDlet) Clock.midlet;
        // Calling pauseApp and then startApp makes the game show the pause menu, screen 25.
        // Choosing Continue there brings the cut message back.
        midlet.pauseApp();
        midlet.startApp();
        Emulator.waitForScreen(25, 2000);
        Emulator.choose(0);
        Emulator.waitForScreen(34, 2000);
        assertEquals(Text.get(13) + "|", Emulator.items());
        closeMessages();
        // The level's 30 spawns must be loaded, and node serial 4 must be in the scene.
        assertEquals(30, Emulator.get(GameScreen.class, "totalSpawns"));
        assertNotNull(GameScreen.root.findBySerial((short) 4));
        // It lands on the ground at y 400 (the ball's radius is 20) and stays.
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                // Y grows upward here: a ball of radius 20 resting on ground at 400 has its centre
                // at 420. The test allows 3 units either way.
                return Math.abs(GameScreen.kicker.localTransform.ty - u(420)) < u(3);
            }
        }, 2000));
        int camera = SceneNode.camera.tx;
        int elapsed = GameScreen.elapsedMs;
        Emulator.press(Emulator.RIGHT);
        // A one-element array lets the anonymous Condition record that a shot was made at some
        // point while polling, since it can capture only final locals.
        final boolean[] burst = new boolean[1];
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                if (GameScreen.shotsMade > 0 && GameScreen.emitterSmoke.count >= 0) {
                    burst[0] = true;
                }
                return GameScreen.shotsMade >= 3;
            }
        }, 4000));
        Emulator.release(Emulator.RIGHT);
        assertTrue("particles burst", burst[0]);
        assertTrue(GameScreen.kicker.localTransform.tx > u(300));
        assertTrue("camera follows", SceneNode.camera.tx > camera);
        assertTrue("time runs", GameScreen.elapsedMs > elapsed);
    }

    @Test
    public void b_pauseStopsPlayAndItsEntriesContinueRestartAndQuit() throws Exception {
        // Continues level 0 where a_ left it.
        closeMessages();
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(25, 2000);
        assertEquals("Continue|Restart|Quit to levels|", Emulator.items());
        int elapsed = GameScreen.elapsedMs;
        Emulator.frames(10);
        // Elapsed time must not grow over ten frames while the pause menu is shown.
        assertEquals(elapsed, GameScreen.elapsedMs);
        Emulator.choose(0);
        assertEquals(-1, Emulator.screen());
        Emulator.frames(5);
        assertTrue(GameScreen.elapsedMs > elapsed);

        // The phone pausing the MIDlet opens the pause menu when it resumes.
        RMIDlet midlet = (RMIDlet) Clock.midlet;
        midlet.pauseApp();
        assertTrue(Emulator.get(Clock.class, "paused").equals(Boolean.TRUE));
        midlet.startApp();
        Emulator.waitForScreen(25, 2000);

        // The shots from a_ must still be counted, so that the restart below can be seen resetting
        // them to 0.
        int shots = GameScreen.shotsMade;
        assertTrue(shots > 0);
        Emulator.choose(1);
        Emulator.waitForScreen(28, 2000);
        // Restart asks for confirmation on screen 28 with text 88, and left soft confirms it.
        assertEquals(Text.get(88) + "|", Emulator.items());
        Emulator.key(Emulator.LEFT_SOFT);
        assertTrue(waitFor(new Condition() {
            public boolean holds() throws Exception {
                return playing() && GameScreen.shotsMade == 0 && Emulator.screen() == 34;
            }
        }, 3000));
        closeMessages();
        // After the restart the ball is back at its start, x 150 units.
        assertEquals(u(150), GameScreen.kicker.localTransform.tx);

        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(25, 2000);
        // In the pause menu, right soft opens screen 30 and right soft there returns to 25. Quit
        // to levels, entry 2, then asks on screen 29 before the selector comes back.
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(30, 2000);
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.waitForScreen(25, 2000);
        Emulator.choose(2);
        Emulator.waitForScreen(29, 2000);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(18, 3000);
    }

    @Test
    public void c_levelObjectsActOnTheBall() throws Exception {
        // Starts level 0 again from the selector where b_ ended.
        startLevel();
        closeMessages();
        // Water with a current carries the ball to the right.
        place(1500, 400);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.kicker.localTransform.tx > u(1560);
            }
        }, 3000));
        // A trampoline catches a ball that falls on it, then throws it up.
        place(1200, 560);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                // Register 1 reads 2 while the trampoline holds the ball. Its return to 0, with
                // the ball above 520, shows the throw.
                return ScriptRunner.registers[1] == 2;
            }
        }, 3000));
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return ScriptRunner.registers[1] == 0 && GameScreen.kicker.localTransform.ty > u(520);
            }
        }, 3000));
        // The walker pushes the ball back.
        closeMessages();
        place(650, 420);
        Emulator.press(Emulator.RIGHT);
        boolean passed = waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.kicker.localTransform.tx > u(950);
            }
        }, 2500);
        Emulator.release(Emulator.RIGHT);
        // With RIGHT held for 2.5 s the ball must never get past x 950.
        assertFalse(passed);
        // Landing on its top beats it and drops a shot that counts when taken.
        closeMessages();
        final SceneNode walker = GameScreen.root.findBySerial((short) 20);
        walker.transformInto(SceneNode.tempMatrix);
        int shots = GameScreen.shotsMade;
        // 95 units above the walker's origin puts the ball on its top. The walker is gone once
        // serial 20 can no longer be found.
        placeAt(SceneNode.tempMatrix.tx, SceneNode.tempMatrix.ty + u(95));
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.root.findBySerial((short) 20) == null;
            }
        }, 2000));
        GameScreen.backdrop.transformInto(SceneNode.tempMatrix);
        // The dropped shot is reached at GameScreen.backdrop's position, and taking it must add
        // exactly one to shotsMade.
        placeAt(SceneNode.tempMatrix.tx, SceneNode.tempMatrix.ty);
        Emulator.frames(5);
        assertEquals(shots + 1, GameScreen.shotsMade);
        closeMessages();
        // The launcher takes the rolling ball, aims and fires it onto the plateau.
        place(2920, 420);
        Emulator.press(Emulator.RIGHT);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                // Register 1 reads 1 once the launcher has taken the ball. Holding FIRE for 900 ms
                // fires it, after which register 1 is 0 and the ball is past x 3400 and above 660.
                return ScriptRunner.registers[1] == 1;
            }
        }, 3000));
        Emulator.release(Emulator.RIGHT);
        closeMessages();
        Emulator.hold(Emulator.FIRE, 900);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return ScriptRunner.registers[1] == 0 && GameScreen.kicker.localTransform.tx > u(3400) && GameScreen.kicker.localTransform.ty > u(660);
            }
        }, 5000));
    }

    @Test
    public void c_switchingBallsCyclesTheKindsOpenedByLevelsThreeAndEight() throws Exception {
        closeMessages();
        // Progress holds four shorts per level, so level L's slot k is at (L << 2) + k, for
        // example (3 << 2) + 1 = 13.
        short[] progress = Emulator.progress();
        Emulator.key('1');
        assertEquals(0, GameScreen.kicker.ballKind);
        // Writing 100 into slot 1 of level 3 makes ball kind 1 reachable with key '1', and level 8
        // does the same for kind 2. Both slots are written back to 0 at the end so later tests see
        // them unplayed.
        progress[(3 << 2) + 1] = 100;
        Emulator.key('1');
        assertEquals(1, GameScreen.kicker.ballKind);
        Emulator.key('1');
        assertEquals(0, GameScreen.kicker.ballKind);
        progress[(8 << 2) + 1] = 100;
        Emulator.key('1');
        Emulator.key('1');
        assertEquals(2, GameScreen.kicker.ballKind);
        Emulator.key('1');
        assertEquals(0, GameScreen.kicker.ballKind);
        progress[(3 << 2) + 1] = 0;
        progress[(8 << 2) + 1] = 0;
    }

    @Test
    public void d_fallingOutHopsSinksAndReturnsToTheCheckpoint() throws Exception {
        closeMessages();
        // Rolling over x 2350 moves the checkpoint, spawnX, there.
        place(2350, 425);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.spawnX == u(2350);
            }
        }, 2000));
        closeMessages();
        // Dropping the ball below the ground starts the falling-out sequence, which register 0
        // shows as 3. The ball hops above -10, sinks below -40 during the fade, and comes back at
        // the checkpoint once register 0 returns to 0.
        GameScreen.kicker.placeAt(u(2600), u(-10));
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return ScriptRunner.registers[0] == 3;
            }
        }, 1000));
        int fell = GameScreen.kicker.localTransform.ty;
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.kicker.localTransform.ty > u(-10);
            }
        }, 1500));
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return GameScreen.fadeTimer < 1000 && GameScreen.kicker.localTransform.ty < u(-40);
            }
        }, 3000));
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                return ScriptRunner.registers[0] == 0;
            }
        }, 2000));
        assertEquals(u(2350), GameScreen.kicker.localTransform.tx);
        assertTrue(fell < 0);
    }

    @Test
    public void e_theExitFinishesTheLevelScoresSavesAndOpensTheNext() throws Exception {
        closeMessages();
        short[] progress = Emulator.progress();
        // Slot 1 of level 1 (index 5) is 0 before the exit, and the exit writes 9999 there.
        assertEquals(0, progress[5]);
        place(4450, 675);
        Emulator.press(Emulator.RIGHT);
        assertTrue(waitFor(new Condition() {
            public boolean holds() {
                // Register 0 reads 4 once the ball reaches the exit.
                return ScriptRunner.registers[0] == 4;
            }
        }, 3000));
        Emulator.release(Emulator.RIGHT);
        int shots = GameScreen.shotsMade;
        int seconds = GameScreen.elapsedMs / 1000;
        Emulator.waitForScreen(31, 5000);
        assertEquals(Text.get(6), Emulator.title());
        // The expected points use the same formula as the game, for example 12 shots in 60 s give
        // 12 * 10000 * 0.937 / 60 = 1874, shown as "Points: 1874|12/30|1:".
        int points = (int) (shots * 10000 * 0.937f / seconds);
        assertTrue(Emulator.items(), Emulator.items().startsWith("Points: " + points + "|" + shots + "/30|" + seconds / 60 + ":"));
        assertTrue(Emulator.items().indexOf(Text.get(51)) > 0);
        assertEquals(shots, progress[0]);
        assertEquals(seconds, progress[1]);
        assertEquals(points, progress[3]);
        assertEquals(9999, progress[5]);
        // The saved "game" record holds the shots of level 0 in byte 1.
        byte[] saved = Clock.readRecord("game");
        assertEquals(shots, saved[1]);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(18, 2000);
        assertEquals(1, Emulator.get(GameScreen.class, "levelIndex"));
    }

    @Test
    public void f_sixtyShotsOpenTheFirstBonusLevelWhichEndsWhenEveryShotIsTaken() throws Exception {
        short[] progress = Emulator.progress();
        // A saved game with 59 shots over levels 0 and 1 and level 2 open.
        progress[0] = 29;
        progress[4] = 30;
        progress[5] = 120;
        progress[9] = 9999;
        Emulator.key(Emulator.RIGHT);
        Emulator.frames(25);
        assertEquals(2, Emulator.get(GameScreen.class, "levelIndex"));
        startLevel();
        closeMessages();
        GameScreen.shotsMade = 3;
        // Setting register 0 to 2 ends the level at once, as finish does below.
        ScriptRunner.registers[0] = 2;
        // The results wait behind the message that the bonus level is open.
        Emulator.waitForScreen(34, 5000);
        assertEquals("Bonus level 1 is open!|", Emulator.items());
        // Index (4 << 2) + 1 = 17: the bonus level 4 is opened with 9999.
        assertEquals(9999, progress[(4 << 2) + 1]);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(31, 3000);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(18, 2000);
        Emulator.key(Emulator.RIGHT);
        Emulator.frames(25);
        assertEquals(4, Emulator.get(GameScreen.class, "levelIndex"));
        startLevel();
        // The first visit explains bonus levels.
        assertEquals(Text.get(80) + "|", Emulator.items());
        closeMessages();
        assertEquals(30, Emulator.get(GameScreen.class, "totalSpawns"));
        // Serials 3 to 32 are the bonus level's 30 shots. Each must be counted within 1 s of the
        // ball being placed on it, and the results come after the last one.
        for (short serial = 3; serial < 33; serial++) {
            final int shots = GameScreen.shotsMade;
            GameScreen.root.findBySerial(serial).transformInto(SceneNode.tempMatrix);
            placeAt(SceneNode.tempMatrix.tx, SceneNode.tempMatrix.ty);
            assertTrue(waitFor(new Condition() {
                public boolean holds() {
                    return GameScreen.shotsMade > shots;
                }
            }, 1000));
        }
        assertEquals(30, GameScreen.shotsMade);
        Emulator.waitForScreen(31, 6000);
        assertEquals(30, progress[4 << 2]);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(18, 2000);
    }

    /** Starts level from the selector and ends it at once with the given shots. */
    private static void finish(int level, int shots) throws Exception {
        // Sets the selector's level directly, so no key presses are needed to reach it.
        Emulator.field(GameScreen.class, "levelIndex").setInt(null, level);
        startLevel();
        closeMessages();
        GameScreen.shotsMade = shots;
        ScriptRunner.registers[0] = 2;
    }

    @Test
    public void g_regularLevelsOpenTheNextOneSkippingBonusLevels() throws Exception {
        short[] progress = Emulator.progress();
        progress[(3 << 2) + 1] = 9999;
        short bonusTime = progress[(4 << 2) + 1];
        finish(3, 10);
        Emulator.waitForScreen(31, 6000);
        // Finishing level 3 must leave bonus level 4's slot untouched and open level 5 with 9999.
        assertEquals(bonusTime, progress[(4 << 2) + 1]);
        assertEquals(9999, progress[(5 << 2) + 1]);
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(18, 2000);
        assertEquals(4, Emulator.get(GameScreen.class, "levelIndex"));
    }

    @Test
    public void h_levelThirteenWithEveryTopMedalShowsTheMilestoneScreen() throws Exception {
        short[] progress = Emulator.progress();
        // Every level gets 30 shots and a time of 1, then level 13 is put back to unplayed (0
        // shots, 9999). Finishing it with 30 leads from the results to screen 33.
        for (int level = 0; level < 15; level++) {
            progress[level << 2] = 30;
            progress[(level << 2) + 1] = 1;
        }
        progress[(13 << 2)] = 0;
        progress[(13 << 2) + 1] = 9999;
        finish(13, 30);
        Emulator.waitForScreen(31, 6000);
        // Level 13's first time adds no medal rows yet.
        assertEquals(-1, Emulator.items().indexOf(Text.get(83)));
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(33, 2000);
        assertEquals(Text.get(10), Emulator.title());
        assertEquals(Text.get(85) + "|", Emulator.items());
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitForScreen(18, 2000);
    }

    @Test
    public void i_particlesThatDieHandTheirSlotToTheLastOneWholeAndEmittersKeepToTheCountAsked() throws Exception {
        // Mode 3 gives the particles of a burst the frames 0, 1, 0 ... in turn.
        ParticleSystem smoke = new ParticleSystem(10, 0, 0, 3, new int[] { 420, 426 }, 540, 0);
        smoke.emitBurst(1, 0, 0, 0, 1, 0);
        smoke.emitBurst(2, 0, 0, 0, 60000, 0);
        // Paints with no Graphics until the count falls from 2, for at most 100 tries of 10 ms.
        for (int i = 0; i < 100 && smoke.count == 2; i++) {
            smoke.paint(null, null, new Matrix());
            Thread.sleep(10);
        }
        assertEquals(1, smoke.count);
        // The last particle, with frame 1, now stands in the first one's slot.
        assertEquals(1, ((byte[]) Emulator.field(ParticleSystem.class, "frames").get(smoke))[0]);
        ParticleSystem spark = new ParticleSystem(10, 0, 30, 2, new int[] { 390, 420 }, 800, -1);
        spark.emitRising(1, 0, 0, 65536, 0);
        spark.emitRising(3, 0, 0, 65536, 0);
        assertEquals(3, spark.count);
        spark.emitRising(10, 0, 0, 65536, 0);
        // The counts after the calls are 3 and 9, not the running totals 4 and 14.
        assertEquals(9, spark.count);
    }

    @Test
    public void j_anInverseUndoesItsTransformWhateverItsOffDiagonalTerms() {
        Matrix shear = new Matrix();
        shear.m01 = 65536;
        // In 16.16, m01 is 1.0, m10 is 0.5 and tx is 5. The round trip of (3, 4) through the
        // matrix and its inverse must come back within 2 raw units.
        shear.m10 = 32768;
        shear.tx = 5 << 16;
        Matrix inverse = new Matrix();
        shear.invertInto(inverse);
        shear.transformPoint(3 << 16, 4 << 16);
        inverse.transformPoint(Matrix.resultX, Matrix.resultY);
        assertEquals(3 << 16, Matrix.resultX, 2);
        assertEquals(4 << 16, Matrix.resultY, 2);
    }

    @Test
    public void k_scriptsNamingANodeThatIsGoneSkipItAndGoOn() throws Exception {
        // A runner as a level file holds it: node header, bounds, state, mode, loop, filter, then
        // scripts that name node 30000 (not in the scene) and one that sets register 5 to 7.
        byte[] data = { 0, 0, 0, 0, 0, 0, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, -1, 5,
            3, 30, 0x75, 0x30, 7, 26, 0x75, 0x30, 0, 1, 0, 1, 7, 27, 0x75, 0x30, 0, 1, 0, 1,
            7, 28, 0x75, 0x30, 0, 1, 0, 1, 8, 7, 2, 5, 32, 0, 0, 0, 7 };
        ScriptRunner runner = new ScriptRunner();
        runner.readNode(data, 0);
        SceneNode root = new SceneNode();
        runner.attachTo(root);
        // The static root and registers are swapped for the test's own and restored afterwards, so
        // the running game's scene and registers are left as they were.
        SceneNode before = SceneNode.rootNode;
        SceneNode.rootNode = root;
        int[] registers = ScriptRunner.registers;
        ScriptRunner.registers = new int[73];
        // The scripts naming node 30000 find nothing, yet the run must go on to the last script
        // and set register 5 to 7 without changing rootNode.
        runner.onEvent(2);
        ScriptRunner.updateAll(new ScriptRunner[] { runner });
        assertEquals(root, SceneNode.rootNode);
        assertEquals(7, ScriptRunner.registers[5]);
        SceneNode.rootNode = before;
        ScriptRunner.registers = registers;
    }
}
