package game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
    public Graphics screenGraphics;
    public Graphics backGraphics;
    public int keyState;
    public int flags;
    public StringBuffer[] labels;
    public int[] spriteParam;
    public int baseScale;
    public byte[] groundMap;
    public byte[] tileFlags;
    public int[] bgOffsets;
    public int animFrame2;
    public int finished;
    public int playerIndex;
    public Random aiRandom;
    public int bonusTimer;
    public int[] entities;
    public int[] bossSlots;
    public int[] bulletDir;
    public int[] enemyX;
    public int[] lanes;
    public int[] cooldowns;
    public int[] lapLengths;
    public int[][] accelTables;
    public int[] headerValues;
    public static final int[] stageTimes = {0, 50, 70, 99};
    public static final byte[][] difficultyRates = {{10, 20, 5, 35, 30}, {35, 25, 5, 15, 20}, {30, 20, 30, 15, 5}, {25, 20, 40, 10, 5}, {30, 25, 5, 30, 10}};

    public int difficulty = 2;

    // Advances one entity (19 ints per record in entities) by one tick: item pick and use,
    // steering by keys or by AI, track objects and collisions with the entities before it.
    public void stepEntity(int index, int aiControlled) {
        // Each entity is a record of 19 ints starting at index*19; every offset below is relative
        // to that base.
        int base = index * 19;
        if ((this.entities[base + 9] & 64) != 0) {
            // Bit 64 of word 9 marks an item roll in progress; the low byte of word 16 counts down
            // the roll ticks and the item sits in the bits above it.
            if ((this.entities[base + 16] & 255) == 0) {
                this.entities[base + 9] &= -65;
                this.entities[base + 9] |= 128;
                int row = 0;
                // A row below 4 is this entity's place in enemyX, and that place picks a row of
                // difficultyRates; an entity not found gets row 4, and AI entities always use row
                // 4.
                while (row < 4 && this.enemyX[row] != index) {
                    row++;
                }
                if (aiControlled != 0) {
                    row = 4;
                }
                byte maxRate = 0;
                for (int k = 0; k < 5; k++) {
                    if (difficultyRates[row][k] > maxRate) {
                        maxRate = difficultyRates[row][k];
                    }
                }
                // The roll is in [0, maxRate), so an item with the row's highest rate can never be
                // missed. With row {10, 20, 5, 35, 30}, maxRate is 35 and a roll of 12 keeps items
                // 1, 3 and 4. The roll is made modulo maxRate, so a row of all zeros would divide
                // by zero.
                int roll = Math.abs(this.aiRandom.nextInt()) % maxRate;
                int count = 0;
                for (int k = 0; k < 5; k++) {
                    if (roll < difficultyRates[row][k]) {
                        // bgOffsets is reused here as scratch space for the candidate items; it
                        // has to hold at least five entries.
                        this.bgOffsets[count] = k;
                        count++;
                    }
                }
                // count is at least 1, because the item with the largest rate always qualifies.
                // The chosen item goes in the high bits and the low byte counter is cleared, which
                // ends the roll.
                this.entities[base + 16] = this.bgOffsets[Math.abs(this.aiRandom.nextInt()) % count] << 8;
            } else {
                this.entities[base + 16]--;
                // While the roll runs, the shown item moves ahead by 1 to 3 places, wrapping
                // modulo 5, and the tick counter is kept.
                int nextItem = ((this.entities[base + 16] >> 8) + 1 + Math.abs(this.aiRandom.nextInt()) % 3) % 5;
                this.entities[base + 16] &= 255;
                this.entities[base + 16] |= nextItem << 8;
            }
        }
        // The position before this tick is saved in words 13 and 14; the overlap test against
        // earlier entities compares these old positions to decide how the two touched.
        this.entities[base + 13] = this.entities[base + 1];
        this.entities[base + 14] = this.entities[base + 3];
        if (aiControlled == 0) {
            if (this.entities[base + 6] <= 0) {
                this.entities[base + 9] &= -33;
            }
            // Bit 32 latches acceleration. Key 4 sets it, and so does steering while word 6 is
            // below 1024; key 8 slows by 128 instead. The latch is cleared when word 6 reaches 0
            // or below.
            if ((this.keyState & 4) != 0 || ((this.keyState & 3) != 0 && this.entities[base + 6] < 1024)) {
                this.entities[base + 9] |= 32;
            } else if ((this.keyState & 8) != 0) {
                this.entities[base + 6] -= 128;
            }
            if ((this.keyState & 1) != 0) {
                // headerValues holds two ints per kind taken from word 0: the even entry is the
                // steering step and the odd entry is the lateral speed cap.
                this.entities[base + 4] -= this.headerValues[this.entities[base + 0] << 1];
            } else if ((this.keyState & 2) != 0) {
                this.entities[base + 4] += this.headerValues[this.entities[base + 0] << 1];
            }
            if ((this.keyState & 8) == 0 && (this.entities[base + 9] & 32) != 0 && this.entities[base + 6] >= 0
                    && (this.entities[base + 6] >> 6) < this.accelTables[this.entities[base + 0]].length) {
                this.entities[base + 6] += this.accelTables[this.entities[base + 0]][this.entities[base + 6] >> 6];
            }
            // Bit 256 asks for the held item (bit 128) to be used. While bonusTimer runs, only the
            // entity holding bit 2048 may use one.
            if ((this.flags & 16) != 0 && (this.entities[base + 9] & 128) != 0 && (this.bonusTimer == 0 || (this.entities[base + 9] & 2048) != 0)) {
                this.entities[base + 9] |= 256;
            }
        } else if ((this.entities[base + 9] & 16388) == 0) {
            int steerMode = 0;
            boolean hasTarget = false;
            int targetX = this.entities[base + 1];
            // When bit 32768 is set and the entity is behind entity 0, it looks for the nearest
            // entity ahead of it in bossSlots to pass around.
            if ((this.entities[base + 9] & 32768) != 0 && this.entities[base + 8] < this.entities[8]) {
                int slot = 0;
                while (slot < 12 && this.bossSlots[slot] != index) {
                    slot++;
                }
                int ahead = slot - 1;
                // The search skips entries that are inactive (word 3 equal to Integer.MIN_VALUE),
                // flagged with bit 4, and faster than this one.
                while (ahead >= 0 && this.entities[(this.bossSlots[ahead] * 19) + 3] == Integer.MIN_VALUE && (this.entities[(this.bossSlots[ahead] * 19) + 9] & 4) != 0 && this.entities[base + 6] < this.entities[(this.bossSlots[ahead] * 19) + 6]) {
                    ahead--;
                }
                if (ahead >= 0) {
                    int other = this.bossSlots[ahead] * 19;
                    // Only kind 134 counts here. The overlap uses a reach of 15360 along the track
                    // and a width of 6912 across it. The target is moved two widths to one side,
                    // and if that lands within 24 units of the edge it switches to the other side.
                    if (this.entities[other + 0] == 134 && this.entities[base + 8] + 15360 > this.entities[other + 8] - 2560
                            && this.entities[base + 1] - 3328 - 3456 < this.entities[other + 1] - 3328 + 6912
                            && this.entities[base + 1] - 3328 + 6912 + 3456 > this.entities[other + 1] - 3328) {
                        hasTarget = true;
                        if (this.entities[base + 1] < this.entities[other + 1]) {
                            targetX = this.entities[other + 1] - 6912 - 6912;
                            if (targetX >> 8 < -(this.baseScale / 2) + 24) {
                                targetX = this.entities[other + 1] + 6912 + 6912;
                            }
                        } else {
                            targetX = this.entities[other + 1] + 6912 + 6912;
                            if (targetX >> 8 > this.baseScale / 2 - 24) {
                                targetX = this.entities[other + 1] - 6912 - 6912;
                            }
                        }
                    }
                }
                if (!hasTarget) {
                    // lanes holds pairs: an even entry is the track position in >>8 units, and the
                    // odd entry packs x (top byte), kind (next byte), a parameter byte and a
                    // length byte. The pairs are scanned backwards to find the last object within
                    // 15360 ahead.
                    int lane = this.lanes.length - 2;
                    while (lane >= 0 && this.lanes[lane] > (this.entities[base + 3] + 15360) >> 8) {
                        lane -= 2;
                    }
                    // cooldowns is indexed by pair (lane >> 1). An object stays inactive until
                    // animFrame2 reaches its cooldown.
                    if (lane >= 0 && this.cooldowns[lane >> 1] - this.animFrame2 <= 0 && this.lanes[lane] > this.entities[base + 3] >> 8) {
                        int laneX = (this.lanes[lane + 1] >> 24) << 8;
                        if (((this.lanes[lane + 1] >> 16) & 255) == 6) {
                            // For kind 6 the target is laneX plus half of the width byte, in <<8
                            // units; (v >> 1) & 32640 equals ((v >> 8) & 255) << 7. Kind 127 aims
                            // at laneX itself.
                            targetX = laneX + ((this.lanes[lane + 1] >> 1) & 32640);
                            hasTarget = true;
                        } else if (((this.lanes[lane + 1] >> 16) & 255) == 127) {
                            targetX = laneX;
                            hasTarget = true;
                        }
                    }
                }
            }
            if (!hasTarget) {
                int pos = 0;
                // The same pass-around logic as above, using the order kept in bulletDir. Because
                // of 2048, a leader only chases directly.
                while (pos < 4 && this.bulletDir[pos] != index) {
                    pos++;
                }
                int ahead = pos - 1;
                while (ahead >= 0 && (this.entities[(this.bulletDir[ahead] * 19) + 9] & 4) != 0 && this.entities[base + 6] < this.entities[(this.bulletDir[ahead] * 19) + 6]) {
                    ahead--;
                }
                if (ahead >= 0) {
                    int other = this.bulletDir[ahead] * 19;
                    if ((this.entities[base + 9] & 2048) == 0) {
                        if (this.entities[base + 8] + 15360 > this.entities[other + 8] - 2560
                                && this.entities[base + 1] - 3328 - 3456 < this.entities[other + 1] - 3328 + 6912
                                && this.entities[base + 1] - 3328 + 6912 + 3456 > this.entities[other + 1] - 3328) {
                            hasTarget = true;
                            if (this.entities[base + 1] < this.entities[other + 1]) {
                                targetX = this.entities[other + 1] - 6912 - 6912;
                                if (targetX >> 8 < -(this.baseScale / 2) + 24) {
                                    targetX = this.entities[other + 1] + 6912 + 6912;
                                }
                            } else {
                                targetX = this.entities[other + 1] + 6912 + 6912;
                                if (targetX >> 8 > this.baseScale / 2 - 24) {
                                    targetX = this.entities[other + 1] - 6912 - 6912;
                                }
                            }
                        }
                    } else if (other != 0) {
                        if (this.entities[base + 8] + 15360 > this.entities[other + 8] - 2560) {
                            hasTarget = true;
                            targetX = this.entities[other + 1];
                        }
                    }
                }
            }
            if (!hasTarget && (this.entities[base + 9] & 65536) != 0) {
                // Looks at groundMap for the current segment when the entity is in the first half
                // of it (bits 8 to 15 below 32768), and for the next segment otherwise. Beyond ±9
                // the target moves toward that edge, keeping a 36 unit margin.
                if ((this.entities[base + 8] & 65280) < 32768) {
                    if (this.groundMap[(this.entities[base + 8] >> 16) % this.groundMap.length] > 9) {
                        targetX = (this.baseScale / 2) - 36 << 8;
                    } else if (this.groundMap[(this.entities[base + 8] >> 16) % this.groundMap.length] < -9) {
                        targetX = -((this.baseScale / 2) - 36) << 8;
                    }
                } else if (this.groundMap[(this.entities[base + 8] + 65536 >> 16) % this.groundMap.length] > 9) {
                    targetX = (this.baseScale / 2) - 36 << 8;
                } else if (this.groundMap[(this.entities[base + 8] + 65536 >> 16) % this.groundMap.length] < -9) {
                    targetX = -((this.baseScale / 2) - 36) << 8;
                }
                if (this.entities[base + 6] != 0) {
                    // The target is spread over the ticks left before the next 32768 boundary. For
                    // example, 16384 units remaining at speed 2048 gives 8 ticks, so 1/8 of the
                    // gap is added each tick. A speed of 0 is guarded against.
                    int ticksLeft = (32768 - (this.entities[base + 8] & 32767)) / this.entities[base + 6];
                    if (ticksLeft != 0) {
                        this.entities[base + 4] += (targetX - this.entities[base + 1]) / ticksLeft;
                    }
                }
                // The lateral push has already been applied, so targetX is reset to stop the
                // steering below from adding to it.
                targetX = this.entities[base + 1];
            }
            // Steers toward targetX within ±(baseScale/2 − 24). If the target equals the current
            // x, it steers inward only when past the left limit.
            if (targetX >= this.entities[base + 1] && this.entities[base + 1] >> 8 <= (this.baseScale / 2) - 24) {
                if (targetX > this.entities[base + 1] || this.entities[base + 1] >> 8 < (-(this.baseScale / 2)) + 24) {
                    this.entities[base + 4] += this.headerValues[this.entities[base + 0] << 1];
                }
            } else {
                this.entities[base + 4] -= this.headerValues[this.entities[base + 0] << 1];
            }
            // steerMode is always 0 here, so the speed table always applies.
            if ((steerMode == 0 || (steerMode == 1 && this.entities[base + 6] < 1024)) && this.entities[base + 6] >= 0 && (this.entities[base + 6] >> 6) < this.accelTables[this.entities[base + 0]].length) {
                this.entities[base + 6] += this.accelTables[this.entities[base + 0]][this.entities[base + 6] >> 6];
            }
            // When word 17 is −1, a held item is used on about 7/8 of the ticks, since |nextInt| >
            // 2^28.
            if (this.entities[base + 17] == -1 && Math.abs(this.aiRandom.nextInt()) > 268435456 && (this.entities[base + 9] & 128) != 0 && (this.bonusTimer == 0 || (this.entities[base + 9] & 2048) != 0)) {
                this.entities[base + 9] |= 256;
            }
        }
        // Bits 8192 and 16384 freeze all motion.
        if ((this.entities[base + 9] & 24576) != 0) {
            this.entities[base + 5] = 0;
            this.entities[base + 4] = 0;
            this.entities[base + 6] = 0;
        }
        // Uses an item only when bit 256 is set and neither 8192 nor 16384 is. The request and
        // held bits are cleared first, so the item fires exactly once.
        if ((this.entities[base + 9] & 24832) == 256) {
            this.entities[base + 9] &= ~384;
            if (this.entities[base + 16] >> 8 == 0) {
                this.entities[base + 9] |= 512;
                this.entities[base + 11] = 48;
            } else if (this.entities[base + 16] >> 8 == 2) {
                for (int k = 0; k < 4; k++) {
                    // Item 2 takes bit 2048 away from the first four entities and gives it only to
                    // this one, so there is a single holder for the 72 ticks of bonusTimer.
                    this.entities[k * 19 + 9] &= ~2048;
                }
                this.entities[base + 9] |= 2048;
                this.bonusTimer = 72;
                if (index != this.playerIndex && this.finished == 0) {
                    playMidi((byte) 2, 1, stageTimes[this.difficulty], 1);
                }
            } else if (this.entities[base + 16] >> 8 == 3) {
                this.entities[base + 9] |= 4096;
                this.entities[base + 12] = 96;
                if (index == this.playerIndex && this.finished == 0) {
                    playMidi((byte) 2, 1, stageTimes[this.difficulty], 1);
                }
            } else if (this.entities[base + 16] >> 8 == 1 || this.entities[base + 16] >> 8 == 4) {
                // look for a free record among slots 4..11
                int slot = 4;
                // Slots 0 to 3 are racers. A projectile takes the first free slot from 4 to 11,
                // marked by word 3 equal to Integer.MIN_VALUE; if there is none, the item is used
                // up and nothing spawns.
                while (slot < 12 && this.entities[slot * 19 + 3] != Integer.MIN_VALUE) {
                    slot++;
                }
                if (slot < 12) {
                    this.entities[slot * 19 + 1] = this.entities[base + 1];
                    this.entities[slot * 19 + 16] = 0;
                    this.entities[slot * 19 + 15] = 0;
                    this.entities[slot * 19 + 14] = 0;
                    this.entities[slot * 19 + 13] = 0;
                    this.entities[slot * 19 + 12] = 0;
                    this.entities[slot * 19 + 11] = 0;
                    this.entities[slot * 19 + 10] = 0;
                    this.entities[slot * 19 + 9] = 0;
                    this.entities[slot * 19 + 6] = 0;
                    this.entities[slot * 19 + 5] = 0;
                    this.entities[slot * 19 + 4] = 0;
                    this.entities[slot * 19 + 2] = 0;
                    int offset;
                    if (this.entities[base + 16] >> 8 == 4) {
                        this.entities[slot * 19 + 0] = 134;
                        this.entities[slot * 19 + 10] = 360;
                        offset = -3072;
                    } else {
                        this.entities[slot * 19 + 0] = 142;
                        this.entities[slot * 19 + 10] = 72;
                        this.entities[slot * 19 + 2] = 256;
                        this.entities[slot * 19 + 6] = 3584;
                        offset = 3072;
                    }
                    // Item 4 drops kind 134 3072 behind, and item 1 fires kind 142 3072 ahead. A
                    // negative result wraps by one track length, where the track length is
                    // groundMap.length << 16.
                    int spawnPos = offset + this.entities[base + 3];
                    if (spawnPos < 0) {
                        spawnPos += this.groundMap.length << 16;
                    }
                    this.entities[slot * 19 + 8] = spawnPos;
                    this.entities[slot * 19 + 3] = (spawnPos + (this.groundMap.length << 16)) % (this.groundMap.length << 16);
                }
            }
        }
        // Clears the per-tick bits 1, 2, 16 and 1024, and bit 256, before they are set again
        // below.
        this.entities[base + 9] &= ~1043;
        if ((this.entities[base + 9] & 4096) != 0) {
            this.entities[base + 12]--;
            if (this.entities[base + 12] < 0) {
                this.entities[base + 12] = 0;
                this.entities[base + 9] &= ~4096;
            }
        }
        if ((this.entities[base + 9] & 16384) != 0) {
            this.entities[base + 10] = this.entities[base + 10] - 1;
            if (this.entities[base + 10] < 0) {
                this.entities[base + 10] = 0;
                this.entities[base + 9] = this.entities[base + 9] & ~16384;
            }
        }
        // Bit 4 means crashed. With bit 8 (knocked up) it recovers after 3 or more ticks on the
        // ground; otherwise it respawns centred after 7 ticks with 12 ticks of bit 16384.
        if ((this.entities[base + 9] & 4) != 0) {
            this.entities[base + 6] = 0;
            this.entities[base + 4] = 0;
            this.entities[base + 9] = this.entities[base + 9] & ~4624;
            if ((this.entities[base + 9] & 8) != 0) {
                if (this.entities[base + 10] > 2 && this.entities[base + 2] == 0) {
                    this.entities[base + 9] = this.entities[base + 9] & ~12;
                    this.entities[base + 9] = this.entities[base + 9] | 16384;
                    this.entities[base + 10] = 12;
                }
            } else if (this.entities[base + 10] > 6) {
                this.entities[base + 1] = 0;
                this.entities[base + 9] = this.entities[base + 9] & ~4;
                this.entities[base + 9] = this.entities[base + 9] | 16384;
                this.entities[base + 10] = 12;
            }
            this.entities[base + 10] = this.entities[base + 10] + 1;
        } else {
            // tileFlags bits 5 to 7 equal to 1 mark the left edge as a drop-off, and bits 0 to 2
            // equal to 1 mark the right edge. Going past baseScale*128 + 3072 there causes a
            // crash.
            byte tile = this.tileFlags[(this.entities[base + 3] >> 16) % this.groundMap.length];
            if (this.entities[base + 1] < (-(this.baseScale << 7)) - 3072 && (tile & 224) == 32) {
                this.entities[base + 10] = 0;
                this.entities[base + 6] = 0;
                this.entities[base + 4] = 0;
                this.entities[base + 9] = this.entities[base + 9] | 4;
                if (index == this.playerIndex && this.finished == 0) {
                    playMidi((byte) 2, 1, stageTimes[this.difficulty], 1);
                }
            } else if (this.entities[base + 1] > (this.baseScale << 7) + 3072 && (tile & 7) == 1) {
                this.entities[base + 10] = 0;
                this.entities[base + 6] = 0;
                this.entities[base + 4] = 0;
                this.entities[base + 9] = this.entities[base + 9] | 4;
                if (index == this.playerIndex && this.finished == 0) {
                    playMidi((byte) 2, 1, stageTimes[this.difficulty], 1);
                }
            }
        }
        // Entities other than entity 0 adjust their speed toward entity 0's distance within ±24576
        // units; this works as rubber banding.
        if (index != 0) {
            if (this.entities[base + 2] <= 0) {
                if (this.entities[base + 8] - 24576 > this.entities[8]) {
                    if (this.entities[base + 6] > 1920) {
                        this.entities[base + 6] -= 64;
                    }
                } else if (this.entities[base + 8] < this.entities[8] - 24576) {
                    if (this.entities[base + 6] < 2560) {
                        this.entities[base + 6] += 32;
                    }
                } else if (this.entities[base + 6] > 2048) {
                    this.entities[base + 6] -= 64;
                }
            }
            // Boost (bit 512) holds the speed at a fixed value while word 11 counts down, by 2 per
            // tick here and by 1 per tick for entity 0.
            if ((this.entities[base + 9] & 516) == 512) {
                this.entities[base + 6] = 3072;
                this.entities[base + 11] = this.entities[base + 11] - 2;
                if (this.entities[base + 11] < 0) {
                    this.entities[base + 11] = 0;
                    this.entities[base + 9] = this.entities[base + 9] & ~512;
                } else {
                    this.entities[base + 9] = this.entities[base + 9] | 1024;
                }
            }
        } else {
            if (this.entities[base + 6] > this.lapLengths[this.entities[base + 0]]) {
                this.entities[base + 6] -= 32;
            }
            if ((this.entities[base + 9] & 516) == 512) {
                this.entities[base + 6] = 3584;
                this.entities[base + 11] = this.entities[base + 11] - 1;
                if (this.entities[base + 11] < 0) {
                    this.entities[base + 11] = 0;
                    this.entities[base + 9] = this.entities[base + 9] & ~512;
                } else {
                    this.entities[base + 9] = this.entities[base + 9] | 1024;
                }
            }
        }
        if (this.entities[base + 6] < 0) {
            this.entities[base + 6] = 0;
        }
        // Lateral speed is capped at 4 × forward speed, then damped by a quarter, then capped by
        // the kind's limit.
        if (Math.abs(this.entities[base + 4]) > this.entities[base + 6] * 4) {
            if (this.entities[base + 4] < 0) {
                this.entities[base + 4] = -this.entities[base + 6] * 4;
            } else {
                this.entities[base + 4] = this.entities[base + 6] * 4;
            }
        }
        this.entities[base + 4] -= this.entities[base + 4] >> 2;
        if (Math.abs(this.entities[base + 4]) > this.headerValues[(this.entities[base + 0] << 1) + 1]) {
            if (this.entities[base + 4] < 0) {
                this.entities[base + 4] = -this.headerValues[(this.entities[base + 0] << 1) + 1];
            } else {
                this.entities[base + 4] = this.headerValues[(this.entities[base + 0] << 1) + 1];
            }
        }
        // Curvature from groundMap pushes the entity outward in proportion to speed. For example,
        // a curve of 10 at speed 2048 gives a drift of 1280.
        int drift = (this.groundMap[(this.entities[base + 3] >> 16) % this.groundMap.length] * this.entities[base + 6]) / 16;
        if ((this.entities[base + 9] & 2048) == 0 && this.bonusTimer != 0) {
            this.entities[base + 1] += this.entities[base + 4] >> 1;
            drift >>= 1;
        } else {
            this.entities[base + 1] = this.entities[base + 1] + this.entities[base + 4];
        }
        this.entities[base + 7] = this.entities[base + 4];
        // When bit 131072 is set, an AI entity ignores drift, and word 7 records the drift
        // instead, but only when lateral speed is 0.
        if (aiControlled == 0 || (this.entities[base + 9] & 131072) == 0) {
            this.entities[base + 1] = this.entities[base + 1] - drift;
        } else if (this.entities[base + 4] == 0) {
            this.entities[base + 7] = drift;
        }
        if (Math.abs(this.entities[base + 1]) > (this.baseScale / 2) + 36 << 8) {
            if (this.entities[base + 1] > 0) {
                this.entities[base + 1] = (this.baseScale / 2) + 36 << 8;
                if (this.entities[base + 4] > 0) {
                    this.entities[base + 4] = 0;
                }
            } else {
                this.entities[base + 1] = -((this.baseScale / 2) + 36 << 8);
                if (this.entities[base + 4] < 0) {
                    this.entities[base + 4] = 0;
                }
            }
        }
        // Sets the skid bit when drift is large against a strong steer while on the ground;
        // skidding costs 64 speed.
        if (this.entities[base + 2] == 0 && ((drift > 0 && this.entities[base + 4] > (this.headerValues[this.entities[base + 0] << 1] << 1) && drift > (this.entities[base + 4] >> 1)) || (drift < 0 && this.entities[base + 4] < (-(this.headerValues[this.entities[base + 0] << 1] << 1)) && drift < (this.entities[base + 4] >> 1)))) {
            this.entities[base + 9] = this.entities[base + 9] | 1;
            this.entities[base + 6] -= 64;
        }
        // Past baseScale × 128 off centre the entity is off the road: it slows down, and the
        // player's device may vibrate on about half of these ticks.
        if (Math.abs(this.entities[base + 1] >> 7) > this.baseScale) {
            this.entities[base + 9] = this.entities[base + 9] | 2;
            if (this.entities[base + 6] > 768) {
                this.entities[base + 6] -= 128;
            }
            if (index == this.playerIndex && this.finished == 0 && (this.entities[base + 9] & 4) == 0 && this.entities[base + 6] > 0 && (this.aiRandom.nextInt() & 1) != 0) {
                vibrate(100, 166L);
            }
        }
        if (this.entities[base + 6] < 0) {
            this.entities[base + 6] = 0;
        }
        // Word 2 is height and word 5 is vertical velocity, with gravity at 768 per tick. On
        // landing the entity bounces at half speed, reversed.
        this.entities[base + 5] -= 768;
        this.entities[base + 2] += this.entities[base + 5];
        if (this.entities[base + 2] < 0) {
            this.entities[base + 2] = 0;
            this.entities[base + 5] = (-this.entities[base + 5]) / 2;
        }
        // While bonusTimer runs, entities without 2048 that are on the ground move at half speed.
        if (this.entities[base + 2] > 0 || (this.entities[base + 9] & 2048) != 0 || this.bonusTimer == 0) {
            this.entities[base + 8] = this.entities[base + 8] + this.entities[base + 6];
        } else {
            this.entities[base + 8] = this.entities[base + 8] + (this.entities[base + 6] >> 1);
        }
        // Word 8 is the unwrapped distance and word 3 is the position wrapped into one lap.
        this.entities[base + 3] = (this.entities[base + 8] + (this.groundMap.length << 16)) % (this.groundMap.length << 16);
        int lane = this.lanes.length - 2;
        // Finds the objects whose span overlaps ±2560 of the position, working backwards from the
        // last one that starts in range.
        while (lane >= 0 && this.lanes[lane] > (this.entities[base + 3] + 2560) >> 8) {
            lane -= 2;
        }
        for (; lane >= 0 && this.lanes[lane] + (this.lanes[lane + 1] & 255) > (this.entities[base + 3] - 2560) >> 8; lane -= 2) {
            if (this.cooldowns[lane >> 1] - this.animFrame2 <= 0) {
                int objX = (this.lanes[lane + 1] >> 24) << 8;
                int kind = (this.lanes[lane + 1] >> 16) & 255;
                int objWidth;
                if (kind == 5) {
                    objX = -this.baseScale / 2 << 8;
                    objWidth = this.baseScale;
                } else if (kind == 6) {
                    objWidth = (this.lanes[lane + 1] >> 8) & 255;
                } else {
                    objWidth = this.spriteParam[kind];
                }
                int objSpan = objWidth << 8;
                if (kind == 5) {
                    // Kind 5 spans the whole width. Hitting its first quarter on the ground
                    // launches the entity. Otherwise, while it is short of that quarter, the
                    // entity is pushed back and crashes, and it respawns past the object after 7
                    // ticks.
                    if (this.entities[base + 1] - 3328 < objX + objSpan && (this.entities[base + 1] - 3328) + 6912 > objX && this.entities[base + 2] == 0 && (this.entities[base + 3] >> 8) < this.lanes[lane] + ((this.lanes[lane + 1] & 255) / 4)) {
                        if (this.entities[base + 6] < 2560) {
                            this.entities[base + 6] = 2560;
                        }
                        this.entities[base + 5] = 3328;
                    } else if (this.entities[base + 2] == 0) {
                        if ((this.entities[base + 9] & 4) == 0) {
                            if ((this.entities[base + 3] >> 8) < this.lanes[lane] + ((this.lanes[lane + 1] & 255) / 4)) {
                                this.entities[base + 3] = (this.lanes[lane] + ((this.lanes[lane + 1] & 255) / 4)) << 8;
                                // Keeps the completed laps in word 8 while replacing the position
                                // within the lap.
                                this.entities[base + 8] = (this.entities[base + 8] / (this.groundMap.length << 16)) * (this.groundMap.length << 16)
                                        + this.entities[base + 3];
                            }
                            this.entities[base + 10] = 0;
                            this.entities[base + 6] = 0;
                            this.entities[base + 4] = 0;
                            this.entities[base + 9] = this.entities[base + 9] & ~4632;
                            this.entities[base + 9] = this.entities[base + 9] | 4;
                            if (index == this.playerIndex && this.finished == 0) {
                                playMidi((byte) 2, 1, stageTimes[this.difficulty], 1);
                            }
                        } else {
                            this.entities[base + 6] = 0;
                            this.entities[base + 4] = 0;
                            if (this.entities[base + 10] > 6) {
                                this.entities[base + 3] = ((this.lanes[lane] + (this.lanes[lane + 1] & 255)) << 8) + 2560 + 2560;
                                this.entities[base + 8] = (this.entities[base + 8] / (this.groundMap.length << 16)) * (this.groundMap.length << 16)
                                        + this.entities[base + 3];
                                this.entities[base + 1] = 0;
                                this.entities[base + 9] = this.entities[base + 9] & ~4;
                                this.entities[base + 9] = this.entities[base + 9] | 16384;
                                this.entities[base + 10] = 12;
                            }
                            this.entities[base + 10] = this.entities[base + 10] + 1;
                        }
                    }
                } else if (this.entities[base + 1] - 3328 < objX + objSpan && (this.entities[base + 1] - 3328) + 6912 > objX) {
                    if (kind == 6) {
                        if (this.entities[base + 2] == 0) {
                            this.entities[base + 6] = 4096;
                            this.entities[base + 9] = this.entities[base + 9] | 1024;
                        }
                        // Only the first overlapping object in the scan is handled.
                        break;
                    }
                    if (kind == 127 && (this.entities[base + 9] & 192) == 0) {
                        // An item box (kind 127) starts a 12-tick roll and is then unavailable for
                        // 48 frames.
                        this.cooldowns[lane >> 1] = this.animFrame2 + 48;
                        this.entities[base + 9] = this.entities[base + 9] | 64;
                        this.entities[base + 16] = 12;
                        if (index == this.playerIndex && this.finished == 0) {
                            playMidi((byte) 1, 1, stageTimes[this.difficulty], 1);
                        }
                    }
                    break;
                }
            }
        }
        // Tests overlap only against lower indices, so each pair is handled once per tick, when
        // the higher index is stepped.
        for (int j = 0; j < index; j++) {
            if ((this.entities[base + 9] & 16388) == 0 && (this.entities[(j * 19) + 9] & 16388) == 0 && this.entities[base + 3] + 2560 > this.entities[(j * 19) + 3] - 2560 && this.entities[base + 3] - 2560 < this.entities[(j * 19) + 3] + 2560 && this.entities[base + 1] - 3328 < ((this.entities[(j * 19) + 1] - 3328) + 6912) && (this.entities[base + 1] - 3328) + 6912 > this.entities[(j * 19) + 1] - 3328) {
                // While bonusTimer runs and exactly one of the two holds 2048, a contact knocks
                // one of them up. The shield bit 4096 reverses who is hit and is consumed in doing
                // so.
                if (this.bonusTimer != 0 && (this.entities[base + 9] & 2048) != (this.entities[(j * 19) + 9] & 2048)) {
                    if ((this.entities[base + 9] & 2048) != 0) {
                        if ((this.entities[(j * 19) + 9] & 4096) != 0 && ((this.entities[(j * 19) + 9] & 4096) == 0 || (this.entities[base + 9] & 4096) == 0)) {
                            this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] & ~4096;
                            this.entities[base + 6] = 0;
                            this.entities[base + 4] = 0;
                            this.entities[base + 9] = this.entities[base + 9] | 12;
                            this.entities[base + 10] = 0;
                            this.entities[base + 5] = 3328;
                        } else {
                            if ((this.entities[(j * 19) + 9] & 4096) != 0) {
                                this.entities[base + 9] = this.entities[base + 9] & ~4096;
                                this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] & ~4096;
                            }
                            this.entities[(j * 19) + 6] = 0;
                            this.entities[(j * 19) + 4] = 0;
                            this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] | 12;
                            this.entities[(j * 19) + 10] = 0;
                            this.entities[(j * 19) + 5] = 3328;
                        }
                    } else if ((this.entities[base + 9] & 4096) != 0 && ((this.entities[base + 9] & 4096) == 0 || (this.entities[(j * 19) + 9] & 4096) == 0)) {
                        this.entities[base + 9] = this.entities[base + 9] & ~4096;
                        this.entities[(j * 19) + 6] = 0;
                        this.entities[(j * 19) + 4] = 0;
                        this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] | 12;
                        this.entities[(j * 19) + 10] = 0;
                        this.entities[(j * 19) + 5] = 3328;
                    } else {
                        if ((this.entities[base + 9] & 4096) != 0) {
                            this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] & ~4096;
                            this.entities[base + 9] = this.entities[base + 9] & ~4096;
                        }
                        this.entities[base + 6] = 0;
                        this.entities[base + 4] = 0;
                        this.entities[base + 9] = this.entities[base + 9] | 12;
                        this.entities[base + 10] = 0;
                        this.entities[base + 5] = 3328;
                    }
                } else {
                    int contact;
                    this.entities[base + 9] = this.entities[base + 9] | 16;
                    this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] | 16;
                    // contact: 1 means they already overlapped sideways before, so the hit is
                    // along the track; 2 means a side hit; 3 means both.
                    if (this.entities[base + 13] - 3328 < this.entities[(j * 19) + 13] - 3328 + 6912 && (this.entities[base + 13] - 3328) + 6912 > this.entities[(j * 19) + 13] - 3328) {
                        if (this.entities[base + 14] + 2560 > this.entities[(j * 19) + 14] - 2560 && this.entities[base + 14] - 2560 < this.entities[(j * 19) + 14] + 2560) {
                            contact = 3;
                        } else {
                            contact = 1;
                        }
                    } else {
                        contact = 2;
                    }
                    // A shield on only one side knocks the other entity up and cancels the push;
                    // shields on both sides cancel each other.
                    if ((this.entities[base + 9] & 4096) != 0 && (this.entities[(j * 19) + 9] & 4096) == 0) {
                        this.entities[base + 9] = this.entities[base + 9] & ~4112;
                        this.entities[(j * 19) + 6] = 0;
                        this.entities[(j * 19) + 4] = 0;
                        this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] | 12;
                        this.entities[(j * 19) + 10] = 0;
                        this.entities[(j * 19) + 5] = 3328;
                        contact = 0;
                    } else if ((this.entities[base + 9] & 4096) == 0 && (this.entities[(j * 19) + 9] & 4096) != 0) {
                        this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] & ~4112;
                        this.entities[base + 6] = 0;
                        this.entities[base + 4] = 0;
                        this.entities[base + 9] = this.entities[base + 9] | 12;
                        this.entities[base + 10] = 0;
                        this.entities[base + 5] = 3328;
                        contact = 0;
                    } else {
                        this.entities[base + 9] = this.entities[base + 9] & ~4096;
                        this.entities[(j * 19) + 9] = this.entities[(j * 19) + 9] & ~4096;
                    }
                    if ((contact & 3) != 0 && index == this.playerIndex && this.finished == 0) {
                        vibrate(100, 166L);
                    }
                    if ((contact & 1) != 0) {
                        if (this.entities[base + 3] > this.entities[(j * 19) + 3]) {
                            this.entities[(j * 19) + 6] = this.entities[base + 6] - 128;
                            // The entity behind takes the speed of the one in front minus 128, and
                            // is placed a gap of 5122 ahead or behind so they no longer overlap.
                            this.entities[base + 3] = this.entities[(j * 19) + 3] + 2560 + 2560 + 2;
                        } else {
                            this.entities[base + 6] = this.entities[(j * 19) + 6] - 128;
                            this.entities[(j * 19) + 3] = this.entities[base + 3] + 2560 + 2560 + 2;
                        }
                        if (this.entities[(j * 19) + 6] < 0) {
                            this.entities[(j * 19) + 6] = 0;
                        }
                        if (this.entities[base + 3] < 0) {
                            this.entities[base + 3] = 0;
                        }
                    }
                    if ((contact & 2) != 0) {
                        if (Math.abs(this.entities[base + 4]) < Math.abs(this.entities[(j * 19) + 4])) {
                            // Entity 0 receives the other's lateral speed unchanged; any other
                            // entity receives it ×4. The faster one bounces back at half speed.
                            if (base == 0) {
                                this.entities[base + 4] = this.entities[(j * 19) + 4];
                            } else {
                                this.entities[base + 4] = this.entities[(j * 19) + 4] << 2;
                            }
                            this.entities[(j * 19) + 4] = -(this.entities[(j * 19) + 4] >> 1);
                            if (this.entities[base + 1] < this.entities[(j * 19) + 1]) {
                                this.entities[base + 1] = (this.entities[(j * 19) + 1] - 6912) - 2;
                            } else {
                                this.entities[base + 1] = (this.entities[(j * 19) + 1] + 6912) + 2;
                            }
                        } else {
                            if (j == 0) {
                                this.entities[(j * 19) + 4] = this.entities[base + 4];
                            } else {
                                this.entities[(j * 19) + 4] = this.entities[base + 4] << 2;
                            }
                            this.entities[base + 4] = -(this.entities[base + 4] >> 1);
                            if (this.entities[(j * 19) + 1] < this.entities[base + 1]) {
                                this.entities[(j * 19) + 1] = (this.entities[base + 1] - 6912) - 2;
                            } else {
                                this.entities[(j * 19) + 1] = (this.entities[base + 1] + 6912) + 2;
                            }
                        }
                    }
                }
            }
        }
    }
}
