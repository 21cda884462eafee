package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {

    public int frameCounter = 0;

    public Graphics screenGraphics;
    public Graphics backGraphics;

    public StringBuffer[] labelLines;

    public int[] spriteParam;       // индекс 105 используется при загрузке уровня
    public int[] spriteOriginX;
    public int[] spriteOriginY;
    public int[] spriteAnchorX;     // бит 15: рисовать изображение слота 1 вместо собственного
    public int[] spriteAnchorY;
    public byte[] frameData;

    public int currentSprite;       // индекс спрайта, загруженного в imageCache
    public Image imageBuffer;       // изображение слота 1
    public Image imageCache;        // изображение последнего нарисованного спрайта

    public int baseScale;
    public byte[] groundMap;
    public byte[] tileFlags;

    public Image[] gradientBands;   // 6 градиентных изображений
    public int[] bgOffsets;

    public int lives = 1;
    public int animFrame2;
    public int finished;
    public int finishCount;
    public int[] enemyTypes;
    public int cameraHeight;
    public int cameraPos;
    public int activeIndex;
    public int pendingCount;
    public int playerIndex;
    public int lastEvent;
    public int bonusTimer;
    public int cameraLane;
    public int maxStage;

    public int[] entities;          // 12 записей по 19 полей
    public int[] bossSlots;
    public int[] bulletDir;
    public int[] enemyX;
    public int[] enemyY;
    public int[] delayValues;
    public int[] countValues;
    public int[] lanes;
    public int[] cooldowns;
    public int[] lapLengths;
    public int[][] accelTables;
    public int[] headerValues;

    /**
     * ◄◄ Нарисовать спрайт с заданным индексом в точке (x, y) за вычетом его начала.
     *
     * Знак индекса не учитывается. Рисуется область w×h,
     * обрезанная по текущей области отсечения g; рисование идёт в g2.
     */
    public void drawSprite(int x, int y, int index, int w, int h,
                           int effect,
                           Graphics g, Graphics g2,
                           int scaleX, int scaleY) {

        // The index may arrive negative; only its magnitude selects the sprite, so -5 and 5 draw
        // the same sprite. Index 0 with bit 15 clear loads slot 2, because slots 0 and 1 are not
        // per-sprite images.
        if (index < 0) index = -index;

        int drawX = x - spriteOriginX[index];
        int drawY = y - spriteOriginY[index];

        // Save clip parameters
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        // видимая часть спрайта
        int visX = drawX;
        int visY = drawY;

        // ◄◄ Fix on right limit ►►
        if (visX + w > clipX + clipW) {
            // Trims the width so the right edge stops at the clip edge. Example: clip 0..176, visX
            // 170, w 20 gives w 6.
            w -= (visX + w) - (clipX + clipW);
        }
        if (visY + h > clipY + clipH) {
            h -= (visY + h) - (clipY + clipH);
        }

        // ◄◄ Fix on left/top limits ►►
        if (visX < clipX) {
            // Left trimming runs after right trimming, so a sprite wider than the clip on both
            // sides is cut on both sides. Example: clip starts at 10, visX 4, w 30 gives w 24 and
            // visX 10.
            w -= clipX - visX;
            visX = clipX;
        }
        if (visY < clipY) {
            h -= clipY - visY;
            visY = clipY;
        }

        // Nothing is drawn when the sprite lies wholly outside the clip. The clip of g is left
        // unchanged in that case, so no restore is needed.
        if (w <= 0 || h <= 0) return;
        // The clip is narrowed on g while the image is drawn through g2. The narrowing only limits
        // the drawing when both refer to the same target.
        g.setClip(visX, visY, w, h);

        // ◄◄ Draw sprite ►►
        if ((spriteAnchorX[index] & 32768) == 32768) {
            // изображение слота 1, сдвинутое на якорь спрайта
            if (imageBuffer == null) {
                imageBuffer = loadSpriteImage(imageBuffer, 1);
            }
            // Bit 15 is masked off, so the low 15 bits of spriteAnchorX hold the anchor offset
            // into the shared slot-1 image.
            int bufX = drawX - (spriteAnchorX[index] & 32767);
            int bufY = drawY - spriteAnchorY[index];
            // Slot 1 is loaded once and then kept for every sprite that has bit 15 set.
            g2.drawImage(imageBuffer, bufX, bufY, 0);
        } else {
            // собственное изображение спрайта (слот index + 2), загружается при смене индекса
            if (imageCache == null || currentSprite != index) {
                currentSprite = index;
                imageCache = loadSpriteImage(imageCache, index + 2);
            }
            g2.drawImage(imageCache, drawX, drawY, 0);
        }

        // ◄◄ Restore clip ►►
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * ◄◄ Создание пустого изменяемого изображения w×h (dest не используется)
     */
    public Image createBlankImage(Image dest, int w, int h) {
        return Image.createImage(w, h);
    }

    /**
     * ◄◄ Загрузка изображения по номеру слота
     *
     * Читает смещение и длину из таблицы в начале frameData
     * и создаёт Image.
     */
    public Image loadSpriteImage(Image dest, int slot) {
        // Each slot takes 8 bytes at the start of frameData: an offset at +0 and a length at +4.
        // Example: slot 3 reads bytes 24 and 28.
        int offset = readInt(frameData, slot * 8 + 0);
        int length = readInt(frameData, slot * 8 + 4);
        return Image.createImage(frameData, offset, length);
    }

    /**
     * ◄◄ Построение шести градиентных изображений шириной 176 пикселей
     */
    public void buildGradients() {
        int depth = 95;
        // The value is 95*380/607, which is 59, so each band is 60 rows high.
        int totalH = depth * 380 / (depth + 512);  // нижняя строка градиента

        gradientBands = new Image[6];

        // шесть полос, каждая имеет 176 пикселей в ширину и totalH + 1 строк в высоту
        for (int b = 0; b < 6; b++) {
            gradientBands[b] = createBlankImage(gradientBands[b], 176, totalH + 1);
        }

        int rowY;               // последняя нарисованная строка
        int rgb;                // базовый цвет полосы

        // Полоса 0
        Graphics g0 = gradientBands[0].getGraphics();
        rgb = 0x206400;
        rowY = totalH + 1;
        for (int i = 0; i < 96; i++) {
            // The mapping is nonlinear, so several i values can give the same row. The rowY check
            // draws only the first i that reaches a new, smaller y. Rows are drawn from the bottom
            // up.
            int y = totalH - ((i * 380) / (i + 512));
            if (y >= 0 && rowY > y) {
                rowY = y;
                // All three channels get the same increment i/2, which is at most 47, added
                // straight onto the base colour. If a base channel exceeds 208, the sum carries
                // into the next channel.
                int light  = (i >> 1) << 16;
                int medium = (i >> 1) << 8;
                int dark   = (i >> 1);
                g0.setColor(rgb + light + medium + dark);
                g0.drawLine(0, y, 176, y);
            }
        }
        g0 = null;
        // The Graphics reference is dropped and GC requested between bands, which keeps peak
        // memory down on small heaps.
        System.gc();

        // Полоса 1
        Graphics g1 = gradientBands[1].getGraphics();
        rgb = 0xCF;
        rowY = totalH + 1;
        for (int i = 0; i < 96; i++) {
            int y = totalH - ((i * 380) / (i + 512));
            if (y >= 0 && rowY > y) {
                rowY = y;
                int light  = (i >> 1) << 16;
                int medium = (i >> 1) << 8;
                int dark   = (i >> 1);
                g1.setColor(rgb + light + medium + dark);
                g1.drawLine(0, y, 176, y);
            }
        }
        g1 = null;
        System.gc();

        // Полоса 2
        Graphics g2 = gradientBands[2].getGraphics();
        rgb = 0x2D5C;
        rowY = totalH + 1;
        for (int i = 0; i < 96; i++) {
            int y = totalH - ((i * 380) / (i + 512));
            if (y >= 0 && rowY > y) {
                rowY = y;
                int light  = (i >> 1) << 16;
                int medium = (i >> 1) << 8;
                int dark   = (i >> 1);
                g2.setColor(rgb + light + medium + dark);
                g2.drawLine(0, y, 176, y);
            }
        }
        g2 = null;
        System.gc();

        // Полоса 3
        Graphics g3 = gradientBands[3].getGraphics();
        rgb = 0xAE951D;
        rowY = totalH + 1;
        for (int i = 0; i < 96; i++) {
            int y = totalH - ((i * 380) / (i + 512));
            if (y >= 0 && rowY > y) {
                rowY = y;
                int light  = (i >> 1) << 16;
                int medium = (i >> 1) << 8;
                int dark   = (i >> 1);
                g3.setColor(rgb + light + medium + dark);
                g3.drawLine(0, y, 176, y);
            }
        }
        g3 = null;
        System.gc();

        // Полоса 4
        Graphics g4 = gradientBands[4].getGraphics();
        rgb = 0x0F5C00;
        rowY = totalH + 1;
        for (int i = 0; i < 96; i++) {
            int y = totalH - ((i * 380) / (i + 512));
            if (y >= 0 && rowY > y) {
                rowY = y;
                int light  = (i >> 1) << 16;
                int medium = (i >> 1) << 8;
                int dark   = (i >> 1);
                g4.setColor(rgb + light + medium + dark);
                g4.drawLine(0, y, 176, y);
            }
        }
        g4 = null;
        System.gc();

        // Полоса 5
        Graphics g5 = gradientBands[5].getGraphics();
        rgb = 0x358FA3;
        rowY = totalH + 1;
        for (int i = 0; i < 96; i++) {
            int y = totalH - ((i * 380) / (i + 512));
            if (y >= 0 && rowY > y) {
                rowY = y;
                int light  = (i >> 1) << 16;
                int medium = (i >> 1) << 8;
                int dark   = (i >> 1);
                g5.setColor(rgb + light + medium + dark);
                g5.drawLine(0, y, 176, y);
            }
        }
        g5 = null;
        System.gc();
    }

    /**
     * ◄◄ Загрузка уровня (стадии)
     *
     * Параметры:
     *   stage       – номер стадии
     *   levelSeed   – сдвиг начальных значений поля 0 у первых четырёх записей
     */
    public void loadLevel(int stage, int levelSeed) {
        byte[] laneBuf = null;      // буфер тайлов стадии
        int   reverseFlag = 0;    // зеркальный режим
        int   episodeBase = -1;   // фиксированное значение флагов в зеркальном режиме

        // Earlier images are released before the large buffers for the new stage are allocated.
        releaseImages();

        cameraLane = -1;

        // ◄◄ Пересчёт номера стадии; некоторые стадии читаются зеркально ►►
        if (stage >= 3) {
            stage = stage - 1;

            if (stage == 2) {
                stage = 3;
                reverseFlag = 1;
                episodeBase = 0x52;
                cameraLane = 1;
            } else if (stage >= 6) {
                stage = stage - 1;

                if (stage == 5) {
                    stage = 5;
                    reverseFlag = 1;
                } else if (stage >= 9) {
                    stage = 8;
                    reverseFlag = 1;
                }
            }
        }

        // ◄◄ Чтение данных из Data.dat ►►
        try {
            InputStream in = getClass().getResourceAsStream("Data.dat");
            // The level data starts 8430 bytes into the file. skip may skip fewer bytes than
            // asked, and its result is not checked.
            in.skip(8430);

            // 8 16-битных значений заголовка
            headerValues = new int[8];
            for (int i = 0; i < 8; i++) {
                headerValues[i] = in.read();
                // Each header value is 16-bit little-endian: the low byte comes first.
                headerValues[i] |= in.read() << 8;
            }

            // 4 таблицы по 65 байт
            accelTables = new int[4][];
            for (int r = 0; r < 4; r++) {
                accelTables[r] = new int[65];
                for (int i = 0; i < 65; i++) {
                    accelTables[r][i] = in.read();
                }
            }

            // ◄◄ Разбор стадий 0..stage; в буферах остаётся последняя ◄◄
            laneBuf = new byte[64];
            byte[] auxBuf = new byte[64];
            int[] blockBuf = new int[256];
            int rowIdx = 0;
            int r = 0;

            // Records are variable length and have no index, so every earlier stage is parsed only
            // to move through the stream. Only the last pass survives in the buffers and in r and
            // rowIdx.
            for (int level = 0; level <= stage; level++) {

                int header = in.read();

                if (level == stage) {

                    // тип берётся из заголовка, если не задан выше
                    if (cameraLane < 0) {
                        cameraLane = header;
                    }

                    if (cameraLane == 0) {
                        // The colour depends on the lane type before the +102 offset is applied.
                        maxStage = 0xBAA4FF;
                    } else if (cameraLane == 1) {
                        maxStage = 0xBB8833;
                    } else {
                        maxStage = 0x9C72F4;
                    }

                    cameraLane += 102;
                }

                baseScale = in.read();
                // InputStream.read returns 0..255 or -1, so this branch only fires at end of
                // stream.
                if (baseScale < 0) {
                    baseScale += 256;
                }

                int skip = in.read();
                if (skip > 127) {
                    skip -= 256;
                }

                // ◄◄ Парсинг пар (тайл, флаги) ►►
                r = 0;
                rowIdx    = 0;

                int tile = 0;   // первый тайл строки равен 0

                // A row is stored before its terminator is read. The value 127 ends the record and
                // is never stored. Rows are limited to 64 by laneBuf.
                while (tile != 0x7F) {
                    laneBuf[rowIdx] = (byte) tile;
                    auxBuf[rowIdx]  = (byte) in.read();

                    // читаем следующий тайл (127 = конец)
                    tile = in.read();
                    if (tile > 127) {
                        tile -= 256;
                    }

                    // значения >= 60 описывают блоки, привязанные к текущей строке
                    while (tile >= 0x3C && tile != 0x7F) {

                        int blockType;
                        if (tile == 61) {
                            blockType = 6;
                        } else if (tile == 62) {
                            blockType = 127;
                        } else {
                            blockType = 5;
                        }

                        // первое слово: строка * 256 + байт; второе: тип в битах 16..23, байт в битах 24..31
                        blockBuf[r + 1] = (blockType << 16);
                        // The low word packs row*256 plus a byte. Example: row 3 with byte 0x10
                        // gives 0x310. Mirroring later computes rowIdx*256 minus this value.
                        blockBuf[r + 0] = (rowIdx * 256
                                           | (in.read() & 0xFF));

                        int blockB = (in.read() & 0xFF);
                        blockBuf[r + 1] |= (blockB << 24);

                        // типы 5 и 6: ещё 2 байта
                        if (blockType > 4 && blockType < 7) {
                            int b0 = in.read();
                            if (b0 < 0) {
                                b0 = b0 + 256;
                            }
                            blockBuf[r + 1] |= (b0 << 8);

                            int b1 = in.read();
                            if (b1 < 0) {
                                b1 += 256;
                            }
                            blockBuf[r + 1] |= b1;
                        }

                        // читаем следующий тайл (127 = конец)
                        tile = in.read();
                        if (tile > 127) {
                            tile = tile - 256;
                        }

                        // blockBuf holds 256 ints, which is 128 blocks per stage.
                        r += 2;  // ◄◄ каждый блок занимает 2 int в буфере
                    }

                    rowIdx++;
                }
            }

            // ◄◄ Заполнение основных массивов результатом парсинга ◄◄
            groundMap = new byte[rowIdx];
            tileFlags = new byte[rowIdx];
            lanes     = new int[r];

            if (reverseFlag == 0) {
                // ◄◄ Обычный режим ►►
                for (int i = 0; i < rowIdx; i++) {
                    groundMap[i] = laneBuf[i];
                    tileFlags[i] = auxBuf[i];
                }
                for (int i = 0; i < r; i += 2) {
                    lanes[i + 0] = blockBuf[i + 0];
                    lanes[i + 1] = blockBuf[i + 1];
                }
            } else {
                // ◄◄ Зеркальный режим: обратный порядок и смена знака ►►
                for (int i = 0; i < rowIdx; i++) {
                    // Mirroring reverses the row order and negates each tile value.
                    groundMap[i] = (byte) -laneBuf[rowIdx - 1 - i];

                    if (episodeBase < 0) {
                        // биты 0..2 и 5..7 меняются местами, биты 3..4 остаются
                        int f = auxBuf[rowIdx - 1 - i];

                        int msb  = (f & 0x07);
                        int lsb  = (f & 0xE0) >> 5;

                        // Example: flags 0b101_10_011 become 0b011_10_101.
                        tileFlags[i] = (byte) ((msb << 5) | (f & 0x18) | (lsb << 0));
                    } else {
                        tileFlags[i] = (byte)(episodeBase);
                    }
                }
                for (int i = 0; i < r; i += 2) {
                    // The write index r-2-i reverses the order of the blocks while keeping each
                    // word pair together.
                    lanes[r - 2 - (i - 0)] = rowIdx * 256 - blockBuf[i + 0];

                    if (((blockBuf[i + 1] >> 16) & 0xFF) == 6) {
                        // тип 6: старший байт = -(старший байт + байт в битах 8..15)
                        lanes[r - 2 - (i - 1)] =
                        (-((blockBuf[i + 1] >> 24) + ((blockBuf[i + 1] >> 8) & 0xFF)) << 24)
                        | (blockBuf[i + 1] & 0xFFFFFF);
                    } else {
                        // старший байт меняет знак
                        lanes[r - 2 - (i - 1)] =
                        ((-(blockBuf[i + 1] >> 24)) << 24)
                        | (blockBuf[i + 1] & 0xFFFFFF);
                    }
                }
            }

            // ◄◄ По одному счётчику на блок ◄◄
            cooldowns = new int[lanes.length / 2];
            for (int i = 0; i < cooldowns.length; i++) {
                cooldowns[i] = 0;
            }

            // Освободить временные ссылки
            laneBuf  = null;
            auxBuf   = null;
            blockBuf = null;

            System.gc();
            // On an IOException the stream is not closed, and arrays set earlier in the method are
            // kept.
            in.close();
        } catch (IOException ignore) {
            // ошибка чтения Data.dat - игнорируем
        }

        // ◄◄ Инициализация массива записей: 12 записей × 19 полей ◄◄
        entities = new int[19 * 12];

        bossSlots   = new int[12];
        bulletDir   = new int[4];
        enemyX      = new int[4];

        // ◄◄ Первые четыре записи ◄◄
        int activeCar;

        for (activeCar = 0; activeCar < 4; activeCar++) {
            bulletDir[activeCar] = activeCar;
            enemyX[activeCar]    = activeCar;

            bossSlots[activeCar] = activeCar;

            // поле 15 = -spriteParam[105] * 256
            entities[activeCar * 19 + 15] = -(spriteParam[105]) << 8;

            // поле 1 = (-base/4 + base/2 * (i&1)) * 256
            entities[activeCar * 19 + 1] =
                ((-baseScale / 4) + (baseScale / 2) * (activeCar & 1)) << 8;

            // поле 8 = 5120 * (i&2)
            entities[activeCar * 19 + 8] = 5120 * (activeCar & 2);

            // поле 3 = поле 8 по модулю длины трассы
            entities[activeCar * 19 + 3] =
                 (entities[activeCar * 19 + 8]
               + (groundMap.length << 16))
               % (groundMap.length << 16);

            // поле 0 = значение 0..3
            entities[activeCar * 19 + 0] =
                (levelSeed + 0 + activeCar) % 4;

            // поле 9 зависит от поля 0
            int levelClass = entities[activeCar * 19 + 0];
            int carClass;
            if (levelClass == 0) {
                carClass = 0x18000;
            } else if (levelClass == 1) {
                carClass = 0x10000;
            } else if (levelClass == 2) {
                carClass = 0x10000;
            } else {
                carClass = 0x18000;
            }

            entities[activeCar * 19 + 9] = carClass | 0x2000;

            // поля 18, 12, 11, 10, 6 = 0
            entities[activeCar * 19 + 18] = 0;
            entities[activeCar * 19 + 12] = 0;
            entities[activeCar * 19 + 11] = 0;
            entities[activeCar * 19 + 10] = 0;
            entities[activeCar * 19 + 6]  = 0;

            entities[activeCar * 19 + 17] = -1;
        }

        bgOffsets = new int[5];

        // ◄◄ Записи 4..11: поле 3 = MIN_VALUE ◄◄
        for (int i = activeCar; i < 12; i++) {
            bossSlots[i]             = i;
            // MIN_VALUE marks entries 4..11 as not placed on the track.
            entities[i * 19 + 3]    = Integer.MIN_VALUE;
        }

        // ◄◄ Число ненулевых элементов в начале каждой таблицы × 64 ◄◄
        lapLengths = new int[4];
        for (int tidx = 0; tidx < 4; tidx++) {
            int len = 0;
            for (int i = 0; i < accelTables[tidx].length
                          && accelTables[tidx][i] != 0; i++) {
                len++;
            }
            lapLengths[tidx] = len << 6;
        }

        // ◄◄ Сброс счётчиков ◄◄
        bonusTimer = 0;
        enemyY     = new int[6];
        delayValues  = new int[6];
        countValues = new int[6];
        finished  = 0;
        finishCount   = 0;
        animFrame2   = 0;

        enemyTypes = new int[4];
        int rti = 0;
        while (rti < 4) {
            enemyTypes[rti++] = -1;
        }

        playerIndex   = 0;

        pendingCount = 0;
        activeIndex  = 0;

        // ◄◄ Начальная камера ◄◄
        // Позиция: (pos - 0x1400 + (len << 16)) % (len << 16)
        int posX = entities[playerIndex * 19 + 3] - 5120;
        if (posX < 0) {
            posX += groundMap.length << 16;
        }
        cameraPos = (posX + (groundMap.length << 16))
                  % (groundMap.length << 16);

        cameraHeight = entities[playerIndex * 19 + 1];

        lastEvent = 0;

        // ◄◄ Построить градиенты ►►
        buildGradients();
        frameCounter = 0;
        System.gc();
    }
}
