import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
  public static int defaultValue = 185;
  public static int gameState;
  public static int previousState;
  public static int stateArg;
  public static int frameCounter = 0;
  public static int tick;
  public static boolean loaded = false;
  public static volatile boolean running = false;

  // Bitmap fontai
  public static SpriteSheet fontSmall;
  public static SpriteSheet fontMenu;
  public static SpriteSheet aboutSprite;
  public static SpriteSheet[] spriteSheets;
  public static SpriteSheet renderer;
  public static Sprite camera;
  public static Sprite player;
  public static int camX;
  public static int camY;
  public static int mapIndex;
  public static int dirtyFlags3 = -1;
  public static int[] entryOffsets;
  public static int updateCount = 0;
  public static Graphics mapGraphics;
  public static int loadStep = -1;
  public static int[] keyStates = new int[8];
  public static int activeSlot = -1;
  public static int flags = 0;
  public static boolean actionLocked = false;
  public static boolean exitPending = false;
  public static boolean gameoverShown = false;
  public static boolean buttonsShown = false;
  public static boolean highlighting = false;
  public static boolean titleShown = false;
  public static Image titleImage = null;
  public static int camOffsetX;
  public static int camOffsetY;
  public static int stepSize = 1;
  public static int lineIndex;
  public static int cellCount;
  public static int rowCount;
  public static int hitCount;
  public static int gridWidth;
  public static int difficulty;
  public static int gameWon;
  public static int classIndex;
  public static int difficulty2;
  public static int cellWidth;
  public static int cellHeight;
  public static int currentCount;
  public static int focusedRow;
  public static int bonusTimer;
  public static int bonusCount;
  public static int leftAccuracy;
  public static int bonusTotal;
  public static int bonusCount2;
  public static int bonusLevel;
  public static int counter;
  /**
   * Slots 0..12 hold the best score per level; slot 13 holds their sum.
   */
  public static int[] bestScores = new int[14];
  public static int cursorY;
  public static int cursorIndex;
  /**
   * Level type per level index 0..12. Types 3, 4 and 5 use the bonus results layout, and type 5
   * also scores time and damage.
   */
  public static int[] levelTypes = {2, 2, 2, 3, 4, 0, 0, 0, 3, 1, 1, 5, 2};
  public static int menuIndex;
  public static int menuOffset;
  public static int page;
  public static int fadeTimer;
  public static int charPos;
  public static int flashTimer;
  public static String storyLine;
  public static String[] storyPages;
  public static boolean blinkOn;
  private static String messageText;
  private static long messageType;
  private static long messageStart;
  public static int lastSpawnTime;
  public static boolean buttonPressed;
  public static boolean fireReady;
  public static long elapsedTime;
  public static int damageTaken;
  public static int cameraMode;
  private static boolean bonusUnlocked;
  public static Image tileImage;
  public static Graphics tileGraphics;
  public static int heldKeys;
  public static int pressedKeys;

  private static void updateStoryScreen() {
    frameCounter = frameCounter + 1;
    if (!exitPending) {
      addButton(0, 0, 240, 298, 41);
      addButton(0, 285, 60, 13, 7);
      addButton(180, 285, 60, 13, 8);
      exitPending = true;
    }

    mapGraphics.setClip(0, 0, 240, 298);

    if (frameCounter==1||dirtyFlags3 != 0) {
      if (frameCounter==1) {
        tileGraphics.setColor(8098760);
        tileGraphics.fillRect(8, 81, 222, 138);

        // paginateText leaves page at -1, so the first increment reads page 0.
        page = page+1;
        storyLine = storyPages[page];

        charPos = 0;
        flashTimer = 0;
        // kiekvienam žodžiui skiriami 3 kadrai
        int tempPos=charPos;
        while (tempPos < storyLine.length()) {
          while ((tempPos < storyLine.length()) && ((storyLine.charAt(tempPos) == ' ') || (storyLine.charAt(tempPos) == '.') || (storyLine.charAt(tempPos) == ','))) {
            tempPos++;
          }
          while ((tempPos < storyLine.length()) &&
                 (storyLine.charAt(tempPos) != ' ') && (storyLine.charAt(tempPos) != '.') && (storyLine.charAt(tempPos) != ',')) {
            tempPos++;
          }
          flashTimer = flashTimer+3;
        }
      }
    }
    dirtyFlags3= 0;

    SpriteSheet.drawImage(mapGraphics,tileImage,0,0,0x14);
    drawStoryText();

    int k1;
    // Buttons 7, 8 and 41 are mapped onto the key bits 0x10000, 0x8000 and 0x4020.
    if ((k1= consumePressed()) ==7)
      pressedKeys = 65536;

    if (k1 ==8)
      pressedKeys = 32768;

    if (k1==41)
      pressedKeys = 16416;

    // A confirm while text is still revealing only shows the whole page. A second confirm jumps
    // past the 30-frame hold.
    if ((pressedKeys & 0x4020) != 0) {
      if (frameCounter < flashTimer) {
      frameCounter = flashTimer;
      charPos = storyLine.length();
        exitPending = false;
        return;
      }
      frameCounter = flashTimer + 30 + 1;
      exitPending = false;
    } else if ((pressedKeys & 0x10000) !=0) {
    // Skip marks the last page as reached and ends the hold. The check below then ends the story
    // in this same call, since 0x10000 is part of 0x14020.
    frameCounter = flashTimer+30+1;
      page= fadeTimer;
      exitPending = false;
    } else if ((pressedKeys & 0x8000) != 0) {
      storyLine= null;
      exitPending = false;
        finishLevel();
        releaseResources(true);
        while (activeSlot >= 0) popScreen();
        beginTransition(2);
        // A zero display time makes the message return on its first timer check.
        showTimedMessage(getPageText(2, 124),0L,gameState);
      dirtyFlags3 = -1;
      return;
    }

    // After the reveal the page stays up for 30 more frames. Then frameCounter goes back to 0 so
    // the next call loads the following page; on the last page it waits for a confirm.
    if (frameCounter > flashTimer+30) {
      if (page < fadeTimer) {
        frameCounter =0;
        return;
      }

      if ((pressedKeys & 0x14020) !=0) {
        storyLine = null;
        resetState(4);
        return;
      }
    } else {
      int parseEnd;
      // The reveal skips a whole run of spaces, dots and commas in one frame, but moves at most 4
      // characters into a word per frame.
      for (parseEnd = charPos; (parseEnd < storyLine.length()) && ((storyLine.charAt(parseEnd) == ' ') || (storyLine.charAt(parseEnd) == '.') || (storyLine.charAt(parseEnd) == ',')); parseEnd++) {
      }
      if (parseEnd == charPos) {
        for (; (parseEnd < storyLine.length()) && (parseEnd < charPos + 4) && (storyLine.charAt(parseEnd) != ' ') && (storyLine.charAt(parseEnd) != '.') && (storyLine.charAt(parseEnd) != ','); parseEnd++) {
        }
      }
      charPos = parseEnd;
    }
  }

  private static void drawStoryText() {
    mapGraphics.setClip(0, 0, 240, 298);
    fontMenu.setPalette(0);
    if (gameState==29) {
      SpriteSheet.revealStart = 0;
      // Only the first charPos characters are drawn. The range is reset to -1 right after so other
      // text draws in full.
      SpriteSheet.revealEnd = charPos;
      fontMenu.drawWrapped(mapGraphics, storyLine, 18, 116, 214, 0x14);
      SpriteSheet.revealStart = -1;
      SpriteSheet.revealEnd = -1;

      fontMenu.setPalette(0);
      if (page < fadeTimer) {
        fontMenu.drawString(mapGraphics, getPageText(2, 247), 120, 297, 33);
      } else if (frameCounter >= storyLine.length() >> 1) {
        fontMenu.drawString(mapGraphics,
               getPageText(2, 248), 120, 297, 33);
      }
      drawHeader(mapGraphics, 50, 0x31);
      return;
    }
    fontMenu.drawWrapped(mapGraphics, storyLine, 18, 116, 214, 0x14);
  }

  private static void paginateText(int resBlock, int formatParam, int maxLineWidth,
                            int maxHeight) {
    String blockText = getPageText(resBlock, formatParam);
    int lineWidth = 0;
    int pageBreakCount = 1;
    // Line pitch is the glyph height plus the first metrics byte. For example, 12 + 2 against a
    // maxHeight of 140 gives 10 lines a page.
    int lineHeight = fontMenu.lineHeight + (fontMenu.metrics[0] & 0xff);
    int maxLinesPerPage = maxHeight / lineHeight;
    int currentLineCount = 0;
    // Slot 0 stays 0 as the first page start. With 20 slots a text must not need more than 19
    // pages.
    int pageBreakStack[] = new int[20];
    int len = blockText.length();
    int scanIndex = 0;
    int prevBreakIndex = 0;
    while (scanIndex < len) {
      if ((blockText.charAt(scanIndex) == ' ') ||
          (blockText.charAt(scanIndex) == '-') || (scanIndex == len - 1)) {
        SpriteSheet.rangeStart = prevBreakIndex;
        if (scanIndex == len - 1) {
          SpriteSheet.rangeEnd = scanIndex + 1;
        } else {
          SpriteSheet.rangeEnd = scanIndex;
        }
        fontMenu.measure(blockText.substring(pageBreakStack[pageBreakCount]));
        lineWidth = lineWidth + SpriteSheet.measuredWidth;
        // A word that overflows starts the next line, so its own width becomes the new line width.
        // When the page is full, the break goes before that word.
        if ( (lineWidth > maxLineWidth)) {
          currentLineCount++;
          lineWidth = SpriteSheet.measuredWidth;
          if (currentLineCount >= maxLinesPerPage) {
            pageBreakStack[pageBreakCount] = prevBreakIndex;
            pageBreakCount++;
            currentLineCount = 0;
          }
        }

        prevBreakIndex = scanIndex;
      }

      // A newline ends the current line even if it is short, and may also end the page.
      if (blockText.charAt(scanIndex) == '\n') {

        SpriteSheet.rangeStart = prevBreakIndex;
        SpriteSheet.rangeEnd = scanIndex + 1;
        fontMenu.measure(blockText.substring(pageBreakStack[pageBreakCount]));

        int accumulatedWidth= lineWidth + SpriteSheet.measuredWidth;
        if (accumulatedWidth> maxLineWidth) {
          currentLineCount++;
    if (currentLineCount >= maxLinesPerPage) {
      pageBreakStack[pageBreakCount] = prevBreakIndex;
      pageBreakCount++;
      currentLineCount = 0;
        }
        }

        currentLineCount++;
        if (currentLineCount >= maxLinesPerPage) {
          pageBreakStack[pageBreakCount] = prevBreakIndex;
          pageBreakCount++;
          currentLineCount = 0;
        }
        prevBreakIndex = scanIndex;
        lineWidth = 0;
      }

      // '#' priverstinai pradeda naują puslapį
      if (blockText.charAt(scanIndex) == '#') {
        pageBreakStack[pageBreakCount] = scanIndex;
        pageBreakCount++;
        prevBreakIndex = scanIndex;
        lineWidth = 0;
        currentLineCount = 0;
      }
      scanIndex++;
    }
    // The text end closes the last page. Each page is then trimmed of leading and trailing '#' and
    // spaces.
    pageBreakStack[pageBreakCount++] = len;
    storyPages = new String[pageBreakCount - 1];
    scanIndex = 1;
    while (scanIndex < pageBreakCount) {
      int startPos = pageBreakStack[scanIndex - 1];
      int endPos = pageBreakStack[scanIndex];
      while ((blockText.charAt(startPos) == '#') ||
             (blockText.charAt(startPos) == ' ')) {
        startPos++;
      }
      while ((blockText.charAt(endPos - 1) == '#') ||
             (blockText.charAt(endPos - 1) == ' ')) {
        endPos--;
      }
      storyPages[scanIndex - 1] = blockText.substring(startPos, endPos);
      scanIndex++;
    }

    // Reset the measure range so later measuring covers whole strings. fadeTimer keeps the last
    // page index.
    SpriteSheet.rangeStart = -1;
    SpriteSheet.rangeEnd = -1;
    fadeTimer= storyPages.length - 1;
    page = -1;
    frameCounter = 0;
  }

  private static void drawStatLine(Graphics dst, int y, String label,
                                   int value) {
    fontMenu.drawString(dst, label, 22, y, 20);

    fontMenu.drawString(dst, "" + value, 218, y, 24);
  }

private static void drawResultsScreen() {
  frameCounter++;
    // Maps cellWidth 1..13 to level index 0..12, and 0 to 12.
    int k1 = (cellWidth + 13 - 1) % 13;
    int k2= levelTypes[k1];

    // The result page is drawn into the tile buffer once, on frame 1; later frames only copy it.
    // If data is missing, waitForData switches to loading and this frame is abandoned.
    if (frameCounter == 1) {
      if (waitForData()) {
        return;
      }
      drawDialog(67, 0xffffffff, 67, 48);
      aboutSprite.setPalette(2);
      if (cellWidth == 0) {
        aboutSprite.drawString(tileGraphics,
               getPageText(2, 15), 26, 62, 20);
      } else {
        aboutSprite.drawString(tileGraphics,
               getPageText(2, 3 + cellWidth - 1), 26, 62, 20);
      }
      // Level types 3, 4 and 5 use the bonus layout. The others show accuracy, bonus ratio, bonus
      // level and penalty.
      if (k2 !=3 && k2 != 4 && k2 !=5) {
        fontMenu.setPalette(0);
        drawStatLine(tileGraphics, 89,
                     getPageText(2, 70),1000* (1 + k1));
        // Accuracy shows as a percent and scores 100 points per percent, e.g. 30 of 40 gives 75%
        // and 7500.
        drawStatLine(tileGraphics, 103,
                     getPageText(2, 78) + "" +
                     (100 * bonusTimer / (bonusCount + leftAccuracy)) +
                     "%", 10000 * bonusTimer / (bonusCount + leftAccuracy));
        // With no bonus total, the full 100% and 20000 points are shown.
        if (bonusTotal > 0) {
          drawStatLine(tileGraphics, 117,
                 getPageText(2, 79) + "" +
                 (100 * bonusCount2 / bonusTotal) + "%",
                 20000 * bonusCount2 / bonusTotal);
        } else {
          drawStatLine(tileGraphics, 117,
              getPageText(2, 79) + "" + "100%",
                       20000);
        }
        drawStatLine(tileGraphics, 131,
                     getPageText(2, 80) +
                     "" + bonusLevel, bonusLevel * 300);
        drawStatLine(tileGraphics, 145, getPageText(2, 75) +
                     "" + counter, -2000 * counter);
        fontMenu.drawString(tileGraphics, getPageText(2, 36 + difficulty2), 22, 173, 20);
        fontMenu.drawString(tileGraphics, getPageText(2, 39 + difficulty2), 218, 173, 24);
      } else {//DRAW BONUS
        fontMenu.setPalette(0);
        drawStatLine(tileGraphics, 89,
                     getPageText(2, 70), 1000* (1 + k1));
        if (k2 ==5) {
          drawStatLine(tileGraphics, 103, getPageText(2, 89) + "",
                     10000 - (int) elapsedTime / 1000 * 10);
        } else {
          drawStatLine(tileGraphics, 103, getPageText(2, 86) + "" +
                       (100 * bonusTimer / (bonusCount + leftAccuracy)) + "%",
                       10000 * bonusTimer / (bonusCount + leftAccuracy));
        }
        if (k2 == 5) {
          // Each point of damage costs 200 from 10000.
          drawStatLine(tileGraphics, 145, getPageText(2, 90) + "", 10000 - damageTaken * 200);
        }
        drawStatLine(tileGraphics, 117, getPageText(2, 88) + "" + bonusLevel, bonusLevel * 300);
        drawStatLine(tileGraphics, 131, getPageText(2, 75) + "" + counter, -2000 * counter);

        fontMenu.drawString(tileGraphics, getPageText(2, 36 + difficulty2), 22, 173, 20);
        fontMenu.drawString(tileGraphics, getPageText(2, 39 + difficulty2), 218, 173, 24);
      }
      drawStatLine(tileGraphics, 201,
                 getPageText(2, 76), cursorY);
      tileGraphics.setColor(15003129);
      tileGraphics.drawLine(22, 199, 218, 199);
      tileGraphics.drawLine(22, 212, 218, 212);
      dirtyFlags3= -1;
    }

    if (!gameoverShown) {
      addButton(0, 0, 240, 298, 7);
      addButton(180, 285, 60, 13, 8);
      gameoverShown = true;
    }

    // Sprite data is dropped on frame 2, after the page is already in the tile buffer.
    if (frameCounter == 2) {
      spriteSheets = null;
      player = null;
      Sprite.frameCache = null;
      Sprite.imageCache = null;
      camera= null;
      System.gc();
    }
    dirtyFlags3 = 0;
    SpriteSheet.drawImage(mapGraphics,tileImage,0,0,20);

    // The prompt is shown for 8 of every 16 frames, and only while blinkOn is set.
    if (frameCounter % 0x10 < 0x8) {
      aboutSprite.setPalette(0);
          if (blinkOn)
      aboutSprite.drawString(
        mapGraphics,
        getPageText(2, 77),
        120, 229, 17);
    }


  int keyInput;
    if ((keyInput = consumePressed()) == 7) {
      // 81952 is 0x14020, the full confirm mask.
      pressedKeys = 81952;
    }

    if ((pressedKeys & 0x14020) != 0) {
      gameoverShown = false;
      // With cellWidth 0 the flow goes to state 40. Otherwise the level values are copied into
      // currentCount and focusedRow before state 33.
      if (cellWidth == 0) {
        gameState = 40;
        frameCounter = 0;
        return;
      }
        currentCount= cellWidth;
        focusedRow = cellHeight;
        popScreen();
        gameState = 33;
        frameCounter = 0;
    }
  }


private static void updateLoadingScreen() {
    frameCounter++;
    if (frameCounter == 1) {
      if (waitForData()) {
        return;
      }
    }
    mapGraphics.setClip(0, 0, 240, 298);
    SpriteSheet.drawImage(mapGraphics,tileImage,0,0,20);
    // Uses heldKeys, so a key already held down advances here.
    if ((heldKeys & 0x14020) != 0) {
      beginTransition(2);
      gameState = 19;
      frameCounter = 0;
    }
  }

  private static void updateTitleScreen() {
    frameCounter++;
    if (frameCounter == 1) {
      tileGraphics.setClip(0, 0, 240, 298);
      if (!titleShown) {
        clearButtons();
        addButton(0, 285, 60, 13, 7);
        titleShown = true;
      }
      SpriteSheet.drawImage(tileGraphics,titleImage,120,149,3);
      aboutSprite.setPalette(0);
      aboutSprite.drawWrapped(tileGraphics,
        getPageText(2, 123),
        120, 74, 240, 17);
      if (bonusUnlocked) {
        int k=62;
        if (classIndex== 26) {
          k = 61;
        }
        aboutSprite.drawWrapped(tileGraphics,
               getPageText(2, k),
               120, 223, 240, 17);
      }
    }

    int k1;
    if ((k1= consumePressed()) ==7)
      pressedKeys = 65536;

    SpriteSheet.drawImage(mapGraphics,tileImage,0,0,20);
    fontMenu.setPalette(0);
    fontMenu.drawString(mapGraphics,
                  getPageText(0, 7), 0, 298, 36);

    if ((pressedKeys & 0x10000) != 0) {
      gameState=39;
      frameCounter= 0;
      lineIndex = 0;
    }
  }

private static void drawStatsScreen() {
  frameCounter++;

    if (!actionLocked) {
      addButton(180, 285, 60, 13, 8);
      actionLocked= true;
    }

  int k2;
    if ((k2=consumePressed())==8)
      pressedKeys = 32768;
    // Back redraws the title image into the tile buffer, since this page painted over it.
    if ((pressedKeys & 0x8000) !=0) {
      actionLocked= false;
      popScreen();
      dirtyFlags3= -1;
      tileGraphics.setClip(0, 0, 240, 298);
      SpriteSheet.drawImage(tileGraphics,titleImage,120,149,3);
      return;
    }

    if (frameCounter==1) {
      tileGraphics.setClip(0, 0, 240, 298);
      tileGraphics.setColor(5797564);
      tileGraphics.fillRect(0, 0, 240, 298);
    aboutSprite.setPalette(0);
    aboutSprite.drawWrapped(tileGraphics,
                    getPageText(2, 65), 120, 18, 240, 3);//highscore

      drawHeader(tileGraphics, 45, 0x43);

        // paskutinis elementas laiko rezultatų sumą
        bestScores[13] = 0;
        fontMenu.setPalette(0);

    fontMenu.drawString(tileGraphics, getPageText(2, 33),
                        15, 45, 20);
    fontMenu.drawString(tileGraphics, getPageText(2, 34),
                        220, 45, 24);

        for (int k = 0; k < 13; k++) {
          if (k < gameWon) {
            bestScores[13] = bestScores[13] + bestScores[k];
            fontMenu.setPalette(0);
            fontMenu.drawString(tileGraphics, getPageText(2, 3 + k),
                            15, 63 + k * 15, 20);

            fontMenu.drawString(tileGraphics, "" + bestScores[k],
                       220, 63 + k * 15, 24);
          } else {
            fontMenu.setPalette(0);
            fontMenu.drawString(tileGraphics, getPageText(2, 3 + k),
                            15, 63 + k * 15, 20);
            fontMenu.drawString(tileGraphics, getPageText(2, 85),
                       220, 63 + k * 15, 24);
          }
        }
        fontMenu.setPalette(0);
        fontMenu.drawString(tileGraphics, getPageText(2, 94),
                        15, 262, 20);

        fontMenu.drawString(tileGraphics, "" + bestScores[13],
                   220, 262, 24);
        tileGraphics.setColor(15003129);
        tileGraphics.drawLine(14, 57, 226,57);
        tileGraphics.drawLine(14, 257, 226, 257);
    }
    SpriteSheet.drawImage(mapGraphics,tileImage,0,0,20);
  }

private static boolean waitForData() {
    // With no renderer, the current state is remembered and loading restarts from step 0 unless
    // step 5 or 6 is under way. Callers must return when this gives true.
    if (renderer == null) {
      previousState = gameState;
      if (loadStep !=6&&loadStep !=5) {
        loadStep =0;
      }
      gameState = 37;
      return true;
    }
    return false;
  }

  private static void showTimedMessage(String text, long displayTimeMillis,
                                 int returnState) {
    messageText = text;
    messageType  = displayTimeMillis;
    // -1 means the timer starts on the first draw.
    messageStart = -1L;
    previousState = returnState;
    frameCounter= 0;
    // A negative time selects state 21 with a full redraw. Any other time selects state 20 with
    // only dirty bit 1.
    if (displayTimeMillis < 0L) {
      gameState = 21;
      dirtyFlags3 = -1;
    } else {
      gameState = 20;
      dirtyFlags3 = 1;
    }
  }

private static void drawMessageTimer() {
  // Bit 2 asks for one extra loading draw and is cleared at once. Bit 1 is kept and redraws every
  // frame.
  if ((dirtyFlags3  & 2)!=0) {
    dirtyFlags3  =dirtyFlags3  & ~2;
    drawLoading(true, frameCounter);
  }

  // First frame only: diagonal hatching 2 pixels apart. Starting at -298 lets the lines cover the
  // whole 240 by 298 area.
  if (messageStart < 0L) {
    mapGraphics.setColor(11154227);
    for (int k = -298; k < 240; k = k + 2) {
      mapGraphics.drawLine(k, 0, k + 298, 298);
    }
  }
  if ((dirtyFlags3  & 1)!=0) {
    drawLoading(true, frameCounter);
  }
  long k1 = System.currentTimeMillis();
  if (messageStart < 0L) {
    messageStart = k1;
  }

  // Any key ends the message once 1 second has passed. Otherwise it ends when the display time
  // runs out, at once for a time of 0.
  if ( (pressedKeys != 0 && k1 - messageStart >= 1000L) || (k1 - messageStart >= messageType)) {
    gameState = previousState;
    dirtyFlags3 = -1;
  }
}

private static void updateMessageScreen() {
    frameCounter++;
    if (frameCounter == 1) {
      tileGraphics.setClip(0, 0, 240, 298);
      drawDialog(67, 0xffffffff, 67, 48);
      // Spacing is cut by 1 only for this message and restored right after. The two changes must
      // stay paired.
      aboutSprite.spacing[1]=
          aboutSprite.spacing[1]-1;

      aboutSprite.setPalette(0);
      aboutSprite.drawWrapped(tileGraphics,
        messageText, 120, 149, 222, 3);

      aboutSprite.spacing[1] =
          aboutSprite.spacing[1]+1;
      SpriteSheet.drawImage(mapGraphics,tileImage,0,0,20);
    }

    if (dirtyFlags3  != 0) {
      SpriteSheet.drawImage(mapGraphics,tileImage,0,0,20);
      dirtyFlags3  = 0;
    }

    if ((pressedKeys & 0x14020) != 0) {
      gameState = previousState;
      dirtyFlags3 = -1;
      frameCounter = 0;
    }
  }

  public static void goToScreen(int where) {
    // Positions are shifted down 8 bits before saving, e.g. 5120 becomes 20.
    drawProgress(player.x >> 8, player.y >> 8, (player.flags & 1)!=0,  cameraMode);
    clearActorLists();
    System.gc();
    stopSound();
    gameState = where;
    frameCounter= 0;
  }

  private static void updateEventScreen() {
    frameCounter = frameCounter + 1;

    // State 26 redraws every frame. The others draw only during the opening animation or when a
    // full redraw is asked.
    if (dirtyFlags3 == -1 || frameCounter < 13 || gameState == 26) {
      if (dirtyFlags3 == -1 && frameCounter < 4 && keyStates[activeSlot] != 11) {
        updateCamera();
        drawHud2();
      }

      mapGraphics.setColor(3889576);
      mapGraphics.setClip(0, 0, 240, 298);

      // Frames 1 to 3 close the borders towards the centre. Top and bottom bands grow to 49, 98
      // and 147 pixels; the sides grow to 39, 78 and 118.
      if (frameCounter < 4) {
        int k = (147 * frameCounter) / 3;
        int k1 = (118 * frameCounter) / 3;
        mapGraphics.fillRect(0, 0, 240, k);
        mapGraphics.fillRect(0, 298-k, 240, k);
        mapGraphics.fillRect(0, k, k1, 298 - k - k);
        mapGraphics.fillRect(240 - k1, k, k1, 298 - k - k);
        dirtyFlags3 = 0;
      } else if (frameCounter < 7) {
        mapGraphics.fillRect(0, 0, 240, 298);
        mapGraphics.setColor(0xFFFFFF);
        mapGraphics.fillRect(0x77 + frameCounter % 3, 147, 4, 4);
        dirtyFlags3 = 0;
      } else if (frameCounter < 11) {
        int k2 = (120 * (frameCounter - 6)) / 4;
        int k4 = (60 * (frameCounter - 6)) / 4;
        mapGraphics.fillRect(0, 0, 240, 298);
        mapGraphics.setColor(0xFFFFFF);
        mapGraphics.drawLine(120 - k4, 0x94, 120 + k4, 0x94);
        mapGraphics.drawLine(120 - k2, 0x95, 120 + k2, 0x95);
        mapGraphics.drawLine(120 - k4, 0x96, 120 + k4, 0x96);
        dirtyFlags3 = 0;
      } else {
        mapGraphics.setColor(3889576);
        mapGraphics.fillRect(0, 0, 240, 298);
        mapGraphics.setColor(0xFFFFFF);
        mapGraphics.drawLine(0, 52, 240, 52);
        mapGraphics.setColor(6191287);
        mapGraphics.fillRect(7, 109, 226, 120);
        mapGraphics.setColor(0xFFFFFF);
        mapGraphics.drawRect(7, 109, 226, 120);

        mapGraphics.setColor(0xFFFFFF);
        mapGraphics.drawRect(1, 95, 238, 16);
        mapGraphics.setColor(5614318);
        mapGraphics.drawRect(2, 96, 236, 14);
        mapGraphics.setColor(0xFFFFFF);
        mapGraphics.fillRect(3, 97, 235,13);

        aboutSprite.setPalette(0);
        aboutSprite.drawWrapped(
            mapGraphics,
            getPageText(1, 25),
            120, 35, 240, 0x3);

        fontMenu.setPalette(0);
        // States 26, 27 and 28 pick block 1 texts 26 to 28 and block 2 texts 106, 108 and 110.
        fontMenu.drawWrapped(mapGraphics, getPageText(1, 26 + gameState - 26), 120, 103, 240, 3);
        fontMenu.drawWrapped(mapGraphics,
                          getPageText(2,
                                      106 + ( (gameState - 26) * 2)), 120, 160,
                          200, 3);
        fontMenu.setPalette(0);
        fontMenu.drawWrapped(mapGraphics,
                          getPageText(2, 124), 120, 280, 200, 3);
        dirtyFlags3 = 0;
      }
    }
    if (!highlighting) {
      addButton(0, 285, 60, 13, 41);

      highlighting = true;
      System.out.println("next 1st event zali: "+buttonPressed);
    }
    // Only state 28 returns after its setup; 26 and 27 go on with the rest of this frame.
    if (frameCounter == 1) {
      if (gameState == 26) {
        startFirstEvent();
      }

      if (gameState == 27) {
        initGame();
      }

      if (gameState == 28) {
        initMinigame();
        return;
      }
    } else {
      // Frames 13 to 16 play drawEventFrame steps 0 to 3. Input is only taken from frame 56 on.
      if (frameCounter >= 13 && frameCounter <= 16) {
        drawEventFrame(frameCounter - 13);
        return;
      }
      if (frameCounter >= 56) {
        if (!highlighting) {
          addButton(0, 285, 60, 13, 41);

          highlighting = true;
          System.out.println("next 2nd event zali: "+buttonPressed);
        }

        int zaidejas;
        if ((zaidejas = consumePressed()) == 41) {
          buttonPressed=false;
          fireReady = true;
          pressedKeys = 81952;
        }

        mapGraphics.setColor(3889576);
        mapGraphics.fillRect(0, 0x109, 240, 30);
        drawHeader(mapGraphics, 0x43, 0x30);

        if ( (pressedKeys & 0x14020) != 0) {
          highlighting=false;
          // Confirm moves states 26, 27 and 28 to 23, 24 and 25.
          gameState -= 3;
        }
      }
    }
  }
}
