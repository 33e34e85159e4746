import javax.microedition.lcdui.Graphics;

/**
 * One actor: the hero, the camera, level objects, effects, cut-scene actors and the mini-game
 * markers.
 *
 * Positions are 8.8 fixed point world units (x >> 8 is a pixel). In the level the world is drawn
 * scaled by 22/16 relative to the camera (GameCanvas.drawWorld); the mini games put a blank
 * origin sprite at (0,0) in originSprite and use screen pixels directly.
 *
 * Record layout (level records and the int[] params of the 5-argument constructor, copied into
 * attributes): [0] bit 0 = facing, [1] first animation, [2] group id for handleCommand 100..199.
 * Types 106 (the pickup's fly effect) read [0],[1] as the 8.8 target instead.
 */
public class Sprite {

    // ------------------------------------------------------------------ shared state

    /** The sprite whose position is the drawing origin: the camera in a level, a blank sprite at
     *  (0,0) in the mini games. */
    public static Sprite originSprite;
    /** The hero, set at load step 68. */
    public static Sprite playerRef;
    /** The level boss (type 25); the level-12 code also resets its sheet's palette. */
    public static Sprite boss;
    /** The rival of world 5 and its countdown (HUD bar and timer in GameCanvas). */
    public static Sprite rival;
    public static boolean rivalActive;
    public static int rivalState;
    /** Hero pickup handling in updateHero: the pickup in reach, what the hero carries, the exit. */
    public static Sprite pendingPickup;
    public static Sprite carriedSprite;
    public static Sprite exitSprite;
    /** The last effect made by spawnEffect, and the two effects that block a restart in state 4. */
    public static Sprite spawnedEffect;
    public static Sprite primaryEffect;
    public static Sprite secondaryEffect;
    /** Scratch params handed to the constructor by updateHero/spawnEffect. */
    public static int[] eventArgs = new int[14];
    /** References into the level, dropped by clearActorLists. */
    public static Sprite cachedSprite;
    public static Sprite linkedSprite;
    public static Sprite pendingSprite;
    public static Sprite trackedSprite;
    public static Sprite attachedSprite;
    public static Sprite heldSprite;
    public static Sprite anchorSprite;
    public static Sprite spawnerSprite;
    public static Sprite ownerSprite;
    public static Sprite partnerSprite;
    public static Sprite sourceSprite;
    /** Caches dropped by unloadResources and the results screen. */
    public static Object tileCache;
    public static Object effectCache;
    public static Object playerFrames;
    public static Object sharedFrames;
    /** Hero updates since the level (re)started. */
    public static int globalTimer;
    /** No sprite is drawn while set. */
    public static boolean hidden;
    public static boolean blockingEvent;
    public static boolean drawOverFade;
    public static boolean altWeaponIcon;
    public static boolean stageFlag;
    /** 0 allows the world-5 boost. */
    public static int mode;
    /** Touch markers of the game screen: [i][0] x, an area is made where [i][1] == [i][3]. */
    public static boolean markersVisible;
    public static int[][] markers;
    /** Start values of a type 100/123 hero, which the checkpoint stores instead of live ones. */
    public static int storedAttribute5;
    public static int storedAttribute6;
    public static int storedAttribute13;
    public static int storedAttribute14;
    public static int storedAttribute15;
    public static int storedExtra;
    public static int storedHealth;
    public static int storedAttribute23;
    public static int storedLevelBonus;
    public static int storedLevelShots;

    // ------------------------------------------------------------------ one actor

    public int x;
    public int y;
    public int type;
    public int state;
    public int health;
    public int[] attributes = new int[40];
    /** bit 0 facing, 0x80000 removed, 0x800000 letterbox, 0x4000000 script type 0,
     *  0x8000000 script: restart a finished animation, 0x20000000 frozen, 0x80000000 always drawn */
    public int flags;
    /** -1 background object, 0 effect ring, 1..4 actor draw layer */
    public int layer;
    public int spawnId = -1;
    public int groupId;
    public SpriteSheet sheet;
    public int speedX;
    public int speedY;
    public int pathStart;
    public int pathEnd;
    public int pathMode;
    /** camera: the visible world rectangle (x1, y1, x2, y2), 8.8 */
    public int[] viewBounds = new int[4];
    public boolean cameraLag;
    // hero types 100 and 123: heading on a 16-step circle and its fine form
    // ((256 - angle * 16) << 8, a 256-unit circle in 8.8), joint limits, throttle.
    public int angle;
    public int angleFine = 256 << 8;
    public int targetAngle;
    public int minJoint = 16;
    public int maxJoint = -1;
    public boolean onGround = true;
    public int stance;
    /** speed cap, 2800 cruising, 3200 right after a boost */
    public int maxSpeed;

    private int anim;
    private int frame;
    private int frameTime;
    private boolean animDone;
    private boolean looping;
    private int speed;
    private int turning;
    private int screenX;
    private int screenY;
    /** The light window (GameCanvas.addTarget slot) of a lamp, -1 none. */
    private int lightSlot = -1;

    /** A bare sprite: the camera, a mini-game marker or a drawing origin. Not registered. */
    public Sprite() {
    }

    /** A level actor. x, y are pixels, sheetIndex a spriteSheets index (-1 none). Registers
     *  itself. */
    public Sprite(int type, int sheetIndex, int x, int y, int[] params) {
        this.type = type;
        if (sheetIndex >= 0) {
            sheet = GameCanvas.spriteSheets[sheetIndex];
        }
        this.x = x << 8;
        this.y = y << 8;
        if (params != null) {
            System.arraycopy(params, 0, attributes, 0, params.length);
        }
        health = 100;
        looping = true;
        groupId = attributes[2];
        // effects go to the ring, the hero, enemies and listed objects are actors, the rest of
        // the 0x400 family and the world-base scenery are background objects
        if (type == 105 || type == 106) {
            layer = 0;
            looping = false;
        } else if ((type & 0xff00) == 0x4400 || (type & 0xff00) == 0x400 && type != 1044 && type != 1045
                && type != 1046 && type != 1050 && type != 1076) {
            layer = -1;
        } else {
            layer = 2;
        }
        if (type != 106) {
            flags = attributes[0] & 1;
            setAnimation(attributes[1]);
        }
        if (type == 18954 || type == 100 || type == 123) {
            init(type, this.x, this.y, false, 0);
        }
        if (type == 25) {
            health = 400;
            boss = this;
        }
        GameCanvas.registerActor(this);
    }

    /** A cut-scene actor (opcode 21): pixels, sheetIndex a spriteSheets index. The script owns
     *  it. */
    public Sprite(int type, int x, int y, int sheetIndex) {
        this.type = type;
        this.x = x << 8;
        this.y = y << 8;
        sheet = GameCanvas.spriteSheets[sheetIndex];
        layer = 2;
        health = 100;
    }

    /** (Re)starts the hero at an 8.8 position. arg: first animation (18954), heading (100, 123). */
    public void init(int type, int x, int y, boolean facing, int arg) {
        this.type = type;
        this.x = x;
        this.y = y;
        flags = facing ? flags | 1 : flags & ~1;
        state = 1;
        health = 100;
        attributes[23] = 100;
        speed = 0;
        speedX = 0;
        speedY = 0;
        turning = 0;
        // every hero is driven by GameCanvas.updateHero: heading, throttle and a cruising cap
        maxSpeed = 2800;
        if (type == 100 || type == 123) {
            angle = arg & 0xF;
            angleFine = 256 - (angle << 4) << 8;
            targetAngle = angle;
            stance = 0;
            setAnimation(0);
            storedAttribute5 = attributes[5];
            storedAttribute6 = attributes[6];
            storedAttribute13 = attributes[13];
            storedAttribute14 = attributes[14];
            storedAttribute15 = attributes[15];
            storedHealth = health;
            storedAttribute23 = attributes[23];
        } else {
            angle = 0;
            angleFine = 0;
            targetAngle = 0;
            setAnimation(arg);
        }
    }

    // ------------------------------------------------------------------ animation

    public void setAnimation(int animation) {
        anim = animation;
        frame = 0;
        frameTime = 0;
        animDone = false;
    }

    public void restartAnimation() {
        frame = 0;
        frameTime = 0;
        animDone = false;
    }

    /** True once the last frame of the animation has been shown (also the mini games' "gone"). */
    public boolean isAnimationDone() {
        return animDone;
    }

    // ------------------------------------------------------------------ state

    public void setState(int s) {
        state = s;
        // 6: the hero is out (killed or left the level); a type 18954 hero then dies (state 2)
        if (s == 6) {
            health = 0;
            speed = 0;
            speedX = 0;
            speedY = 0;
        }
    }

    public boolean hasState(int s) {
        return state == s;
    }

    /** handleCommand 100..199 on the group: the object takes the value as its state and shows
     *  the matching animation after its first one. */
    public void signal(int value) {
        setState(value);
        setAnimation(attributes[1] + value);
    }

    /** Closes the open exit (state 3) again. */
    public static void closeExit() {
        exitSprite.setState(0);
        exitSprite.setAnimation(exitSprite.attributes[1]);
    }

    public int[] saveState() {
        return new int[] { spawnId, x, y, state, flags, anim, health, attributes[5] };
    }

    public void restoreState(int[] s) {
        x = s[1];
        y = s[2];
        state = s[3];
        flags = s[4];
        setAnimation(s[5]);
        health = s[6];
        attributes[5] = s[7];
    }

    // ------------------------------------------------------------------ hero control (100, 123)

    /** Turns half a step on the next tick: 1 toward lower angles, -1 toward higher ones, 0 not. */
    public void steer(int dir) {
        turning = dir;
    }

    /** Throttle: 1 speeds up along the heading, -1 brakes. */
    public void accelerate(int dir) {
        speed += dir * 128;
        if (speed > maxSpeed) {
            speed = maxSpeed;
        }
        if (speed < 0) {
            speed = 0;
        }
    }

    /** One step of the 16-step heading toward target, the shorter way round. */
    public void seekAngle(int target) {
        int delta = (target - angle) & 0xF;
        if (delta == 0) {
            return;
        }
        angle = delta < 8 ? angle + 1 & 0xF : angle + 15 & 0xF;
        angleFine = 256 - (angle << 4) << 8;
    }

    /** Boost: the speed cap jumps to v and falls back to cruising in update. */
    public void boost(int v) {
        maxSpeed = v;
        speed = v;
    }

    private void updateHeading() {
        // half a step per tick; steer(1) lowers the angle, which raises angleFine
        angleFine = angleFine + turning * 2048 & 0xFFFF;
        turning = 0;
        angle = (0x10000 - angleFine & 0xFFFF) + 0x800 >> 12 & 0xF;
        if (maxSpeed > 2800) {
            maxSpeed -= 8;
            if (speed > maxSpeed) {
                speed = maxSpeed;
            }
        }
        // angleFine is a 256-unit angle in 8.8; the sine table holds sin * 256
        speedX = speed * GameCanvas.cosValue(angleFine >> 8) >> 8;
        speedY = speed * GameCanvas.sinValue(angleFine >> 8) >> 8;
        // the ground is any drawn map tile under the hero
        boolean ground = false;
        int col = (x >> 8) >> 4;
        int row = (y >> 8) >> 4;
        if (col >= 0 && row >= 0 && col < GameCanvas.tileCols && row < GameCanvas.tileRows) {
            int tile = GameCanvas.tileMap[col + row * GameCanvas.tileCols] & 0x7f;
            ground = tile != 0x7f && GameCanvas.tileIds[tile] != -1;
        }
        if (onGround && !ground) {
            targetAngle = angle;
        }
        onGround = ground;
        cameraLag = !onGround;
        if (health <= 0 && state != 6 && type != 18954) {
            setState(6);
        }
    }

    // ------------------------------------------------------------------ level triggers, lamps

    /** Unseen level triggers (no sheet): when the hero comes within 24 pixels across and 48 up or
     *  down, type 1039 runs GameCanvas.handleCommand(attributes[3], attributes[4]) (251 n starts
     *  the level's script n) and type 1030 saves a checkpoint where the hero stands, with
     *  attributes[3] as the command replayed after a restart (0 none). A mini-game terminal (type
     *  1040, on sheet 10) starts mini game attributes[3] (intro state 26 + n) at its level
     *  attributes[4], with attributes[5] as the command that a win runs (restartLevel). Each fires
     *  once: it is removed first, so the checkpoint's skip list keeps it out of the restarted
     *  level. */
    private void touchTrigger() {
        Sprite h = playerRef;
        if (h == null || Math.abs(h.x - x) >= 24 << 8 || Math.abs(h.y - y) >= 48 << 8) {
            return;
        }
        GameCanvas.markRemoved(this);
        if (type == 1039) {
            GameCanvas.handleCommand(attributes[3], attributes[4]);
        } else if (type == 1040) {
            GameCanvas.miniGameLevel = attributes[4];
            GameCanvas.winCommand = attributes[5];
            GameCanvas.goToScreen(26 + attributes[3]);
        } else {
            GameCanvas.saveCheckpoint(h.x >> 8, h.y >> 8, (h.flags & 1) != 0, attributes[3]);
        }
    }

    /** A lamp of the lit level (type 1027): while lit (state 0) and in view its light window
     *  (kind 0, 114 screen pixels square, centred on it) is placed again each tick where the lamp
     *  stands on the screen, and dropped when it leaves the view. When its group switches it off
     *  (handleCommand 100..199, any other state) the window is flagged: it ages and goes. */
    private void updateLight() {
        if (state != 0) {
            if (lightSlot >= 0) {
                GameCanvas.flagSlot(lightSlot);
                lightSlot = -1;
            }
            return;
        }
        if (lightSlot >= 0) {
            GameCanvas.removeTarget(lightSlot);
            lightSlot = -1;
        }
        if (isVisible(0)) {
            updateScreenPosition();
            lightSlot = GameCanvas.addTarget(screenX - 57, screenY - 57, 0);
        }
    }

    // ------------------------------------------------------------------ tick and draw

    public void update() {
        if ((flags & 0x80000) != 0) {
            return;
        }
        if (this == playerRef) {
            globalTimer++;
        }
        if (type == 1039 || type == 1030 || type == 1040) {
            touchTrigger();
            return;
        }
        if (type == 1027 && GameCanvas.levelIndex == 6) {
            updateLight();
        }
        if (type == 100 || type == 123 || type == 18954) {
            updateHeading();
        }
        if (type == 18954 && health <= 0 && state != 2) {
            setState(2);
        } else if (type == 106) {
            // flies to the target in attributes[0..1] and disappears there
            speedX = attributes[0] - x >> 2;
            speedY = attributes[1] - y >> 2;
            if (Math.abs(speedX) + Math.abs(speedY) < 64) {
                GameCanvas.markRemoved(this);
            }
        }
        x += speedX;
        y += speedY;
        if (type == 100 || type == 123) {
            // the stance is the animation and the heading picks its entry
            anim = stance;
            if (sheet != null) {
                frame = angle * sheet.counts[anim] >> 4;
            }
            return;
        }
        // each entry lasts its own number of ticks (frameData field 1)
        if (!animDone) {
            if (sheet == null || sheet.counts[anim] == 0) {
                animDone = true;
            } else if (++frameTime >= sheet.frameData[(sheet.frameOffsets[anim] + frame) * 5 + 1]) {
                frameTime = 0;
                if (frame + 1 < sheet.counts[anim]) {
                    frame++;
                } else {
                    animDone = true;
                }
            }
        }
        if (animDone && looping && state != 2) {
            restartAnimation();
        }
        if (animDone && type == 105) {
            state = 0;
            GameCanvas.markRemoved(this);
        }
    }

    /** Screen position from the origin: scaled 22/16 in the level, plain pixels otherwise. */
    public void updateScreenPosition() {
        if (originSprite == GameCanvas.camera) {
            screenX = (x + originSprite.x) * 22 >> 12;
            screenY = (y + originSprite.y) * 22 >> 12;
        } else {
            screenX = x + originSprite.x >> 8;
            screenY = y + originSprite.y >> 8;
        }
    }

    /** Inside the camera's view grown by margin tiles on every side. */
    public boolean isVisible(int margin) {
        int[] v = GameCanvas.camera.viewBounds;
        int m = margin << 12;
        return x >= v[0] - m && x <= v[2] + m && y >= v[1] - m && y <= v[3] + m;
    }

    public void draw(Graphics g) {
        if ((flags & 0x80000) != 0 || hidden || sheet == null || sheet.counts[anim] == 0) {
            return;
        }
        updateScreenPosition();
        // bit 0 of the flags is the facing: the frame is mirrored left-right
        sheet.drawFrame(g, anim, frame, screenX, screenY, flags & 1, 0, 0);
    }

    // ------------------------------------------------------------------ tests

    /** Map cell types of the mini games: 0 is open, anything else (and -1, off the grid) blocks. */
    public static boolean isSolidType(int t) {
        return t != 0;
    }

    /** Point in the rectangle x1..x2, y1..y2 (edges included). */
    public static boolean overlaps(int px, int py, int x1, int x2, int y1, int y2) {
        return px >= x1 && px <= x2 && py >= y1 && py <= y2;
    }

    /** Point in box = {left, top, right, bottom}. */
    public static boolean collides(int px, int py, int[] box) {
        return overlaps(px, py, box[0], box[2], box[1], box[3]);
    }
}
