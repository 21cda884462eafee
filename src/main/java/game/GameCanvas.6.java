package game;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends Canvas {
    public int pauseSelection = 0;
    public int screenFrame = 0;
    public Graphics screenGraphics;
    public Graphics targetGraphics;
    public byte mode;
    public int counter = 0;
    public static final int[] VOLUME_LEVELS = {0, 50, 70, 99};
    public int vibration = 0;
    public long startTime;
    public int frameCount = 0;
    public static Font font;
    public static StringBuffer[] menuItems;
    public int lastKey;
    public int heldKeys;
    public int pressedKeys;
    public int keyRepeat;
    public int keyDelay;
    public int index = 0;
    public StringBuffer[] languageNames;
    public StringBuffer[] texts;
    public StringBuffer[] pauseTexts;
    public int[] spriteWidths;
    public int[] spriteHeights;
    public int roadWidth;
    public int horizonY;
    public int horizonDepth;
    public byte[] trackCurves;
    public byte[] trackStyles;
    public int[] lineX;
    public int[] lineWidth;
    public int[] lineDepth;
    public int curveRemainder;
    public int curveOffset;
    public int curveBase;
    public Image[] sideImages;
    public int[] values;
    public int track = 1;
    public int selectedDriver = 0;
    public int cup = 0;
    /**
     * Cars are stored 19 ints per car in one flat array, so field k of car n is cars[n * 19 + k];
     * the screen is a fixed 176 by 176 pixels throughout.
     */
    public int raceTicks;
    public int playerFinished;
    public int finishedCount;
    public int[] finishOrder;
    public int cameraY;
    public int cameraZ;
    public int cameraSteer;
    public int viewedCar;
    public int backgroundY;
    public int backgroundScroll = 0;
    public int jitterSeed = 0;
    public int layer1Scroll = 0;
    public int layer2Scroll = 0;
    public int layer3Scroll = 0;
    public Random random;
    public Random jitterRandom;
    public int hudTop;
    public int flagTimer;
    public int backgroundSprite;
    public int skyColor;
    public int[] cars;
    public int[] ranking;
    public int[] topSpeeds;
    public int soundLevel = 2;
    public byte screenReady = 0;
    public byte language = 0;
    public byte screen = 1;
    public byte paintedScreen = 0;
    public byte nextScreen = 1;
    public byte previousScreen;
    public byte transition = 0;
    public int transitionStep = 0;
    public byte vibrationPulse;
    public byte autoPilot = 0;
    public Image tileImage;
    public int titleOffset = 0;
    public int titleInSpeed;
    public int titleOutSpeed;
    public int animFrame = 0;
    public int drawTitle;
    public int cursor = 1;
    public int previousCursor = 1;
    public int shownTrack = 1;
    public int contentTop = 0;
    public int lineCount = 0;
    public int[] textTargets;
    public int[] textPositions;
    public int[] textSizes;
    public int[] screenValues;
    public int textEffect = 2;
    public int scrollY;
    public int targetScrollY;
    public int[] statBars;
    public int[] barColors = {-65536, -16711936, -16776961};
    public int[] driverStats = {80, 200, 255, 242, 128, 96, 200, 200, 100, 50, 150, 230};
    public int shakeTimer = 0;
    public byte[] recordDrivers;
    public int[] standings;
    public int nameCursor;
    public StringBuffer nameBuffer;
    public int unlockedCups = 1;
    public int cupRace = 0;
    public int[] cupPoints;
    public int raceFinished = 0;
    public int unlockedTracks;
    public int recordRank;
    public char[] playerName;
    public byte[][] recordDriverTable;
    public char[][][] recordNames;
    public int[][] recordTimes;
    private GameMidlet midlet;
    public boolean needsRepaint = false;

    /**
     * Runs one frame of the whole game per call: screen 0 is the race (or its pause menu when
     * pauseSelection is non-zero) and every other screen value is a menu or info page driven by
     * the transition state machine.
     */
    public void paint(Graphics g) {
        screenFrame++;
        // A pending repaint request drops the race into its pause menu with input cleared, so a
        // key held before the interruption is not acted on.
        if (needsRepaint) {
            resetInput();
            pauseSelection = 1;
            screenFrame = 0;
        }
        needsRepaint = false;
        screenGraphics = g;
        this.targetGraphics = g;
        // Entering a new screen clears input and restarts screenFrame at 0, which many screens use
        // as their one-time setup frame.
        if (paintedScreen != screen) {
            resetInput();
            previousScreen = paintedScreen;
            paintedScreen = screen;
            screenFrame = 0;
        }
        if (screen == 0) {
            updateInput();
        } else {
            advanceInput();
        }
        if (screen == 0) {
            if (pauseSelection == 0) {
                if ((pressedKeys & 0x80) != 0) {
                    pauseSelection = 1;
                    resetInput();
                }
                midlet.frameDelay = 83L;
                updateCar(0, playerFinished | autoPilot);
                updateCar(1, 1);
                updateCar(2, 1);
                updateCar(3, 1);
                resolveCollisions();
                if (flagTimer != 0) {
                    flagTimer--;
                    if (flagTimer == 0) {
                        for (int i = 0; i < 4; i++) {
                            // When the flag timer runs out, bit 0x800 is cleared on all four cars
                            // in the same frame.
                            cars[i * 19 + 9] &= ~0x800;
                        }
                    }
                }
                // camera follows the viewed car, lagging behind when it pulls away
                int targetZ = cars[viewedCar * 19 + 3] - 5120;
                // Positions wrap at trackCurves.length << 16, one 65536-unit span per curve entry;
                // adding one lap length keeps the target non-negative.
                if (targetZ < 0) {
                    targetZ += trackCurves.length << 16;
                }
                int distance = targetZ - cameraZ;
                if (distance < 0) {
                    distance += trackCurves.length << 16;
                }
                // If the car pulls ahead by more than its top speed but less than 24576, the
                // camera closes only a quarter of the excess each frame, so it lags behind briefly
                // instead of snapping.
                if (distance > topSpeeds[cars[viewedCar * 19 + 0]] && distance < 24576) {
                    targetZ = cameraZ + topSpeeds[cars[viewedCar * 19 + 0]] + (distance - topSpeeds[cars[viewedCar * 19 + 0]]) / 4;
                }
                int heightDiff = cars[viewedCar * 19 + 1] - cameraY;
                // Height eases a quarter of the remaining gap per frame; for example a gap of 400
                // moves the camera by 100.
                cameraY += heightDiff / 4;
                cameraZ = (targetZ + (trackCurves.length << 16)) % (trackCurves.length << 16);
                cameraSteer = cars[viewedCar * 19 + 6];
                int step1 = 1;
                int step2 = 2;
                int step3 = 3;
                int step4 = 4;
                int y = 0;
                // Clearing every row's width marks it as not yet projected; the gap filler below
                // relies on zero meaning unset.
                while (y < 176) {
                    lineWidth[y++] = 0;
                }
                horizonY = 177;
                horizonDepth = 106;
                // cameraSegment counts 256ths of a curve entry, so its low byte is the position
                // inside the current entry and the bits above it index trackCurves.
                int cameraSegment = cameraZ >> 8;
                curveRemainder = 256 - (cameraSegment & 0xff);
                curveOffset = curveRemainder * trackCurves[(cameraSegment >> 8) % trackCurves.length];
                // Curvature adds up quadratically: the arithmetic sum (r + 1) * r * c / 2 is the
                // lateral offset built up over the rest of the current entry, and it is the base
                // for farther depths.
                curveBase = (curveRemainder + 1) * (curveRemainder * trackCurves[(cameraSegment >> 8) % trackCurves.length]) / 2;
                int depth = 0;
                int spareDepth = 0;
                // project the road, sampling depth more coarsely the farther it gets
                for (; depth < 24; depth += step1) {
                    int segment = (depth + cameraSegment >> 8) % trackCurves.length;
                    // Perspective row: depth 0 gives row 176 and the row climbs toward 176 - 380
                    // as depth grows, for example depth 24 gives 176 - 9120 / 536 = 159.
                    int screenY = 176 - depth * 380 / (depth + 512);
                    // Only a row above the last one drawn is kept, so each screen row receives the
                    // nearest depth that reaches it and horizonY ends at the highest row drawn.
                    if (screenY >= 0 && horizonY > screenY) {
                        int curve;
                        // Depths still inside the camera's entry use only the local curve; past it
                        // the bend continues from curveBase plus the slope curveOffset carried
                        // over from that entry.
                        if (depth < curveRemainder) {
                            curve = (depth + 1) * (depth * trackCurves[segment]) / 2;
                        } else {
                            curve = (depth + 1 - curveRemainder) * ((depth - curveRemainder) * trackCurves[segment]) / 2 + curveBase + curveOffset * (depth - curveRemainder);
                        }
                        horizonY = screenY;
                        horizonDepth = depth;
                        // Width shrinks linearly and would reach zero at depth 112; depths stop
                        // below 96, so rows always keep some width.
                        lineWidth[screenY] = roadWidth - roadWidth * depth / 112;
                        // The road is centered on x 88, shifted by camera height and by the
                        // accumulated bend scaled down by 1024.
                        lineX[screenY] = 88 - (cameraY >> 8) + (curve >> 10) - lineWidth[screenY] / 2;
                        lineDepth[screenY] = depth + cameraSegment;
                    }
                }
                for (; depth < 36; depth += step2) {
                    int segment = (depth + cameraSegment >> 8) % trackCurves.length;
                    int screenY = 176 - depth * 380 / (depth + 512);
                    if (screenY >= 0 && horizonY > screenY) {
                        int curve;
                        if (depth < curveRemainder) {
                            curve = (depth + 1) * (depth * trackCurves[segment]) / 2;
                        } else {
                            curve = (depth + 1 - curveRemainder) * ((depth - curveRemainder) * trackCurves[segment]) / 2 + curveBase + curveOffset * (depth - curveRemainder);
                        }
                        horizonY = screenY;
                        horizonDepth = depth;
                        lineWidth[screenY] = roadWidth - roadWidth * depth / 112;
                        lineX[screenY] = 88 - (cameraY >> 8) + (curve >> 10) - lineWidth[screenY] / 2;
                        lineDepth[screenY] = depth + cameraSegment;
                    }
                }
                for (; depth < 48; depth += step3) {
                    int segment = (depth + cameraSegment >> 8) % trackCurves.length;
                    int screenY = 176 - depth * 380 / (depth + 512);
                    if (screenY >= 0 && horizonY > screenY) {
                        int curve;
                        if (depth < curveRemainder) {
                            curve = (depth + 1) * (depth * trackCurves[segment]) / 2;
                        } else {
                            curve = (depth + 1 - curveRemainder) * ((depth - curveRemainder) * trackCurves[segment]) / 2 + curveBase + curveOffset * (depth - curveRemainder);
                        }
                        horizonY = screenY;
                        horizonDepth = depth;
                        lineWidth[screenY] = roadWidth - roadWidth * depth / 112;
                        lineX[screenY] = 88 - (cameraY >> 8) + (curve >> 10) - lineWidth[screenY] / 2;
                        lineDepth[screenY] = depth + cameraSegment;
                    }
                }
                for (; depth < 96; depth += step4) {
                    int segment = (depth + cameraSegment >> 8) % trackCurves.length;
                    int screenY = 176 - depth * 380 / (depth + 512);
                    if (screenY >= 0 && horizonY > screenY) {
                        int curve;
                        if (depth < curveRemainder) {
                            curve = (depth + 1) * (depth * trackCurves[segment]) / 2;
                        } else {
                            curve = (depth + 1 - curveRemainder) * ((depth - curveRemainder) * trackCurves[segment]) / 2 + curveBase + curveOffset * (depth - curveRemainder);
                        }
                        horizonY = screenY;
                        horizonDepth = depth;
                        lineWidth[screenY] = roadWidth - roadWidth * depth / 112;
                        lineX[screenY] = 88 - (cameraY >> 8) + (curve >> 10) - lineWidth[screenY] / 2;
                        lineDepth[screenY] = depth + cameraSegment;
                    }
                }
                // Depth 95 is projected on its own, in case the step-4 loop stopped short of the
                // farthest depth.
                int lastDepth = 95;
                int lastSegment = (lastDepth + cameraSegment >> 8) % trackCurves.length;
                int lastY = 176 - lastDepth * 380 / (lastDepth + 512);
                if (lastY >= 0 && horizonY > lastY) {
                    int lastCurve;
                    if (lastDepth < curveRemainder) {
                        lastCurve = (lastDepth + 1) * (lastDepth * trackCurves[lastSegment]) / 2;
                    } else {
                        lastCurve = (lastDepth + 1 - curveRemainder) * ((lastDepth - curveRemainder) * trackCurves[lastSegment]) / 2 + curveBase + curveOffset * (lastDepth - curveRemainder);
                    }
                    horizonY = lastY;
                    horizonDepth = lastDepth;
                    lineWidth[lastY] = roadWidth - roadWidth * lastDepth / 112;
                    lineX[lastY] = 88 - (cameraY >> 8) + (lastCurve >> 10) - lineWidth[lastY] / 2;
                    lineDepth[lastY] = lastDepth + cameraSegment;
                }
                // The backdrop sits directly on the last projected row.
                backgroundY = lastY - spriteHeights[backgroundSprite];
                backgroundScroll -= cars[viewedCar * 19 + 4];
                // Background scroll wraps at 29184, which is 114 pixels in 8.8 fixed point; that
                // matches the 114-pixel spacing of the three copies drawn below.
                if (backgroundScroll < 0) {
                    backgroundScroll += 29184;
                } else if (backgroundScroll >= 29184) {
                    backgroundScroll -= 29184;
                }
                // Style value 24 in bits 0x18 of the first entry selects a layout where the
                // backdrop drops 10 pixels and black fills beneath it, and the side images are
                // skipped.
                if ((trackStyles[0] & 0x18) == 24) {
                    backgroundY += 10;
                    screenGraphics.setColor(0);
                    int groundTop = backgroundY + spriteHeights[backgroundSprite];
                    screenGraphics.fillRect(0, groundTop, 176, 176 - groundTop);
                }
                drawSprite(-114 + (backgroundScroll >> 8), backgroundY, backgroundSprite, 0, screenGraphics, this.targetGraphics, 176, 176);
                drawSprite(backgroundScroll >> 8, backgroundY, backgroundSprite, 0, screenGraphics, this.targetGraphics, 176, 176);
                drawSprite(114 + (backgroundScroll >> 8), backgroundY, backgroundSprite, 0, screenGraphics, this.targetGraphics, 176, 176);
                screenGraphics.setColor(skyColor);
                screenGraphics.fillRect(0, 0, 176, backgroundY);
                // The jitter seed changes only on even frames, and reseeding jitterRandom on every
                // frame repeats the same row shake for two frames in a row.
                if ((screenFrame & 1) == 0) {
                    jitterSeed = jitterRandom.nextInt();
                }
                jitterRandom.setSeed(jitterSeed);
                int stripe = lineDepth[horizonY] ^ 0x100;
                int style = 65280;
                int baseColor = 0;
                int rightImage = 0;
                int leftImage = 0;
                int widthJitter = 0;
                int xJitter = 0;
                int widthShake = 0;
                int xShake = 0;
                int firstLine = horizonY;
                int firstStripe = lineDepth[firstLine] & 0x10;
                int segmentStart = lineDepth[horizonY] & ~0xff;
                int bandTop = horizonY;
                int bandRight = 0;
                int done = 0;
                int line = horizonY;
                // Walks the rows from the horizon down to the bottom. Each time the curve entry
                // changes, the band gathered so far is painted with its style and the next band
                // starts.
                while (done == 0) {
                    if (line < 176) {
                        // A width of zero is a row that the coarse depth steps skipped; it is
                        // filled linearly between the last known row and the next known one.
                        if (lineWidth[line] == 0) {
                            // fill rows skipped by the depth steps by interpolating between known rows
                            int gapEnd;
                            for (gapEnd = line + 1; gapEnd < 176 && lineWidth[gapEnd] == 0; gapEnd++) {}
                            int gapLength = gapEnd - line + 1;
                            int gapStep = 1;
                            int fillLine = line;
                            while (fillLine < gapEnd) {
                                // Division by gapLength, one more than the gap, means filled rows
                                // never quite reach the far end value; for example a 2-row gap
                                // gets 1/3 and 2/3 of the way.
                                lineWidth[fillLine] = lineWidth[line - 1] + (lineWidth[gapEnd] - lineWidth[line - 1]) * gapStep / gapLength;
                                lineX[fillLine] = lineX[line - 1] + (lineX[gapEnd] - lineX[line - 1]) * gapStep / gapLength;
                                lineDepth[fillLine] = lineDepth[line - 1] + (lineDepth[gapEnd] - lineDepth[line - 1]) * gapStep / gapLength;
                                fillLine++;
                                gapStep++;
                            }
                        }
                    } else {
                        line--;
                        done = 1;
                    }
                    if (done != 0 || segmentStart != (lineDepth[line] & ~0xff)) {
                        if (stripe != (lineDepth[bandTop] & 0x100)) {
                            stripe = lineDepth[bandTop] & 0x100;
                            // A new style resets every jitter and shake flag before the style bits
                            // pick which of them apply.
                            if (style != trackStyles[(lineDepth[bandTop] >> 8) % trackCurves.length]) {
                                style = trackStyles[(lineDepth[bandTop] >> 8) % trackCurves.length];
                                widthJitter = 0;
                                xJitter = 0;
                                widthShake = 0;
                                xShake = 0;
                                if ((style & 0xe7) != 0 && (style & 0xe7) != 3 && (style & 0xe7) != 96 && (style & 0xe7) != 99) {
                                    if ((style & 0xe0) != 0 && (style & 0xe0) != 96) {
                                        if ((style & 7) == 0 || (style & 7) == 3) {
                                            widthJitter = 1;
                                        }
                                    } else {
                                        xJitter = 1;
                                        widthJitter = -1;
                                    }
                                } else {
                                    xJitter = 1;
                                }
                                if ((trackStyles[0] & 0x18) != 24) {
                                    if ((style & 0xe7) == 33) {
                                        xShake = 1;
                                    } else if ((style & 0xe0) == 32) {
                                        xShake = 1;
                                        widthShake = -1;
                                    } else if ((style & 7) == 1) {
                                        widthShake = 1;
                                    }
                                }
                                leftImage = (style & 0xe0) >> 5;
                                rightImage = (style & 7) >> 0;
                                if ((style & 0x18) == 0) {
                                    baseColor = 11248711;
                                } else if ((style & 0x18) == 8) {
                                    baseColor = 13546813;
                                }
                            }
                        }
                        if ((trackStyles[0] & 0x18) != 24) {
                            // Clip rectangles split the band at the widest road left edge seen, so
                            // the left side image is drawn on one side and the right image on the
                            // other.
                            screenGraphics.setClip(0, bandTop, bandRight, line);
                            screenGraphics.drawImage(sideImages[leftImage], 0, horizonY, 0);
                            screenGraphics.setClip(bandRight, bandTop, 176 - bandRight, line);
                            screenGraphics.drawImage(sideImages[rightImage], 0, horizonY, 0);
                        }
                        screenGraphics.setClip(0, 0, 176, 176);
                        for (int row = bandTop; row < line + done; row++) {
                            // The per-row jitter is seeded from the row's track depth, so the
                            // pattern moves with the road and does not flicker between frames.
                            random.setSeed(lineDepth[row] / 2);
                            int jitter = random.nextInt() % 10 * lineWidth[row] / roadWidth;
                            int shade = lineDepth[row] - (cameraZ >> 8);
                            // The shade grows with the distance ahead of the camera and is added
                            // equally to red, green and blue, so farther rows look lighter.
                            int shadeColor = shade >> 1 << 16 | shade >> 1 << 8 | shade >> 1;
                            int shake = jitterRandom.nextInt() % 6 * lineWidth[row] / roadWidth;
                            int left = lineX[row] + jitter * xJitter + shake * xShake;
                            int width = lineWidth[row] + jitter * widthJitter + shake * widthShake;
                            if ((style & 0x18) == 16) {
                                screenGraphics.setColor(5263440 + shadeColor);
                                screenGraphics.drawLine(left, row, left + width, row);
                            } else if ((style & 0x18) == 24) {
                                // A row that crosses a 16-unit stripe boundary is drawn darker,
                                // which gives this style visible bands.
                                if (row < 175 && (lineDepth[row] & 0x10) != (lineDepth[row + 1] & 0x10)) {
                                    screenGraphics.setColor(13586448 + shadeColor - 2105360);
                                } else {
                                    screenGraphics.setColor(13586448 + shadeColor);
                                }
                                screenGraphics.drawLine(left, row, left + width, row);
                            } else {
                                screenGraphics.setColor(baseColor + shadeColor);
                                screenGraphics.drawLine(left, row, left + width, row);
                            }
                        }
                        segmentStart = lineDepth[line] & ~0xff;
                        bandTop = line;
                        bandRight = 0;
                    }
                    if (lineX[line] > bandRight) {
                        bandRight = lineX[line];
                    }
                    line++;
                }
                drawCars();
                layer1Scroll -= cars[viewedCar * 19 + 4] / 2;
                layer2Scroll -= cars[viewedCar * 19 + 4] / 3;
                layer3Scroll -= cars[viewedCar * 19 + 4] / 4;
                // All three parallax layers wrap at 45056, which is 176 pixels in 8.8 fixed point,
                // so two copies 176 apart tile the full width.
                if (layer1Scroll < 0) {
                    layer1Scroll += 45056;
                } else if (layer1Scroll >= 45056) {
                    layer1Scroll -= 45056;
                }
                if (layer2Scroll < 0) {
                    layer2Scroll += 45056;
                } else if (layer2Scroll >= 45056) {
                    layer2Scroll -= 45056;
                }
                if (layer3Scroll < 0) {
                    layer3Scroll += 45056;
                } else if (layer3Scroll >= 45056) {
                    layer3Scroll -= 45056;
                }
                int layerSprite;
                // Track indexes below 4 use one set of three layer sprites and the rest use the
                // set before it; each layer is the previous sprite index and stacks above the
                // layer drawn before it.
                if (track < 4) {
                    layerSprite = 184;
                } else {
                    layerSprite = 181;
                }
                int scroll1 = layer1Scroll;
                int layerY1 = backgroundY - spriteHeights[layerSprite] - 24;
                drawSprite(-176 + (scroll1 >> 8), layerY1, layerSprite, 0, screenGraphics, this.targetGraphics, 176, 176);
                drawSprite(scroll1 >> 8, layerY1, layerSprite, 0, screenGraphics, this.targetGraphics, 176, 176);
                layerSprite--;
                int scroll2 = layer2Scroll;
                int layerY2 = layerY1 - spriteHeights[layerSprite];
                drawSprite(-176 + (scroll2 >> 8), layerY2, layerSprite, 0, screenGraphics, this.targetGraphics, 176, 176);
                drawSprite(scroll2 >> 8, layerY2, layerSprite, 0, screenGraphics, this.targetGraphics, 176, 176);
                layerSprite--;
                int scroll3 = layer3Scroll;
                int layerY3 = layerY2 - spriteHeights[layerSprite];
                drawSprite(-176 + (scroll3 >> 8), layerY3, layerSprite, 0, screenGraphics, this.targetGraphics, 176, 176);
                drawSprite(scroll3 >> 8, layerY3, layerSprite, 0, screenGraphics, this.targetGraphics, 176, 176);
                if (playerFinished == 0) {
                    // The lap shown is the total distance divided by one lap, capped at 2 for
                    // display.
                    int lap = cars[viewedCar * 19 + 8] / (trackCurves.length << 16);
                    if (lap > 2) {
                        lap = 2;
                    }
                    drawSprite(144, hudTop + 27, 115 + lap, 0, screenGraphics, this.targetGraphics, 176, 176);
                    drawSprite(154, hudTop + 27, 125, 0, screenGraphics, this.targetGraphics, 176, 176);
                    drawSprite(164, hudTop + 27, 117, 0, screenGraphics, this.targetGraphics, 176, 176);
                    if ((cars[viewedCar * 19 + 9] & 0xc0) != 0) {
                        drawSprite(2, hudTop + 27, 109 + (cars[viewedCar * 19 + 16] >> 8), 0, screenGraphics, this.targetGraphics, 176, 176);
                    }
                    // order cars by distance travelled
                    for (int first = 0; first < 4; first++) {
                        for (int second = first + 1; second < 4; second++) {
                            if (cars[ranking[first] * 19 + 8] < cars[ranking[second] * 19 + 8]) {
                                int swap = ranking[first];
                                ranking[first] = ranking[second];
                                ranking[second] = swap;
                            }
                        }
                    }
                    for (int rank = 0; rank < 4; rank++) {
                        int carBase = ranking[rank] * 19;
                        // Portrait x eases toward 42 + 23 * rank pixels, in 8.8 units, by a
                        // quarter of the gap each frame, so portraits slide to their new places
                        // when positions change.
                        int offset = (42 + 23 * rank << 8) - cars[carBase + 15];
                        cars[carBase + 15] += offset / 4;
                        drawSprite(cars[carBase + 15] >> 8, hudTop + 2, 105 + cars[carBase + 0], 0, screenGraphics, this.targetGraphics, 176, 176);
                        if ((raceTicks & 1) == 0 && (cars[carBase + 9] & 0xc) == 12) {
                            drawSprite((cars[carBase + 15] >> 8) + 11, hudTop + 2 + 10, 149, 0, screenGraphics, this.targetGraphics, 176, 176);
                        }
                    }
                    screenGraphics.setColor(16777215);
                    // The progress bar runs from after the icon at sprite 109 to 34 pixels before
                    // the right edge; the + 176 - 176 terms cancel.
                    screenGraphics.fillRect(2 + spriteWidths[109] + 2, hudTop + (27 + spriteHeights[109] / 2) - 2,
                            176 - (2 + spriteWidths[109] + 2) + 176 - 176 - 10 - 10 - 10 - 2 - 2, 6);
                    screenGraphics.setColor(0);
                    screenGraphics.fillRect(2 + spriteWidths[109] + 2, hudTop + (27 + spriteHeights[109] / 2),
                            176 - (2 + spriteWidths[109] + 2) + 176 - 176 - 10 - 10 - 10 - 2 - 2, 2);
                    for (int car = 0; car < 4; car++) {
                        // Rival markers appear only for cars on the same lap as the viewed car.
                        if (car != viewedCar && cars[viewedCar * 19 + 8] / (trackCurves.length << 16) == cars[car * 19 + 8] / (trackCurves.length << 16)) {
                            // Lap position in 256ths times the bar length, divided by the lap
                            // length in 256ths, maps the car onto the bar.
                            int markerX = (cars[car * 19 + 3] >> 8)
                                    * (176 - (2 + spriteWidths[109] + 2) + 176 - 176 - 10 - 10 - 10 - 2 - 2 - spriteWidths[169])
                                    / (trackCurves.length << 8);
                            drawSprite(2 + spriteWidths[109] + 2 + markerX, hudTop + (27 + spriteHeights[109] / 2), 170, 0, screenGraphics, this.targetGraphics, 176, 176);
                        }
                    }
                    if ((raceTicks & 1) == 0) {
                        int playerX = (cars[viewedCar * 19 + 3] >> 8)
                                * (176 - (2 + spriteWidths[109] + 2) + 176 - 176 - 10 - 10 - 10 - 2 - 2 - spriteWidths[169])
                                / (trackCurves.length << 8);
                        drawSprite(2 + spriteWidths[109] + 2 + playerX, hudTop + (27 + spriteHeights[109] / 2), 169, 0, screenGraphics, this.targetGraphics, 176, 176);
                    }
                } else {
                    if (cup != 0) {
                        for (int place = 0; place < 4 && finishOrder[place] != -1; place++) {
                            int left = (176 - spriteWidths[114] * 4 - spriteWidths[105] - 4) / 2;
                            int top = (176 - hudTop - (spriteHeights[105] + 2) * 4) / 2 + place * (spriteHeights[105] + 2);
                            drawSprite(left, hudTop + top + 4, 115 + place, 0, screenGraphics, this.targetGraphics, 176, 176);
                            drawSprite(left + spriteWidths[114] * 1, hudTop + top + 4, 126, 0, screenGraphics, this.targetGraphics, 176, 176);
                            drawSprite(left + spriteWidths[114] * 2, hudTop + top + 4, 126, 0, screenGraphics, this.targetGraphics, 176, 176);
                            drawSprite(left + spriteWidths[114] * 3, hudTop + top + 4, 126, 0, screenGraphics, this.targetGraphics, 176, 176);
                            drawSprite(left + spriteWidths[114] * 4 + 4, hudTop + top, 105 + cars[finishOrder[place] * 19 + 0], 0, screenGraphics, this.targetGraphics, 176, 176);
                        }
                    } else {
                        for (int place = 0; place < 4 && finishOrder[place] != -1; place++) {
                            int left = (176 - spriteWidths[114] * 9 - spriteWidths[105] - 4) / 2;
                            int top = (176 - hudTop - (spriteHeights[105] + 2) * 4) / 2 + place * (spriteHeights[105] + 2);
                            int time = cars[finishOrder[place] * 19 + 18];
                            // 71999 ticks at 12 per second is 99:59 with the largest fraction, so
                            // the two minute digits never overflow.
                            if (time > 71999) {
                                time = 71999;
                            }
                            drawSprite(left, hudTop + top, 105 + cars[finishOrder[place] * 19 + 0], 0, screenGraphics, this.targetGraphics, 176, 176);
                            int minutesTens = time / 12 / 60 / 10;
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 0, hudTop + top + 4, 114 + minutesTens, 0, screenGraphics, this.targetGraphics, 176, 176);
                            int minutesOnes = time / 12 / 60 % 10;
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 1, hudTop + top + 4, 114 + minutesOnes, 0, screenGraphics, this.targetGraphics, 176, 176);
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 2, hudTop + top + 4, 114 + 10, 0, screenGraphics, this.targetGraphics, 176, 176);
                            int secondsTens = time / 12 % 60 / 10;
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 3, hudTop + top + 4, 114 + secondsTens, 0, screenGraphics, this.targetGraphics, 176, 176);
                            int secondsOnes = time / 12 % 60 % 10;
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 4, hudTop + top + 4, 114 + secondsOnes, 0, screenGraphics, this.targetGraphics, 176, 176);
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 5, hudTop + top + 4, 114 + 10, 0, screenGraphics, this.targetGraphics, 176, 176);
                            // The fraction of a second is time % 12 turned into milliseconds; for
                            // example 5 ticks gives 5000 / 12 = 416, shown as 4, 1, 6.
                            int msHundreds = time % 12 * 1000 / 12 / 100;
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 6, hudTop + top + 4, 114 + msHundreds, 0, screenGraphics, this.targetGraphics, 176, 176);
                            int msTens = time % 12 * 1000 / 12 % 100 / 10;
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 7, hudTop + top + 4, 114 + msTens, 0, screenGraphics, this.targetGraphics, 176, 176);
                            int msOnes = time % 12 * 1000 / 12 % 100 % 10;
                            drawSprite(left + spriteWidths[105] + 4 + spriteWidths[114] * 8, hudTop + top + 4, 114 + msOnes, 0, screenGraphics, this.targetGraphics, 176, 176);
                        }
                    }
                    if ((pressedKeys & 0x10) != 0) {
                        if (finishedCount != 4) {
                            // place the cars still racing by their estimated finish time
                            for (int place = 4; place > 0; place--) {
                                if (cars[ranking[place - 1] * 19 + 17] == -1) {
                                    finishOrder[finishedCount] = ranking[place - 1];
                                    cars[ranking[place - 1] * 19 + 17] = finishedCount++;
                                    cars[ranking[place - 1] * 19 + 18] = ((trackCurves.length << 16) * 3 - cars[ranking[place - 1] * 19 + 8])
                                            / topSpeeds[cars[ranking[place - 1] * 19 + 0]] + raceTicks - 48;
                                }
                            }
                        }
                        screen = 10;
                        nextScreen = 10;
                    }
                }
                // The first 48 ticks are the countdown; finish times are counted from its end.
                if (raceTicks >= 48) {
                    for (int car = 0; car < 4; car++) {
                        // A car finishes once it has 3 whole laps and its lap position is past
                        // 36864.
                        if (cars[car * 19 + 17] == -1 && cars[car * 19 + 8] / (trackCurves.length << 16) >= 3
                                && cars[car * 19 + 3] > 36864) {
                            finishOrder[finishedCount] = car;
                            cars[car * 19 + 17] = finishedCount++;
                            cars[car * 19 + 18] = raceTicks - 48;
                            if (car == 0) {
                                playerFinished = 1;
                                if (finishedCount == 1) {
                                    playSound((byte) 3, 1, VOLUME_LEVELS[soundLevel], 1);
                                } else {
                                    playSound((byte) 4, 1, VOLUME_LEVELS[soundLevel], 1);
                                }
                            }
                        }
                    }
                } else {
                    // Bit 0x2000 is cleared on every car at tick 36, 12 ticks before the countdown
                    // ends.
                    if (raceTicks == 36) {
                        for (int car = 0; car < 4; car++) {
                            cars[car * 19 + 9] &= ~0x2000;
                        }
                    }
                    drawSprite(88, hudTop + (176 - hudTop) / 2, 177, 0, screenGraphics, this.targetGraphics, 176, 176);
                    int lightSprite = 178;
                    // One more quarter of the light sprite shows every 12 ticks, for example tick
                    // 30 shows 3 quarters.
                    int lights = 1 + raceTicks / 12;
                    drawSpritePart(88, hudTop + (176 - hudTop) / 2, lightSprite, spriteWidths[lightSprite] * lights / 4, spriteHeights[lightSprite], 0, screenGraphics, this.targetGraphics, 176, 176);
                }
                // The finish music starts only when neither sound channel reports state 400, so it
                // is not restarted while already playing.
                if (playerFinished == 1 && soundState(1) != 400 && soundState(0) != 400) {
                    playSound((byte) 0, 0, VOLUME_LEVELS[soundLevel], -1);
                }
                raceTicks++;
            } else {
                midlet.setCommands(midlet.okCommand, midlet.backCommand);
                int itemCount;
                // The cup pause menu has an extra entry; entry 0 of pauseTexts is the title, so
                // the selection cycles over 1 to itemCount - 1.
                if (cup != 0) {
                    itemCount = 4;
                } else {
                    itemCount = 3;
                }
                if ((pressedKeys & 0x80) != 0) {
                    pauseSelection = 0;
                    midlet.setCommands(midlet.menuCommand, null);
                    resetInput();
                    // A screenFrame of -1 becomes 0 on the next paint, which reruns that frame's
                    // one-time setup.
                    screenFrame = -1;
                }
                if ((pressedKeys & 4) != 0) {
                    pauseSelection--;
                    if (pauseSelection < 1) {
                        pauseSelection = itemCount - 1;
                    }
                } else if ((pressedKeys & 8) != 0) {
                    pauseSelection++;
                    if (pauseSelection >= itemCount) {
                        pauseSelection = 1;
                    }
                } else if ((pressedKeys & 0x10) != 0) {
                    if (pauseSelection == 1) {
                        pauseSelection = 0;
                        midlet.setCommands(midlet.menuCommand, null);
                        resetInput();
                        screenFrame = -1;
                    } else if (pauseSelection == 2) {
                        // Leaving a cup race goes to the results screen only when all four cars
                        // have finished, otherwise to the cup standings.
                        if (cup != 0) {
                            int finished;
                            for (finished = 0; finished < 4 && finishOrder[finished] != -1; finished++) {}
                            if (finished == 4) {
                                screen = 10;
                                nextScreen = 10;
                            } else {
                                screen = 14;
                                nextScreen = 14;
                            }
                        } else {
                            screen = 3;
                            nextScreen = 3;
                        }
                    } else if (pauseSelection == 3) {
                        screen = 3;
                        nextScreen = 3;
                    }
                }
                screenGraphics.setColor(0);
                screenGraphics.fillRect(0, 0, 176, 176);
                screenGraphics.setColor(16776960);
                int textY = (176 - 17 * (itemCount + 1)) / 2;
                screenGraphics.drawString(pauseTexts[0].toString(), 88, textY, 17);
                textY += 34;
                for (int item = 1; item < itemCount; item++) {
                    if (item == pauseSelection) {
                        screenGraphics.setColor(16777215);
                    } else {
                        screenGraphics.setColor(7368816);
                    }
                    screenGraphics.drawString(pauseTexts[0 + item].toString(), 88, textY, 17);
                    textY += 17;
                }
            }
        } else {
            int menuIndex = 0;
            // Screen 10 is passed through at once: a cup race moves on to the standings, and a
            // single race checks the best-time table.
            if (screen == 10) {
                raceFinished = 1;
                if (cup != 0) {
                    cupRace++;
                    paintedScreen = 14;
                    nextScreen = 14;
                    screen = 14;
                } else {
                    recordRank = 0;
                    // Record slots are sorted ascending with -1 as empty; a time equal to an
                    // existing one goes after it. cars[18] is car 0's finish time.
                    while (recordRank < 5 && recordTimes[track][recordRank] != -1 && recordTimes[track][recordRank] <= cars[18]) {
                        recordRank++;
                    }
                    if (recordRank != 5) {
                        // The new record is inserted by shifting the slots below it down one
                        // place, which drops the fifth entry.
                        for (int slot = 4; slot > recordRank; slot--) {
                            recordTimes[track][slot] = recordTimes[track][slot - 1];
                            recordDriverTable[track][slot] = recordDriverTable[track][slot - 1];
                            for (int ch = 0; ch < 3; ch++) {
                                recordNames[track][slot][ch] = recordNames[track][slot - 1][ch];
                            }
                        }
                        recordTimes[track][recordRank] = cars[18];
                        recordDriverTable[track][recordRank] = (byte) selectedDriver;
                        for (int ch = 0; ch < 3; ch++) {
                            recordNames[track][recordRank][ch] = playerName[ch];
                        }
                        paintedScreen = 11;
                    } else {
                        paintedScreen = 3;
                    }
                    screen = nextScreen = paintedScreen;
                }
            }
            midlet.frameDelay = 66L;
            if (screenFrame == 0) {
                if (texts == null) {
                    // The stored language is a digit code; 48 turns it into a character to look up
                    // in the language property.
                    int languageChar = (screenValues[30] & 0x7f) + 48;
                    loadTexts(((MIDlet) midlet).getAppProperty("Kaolink-Language").indexOf(languageChar));
                }
                transitionStep = 0;
                // The checkered tile and title sizes are rebuilt only when coming from the splash,
                // the race or an unset screen, because the race drops tileImage.
                if (previousScreen == 2 || previousScreen == 0 || previousScreen == -1) {
                    tileImage = ensureImage(tileImage, 32, 32);
                    Graphics graphics = tileImage.getGraphics();
                    graphics.setColor(-2963713);
                    graphics.fillRect(0, 0, tileImage.getWidth(), tileImage.getHeight());
                    graphics.setColor(-4873729);
                    graphics.fillRect(0, 0, 16, 16);
                    graphics.fillRect(16, 16, 16, 16);
                    Object o = null;
                    titleOffset = -spriteHeights[165];
                    this.contentTop = spriteHeights[165] + spriteHeights[172] + 5;
                    animFrame = 0;
                    // The title slides in over 10 steps and out over 5.
                    titleInSpeed = spriteHeights[165] / 10;
                    titleOutSpeed = spriteHeights[165] / 5;
                }
            }
            if (screen != 1 && screen != 2 && screen != 18) {
                animFrame++;
                drawTitle = 1;
                if (transition == 0) {
                    if (screenReady == 1) {
                        titleOffset += titleInSpeed;
                        // Any key skips the slide-in; pressedKeys is then cleared so the same
                        // press does not also select a menu entry.
                        if (titleOffset >= 0 || pressedKeys != 0) {
                            transition = 1;
                            titleOffset = 0;
                            pressedKeys = 0;
                        }
                    }
                } else if (transition == 2) {
                    titleOffset -= titleOutSpeed;
                    if (titleOffset <= -spriteHeights[165] || pressedKeys != 0) {
                        titleOffset = -spriteHeights[165];
                        transitionStep = 5;
                        pressedKeys = 0;
                    }
                } else if (screenFrame != 0) {
                    drawTitle = 0;
                } else {
                    titleOffset = 0;
                }
                if (drawTitle == 1) {
                    screenGraphics.setColor(-7851077);
                    screenGraphics.fillRect(0, 0, 176, spriteHeights[165] + titleOffset);
                    screenGraphics.setColor(-16777216);
                    screenGraphics.drawLine(0, spriteHeights[165] + titleOffset - 1, 176, spriteHeights[165] + titleOffset - 1);
                    drawSprite(88, titleOffset + 1, 165, 0, screenGraphics, this.targetGraphics, 176, 176);
                }
                screenGraphics.setClip(0, spriteHeights[165] + titleOffset, 176, 176);
                // scrolling checkered backdrop
                int tileOffset = -(animFrame & 0x1f);
                for (int tileX = 0; tileX < 208; tileX += 32) {
                    for (int tileY = 0; tileY < 208; tileY += 32) {
                        screenGraphics.drawImage(tileImage, tileOffset + tileX, tileOffset + tileY, 0);
                    }
                }
            }
            if (screen == 1) {
                if (screenFrame == 0) {
                    midlet.setCommands(null, null);
                    screenGraphics.setColor(-1);
                    screenGraphics.fillRect(0, 0, 176, 176);
                    drawSprite(176 - spriteWidths[185] >> 1, 176 - spriteHeights[185] >> 1, 185, 0, screenGraphics, this.targetGraphics, 176, 176);
                } else if (screenFrame == 24) {
                    screenGraphics.setColor(-1);
                    screenGraphics.fillRect(0, 0, 176, 176);
                    drawSprite(176 - spriteWidths[186] >> 1, 176 - spriteHeights[186] >> 1, 186, 0, screenGraphics, this.targetGraphics, 176, 176);
                } else if (screenFrame > 48) {
                    nextScreen = 2;
                    screen = 2;
                }
            } else if (screen == 9) {
                int itemCount = 2;
                if (screenFrame == 0) {
                    midlet.setCommands(midlet.okCommand, midlet.backCommand);
                }
                if (cup != 0) {
                    itemCount++;
                }
                int choice = showMenu(screenGraphics, 1, itemCount, 0, 0, 2147448320, 1);
                if (choice == -1) {
                    nextScreen = 0;
                } else if (choice == 0) {
                    nextScreen = 0;
                } else if (choice == 1) {
                    if (cup != 0) {
                        int finished;
                        for (finished = 0; finished < 4 && finishOrder[finished] != -1; finished++) {}
                        if (finished == 4) {
                            nextScreen = 10;
                        } else {
                            nextScreen = 14;
                        }
                    } else {
                        nextScreen = 3;
                    }
                } else if (choice == 2) {
                    nextScreen = 3;
                }
            } else if (screen == 2) {
                if (screenFrame == 0) {
                    midlet.setCommands(midlet.continueCommand, null);
                    screenGraphics.setColor(-6314504);
                    screenGraphics.fillRect(0, 0, 176, 176);
                    drawSprite(176 - spriteWidths[187] >> 1, 176 - spriteHeights[187] >> 1, 187, 0, screenGraphics, this.targetGraphics, 176, 176);
                }
                if (pressedKeys != 0) {
                    if (previousScreen == 3) {
                        nextScreen = 3;
                    } else {
                        nextScreen = 30;
                    }
                }
            } else if (screen == 30) {
                if (screenFrame == 0) {
                    screenValues[screen] = language;
                    StringBuffer buffer = new StringBuffer().append(((MIDlet) midlet).getAppProperty("Kaolink-Language"));
                    for (int i = 0; i < 5; i++) {
                        // Each language character is a digit, and minus 48 gives its index into
                        // languageNames.
                        menuItems[i] = new StringBuffer().append((Object) languageNames[buffer.charAt(i) - 48]);
                    }
                    if (previousScreen == 21) {
                        midlet.setCommands(midlet.okCommand, midlet.backCommand);
                    } else {
                        midlet.setCommands(midlet.okCommand, null);
                    }
                }
                int choice = showMenu(screenGraphics, 20, 5, 0, 0, 2147448320, 1);
                if (choice == -1 && previousScreen == 21) {
                    nextScreen = 21;
                } else if ((choice & 0x80) == 0) {
                    language = (byte) (choice & 0x7f);
                    loadTexts(((MIDlet) midlet).getAppProperty("Kaolink-Language").indexOf(language + 48));
                    if (previousScreen == 21) {
                        nextScreen = 21;
                    } else {
                        nextScreen = 3;
                    }
                    saveSettings();
                }
            } else if (screen == 3) {
                if (transition == 0 && screenFrame == 0) {
                    midlet.setCommands(midlet.okCommand, midlet.backCommand);
                    releaseRace();
                    loadMenu();
                    prepareMusic();
                }
                int choice = showMenu(screenGraphics, 13, 7, 0, 0, 2147448320, 1);
                if (choice == -1) {
                    nextScreen = 2;
                } else if (choice == 0) {
                    cup = 0;
                    nextScreen = 6;
                } else if (choice == 1) {
                    if (cup != 0) {
                        nextScreen = 12;
                    } else {
                        cup = 1;
                        nextScreen = 6;
                    }
                } else if (choice == 2) {
                    nextScreen = 26;
                } else if (choice == 3) {
                    nextScreen = 21;
                } else if (choice == 4) {
                    nextScreen = 19;
                } else if (choice == 5) {
                    nextScreen = 4;
                } else if (choice == 6) {
                    midlet.running = 0;
                }
            } else if (screen == 6) {
                if (screenReady == 0) {
                    midlet.setCommands(midlet.okCommand, midlet.backCommand);
                    screenReady = 1;
                    cursor = selectedDriver;
                    textEffect = 0;
                    layoutText(screenGraphics, 48 + cursor, 0, this.contentTop, 0, 0, 2147448320, 1, 166);
                    for (int i = 0; i < 3; i++) {
                        statBars[i] = 0;
                    }
                }
                drawText(0, false);
                drawSprite(textPositions[0] - (spriteWidths[160] >> 1) - 2 - (animFrame & 3), textPositions[1] + (spriteHeights[160] >> 1), 160, 0, screenGraphics, this.targetGraphics, 176, 176);
                drawSprite(textPositions[0] + textSizes[0] + (spriteWidths[160] >> 1) + 2 + (animFrame & 3), textPositions[1] + (spriteHeights[160] >> 1), 159, 0, screenGraphics, this.targetGraphics, 176, 176);
                int barX = 88;
                if (transition == 0) {
                    barX = 176 + transitionStep * (barX - 176) / 10;
                } else if (transition == 2) {
                    barX += transitionStep * (176 - barX) / 5;
                }
                // The space left under the header is split into four equal gaps around the three
                // stat bars.
                int barGap = 176 - this.contentTop - spriteHeights[160] - 5 - 3 * (spriteHeights[173] + spriteHeights[156]) >> 2;
                int barY = this.contentTop + spriteHeights[160] + barGap;
                for (int stat = 0; stat < 3; stat++) {
                    int delta = statBars[stat] - driverStats[cursor * 3 + stat];
                    if (delta != 0) {
                        // Each bar moves half of the way to its target every frame.
                        statBars[stat] -= delta >> 1;
                    }
                    int barLength = statBars[stat] * spriteWidths[173] >> 8;
                    screenGraphics.setColor(barColors[stat]);
                    screenGraphics.fillRect(barX + 1, barY + 7, barLength - 2, spriteHeights[173] - 1);
                    drawSprite(barX, barY, 156 + stat, 0, screenGraphics, this.targetGraphics, 176, 176);
                    drawSprite(barX, barY, 173, 0, screenGraphics, this.targetGraphics, 176, 176);
                    barY += spriteHeights[173] + spriteHeights[156] + barGap;
                }
                int engineY = barY - barGap - (spriteHeights[173] >> 1);
                int portraitX = 44 - (spriteWidths[105] >> 1);
                if (transition == 0) {
                    portraitX = -(spriteWidths[105] >> 1) + transitionStep * (portraitX + (spriteWidths[105] >> 1)) / 10;
                } else if (transition == 2) {
                    portraitX -= transitionStep * (portraitX + (spriteWidths[105] >> 1)) / 5;
                }
                drawSprite(portraitX, (176 - this.contentTop - textSizes[1] - spriteHeights[105] >> 1) + this.contentTop, 105 + cursor, 0, screenGraphics, this.targetGraphics, 176, 176);
                int carX = portraitX + (spriteWidths[105] >> 1);
                int carY = engineY;
                drawSprite(carX, carY + random.nextInt() % 2, 25 + cursor * 11, 0, screenGraphics, this.targetGraphics, 176, 176);
                drawSprite(carX, carY, 1, 0, screenGraphics, this.targetGraphics, 176, 176);
                if ((screenFrame & 1) == 0) {
                    drawSprite(carX, carY, 0, 0, screenGraphics, this.targetGraphics, 176, 176);
                }
                if (transition == 1) {
                    if ((pressedKeys & 0x80) != 0) {
                        nextScreen = 3;
                    } else if ((pressedKeys & 1) != 0) {
                        cursor--;
                    } else if ((pressedKeys & 2) != 0) {
                        cursor++;
                    } else if ((pressedKeys & 0x10) != 0) {
                        selectedDriver = cursor;
                        if (cup == 0) {
                            nextScreen = 7;
                        } else {
                            nextScreen = 13;
                        }
                    }
                    // The driver cursor wraps over 0 to 3 and the track cursor over 0 to 11.
                    if (cursor < 0) {
                        cursor = 3;
                    } else if (cursor == 4) {
                        cursor = 0;
                    }
                    if (previousCursor != cursor) {
                        textEffect = 0;
                        layoutText(screenGraphics, 48 + cursor, 0, this.contentTop, 0, 0, 2147448320, 1, 166);
                    }
                }
            } else if (screen == 7) {
                if (screenReady == 0) {
                    midlet.setCommands(midlet.okCommand, midlet.backCommand);
                    screenReady = 1;
                    cursor = track;
                    textEffect = 0;
                    menuItems[0] = new StringBuffer().append((cursor & 3) + 1);
                    layoutText(screenGraphics, 45 + (cursor >> 2), 0, this.contentTop, 0, 0, 2147448320, 1, 166);
                    shakeTimer = 0;
                }
                drawText(0, false);
                drawSprite(textPositions[0] - (spriteWidths[160] >> 1) - 2 - (animFrame & 3), textPositions[1] + (spriteHeights[160] >> 1), 160, 0, screenGraphics, this.targetGraphics, 176, 176);
                drawSprite(textPositions[0] + textSizes[0] + (spriteWidths[160] >> 1) + 2 + (animFrame & 3), textPositions[1] + (spriteHeights[160] >> 1), 159, 0, screenGraphics, this.targetGraphics, 176, 176);
                int lockSprite = -1;
                // Each track has one bit in unlockedTracks; a track whose bit is clear gets the
                // lock sprite and only shakes when chosen.
                if ((unlockedTracks & 1 << cursor) == 0) {
                    lockSprite = 164;
                }
                int shakeX = 0;
                int shakeY = 0;
                if (shakeTimer > 0) {
                    shakeTimer--;
                    shakeX = random.nextInt() % 3;
                    shakeY = random.nextInt() % 3;
                }
                int imageX = 176 - spriteWidths[174] >> 1;
                int space = 176 - (textTargets[1] + textSizes[1] + 5 + 5) - spriteHeights[174];
                int imageY = textTargets[1] + textSizes[1] + 5 + (space >> 1);
                if (transition == 0) {
                    imageX = 176 + spriteWidths[174] + transitionStep * (imageX - 176 - spriteWidths[174]) / 10;
                } else if (transition == 2) {
                    imageX -= transitionStep * (imageX - 176 - spriteWidths[174]) / 5;
                }
                drawSprite(shakeX + imageX, shakeY + imageY, 174 + (cursor >> 2), 0, screenGraphics, this.targetGraphics, 176, 176);
                if (lockSprite != -1) {
                    drawSprite(shakeY + imageX, shakeX + imageY, lockSprite, 0, screenGraphics, this.targetGraphics, 176, 176);
                }
                if (transition == 1) {
                    if ((pressedKeys & 0x80) != 0) {
                        nextScreen = 6;
                    } else if ((pressedKeys & 1) != 0) {
                        cursor--;
                        shakeTimer = 0;
                    } else if ((pressedKeys & 2) != 0) {
                        cursor++;
                        shakeTimer = 0;
                    } else if ((pressedKeys & 0x10) != 0) {
                        if (lockSprite == -1) {
                            track = cursor;
                            nextScreen = 8;
                        } else {
                            shakeTimer = 10;
                            vibrate(50, 300L);
                        }
                    }
                    if (cursor < 0) {
                        cursor = 11;
                    } else if (cursor == 12) {
                        cursor = 0;
                    }
                    if (previousCursor != cursor) {
                        textEffect = 0;
                        menuItems[0] = new StringBuffer().append((cursor & 3) + 1);
                        layoutText(screenGraphics, 45 + (cursor >> 2), 0, this.contentTop, 0, 0, 2147448320, 1, 166);
                    }
                }
            } else if (screen != 26 && screen != 11) {
                if (screen == 21) {
                    if (screenFrame == 0) {
                        midlet.setCommands(midlet.okCommand, midlet.backCommand);
                    }
                    int count = 0;
                    count++;
                    int vibrationItem = count;
                    count++;
                    int soundItem = count;
                    count++;
                    int choice = showMenu(screenGraphics, 36, count, 0, 0, 2147448320, 1);
                    if (choice == -1) {
                        nextScreen = 3;
                    } else if (choice == 0) {
                        nextScreen = 30;
                    } else if (choice == vibrationItem) {
                        nextScreen = 23;
                    } else if (choice == soundItem) {
                        nextScreen = 25;
                    }
                } else if (screen == 19) {
                    if (screenFrame == 0) {
                        midlet.setCommands(midlet.okCommand, midlet.backCommand);
                    }
                    int choice = showMenu(screenGraphics, 31, 2, 0, 0, 2147448320, 1);
                    if (choice == -1) {
                        nextScreen = 3;
                    } else if ((choice & 0x80) == 0) {
                        cursor = choice & 0x7f;
                        nextScreen = 20;
                    }
                } else if (screen == 23) {
                    if (screenFrame == 0) {
                        midlet.setCommands(midlet.okCommand, midlet.backCommand);
                        setAudioMode(0);
                        screenValues[screen] = vibration;
                        vibrationPulse = 0;
                    }
                    int choice = showMenu(screenGraphics, 43, 2, 0, 0, 2147448320, 1);
                    if (choice == -1) {
                        vibration = screenValues[screen];
                        stopVibration();
                        nextScreen = 21;
                    } else if ((choice & 0x80) == 0) {
                        vibration = cursor;
                        nextScreen = 21;
                        stopVibration();
                        saveSettings();
                    } else {
                        if (previousCursor != cursor) {
                            vibration = cursor;
                            if (cursor == 0) {
                                stopVibration();
                            } else {
                                vibrate(50, 300L);
                                vibrationPulse = 0;
                            }
                        }
                        if (cursor == 1 && vibrationState() == 0) {
                            if (vibrationPulse == 20) {
                                vibrationPulse = 0;
                                vibrate(50, 300L);
                            }
                            vibrationPulse++;
                        }
                    }
                } else if (screen == 25) {
                    if (screenFrame == 0) {
                        midlet.setCommands(midlet.okCommand, midlet.backCommand);
                        screenValues[25] = soundLevel;
                        if (VOLUME_LEVELS[soundLevel] == 0) {
                            playSound((byte) 0, 0, 1, -1);
                        } else {
                            playSound((byte) 0, 0, VOLUME_LEVELS[soundLevel], -1);
                        }
                        setVolume(0, VOLUME_LEVELS[soundLevel]);
                    }
                    int choice = showMenu(screenGraphics, 39, 4, 0, 0, 2147448320, 1);
                    if (choice == -1) {
                        setVolume(1, VOLUME_LEVELS[soundLevel]);
                        nextScreen = 21;
                        setAudioMode(1);
                    } else if ((choice & 0x80) == 0) {
                        soundLevel = cursor;
                        nextScreen = 21;
                        saveSettings();
                        setAudioMode(1);
                    } else if (previousCursor != cursor) {
                        setVolume(0, VOLUME_LEVELS[cursor & 0x7f]);
                    }
                } else if (screen != 20 && screen != 4) {
                    if (screen == 12) {
                        if (screenFrame == 0) {
                            midlet.setCommands(midlet.okCommand, midlet.backCommand);
                        }
                        int choice = showMenu(screenGraphics, 52, 2, 0, 0, 2147448320, 1);
                        if (choice == -1) {
                            nextScreen = 3;
                        } else if (choice == 0) {
                            nextScreen = 6;
                        } else if (choice == 1) {
                            nextScreen = 14;
                        }
                    } else if (screen == 13) {
                        if (screenFrame == 0) {
                            midlet.setCommands(midlet.okCommand, midlet.backCommand);
                        }
                        int choice = showMenu(screenGraphics, 54, unlockedCups, 0, 0, 2147448320, 1);
                        if (choice == -1) {
                            nextScreen = 6;
                        } else if ((choice & 0x80) == 0) {
                            cup = choice + 1;
                            cupRace = 0;
                            for (int i = 0; i < 4; i++) {
                                cupPoints[i] = 0;
                                // Standings start with the chosen driver first and the others in
                                // order, wrapping after 3.
                                standings[i] = selectedDriver + i & 3;
                            }
                            nextScreen = 14;
                        }
                    } else if (screen == 14) {
                        if (screenFrame == 0) {
                            midlet.setCommands(midlet.okCommand, midlet.backCommand);
                        }
                        if (screenReady == 0) {
                            textEffect = 0;
                            layoutText(screenGraphics, 54 + (cup - 1), lineCount++, this.contentTop, 0, 0, 2147448320, 1, 166);
                            textEffect = 0;
                            menuItems[0] = new StringBuffer().append(cupRace).append("/3");
                            layoutText(screenGraphics, 57, lineCount++, this.contentTop + textSizes[1] + 5, 0, 0, 2147448320, 1, 166);
                            // Points halve by place, 4, 2, 1, then 0, and a bubble sort then
                            // orders standings by points.
                            if (cupRace != 0 && raceFinished == 1) {
                                // award 4, 2, 1 and 0 points, then re-sort the standings
                                int points = 4;
                                for (int place = 0; place < 4; place++) {
                                    cupPoints[cars[finishOrder[place] * 19 + 0]] += points;
                                    points >>= 1;
                                }
                                int swapped = 1;
                                while (swapped == 1) {
                                    swapped = 0;
                                    for (int i = 1; i < 4; i++) {
                                        if (cupPoints[standings[i - 1]] < cupPoints[standings[i]]) {
                                            int swap = standings[i - 1];
                                            standings[i - 1] = standings[i];
                                            standings[i] = swap;
                                            swapped = 1;
                                        }
                                    }
                                }
                            }
                            raceFinished = 0;
                            screenReady = 1;
                            saveProgress();
                        }
                        for (int i = 0; i < lineCount; i++) {
                            drawText(i, false);
                        }
                        int rowY = textTargets[3] + scrollY + textSizes[3] + 5;
                        if (transition == 0) {
                            rowY = 176 + transitionStep * (rowY - 176) / 10;
                        } else if (transition == 2) {
                            rowY -= transitionStep * (rowY - 176) / 5;
                        }
                        for (int row = 0; row < 4; row++) {
                            int bounce = 0;
                            if (standings[row] == selectedDriver) {
                                bounce -= animFrame & 3;
                            }
                            int placeX = 176 - spriteWidths[114] * 5 - spriteWidths[105] - 20 >> 1;
                            drawSprite(placeX, rowY + 4, 115 + row, 0, screenGraphics, this.targetGraphics, 176, 176);
                            int driverX = placeX + (spriteWidths[114] + 4);
                            drawSprite(driverX + bounce, rowY, 105 + standings[row], 0, screenGraphics, this.targetGraphics, 176, 176);
                            int dash1X = driverX + (spriteWidths[105] + 4);
                            drawSprite(dash1X, rowY, 126, 0, screenGraphics, this.targetGraphics, 176, 176);
                            int dash2X = dash1X + (spriteWidths[114] + 4);
                            drawSprite(dash2X, rowY, 126, 0, screenGraphics, this.targetGraphics, 176, 176);
                            int tensX;
                            if (cupPoints[standings[row]] > 9) {
                                tensX = dash2X + (spriteWidths[114] + 4);
                                drawSprite(tensX, rowY, 114 + cupPoints[standings[row]] / 10, 0, screenGraphics, this.targetGraphics, 176, 176);
                            } else {
                                tensX = dash2X + (spriteWidths[114] + 4);
                                drawSprite(tensX, rowY, 126, 0, screenGraphics, this.targetGraphics, 176, 176);
                            }
                            drawSprite(tensX + (spriteWidths[114] + 4), rowY, 114 + cupPoints[standings[row]] % 10, 0, screenGraphics, this.targetGraphics, 176, 176);
                            rowY += spriteHeights[105] + 5;
                        }
                        int listEnd = rowY - (scrollY + 5);
                        if ((pressedKeys & 0x10) != 0) {
                            if (cupRace != 3) {
                                nextScreen = 8;
                            } else {
                                nextScreen = 15;
                            }
                        } else if ((pressedKeys & 0x80) != 0) {
                            nextScreen = 3;
                        } else if ((pressedKeys & 8) != 0) {
                            scrollY -= 8;
                        } else if ((heldKeys & 8) != 0) {
                            scrollY -= 2;
                        } else if ((pressedKeys & 4) != 0) {
                            scrollY += 8;
                        } else if ((heldKeys & 4) != 0) {
                            scrollY += 2;
                        }
                        if (scrollY > 0) {
                            scrollY = 0;
                        }
                        // The limit stops the standings list from scrolling above the bottom of
                        // the screen.
                        if (scrollY <= 176 - listEnd - spriteHeights[105]) {
                            scrollY = 176 - listEnd - spriteHeights[105];
                        }
                    } else if (screen == 15) {
                        if (screenFrame == 0) {
                            midlet.setCommands(midlet.okCommand, null);
                        }
                        int itemCount = 1;
                        int cupBits = 0;
                        int perfectBits = 0;
                        int newUnlocked = cup + 1;
                        int tie = 0;
                        int won = 0;
                        screenValues[15] = 0;
                        if (standings[0] == selectedDriver) {
                            won = 1;
                        }
                        for (int i = 1; i < 4; i++) {
                            // A tie with the leader counts as a win when the tying driver is the
                            // player, but it blocks the perfect bonus.
                            if (cupPoints[standings[i]] == cupPoints[standings[0]]) {
                                tie = 1;
                                if (standings[i] == selectedDriver) {
                                    won = 1;
                                }
                            }
                        }
                        if (won == 1) {
                            menuItems[0] = texts[60];
                            // Each cup owns four bits of unlockedTracks: three for its tracks and
                            // a fourth for the perfect-win bonus.
                            cupBits = 7 << (cup - 1 << 2);
                            if (unlockedCups < newUnlocked && newUnlocked <= 3) {
                                menuItems[itemCount] = texts[61];
                                itemCount++;
                            }
                            if (tie == 0) {
                                perfectBits = 8 << (cup - 1 << 2);
                            }
                            if (cupBits != 0 && (unlockedTracks & cupBits) == 0) {
                                menuItems[itemCount] = texts[62];
                                itemCount++;
                            } else if (perfectBits != 0 && (unlockedTracks & perfectBits) == 0) {
                                menuItems[itemCount] = texts[63];
                                itemCount++;
                            }
                        } else {
                            menuItems[0] = texts[59];
                            newUnlocked = unlockedCups;
                        }
                        int choice = showMenu(screenGraphics, 20, itemCount, 0, 0, 2147448320, 1);
                        if (choice == -1 || (choice & 0x80) == 0) {
                            if (newUnlocked <= 3 && newUnlocked > unlockedCups) {
                                unlockedCups = newUnlocked;
                            }
                            unlockedTracks |= perfectBits | cupBits;
                            cup = 0;
                            saveProgress();
                            // A newUnlocked value of 4 means the third cup was won, which leads to
                            // the closing screen.
                            if (newUnlocked == 4) {
                                nextScreen = 18;
                            } else {
                                nextScreen = 3;
                            }
                        }
                    } else if (screen == 18) {
                        if (screenFrame == 0) {
                            midlet.setCommands(midlet.okCommand, null);
                            screenGraphics.setColor(-6314504);
                            screenGraphics.fillRect(0, 0, 176, 176);
                            drawSprite(176 - spriteWidths[188] >> 1, 176 - spriteHeights[188] >> 1, 188, 0, screenGraphics, this.targetGraphics, 176, 176);
                        }
                        if (pressedKeys != 0) {
                            nextScreen = 3;
                        }
                    } else if (screen == 8) {
                        if (screenFrame == 0) {
                            midlet.setCommands(midlet.continueCommand, midlet.backCommand);
                        }
                        if (screenReady == 0) {
                            int top = this.contentTop;
                            int titleText = 57;
                            lineCount = 0;
                            if (cup != 0) {
                                textEffect = 0;
                                layoutText(screenGraphics, 54 + (cup - 1), 0, top, 0, 0, 2147448320, 1, 166);
                                top += textSizes[1] + 5;
                                lineCount++;
                                // In a cup, the track is the cup's group of four plus the race
                                // number.
                                track = (cup - 1 << 2) + cupRace;
                                textEffect = 0;
                                menuItems[0] = new StringBuffer().append(cupRace + 1).append("/3");
                            } else {
                                textEffect = 0;
                                menuItems[0] = new StringBuffer().append((track & 3) + 1);
                                titleText = 45 + (track >> 2);
                            }
                            layoutText(screenGraphics, titleText, lineCount, top, 0, 0, 2147448320, 1, 166);
                            lineCount++;
                            screenReady = 1;
                        }
                        int trackX = 88 - spriteWidths[174] >> 1;
                        int driverX = 264 - spriteWidths[105] >> 1;
                        int areaTop = textTargets[1 + (lineCount - 1 << 1)] + textSizes[1 + (lineCount - 1 << 1)] + 5;
                        int centerY = areaTop + (171 - areaTop >> 1);
                        if (transition == 0) {
                            trackX = -spriteWidths[174] + transitionStep * (trackX + spriteWidths[174]) / 10;
                            driverX = 176 + transitionStep * (driverX - 176) / 10;
                        } else if (transition == 2) {
                            trackX -= transitionStep * (trackX + (spriteWidths[174] << 1)) / 5;
                            driverX -= transitionStep * (driverX - (176 + spriteWidths[105])) / 5;
                        }
                        drawSprite(trackX, centerY - (spriteHeights[174] >> 1), 174 + (track >> 2), 0, screenGraphics, this.targetGraphics, 176, 176);
                        drawSprite(driverX, centerY - (spriteHeights[105] >> 1), 105 + selectedDriver, 0, screenGraphics, this.targetGraphics, 176, 176);
                        for (int i = 0; i < lineCount; i++) {
                            drawText(i, false);
                        }
                        if (pressedKeys != 0) {
                            if ((pressedKeys & 0x80) != 0) {
                                if (cup != 0) {
                                    nextScreen = 14;
                                } else {
                                    nextScreen = 7;
                                }
                            } else {
                                nextScreen = 0;
                            }
                        }
                    }
                } else {
                    if (screenFrame == 0) {
                        if (screen == 4) {
                            cursor = 2;
                        }
                        midlet.setCommands(midlet.backCommand, null);
                    }
                    screenValues[screen] = -1;
                    if (showMenu(screenGraphics, 33 + cursor, 1, 0, 0, 2147448320, 1) == -1) {
                        if (screen == 4) {
                            nextScreen = 3;
                        } else {
                            nextScreen = 19;
                        }
                    }
                }
            } else {
                if (screen == 11 && screenFrame == 0) {
                    midlet.setCommands(midlet.okCommand, null);
                    editName(playerName, 3);
                    screenValues[26] = track;
                } else {
                    midlet.setCommands(midlet.okCommand, null);
                }
                int rowOffset = spriteHeights[105] - textSizes[1] >> 1;
                // Record screens lay out one line per frame until screenReady is set, and only
                // then draw and take input.
                if (screenReady != 0 || transition != 0) {
                    int scrollDelta = scrollY - targetScrollY;
                    if (scrollDelta != 0) {
                        scrollY -= scrollDelta >> 1;
                    }
                    for (int i = 0; i < lineCount; i++) {
                        drawText(i, false);
                    }
                    if (screen == 26) {
                        drawSprite(textPositions[0] - (spriteWidths[160] >> 1) - 2 - (animFrame & 3), textPositions[1] + (spriteHeights[160] >> 1) + scrollY, 160, 0, screenGraphics, this.targetGraphics, 176,
                                176);
                        drawSprite(textPositions[0] + textSizes[0] + (spriteWidths[160] >> 1) + 2 + (animFrame & 3), textPositions[1] + (spriteHeights[160] >> 1) + scrollY, 159, 0, screenGraphics,
                                this.targetGraphics, 176, 176);
                    }
                    for (int rank = 0; rank < 5 && recordTimes[shownTrack][rank] != -1; rank++) {
                        int x;
                        int y;
                        if (screen == 11) {
                            x = textPositions[rank + 2 << 1] - spriteWidths[105];
                            y = textPositions[1 + (rank + 2 << 1)] + scrollY - rowOffset;
                            if (rank == recordRank) {
                                x -= animFrame & 3;
                            }
                        } else {
                            x = textPositions[rank + 1 << 1] - spriteWidths[105];
                            y = textPositions[1 + (rank + 1 << 1)] + scrollY - rowOffset;
                        }
                        drawSprite(x, y, 105 + recordDrivers[rank], 0, screenGraphics, this.targetGraphics, 176, 176);
                        if (rank == recordRank && screen == 11) {
                            x += animFrame & 3;
                        }
                        int nameX = x + (spriteWidths[105] + 2);
                        int timeX;
                        if (screen == 11) {
                            timeX = nameX + textSizes[rank + 2 << 1];
                        } else {
                            timeX = nameX + textSizes[rank + 1 << 1];
                        }
                        if (transition == 0) {
                            timeX = 176 + transitionStep * (timeX - 176) / 10;
                        } else if (transition == 2) {
                            timeX -= transitionStep * (timeX - 176) / 5;
                        }
                        int time = recordTimes[shownTrack][rank];
                        if (time > 71999) {
                            time = 71999;
                        }
                        drawSprite(timeX, y + 4, 114 + time / 12 / 60 / 10, 0, screenGraphics, this.targetGraphics, 176, 176);
                        int digitX1 = timeX + spriteWidths[114];
                        drawSprite(digitX1, y + 4, 114 + time / 12 / 60 % 10, 0, screenGraphics, this.targetGraphics, 176, 176);
                        int digitX2 = digitX1 + spriteWidths[114];
                        int colon = 10;
                        drawSprite(digitX2, y + 4, 114 + colon, 0, screenGraphics, this.targetGraphics, 176, 176);
                        int digitX3 = digitX2 + spriteWidths[114 + colon];
                        drawSprite(digitX3, y + 4, 114 + time / 12 % 60 / 10, 0, screenGraphics, this.targetGraphics, 176, 176);
                        int digitX4 = digitX3 + spriteWidths[114];
                        drawSprite(digitX4, y + 4, 114 + time / 12 % 60 % 10, 0, screenGraphics, this.targetGraphics, 176, 176);
                        int digitX5 = digitX4 + spriteWidths[114];
                        int separator = 10;
                        drawSprite(digitX5, y + 4, 114 + separator, 0, screenGraphics, this.targetGraphics, 176, 176);
                        int digitX6 = digitX5 + spriteWidths[114 + separator];
                        drawSprite(digitX6, y + 4, 114 + time % 12 * 1000 / 12 / 100, 0, screenGraphics, this.targetGraphics, 176, 176);
                        int digitX7 = digitX6 + spriteWidths[114];
                    }
                    if (transition == 1) {
                        if (screen == 26) {
                            if ((pressedKeys & 0x80) != 0) {
                                nextScreen = 3;
                            } else if ((pressedKeys & 1) != 0) {
                                cursor--;
                            } else if ((pressedKeys & 2) != 0) {
                                cursor++;
                            } else if ((pressedKeys & 4) != 0) {
                                targetScrollY += 8;
                            } else if ((pressedKeys & 8) != 0) {
                                targetScrollY -= 8;
                            } else if ((heldKeys & 4) != 0) {
                                targetScrollY += 2;
                            } else if ((heldKeys & 8) != 0) {
                                targetScrollY -= 2;
                            } else if ((pressedKeys & 0x10) != 0) {
                                nextScreen = 3;
                            }
                            // The record list can scroll up only as far as its last line plus a
                            // 5-pixel margin.
                            if (targetScrollY + textTargets[1 + (lineCount - 1 << 1)] + textSizes[1 + (lineCount - 1 << 1)] + 5 < 176) {
                                targetScrollY = 171 - textTargets[1 + (lineCount - 1 << 1)] - textSizes[1 + (lineCount - 1 << 1)];
                            }
                            if (targetScrollY > 0) {
                                targetScrollY = 0;
                            }
                            if (cursor < 0) {
                                cursor = 11;
                            } else if (cursor == 12) {
                                cursor = 0;
                            }
                            // A changed track cursor starts an exit transition on the same screen,
                            // which rebuilds the list for the new track.
                            if (previousCursor != cursor) {
                                targetScrollY = 0;
                                screenReady = 0;
                                transition = 2;
                                transitionStep = 0;
                                shownTrack = previousCursor;
                                screenValues[26] = cursor;
                            }
                        } else {
                            if ((screenFrame & 2) == 2) {
                                // blinking box around the character being edited
                                int stringWidth = font.stringWidth(nameBuffer.toString());
                                int prefixWidth = font.stringWidth(nameBuffer.toString().substring(0, nameCursor));
                                int cursorX = (textSizes[2 + recordRank << 1] - stringWidth >> 1) + textTargets[2 + recordRank << 1] + prefixWidth - 1;
                                int cursorY = textTargets[(2 + recordRank << 1) + 1] + 1 + scrollY;
                                screenGraphics.setColor(-1);
                                screenGraphics.drawRect(cursorX, cursorY, font.stringWidth(nameBuffer.toString().substring(nameCursor, nameCursor + 1)) + 2,
                                        textSizes[(2 + recordRank << 1) + 1] - 2);
                            }
                            if (targetScrollY + textTargets[1 + (recordRank + 2 << 1)] + textSizes[1 + (recordRank + 2 << 1)] + 5 > 176) {
                                targetScrollY -= 2;
                            }
                            int choice = editName(playerName, 3);
                            if ((choice & 0x80) == 0) {
                                int lineY = textTargets[3] + textSizes[3] + (2 + recordRank) * 5 + recordRank * spriteHeights[105] + rowOffset;
                                textEffect = 2;
                                menuItems[2 + recordRank] = nameBuffer;
                                layoutText(screenGraphics, 22 + recordRank, 2 + recordRank, lineY, 0, 0, 2147448320, 0, 176);
                                // The name line is re-centered so that driver icon, name and time
                                // digits together sit in the middle of the row.
                                int left = 176 - textSizes[2 + recordRank << 1] - 5 * spriteWidths[114] - 2 * spriteWidths[124] - spriteWidths[105] - 4 >> 1;
                                textTargets[2 + recordRank << 1] = left + spriteWidths[105];
                            }
                            // Both results 1 and -1 store the 3-letter name in the record table
                            // and as the default player name.
                            if (choice == 1 || choice == -1) {
                                playerName[0] = recordNames[cursor][recordRank][0] = nameBuffer.charAt(0);
                                playerName[1] = recordNames[cursor][recordRank][1] = nameBuffer.charAt(1);
                                playerName[2] = recordNames[cursor][recordRank][2] = nameBuffer.charAt(2);
                                saveRecords();
                                nextScreen = 26;
                            }
                        }
                    }
                } else {
                    transitionStep = 0;
                    if (screen == 11) {
                        cursor = track;
                    } else {
                        cursor = screenValues[26];
                    }
                    shownTrack = cursor;
                    scrollY = 0;
                    targetScrollY = 0;
                    // lay out one line per frame until all records are added
                    if (lineCount == 0) {
                        textEffect = 0;
                        int top = this.contentTop;
                        menuItems[0] = new StringBuffer().append((cursor & 3) + 1);
                        layoutText(screenGraphics, 45 + (cursor >> 2), lineCount++, top, 0, 0, 2147448320, 1, 166);
                        if (screen == 11) {
                            int lineY = top + (textSizes[1] + 2);
                            layoutText(screenGraphics, 58, lineCount++, lineY, 0, 0, 2147448320, 1, 166);
                        }
                    } else {
                        int rank = lineCount - 1;
                        if (screen == 11) {
                            rank--;
                        }
                        if (recordTimes[cursor][rank] != -1) {
                            int lineY;
                            if (screen == 11) {
                                lineY = textTargets[3] + textSizes[3] + lineCount * 5 + (lineCount - 2) * spriteHeights[105] + rowOffset;
                            } else {
                                lineY = textTargets[1] + textSizes[1] + lineCount * 5 + (lineCount - 1) * spriteHeights[105] + rowOffset;
                            }
                            textEffect = 2;
                            menuItems[lineCount] = new StringBuffer().append(recordNames[cursor][rank]);
                            layoutText(screenGraphics, 20 + lineCount, lineCount, lineY, 0, 0, 2147448320, 0, 176);
                            int left = 176 - textSizes[lineCount << 1] - 5 * spriteWidths[114] - 2 * spriteWidths[124] - spriteWidths[105] - 4 >> 1;
                            textTargets[lineCount << 1] = left + spriteWidths[105];
                            recordDrivers[rank] = recordDriverTable[cursor][rank];
                            lineCount++;
                            if (rank == 4) {
                                screenReady = 1;
                            }
                        } else {
                            screenReady = 1;
                        }
                    }
                }
            }
            if (screen != 1 && screen != 2 && screen != 18) {
                screenGraphics.setColor(-16777216);
                screenGraphics.drawLine(0, spriteHeights[165] + titleOffset + 1, 176, spriteHeights[165] + titleOffset + 1);
                drawSprite(88, titleOffset + 1, 172, 0, screenGraphics, this.targetGraphics, 176, 176);
                // The exit slide ends at step 5, when the next screen takes over with a random
                // text effect from 0 to 3.
                if (transition == 2) {
                    scrollY >>= 1;
                    if (transitionStep == 5) {
                        scrollY = 0;
                        screenReady = 0;
                        previousScreen = screen;
                        screen = nextScreen;
                        transitionStep = 0;
                        transition = 0;
                        lineCount = 0;
                        textEffect = random.nextInt() % 4;
                        if (textEffect < 0) {
                            textEffect = -textEffect;
                        }
                    }
                }
            }
            // Menu music restarts when the sound channel is not in state 400, except on the logo,
            // vibration and sound screens.
            if (soundLevel != 0 && screen != 1 && screen != 23 && screen != 25 && screen != 24 && soundState(0) != 400) {
                prepareMusic();
                playSound((byte) 0, 0, VOLUME_LEVELS[soundLevel], 1);
            }
            transitionStep++;
            // Entering the race frees the menu tile and starts the race, unless it is resuming
            // from the race menu on screen 9.
            if (screen == 0) {
                setAudioMode(0);
                tileImage = null;
                System.gc();
                midlet.setCommands(midlet.menuCommand, null);
                initRace();
                if (previousScreen != 9) {
                    paintedScreen = 0;
                    startRace(track, selectedDriver);
                    screenFrame = -1;
                }
            } else if (nextScreen != screen) {
                // A screen change first plays the exit transition and remembers the cursor; the
                // title and closing screens switch at once.
                if (screen != 2 && screen != 18) {
                    shownTrack = cursor;
                    screenValues[screen] = cursor;
                    if (transition != 2) {
                        transition = 2;
                        transitionStep = 0;
                    }
                } else {
                    screenReady = 0;
                    screen = nextScreen;
                    transitionStep = 0;
                    transition = 0;
                    lineCount = 0;
                    textEffect = random.nextInt() % 4;
                    if (textEffect < 0) {
                        textEffect = -textEffect;
                    }
                }
            } else if (cursor != previousCursor) {
                shownTrack = previousCursor;
                previousCursor = cursor;
            }
        }
        finishPaint();
        screenGraphics = null;
        this.targetGraphics = null;
        midlet.paintPending = 0;
    }
}
