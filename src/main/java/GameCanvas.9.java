import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Level parsing, actor registration, scene setup and the stepwise level loader.
public final class GameCanvas extends Canvas implements Runnable {

    public static void registerActor(Sprite actor) {
        if (parsingLevel) {
            // The spawn id is taken before the skip check, so a skipped record still uses up its
            // index. Ids follow record order, since parseLevelData resets parseIndex to 0, and
            // stay the same each time the same level is parsed again.
            actor.spawnId = parseIndex++;
            // Actors whose spawn id was recorded as removed are not registered again.
            for (int i = 0; i < skippedCount; i++) {
                if (actor.spawnId == skippedIds[i]) {
                    return;
                }
            }
        } else {
            // Actors created outside level parsing get -1, so markRemoved never records their id.
            actor.spawnId = -1;
        }
        if (actor.layer == -1) {
            // When all 48 slots are taken, the actor falls through and is stored in no list.
            if (activeCount < 48) {
                activeObjects[activeCount] = actor;
                activeCount++;
                return;
            }
        } else {
            if (actor.layer == 0) {
                // Ring buffer: the oldest entry is overwritten once it is full.
                tileObjects[tileObjectCount % 96] = actor;
                tileObjectCount++;
                return;
            }
            // Past 500 actors nothing is stored: not in activeActors, flaggedActors or any
            // per-type list.
            if (actorCount < 500) {
                activeActors[actorCount] = actor;
                actorCount++;
                if ((actor.type & 0x100) != 0) {
                    flaggedActors[flaggedCount] = actor;
                    flaggedCount++;
                }
                // The per-type lists below are filled only during parsing. Actors registered later
                // go only into activeActors and, with bit 0x100, into flaggedActors.
                if (parsingLevel) {
                    if (actor.type == 1044) {
                        chestActors[chestCount] = actor;
                        chestCount++;
                    }
                    if (actor.type == 1045) {
                        doorActors[doorCount] = actor;
                        doorCount++;
                    }
                    if (actor.type == 1046) {
                        explosionSprites[explosionCount] = actor;
                        explosionCount++;
                    }
                    if (actor.type == 25) {
                        bossSprites[bossCount] = actor;
                        bossCount++;
                    }
                    if (actor.type == 1076) {
                        platformActors[platformCount] = actor;
                        platformCount++;
                    }
                    if (actor.type == 1050) {
                        effectSprites[effectCount] = actor;
                        effectCount++;
                    }
                    // enemyActors and bulletActors are allocated at load step 68 only for worlds
                    // 3, 4 and 5.
                    if (actor.type == 101) {
                        enemyActors[enemyCount] = actor;
                        enemyCount++;
                    }
                    if (actor.type == 120) {
                        bulletActors[bulletCount] = actor;
                        bulletCount++;
                    }
                    if (actor.type == 110) {
                        type110Count++;
                    }
                    if (actor.type == 118) {
                        type118Count++;
                    }
                }
            }
        }
    }

    public static void markRemoved(Sprite actor) {
        if (actor == null) {
            return;
        }
        // The id is recorded only while removedIds has room. The 0x80000 flag and removalPending
        // are set either way.
        if (actor.spawnId != -1 && removeCount < removedIds.length) {
            removedIds[removeCount++] = actor.spawnId;
        }
        actor.flags |= 0x80000;
        removalPending = true;
    }

    // ------------------------------------------------------------------ state init

    private static void resetState(int mode) {
        scrollTileX = 0;
        scrollTileY = 0;
        menuX = -1;
        if ((mode & 1) != 0) {
            resetLevelVars();
            clearActorLists();
        }
        if ((mode & 2) != 0) {
            bonusScore = 0;
            bonusFlags = 0;
            bonusTimer = 0;
            type110Count = 0;
            bonusTotal = 0;
            bonusLevel = 0;
            // Mode 0xff sets every bit but keeps levelTime.
            if (mode != 0xff) levelTime = 0;
            parseLevelData();
        }
        if ((mode & 4) != 0 || (mode & 8) != 0) {
            setLoadMode(2);
            cameraFlag = -1;
            cameraFlag2 = -1;
            needRedraw = true;
            screenMode = 16;
            stopSound();
            Sprite.globalTimer = 0;
            lastFrameTime = System.currentTimeMillis();
            pausedTime = 0L;
            Sprite.hidden = false;
            levelStartTime = lastFrameTime = System.currentTimeMillis();
            damageTaken = 0;
        }
        if ((mode & 4) != 0) {
            int song;
            // Worlds 3 and 4 share song 4; world 2 and any other world get song 1.
            switch (worldIndex) {
                case 0:
                    song = 2;
                    break;
                case 3:
                case 4:
                    song = 4;
                    break;
                case 1:
                    song = 3;
                    break;
                case 5:
                    song = 5;
                    break;
                default:
                    song = 1;
                    break;
            }
            playSound(song);
        }
        stepCounter = 0;
        // These level-specific hooks run for every mode, after the bit-selected resets.
        if (levelIndex == 6) {
            restartSpecialLevel();
        }
        if (levelIndex == 12) {
            Sprite.focusSprite.sheet.setAnimation(0);
        }
    }

    private static void clearLevel() {
        if (camera != null) {
            camera.x = 0;
            camera.y = 0;
        }
        cameraPanX = 0;
        cameraPanY = 0;
        tileLookup = null;
        collisionData = null;
        tileImages = null;
        levelPalette = null;
        levelRecords = null;
        clearPage(3);
        loadedLevel = -1;
        // resetLevelVars runs only when the level changes. Restarting the same level keeps
        // savedX/savedY, the removed and skipped ids and cameraMode, so the next parse can start
        // from the saved position.
        if (lastLevel != levelIndex) {
            resetLevelVars();
        }
        System.gc();
        clearActorLists();
    }

    private static void clearActorLists() {
        int i;
        // Null arrays are skipped because these lists exist only after load step 68. The enemy and
        // bullet arrays exist only for worlds 3..5.
        if (activeObjects != null) {
            for (i = 0; i < 48; i++) activeObjects[i] = null;
        }
        activeCount = 0;

        if (tileObjects != null) {
            for (i = 0; i < 96; i++) tileObjects[i] = null;
        }
        tileObjectCount = 0;

        if (activeActors != null) {
            for (i = 0; i < 500; i++) activeActors[i] = null;
        }
        actorCount = 0;

        if (effectSprites != null) {
            for (i = 0; i < 8; i++) effectSprites[i] = null;
        }
        effectCount = 0;

        if (enemyActors != null) {
            for (i = 0; i < 200; i++) enemyActors[i] = null;
        }
        enemyCount = 0;

        if (bulletActors != null) {
            for (i = 0; i < 200; i++) bulletActors[i] = null;
        }
        bulletCount = 0;

        if (bossSprites != null) {
            for (i = 0; i < 8; i++) bossSprites[i] = null;
        }
        bossCount = 0;

        if (platformActors != null) {
            for (i = 0; i < 10; i++) platformActors[i] = null;
        }
        platformCount = 0;

        // Static sprite references are cleared so no sprite from the old level stays reachable.
        Sprite.cachedSprite = null;
        Sprite.linkedSprite = null;
        Sprite.pendingSprite = null;
        Sprite.trackedSprite = null;
        Sprite.attachedSprite = null;
        Sprite.heldSprite = null;
        Sprite.anchorSprite = null;
        Sprite.spawnerSprite = null;
        Sprite.ownerSprite = null;
        Sprite.partnerSprite = null;
        Sprite.sourceSprite = null;
        if (flaggedActors != null) {
            for (i = 0; i < 192; i++) flaggedActors[i] = null;
        }
        flaggedCount = 0;

        if (chestActors != null) {
            for (i = 0; i < 16; i++) chestActors[i] = null;
        }
        chestCount = 0;

        if (doorActors != null) {
            for (i = 0; i < 8; i++) doorActors[i] = null;
        }
        doorCount = 0;

        if (explosionSprites != null) {
            for (i = 0; i < 16; i++) explosionSprites[i] = null;
        }
        explosionCount = 0;

        // decorSprites has no count to reset.
        if (decorSprites != null) {
            for (i = 0; i < 20; i++) decorSprites[i] = null;
        }

        resetCounters();
    }

    private static void resetCounters() {
        gameState = 0;
        pendingTransition = -1;
        initialState = 1;
        countdownTimer = 0;
        countdownStep = 0;
        activeDialog = -1;
        cameraFlag = -1;
        cameraFlag2 = -1;
        saveFlag = -1;
        loadFlag = -1;
        cameraSnapped = false;
        targetX = -1;
        targetY = -1;
        targetId = -1;
        menuX = -1;
        cameraXLocked = false;
        cameraYLocked = false;
        cameraFrozen = false;
        overlayPhase = 0;
        lastSelected = -1;
        activeSprite = null;
        System.gc();
    }

    // Runs one step of level loading per call and draws the progress bar.
    private static void loadStep() {
        if (loadProgress == 1) {
            // Sound is stopped once, on the first step.
            stopSound();
        }
        drawLoading(false, loadProgress);
        int i = (120 * loadProgress) / 72;
        screenGraphics.setColor(15003129);
        screenGraphics.fillRect(120 - i, 239, i << 1, 6);
        screenGraphics.setColor(5995903);
        screenGraphics.drawRect(120 - i, 239, i << 1, 6);
        // While dirtyFlags3 is nonzero the call only draws and clears it, and the step number
        // stays the same. Its initial value is -1, so the first call only draws.
        if (dirtyFlags3 != 0) {
            dirtyFlags3 = 0;
        } else {
            loadProgress++;
            if (loadProgress == 2) {
                releaseResources(true);
            } else if (loadProgress == 3) {
                fontMenu.setFrameRange(0, 16, 25, -1);
                loadSounds(false);
            } else if (loadProgress == 4) {
                // Step 4 opens /s2, which stays open through step 36. Steps 5..35 read sheet
                // entries 0..30 and step 36 reads entries 31..39.
                spriteSheets = new SpriteSheet[31];
                loadResource("/s2", false);
            } else if (loadProgress >= 5 && loadProgress <= 35) {
                int idx = loadProgress - 5;
                // Example: mask 56 has bits 3, 4 and 5 set, so that sheet is loaded only for
                // worlds 3, 4 and 5. Sheets left null are skipped in steps 37..67.
                if ((actorFlagMask[idx] & (1 << worldIndex)) != 0) {
                    spriteSheets[idx] = new SpriteSheet();
                    spriteSheets[idx].load(readEntry(idx), 0);
                    clearEntry(idx);
                }
            } else if (loadProgress == 36) {
                if (spriteSheets[1] != null) {
                    if (worldIndex == 0) {
                        SpriteSheet ss = spriteSheets[1];
                        // frameData holds 5 ints per frame. This sets field 1 of every frame in
                        // group 94.
                        for (int j = 0; j < ss.counts[94]; j++) {
                            ss.frameData[5 * (ss.frameOffsets[94] + j) + 1] = 1;
                        }
                    }
                    for (int k = 0; k < 9; k++) {
                        spriteSheets[1].setFrameData(k, readEntry(31 + k));
                    }
                }
                closeResource();
            } else if (loadProgress >= 37 && loadProgress <= 67) {
                int ii = loadProgress - 37;
                if (spriteSheets[ii] != null) {
                    if (ii == 0 && worldIndex != 3 && worldIndex != 4 && worldIndex != 5) {
                        spriteSheets[ii].setFrameRange(0, 0, -1, -1);
                    } else if (ii == 15 && levelIndex == 8) {
                        spriteSheets[ii].setFrameRange(2, 0, -1, -1);
                        spriteSheets[ii].setFrameRange(0, 0, -1, 2);
                        spriteSheets[ii].setFrameRange(1, 10, -1, 2);
                    } else if (ii == 16 && levelIndex == 8) {
                        spriteSheets[ii].setFrameRange(5, 0, -1, -1);
                        for (int l = 6; l < 8; l++) {
                            spriteSheets[ii].setFrameRange(l, 0, 8, 5);
                            spriteSheets[ii].setFrameRange(l, 9, -1, -1);
                        }
                        for (int i1 = 8; i1 < 10; i1++) {
                            spriteSheets[ii].setFrameRange(i1, 0, 8, 5);
                        }
                        for (int j1 = 0; j1 < 5; j1++) {
                            spriteSheets[ii].setFrameRange(j1, 0, -1, j1 + 5);
                        }
                    } else if (ii == 17 && levelIndex == 8) {
                        spriteSheets[ii].setFrameRange(1, 0, -1, -1);
                        spriteSheets[ii].setFrameRange(0, 0, -1, 1);
                    } else if (ii == 23 && levelIndex == 8) {
                        spriteSheets[ii].setFrameRange(2, 0, -1, -1);
                        spriteSheets[ii].setFrameRange(0, 0, -1, 2);
                    } else if (ii == 25 && levelIndex == 8) {
                        // << binds tighter than &, so the old low byte moves into the top byte and
                        // the low 24 bits become 0xffffaf. For example 0x000080 becomes
                        // 0x80ffffaf. Entry 0 is left unchanged.
                        for (int k1 = 1; k1 < spriteSheets[ii].palettes[0].length; k1++) {
                            spriteSheets[ii].palettes[0][k1] =
                                    spriteSheets[ii].palettes[0][k1] << 8 & ~0xffffff | 0xffffaf;
                        }
                    } else if ((ii != 20 || levelIndex != 8) && (ii != 11 || worldIndex != 3 && worldIndex != 4 && worldIndex != 5)) {
                        if (ii == 19) {
                            if (levelIndex != 11) {
                                spriteSheets[ii].setFrameRange(0, 0, 6, -1);
                            }
                        } else if (ii != 5 && ii != 9 && ii != 10 && ii != 12 && ii != 29 && ii != 25 && ii != 17
                                && ii != 24 && ii != 19) {
                            spriteSheets[ii].setFrameRange(0, 0, -1, -1);
                            if (ii == 15) {
                                spriteSheets[ii].setFrameRange(1, 10, -1, 0);
                            }
                            if (ii == 20) {
                                spriteSheets[ii].setFrameRange(1, 4, -1, 0);
                            }
                            // This is true for sheet 28 always and for sheet 23 only in level 11.
                            if ((ii == 23 || ii == 28) && (ii != 23 || levelIndex == 11)) {
                                spriteSheets[ii].setFrameRange(1, 0, -1, -1);
                            }
                            if (ii == 16) {
                                for (int l1 = 1; l1 < 3; l1++) {
                                    spriteSheets[ii].setFrameRange(l1, 0, 8, 0);
                                    spriteSheets[ii].setFrameRange(l1, 9, -1, -1);
                                }
                                for (int i2 = 3; i2 < 5; i2++) {
                                    spriteSheets[ii].setFrameRange(i2, 0, 8, 0);
                                }
                            }
                            spriteSheets[ii].setAnimation(0);
                            // Sheets 15, 16 and 20 keep their state without a reset after
                            // setAnimation(0).
                            if (ii != 15 && ii != 20 && ii != 16) {
                                spriteSheets[ii].reset();
                            }
                        }
                    }
                    System.gc();
                }
            } else if (loadProgress == 68) {
                worldRecord = worldRecords[worldIndex - 0];
                // The array sizes here must match the loop bounds in clearActorLists.
                activeObjects = new Sprite[48];
                tileObjects = new Sprite[96];
                activeActors = new Sprite[500];
                bossSprites = new Sprite[8];
                platformActors = new Sprite[10];
                effectSprites = new Sprite[8];
                if (worldIndex == 3 || worldIndex == 4 || worldIndex == 5) {
                    enemyActors = new Sprite[200];
                    bulletActors = new Sprite[200];
                }
                flaggedActors = new Sprite[192];
                chestActors = new Sprite[16];
                doorActors = new Sprite[8];
                explosionSprites = new Sprite[16];
                camera = new Sprite();
                Sprite.cameraRef = camera;
                // Worlds 0, 1 and 2 use player type 18954, worlds 3 and 4 use 100, and world 5
                // uses 123. These match the init types in parseLevelData for start records 0, 41
                // and 64.
                if (worldIndex == 0) {
                    player = new Sprite(18954, 0, 0, 0, null);
                } else if (worldIndex == 3 || worldIndex == 4) {
                    player = new Sprite(100, 15, 0, 0, null);
                } else if (worldIndex == 5) {
                    player = new Sprite(123, 23, 0, 0, null);
                } else if (worldIndex == 1) {
                    player = new Sprite(18954, 0, 0, 0, null);
                } else if (worldIndex == 2) {
                    player = new Sprite(18954, 0, 0, 0, null);
                }
                Sprite.playerRef = player;
                System.gc();
            } else if (loadProgress == 69) {
                // The level is loaded before the tileset because buildTileImages needs tileLookup.
                loadLevel(levelIndex);
            } else if (loadProgress == 70) {
                loadTileset();
                if (!hasTileset && worldIndex == 3 && levelIndex == 8) {
                    backgroundPanel.setAnimation(1);
                }
            } else if (loadProgress == 71) {
                // Mode 3 clears the lists and parses levelRecords, which was read at step 69, into
                // the lists allocated at step 68.
                resetState(3);
                syncSaveRecord(true);
                setLoadMode(2);
                System.gc();
            } else if (loadProgress == 72) {
                screenMode = 29;
                textOffset = 0;
                paginateText(3, 0, 214, 54);
            }
        }
    }

    private static void loadLevel(int i) {
        loadedLevel = i;
        System.gc();
        // Each archive holds 13 entries per field, one per level: /l0b has records at i, palette
        // at 13 + i and page data at 26 + i and 39 + i.
        loadResource("/l0b", false);
        levelRecords = readEntry(0 + i);
        levelPalette = readEntry(13 + i);
        storePage(3, readEntry(26 + i), readEntry(39 + i));
        closeResource();
        loadResource("/l0a", false);
        byte[] header = readEntry(0 + i);
        collisionData = readEntry(13 + i);
        closeResource();
        // Header layout: width at 0, height at 2, tile count byte at 4, then that many shorts from
        // offset 5.
        levelWidth = readShort(header, 0);
        levelHeight = readShort(header, 2);
        levelSize = levelWidth * levelHeight;
        // The collision map is decoded to exactly width * height bytes.
        collisionData = decompressRle(collisionData, levelSize);
        tileLookup = new short[header[4] & 0xFF];
        int n = 0;
        for (int j = 5; n < tileLookup.length; j += 2) {
            tileLookup[n] = readShort(header, j);
            n++;
        }
        System.gc();
        camera.x = 0;
        camera.y = 0;
        if (levelIndex == 6) {
            initSpecialLevel();
        } else {
            initStandardLevel();
        }
    }

    // Run-length decoding: a control byte with bit 7 set is followed by that many
    // literal bytes, otherwise the next byte is repeated (control & 0x7F) times.
    private static byte[] decompressRle(byte[] data, int size) {
        byte[] out = new byte[size];
        int len = data.length;
        int i = 0;
        int j = 0;
        while (i < len) {
            int b = data[i++] & 0xFF;
            if ((b & 0x80) != 0) {
                int k = b & 0x7F;
                while (k-- > 0) {
                    out[j++] = data[i++];
                }
            } else {
                int kk = b & 0x7F;
                byte val = data[i++];
                while (kk-- > 0) {
                    out[j++] = val;
                }
            }
        }
        return out;
    }

    private static void loadTileset() {
        loadResource(new StringBuffer().append("/t").append(worldIndex).toString(), false);
        backgroundPanel = new SpriteSheet();
        backgroundPanel.load(readEntry(0), 0);
        // Without a tileset the sheet is kept as backgroundPanel and no tile images are built.
        if (hasTileset) {
            if (levelIndex == 2 || levelIndex == 5) {
                backgroundPanel.setAnimation(1);
            }
            if (worldIndex == 3 && levelIndex == 8) {
                backgroundPanel.setAnimation(1);
            }
            buildTileImages();
        }
        closeResource();
    }

    private static void buildTileImages() {
        tileImages = new Image[tileLookup.length];
        for (int i = 0; i < tileLookup.length; i++) {
            // Negative lookup entries leave a null image at that index.
            if (tileLookup[i] >= 0) {
                tileImages[i] = backgroundPanel.getImage(tileLookup[i]);
            }
        }
        // Dropped once every tile image has been taken from it.
        backgroundPanel = null;
        System.gc();
    }

    // Each record: a count byte, then that many little-endian 16-bit values
    // (type, x, y and up to 14 parameters).
    private static void parseLevelData() {
        type118Count = 0;
        parseIndex = 0;
        parsingLevel = true;
        int pos = 0;
        int[] values = new int[17];
        int[] params = new int[14];
        byte[] data = levelRecords;
        parseFlag = 0;
        while (pos < data.length) {
            // Values the record leaves out read as 0 because the array is cleared for every
            // record.
            for (int i = 0; i < 17; i++) values[i] = 0;
            int count = data[pos++] & 0xFF;
            // Each value is two bytes, low byte first, cast to short so it is sign-extended. For
            // example FF FF gives -1 and 10 00 gives 16. A record may hold at most 17 values, the
            // size of values.
            for (int i = 0; i < count; i++) {
                values[i] = (short) (((data[pos++] & 0xFF)) + (((data[pos++] & 0xFF)) << 8));
            }
            int type = values[0];
            int px = values[1];
            int py = values[2];
            for (int i = 0; i < 14; i++) params[i] = values[i + 3];
            int spriteType = -1;
            int spriteParam = -1;
            if (type != 0 && type != 41 && type != 64) {
                // A spriteTable entry keeps the sprite type in bits 8..23 and the parameter in the
                // low byte. 255 means no parameter (-1), and 254 means the world's base from
                // getSpriteBase (6, 7 or 8).
                spriteType = (spriteTable[type] >> 8) & 0xFFFF;
                spriteParam = spriteTable[type] & 0xFF;
                if (spriteParam == 255) {
                    spriteParam = -1;
                } else if (spriteParam == 254) {
                    spriteParam = getSpriteBase();
                }
            } else {
                parseFlag = 1;
                // The record's position is used only when no position is saved. The shift stores
                // it with 8 fraction bits, so px 10 becomes 2560.
                if (savedX == -1 && savedY == -1) {
                    savedX = px << 8;
                    savedY = py << 8;
                    isCentered = params[0] != 0;
                }
                // The player is registered during parsing, so it takes a spawn id in record order
                // like any other actor.
                registerActor(player);
                if (type == 41) {
                    player.init(100, savedX, savedY, isCentered, params[0]);
                    updateCamera(false);
                    camera.x = cameraPanX;
                    camera.y = cameraPanY;
                } else if (type == 64) {
                    player.init(123, savedX, savedY, isCentered, params[0]);
                    updateCamera(false);
                    camera.x = cameraPanX;
                    camera.y = cameraPanY;
                } else {
                    // Type 0 takes its init argument from params[1], while types 41 and 64 use
                    // params[0].
                    player.init(18954, savedX, savedY, isCentered, params[1]);
                    updateCamera(false);
                    camera.x = cameraPanX;
                    camera.y = cameraPanY;
                }
                cameraFlag = -1;
                cameraFlag2 = -1;
            }
            if (spriteType >= 0) {
                new Sprite(spriteType, spriteParam, px, py, params);
            }
        }
        // Cleared before restoreSpriteState and handleCommand, so actors they create get spawn id
        // -1 and skip the per-type lists.
        parsingLevel = false;
        restoreSpriteState();
        if (cameraMode != 0) {
            handleCommand(cameraMode, 1);
        }
        System.gc();
    }

    public static int getSpriteBase() {
        if (worldIndex == 0) return 6;
        if (worldIndex == 1) return 7;
        return 8;
    }

    private static void resetLevelVars() {
        savedX = -1;
        savedY = -1;
        isCentered = false;
        cameraMode = 0;
        savedObjectStates = null;
        removeCount = 0;
        savedObjectCount = 0;
        skippedCount = 0;
        cameraParams[0] = 0;
    }

    // ------------------------------------------------------------------ state fields

    public static int screenHeight = 185;
    public static int screenMode;
    public static int tickCount;
    public static int subTickCount;
    public static String[] textStrings;
    public static int loadProgress = 0;
    public static boolean paused = false;
    public static boolean exiting = false;
    public static SpriteSheet uiSheet;
    public static SpriteSheet fontMenu;
    public static SpriteSheet backgroundPanel;
    public static SpriteSheet[] spriteSheets;
    public static Sprite camera;
    public static Sprite player;
    public static Sprite activeSprite;
    public static int inputState;
    public static int inputPressed;
    public static int inputReleased;
    public static int gameState = 0;
    public static int initialState = 1;
    public static int stepCounter = 0;
    public static int dirtyFlags3 = -1;
    public static byte[][] resourceEntries;
    public static final int[] actorCategory = {0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 2, 2, 1, 2, 1, 2, 2, 2, 2, 2, 1, 2, 2, 1, 2, 2, 1, 2,
            2, 2, 2, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
    public static Graphics screenGraphics;
    public static boolean optionSound = false;
    public static boolean optionVibrate = false;
    public static boolean optionMusic = false;
    public static int levelIndex;
    public static int worldIndex;
    public static int bonusFlags;
    public static int type118Count;
    public static int bonusScore;
    public static int type110Count;
    public static int bonusTimer;
    public static int bonusTotal;
    public static int levelTime;
    // Bit n set: the sheet is loaded for world n.
    public static int[] actorFlagMask = {4103, 7, 4135, 4103, 4103, 7, 1, 2, 4100, 4103, 4103, 4143, 4103, 4, 24, 56, 56, 56, 56,
            56, 24, 56, 16, 56, 56, 8, 32, 32, 32, 4, 32};
    public static boolean needRedraw = false;
    public static int textOffset;
    public static int menuCursor;
    public static int menuTop;
    public static int menuCount;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuLeft;
    public static int menuBottom;
    public static int menuScroll;
    public static Sprite focusActor;
    public static int eventTimer;
    public static int eventStep;
    public static int eventParam;
    public static int eventTarget;
    public static int activeDialog;
    public static int countdownTimer;
    public static int countdownStep;
    public static int menuX;
    public static int pendingTransition;
    public static long lastFrameTime;
    public static long pausedTime;
    public static long levelStartTime;
    public static int damageTaken;
    public static Sprite[] activeObjects;
    public static int activeCount;
    public static Sprite[] tileObjects;
    public static int tileObjectCount;
    public static Sprite[] activeActors;
    public static int actorCount;
    public static Sprite[] flaggedActors;
    public static int flaggedCount;
    public static Sprite[] effectSprites;
    public static int effectCount;
    public static Sprite[] chestActors;
    public static int chestCount;
    public static Sprite[] bossSprites;
    public static int bossCount;
    public static Sprite[] platformActors;
    public static int platformCount;
    public static Sprite[] doorActors;
    public static int doorCount;
    public static Sprite[] explosionSprites;
    public static int explosionCount;
    public static Sprite[] decorSprites;
    public static boolean removalPending;
    public static byte[] worldRecord;
    public static byte[][] worldRecords;
    public static int levelWidth;
    public static int levelHeight;
    public static int levelSize;
    public static short[] tileLookup;
    public static byte[] collisionData;
    public static Image[] tileImages;
    public static int loadedLevel;
    public static boolean hasTileset;
    public static int[][] savedObjectStates;
    public static int savedObjectCount;
    public static int lastLevel;
    public static int savedX;
    public static int savedY;
    public static boolean isCentered;
    public static int cameraMode;
    public static int[] cameraParams;
    public static boolean parsingLevel;
    public static int parseIndex;
    public static int removeCount;
    public static int[] removedIds;
    public static int skippedCount;
    public static int[] skippedIds;
    public static int parseFlag;
    public static byte[] levelRecords;
    public static byte[] levelPalette;
    public static boolean cameraSnapped;
    public static int targetX;
    public static int targetY;
    public static int targetId;
    public static boolean cameraXLocked;
    public static boolean cameraYLocked;
    public static boolean cameraFrozen;
    public static int cameraFlag2;
    public static int cameraFlag;
    public static int loadFlag;
    public static int saveFlag;
    private static int lastSelected;
    public static int cameraPanX;
    public static int cameraPanY;
    public static int scrollTileX;
    public static int scrollTileY;
    public static int overlayPhase;
    public static int bonusLevel;
    public static Sprite[] enemyActors;
    public static int enemyCount;
    public static Sprite[] bulletActors;
    public static int bulletCount;
}
