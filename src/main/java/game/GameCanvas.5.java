package game;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas
{
    public GameCanvas( GameMidlet midlet ) { controls = midlet; }

    private GameMidlet controls;
    public boolean needsRepaint = false;
    public int tick = 0;
    public Graphics screenGraphics;
    public Graphics backGraphics;
    public byte currentPlayer;
    public int level = 0;
    public long lastTime;
    public int counter = 0;
    public static int fontWidth;

    public int[] slots;
    public int[] pathY;
    public int keyState;
    public int keysPrev;
    public int flags;
    public int drawMode;
    public int keysBefore;
    public int itemIndex;
    public int index = 0;
    public StringBuffer[] labels;
    public StringBuffer[] labelLines;
    public int[] itemWidths;
    public int musicOn = 1;

    public byte[] groundMap;
    public byte[] tileFlags;
    public int[] lineStartX;
    public int[] tempHeights;
    public int[] levelUnlocked;
    public int hillStart;
    public int slope;
    public int baseHeight;
    public int[] bgOffsets;
    public int lives = 1;
    public int savedFlagA = 0;
    public int savedFlagB = 0;
    public int animFrame2;
    public int cameraHeight;
    public int cameraPos;
    public Random random;
    public Random aiRandom;
    public int bonusTimer;
    public int[] entities;
    public int[] lapLengths;

    public void drawEntity( int i ) {
        int base = i * 19;
        if ( ( entities[ base + 9 ] & 0x4000 ) != 0 &&
                ( animFrame2 & 1 ) != 0 ) {
            return;
        }
        // Depth is the entity's distance ahead of the camera in whole units (position >> 8). A
        // negative result means the entity sits past the track's wrap point, so one full track
        // length (groundMap.length << 8) is added back.
        int depth = entities[ base + 3 ] - cameraPos >> 8;
        if ( depth < 0 ) {
            depth += groundMap.length << 8;
        }
        // Entities 96 or more units ahead are not drawn. The perspective formulas below assume
        // depth stays in 0..95.
        if ( depth >= 96 ) {
            return;
        }
        // The sprite size step grows with distance, e.g. depth 40 gives 40 / 13 - 1 = 2. The
        // result is clamped to 0..6 below, so sprite indexes like 16 + size stay inside each size
        // run.
        int size = depth / 13;
        size--;
        // While bonusTimer runs, entities without bit 0x800 are drawn 3 steps larger. In the first
        // and last 10 ticks of the 72-tick span, the enlargement shows only on even frames, so it
        // flickers in and out.
        if ( bonusTimer != 0 && ( entities[ base + 9 ] & 0x800 ) == 0 &&
                ( 72 - bonusTimer > 10 && bonusTimer > 10 ||
                ( animFrame2 & 1 ) == 0 ) ) {
            size += 3;
        }
        if ( size < 0 ) {
            size = 0;
        } else if ( size > 6 ) {
            size = 6;
        }
        // The upper bits of the track position select the groundMap cell. The modulo wraps it onto
        // the looping map.
        int mapIndex = ( entities[ base + 3 ] >> 16 ) % groundMap.length;
        // This is perspective projection of the ground line: depth 0 lands at y 176, the bottom of
        // the 176-pixel screen, and depth 96 lands at 176 - 96 * 380 / 608 = 116.
        int groundY = 176 - depth * 380 / ( depth + 512 );
        // Height above ground shrinks linearly with depth and would vanish at 112. Because depth
        // is capped below 96, some height always remains.
        int bodyY = groundY - ( ( entities[ base + 2 ] >> 8 ) -
                ( entities[ base + 2 ] >> 8 ) * depth / 112 );
        int x_pos = entities[ base + 1 ] >> 8;
        int curve;
        // Curvature adds up quadratically with depth using the current groundMap value. Past
        // hillStart, a second segment begins from baseHeight with a linear slope term, so the two
        // pieces join.
        if ( depth < hillStart ) {
            curve = ( depth + 1 ) * ( depth * groundMap[ mapIndex ] ) / 2;
        } else {
            curve = ( depth + 1 - hillStart ) * ( ( depth - hillStart ) *
                    groundMap[ mapIndex ] ) / 2 +
                    baseHeight + slope * ( depth - hillStart );
        }
        // The screen x is centred on 88, half of 176. It is offset by the camera, the accumulated
        // curve (scaled down by 2^10), and the lateral position narrowed by depth.
        x_pos = 88 - ( cameraHeight >> 8 ) + ( curve >> 10 ) +
                ( x_pos - ( x_pos * depth ) / 112 );
        // Bit 4 set without bit 8 takes the frame-only branch. In that branch only the frame
        // sprites are drawn, and only for frames 0..2.
        if ( ( entities[ base + 9 ] & 4 ) != 0 &&
                ( entities[ base + 9 ] & 8 ) == 0 ) {
            int frame = entities[ base + 10 ] >> 1;
            if ( ( tileFlags[ 0 ] & 0x18 ) == 24 ) {
                if ( frame < 3 ) {
                    drawSprite( x_pos, groundY, 166 + frame, 0,
                            screenGraphics, backGraphics,
                            176, 176 );
                }
            } else if ( frame < 3 ) {
                drawSprite( x_pos, groundY, 161 + frame, 0, screenGraphics, backGraphics,
                        176, 176 );
            }
        } else {
            // Size 0 is the closest sprite scale and the only one that gets tilt, bob, lean and
            // effect overlays. Farther sprites use the simpler branch below.
            if ( size < 1 ) {
                // Tilt is half the rounded steer value, clamped to -2..2. It picks one of 5 sprite
                // variants, which is why the index below adds 2 + tilt.
                int tilt = ( entities[ base + 7 ] >> 8 ) + 1 >> 1;
                if ( tilt < -2 ) {
                    tilt = -2;
                }
                if ( tilt > 2 ) {
                    tilt = 2;
                }
                int bob = 0;
                // On the ground (height 0), shake from field 6 jitters the body by a random offset
                // between -1 and 1. In the air, bob follows the sign of field 5.
                if ( entities[ base + 2 ] == 0 ) {
                    int shake = entities[ base + 6 ] >> 9;
                    if ( shake != 0 ) {
                        if ( ( entities[ base + 9 ] & 2 ) != 0 ) {
                            // Java's % keeps the sign of nextInt(), so this offset can be
                            // negative. The further % 2 limits it to -1, 0 or 1.
                            bodyY += random.nextInt() % shake % 2;
                        }
                        bob = random.nextInt() % shake % 2;
                    }
                } else if ( entities[ base + 5 ] > 0 ) {
                    bob = 1;
                } else {
                    bob = -1;
                }
                drawSprite( x_pos, groundY, 16 + size, 0, screenGraphics, backGraphics,
                        176, 176 );
                int lean = entities[ base + 7 ] >> 8;
                if ( lean > 5 ) {
                    lean = 5;
                }
                if ( lean < -5 ) {
                    lean = -5;
                }
                drawSprite( x_pos + lean, bodyY, 11 + size, 0, screenGraphics, backGraphics, 176, 176 );
                // Each entity type owns a block of 11 sprites starting at 23. Within it, size
                // steps by 5 and tilt picks within the step.
                int sprite = entities[ base + 0 ] * 11 + 23 + 2 + tilt + size * 5;
                drawSprite( x_pos, bodyY + bob, sprite, 0, screenGraphics, backGraphics,
                        176, 176 );
                // Bit 0x1000 swaps the overlay to sprite 67 + size. As with the bonus, it flickers
                // during the first and last 10 of field 12's 96 ticks.
                if ( ( entities[ base + 9 ] & 0x1000 ) != 0 &&
                        ( 96 - entities[ base + 12 ] > 10 && entities[ base + 12 ] > 10 ||
                        ( animFrame2 & 1 ) == 0 ) ) {
                    drawSprite( x_pos, bodyY, 67 + size, 0, screenGraphics, backGraphics,
                            176, 176 );
                } else {
                    drawSprite( x_pos, bodyY, 1 + size, 0, screenGraphics, backGraphics,
                            176, 176 );
                }
                if ( entities[ base + 6 ] != 0 ) {
                    // The blink period shortens as field 6 approaches this type's lapLengths
                    // value. It is clamped to 1 so the division by blink cannot be by zero.
                    int blink = ( lapLengths[ entities[ base + 0 ] ] -
                            entities[ base + 6 ] ) >> 8;
                    if ( blink < 1 ) {
                        blink = 1;
                    }
                    if ( ( animFrame2 / blink & 1 ) != 0 ) {
                        drawSprite( x_pos, bodyY, 0 + size, 0, screenGraphics, backGraphics, 176, 176 );
                    }
                }
                if ( ( entities[ base + 9 ] & 1 ) != 0 ) {
                    if ( entities[ base + 7 ] > 0 ) {
                        drawSprite( x_pos, bodyY, 8 + size + animFrame2 % 3, 0, screenGraphics, backGraphics, 176, 176 );
                    } else {
                        drawSprite( x_pos, bodyY, 12 + size + animFrame2 % 3, 0, screenGraphics, backGraphics, 176, 176 );
                    }
                }
                if ( ( entities[ base + 9 ] & 2 ) != 0 &&
                        entities[ base + 6 ] != 0 ) {
                    int blink = ( lapLengths[ entities[ base + 0 ] ] -
                            entities[ base + 6 ] ) >> 8;
                    if ( blink < 1 ) {
                        blink = 1;
                    }
                    if ( ( animFrame2 / blink & 1 ) != 0 ) {
                        if ( ( animFrame2 & 2 ) != 2 ) {
                            drawSprite( x_pos, bodyY, 8 + size + animFrame2 % 3, 0,
                                    screenGraphics, backGraphics, 176, 176 );
                        } else {
                            drawSprite( x_pos, bodyY, 12 + size + animFrame2 % 3, 0,
                                    screenGraphics, backGraphics, 176, 176 );
                        }
                    }
                }
                // This masks bits 0x4000, 0x2000, 0x400 and 4, and fires only when 0x400 alone is
                // set among them. The result is drawn on even frames.
                if ( ( entities[ base + 9 ] & 0x6404 ) == 1024 &&
                        ( ( animFrame2 & 1 ) == 0 ) ) {
                    drawSprite( x_pos, bodyY, 15 + size, 0, screenGraphics, backGraphics,
                            176, 176 );
                }
            } else {
                drawSprite( x_pos, groundY, 16 + size, 0, screenGraphics, backGraphics, 176, 176 );
                // At farther sizes the tilt is fixed at its centre, matching the near-branch index
                // with tilt 0.
                int sprite = entities[ base + 0 ] * 11 + 23 + 5 - 1 + size;
                drawSprite( x_pos, bodyY, sprite, 0, screenGraphics, backGraphics,
                        176, 176 );
                if ( ( entities[ base + 9 ] & 0x1000 ) != 0 ) {
                    drawSprite( x_pos, bodyY, 67 + size, 0, screenGraphics, backGraphics,
                            176, 176 );
                } else {
                    drawSprite( x_pos, bodyY, 1 + size, 0, screenGraphics, backGraphics, 176, 176 );
                }
                if ( ( entities[ base + 9 ] & 0x200 ) != 0 && size < 3 &&
                        ( animFrame2 & 1 ) == 0 ) {
                    drawSprite( x_pos, bodyY, 15, 0, screenGraphics, backGraphics,
                            176, 176 );
                }
            }
            if ( ( entities[ base + 9 ] & 4 ) != 0 &&
                    ( entities[ base + 9 ] & 8 ) != 0 ) {
                // The flame sprite advances with size plus a 2-frame flicker and is capped at 155.
                // It is jittered randomly by up to ±11 in x and ±4 in y.
                int flame = 149 + size + ( animFrame2 & 1 );
                if ( flame > 155 ) {
                    flame = 155;
                }
                drawSprite( x_pos + aiRandom.nextInt() % 12,
                        bodyY + aiRandom.nextInt() % 5, flame, 0,
                        screenGraphics, backGraphics,
                        176, 176 );
            }
        }
    }

    public int difficulty = 2;
    public int hudMode = 0;
    public byte introDone = 0;
    public byte hintFlag = 0;
    public byte cursorSlot = 1;
    public byte resumeFlag = 0;
    public int cursorIndex = 0;
    public int cursorPos = 1;
    public int hintTimer = 0;
    public int listCount = 0;

    // Each record starts with its own length as a 4-byte int.
    public int validSaveFlags()
    {
        int result = 0;
        byte[] v = loadRecord( "S0", 0 );
        if ( v != null && readInt( v, 0 ) == 9 ) result |= 1;
        v = loadRecord( "S1", 0 );
        if ( v != null && readInt( v, 0 ) == 487 ) result |= 2;
        v = loadRecord( "S2", 0 );
        if ( v != null && readInt( v, 0 ) == 32 ) result |= 4;
        return result;
    }

    public void saveSettings() {

        // The layout is: bytes 0..3 hold the length 9, then music, level, HUD mode, difficulty and
        // hint flag in bytes 4..8.
        byte[] bits = new byte[ 9 ];
        bits[ 4 ] = (byte) musicOn;
        bits[ 7 ] = (byte) difficulty;
        bits[ 6 ] = (byte) hudMode;
        bits[ 5 ] = (byte) level;
        bits[ 8 ] = hintFlag;
        writeInt( 9, bits, 0 );
        if ( saveRecord( "S0", 0, 9, bits ) != 9 ) {
            // a failed write leaves a record marked as invalid
            writeInt( 0, bits, 0 );
            saveRecord( "S0", 0, 4, bits );
        }
    }

    public void loadSettings() {
        byte[] bits = loadRecord( "S0", 0 );
        // Reads succeed only when the stored length matches. Otherwise the defaults below apply
        // and hintFlag keeps its current value.
        if ( bits != null && ( validSaveFlags() & 1 ) != 0 ) {
            musicOn = bits[ 4 ];
            difficulty = bits[ 7 ];
            hudMode =  bits[ 6 ];
            level = bits[ 5 ];
            hintFlag =  bits[ 8 ];
        } else {
            musicOn = 1;
            difficulty = 1;
            hudMode = 1;
            level = 0;
        }
    }

    public void saveProgress() {
        // The layout is: 4 length bytes, 3 name chars at 4..6, 60 ints at 7..246, 60 three-char
        // names at 247..426, then 60 tile bytes at 427..486.
        byte[] bits = new byte[ 487 ];
        for ( int i = 0; i < 3; i++ ) {
            // Chars are narrowed to one byte, so only the low 8 bits of each name char survive a
            // save.
            bits[ 4 + i ] = (byte) charBuffer[ i ];
        }
        int m = 0;
        for ( int i = 0; i < 12; i++ ) {
            for ( int s = 0; s < 5; s++ ) {
                writeInt(
                        layoutTable[ i ][ s ],
                        bits, 7 + 4 * s + i * 4 * 5 );
                bits[ 427 + m ] = frameTiles[ i ][ s ];
                for ( int k = 0; k < 3; k++ ) {
                    bits[ 247 + m * 3 + k ] = (byte) rankNames[ i ][ s ][ k ];
                }
                m++;
            }
        }
        writeInt( 487, bits, 0 );
        if ( saveRecord( "S1", 0, 487, bits ) != 487 ) {
            writeInt( 0, bits, 0 );
            saveRecord( "S1", 0, 4, bits );
        }
    }

    public void loadProgress() {
        byte[] bits = loadRecord( "S1", 0 );
        if ( bits != null && ( validSaveFlags() & 2 ) != 0 ) {
            for ( int i = 0; i < 3; i++ ) {
                charBuffer[ i ] = (char) bits[ 4 + i ];
            }
            int m = 0;
            for ( int i = 0; i < 12; i++ ) {
                for ( int s = 0; s < 5; s++ ) {
                    layoutTable[ i ][ s ] = 
                            readInt( bits, 7 + 4 * s + i * 4 * 5 );
                    frameTiles[ i ][ s ] = bits[ 427 + m ];
                    for ( int k = 0; k < 3; k++ ) {
                        rankNames[ i ][ s ][ k ] = 
                                (char) bits[ 247 + m * 3 + k ];
                    }
                    m++;
                }
            }
        } else {
            for ( int i = 0; i < 12; i++ ) {
                for ( int s = 0; s < 5; s++ ) {
                    // A value of -1 marks an empty table entry when no valid progress record
                    // exists.
                    layoutTable[ i ][ s ] = -1;
                    frameTiles[ i ][ s ] = 0;
                    for ( int k = 0; k < 3; k++ ) {
                        rankNames[ i ][ s ][ k ] = 0;
                    }
                }
            }
        }
    }

    public void saveOptions() {
        // The layout is: 4 length bytes, three flag bytes at 4..6, 4 best-time ints at 7..22, 4
        // lane bytes at 23..26, the recordFlags int at 27..30, and scale at 31.
        byte[] bits = new byte[ 32 ];
        bits[ 4 ] = (byte) savedFlagB;
        bits[ 5 ] = (byte) lastAction;
        bits[ 6 ] = (byte) savedFlagA;
        for ( int i = 0; i < 4; i++ ) {
            writeInt( bestTimes[ i ], bits, 7 + 4 * i );
            bits[ 23 + i ] = (byte) rankLanes[ i ];
        }
        writeInt( recordFlags, bits, 27 );
        bits[ 31 ] = (byte) scale;
        writeInt( 32, bits, 0 );
        if ( saveRecord( "S2", 0, 32, bits ) != 32 ) {
            writeInt( 0, bits, 0 );
            saveRecord( "S2", 0, 4, bits );
        }
    }

    public void loadOptions() {
        byte[] bits = loadRecord( "S2", 0 );
        if ( bits != null && ( validSaveFlags() & 4 ) != 0 ) {
            savedFlagB = bits[ 4 ];
            lastAction = bits[ 5 ];
            savedFlagA = bits[ 6 ];
            for ( int i = 0; i < 4; i++ ) {
                bestTimes[ i ] = readInt( bits, 7 + 4 * i );
                rankLanes[ i ] = bits[ 23 + i ];
            }
            recordFlags = readInt( bits, 27 );
            scale = bits[ 31 ];
        } else {
            savedFlagB = 0;
            lastAction = 0;
            savedFlagA = 0;
            for ( int i = 0; i < 4; i++ ) {
                bestTimes[ i ] = 0;
                // With no saved data, the default lane order is the identity 0, 1, 2, 3.
                rankLanes[ i ] = i;
            }
        }
        frameTicks = 0;
    }

    public void releaseImages() { for ( int i = 0; i < 15; i++ )
        blockImages[ i ] = null; freeTexts();
    System.gc(); }

    public int drawMenuItem( Graphics pg, 
            int textIndex, int listIndex, int top, int fx, int fy, 
            int fillColor, int align, int width ) {
        
        int h = drawWrappedText( labelLines[ textIndex ], null, 88, 0, 
                17, 0, 0, 0, 17, width, -1, 0, 0 ) + 1;
        int boxH = h + 2;
        // The image height is the text height plus a 2-pixel border, rounded up to a multiple of
        // 8. For example, h = 13 gives 15, which becomes 16. The text is centred vertically within
        // it.
        int imageH = h + 7 >> 3 << 3;
        int textY = imageH - boxH >> 1;
        // The width is the font width plus 6 padding, rounded up to a multiple of 8.
        int w = fontWidth + 6 + 7 >> 3 << 3;
        if ( align == 0 ) {
            // blockX holds the resting x,y pair of item listIndex at indexes 2i and 2i+1. Align 0
            // is left, 2 is right, and anything else is centred.
            blockX[ listIndex << 1 ] = 15;
        } else if ( align == 2 ) {
            blockX[ listIndex << 1 ] = 166 - w - 5;
        } else {
            blockX[ listIndex << 1 ] = 5 + ( width - w >> 1 );
        }
        blockX[ ( listIndex << 1 ) + 1 ] = top;
        blockImages[ listIndex ] = createBlankImage(
                blockImages[ listIndex ], w, imageH );
        Graphics pg2 = blockImages[ listIndex ].getGraphics();
        pg2.setColor( fillColor );
        pg2.fillRect( 0, 0, blockImages[ listIndex ].getWidth(),
                blockImages[ listIndex ].getHeight() );
            pg2.setColor( 0x000000 );
            pg2.drawRect( 0, 0, blockImages[ listIndex ].getWidth() - 1,
                blockImages[ listIndex ].getHeight() - 1 );
        drawWrappedText( labelLines[ textIndex ], pg2, 
                blockImages[ listIndex ].getWidth() >> 1,
            textY + 1, 17, 0, 0, 0, 
                17, width, -1, 1, 0 );
        // start position the item slides in from
        gridCells[ listIndex << 1 ] = blockX[ listIndex << 1 ];
        gridCells[ ( listIndex << 1 ) + 1 ] =
                blockX[ ( listIndex << 1 ) + 1 ];
        // gridSize picks the slide-in edge: 3 for right, 2 for left, 0 for top, 1 for bottom.
        // Other values make the item appear in place.
        if ( gridSize == 3 ) {
            gridCells[ listIndex << 1 ] = 10 + width;
        } else if ( gridSize == 2 ) {
            gridCells[ listIndex << 1 ] = -w;
        } else if ( gridSize == 0 ) {
            gridCells[ ( listIndex << 1 ) + 1 ] = -imageH;
        } else if ( gridSize == 1 ) {
            gridCells[ ( listIndex << 1 ) + 1 ] = 176;
        }
        blockTypes[ listIndex << 1 ] = w;
        blockTypes[ ( listIndex << 1 ) + 1 ] = imageH;
        return imageH;
		
    }

    public void drawSlot( int i, boolean shake ) {

        int x = blockX[ i << 1 ];
        int y = blockX[ ( i << 1 ) + 1 ];
        if ( resumeFlag == 0 ) {
            // resumeFlag 0 slides each item from its start toward its resting place over 10 steps
            // of cursorIndex. resumeFlag 2 slides it back out toward the start over 5 steps.
            x = gridCells[ i << 1 ] +
                    cursorIndex * ( x - gridCells[ i << 1 ] ) / 10;
            y = gridCells[ ( i << 1 ) + 1 ] +
                    cursorIndex * ( y - gridCells[ ( i << 1 ) + 1 ] ) / 10;
        } else if ( resumeFlag == 2 ) {
            x += cursorIndex * ( gridCells[ i << 1 ] - x ) / 5;
            y += cursorIndex * ( gridCells[ ( i << 1 ) + 1 ] - y ) / 5;
        }
        
        if ( shake && i == cursorPos ) {
            x += random.nextInt() % 2;
            y += random.nextInt() % 2;
        }
            // gridX is the shared vertical scroll applied to every item.
            screenGraphics.drawImage( blockImages[ i ], x, y + gridX,
            0 );
        blockY[ i << 1 ] = x;
        blockY[ ( i << 1 ) + 1 ] = y;
    }

    public int updateMenu ( Graphics pg, 
            int firstText, int count, int fx, int fy, int fillColor, 
            int align
        ) {
        
        // The list is built one item per call, so 128 is returned until all count items exist.
        // This spreads image creation across frames.
        if ( introDone == 0 ) {
            if ( tick == 0 ) {
                for ( int i = 0; i < 15; i++ )
                    blockImages[ i ] = null;
                listCount = 0;
            }
            System.gc();
            // one item is built per call, below the previous one
            int oy = hintTimer;
            if ( listCount != 0 ) {
                oy = blockX[ 1 + ( listCount - 1 << 1 ) ] +
                        blockTypes[ 1 + ( listCount - 1 << 1 ) ] + 2;
            }
            
            cursorPos = blockRotations[ cursorSlot ];
            drawMenuItem( pg, firstText + listCount, 
                    listCount, oy,
                    fx, fy, fillColor, align, 166 );
                
            gridX = 0;
            gridY = 0;
            listCount++;
            if ( listCount == count ) {
                int finalX = 171;
                if ( blockX[ 1 + ( listCount - 1 << 1 ) ] +
                        blockTypes[ 1 + ( listCount - 1 << 1 ) ] < finalX )
                {
                    // center the list vertically when it fits on screen
                    int off = finalX - hintTimer -
                            ( blockX[ 1 + ( listCount - 1 << 1 ) ] +
                            blockTypes[ 1 + ( listCount - 1 << 1 ) ] -
                            blockX[ 1 ] );
                    
                    for ( int i = 0; i < listCount; i++ ) {
                        blockX[ 1 + ( i << 1 ) ] += off >> 1;
                        if ( gridSize == 2 || gridSize == 3 ) {
                            gridCells[ 1 + ( i << 1 ) ] += off >> 1;
                        }
                    }
                }
                introDone = 1;
                cursorIndex = 0;
            } else {
                return 128;
            }
        }
        // This scrolls so the selected item's bottom stays above y 171, easing halfway toward the
        // target each call.
        if ( resumeFlag == 1 ) {
            if ( cursorPos != -1 ) {
                gridY = 0;
                if ( blockX[ ( cursorPos << 1 ) + 1 ] +
                        blockTypes[ ( cursorPos << 1 ) + 1 ] > 171 ) {
                    gridY = 171 -
                            ( blockX[ ( cursorPos << 1 ) + 1 ] +
                            blockTypes[ ( cursorPos << 1 ) + 1 ] );
                }
            }
            int off = gridX - gridY;
            if ( off != 0 ) {
                gridX -= off >> 1;
            }
        }
        for ( int i = 0; i < listCount; i++ ) {
            drawSlot( i, true );
        }
        if ( cursorPos != -1 ) {
            
            if ( ( flags & 0x80 ) != 0 ) {
                // Flag 0x80 cancels the list and returns -1.
                return -1;
            }
            if ( ( flags & 8 ) != 0 ) {
                cursorPos++;
            } else if ( ( flags & 4 ) != 0 ) {
                cursorPos--;
            } else if ( ( flags & 0x10 ) != 0 ) {
                return cursorPos;
            }
            if ( cursorPos < 0 ) {
                cursorPos = count - 1;
            } else if ( cursorPos == count ) {
                cursorPos = 0;
            }
            // Bit 0x80 marks "still choosing". A plain index with that bit clear means the item
            // was confirmed with flag 0x10.
            return cursorPos | 0x80;
        } else {
            // no selectable item: the keys scroll the text
            if ( ( flags & 4 ) != 0 ) {
                gridY += 8;
            } else if ( ( flags & 8 ) != 0 ) {
                gridY -= 8;
            } else if ( ( keyState & 4 ) != 0 ) {
                gridY += 2;
            } else if ( ( keyState & 8 ) != 0 ) {
                gridY -= 2;
            } else if ( flags != 0 ) {
                return -1;
            }
            // Scrolling is allowed only when the first block is taller than the space below
            // hintTimer. It is clamped so the block's bottom never rises above y 171 and its top
            // never drops below its rest position.
            if ( blockTypes[ 1 ] > 176 - hintTimer ) {
                if ( gridY + blockX[ 1 ] + blockTypes[ 1 ] + 5 < 176 ) {
                    gridY = 171 - blockX[ 1 ] - blockTypes[ 1 ];
                }
                if ( gridY > 0 ) {
                    gridY = 0;
                }
            } else {
                gridY = 0;
            }
        }
        return 0;
    }

    public int[] blockX;
    public int[] blockY;
    public Image[] blockImages;
    public int[] blockTypes;
    public int[] blockRotations;
    public int gridSize = 2;
    public int[] gridCells;
    public int gridX;
    public int gridY;
    public int[] pathX;
    public byte[] rankTags;
    public int[] rankLanes;
    public int cursorChar;
    public StringBuffer editBuffer;
    public int animFrame;
    public int hitCount;
    
    public int editText ( char[] promptText, int maxLength ) {
        int mode = 0;
        // The first call (tick 0) only copies the prompt into editBuffer.
        if ( tick == 0 ) {
            cursorChar = 0;
            editBuffer = new StringBuffer().append( promptText );
            return 0;
        } else if ( flags != 0 ) {
            // number keys cycle through the letters printed on the key
            if ( drawMode >= 48 && drawMode <= 57 ) {
                StringBuffer letters = labelLines[ 65 +
                        ( drawMode - 48 ) ];
                // Pressing a different digit commits the current letter and moves right. Repeats
                // of the same key cycle through letters via itemIndex.
                if ( hitCount != drawMode ) {
                    if ( hitCount != 0 && cursorChar <
                            maxLength - 1 ) {
                        cursorChar++;
                    }
                    itemIndex = 0;
                    hitCount = drawMode;
                    animFrame = tick;
                }
                editBuffer.setCharAt( cursorChar,
                        letters.charAt( itemIndex %
                        letters.length() ) );
                return mode;
            } else {
                hitCount = 0;
            }
            // '#' (35) returns -1 and '*' (42) returns 1.
            if ( drawMode == 35 ) {
                return -1;
            } else if ( drawMode == 42 ) {
                return 1;
            }
            int action = this.getGameAction( drawMode );
            if ( action == 8 ) {
                return 1;
            }
            String inputChars = labelLines[ 64 ].toString();
            if ( cursorChar > 0 && action == 2 ) {
                cursorChar--;
            }
            // Game action 5 moves the cursor right and 2 moves it left. Actions 1 and 6 step the
            // current character forward or back through labelLines 64, wrapping at both ends.
            if ( cursorChar < maxLength - 1 && action ==
                    ( ( 2 << 1 ) | 1 ) ) {
                cursorChar++;
            }
            if ( action == ( 1 << 0 ) ||
                    action == ( ( 3 << 1 ) | 0 ) ) {
                int pos = inputChars.indexOf(
                        editBuffer.charAt( cursorChar ) );
                pos += 1;
                if ( action == ( ( 3 << 1 ) | 0 ) ) {
                    pos -= 2;
                }
                if ( pos >= inputChars.length() ) {
                    pos = 0;
                }
                if ( pos < 0 ) {
                    pos = inputChars.length() - 1;
                }
                editBuffer.setCharAt( cursorChar, inputChars.charAt( pos ) );
                return mode;
            }
        } else {
            // After more than 15 idle ticks since the last digit key, the letter is committed and
            // the cursor advances.
            if ( tick - animFrame > 15 && cursorChar < maxLength - 1 &&
                    hitCount != 0 ) {
                hitCount = 0;
                itemIndex = 0;
                cursorChar++;
            }
        }
        mode = 0x80;
            return mode;
    }

    public int scale = 1;
    public int lastAction = 0;
    public int[] bestTimes;
    public int frameTicks = 0;
    public int recordFlags;
    public char[] charBuffer;
    public byte[][] frameTiles;
    public char[][][] rankNames;
    public int[][] layoutTable;

    /**
     * When hidden, both audio channels are silenced and stopped and vibration ends. A full repaint
     * is requested for when the canvas shows again.
     */
    public void hideNotify() {
        setVolume( 0, 0 );
        setVolume( 1, 0 );
        stopMidi( 0 );
        stopMidi( 1 );
        stopVibrate();
        needsRepaint = true;
        System.gc();
    }

    public void showNotify() {
        System.gc();
    }

    public void loadResources() {
        allocatePlayers( 2, 5 );
        try {
            loadMidi( (byte) 0 ); loadMidi( (byte) 1 ); loadMidi( (byte) 2 );
            loadMidi( (byte) 3 ); loadMidi( (byte) 4 ); } catch ( Exception e ) { }
        slots = new int[ 16 ];
        pathY = new int[ 16 ];
        resetInput();
        
        try {
            InputStream in = getClass()
                    .getResourceAsStream( "Data.dat" );
            // skip the 5 x 76 zero-terminated strings in front of the labels
            for ( int i = 0; i < 5; i++ )
                for ( int k = 0; k < 76; k++ )
                    for ( int m = in.read(); m != 0; m = in.read() );
            labels = new StringBuffer[ 5 ];
            for ( int i = 0; i < 5; i++ )
            {
                labels[ i ] = new StringBuffer();
                for ( int m = in.read(); m != 0; m = in.read() )
                    labels[ i ].append( (char)m );
            }
            in.close();
        } catch (IOException e) {}
        // The language index is the first character of the app property as a digit. A missing
        // property makes this throw.
        loadTexts( controls.getAppProperty( "Kaolink-Language" ).charAt( 0 ) - '0' );
        loadSprites( "Data.dat", "", 6045 );
        blockRotations = new int[ 32 ];
        blockX = new int[ 30 ];
        gridCells = new int[ 30 ];
        blockY = new int[ 30 ];
        blockTypes = new int[ 30 ];
        blockImages = new Image[ 15 ];
        pathX = new int[ 3 ];
        rankTags = new byte[ 5 ];
        recordFlags = 7;
        charBuffer = new char[ 3 ];
        frameTiles = new byte[ 12 ][ 5 ];
        rankNames = new char[ 12 ][ 5 ][ 3 ];
        layoutTable = new int[ 12 ][ 5 ];
        charBuffer[ 0 ] = '.';
        charBuffer[ 1 ] = '.';
        charBuffer[ 2 ] = '.';
        bestTimes = new int[ 4 ];
        rankLanes = new int[ 4 ];
        // loadSettings runs last because it overwrites level and the other settings fields.
        savedFlagA = 0; lives = 0; loadSettings();
        
        lineStartX = new int[ 177 ];
        tempHeights = new int[ 177 ];
        levelUnlocked = new int[ 177 ];

        random = new Random();
        aiRandom = new Random();
        controls.ready = 0; }
    
}
