import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
   public static Graphics screenGraphics;
   public static int screenHeight = 185;
   public static String appVersion;
   public static int frameCounter;
   public static int frame;
   public static String[] labels;
   public static int frameCounter2 = 0;
   public static int cursorIndex;
   public static boolean paused = false;
   public static SpriteSheet backgroundSprite;
   public static SpriteSheet fontTitle;
   public static SpriteSheet fontMenu;
   public static SpriteSheet aboutSprite;
   public static SpriteSheet backgroundPanel;
   public static Sprite camera;
   public static Sprite hero;
   public static int flashTimer3;
   public static int bonusCount3;
   public static int loadStep;
   public static int loadTotal;
   public static boolean bonusActive = false;
   public static int gameState = 0;
   public static int[] entryOffsets;
   public static byte[][] entryData;
   public static final int[] blockTypes = new int[] {
      0,0,0,0,1,1,0,0,0,0,2,2,1,2,1,2,2,2,2,2,1,2,2,1,2,2,1,2,2,2,2,
      5,5,5,5,5,5,5,5,5,5,5,5,5
   };
   public static boolean actionLocked = false;
   public static boolean bombsDrawn = false;
   public static boolean highlighting = false;
   public static int introTimer;
   public static int introPhase;
   public static int optionIndex;
   public static int optionCount;
   public static int difficulty2;
   public static int offsetX;
   public static int offsetY;
   public static int scrollSpeed;
   public static int tickCount;
   public static int menuSelection;
   public static boolean needRedraw = false;
   public static int messageIndex;
   public static int messageTimer;
   public static SpriteSheet tileSprites;
   public static SpriteSheet digitFont;
   public static int blinkTimer;
   public static int flashTimer2;
   public static int flashDir;
   public static int levelIndex;
   public static boolean gameStarted;
   public static boolean active;
   public static int cooldownTimer;
   public static byte[] compressedMap;
   public static byte[] mapData;
   public static short[] rawData;
   public static SpriteSheet mapSprites;
   public static byte[] extraData;
   public static Sprite[] enemies;
   public static Sprite explosionA;
   public static Sprite enemySprite;
   public static Sprite explosionC;
   public static Sprite effectSprite;
   public static Sprite activeSprite;
   public static boolean targetLocked;
   public static int remainingBombs;
   public static int frameIndex;
   public static int lastSpawnTime;
   public static int lastLaunchTime;
   public static int dirtyFlags;
   public static int introStage;
   public static int laneIndex;
   public static int savedStageY;
   public static int[][] enemyLanes;
   public static int[] hitBox;
   public static int[] colBuffer;
   public static int[] laneCooldowns;
   public static int[] waveTable;
   public static int[][][] waveLayout;
   public static int[] collisionBox;
   public static int[] laneTarget;
   public static int[] laneStart;
   public static int[] laneStep;
   public static int[] laneMarker;
   public static int mapOriginX;
   public static int mapOriginY;
   public static boolean highlightTiles;
   public static boolean gridDirty;
   public static boolean firstRun;
   public static int gridWidth2;
   public static int gridHeight;
   public static int percentCovered;
   public static int markerCount;
   public static int[][] enemyData;
   public static int[][][] gridCells;
   public static int hoverIndex;
   public static boolean buttonPressed;
   public static boolean fireReady;
   public static int[] cameraParams;
   public static Graphics backBuffer;
   public static int changeX;
   public static int changeY;
   public static int inputMask;

   private static void loadStageAssets(int step) {
      if (step == 0) {
         loadResource("/m1", true);
         digitFont = new SpriteSheet();
         digitFont.load(readEntry(0), 0);
         clearEntry(1);
         closeResource();
         // frameCounter 26, 27 and 28 open "/m2", "/m3" and "/m4".
         loadResource("/m" + (2 + frameCounter - 26), true);
         tileSprites = new SpriteSheet();
         if (frameCounter == 26) {
            tileSprites.load(readEntry(0), 0);
         }

         if (frameCounter == 27) {
            tileSprites.load(readEntry(0), 0);
            clearEntry(0);
            mapData = readEntry(1 + levelIndex);
            decodeLevel();
         }

         if (frameCounter == 28) {
            tileSprites.load(readEntry(0), 0);
            clearEntry(0);
            byte[] header = readEntry(1 + levelIndex);
            // Entries are grouped in fives: headers from 1, maps from 6, records from 11, each
            // offset by levelIndex.
            compressedMap = readEntry(6 + levelIndex);
            mapData = readEntry(11 + levelIndex);
            mapSprites = new SpriteSheet();
            mapSprites.load(readEntry(16), 0);
            extraData = readEntry(17);
            gridWidth2 = readShort(header, 0);
            gridHeight = readShort(header, 2);

            try {
               // Header layout: width at 0, height at 2, a count byte at 4, then that many shorts
               // from byte 5. A short header throws and leaves rawData partly filled.
               int count = header[4] & 255;
               rawData = new short[count];
               int index = 0;

               for(int offset = 5; index < count; offset += 2) {
                  rawData[index] = readShort(header, offset);
                  ++index;
               }

               System.gc();
            } catch (Exception ignored) {
            }

            // Runs after mapData is read, because it parses those records.
            decodeMapEntries();
            mapSprites.setBounds(0, 0, -1, -1);
         }

         closeResource();
      }

      // Step 2 does nothing; steps 1 and 3 each release one sheet.
      if (step == 1) {
         digitFont.setBounds(0, 0, -1, -1);
         digitFont.setBounds(1, 0, -1, -1);
         digitFont.release();
         System.gc();
      }

      if (step == 3) {
         tileSprites.setBounds(0, 0, -1, -1);
         tileSprites.release();
         System.gc();
      }

   }

   private static void restartLevel(boolean applyPending) {
      releaseResources();
      parseLevelData();
      resetState(8);
      hero.state = cameraParams[7];
      hero.params[23] = cameraParams[8];
      // The bonus command runs before the pending load command. Both run only when applyPending is
      // set.
      if (applyPending && bonusCount3 != 0) {
         handleCommand(bonusCount3, 100);
      }

      if (applyPending && loadTotal > 0) {
         handleCommand(loadStep, loadTotal);
         // Reset to -1 so the pending command is not applied twice.
         loadStep = -1;
         loadTotal = -1;
      }

      changeY = -1;
      changeX = -1;
      needRedraw = true;
      frameCounter = 16;
      bonusCount3 = 0;
      fontMenu.reset();
   }

   private static void placeSprite(Sprite sprite, int frameIndex, int x, int y) {
      sprite.setFrame(frameIndex);
      // Pixels become 8.8 fixed point: 120 becomes 30720.
      sprite.x = x << 8;
      sprite.y = y << 8;
      sprite.draw(screenGraphics);
      sprite.update();
   }

   private static void updateIntroScreen() {
      if (!highlighting) {
         highlighting = true;
         buttonPressed = false;
         fireReady = true;
         introTimer = 0;
         introPhase = 0;
      } else if (!buttonPressed && fireReady) {
         // The press is polled on one call and acted on the next, which clears fireReady so it
         // fires once.
         buttonPressed = isPointerIn(0, 285, 60, 13);
      } else if (buttonPressed) {
         buttonPressed = false;
         fireReady = false;
         inputMask = 81952;
      }

      if (active) {
         drawHeader(screenGraphics, 67, 48);
         // frameCounter 27 selects message 115.
         drawMessage(107 + (frameCounter - 23) * 2);
      } else {
         if (cooldownTimer > 40) {
            gameStarted = true;
            return;
         }

         ++cooldownTimer;
         // Timer values 1 to 39 show page texts 112 to 115. The game starts once the timer passes
         // 40, which skips the mask check below.
         if (cooldownTimer < 40) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 132, 240, 34);
            drawIcon(screenGraphics, 132);
            drawIcon(screenGraphics, 166);
            aboutSprite.selectFrame(0);
            aboutSprite.drawText(screenGraphics, getPageText(2, 112 + cooldownTimer / 10), 120, 149, 240, 3);
         }
      }

      // A press sets this mask at 222, which ends the message phase and moves to the countdown.
      if ((inputMask & 81952) != 0) {
         highlighting = false;
         active = false;
      }

   }

   private static void initLevelState() {
      // waveTable holds four values per level, so levelIndex is capped at 2 to keep reads inside
      // the table.
      if (levelIndex > 2) {
         levelIndex = 2;
      }

      activeSprite = camera;
      enemies[0] = new Sprite();
      Sprite.origin = new Sprite();
      Sprite.origin.x = 0;
      Sprite.origin.y = 0;
      enemies[1] = new Sprite();
      enemies[2] = new Sprite();
      enemies[3] = new Sprite();
      explosionA = new Sprite();
      enemySprite = new Sprite();
      explosionC = new Sprite();
      effectSprite = new Sprite();
      enemyLanes = new int[4][2];
      hitBox = new int[4];
      colBuffer = new int[8];
      laneCooldowns = new int[8];

      // A lane of -1 marks a free slot; a second column of 1 flags the older of two enemies
      // sharing a lane.
      for(int slot = 0; slot < enemyLanes.length; ++slot) {
         enemyLanes[slot][0] = -1;
         enemyLanes[slot][1] = -1;
      }

      remainingBombs = waveTable[levelIndex * 4 + 0];
      frameIndex = 0;
      savedStageY = 0;
      gameStarted = false;
      active = true;
      cooldownTimer = 0;
      dirtyFlags = -1;
      lastLaunchTime = 0;
      lastSpawnTime = 0;
      flashDir = -1;
      flashTimer2 = -1;
      // Difficulty 0 gives 600 frames and difficulty 1 gives 500.
      blinkTimer = 3000 / (5 + difficulty2);
   }

   private static void updateBombGame() {
      screenGraphics.setColor(0);
      screenGraphics.fillRect(0, 0, 240, 298);
      tileSprites.drawFrame(screenGraphics, 0, 120, 159, 0, 0, 0);
      if (gameStarted) {
         // blinkTimer counts down only until a flash starts. flashTimer2 is -1 only before the
         // first flash; it then counts down to 0 and stays there, so only one of the three
         // outcomes below fires and all lane play stops.
         if (flashTimer2 < 0) {
            --blinkTimer;
         }

         if (flashTimer2 > 0) {
            --flashTimer2;
         }

         // Running out of time with bombs left and filling all 16 bombs both take the 22-frame
         // path; emptying the bombs takes the 32-frame path.
         if (blinkTimer == 0 && remainingBombs > 0 && flashTimer2 == -1) {
            flashTimer2 = 22;
            flashDir = 1;
            stopSound();
            playSound(8);
         }

         if (remainingBombs == 0 && flashTimer2 == -1) {
            flashTimer2 = 32;
            flashDir = -1;
            stopSound();
            playSound(9);
         }

         if (remainingBombs == 16 && flashTimer2 == -1) {
            flashTimer2 = 22;
            flashDir = 1;
            stopSound();
            playSound(8);
         }
      }

      drawTimer(600, 8, true);

      int lane;
      for(lane = 0; lane < 8; ++lane) {
         // blinkTimer counts down, so lastSpawnTime - blinkTimer is the number of frames since the
         // last hit. A lane's lit frame clears exactly 8 frames after that hit.
         if (laneCooldowns[lane] != 0 && lastSpawnTime - blinkTimer == 8) {
            laneCooldowns[lane] = 0;
         }

         tileSprites.drawFrame(screenGraphics, 1 + laneCooldowns[lane] + lane * 2, 120, 149, 0, 0, 0);
      }

      int offset = 0;
      int i;
      if (remainingBombs != 16) {
         // Sixteen slots of 15 pixels fill the 240-pixel width: spent slots are drawn first, then
         // the remaining ones.
         for(i = 0; i < 16 - remainingBombs; ++i) {
            tileSprites.drawFrame(screenGraphics, 39, offset, 48, 0, 0, 0);
            offset += 15;
         }
      }

      for(i = 0; i < remainingBombs; ++i) {
         tileSprites.drawFrame(screenGraphics, 40, offset, 48, 0, 0, 0);
         offset += 15;
      }

      // Sheets are assigned on the first frame in which enemies[0] has none.
      if (enemies[0].sheet == null) {
         for(i = 0; i < enemies.length; ++i) {
            enemies[i].sheet = tileSprites;
         }

         explosionA.sheet = tileSprites;
         enemySprite.sheet = tileSprites;
         explosionC.sheet = tileSprites;
         effectSprite.sheet = tileSprites;
      }

      if (flashTimer2 == -1 && gameStarted) {
         int slot;
         int other;
         int target;
         for(slot = 0; slot < enemies.length; ++slot) {
            if (enemies[slot].x != 0 || enemies[slot].y != 0) {
               if (!enemies[slot].isDestroyed()) {
                  enemies[slot].draw(screenGraphics);
                  enemies[slot].update();
               } else {
                  for(lane = 0; lane < 8; ++lane) {
                     if (colBuffer[lane] != 0 && enemyLanes[slot][0] == lane) {
                        placeSprite(enemies[slot], 17, enemies[slot].x >> 8, enemies[slot].y >> 8);
                     }
                  }
               }
            }
         }

         if (!explosionA.isDestroyed()) {
            explosionA.draw(screenGraphics);
            explosionA.update();
         }

         if (!enemySprite.isDestroyed()) {
            enemySprite.draw(screenGraphics);
            enemySprite.update();
         }

         if (!explosionC.isDestroyed()) {
            explosionC.draw(screenGraphics);
            explosionC.update();
         }

         if (!effectSprite.isDestroyed()) {
            effectSprite.draw(screenGraphics);
            effectSprite.update();
         }

         // frameIndex anchors a wave. Spawns fall at 1 to 4 times waveTable[+3] frames after it,
         // and the anchor moves once waveTable[+2] frames have passed. With 20 for the spacing,
         // spawns come 20, 40, 60 and 80 frames in.
         if (frameIndex == 0 || frameIndex - blinkTimer == waveTable[levelIndex * 4 + 2]) {
            frameIndex = blinkTimer;
         }

         if (frameIndex - blinkTimer == waveTable[levelIndex * 4 + 3] || frameIndex - blinkTimer == waveTable[levelIndex * 4 + 3] * 2 || frameIndex - blinkTimer == waveTable[levelIndex * 4 + 3] * 3 || frameIndex - blinkTimer == waveTable[levelIndex * 4 + 3] * 4) {
            int spawnLane;
            if (levelIndex != 2) {
               if (savedStageY == 0) {
                  laneIndex = nextRandom() % 3;
               }

               spawnLane = waveLayout[levelIndex][laneIndex][savedStageY];
            } else {
               if (savedStageY == 0) {
                  laneIndex = nextRandom() % 3;
                  // On level 2 the pattern is drawn at random: values 0-1 pick layout 0, 2-5 pick
                  // layout 1, and 6-9 pick layout 2, always in row 0.
                  introStage = nextRandom() % 10;
                  if (introStage < 2) {
                     introStage = 0;
                  } else if (introStage < 6) {
                     introStage = 1;
                  } else {
                     introStage = 2;
                     laneIndex = 0;
                  }
               }

               spawnLane = waveLayout[introStage][laneIndex][savedStageY];
            }

            // Only the first free slot of the four takes the spawn. Another enemy already in that
            // lane is flagged as older so it is the one removed first when hit.
            for(slot = 0; slot < enemies.length; ++slot) {
               if (enemyLanes[slot][0] == -1) {
                  enemyLanes[slot][0] = spawnLane;
                  enemies[slot].x = laneStart[spawnLane * 2] << 8;
                  enemies[slot].y = laneStart[spawnLane * 2 + 1] << 8;

                  // mark an older enemy already in this lane
                  for(other = 0; other < enemies.length; ++other) {
                     if (other != slot && enemyLanes[other][0] == spawnLane) {
                        enemyLanes[other][1] = 1;
                        break;
                     }
                  }
                  break;
               }
            }

            // colBuffer counts live enemies per lane. A lane can only be hit while its count is
            // nonzero, so the decrement at a hit never goes below 0.
            ++colBuffer[spawnLane];
            // savedStageY steps through the four entries of a layout row and wraps to 0, which is
            // when a new row is chosen.
            ++savedStageY;
            if (savedStageY == 4) {
               savedStageY = 0;
            }

            dirtyFlags = spawnLane;
            lastLaunchTime = blinkTimer;
         }

         // Buttons are registered once per entry. The exit path clears bombsDrawn so the next
         // entry registers them again.
         if (!bombsDrawn) {
            System.out.println("BOMB REct");
            addButton(163, 152, 60, 17, 31);
            addButton(16, 152, 60, 17, 32);
            addButton(111, 204, 17, 60, 33);
            addButton(111, 56, 17, 60, 34);
            addButton(28, 70, 56, 56, 35);
            addButton(157, 70, 56, 56, 36);
            addButton(28, 195, 56, 56, 37);
            addButton(157, 195, 56, 56, 38);
            addButton(180, 285, 60, 13, 8);
            bombsDrawn = true;
         }

         for(slot = 0; slot < enemies.length; ++slot) {
            if (enemyLanes[slot][0] != -1 && flashTimer2 == -1) {
               lane = enemyLanes[slot][0];
               // The multiply happens before the shift, so speed times step whole pixels are added
               // in 8.8 fixed point. Speed 2 and step -1 add -512, which is 2 pixels left.
               enemies[slot].x += waveTable[levelIndex * 4 + 1] * laneStep[lane * 2] << 8;
               enemies[slot].y += waveTable[levelIndex * 4 + 1] * laneStep[lane * 2 + 1] << 8;
               hitBox[0] = (enemies[slot].x >> 8) - 5;
               hitBox[1] = (enemies[slot].y >> 8) - 5;
               hitBox[2] = (enemies[slot].x >> 8) + 5;
               hitBox[3] = (enemies[slot].y >> 8) + 5;
               if (Sprite.collides(enemies[slot].x >> 8, enemies[slot].y >> 8, collisionBox)) {
                  placeSprite(explosionA, 18, laneTarget[lane * 2], laneTarget[lane * 2 + 1]);
                  enemyLanes[slot][0] = -1;
                  enemyLanes[slot][1] = -1;
                  enemies[slot].x = 0;
                  enemies[slot].y = 0;
                  placeSprite(enemySprite, 21 + lane, 120, 149);
                  placeSprite(effectSprite, 30, laneMarker[lane * 2], laneMarker[lane * 2 + 1]);
                  --colBuffer[lane];
                  // An enemy reaching its target gives a bomb back, capped at 16; reaching 16
                  // starts the full-bombs flash.
                  if (remainingBombs < 16) {
                     ++remainingBombs;
                  }
               }
            }
         }

         // Only level 0 drops the lane hint, 10 frames after the launch.
         if (levelIndex == 0 && dirtyFlags != -1 && lastLaunchTime - blinkTimer > 10) {
            dirtyFlags = -1;
         }

         int pressed = consumePressed();
         // Each button sets a mask that the lane checks below also accept from other input bits.
         if (pressed == 31) {
            inputMask = 8256;
         }

         if (pressed == 32) {
            inputMask = 4112;
         }

         if (pressed == 33) {
            inputMask = 2304;
         }

         if (pressed == 34) {
            inputMask = 1028;
         }

         if (pressed == 35) {
            inputMask = 2;
         }

         if (pressed == 36) {
            inputMask = 8;
         }

         if (pressed == 37) {
            inputMask = 128;
         }

         if (pressed == 38) {
            inputMask = 512;
         }

         if (pressed == 8) {
            inputMask = 32768;
         }

         drawHeader(screenGraphics, 50, 67);
         target = -1;
         // Exit is handled before any lane so it wins over every other input.
         if ((inputMask & 32768) != 0) {
            bombsDrawn = false;
            actionLocked = false;
            endGame();
            return;
         }

         // If several lane bits are set, the last matching check decides the target.
         if ((inputMask & 2) != 0) {
            target = 0;
            if (colBuffer[0] != 0) {
               targetLocked = true;
            } else {
               targetLocked = false;
            }
         }

         if ((inputMask & 1028) != 0) {
            target = 1;
            if (colBuffer[1] != 0) {
               targetLocked = true;
            } else {
               targetLocked = false;
            }
         }

         if ((inputMask & 8) != 0) {
            target = 2;
            if (colBuffer[2] != 0) {
               targetLocked = true;
            } else {
               targetLocked = false;
            }
         }

         if ((inputMask & 4112) != 0) {
            target = 3;
            if (colBuffer[3] != 0) {
               targetLocked = true;
            } else {
               targetLocked = false;
            }
         }

         if ((inputMask & 8256) != 0) {
            target = 4;
            if (colBuffer[4] != 0) {
               targetLocked = true;
            } else {
               targetLocked = false;
            }
         }

         if ((inputMask & 128) != 0) {
            target = 5;
            if (colBuffer[5] != 0) {
               targetLocked = true;
            } else {
               targetLocked = false;
            }
         }

         if ((inputMask & 2304) != 0) {
            target = 6;
            if (colBuffer[6] != 0) {
               targetLocked = true;
            } else {
               targetLocked = false;
            }
         }

         if ((inputMask & 512) != 0) {
            target = 7;
            if (colBuffer[7] != 0) {
               targetLocked = true;
            } else {
               targetLocked = false;
            }
         }

         if (target != -1) {
            if (targetLocked) {
               placeSprite(explosionC, 20, laneTarget[target * 2] - 7 * laneStep[target * 2], laneTarget[target * 2 + 1] - 7 * laneStep[target * 2 + 1]);
               placeSprite(effectSprite, 29, laneMarker[target * 2], laneMarker[target * 2 + 1]);

               // remove the enemy in the targeted lane, preferring the marked older one
               slot = 0;
               while (slot < enemies.length) {
                  if (enemyLanes[slot][0] != target) {
                     ++slot;
                     continue;
                  }

                  // An unflagged first match gives way to a flagged older enemy later in the
                  // array; a flagged first match is removed directly.
                  if (enemyLanes[slot][1] == -1) {
                     for(other = slot + 1; other < enemies.length; ++other) {
                        if (enemyLanes[other][0] == target && enemyLanes[other][1] == 1) {
                           enemyLanes[other][1] = -1;
                           slot = other;
                           break;
                        }
                     }
                  }

                  enemies[slot].x = 0;
                  enemies[slot].y = 0;
                  enemyLanes[slot][0] = -1;
                  enemyLanes[slot][1] = -1;
                  break;
               }

               --colBuffer[target];
               laneCooldowns[target] = 1;
               lastSpawnTime = blinkTimer;
               if (remainingBombs > 0) {
                  --remainingBombs;
               }

               if (dirtyFlags == target) {
                  dirtyFlags = -1;
               }
            } else {
               placeSprite(effectSprite, 30, laneMarker[target * 2], laneMarker[target * 2 + 1]);
            }
         }
      }

      if (!gameStarted) {
         updateIntroScreen();
      }

      if (updateMenu()) {
         return;
      }

   }

   private static void drawGridFrame() {
      gridDirty = false;
      backBuffer.setClip(0, 0, 240, 298);
      backBuffer.setColor(0);
      backBuffer.fillRect(0, 0, 240, 298);
      drawCompressedMap();
      drawIcon(backBuffer, 41);
      drawIcon(backBuffer, 43);
      // Leading zeros are dropped but the units digit always shows: 47 draws 4 and 7, 5 draws only
      // 5, and 105 draws 1, 0 and 5.
      if (percentCovered / 100 % 10 != 0) {
         digitFont.drawFrame(backBuffer, percentCovered / 100 % 10, 190, 30, 0, 0, 0);
         digitFont.drawFrame(backBuffer, percentCovered / 10 % 10, 200, 30, 0, 0, 0);
      } else if (percentCovered / 10 % 10 != 0) {
         digitFont.drawFrame(backBuffer, percentCovered / 10 % 10, 200, 30, 0, 0, 0);
      }

      digitFont.drawFrame(backBuffer, percentCovered % 10, 210, 30, 0, 0, 0);
      digitFont.drawFrame(backBuffer, 13, 220, 30, 0, 0, 0);
      if (hoverIndex >= 0) {
         tileSprites.drawFrame(backBuffer, 22 + hoverIndex, 40, 30, 0, 0, 0);
      }

      drawGridCells();
   }

   private static void drawGridCells() {
      for(int column = 0; column < gridCells.length; ++column) {
         for(int row = 0; row < gridCells[column].length; ++row) {
            int x = gridCells[column][row][0];
            int y = gridCells[column][row][1];
            // A zero x or y means no cell was recorded. Because of this, a tile-0 cell in column 0
            // or row 0 is never drawn.
            if (x != 0 && y != 0) {
               // While highlightTiles is set, every cell is switched to state 1, and it stays
               // there after the flag clears.
               if (highlightTiles) {
                  gridCells[column][row][2] = 1;
               }

               if (gridCells[column][row][2] == 0) {
                  tileSprites.drawFrame(backBuffer, 9, x, y + 0, 0, 0, 0);
               } else {
                  tileSprites.drawFrame(backBuffer, 10, x, y + 0, 0, 0, 0);
               }
            }
         }
      }

   }

   private static void drawCompressedMap() {
      int tile = 0;

      for(int column = 0; column < gridWidth2; ++column) {
         for(int row = 0; row < gridHeight; ++row) {
            int index = column + row * gridWidth2;
            // The modulo wraps x after 12 columns (264 / 22) and y after 14 rows (308 / 22).
            int x = column * 22 % 264;
            int y = row * 22 % 308;
            if (index < 0 || index > gridWidth2 * gridHeight) {
               return;
            }

            tile = compressedMap[index] & 255;
            // 255 marks an empty cell and is not drawn; any other byte indexes rawData, so rawData
            // must have more entries than the largest tile byte used.
            if (tile >= 0 && tile != 255) {
               mapSprites.drawTile(backBuffer, rawData[tile], x, y + 0, 20);
            }

            // Cells are recorded only on the first pass, so markerCount counts each tile-0 cell
            // once. gridCells is indexed [column][row].
            if (firstRun && tile == 0) {
               gridCells[column][row][0] = x;
               gridCells[column][row][1] = y;
               gridCells[column][row][2] = 0;
               ++markerCount;
            }
         }
      }

      firstRun = false;
   }

   private static int tileTypeAt(int column, int row) {
      if (column >= 0 && column < gridWidth2 && row >= 0 && row < gridHeight) {
         short tile = rawData[compressedMap[column + row * gridWidth2] & 255];
         // rawData holds signed shorts, so a negative entry reads as type 0 rather than indexing
         // extraData. Cells outside the grid return -1.
         if (tile < 0) {
            return 0;
         }

         return extraData[tile];
      } else {
         return -1;
      }
   }

   private static boolean isBlockedAt(int x, int y) {
      // Java division truncates toward zero, so x from -21 to -1 still maps to column 0.
      int column = x / 22;
      int row = y / 22;
      if (column >= 0 && row >= 0) {
         // Nothing blocks before the game has started; after that, both solid tile types and cells
         // in state 1 block.
         if (gameStarted) {
            if (Sprite.isSolidType(tileTypeAt(column, row))) {
               return true;
            }

            if (gridCells[column][row][2] == 1) {
               return true;
            }
         }

         return false;
      } else {
         return false;
      }
   }

   // Each record is a count byte followed by that many little-endian 16-bit values.
   private static void decodeMapEntries() {
      int entry = 0;
      int pos = 0;
      int[] values = new int[10];
      int[] props = new int[7];
      byte[] data = mapData;

      while(pos < data.length) {
         for(int k = 0; k < 10; ++k) {
            // Cleared for every record so a short record leaves zeros in unused slots instead of
            // the previous record's values.
            values[k] = 0;
         }

         int count = data[pos++] & 255;

         for(int k = 0; k < count; ++k) {
            // Each value is two bytes, low byte first, cast to short so it is signed: bytes 16 and
            // 1 give 16 + 256 = 272, and bytes 255 and 255 give -1. A count above 10 overruns
            // values and throws.
            values[k] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
         }

         // values[0] is never read; slots 1 and 2 are the position and slots 3 to 9 become props.
         int posX = values[1];
         int posY = values[2];

         for(int k = 0; k < 7; ++k) {
            props[k] = values[k + 3];
         }

         // Only records whose first prop is 2 take an enemyData row, in file order. More such
         // records than enemyData rows throws. A first prop of 0 sets the map origin instead, and
         // any other value is skipped.
         if (props[0] == 2) {
            enemyData[entry][0] = posX;
            enemyData[entry][1] = posY;
            enemyData[entry][2] = props[0];
            enemyData[entry][3] = props[1];
            enemyData[entry][4] = props[2];
            enemyData[entry][5] = props[3];
            enemyData[entry][6] = props[4];
            enemyData[entry][7] = props[5];
            enemyData[entry][8] = props[6];
            if (props[6] == 2) {
               // Snaps to the 22-pixel grid, for example 50 becomes 44.
               enemyData[entry][0] = posX / 22 * 22;
               enemyData[entry][1] = posY / 22 * 22;
               // A negative props[1] is stored as its magnitude with 6 in column 4; a positive one
               // keeps its value with 4.
               if (props[1] > 0) {
                  enemyData[entry][4] = 4;
               } else {
                  enemyData[entry][4] = 6;
                  enemyData[entry][3] = -props[1];
               }
            }

            ++entry;
         } else if (props[0] == 0) {
            mapOriginX = posX / 22 * 22;
            mapOriginY = posY / 22 * 22;
         }
      }

      // Rows left unfilled get -1 in column 8, which marks them as empty.
      while(entry < enemyData.length) {
         enemyData[entry][8] = -1;
         ++entry;
      }

      System.gc();
   }
}
