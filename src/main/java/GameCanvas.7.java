import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Static state and drawing for a mini game in which the player turns five pieces to steer a beam
 * across a 240 by 298 screen. Every block must be hit before the timer ends.
 */
public final class GameCanvas extends Canvas implements Runnable {
	public static Graphics screenGraphics;
	public static int flashDir;

	public static boolean gameStarted;
	public static boolean active;
	public static int cooldownTimer;
	public static boolean needsUpdate;
	public static int[] entryOffsets;

	public static int[] hitBox;
	public static int[] colBuffer;
	public static int[] pointerPos;
	public static int[] laneCooldowns;
	public static int[][] enemyLanes;
	public static int[][] pathCache;

	public static SpriteSheet tileSprites;
	public static SpriteSheet digitFont;
	public static Sprite cursor;
	public static Sprite ball;

	public static int flags = 0;
	public static int introTimer;
	public static int introPhase;

	public static int flashTimer2;

	public static boolean hitFlag;
	public static int hitIndex;
	public static boolean hudDrawn;
	public static boolean bombsDrawn = false;
	public static boolean menuOpened = false;
	public static int inputMask;
	public static int frameCounter;

	public static int menuX;

	// Each record: a count of 16-bit little-endian values, then x, y and the piece fields.
	// Type 8 records are blocks, all others are rotatable pieces indexed by their own slot.
	private static void decodeLevel() {
		int i, l = mapData.length;
		int j = 0;
		int k = 0;
		int x0, y0;
		int[] values = new int[10];
		int[] fields = new int[7];
		int f;
		byte[] src = mapData;
		for (; j < l; ) {
			// Reset per record, so a record with fewer values leaves the rest of the fields zero.
			for (int i2 = 0; i2 < 10; i2++) {
				values[i2] = 0;
			}
			i = (int) src[j++] & 0xff;
			for (int i2 = 0; i2 < i; ++i2) {
				// Each value is read low byte first and sign-extended by the short cast.
				values[i2] = (short) (((int) src[j++] & 0xff) + ((((int) src[j++] & 0xff) << 8)));
			}
			x0 = values[1];
			y0 = values[2];
			for (f = 0; f < 7; ++f)
				fields[f] = values[f + 3];
			// Pieces go to the slot named in the record, so piece records may come in any order.
			// Blocks fill the blocks array in file order.
			if (fields[0] != 8) {

				pieces[fields[1]][0] = x0;
				pieces[fields[1]][1] = y0;
				pieces[fields[1]][2] = fields[0];
				pieces[fields[1]][3] = fields[2];
				pieces[fields[1]][4] = fields[3];
				pieces[fields[1]][5] = fields[4];
				pieces[fields[1]][6] = fields[5];
			} else {
				blocks[k][0] = x0;
				blocks[k][1] = y0;
				blocks[k][2] = fields[0];
				blocks[k][3] = fields[1];
				// A moving block keeps its start point in fields 4 and 5 as the centre of its
				// swing.
				if (fields[1] != 0) {
					blocks[k][4] = x0;
					blocks[k][5] = y0;
				}

				// pieceCount counts blocks still standing, and findHit lowers it.
				pieceCount++;
				k++;
			}
		}
		System.gc();
	}

	// Traces the beam from the start point, bending at each piece it meets,
	// until it leaves the field or reflects straight back.
	private static void planPath(int x0, int y0, int oldIndex) {
		int newIndex = 0;

		boolean hit = false;
		int first = -1;
		int j = 0;
		int i;
		needsUpdate = false;
		lineCoords[0][0] = x0;
		lineCoords[0][1] = y0;
		for (i = 1; ; i++) {
			setPathStart(x0, y0, oldIndex, i);
			if ((newIndex = findHit(x0, y0, lineCoords[i][0], lineCoords[i][1], pieces, first, i)) != -1) {
				j = newIndex;
				hit = true;
				first = j;
			} else {
				hit = false;
			}

			// Blocks are checked before the no-hit break, so the last segment, which runs to the
			// field edge, still destroys blocks.
			newIndex = findHit(x0, y0, lineCoords[i][0], lineCoords[i][1], blocks, 0, i);
			if (!hit) break;
			// The new direction is the piece's orientation minus the incoming one, wrapped into
			// 0..7. For example, orientation 1 and incoming 6 gives 3.
			newIndex = (pieces[j][2] - oldIndex);
			if (newIndex < 0) newIndex += 8;
			// A result opposite the incoming direction sends the beam straight back, so tracing
			// ends there.
			if (newIndex + 4 == oldIndex) break;
			if (newIndex - 4 == oldIndex) break;

			// Keeps segmentCount at most lineCoords.length - 2, so drawing lineCoords[i + 1] stays
			// in bounds.
			if (segmentCount < lineCoords.length - 2) {
				segmentCount++;
			}
			oldIndex = newIndex;
			x0 = lineCoords[i][0];
			y0 = lineCoords[i][1];
			if (i + 1 > lineCoords.length - 1) break;
		}
	}

	private static int findHit(int x0, int y0, int x1, int y1, int[][] dst, int ignore, int dirIndex) {
		int i;
		int k;

		// Each k shifts the whole segment diagonally by k pixels, giving a tolerance of 8 pixels
		// either way. The first match wins, taking lower k first and then lower index.
		for (k = -8; k < 8 + 1; k++) {
			for (i = 0; i < dst.length; i++) {
				// Skips the piece the beam just left, which would otherwise be found again at the
				// segment start.
				if ((dst == pieces) && (i == ignore)) continue;
				if (
						(dst[i][0] >= ((x0 + k < x1 + k) ? (int) (x0 + k) : (x1 + k))) &&
								(dst[i][0] <= ((x0 + k > x1 + k) ? (int) (x0 + k) : (x1 + k))) &&

								(dst[i][1] >= ((y0 + k < y1 + k) ? (int) (y0 + k) : (y1 + k))) &&
								(dst[i][1] <= ((y0 + k > y1 + k) ? (int) (y0 + k) : (y1 + k)))
						) {
					if (((x0 + k == x1 + k) && (dst[i][0] == x1 + k)) || (y0 + k == y1 + k) && (dst[i][1] == y1 + k)) {
						if (dst == pieces) {
							// Subtracting k maps the match back onto the unshifted beam.
							lineCoords[dirIndex][0] = pieces[i][0] - k;
							lineCoords[dirIndex][1] = pieces[i][1] - k;
							return i;
						} else if ((dst == blocks)) {
							// Type 10 marks a destroyed block, so each block lowers pieceCount
							// only once. Blocks never stop the beam, and every block on the
							// segment is marked.
							if (blocks[i][2] != 10) {

								pieceCount--;
								blocks[i][2] = 10;
								placeSprite(ball, 8, blocks[i][0], blocks[i][1]);
								hitFlag = true;
								hitIndex = i;
							}
						}

					} else {
						// Segments that are not horizontal or vertical are diagonals, so a point
						// lies on one when this cross product of its offsets to both ends is zero.
						if ((y0 + k - dst[i][1]) * (dst[i][0] - x1) == (dst[i][1] - (y1 + k)) * (x0 - dst[i][0])) {
							if (dst == pieces) {
								lineCoords[dirIndex][0] = pieces[i][0] - k;
								lineCoords[dirIndex][1] = pieces[i][1] - k;
								return i;
							} else if ((dst == blocks)) {

								if (blocks[i][2] != 10) {
									pieceCount--;
									blocks[i][2] = 10;
									placeSprite(ball, 8, blocks[i][0], blocks[i][1]);
									hitFlag = true;
									hitIndex = i;
								}

							}
						}
					}
				}
			}

		}
		return -1;
	}

	private static void setPathStart(int x0, int y0, int oldIndex, int dirIndex) {
		// Directions 0, 2, 4 and 6 run to the left, top, right and bottom edges, and odd ones are
		// 45-degree diagonals. For direction 1, (100, 200) ends at (0, 100). Any other value
		// leaves the row unchanged.
		switch (oldIndex) {
			case 0:
				lineCoords[dirIndex][0] = 0;
				lineCoords[dirIndex][1] = y0;
				break;
			case 1:
				lineCoords[dirIndex][0] = 0;
				lineCoords[dirIndex][1] = lineCoords[dirIndex][0] + y0 - x0;
				break;
			case 2:
				lineCoords[dirIndex][0] = x0;
				lineCoords[dirIndex][1] = 0;
				break;
			case 3:
				lineCoords[dirIndex][0] = 240;
				// From (100, 200) this ends at (240, 60). The y may fall outside the field, and
				// the drawing clip hides that part.
				lineCoords[dirIndex][1] = -lineCoords[dirIndex][0] + x0 + y0;
				break;
			case 4:
				lineCoords[dirIndex][0] = 240;
				lineCoords[dirIndex][1] = y0;
				break;
			case 5:
				lineCoords[dirIndex][0] = 240;
				lineCoords[dirIndex][1] = lineCoords[dirIndex][0] + y0 - x0;
				break;
			case 6:
				lineCoords[dirIndex][0] = x0;
				lineCoords[dirIndex][1] = 298;
				break;
			case 7:
				lineCoords[dirIndex][0] = 0;
				lineCoords[dirIndex][1] = -lineCoords[dirIndex][0] + x0 + y0;
				break;
		}
	}

	private static void updateSprites() {
		for (int i = 0; i < blocks.length; ++i) {
			// Motion codes are -2 for left, -1 for right, 1 for up and 2 for down, reversing 16
			// pixels from home. Any moving block makes the beam be replanned every frame.
			if (blocks[i][3] != 0) {
				needsUpdate = true;
				if (blocks[i][3] == -2) blocks[i][0]--;
				else if (blocks[i][3] == -1) blocks[i][0]++;
				else if (blocks[i][3] == 1) blocks[i][1]--;
				else if (blocks[i][3] == 2) blocks[i][1]++;

				if (blocks[i][0] - blocks[i][4] == -16) blocks[i][3] = -1;
				if (blocks[i][0] - blocks[i][4] == 16) blocks[i][3] = -2;
				if (blocks[i][1] - blocks[i][5] == -16) blocks[i][3] = 2;
				if (blocks[i][1] - blocks[i][5] == 16) blocks[i][3] = 1;
			}
			// While the hit animation plays, the ball follows the struck block, which may still be
			// moving.
			if ((hitFlag) && (i == hitIndex) && (blocks[i][2] == 10)) {
				ball.x = blocks[i][0] << 8;
				ball.y = blocks[i][1] << 8;
			} else {
				if (blocks[i][2] != 10) {
					if (blinkTimer % 10 < 3) tileSprites.drawFrame(screenGraphics, 8, blocks[i][0], blocks[i][1], 0, 0, 0);
					else tileSprites.drawFrame(screenGraphics, 9, blocks[i][0], blocks[i][1], 0, 0, 0);
				}
			}
		}
	}

	private static void drawFrame() {

		screenGraphics.setColor(0x000000);
		screenGraphics.fillRect(0, 0, 240, 298);

		if (gameStarted) {
			// The timer runs only after the start and while no result banner is pending. A
			// flashTimer2 of -1 means no banner.
			if (flashTimer2 < 0) blinkTimer--;
			if (flashTimer2 > 0) flashTimer2--;
		}
		// Running out of time with blocks left starts a 12-frame failure banner, and clearing
		// every block starts a 32-frame success banner. The -1 check makes each sound start once.
		if ((blinkTimer == 0) && pieceCount > 0) {
			if (flashTimer2 == -1) {
				flashTimer2 = 12;
				flashDir = 1;
				stopSound();
				playSound(8);
			}
		}
		if (pieceCount == 0) {

			if (flashTimer2 == -1) {
				flashTimer2 = 32;
				flashDir = -1;
				stopSound();
				playSound(9);
			}
		}
		pointerX = pointerPos[0];
		pointerY = pointerPos[1];
		// initGame creates new sprites, so their shared sheet is attached on the first frame.
		if (cursor.sheet == null) {
			cursor.sheet = tileSprites;
			ball.sheet = tileSprites;
		}
		if (needsUpdate && gameStarted) {
			segmentCount = 1;
			planPath(pointerX, pointerY, 6);
		}

		drawGradient(screenGraphics, 50);
		drawGradient(screenGraphics, 52);

		screenGraphics.setColor(0x214d);
		screenGraphics.fillRect(0, 54, 240, 220);
		screenGraphics.setColor(0x4496);
		for (int i = 0; i < 240; i += 22)
			screenGraphics.drawLine(i, 54, i, 273);
		for (int i = 54; i < 274; i += 22)
			screenGraphics.drawLine(0, i, 240, i);

		tileSprites.drawFrame(screenGraphics, 11, 120, 149, 0, 0, 0);

		for (int i = 0; i < pieces.length; i++) {
			// A slot with a zero coordinate counts as empty and is not drawn.
			if ((pieces[i][0] != 0) && (pieces[i][1] != 0))
				tileSprites.drawFrame(screenGraphics, pieces[i][2], pieces[i][0], pieces[i][1], 0, 0, 0);
		}

		screenGraphics.setClip(0, 54, 240, 220);

		for (int i = 0; i < segmentCount; i++) {
			if (blinkTimer % 8 < 2) {
				screenGraphics.setColor(0xff0e00);
			} else {
				if (blinkTimer % 8 < 4) {
					screenGraphics.setColor(0xff4e00);
				} else {
					if (blinkTimer % 8 < 6) {
						screenGraphics.setColor(0xff9200);
					} else {
						screenGraphics.setColor(0xff4e00);
					}
				}
			}
			screenGraphics.drawLine(lineCoords[i][0] + 0, lineCoords[i][1] + 0, lineCoords[i + 1][0] + 0, lineCoords[i + 1][1] + 0);
		}

		screenGraphics.setClip(0, 0, 240, 298);
		// The preview sits 25 pixels diagonally toward the screen centre, so a piece at (60, 200)
		// puts it at (85, 175).
		int x0 = pieces[selected][0] - 25;
		int y0 = pieces[selected][1] - 25;
		if (pieces[selected][0] < 120) {
			x0 += 50;
		}
		if (pieces[selected][1] < 149) {
			y0 += 50;
		}

		tileSprites.drawFrame(screenGraphics, 22, x0, y0, 0, 0, 0);

		if (!cursor.isHidden()) {
			cursor.draw(screenGraphics);
			cursor.update();
		} else placeSprite(cursor, 9, pieces[selected][0], pieces[selected][1]);
		if (!ball.isHidden()) {
			ball.draw(screenGraphics);
			ball.update();
		} else {
			hitFlag = false;
			hitIndex = -1;
		}

		updateSprites();
		drawTimer(1200, 12, false);

		if ((flashTimer2 == -1) && gameStarted) {
			if (!menuOpened) {
				// Buttons are added once and rebuilt after each rotation, since menuOpened is
				// cleared then.
				clearButtons();
				addButton(pieces[0][0] - 12, pieces[0][1] - 12, 24, 24, 51);
				addButton(pieces[1][0] - 12, pieces[1][1] - 12, 24, 24, 52);
				addButton(pieces[2][0] - 12, pieces[2][1] - 12, 24, 24, 53);
				addButton(pieces[3][0] - 12, pieces[3][1] - 12, 24, 24, 54);
				addButton(pieces[4][0] - 12, pieces[4][1] - 12, 24, 24, 55);
				addButton(180, 285, 60, 13, 56);

				menuOpened = true;
			}

			int pressed = consumePressed();
			int value = pressed - 51;
			// Tapping a piece selects it and also sets a rotate bit, so it turns one step at once.
			if ((value >= 0) && (value <= 4)) {
				selected = value;
				inputMask = 0x4020;
				placeSprite(cursor, 9, pieces[selected][0], pieces[selected][1]);
			}
			if (value == 5)
				inputMask = 0x8000;
			drawHeader(screenGraphics, 50, 67);

			if ((inputMask & 0x4020) != 0) {
				menuOpened = false;
				pieces[selected][2]++;
				needsUpdate = true;
			}

			// Keeps the orientation in 0..7.
			if (pieces[selected][2] < 0)
				pieces[selected][2] += 8;
			else if (pieces[selected][2] > 7)
				pieces[selected][2] -= 8;

			// Fields 3 to 6 of the selected piece name the slot to move to for each of the four
			// mask groups.
			if ((inputMask & 0x404) != 0) {
				selected = pieces[selected][3];
				placeSprite(cursor, 9, pieces[selected][0], pieces[selected][1]);
			}

			if ((inputMask & 0x900) != 0) {
				selected = pieces[selected][4];
				placeSprite(cursor, 9, pieces[selected][0], pieces[selected][1]);
			}

			if ((inputMask & 0x1010) != 0)
			{
				selected = pieces[selected][5];
				placeSprite(cursor, 9, pieces[selected][0], pieces[selected][1]);
			}


			if ((inputMask & 0x2040) != 0) {
				selected = pieces[selected][6];
				placeSprite(cursor, 9, pieces[selected][0], pieces[selected][1]);
			}

			if ((inputMask & 0x8000) != 0) {
				endGame();
				return;
			}
		}
		if (!gameStarted) {
			updateTitle();
		}
		if (updateMenu()) return;

	}


	/**
	 * Allocates fresh state for a run. A levelIndex above 2 falls back to level 2.
	 */
	private static void initGame() {
		if (levelIndex > 2) levelIndex = 2;
		activeSprite = camera;
		cursor = new Sprite();
		Sprite.originSprite = new Sprite();
		Sprite.originSprite.x = 0;
		Sprite.originSprite.y = 0;
		ball = new Sprite();

		pieces = new int[5][7];

		blocks = new int[6][6];
		lineCoords = new int[30][2];
		if (levelIndex == 0) {
			selected = 2;
		}
		if (levelIndex == 1) {
			selected = 1;
		}
		if (levelIndex == 2) {
			selected = 2;
		}
		hitIndex = -1;
		pieces[selected][2] = 1;

		pieceCount = 0;
		gameStarted = false;
		active = true;
		cooldownTimer = 0;

		needsUpdate = true;
		flashDir = -1;
		flashTimer2 = -1;
		// With difficulty2 at 0 this gives 1200 ticks, matching the 1200 target passed to
		// drawTimer. Higher difficulty shortens it.
		blinkTimer = 6000 / (5 + difficulty2);
	}

	private static void drawTimer(int target, int factor, boolean showTarget) {
		int fromY = 34;
		int toY = 40;
		if (showTarget) {
			fromY = 32;
			toY = 38;
		}

		// factor is ticks per second. With blinkTimer 1200 and factor 12, the digits read 01:40.
		// Variant 1 is used in the last ten seconds.
		if (((blinkTimer / (factor * 600) == 0) && (blinkTimer / (factor * 60) % 10 == 0) && (((blinkTimer % (factor * 60)) / (factor * 10)) == (0)))) {
			if (((blinkTimer & 1) == 0) && (target < 0)) return;
			digitFont.setVariant(1);
		} else digitFont.setVariant(0);

		digitFont.drawFrame(screenGraphics, blinkTimer / (factor * 600), 100, fromY, 0, 0, 0);
		digitFont.drawFrame(screenGraphics, (blinkTimer / (factor * 60) % 10), 110, fromY, 0, 0, 0);
		// The colon shows only during the first half of each second.
		if (blinkTimer % factor < factor >> 1) digitFont.drawFrame(screenGraphics, 10, 120, fromY, 0, 0, 0);
		digitFont.drawFrame(screenGraphics, ((blinkTimer % (factor * 60)) / (factor * 10)), 130, fromY, 0, 0, 0);
		digitFont.drawFrame(screenGraphics, ((blinkTimer % (factor * 10)) / factor), 140, fromY, 0, 0, 0);

		for (int i = 0; i < 8; i++) {
			// The bar has eight cells, each worth target / 8 ticks, so target must be at least 8.
			if (i < blinkTimer / (target / 8)) {
				digitFont.drawFrame(screenGraphics, 11, 95 + i * 7, toY, 0, 0, 0);
			} else {
				digitFont.drawFrame(screenGraphics, 12, 95 + i * 7, toY, 0, 0, 0);
			}
		}
	}

	private static boolean updateMenu() {
		// The banner shows for the last 12 frames of the countdown and flickers every two frames.
		// flashDir -1 selects the success style.
		if ((flashTimer2 < 12) && (flashTimer2 >= 0)) {
			screenGraphics.setClip(0, 0, 240, 298);
			if (flashDir == -1) {
				if ((flashTimer2 & 3) < 2) {
					screenGraphics.setColor(0x000000);
					screenGraphics.fillRect(0, 132, 240, 34);
					screenGraphics.setColor(0x1c46);
					screenGraphics.drawLine(0, 132, 240, 132);
					screenGraphics.drawLine(0, 165, 240, 165);
					aboutSprite.setVariant(0);
				} else {
					screenGraphics.setColor(0x18ff00);
					screenGraphics.fillRect(0, 132, 240, 34);
					screenGraphics.setColor(0xa500);
					screenGraphics.drawLine(0, 132, 240, 132);
					screenGraphics.drawLine(0, 165, 240, 165);
					aboutSprite.setVariant(0);
				}
				aboutSprite.drawText(screenGraphics, getPageText(2, 119), 120, 149, 240, 3);
			} else {
				if ((flashTimer2 & 3) < 2) {
					screenGraphics.setColor(0x000000);
					screenGraphics.fillRect(0, 132, 240, 34);
					screenGraphics.setColor(0x1c46);
					screenGraphics.drawLine(0, 132, 240, 132);
					screenGraphics.drawLine(0, 165, 240, 165);
				} else {
					screenGraphics.setColor(0xff0000);
					screenGraphics.fillRect(0, 132, 240, 34);
					screenGraphics.setColor(0xa50000);
					screenGraphics.drawLine(0, 132, 240, 132);
					screenGraphics.drawLine(0, 165, 240, 165);
				}
				aboutSprite.setVariant(0);
				aboutSprite.drawText(screenGraphics, getPageText(2, 120), 120, 149, 240, 3);

			}

		}
		if (flashTimer2 == 0) {
			// When frameCounter is 25 on level 0, the level advances and play moves on to screen
			// frameCounter + 3 without the menu.
			if ((frameCounter == 25) && (levelIndex == 0)) {
				levelIndex++;
				releaseResources();
				goToScreen(frameCounter + 3);
			} else {

				if (!initialized) {
					introTimer = 0;
					introPhase = 0;
					addButton(0, 285, 40, 13, 7);
					addButton(200, 285, 60, 13, 8);

					initialized = true;
				}
				keyCode = consumePressed();

				buttonPressed = isPointerIn(0, 285, 40, 13);
				if ((keyCode == 7) || ((buttonPressed))) {
					initialized = true;
					buttonPressed = false;
					inputMask = 0x10000;
				}
				if (keyCode == 8) {
					buttonPressed = false;
					initialized = true;
					inputMask = 0x8000;
				}
				if (flashDir == 1) {
					drawHeader(screenGraphics, 41, 40);
				}
				if ((inputMask & 0x10000) != 0) {
					releaseResources();
					goToScreen(frameCounter + 3);
					return false;
				}
				// A success restarts the stage without waiting for input.
				if (((inputMask & 0x8000) != 0) || (flashDir == -1)) {
					System.out.println("Restert MINIgame NO");
					restartStage(flashDir == -1);
					return true;
				}

			}
		}
		return false;
	}

	private static void drawMessage(int text) {
		if (text != -1) {
			screenGraphics.setColor(0x393939);
			screenGraphics.fillRect(0, 0, 240, 65);
			screenGraphics.setColor(0xA1A1A1);
			screenGraphics.drawRect(0, 0, 240, 65);
			fontMenu.setVariant(0);
			fontMenu.drawText(screenGraphics, getPageText(2, text), 120, 32, 240, 3);
		}
	}

	private static void releaseResources() {

		// Clearing these flags makes the next run add its buttons again.
		initialized = false;
		highlighting = false;
		hudDrawn = false;
		bombsDrawn = false;
		menuOpened = false;

		tileSprites = null;
		digitFont = null;

		compressedMap = null;
		mapData = null;
		rawData = null;
		mapSprites = null;
		extraData = null;
		// Hands back the sprite initGame took from camera, so the origin sprite stops pointing at
		// the one initGame created.
		if (activeSprite != null) {
			camera = activeSprite;
			Sprite.originSprite = activeSprite;
			activeSprite = null;
		}
		for (int i = 0; i < enemies.length; i++)
			enemies[i] = null;
		explosionA = null;
		enemySprite = null;
		explosionC = null;
		effectSprite = null;
		enemyLanes = null;
		hitBox = null;
		colBuffer = null;
		laneCooldowns = null;
		cursor = null;
		ball = null;

		pieces = null;
		blocks = null;
		lineCoords = null;
		cursorActor = null;
		marker = null;

		enemyData = null;
		pathCache = null;
		gridCells = null;
		regionBuffers = null;
		System.gc();
	}


	private static void endGame() {
		pushScreen();
		// Remembers the current screen before switching, so it can be returned to.
		previousState = frameCounter;
		frameCounter = 17;
		setScreenWithState(8, 1);
		dirtyFlags3 = -1;
	}

	public static int screenHeight = 185;
	public static int pendingState;
	public static int previousState;
	public static int frameCounter2 = 0;
	public static boolean paused = false;
	public static SpriteSheet backgroundSprite;
	public static SpriteSheet fontTitle;
	public static SpriteSheet fontMenu;
	public static SpriteSheet aboutSprite;
	public static Sprite camera;
	public static int flashTimer3;
	public static boolean bonusActive = false;
	public static int dirtyFlags3 = -1;
	public static int lastTick;
	public static boolean highlighting = false;
	public static boolean initialized = false;

	public static int bestTime;
	public static int difficulty2;
	public static int stateTimer;
	public static int stateStep;
	public static int stateCount;
	public static int stateLimit;
	public static int stateDelay;
	public static int stateValue;
	public static int blinkTimer;
	public static int levelIndex;
	public static byte[] compressedMap;
	public static SpriteSheet mapSprites;
	public static byte[] extraData;
	public static Sprite[] enemies;
	public static Sprite explosionA;
	public static Sprite explosionC;
	public static Sprite effectSprite;
	public static Sprite cursorActor;
	public static Sprite marker;
	public static Sprite activeSprite;
	public static int[][] enemyData;
	public static int[][][] gridCells;
	public static int[][][] regionBuffers;
	public static int[][] pieces;
	public static int[][] blocks;
	public static int[][] lineCoords;
	public static int segmentCount;
	public static int selected;
	public static int pieceCount;
	public static byte[] mapData;
	public static short[] rawData;
	public static int pointerX;
	public static int pointerY;
	public static Sprite enemySprite;
	public static boolean buttonPressed;
	public static int keyCode;

	public static void clearKey() {
		menuX = -1;
	}
}
