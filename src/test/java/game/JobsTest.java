/*
 * Drives a fresh start of the game through each of its jobs the way a player would, with taps,
 * held keys, soft-key commands and painted frames, and then checks the canvas fields and the saved
 * record stores. Every test inherits a start with wiped stores from FreshInstall, and most reach
 * the main menu with toMainMenu. From there they follow screen numbers with onScreen and onRace,
 * which paint frames until the canvas arrives, or fail with the screen it is on. Some tests open a
 * second Emulator in the same test to see what the first one saved read back, since stores are
 * wiped only before each test.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test a job of the game, driven by keys, soft keys and frames as a player drives it. */
public class JobsTest extends FreshInstall {

    /**
     * Opening with createIfNecessary false makes a store the game never wrote throw instead of
     * appearing empty, so a missing save fails the test; record IDs in a MIDP store start at 1.
     */
    private static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        try {
            return rs.getRecord(1);
        } finally {
            // Closing in finally keeps the store's open count balanced even when getRecord throws,
            // so the game's own later opens of the same store are unaffected.
            rs.closeRecordStore();
        }
    }

    /** Main menu -> single race -> driver -> track -> pre-race -> race, first driver and track. */
    private void toRace() {
        // Each fire accepts the entry the cursor rests on, so this walks driver screen 6, track
        // screen 7 and pre-race screen 8 with their first entries, then waits for the race.
        game.choose(0);
        game.onScreen(6);
        game.tap(game.fire());
        game.onScreen(7);
        game.tap(game.fire());
        game.onScreen(8);
        game.tap(game.fire());
        game.onRace();
    }

    /** The player's car driven by the game's own AI until it has finished. */
    private void driveToFinish() {
        // The cap is 6000 frames; if finished never becomes 1, until throws an AssertionError that
        // names "finish" and the screen the canvas is on.
        game.canvas.autoPilot = 1;
        game.until(new Emulator.Condition() {
            public boolean holds() {
                return game.canvas.finished == 1;
            }
        }, 6000, "finish");
    }

    @Test
    public void startShowsLogosTitleLanguagesThenMainMenu() {
        // Screen 1 is checked before any frame is painted, and forty frames later the canvas must
        // not yet have left it.
        assertEquals(1, game.canvas.screen);
        game.frames(40);
        assertEquals("logos for about two seconds", 1, game.canvas.screen);
        game.onTitle();
        game.tap(game.fire());
        game.onScreen(30);
        // Indexes 0 and 4 are the first and fifth entries of the language menu; labelLines[13]
        // carries the text of the main menu's first entry.
        assertEquals("English", game.canvas.menuItems[0].toString());
        assertEquals("Italiano", game.canvas.menuItems[4].toString());
        game.choose(0);
        game.onScreen(3);
        assertEquals("Single race", game.canvas.labelLines[13].toString());
    }

    @Test
    public void languageChoiceReloadsTextsAndIsSavedForTheNextStart() throws Exception {
        game.onTitle();
        game.tap(game.fire());
        game.onScreen(30);
        game.choose(2);
        game.onScreen(3);
        assertEquals("Einzelrennen", game.canvas.labelLines[13].toString());
        // Byte 8 of record S0 holds the chosen language's index, 2 for the third entry, the one
        // whose label reads "Einzelrennen".
        assertEquals(2, record("S0")[8]);

        // This second start does not wipe the stores, so its language menu must open with the
        // cursor on the saved index 2.
        Emulator restarted = new Emulator();
        restarted.onTitle();
        restarted.tap(restarted.fire());
        restarted.onScreen(30);
        assertEquals("the saved language is the one offered", 2, restarted.canvas.cursor);
    }

    @Test
    public void mainMenuEntriesLeadToTheirScreensBackReturnsAndExitEndsTheMidlet() {
        game.toMainMenu();
        // Expected screen for each main-menu entry 0 to 5; entries 0 and 1 both open driver screen
        // 6, and # brings each back to menu screen 3.
        int[] screens = {6, 6, 26, 21, 19, 4};
        for (int entry = 0; entry < screens.length; entry++) {
            game.choose(entry);
            game.onScreen(screens[entry]);
            game.tap(Canvas.KEY_POUND);
            game.onScreen(3);
        }
        // # on the main menu returns to the title; fire then leads straight to screen 3, without
        // the language screen 30 of the first start.
        game.tap(Canvas.KEY_POUND);
        game.onTitle();
        game.tap(game.fire());
        game.onScreen(3);

        // Entry 6 sets the midlet's state to 0; run is then called on the test thread, and the
        // test expects it to return and leave no player current.
        game.choose(6);
        assertEquals(0, game.midlet.state);
        game.midlet.run();
        assertEquals("destroyApp stops the music", -1, game.canvas.currentPlayer);
    }

    @Test
    public void singleRaceSetUpPicksDriverAndTrackAndLockedTracksRefuse() {
        game.toMainMenu();
        game.choose(0);
        game.onScreen(6);
        // Driver cursor moves right to driver 1; after ten frames the first stat bar must equal
        // driverStats[3].
        game.tap(Canvas.KEY_NUM6);
        assertEquals(1, game.canvas.cursor);
        game.frames(10);
        assertEquals("stat bars move to the driver's values", game.canvas.driverStats[3], game.canvas.statBars[0]);
        game.tap(game.fire());
        game.onScreen(7);
        assertEquals(1, game.canvas.selectedDriver);

        // Vibration is switched on directly so the refusal of a locked track can vibrate; left
        // from track 0 wraps to 11, the last of the twelve tracks.
        game.canvas.vibration = 1;
        game.tap(Canvas.KEY_NUM4);
        assertEquals("wraps to the last track", 11, game.canvas.cursor);
        game.tap(game.fire());
        // Fire on a locked track keeps screen 7 and starts the shake timer instead of going on.
        assertEquals("a locked track shakes", 7, game.canvas.screen);
        assertTrue(game.canvas.shakeTimer > 0);
        assertEquals("and vibrates", 1, game.canvas.isVibrating());

        // Two taps right go 11, 0, 1; track 1 is open on a fresh install, since the race starts
        // there.
        game.tap(Canvas.KEY_NUM6);
        game.tap(Canvas.KEY_NUM6);
        assertEquals(1, game.canvas.cursor);
        game.tap(game.fire());
        game.onScreen(8);
        game.tap(game.fire());
        game.onRace();
        assertEquals(1, game.canvas.track);
        // Field 0 of car 0 holds the number of the driver it is driven as.
        assertEquals("the player's car is the chosen driver", 1, game.canvas.entities[0]);
    }

    @Test
    public void raceCountsDownDrivesThreeLapsAndShowsTheResults() {
        game.toMainMenu();
        toRace();
        // Up is held through the countdown: speed, field 6, stays 0 for thirty frames and must
        // grow in the next thirty.
        game.canvas.keyPressed(Canvas.KEY_NUM2);
        game.frames(30);
        assertEquals("frozen during the countdown", 0, game.canvas.entities[6]);
        game.frames(30);
        assertTrue("accelerates after it", game.canvas.entities[6] > 0);
        game.canvas.keyReleased(Canvas.KEY_NUM2);
        // Field 1 is the car's x; five frames of left must lower it, and three frames of down must
        // lower the speed.
        int x = game.canvas.entities[1];
        game.canvas.keyPressed(Canvas.KEY_NUM4);
        game.frames(5);
        game.canvas.keyReleased(Canvas.KEY_NUM4);
        assertTrue("steers left", game.canvas.entities[1] < x);
        int speed = game.canvas.entities[6];
        game.canvas.keyPressed(Canvas.KEY_NUM8);
        game.frames(3);
        game.canvas.keyReleased(Canvas.KEY_NUM8);
        assertTrue("brakes", game.canvas.entities[6] < speed);
        // Each car's fields start at car times 19, so car times 19 plus 8 is field 8 of rival car
        // 1, 2 and 3; it must have grown above 0.
        for (int car = 1; car < 4; car++) {
            assertTrue("rival " + car + " drives", game.canvas.entities[car * 19 + 8] > 0);
        }

        driveToFinish();
        // One lap of field 8 is the ground map's row count shifted left by 16; a 40-row map gives
        // 2621440, so three laps are 7864320.
        int lap = game.canvas.groundMap.length << 16;
        assertTrue("three laps", game.canvas.entities[8] >= 3 * lap);
        // At the finish the race time in field 18 must equal the tick counter less 49.
        assertEquals(game.canvas.animFrame2 - 49, game.canvas.entities[18]);
        // Fire is held over one frame so the result screen fills finishOrder; each place names a
        // car, and earlier places have field 8 at least as large.
        game.canvas.keyPressed(game.fire());
        game.frame();
        for (int place = 0; place < 4; place++) {
            assertNotEquals("every car has a place", -1, game.canvas.finishOrder[place]);
            if (place > 0) {
                assertTrue("the cars still racing are placed in race order",
                        game.canvas.entities[game.canvas.finishOrder[place - 1] * 19 + 8]
                                >= game.canvas.entities[game.canvas.finishOrder[place] * 19 + 8]);
            }
        }
        // On release the next frame moves on, to name entry screen 11, since the fresh stores hold
        // no time for this track.
        game.canvas.keyReleased(game.fire());
        game.frame();
        assertEquals("a first time on the track is a best time", 11, game.canvas.screen);
    }

    /** What the race shows, held in its countdown, with the camera at a depth and the first track object shown or not. */
    private int[] sceneAt(int cameraDepth, boolean firstObjectShown) {
        // The pins are written again before each of twenty frames, so both calls for a depth end
        // on a frame painted from the same state.
        int[] cars = game.canvas.entities;
        for (int settle = 0; settle < 20; settle++) {
            for (int car = 0; car < 4; car++) {
                // Car 0 sits at the depth shifted left by 8 plus 5120, so depth 100 gives 30720;
                // rivals sit at 256, 512 and 768.
                cars[car * 19 + 3] = cars[car * 19 + 8] = car == 0 ? (cameraDepth << 8) + 5120 : car << 8;
            }
            game.canvas.animFrame2 = 20;
            // an odd frame keeps the road edges' jitter
            game.canvas.screenFrame = 0;
            // Cooldown 0 lets object 0 show and 1000 keeps it hidden; the two calls differ only in
            // this.
            game.canvas.cooldowns[0] = firstObjectShown ? 0 : 1000;
            game.frame();
        }
        // Copies the whole 176 by 176 screen into ARGB ints, row after row with a scan length of
        // 176.
        int[] pixels = new int[176 * 176];
        game.screen.getRGB(pixels, 0, 176, 0, 0, 176, 176);
        return pixels;
    }

    @Test
    public void aTrackObjectShowsWhileAheadOfTheCameraAndNotOnceItIsPassed() {
        game.toMainMenu();
        toRace();
        // lanes[0] is the position of the first track object, in the same units as the camera
        // depth passed to sceneAt.
        int object = game.canvas.lanes[0];
        // Eight units before the object the cooldown changes the picture; seven units past it both
        // pictures must be equal.
        assertFalse("8 units ahead", Arrays.equals(sceneAt(object - 8, true), sceneAt(object - 8, false)));
        assertTrue("7 units behind", Arrays.equals(sceneAt(object + 7, true), sceneAt(object + 7, false)));
    }

    @Test
    public void pauseMenuOpensFromPoundMenuSoftKeyAndHidingAndLeavesTheRace() {
        game.toMainMenu();
        toRace();
        // # opens the pause menu on its entry 1; five paused frames must ask no repaint of the
        // host and leave the tick counter still.
        game.tap(Canvas.KEY_POUND);
        assertEquals(1, game.canvas.pauseSelection);
        int ticks = game.canvas.animFrame2;
        assertEquals("the soft keys are set once, not every frame", 0, game.hostRepaintsIn(5));
        assertEquals("the race stands still", ticks, game.canvas.animFrame2);
        game.tap(game.fire());
        assertEquals("resume", 0, game.canvas.pauseSelection);

        // The menu soft key opens the same pause menu, and # closes it again.
        game.command(game.midlet.menuCommand);
        assertEquals(1, game.canvas.pauseSelection);
        game.tap(Canvas.KEY_POUND);
        assertEquals(0, game.canvas.pauseSelection);

        // Hiding and showing the canvas, then one frame, must leave the pause menu open on entry
        // 1.
        game.canvas.hideNotify();
        game.canvas.showNotify();
        game.frame();
        assertEquals("hiding the application pauses", 1, game.canvas.pauseSelection);
        // Down to entry 2, then fire, leaves the race for menu screen 3.
        game.tap(Canvas.KEY_NUM8);
        assertEquals(2, game.canvas.pauseSelection);
        game.tap(game.fire());
        game.onScreen(3);

        // A new race from the menu must open with the pause menu closed.
        toRace();
        assertEquals("the next race opens driving", 0, game.canvas.pauseSelection);
    }

    @Test
    public void bestTimeIsNamedSavedReadBackAndBrowsed() throws Exception {
        game.toMainMenu();
        toRace();
        driveToFinish();
        int time = game.canvas.entities[18];
        game.tap(game.fire());
        game.onScreen(11);
        // On name entry, three frames must ask no repaint of the host.
        assertEquals("the soft keys are set once, not every frame", 0, game.hostRepaintsIn(3));
        // Three key taps and * must leave "BW." at the start of the edit buffer, after which the
        // game goes on to screen 26 by itself.
        game.tap(Canvas.KEY_NUM2);
        game.tap(Canvas.KEY_NUM2);
        game.tap(Canvas.KEY_NUM9);
        game.tap(Canvas.KEY_STAR);
        assertEquals("BW.", game.canvas.editBuffer.toString().substring(0, 3));
        game.onScreen(26);
        // Record S1 holds the time as an int at offset 7 and the name's first letter at byte 247.
        byte[] s1 = record("S1");
        assertEquals(time, GameCanvas.readInt(s1, 7));
        assertEquals('B', s1[247]);

        Emulator restarted = new Emulator();
        restarted.toMainMenu();
        // On the next start the time fills slot 0 of track 0's table, and -1 in slot 1 marks it
        // empty; the name's second letter is 'W'.
        assertEquals(time, restarted.canvas.layoutTable[0][0]);
        assertEquals(-1, restarted.canvas.layoutTable[0][1]);
        assertEquals('W', restarted.canvas.rankNames[0][0][1]);
        // Main-menu entry 2 opens the times screen on track 0; lineCount is 2 with the one time
        // and 1 on track 1, which has none.
        restarted.choose(2);
        restarted.onScreen(26);
        assertEquals(0, restarted.canvas.cursor);
        assertEquals("one row for the one time", 2, restarted.canvas.lineCount);
        restarted.tap(Canvas.KEY_NUM6);
        restarted.onScreen(26);
        assertEquals(1, restarted.canvas.shownTrack);
        assertEquals("no times on the next track", 1, restarted.canvas.lineCount);
    }

    @Test
    public void cupRunsThreeRacesWithPointsIsSavedAndEndsWithItsUnlocks() throws Exception {
        game.toMainMenu();
        // On a fresh install entry 1 leads to driver screen 6 and then cup screen 13; the first
        // cup opens standings screen 14 with cup 1.
        game.choose(1);
        game.onScreen(6);
        game.tap(game.fire());
        game.onScreen(13);
        game.choose(0);
        game.onScreen(14);
        assertEquals(1, game.canvas.cup);
        for (int race = 0; race < 3; race++) {
            game.tap(game.fire());
            game.onScreen(8);
            assertEquals(race, game.canvas.track);
            game.tap(game.fire());
            game.onRace();
            driveToFinish();
            game.tap(game.fire());
            game.onScreen(14);
            // Points summed over the four drivers grow by 4 + 2 + 1 + 0 = 7 a race: 7, 14 and 21.
            int total = 0;
            for (int driver = 0; driver < 4; driver++) {
                total += game.canvas.cupPoints[driver];
            }
            assertEquals("4, 2, 1 and 0 points a race", 7 * (race + 1), total);
            // After the first race a second start reaches screen 12 from entry 1, since a cup is
            // open; its entry 1 reads the cup back at race 1 with 7 points.
            if (race == 0) {
                Emulator restarted = new Emulator();
                restarted.toMainMenu();
                restarted.choose(1);
                restarted.onScreen(12);
                restarted.choose(1);
                restarted.onScreen(14);
                assertEquals("the open cup is read back", 1, restarted.canvas.cupRace);
                assertEquals(7, restarted.canvas.cupPoints[0] + restarted.canvas.cupPoints[1]
                        + restarted.canvas.cupPoints[2] + restarted.canvas.cupPoints[3]);
            }
        }
        // After the third race come final screen 15 and then the main menu; the cup is won when
        // the chosen driver leads the standings.
        game.tap(game.fire());
        game.onScreen(15);
        boolean won = game.canvas.standings[0] == game.canvas.selectedDriver;
        game.tap(game.fire());
        game.onScreen(3);
        assertEquals(0, game.canvas.cup);
        // A won cup raises the open cups from 1 to 2, and byte 31 of record S2 holds the same
        // count.
        assertEquals(won ? 2 : 1, game.canvas.unlockedCups);
        assertEquals(won ? 2 : 1, record("S2")[31]);
    }

    @Test
    public void vibrationAndSoundOptionsAreSavedAndReadBack() throws Exception {
        game.toMainMenu();
        // Options screen 21, then vibration screen 23; down switches vibration on and starts a
        // test pulse.
        game.choose(3);
        game.onScreen(21);
        game.choose(1);
        game.onScreen(23);
        game.tap(Canvas.KEY_NUM8);
        assertEquals("the test pulse", 1, game.canvas.isVibrating());
        // The pulse ends by wall-clock time rather than by frames, hence the sleep before the next
        // frame.
        Thread.sleep(350);
        game.frame();
        assertEquals("a pulse ends after its time", 0, game.canvas.isVibrating());
        // While On stays shown, 21 more frames bring the next pulse.
        game.frames(21);
        assertEquals("and repeats while On is shown", 1, game.canvas.isVibrating());
        game.tap(game.fire());
        game.onScreen(21);
        // Sound screen 25: entry 3 sets sound level 3 and goes back to options screen 21.
        game.choose(2);
        game.onScreen(25);
        game.choose(3);
        game.onScreen(21);
        // Record S0 holds vibration at byte 5 and the sound level at byte 7.
        assertEquals(1, record("S0")[5]);
        assertEquals(3, record("S0")[7]);

        // The new start checks both values without painting a frame, so they are read back while
        // the canvas is built.
        Emulator restarted = new Emulator();
        assertEquals(1, restarted.canvas.vibration);
        assertEquals(3, restarted.canvas.soundLevel);
    }

    @Test
    public void helpAndAboutPagesScrollAndGoBack() {
        game.toMainMenu();
        // Help screen 19, then its first page on screen 20.
        game.choose(4);
        game.onScreen(19);
        game.choose(0);
        game.onScreen(20);
        // Ten frames of down must scroll the page up; forty frames of up must bring it back to 0
        // and hold it there.
        game.canvas.keyPressed(Canvas.KEY_NUM8);
        game.frames(10);
        game.canvas.keyReleased(Canvas.KEY_NUM8);
        assertTrue("the long page scrolls", game.canvas.targetScrollY < 0);
        game.canvas.keyPressed(Canvas.KEY_NUM2);
        game.frames(40);
        game.canvas.keyReleased(Canvas.KEY_NUM2);
        assertEquals("back to its top", 0, game.canvas.targetScrollY);
        game.tap(Canvas.KEY_POUND);
        game.onScreen(19);
        game.tap(Canvas.KEY_POUND);
        game.onScreen(3);
        // Entry 5 opens about screen 4, whose labelLines[35] starts with "Racer"; fire returns to
        // the menu.
        game.choose(5);
        game.onScreen(4);
        assertTrue(game.canvas.labelLines[35].toString().startsWith("Racer"));
        game.tap(game.fire());
        game.onScreen(3);
    }

    /** The menu tune is started again on the frame after it ends. */
    private void menuMusicPlays(String what) {
        // Gives the tune five frames to reach STARTED, or the test fails with the given message.
        game.until(new Emulator.Condition() {
            public boolean holds() {
                return game.canvas.players[0].getState() == Player.STARTED;
            }
        }, 5, what);
    }

    @Test
    public void menuMusicAndRaceSoundsPlayAndStopWhenHidden() {
        game.toMainMenu();
        menuMusicPlays("menu music");
        // what the host does once the tune has played its last loop
        game.canvas.players[0].close();
        menuMusicPlays("the menu music again after it has ended");
        game.canvas.playSound((byte) game.canvas.players.length, 0, 100, 1);
        // Hiding the canvas must stop the menu tune, and the race that follows must not start it
        // again.
        game.canvas.hideNotify();
        assertNotEquals(Player.STARTED, game.canvas.players[0].getState());
        game.frames(2);
        toRace();
        assertNotEquals("no menu music in the race", Player.STARTED, game.canvas.players[0].getState());
        driveToFinish();
        // At the finish the current player must be 3 or 4, and it must be playing.
        assertTrue("the finish jingle", game.canvas.currentPlayer == 3 || game.canvas.currentPlayer == 4);
        assertEquals(Player.STARTED, game.canvas.players[game.canvas.currentPlayer].getState());
    }

    @Test
    public void softKeysSelectAndGoBack() {
        game.onTitle();
        // The fire soft key on the title opens language screen 30, and the action soft key picks
        // the language entry the cursor is on.
        game.command(game.midlet.fireCommand);
        game.onScreen(30);
        game.command(game.midlet.actionCommand);
        game.onScreen(3);
        game.choose(4);
        game.onScreen(19);
        // On help screen 19 the pause soft key goes back to menu screen 3.
        game.command(game.midlet.pauseCommand);
        game.onScreen(3);
    }
}
