/*
 * Puts the player's car on a track loaded directly with startRace, places it at chosen spots along
 * and across the road, and calls updateCar tick by tick to check what track objects, road edges
 * and items do to it. start resets the tick counter to 100 and clears the key fields before each
 * check, and place writes the position into both fields 3 and 8. object finds a track object by
 * decoding the packed words in lanes.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** What the track objects, the edges and the items do to the player's car, one tick at a time. */
public class RaceRulesTest extends FreshInstall {

    private int[] car;

    @Before
    public void loadTrack() {
        start(0);
    }

    private void start(int track) {
        canvas.startRace(track, 0);
        canvas.animFrame2 = 100;
        car = canvas.entities;
        // Bit 0x2000 of field 9 is cleared and both key fields are zeroed, so every check begins
        // from the same flags with no key down.
        car[9] &= ~0x2000;
        canvas.keyState = 0;
        canvas.pressedKeys = 0;
    }

    private void place(int position, int x, int speed) {
        car[3] = car[8] = position;
        car[1] = x;
        car[6] = speed;
    }

    /** The first track object of a kind: {position, x, width or style, length, object number}. */
    private int[] object(int kind) {
        // lanes holds two ints per object: a position, then a word with a signed x in its top
        // byte, the kind in bits 16 to 23, width or style in bits 8 to 15 and length in 0 to 7;
        // 0xFB061020 gives x -5, kind 6, width 16 and length 32.
        for (int i = 0; i < canvas.lanes.length; i += 2) {
            int packed = canvas.lanes[i + 1];
            if (((packed >> 16) & 0xFF) == kind) {
                return new int[] {canvas.lanes[i], packed >> 24, (packed >> 8) & 0xFF, packed & 0xFF, i >> 1};
            }
        }
        throw new AssertionError("no object of kind " + kind);
    }

    @Test
    public void boostStripSetsTopBoostSpeed() {
        int[] strip = object(6);
        // Two units into the strip and across its middle: x is the strip's x plus half its width,
        // both shifted left by 8.
        place((strip[0] + 2) << 8, (strip[1] + strip[2] / 2) << 8, 1000);
        canvas.updateCar(0, 0);
        assertEquals(4096, car[6]);
        assertTrue((car[9] & 1024) != 0);
    }

    @Test
    public void rampLaunchesTheCarAndTheGapBehindItCrashesIt() {
        int[] ramp = object(5);
        place((ramp[0] + 2) << 8, 0, 1000);
        canvas.updateCar(0, 0);
        assertEquals("launched at jump speed", 2560, car[6]);
        canvas.updateCar(0, 0);
        assertTrue("in the air", car[2] > 0);

        start(0);
        // Halfway along the ramp's length is the gap, where a car at 1000 speed lands, crashes
        // with bit 4 set and stops.
        place((ramp[0] + ramp[3] / 2) << 8, 0, 1000);
        canvas.updateCar(0, 0);
        assertTrue("landed in the gap", (car[9] & 4) != 0);
        assertEquals(0, car[6]);
    }

    @Test
    public void leavingTheRoadOverADropOffCrashesButOtherEdgesOnlySlow() {
        start(1);
        // Track 1, at the position 2 shifted left by 16, with x 24000 to the right or -24000 to
        // the left.
        place(2 << 16, 24000, 1000);
        canvas.updateCar(0, 0);
        assertTrue("water on the right", (car[9] & 4) != 0);

        start(1);
        place(2 << 16, -24000, 1000);
        canvas.updateCar(0, 0);
        assertEquals("sand on the left", 0, car[9] & 4);
        assertTrue("off the road", (car[9] & 2) != 0);
        // The sand costs one tick 128 of speed: 1000 becomes 872, without a crash.
        assertEquals(1000 - 128, car[6]);
    }

    @Test
    public void itemBoxRollsAnItemThenHidesForAWhile() {
        int[] box = object(127);
        place((box[0] + 1) << 8, (box[1] + 4) << 8, 0);
        canvas.updateCar(0, 0);
        assertTrue("rolling", (car[9] & 64) != 0);
        // The box's cooldown is the tick counter plus 48, so 148 here; thirteen more ticks leave
        // an item from 0 to 4 in field 16.
        assertEquals(canvas.animFrame2 + 48, canvas.cooldowns[box[4]]);
        for (int tick = 0; tick < 13; tick++) {
            canvas.updateCar(0, 0);
        }
        assertTrue("held", (car[9] & 128) != 0);
        int item = car[16] >> 8;
        assertTrue(item >= 0 && item < 5);
    }

    private void use(int item) {
        start(0);
        place(3 << 16, 0, 1000);
        car[9] |= 128;
        car[16] = item << 8;
        // pressedKeys 16 uses the held item.
        canvas.pressedKeys = 16;
        canvas.updateCar(0, 0);
        assertEquals("used up", 0, car[9] & 128);
    }

    @Test
    public void eachOfTheFiveItemsDoesItsOwnThing() {
        use(0);
        assertEquals("boost", 3584, car[6]);
        use(1);
        // The shot object takes entity slot 4: kind 142 for the missile, 3072 ahead of 196608, so
        // 199680, and kind 134 for the mine, 3072 behind, so 193536.
        assertEquals("missile", 142, car[4 * 19]);
        assertEquals("3072 ahead of where it was fired", (3 << 16) + 3072, car[4 * 19 + 3]);
        use(2);
        assertEquals("shrink", 72, canvas.bonusTimer);
        assertTrue((car[9] & 2048) != 0 && (car[19 + 9] & 2048) == 0);
        use(3);
        assertTrue("shield", (car[9] & 4096) != 0);
        use(4);
        assertEquals("mine", 134, car[4 * 19]);
        assertEquals("3072 behind", (3 << 16) - 3072, car[4 * 19 + 3]);
    }
}
