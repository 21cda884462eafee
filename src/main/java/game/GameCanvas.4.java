package game;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas {
	public Graphics screenGraphics;
	public Graphics backGraphics;
	public int hudFlag = 0;
	public int stage;
	public int keyReadPos = 0;
	public int baseScale;
	public int firstVisibleRow;
	public byte[] groundMap;
	public byte[] tileFlags;
	public int[] lineStartX;
	public int[] levelCount;
	public int[] levelUnlocked;
	public int hillStart;
	public int slope;
	public int baseHeight;
	public int animFrame2;
	public int cameraHeight;
	public int cameraPos;
	public Random random;
	public int[] entities;
	public int[] bossSlots;
	public int[] bulletDir;
	public int[] enemyY;
	public int[] delayValues;
	public int[] countValues;
	public int[] lanes;
	public int[] cooldowns;

	/**
	 * void updateSprites() スプライトの更新 エネミーの追跡移動処理や、その他もろもろ処理
	 */
	public void updateSprites() {
		for (int i = 4; i < 12; i++) {
			int b = i * 19;
			if (entities[b + 3] == Integer.MIN_VALUE)
				continue;
			if (entities[b + 0] == 142)	// エネミー[142]の追跡移動処理
			{
				int k;
				// Find this entity's place in the depth-sorted bossSlots, then step back to the
				// nearest earlier slot below 4 as the target to chase; if there is none, wrap and
				// search from the far end.
				for (k = 0; (k < 12) && (bossSlots[k] != i); k++);
				k--;
				for (; (k >= 0) && (bossSlots[k] >= 4); k--);
				if (k < 0)
					for (k = 11; (k >= 0) && (bossSlots[k] >= 4); k--);
				if (k >= 0) {
					if (entities[b + 1] < entities[bossSlots[k] * 19 + 1]) {
						// Sideways speed steers toward the target by 768 a frame and is clamped to
						// ±1536, so it takes two frames to reach full speed from rest.
						entities[b + 4] += 768;
						if (entities[b + 4] > 1536)
							entities[b + 4] = 1536;
					} else {
						entities[b + 4] -= 768;
						if (entities[b + 4] < -1536)
							entities[b + 4] = -1536;
					}
				} else
					entities[b + 4] = 0;
				entities[b + 1] += entities[b + 4];
				entities[b + 8] += entities[b + 6];
				// Distance wraps round the circular track: adding groundMap.length << 16 before
				// the modulo keeps the result in [0, length << 16) even after the position goes
				// negative, since Java's % keeps the dividend's sign.
				entities[b + 3] = (entities[b + 8] + (groundMap.length << 16))
						% (groundMap.length << 16);
			}
			int k;
			// k stops at the first of entities 0..3 that is not flagged 0x4004 and lies within
			// ±2560 in depth and inside a sideways window of 6912 starting 3328 left of it; k == 4
			// means no hit.
			for (k = 0; (k < 4)
					&& (((entities[k * 19 + 9] & 0x4004) != 0)
							|| (entities[b + 3] <= entities[k * 19 + 3] - 2560)
							|| (entities[b + 3] >= entities[k * 19 + 3] + 2560)
							|| (entities[b + 1] >= entities[k * 19 + 1] - 3328
									+ 6912) || (entities[b + 1] <= entities[k * 19 + 1]
							- 3328)); k++);
			if (k < 4) {
				entities[b + 3] = Integer.MIN_VALUE;
				// A hit clears flag 0x1000 if it is set and otherwise knocks the entity down:
				// speeds are zeroed, flags 0xC are set and field 5 becomes 3328.
				if ((entities[k * 19 + 9] & 0x1000) != 0)
					entities[k * 19 + 9] &= ~0x1000;
				else {
					entities[k * 19 + 6] = entities[k * 19 + 4] = 0;
					entities[k * 19 + 9] |= 0xC;
					entities[k * 19 + 10] = 0;
					entities[k * 19 + 5] = 3328;
				}
			}
			if ((entities[b + 0] == 142) || (entities[b + 0] == 134)) {
				if (entities[b + 10] > 0)
					entities[b + 10]--;
				if (entities[b + 10] <= 0) {
					// Once the countdown has run out, an entity more than 96 units ahead of the
					// camera, after wrap correction, is retired by setting its depth to
					// Integer.MIN_VALUE.
					k = entities[b + 3] - cameraPos >> 8;
					if (k < 0)
						k += groundMap.length << 8;
					if (k > 96)
						entities[b + 3] = Integer.MIN_VALUE;
				}
			}
		}
	}

	/**
	 * void renderScene() マップ(背景と敵兵)の描画
	 */
	public void renderScene() {
		int sz = (128);
		int w = 32;
		// Fixed band at 128 units: if the camera has passed its whole width, move it one lap ahead
		// so that it stays ahead of the camera after wrapping.
		if ((sz < cameraPos >> 8) && (sz + w < cameraPos >> 8))
			sz += groundMap.length << 8;
		if (sz > cameraPos >> 8)
			w = (w << 8) - (((sz << 8) - cameraPos) / 3) >> 8;
		if ((sz < levelUnlocked[firstVisibleRow]
				% (groundMap.length << 8))
				&& (sz + w >= levelUnlocked[175]
						% (groundMap.length << 8))) {
			int j;
			for (j = firstVisibleRow; (j < 176)
					&& (levelUnlocked[j] > sz + w); j++);
			for (; (j < 176) && (levelUnlocked[j] >= sz); j++) {
				screenGraphics.setColor(0x00FFFFFF);
				screenGraphics.drawLine(
						(int) lineStartX[j],
						(int) j,
						(int) lineStartX[j]
								+ levelCount[j],
						(int) j);
				screenGraphics.setColor(0x0);
				// Starts with the even or odd dash according to depth, so the stripes scroll; at
				// widths of 3 or less the divisor would be 0, so the phase is held at 0.
				int k = (w > 3) ? (levelUnlocked[j] / (w / 4)) & 0x1 : 0;
				for (; k < 8; k += 2)
					screenGraphics.drawLine(
							(int) lineStartX[j]
									+ (levelCount[j] * k >> 3),
							(int) j,
							(int) lineStartX[j]
									+ (levelCount[j]
											* (k + 1) >> 3),
							(int) j);
			}
		}
		int i;

		// i ends on the last lane pair (start, packed info) that does not begin more than 96 units
		// past the camera; it is reused for the sprite pass below.
		for (i = lanes.length - 2; (i >= 0)
				&& (lanes[i] > (cameraPos >> 8) + 96); i -= 2);
		for (int p = i; p >= 0; p -= 2) {
			if (lanes[p] + (lanes[p + 1] & 0xFF) < cameraPos >> 8)
				for (; (p > 0)
						&& (lanes[p] + (groundMap.length << 8)
								+ (lanes[p + 1] & 0xFF) - 96 >= cameraPos >> 8); p -= 2);
			if (((lanes[p + 1] & 0xFF) != 0)
					&& (cooldowns[p >> 1] - animFrame2 <= 0)) {
				sz = lanes[p];
				int y = lanes[p + 1] >> 24;
				w = lanes[p + 1] & 0xFF;
				int h = lanes[p + 1] >> 8 & 0xFF;
				if ((sz < cameraPos >> 8)
						&& (sz + w < cameraPos >> 8))
					sz += groundMap.length << 8;
				if (sz > cameraPos >> 8)
					w = (w << 8)
							- (((sz << 8) - cameraPos) / 2) >> 8;
				if ((sz < levelUnlocked[firstVisibleRow])
						&& (sz + w >= levelUnlocked[175])) {
					// 327680 is 5 << 16: lane kind 5 fills whole rows with a flat or shaded band
					// and then a pulsing green gradient.
					if ((lanes[p + 1] & 0xFF0000) == 327680) {
						int j = firstVisibleRow;
						for (; (j < 176)
								&& (levelUnlocked[j] > sz + w); j++);
						if (h == 0) {
							screenGraphics
									.setColor(0x0);
							for (; (j < 176)
									&& (levelUnlocked[j] >= sz
											+ w / 4); j++)
								screenGraphics
										.drawLine(
												(int) lineStartX[j],
												(int) j,
												(int) lineStartX[j]
														+ levelCount[j],
												(int) j);
						} else if (h == 1) {
							for (; (j < 176)
									&& (levelUnlocked[j] >= sz
											+ w / 4); j++) {
								int x = levelUnlocked[j]
										- (cameraPos >> 8);
								screenGraphics
										.setColor(0x00CF
												+ ((x >> 1 << 16) | (x >> 1 << 8)
												| (x >> 1)));
								screenGraphics
										.drawLine(
												0,
												(int) j,
												176,
												(int) j);
							}
						}
						for (; (j < 176)
								&& (levelUnlocked[j] >= sz); j++) {
							int x = levelUnlocked[j]
									- (animFrame2 << 2);
							// Triangle wave over 32 steps: brightness rises from 128 to 248 and
							// falls back, moved along by animFrame2 so it shimmers.
							int y2 = ((x & 0x10) == 0) ? (128 + ((x & 0xF) << 3))
									: (248 - ((x & 0xF) << 3));

							screenGraphics
									.setColor(y2
											<< 8);
							screenGraphics
									.drawLine(
											(int) lineStartX[j],
											(int) j,
											(int) lineStartX[j]
													+ levelCount[j],
											(int) j);
						}
					} else {
						int j = firstVisibleRow;
						for (; (j < 176)
								&& (levelUnlocked[j] > sz + w); j++);
						for (; (j < 176)
								&& (levelUnlocked[j] >= sz); j++) {
							int sx = lineStartX[j]
									+ (levelCount[j] >> 1)
									+ y * levelCount[j] / baseScale;
							int sw = h * levelCount[j] / baseScale;
							int x = levelUnlocked[j]
									- (animFrame2 << 2);
							int y2 = ((x & 0x10) == 0) ? (128 + ((x & 0xF) << 3))
									: (248 - ((x & 0xF) << 3));

							screenGraphics
									.setColor(y2
											<< 16);
							screenGraphics.drawLine(sx,
									(int) j, sx + sw,
									(int) j);
						}
					}
				}
			}
		}
		int h = 42;
		for (int k = 0; (k < 6) && ((tileFlags[0] & 0x18) != 0x18); k++) {
			int x = (cameraPos >> 8) / h + (k >> 1);
			// Seeding with the block index makes each 42-unit block place the same roadside
			// objects every frame, so nothing flickers.
			random.setSeed(x);
			int y = x * h
					+ Math.abs(random.nextInt()) % h;
			enemyY[k] = y << 8;
			byte k2 = tileFlags[(y >> 8) % groundMap.length];
			int x2 = Math.abs(random.nextInt())
					% (baseScale * 6 / 8);
			if ((k & 1) == 0) {
				delayValues[k] = (x2 + (baseScale / 2 + 36)) << 8;
				if (((k2 & 0x7) == 0) || ((k2 & 0x7) == 3))
					countValues[k] = 81;
				else if (((k2 & 0x7) == 2) || ((k2 & 0x7) == 4)
						|| ((k2 & 0x7) == 5)) {
					countValues[k] = 95;
					enemyY[k] = (x * h + (h >> 1)) << 8;
					delayValues[k] = (baseScale / 2 + 36 + (baseScale / 2 + 36 >> 1)) << 8;
				} else
					countValues[k] = 74;
			} else {
				delayValues[k] = (-x2 - (baseScale / 2 + 36)) << 8;
				if (((k2 & 0xE0) == 0) || ((k2 & 0xE0) == 96))
					countValues[k] = 81;
				else if (((k2 & 0xE0) == 64)
						|| ((k2 & 0xE0) == 128)
						|| ((k2 & 0xE0) == 160)) {
					countValues[k] = 88;
					enemyY[k] = (x * h + (h >> 1)) << 8;
					delayValues[k] = -(baseScale / 2 + 36 + (baseScale / 2 + 36 >> 1)) << 8;
				} else
					countValues[k] = 74;
				// Odd slots swap with the slot before them so that within each pair the larger
				// depth comes first, as the back-to-front merge expects.
				if (enemyY[k] > enemyY[k - 1]) {
					x = enemyY[k];
					enemyY[k] = enemyY[k - 1];
					enemyY[k - 1] = x;
				}
			}
		}
		// Sorts by descending depth so the far objects are drawn first and near ones cover them.
		for (int k = 0; k < 12; k++)
			for (int x = k + 1; x < 12; x++)
				if (entities[bossSlots[k] * 19 + 3] < entities[bossSlots[x]
						* 19 + 3]) {
					int y = bossSlots[k];
					bossSlots[k] = bossSlots[x];
					bossSlots[x] = y;
				}
		for (int k = 0; k < 4; k++)
			for (int x = k + 1; x < 4; x++)
				if (entities[bulletDir[k] * 19 + 3] < entities[bulletDir[x]
						* 19 + 3]) {
					int y = bulletDir[k];
					bulletDir[k] = bulletDir[x];
					bulletDir[x] = y;
				}
		int j = 0, k = 5;
		// Three-way merge by depth of lane objects (i), live entities (j) and roadside objects
		// (k): each step draws the farthest one and moves on only in that stream.
		while (i >= 0) {
			if (lanes[i] + (lanes[i + 1] & 0xFF) < cameraPos >> 8)
				for (; (i > 0)
						&& (lanes[i] + (groundMap.length << 8)
								+ (lanes[i + 1] & 0xFF) - 96 >= cameraPos >> 8); i -= 2);
			if (((lanes[i + 1] & 0xFF) == 0)
					&& (cooldowns[i >> 1] - animFrame2 <= 0)) {
				sz = lanes[i] << 8;
				if (sz < cameraPos)
					sz += groundMap.length << 8;
				int x = (lanes[i + 1] >> 24) << 8;
				int y = (lanes[i + 1] >> 8 & 0xFF) << 8;
				int h2 = lanes[i + 1] >> 16 & 0xFF;
				int x2 = 0;
				if ((j < 12)
						&& (entities[bossSlots[j] * 19 + 3] < cameraPos + 24576)
						&& (entities[bossSlots[j] * 19 + 3] >> 8 > sz)) {
					sz = entities[bossSlots[j] * 19 + 3];
					x = entities[bossSlots[j] * 19 + 1];
					y = entities[bossSlots[j] * 19 + 2];
					h2 = entities[bossSlots[j] * 19 + 0];
					x2 = 1;
				}
				if ((k >= 0) && (enemyY[k] > sz)
						&& ((tileFlags[0] & 0x18) != 0x18)) {
					sz = enemyY[k];
					x = delayValues[k];
					y = 0;
					h2 = countValues[k];
					x2 = 2;
				}
				if ((h2 > 3) || (h2 < 0))
					if (h2 == 127) {
						// Type 127 bobs vertically, 1 to 4 and back, over an 8-frame cycle.
						if ((animFrame2 & 0x4) == 0)
							y += ((animFrame2 & 0x3) + 1 << 8);
						else
							y += (5 - (animFrame2 & 0x3) << 8);
						drawSprite(x, y, sz, h2);

					} else
						drawSprite(x, y, sz, h2);
				else
					drawEntity(bossSlots[j]);
				if (x2 == 0)
					i -= 2;
				else if (x2 == 1)
					j++;
				else if (x2 == 2)
					k--;
			} else
				i -= 2;
		}
		for (; (k >= 0) && ((tileFlags[0] & 0x18) != 0x18);) {
			sz = enemyY[k];
			int x = delayValues[k];
			int y = 0;
			h = countValues[k];
			int x2 = 2;
			if ((j < 12)
					&& (entities[bossSlots[j] * 19 + 3] < cameraPos + 24576)
					&& (entities[bossSlots[j] * 19 + 3] >> 8 > sz)) {
				sz = entities[bossSlots[j] * 19 + 3];
				x = entities[bossSlots[j] * 19 + 1];
				y = entities[bossSlots[j] * 19 + 2];
				h = entities[bossSlots[j] * 19 + 0];
				x2 = 1;
			}
			if ((h > 3) || (h < 0))
				if (h == 127) {
					if ((animFrame2 & 0x4) == 0)
						y += ((animFrame2 & 0x3) + 1 << 8);
					else
						y += (5 - (animFrame2 & 0x3) << 8);
					drawSprite(x, y, sz, h);

				} else
					drawSprite(x, y, sz, h);
			else
				drawEntity(bossSlots[j]);
			if (x2 == 1)
				j++;
			else
				k--;
		}
		for (; (j < 12)
				&& (entities[bossSlots[j] * 19 + 3] != Integer.MIN_VALUE); j++) {
			int h2 = entities[bossSlots[j] * 19 + 0];
			if (h2 > 3)
				drawSprite(
						entities[bossSlots[j] * 19 + 1],
						entities[bossSlots[j] * 19 + 2],
						entities[bossSlots[j] * 19 + 3],
						h2);
			else
				drawEntity(bossSlots[j]);
		}
	}

	/**
	 * void drawSprite() スプライトの描画
	 */
	public void drawSprite(int y, int z, int x, int type) {
		// Depth in whole units ahead of the camera, with a wrap fix; only objects fewer than 96
		// ahead are drawn.
		int zz = x - cameraPos >> 8;
		if (zz < 0)
			zz += groundMap.length << 8;
		if (zz < 96) {
			// The size step is one per 13 units, clamped to 0..6, and is added to the frame index.
			int i = zz / 13;
			if (i < 0)
				i = 0;
			else if (i > 6)
				i = 6;
			int k = (x >> 16) % groundMap.length;
			int zz2;
			// Perspective row: 176 at distance 0, falling toward 176-380; for example, at 64 it
			// gives 176 - 24320/576 = 134.
			zz2 = 176 - zz * 380 / (zz + 512);
			int zz3 = zz2
					- ((z >> 8) - (z >> 8) * zz / 112);
			int xx = y >> 8;
			int yy = 88 - (cameraHeight >> 8)
					+ (((zz < hillStart) ? ((zz + 1) * (zz * groundMap[k]) / 2)
							: ((zz + 1 - hillStart)
									* ((zz - hillStart) * groundMap[k]) / 2
									+ baseHeight + slope * (zz - hillStart))) >> 10)
					+ (xx - xx * zz / 112);
			// A shadow frame is drawn at ground level only when the object is raised off the
			// ground.
			if (zz2 != zz3)
				drawFrame(yy, zz2, 16 + i, 0,
						screenGraphics,
						backGraphics, 176, 176);
			if (type < 0) {
				drawFrame(yy, zz3, type - i, 0,
						screenGraphics,
						backGraphics, 176, 176);
			} else
				drawFrame(yy, zz3, type + i, 0,
						screenGraphics,
						backGraphics, 176, 176);
		}
	}
}
