/*
 * Checks the rules beneath the player-facing jobs by calling the canvas directly: best-time
 * tables, cup points and standings, unlocks, saves and their read-back, key sampling, wrapped text
 * and track loading. Each test starts from wiped stores, and loadMenu first reads any saved data.
 * Screens are driven by setting screen and nextScreen by hand and painting frames, so only the
 * logic of the screen under test runs.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on: records, cup points and unlocks, saves, input, texts, tracks. */
public class RulesTest extends FreshInstall {

    @Before
    public void readSavedData() {
        canvas.loadMenu();
    }

    private void finishSingleRace(int track, int time) {
        // A fresh table of twelve 19-field entities with only the time set in field 18; cup 0
        // marks a single race.
        canvas.entities = new int[19 * 12];
        canvas.entities[18] = time;
        canvas.cup = 0;
        canvas.track = track;
        // as a race leaves them
        canvas.lineCount = 0;
        canvas.screenReady = 0;
        canvas.screen = canvas.nextScreen = 10;
        // One frame on result screen 10 decides between name entry screen 11 and menu screen 3.
        game.frame();
    }

    @Test
    public void bestTimesAreInsertedInOrderAndOnlyFiveKept() {
        finishSingleRace(2, 500);
        assertEquals("an empty table takes any time", 11, canvas.screen);
        assertEquals(0, canvas.recordRank);

        // Five saved times; 501 is slower than all five, so the table stays as it was.
        canvas.layoutTable[2] = new int[] {100, 200, 300, 400, 500};
        canvas.saveRecords();
        finishSingleRace(2, 501);
        assertEquals("slower than all five: no record", 3, canvas.screen);
        assertArrayEquals(new int[] {100, 200, 300, 400, 500}, canvas.layoutTable[2]);

        // 200 ties slot 1 and is inserted after it at rank 2, pushing 500 out: {100, 200, 200,
        // 300, 400}.
        finishSingleRace(2, 200);
        assertEquals("an equal time goes after the one it ties", 2, canvas.recordRank);
        assertArrayEquals(new int[] {100, 200, 200, 300, 400}, canvas.layoutTable[2]);
    }

    private void awardRace(int[] order) {
        canvas.entities = new int[19 * 12];
        for (int car = 0; car < 4; car++) {
            // Cars 0 to 3 drive kinds 1, 2, 3 and 0.
            canvas.entities[car * 19] = (car + 1) & 3;
        }
        canvas.finishOrder = order;
        canvas.cup = 1;
        canvas.raceFinished = 1;
        canvas.screen = canvas.nextScreen = 10;
        // Waits up to fifty frames for standings screen 14 to be ready.
        game.until(new Emulator.Condition() {
            public boolean holds() {
                return canvas.screen == 14 && canvas.screenReady == 1;
            }
        }, 50, "standings");
    }

    @Test
    public void cupRacesAwardFourTwoOneAndNoneAndSortTheStandings() {
        canvas.standings = new int[] {0, 1, 2, 3};
        // Points 4, 2, 1 and 0 go to kinds 0, 3, 2 and 1; sorting by points, highest first, gives
        // standings {0, 3, 2, 1}, and cupRace moves to 1.
        awardRace(new int[] {3, 2, 1, 0});
        // car c drives kind (c + 1) & 3: places go to kinds 0, 3, 2, 1
        assertArrayEquals(new int[] {4, 0, 1, 2}, canvas.cupPoints);
        assertArrayEquals(new int[] {0, 3, 2, 1}, canvas.standings);
        assertEquals(1, canvas.cupRace);
        assertEquals("points are awarded once", 0, canvas.raceFinished);
    }

    private void endCup(int cup, int driver, int[] standings, int[] points) {
        canvas.cup = cup;
        canvas.selectedDriver = driver;
        canvas.standings = standings;
        canvas.cupPoints = points;
        canvas.screen = canvas.nextScreen = 15;
        // Waits for final screen 15, then fire applies the result.
        game.onScreen(15);
        game.tap(game.fire());
    }

    @Test
    public void cupResultUnlocksTheNextCupItsTracksAndTheBonusTrack() {
        // Cup 1 won by driver 0 with 10 points: two cups open, and tracks 0xF, bits 0 to 3.
        endCup(1, 0, new int[] {0, 1, 2, 3}, new int[] {10, 6, 4, 1});
        assertEquals(2, canvas.unlockedCups);
        assertEquals("three tracks and the bonus track", 0xF, canvas.unlockedTracks);
        assertEquals(3, canvas.nextScreen);

        // Driver 1 ties the leader at 8 and wins cup 2, opening tracks up to 0x7F.
        endCup(2, 1, new int[] {0, 1, 2, 3}, new int[] {8, 8, 4, 1});
        assertEquals("a tie with the leader wins", 3, canvas.unlockedCups);
        assertEquals("but not the bonus track", 0x7F, canvas.unlockedTracks);

        // Driver 2 with 4 points loses cup 3, and nothing changes.
        endCup(3, 2, new int[] {0, 1, 2, 3}, new int[] {10, 6, 4, 1});
        assertEquals("a lost cup unlocks nothing", 3, canvas.unlockedCups);
        assertEquals(0x7F, canvas.unlockedTracks);

        // Winning cup 3 adds bits 8 to 11, giving 0xF7F, and leads to screen 18.
        endCup(3, 0, new int[] {0, 1, 2, 3}, new int[] {10, 6, 4, 1});
        assertEquals("the third cup won: the closing screen", 18, canvas.nextScreen);
        assertEquals(0xF7F, canvas.unlockedTracks);
    }

    @Test
    public void progressIsReadBackAndARecordOfTheWrongLengthIsIgnored() {
        canvas.cup = 2;
        canvas.standings = new int[] {3, 0, 1, 2};
        canvas.unlockedTracks = 0x7F;
        canvas.unlockedCups = 3;
        canvas.saveProgress();

        // A new start reads the saved progress back through loadMenu.
        GameCanvas restarted = new Emulator().canvas;
        restarted.loadMenu();
        assertArrayEquals(new int[] {3, 0, 1, 2}, restarted.standings);
        assertEquals(0x7F, restarted.unlockedTracks);
        assertEquals(3, restarted.unlockedCups);

        // A 32-byte S2 record, with 31 written as an int at offset 0, must be ignored, leaving cup
        // 0 and the standings in order.
        byte[] wrong = new byte[32];
        GameCanvas.writeInt(31, wrong, 0);
        GameCanvas.saveRecord("S2", 0, 32, wrong);
        restarted.loadProgress();
        assertEquals("defaults", 0, restarted.cup);
        assertArrayEquals(new int[] {0, 1, 2, 3}, restarted.standings);
    }

    @Test
    public void keysQueueInTheMenuRingAndAreSampledHeldInTheRace() {
        // A press and release between two frames must still show as bit 4 for one frame, then
        // clear.
        canvas.resetInput();
        canvas.advanceInput();
        canvas.keyPressed(Canvas.KEY_NUM2);
        canvas.keyReleased(Canvas.KEY_NUM2);
        canvas.advanceInput();
        assertEquals("a tap between two frames is still seen", 4, canvas.pressedKeys);
        canvas.advanceInput();
        assertEquals(0, canvas.keyState);

        // Three taps queued before any frame come out as value 2 on three of the next eight
        // frames.
        for (int i = 0; i < 3; i++) {
            canvas.keyPressed(Canvas.KEY_NUM6);
            canvas.keyReleased(Canvas.KEY_NUM6);
        }
        int seen = 0;
        for (int i = 0; i < 8; i++) {
            canvas.advanceInput();
            seen += canvas.pressedKeys == 2 ? 1 : 0;
        }
        assertEquals("taps queued in one frame come one a frame", 3, seen);

        // In the race, updateInput sees only keys still held, so a finished tap gives 0.
        canvas.resetInput();
        canvas.keyPressed(Canvas.KEY_NUM4);
        canvas.keyReleased(Canvas.KEY_NUM4);
        canvas.updateInput();
        assertEquals("the race sees held keys only", 0, canvas.keyState);
        // A pending soft key becomes one press of * as 0x30, is cleared, and holds nothing on the
        // next update.
        game.midlet.pendingAction = Canvas.KEY_STAR;
        canvas.updateInput();
        assertEquals("a soft key is one press of *", 0x30, canvas.pressedKeys);
        assertEquals(0, game.midlet.pendingAction);
        canvas.updateInput();
        assertEquals(0, canvas.keyState);
    }

    @Test
    public void theFrameLoopWaitsWhileTheGameIsHidden() throws Exception {
        // A Form made current hides the canvas; the frame loop then runs on its own thread for
        // half a second.
        game.midlet.display.setCurrent(new Form(""));
        Thread loop = new Thread(game.midlet);
        loop.start();
        Thread.sleep(500);
        long cpu = ManagementFactory.getThreadMXBean().getThreadCpuTime(loop.getId());
        game.midlet.state = 0;
        loop.join(1000);
        // Under 100000000 ns, 100 ms of CPU in that half second; the loop stops once state is 0,
        // and must leave needsRepaint set.
        assertTrue("not a busy loop: " + cpu / 1000000 + " ms of CPU", cpu < 100000000L);
        assertTrue(canvas.needsRepaint);
    }

    private static int lines(String text) {
        // Passes no Graphics and divides the value returned by 17 to count lines.
        return GameCanvas.drawWrappedText(new StringBuffer(text), null, 88, 0, 17, 0, 0, 0, 17, 166, -1, 0, 0) / 17;
    }

    @Test
    public void wrappedTextBreaksAtAtSignsAndInsertsTheNumberedBuffers() {
        // "&n" inserts menuItems[n - 1]: "&1" gives "Race 2/3", whose width lands in fontWidth,
        // and "&12" gives "A@B@C", three lines.
        GameCanvas.menuItems[0] = new StringBuffer("2/3");
        GameCanvas.menuItems[11] = new StringBuffer("A@B@C");
        assertEquals(1, lines("Race &1"));
        assertEquals(GameCanvas.menuFont.stringWidth("Race 2/3"), GameCanvas.fontWidth);
        assertEquals("the inserted text is wrapped too", 3, lines("&12"));
        assertEquals(2, lines("one@two"));
        assertEquals("long text wraps at the box width", 2,
                lines("a very long line of words that cannot fit in one box"));
    }

    @Test
    public void everyTrackLoadsADrivableLap() {
        for (int track = 0; track < 12; track++) {
            // Twelve tracks, and the argument track & 3 cycles 0 to 3; each map must have 12 to 64
            // rows and a lap length above 0.
            canvas.startRace(track, track & 3);
            int rows = canvas.groundMap.length;
            assertTrue("track " + track, rows >= 12 && rows <= 64);
            assertTrue(canvas.lapLengths[track & 3] > 0);
        }
    }

    @Test
    public void bonusTracksAreTheirGroupsTracksDrivenBackwards() {
        // Track 3's curves are track 4's, reversed and negated: a curve of 5 in row 0 of track 4
        // becomes -5 in track 3's last row.
        canvas.startRace(4, 0);
        byte[] curves = canvas.groundMap.clone();
        assertEquals(0xB0, canvas.tileFlags[0] & 0xFF);
        canvas.startRace(3, 0);
        int rows = curves.length;
        for (int i = 0; i < rows; i++) {
            assertEquals(-curves[rows - 1 - i], canvas.groundMap[i]);
            assertEquals("track 3 has its own road", 0x52, canvas.tileFlags[i]);
        }
        assertEquals(103, canvas.cameraLane);

        canvas.startRace(6, 0);
        int[] lanes = canvas.lanes.clone();
        byte[] flags = canvas.tileFlags.clone();
        rows = canvas.groundMap.length;
        canvas.startRace(7, 0);
        // Flags reverse row order, and bits 0 to 2 swap with 5 to 7 while bits 3 and 4 stay: 0x43
        // becomes 0x62.
        for (int i = 0; i < rows; i++) {
            int f = flags[rows - 1 - i] & 0xFF;
            assertEquals("left and right edges swap", ((f & 7) << 5) | (f & 0x18) | (f >> 5),
                    canvas.tileFlags[i] & 0xFF);
        }
        int r = lanes.length;
        // Objects reverse order with position rows times 256 less the old one; x is negated, and a
        // kind 6 strip's x becomes -(x + width), so x 3 with width 10 gives -13.
        for (int i = 0; i < r; i += 2) {
            assertEquals(rows * 256 - lanes[i], canvas.lanes[r - 2 - i]);
            int kind = (lanes[i + 1] >> 16) & 0xFF;
            int x = lanes[i + 1] >> 24;
            int mirroredX = kind == 6 ? -(x + ((lanes[i + 1] >> 8) & 0xFF)) : -x;
            assertEquals(mirroredX, canvas.lanes[r - 1 - i] >> 24);
            assertEquals(lanes[i + 1] & 0xFFFFFF, canvas.lanes[r - 1 - i] & 0xFFFFFF);
        }
        assertTrue(r > 0);
    }
}
