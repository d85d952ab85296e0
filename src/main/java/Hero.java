/*
 * Models one runner in a two-lane scrolling race: it loads sprite strips and an animation table
 * from a binary resource, then advances and draws the runner once per tick. update moves it by its
 * speed and steps the current state's animation. It then walks newly crossed tile columns to track
 * lane slopes, camera height and AI choices, flies any thrown item and tests it against the rival,
 * and applies the items and ground tiles under it. Much state lives in GameScene statics (score,
 * item arrays, sorted tile entries, camera values), and the two runners reach each other through
 * GameScene.currentPlayer and opponentPlayer. The constructor must run before init, and init
 * before update or paint, because init reads the loaded animation table.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero {

    boolean isAi;       // true for the computer-controlled runner
    boolean isLocal;    // true for the human-controlled runner
    /**
     * Chooses which binary resource is read, whether the static flame image is loaded, the
     * starting run frame, and several per-player drawing offsets in paint.
     */
    boolean isPlayerTwo;
    /**
     * Shared by every instance; startFinish reloads it, and paint draws it in state 9 as two cells
     * side by side.
     */
    protected static Image finishImage;

    /**
     * Static, so one copy serves all instances; only constructing a player-two runner loads it.
     * paint draws it in state 4 as cells 9 px wide.
     */
    private static Image flameImage;
    /**
     * Cycles 0, 1, 2 on each frame step of state 4 and picks which 9 px flame cell is shown.
     */
    private byte flameFrame;
    /**
     * In state 6 it bounces on each frame step, giving 1, 2, 1, 0, 1, 2 and so on, with flipUp
     * holding the direction.
     */
    protected byte flipFrame;
    private boolean flipUp;

    // Sprite data (loaded)
    protected byte imageCount;
    /**
     * paint indexes these per-image arrays by animId, since an animation id names the image strip
     * it uses.
     */
    protected byte[] frameWidths;
    /**
     * Precomputed width >> 1, e.g. a 30 px image gives 15; it is used to find the runner's middle
     * and to centre drawings.
     */
    protected byte[] halfWidths;
    /**
     * Height of one cell; each image is a vertical strip of equal cells, and paint picks a cell by
     * shifting the image up by height times the cell index.
     */
    protected byte[] frameHeights;
    protected Image[] frameImages;

    // Animation table
    protected byte[] animIds;
    /**
     * Number of updates each animation frame lasts; frameTimer is reloaded from it on each frame
     * step.
     */
    protected byte[] animDurations;
    /**
     * Indexed as animFrames[state][frame]; each value is the cell index inside the strip and ends
     * up in currentImage.
     */
    private byte[][] animFrames;
    /**
     * Per-frame vertical offsets that become stepY and are added to the drawing y.
     */
    private byte[][] animSteps;
    private boolean[] animLoops;   // loaded but not referenced

    // State
    protected boolean busy;
    /**
     * Set by the start methods: 1 by jump, 2 by startHit, 3 by startBlock, 5 by startHang, 6 by
     * startFlip, 7 by startDuck, 8 by startKick, 10 by startSink, 12 by startSlip and 13 by
     * startFall. update sets 4 after a fall and 9 for the finish run, and 0 is the default running
     * state.
     */
    protected byte state;
    /**
     * Index into animFrames[state]; it must stay below that row's length, which each case checks
     * right after incrementing it.
     */
    protected byte frame;
    /**
     * Counts down once per update; a frame step happens when it reaches 0.
     */
    protected byte frameTimer;
    /**
     * Image index taken from animIds; it selects the strip, width and height used in paint and in
     * some collision tests.
     */
    protected byte animId;
    private byte currentImage;
    /**
     * Last tile column already walked by the runner's front point; update advances it one column
     * at a time.
     */
    private int frontColumn;

    // Movement
    protected byte pose;
    /**
     * Modes 0 to 4 map to speeds 0, 7, 10, 13 and 16 px per update in update's switch.
     */
    protected byte moveMode;
    /**
     * Requested mode; update moves moveMode to it, at once for other runners and after the screenX
     * slide for the local one.
     */
    protected byte targetMode;
    protected byte speed;
    /**
     * World x; update adds speed to it each tick except in the states and scene states it
     * excludes.
     */
    protected int x;
    /**
     * Horizontal draw position of the local runner; world tests use x + screenX as the runner's
     * left edge.
     */
    protected short screenX;

    // Position
    protected int y;
    /**
     * Committed height from finished slopes; rampY is the part still being climbed on the current
     * slope, and y subtracts both.
     */
    protected int riseY;
    protected int rampY;
    /**
     * Per-lane copies; update copies the pair for the runner's current lane into riseY and rampY
     * each tick.
     */
    private int lane0RiseY;
    private int lane0RampY;

    // Direction flags
    private int lane0Slope;
    private int prevLane0Slope = 0;
    private int lane0SlopeX;
    private int prevLane0SlopeX = 0;
    private int lane1RiseY;
    private int lane1RampY;
    private int lane1Slope;
    private int prevLane1Slope = 0;
    private int lane1SlopeX;
    private int prevLane1SlopeX = 0;

    /**
     * Feet height in map coordinates, used to find tile rows and item lanes; init and update
     * derive it from y in the same way.
     */
    protected int groundY;
    /**
     * Pixel x of the last column whose tile entry was handled, so the same column is not handled
     * twice.
     */
    private int lastTileColumn = -1;
    /**
     * Index of the first tile entry not yet consumed; entries are sorted by column, so scans start
     * here and stop past the wanted column.
     */
    private int tileCursor;
    /**
     * 28 for lane 0 and 58 for lane 1; while pose is 2 or 3 it moves 13 px per update between the
     * two.
     */
    protected byte groundOffset;
    /**
     * Starts true; each column with flag 1024 flips it, so a pair of flagged columns closes and
     * reopens lane changes.
     */
    private boolean canChangeLane;

    /**
     * Vertical offset of the current animation frame, reset to 0 whenever an animation returns to
     * running.
     */
    protected byte stepY;
    /**
     * Ground tile byte of the previously checked column, used to notice leaving a slowing tile.
     */
    private byte lastTileFlags;
    /**
     * Written by paint each frame; true when an AI runner is outside the current player's view and
     * drawn as an edge marker.
     */
    protected boolean offScreen = false;

    // Timers
    protected boolean stunned;
    /**
     * Set when a knockdown animation ends; the next update clears it, moves the runner off any
     * blocking tile and starts the stun blink.
     */
    protected boolean idle;
    /**
     * Blinking toggles every 100 ms until blinkEnd passes.
     */
    private long blinkEnd;
    private long nextBlinkToggle;
    private boolean blink;

    // Thrown item
    protected byte grabTarget;
    /**
     * Item type index of the projectile in flight, or -1; the rival's AI reads it to decide on a
     * dodge.
     */
    protected byte pickTarget;
    /**
     * World x of the projectile, moved 25 px per update; pickY is its height, changed by slopes of
     * its launch lane.
     */
    protected int pickX;
    protected short pickY;

    /**
     * Set by the rival's checkNearby so that it rolls for a dodge only once per projectile.
     */
    protected boolean dodgeRolled;
    /**
     * The pose when the projectile was thrown; only a target in the same pose can be hit.
     */
    protected byte pickLane;
    /**
     * Column walk state for the projectile, kept apart from the runner's own frontColumn and
     * lastTileColumn.
     */
    private int lastPickColumn = -1;
    private int pickColumn;
    /**
     * In-progress slope offset of the projectile, folded into pickY when the slope ends.
     */
    protected int pickRampY;

    // Trail tracking
    private int pickDir;
    private int prevPickDir = 0;
    private int pickDirPos;
    private int prevPickDirPos = 0;

    // Flags
    private long effectEnd;
    /**
     * Slot index in the GameScene item arrays of the item shown with the runner in states 5, 7 and
     * 8.
     */
    private int carriedItem;
    /**
     * Marks the 1200 ms warning phase after an effect's main time runs out.
     */
    private boolean effectEnding;

    // Animation frames
    private byte hangFrame;
    private byte kickFrame;
    private byte duckFrame;

    // Misc
    protected byte pickupCount;
    /**
     * Pixels of the runner cut off at the top while sinking; it grows by 25 each update in state
     * 10.
     */
    protected short sinkDepth;

    // AI difficulty
    protected static byte jumpChanceBonus = 0;
    protected static byte laneChanceBonus = 0;
    /**
     * Effects on an AI runner set it to 20 and cancelTimer sets it to 0, so the jump chance moves
     * between 20 and 40 percent.
     */
    protected static byte chancePenalty = 10;

    /**
     * Non-zero while the fully sunk runner waits 600 ms before reappearing; paint hides the runner
     * in that time.
     */
    protected long sinkDelayEnd;
    /**
     * fallCount counts block steps of state 13 and fallTimer counts updates within a step.
     */
    protected byte fallCount;
    protected byte fallTimer;
    /**
     * Last front column whose ground tile was checked, so each column's ground effect is applied
     * once.
     */
    protected int lastCheckedColumn;
    /**
     * Pickup hints left; each hinted pickup takes one and sets grabHintEnd to one second later.
     */
    protected byte grabHintsLeft = 3;
    protected long grabHintEnd;
    /**
     * Slot of the last item that paid a bonus for being passed, so an item scores once and not on
     * every overlapping update.
     */
    protected int lastScoredItem;

    // ===== Constructor =====
    public Hero(boolean isPlayerTwo) {
        // Must be set before loadData, which reads it to choose the resource.
        this.isPlayerTwo = isPlayerTwo;
        // Loads sprites and animations; init reads animIds and animFrames, so it depends on this
        // having filled them.
        loadData();
        System.gc();
    }

    // ===== Data loading =====
    private final void loadData() {
        // Any error while reading is caught and ignored, leaving the arrays filled only as far as
        // reading got.
        try {
            // Player two reads a different data file and also loads the shared flame image.
            if (isPlayerTwo) {
                flameImage = Resources.loadImage("/E");
                Resources.reader = new DataInputStream(Class.forName("PP").getResourceAsStream("/pp.bin"));
            } else {
                Resources.reader = new DataInputStream(Class.forName("PP").getResourceAsStream("/man.bin"));
            }
            // Layout: image count, then per image a UTF name, width byte and height byte; then
            // animation count, then per animation id, duration, loop flag, length and that many
            // frame and step byte pairs.
            imageCount = Resources.reader.readByte();
            frameWidths = new byte[imageCount];
            halfWidths = new byte[imageCount];
            frameHeights = new byte[imageCount];
            frameImages = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                String name = Resources.reader.readUTF();
                frameWidths[i] = Resources.reader.readByte();
                halfWidths[i] = (byte) (frameWidths[i] >> 1);
                frameHeights[i] = Resources.reader.readByte();
                // The name read above becomes a resource path, e.g. "run" loads "/run.png".
                frameImages[i] = Resources.loadImage("/" + name + ".png");
            }
            byte animCount = Resources.reader.readByte();
            animIds = new byte[animCount];
            animDurations = new byte[animCount];
            animFrames = new byte[animCount][];
            animSteps = new byte[animCount][];
            animLoops = new boolean[animCount];
            for (int i = 0; i < animCount; i++) {
                // Fields are read in the file's order, and frame and step values are interleaved
                // per entry.
                animIds[i] = Resources.reader.readByte();
                animDurations[i] = Resources.reader.readByte();
                animLoops[i] = Resources.reader.readBoolean();
                byte len = Resources.reader.readByte();
                animFrames[i] = new byte[len];
                animSteps[i] = new byte[len];
                for (int j = 0; j < len; j++) {
                    animFrames[i][j] = Resources.reader.readByte();
                    animSteps[i][j] = Resources.reader.readByte();
                }
            }
            // The shared reader is closed and cleared so the next loader opens its own stream.
            Resources.reader.close();
            Resources.reader = null;
            System.gc();
        } catch (Throwable e) {
        }
    }

    // ===== Init =====
    protected final void init(boolean _isLocal) {
        // isAi is always the opposite of isLocal, so exactly one of them is true for each runner.
        isLocal = _isLocal;
        isAi = !_isLocal;
        state = 0;
        busy = false;
        // Player two starts two frames into the run animation, so the two runners do not step in
        // sync.
        if (isPlayerTwo) frame = 2; else frame = 0;
        animId = animIds[0];
        currentImage = animFrames[0][frame];
        frameTimer = animDurations[0];
        lane0Slope = 0;
        lane1Slope = 0;
        lane0SlopeX = 0;
        lane1SlopeX = 0;
        // Both modes are set to 2 so update sees no pending change, and speed 10 already matches
        // mode 2.
        targetMode = moveMode = 2;
        speed = 10;
        // The local player two starts at screenX 0 and the other runners at 19; x starts equal to
        // it.
        screenX = 19;
        if (isLocal && isPlayerTwo) screenX = 0;
        x = screenX;
        tileCursor = 0;
        // The local runner starts in lane 1 (offset 58) and the other in lane 0 (offset 28).
        if (isLocal) { pose = 1; groundOffset = 58; }
        else { pose = 0; groundOffset = 28; }
        riseY = 0;
        rampY = 0;
        lane0RiseY = 0;
        lane0RampY = 0;
        lane1RiseY = 0;
        lane1RampY = 0;
        // Same formula as in update. groundY reduces to groundOffset minus slope offset plus
        // mapTop.
        y = GameScene.mapViewY + groundOffset - (riseY + rampY);
        groundY = y - GameScene.mapViewY + GameScene.mapTop;
        stepY = 0;
        canChangeLane = true;
        stunned = false;
        idle = false;
        effectEnding = false;
        // -1 means no item held and no projectile in flight.
        grabTarget = -1;
        pickTarget = -1;
        pickupCount = 0;
        sinkDepth = 0;
        sinkDelayEnd = 0L;
        // Restarting the column walk and tileCursor at 0 makes update scan the tile entries from
        // the beginning.
        frontColumn = 0;
        lastCheckedColumn = 0;
        lastScoredItem = -1;
    }

    // ===== Main update =====
    public final boolean update() {
        // The prev slope values only need to last one tick: they are set when a new slope flag is
        // read and used by the end case in the same tick.
        prevLane0Slope = 0;
        prevLane0SlopeX = 0;
        prevLane1Slope = 0;
        prevLane1SlopeX = 0;
        // Runs once, on the update after a knockdown animation set idle.
        if (GameScene.state != 5 && idle) {
            byte footTile;
            if (isLocal) {
                // Looks at the tile just past the runner's first-frame width; the local runner
                // adds screenX since its left edge is x + screenX.
                footTile = GameScene.tileAt(x + screenX + frameWidths[0], groundY);
            } else {
                footTile = GameScene.tileAt(x + frameWidths[0], groundY);
            }
            // Bits 64 and 16 mark tiles the runner cannot stand on, so it must be moved.
            if ((footTile & 64) != 0 || (footTile & 16) != 0) {
                // Builds the height of the other lane, +58 from lane 0 and +28 from lane 1, to
                // test whether switching lanes frees the runner.
                byte probeY = (byte) (groundY - groundOffset);
                if (pose == 0) probeY += 58; else probeY += 28;
                byte blockedBelow = GameScene.tileAt(x, probeY);
                if ((blockedBelow & 64) != 0 || (blockedBelow & 16) != 0) {
                    // step forward until the tile under the runner is clear
                    for (; (blockedBelow & 64) != 0 || (blockedBelow & 16) != 0; blockedBelow = GameScene.tileAt(x, groundY)) {
                        // Moves one 16 px column at a time until the probed tile has neither
                        // blocking bit.
                        x += 16;
                    }
                } else if (pose == 0) {
                    // When the other lane is clear the runner switches to it at once, without the
                    // pose 2 or 3 tween.
                    pose = 1;
                    groundOffset = 58;
                } else {
                    pose = 0;
                    groundOffset = 28;
                }
            }
            // Recovery then starts a 1200 ms stun blink toggling every 100 ms, and the AI aims for
            // mode 3 while a human returns to mode 2.
            idle = false;
            stunned = true;
            blink = true;
            blinkEnd = System.currentTimeMillis() + 1200L;
            nextBlinkToggle = System.currentTimeMillis() + 100L;
            if (isAi) targetMode = 3; else targetMode = 2;
        }

        // Effect expiry works in phases: the first expiry of a timed state starts a 1200 ms
        // warning blink and reschedules; the next one ends the effect. A hold (busy) ends on its
        // first expiry through releaseHold.
        if (GameScene.state != 5 && effectEnd != 0L && System.currentTimeMillis() >= effectEnd) {
            if (effectEnding) {
                cancelTimer();
                // Hanging cannot just stop, so the runner falls; states 7 and 8 return straight to
                // the running animation.
                if (state == 5) startFall();
                else if (state == 8 || state == 7) {
                    state = 0;
                    animId = animIds[0];
                    frame = 0;
                    frameTimer = animDurations[0];
                    currentImage = animFrames[0][0];
                }
            } else if (busy) {
                releaseHold();
            } else {
                // Warning phase: with a 5000 ms effect the runner is free for 5000 ms, then blinks
                // for 1200 ms before the effect ends.
                effectEnding = true;
                blink = true;
                blinkEnd = System.currentTimeMillis() + 1200L;
                nextBlinkToggle = System.currentTimeMillis() + 100L;
                effectEnd = System.currentTimeMillis() + 1200L;
            }
        }

        // For the local runner, screenX is where paint draws it, so a speed change
        // slides the runner 5 px per update toward 20 (modes 3, 4) or 0 (modes 1, 2). The mode and
        // speed only switch once that end is reached, e.g. 0 to 20 takes four updates. Other
        // runners switch at once.
        if (moveMode != targetMode) {
            // A target mode of 0 takes the last branch, which snaps screenX to 0 and switches mode
            // in the same tick.
            if (isLocal) {
                if (targetMode == 3 || targetMode == 4) {
                    screenX += 5;
                    if (screenX >= 20) { screenX = 20; moveMode = targetMode; }
                } else if (targetMode == 1 || targetMode == 2) {
                    screenX -= 5;
                    if (screenX <= 0) { screenX = 0; moveMode = targetMode; }
                } else { screenX = 0; moveMode = targetMode; }
            } else {
                moveMode = targetMode;
            }
            // Runs on every tick with a pending change, so the speed always reflects the current
            // moveMode.
            switch (moveMode) {
                case 0: speed = 0; break;
                case 1: speed = 7; break;
                case 2: speed = 10; break;
                case 3: speed = 13; break;
                case 4: speed = 16; break;
            }
        }

        // x stays put in scene states 6 and 2, where case 0 moves it, and in states 10, 13 and 4.
        if (GameScene.state != 6 && GameScene.state != 2 && state != 10 && state != 13 && state != 4) x += speed;
        // Decremented before the switch, so a duration of n holds each frame for n updates.
        frameTimer--;

        switch (state) {
            case 0:
                // In these scene states x gains speed while screenX loses it, so x + screenX
                // stays fixed. When screenX hits 0, the runner is placed 192 px before the
                // level end and the ending animation starts.
                if (GameScene.state == 6 || GameScene.state == 2) {
                    screenX -= speed;
                    x += speed;
                    if (screenX <= 0) {
                        screenX = 0;
                        // Cast to short before storing, so the level end is placed 192 px before
                        // mapPixelWidth.
                        x = (short) (GameScene.mapPixelWidth - 192);
                        state = 9;
                        animId = animIds[9];
                        frame = 0;
                        frameTimer = animDurations[9];
                        currentImage = animFrames[9][0];
                    }
                    break;
                }
                // The run animation loops: frame wraps to 0 when it reaches the row length.
                if (frameTimer == 0) {
                    frameTimer = animDurations[0];
                    frame++;
                }
                // While a hold is active the local runner earns 10 points per update.
                if (busy && isLocal) GameScene.score += 10;
                if (frame == animFrames[0].length) {
                    frame = 0;
                    break;
                }
                break;
            case 1:
                // Jump frames supply stepY; after the last frame the runner returns to running,
                // resuming at frame 3, or 2 for player two.
                if (frameTimer == 0) {
                    frameTimer = animDurations[1];
                    frame++;
                    if (frame == animFrames[1].length) {
                        stepY = 0;
                        state = 0;
                        animId = animIds[0];
                        if (isPlayerTwo) frame = 2; else frame = 3;
                        break;
                    }
                    stepY = animSteps[1][frame];
                    break;
                }
                break;
            case 4:
            case 2:
            case 3:
            case 6:
                // States 2, 3, 4 and 6 share this timing. States 2 and 3 stop the runner when
                // frame 2 is reached. At the end each returns to running with idle set, so the
                // next update runs the recovery step.
                if (frameTimer == 0) {
                    frameTimer = animDurations[state];
                    frame++;
                    if (state == 6) {
                        // Makes flipFrame bounce between 0 and 2, restarting at 1 at each end.
                        if (flipUp) {
                            flipFrame++;
                            if (flipFrame == 3) { flipUp = false; flipFrame = 1; }
                        } else {
                            flipFrame--;
                            if (flipFrame == -1) { flipUp = true; flipFrame = 1; }
                        }
                    } else if (state == 4) {
                        flameFrame++;
                        if (flameFrame == 3) flameFrame = 0;
                    }
                    if (frame == 2 && state != 4 && state != 6) targetMode = 0;
                    if (frame == animFrames[state].length) {
                        stepY = 0;
                        state = 0;
                        animId = animIds[0];
                        frameTimer = animDurations[0];
                        frame = 0;
                        idle = true;
                        break;
                    }
                    stepY = animSteps[state][frame];
                    break;
                }
                break;
            case 5:
                // States 5, 7 and 8 leave frame at 0 and instead cycle their own counters on every
                // update; their frameTimer is reloaded each time.
                hangFrame++;
                if (hangFrame == 3) hangFrame = 0;
                frameTimer = animDurations[5];
                break;
            case 7:
                duckFrame++;
                if (duckFrame == 2) duckFrame = 0;
                frameTimer = animDurations[7];
                break;
            case 8:
                kickFrame++;
                if (kickFrame == 2) kickFrame = 0;
                frameTimer = animDurations[8];
                break;
            case 9:
                // Each finish frame also advances GameScene.frameIndex, which only wraps on every
                // second call through frameToggle. screenX moves 5 px per frame, except frame 2,
                // which hides the marker.
                if (frameTimer == 0) {
                    GameScene.frameIndex++;
                    if (GameScene.frameToggle) {
                        if (GameScene.frameIndex == GameScene.frameSequence.length) GameScene.frameIndex = 0;
                        GameScene.frameToggle = false;
                    } else GameScene.frameToggle = true;
                    frameTimer = animDurations[9];
                    frame++;
                    // update returns true only here, after the last finish frame; the early return
                    // skips the tile and item work for this state.
                    if (frame == animFrames[9].length) return true;
                    if (frame == 2) GameScene.markerVisible = false;
                    else {
                        stepY = animSteps[9][frame];
                        screenX += 5;
                    }
                    currentImage = animFrames[9][frame];
                }
                return false;
            case 10:
                // With a 40 px image the depth reaches 50 on the second update, passing the
                // height; then a 600 ms pause starts, after which the runner reappears 16 px
                // ahead, running and idle.
                sinkDepth += 25;
                if (sinkDepth > frameHeights[animId]) {
                    if (sinkDelayEnd == 0L) sinkDelayEnd = System.currentTimeMillis() + 600L;
                    else if (sinkDelayEnd < System.currentTimeMillis()) {
                        sinkDelayEnd = 0L;
                        sinkDepth = 0;
                        stepY = 0;
                        state = 0;
                        animId = animIds[0];
                        frameTimer = animDurations[0];
                        currentImage = animFrames[0][0];
                        x += 16;
                        idle = true;
                        break;
                    }
                }
                break;
            case 12:
                // Slip frames nudge x forward 2 px per frame step, since state 12 still gains
                // speed.
                if (frameTimer == 0) {
                    frameTimer = animDurations[12];
                    frame++;
                    if (frame == animFrames[12].length) {
                        stepY = 0;
                        state = 0;
                        animId = animIds[0];
                        if (isPlayerTwo) frame = 2; else frame = 3;
                        frameTimer = animDurations[0];
                        currentImage = animFrames[0][0];
                        idle = true;
                        break;
                    }
                    stepY = animSteps[12][frame];
                    x += 2;
                    break;
                }
                break;
            case 13:
                // Each block step lasts 2 updates. After the fifth step, 10 updates after
                // startFall, the runner moves to state 4.
                fallTimer--;
                if (fallTimer == 0) {
                    fallCount++;
                    if (fallCount < 5) { fallTimer = 2; break; }
                    state = 4;
                    animId = animIds[4];
                    frame = 0;
                    frameTimer = animDurations[4];
                    break;
                }
                break;
        }

        // State 13 is drawn with GameScene.paintBlock, not from the strip, so currentImage is left
        // as it is.
        if (state != 13) currentImage = animFrames[state][frame];

        // Tile, projectile and item work only runs in scene states 0 and 5.
        if (GameScene.state == 0 || GameScene.state == 5) {
            // Projectile path: walks the columns it crossed, following slope flags of its launch
            // lane. The offset accumulates in pickRampY and is folded into pickY when a slope
            // ends. It uses tileCursor without advancing it.
            if (GameScene.state != 5 && pickTarget != -1) {
                int startX = pickX;
                // Walks each column from the last visited one up to the projectile's current
                // column.
                int endColumn = startX / 16;
                while (pickColumn < endColumn) {
                    pickColumn++;
                    int columnX = pickColumn << 4;
                    if (columnX != lastPickColumn) {
                        // The scan reuses tileCursor, which only the runner's own walk advances.
                        for (int i2 = tileCursor; i2 < GameScene.tileEntryCount && GameScene.tileXs[i2] <= pickColumn; i2++) {
                            if (GameScene.tileXs[i2] == pickColumn) {
                                lastPickColumn = columnX;
                                short tileFlags = GameScene.tileFlags[i2];

                                if ((tileFlags & 256) != 0) {
                                    // Lanes 0 and 3 follow lane-0 slope bits; lanes 1 and 2 take
                                    // an entry only if bits 0x38 are set.
                                    if (pickLane == 0 || pickLane == 3) {
                                        if ((tileFlags & 7) != 0) {
                                            prevPickDir = pickDir;
                                            prevPickDirPos = pickDirPos;
                                            pickDir = tileFlags & 7;
                                            pickDirPos = columnX;
                                        }
                                    } else if (pickLane == 1 || pickLane == 2) {
                                        if ((tileFlags & 0x38) == 0) break;
                                        prevPickDir = pickDir;
                                        prevPickDirPos = pickDirPos;
                                        pickDir = tileFlags & 7;
                                        pickDirPos = columnX;
                                    }
                                    break;
                                }
                                break;
                            }
                        }
                    }
                    // The slope offset is only worked out for projectiles thrown from lanes 0 and
                    // 3.
                    if (pickLane == 0 || pickLane == 3) {
                        int dx = startX - pickDirPos;
                        switch (pickDir) {
                            default: break;
                            case 2: case 16: pickRampY = -(dx >> 1); break;
                            case 4: case 32: pickRampY = dx >> 1; break;
                            case 1: case 8: {
                                int dy = columnX - prevPickDirPos;
                                switch (prevPickDir) {
                                    case 2: pickRampY = -(dy >> 1); break;
                                    case 4: pickRampY = dy >> 1; break;
                                }
                                pickY += pickRampY;
                                pickRampY = 0;
                                pickDir = 0;
                                break;
                            }
                        }
                    }
                }
                // Clears the remembered slope so the next tick's end case sees 0 unless a new flag
                // arrives.
                prevPickDir = 0;
                prevPickDirPos = 0;
                int previousX = pickX;
                // The projectile moves 25 px per update and is dropped once it is more than 704 px
                // past the current player's x.
                pickX += 25;
                if (pickX > 704 + GameScene.currentPlayer.x) {
                    pickTarget = -1;
                } else {
                    int tipX = 0;
                    // tipX is the projectile's front edge: the sprite width for types 19 and 21 to
                    // 24, 11 px for type 18 and 19 px for type 20. previousX gets the same offset,
                    // so the pair spans this tick's move.
                    switch (GameScene.spriteTypes[pickTarget]) {
                        case 21: case 19: case 22: case 23: case 24:
                            tipX = pickX + GameScene.sprites[pickTarget].getWidth();
                            previousX += GameScene.sprites[pickTarget].getWidth();
                            break;
                        case 18: tipX = pickX + 11; previousX += 11; break;
                        case 20: tipX = pickX + 19; previousX += 19; break;
                    }
                    Hero hitTarget;
                    if (isLocal) hitTarget = GameScene.opponentPlayer;
                    else hitTarget = GameScene.currentPlayer;
                    // Hits need the target in the throw lane and in a hittable state, with the tip
                    // inside the target's width or moved past its x this tick. For a target at 100
                    // with width 20, a tip going from 95 to 125 fails the first test but passes
                    // the second.
                    if ((hitTarget.pose == pickLane)
                            && (hitTarget.state == 0 || hitTarget.state == 1 || hitTarget.state == 5 || hitTarget.state == 8 || hitTarget.state == 7)
                            && (tipX > hitTarget.x && tipX < hitTarget.x + hitTarget.frameWidths[hitTarget.animId]
                            || previousX < hitTarget.x && tipX > hitTarget.x)) {
                        // Each projectile type starts a different reaction on the target; the
                        // points go to the score only when the local runner threw it.
                        switch (GameScene.spriteTypes[pickTarget]) {
                            case 18: hitTarget.startFlip(); if (isLocal) GameScene.score += 200; break;
                            case 19: hitTarget.startHit(); if (isLocal) GameScene.score += 200; break;
                            case 20: hitTarget.startHit(); if (isLocal) GameScene.score += 200; break;
                            case 21: case 24: hitTarget.startHit(); if (isLocal) GameScene.score += 200; break;
                            case 22: hitTarget.startFall(); if (isLocal) GameScene.score += 100; break;
                            case 23: hitTarget.startBlock(); if (isLocal) GameScene.score += 200; break;
                        }
                        // A hit uses up the projectile.
                        pickTarget = -1;
                    }
                }
            }
            // The front point is the midpoint of the first frame past x + screenX.
            int frontX = x + screenX + halfWidths[0];
            // Several columns can be crossed in one update, for example after recovery moved x by
            // 16, and each is handled in turn.
            int endColumn = frontX / 16;
            int columnX = 0;
            while (frontColumn < endColumn) {
                frontColumn++;
                columnX = frontColumn << 4;
                if (columnX != lastTileColumn) {
                    // Tile entries must be sorted by column. The scan starts at tileCursor and
                    // stops past frontColumn, and only the first entry matching a column is handled.
                    for (int i2 = tileCursor; i2 < GameScene.tileEntryCount && GameScene.tileXs[i2] <= frontColumn; i2++) {
                        if (GameScene.tileXs[i2] == frontColumn) {
                            lastTileColumn = columnX;
                            short tileFlags = GameScene.tileFlags[i2];
                            // Camera slope flags (bits 192) are only taken from the local runner's
                            // walk.
                            if (isLocal && (tileFlags & 512) != 0) {
                                GameScene.prevCameraSlope = GameScene.cameraSlope;
                                GameScene.prevCameraSlopeX = GameScene.cameraSlopeX;
                                GameScene.cameraSlope = tileFlags & 192;
                                GameScene.cameraSlopeX = columnX;
                            }
                            // The toggle happens once per flagged column, since lastTileColumn
                            // stops repeats.
                            if ((tileFlags & 1024) != 0) canChangeLane = !canChangeLane;
                            // Bit 256 marks a slope entry; bits 0 to 2 carry the lane-0 code and
                            // bits 0x38 the lane-1 code, and one entry can carry both.
                            if ((tileFlags & 256) != 0) {
                                if ((tileFlags & 7) != 0) {
                                    prevLane0Slope = lane0Slope;
                                    prevLane0SlopeX = lane0SlopeX;
                                    lane0Slope = tileFlags & 7;
                                    lane0SlopeX = columnX;
                                }
                                if ((tileFlags & 0x38) != 0) {
                                    prevLane1Slope = lane1Slope;
                                    prevLane1SlopeX = lane1SlopeX;
                                    lane1Slope = tileFlags & 0x38;
                                    lane1SlopeX = columnX;
                                }
                            }
                            // AI rolls per marked column: a jump flag for its lane gives a jump
                            // with chance 40 + bonus - penalty percent, and a lane flag a lane
                            // change with 45 + bonus - penalty percent.
                            if (isAi) {
                                if (((pose == 0 && (tileFlags & 16384) != 0) ||
                                        (pose == 1 && (tileFlags & 8192) != 0)) &&
                                        GameScene.randomBelow(100) < 40 + jumpChanceBonus - chancePenalty) {
                                    jump();
                                }
                                if (((pose == 0 && (tileFlags & 4096) != 0) ||
                                        (pose == 1 && (tileFlags & 2048) != 0)) &&
                                        GameScene.randomBelow(100) < 45 + laneChanceBonus - chancePenalty) {
                                    // The lane change always heads for the other lane.
                                    if (pose == 0) moveDown(); else moveUp();
                                }
                            }
                            // Consuming the entry here means later walks start after it.
                            tileCursor++;
                            break;
                        }
                    }
                }
                // Camera height follows slopes at half rate: 192 adds half the distance, 128
                // subtracts it, and 64 folds the result into cameraRiseY.
                if (isLocal & GameScene.cameraSlope != 0) {
                    int dx = frontX - GameScene.cameraSlopeX;
                    switch (GameScene.cameraSlope) {
                        default: break;
                        case 192: GameScene.cameraRampY = dx >> 1; break;
                        case 128: GameScene.cameraRampY = -(dx >> 1); break;
                        case 64: {
                            int dy = columnX - GameScene.prevCameraSlopeX;
                            switch (GameScene.prevCameraSlope) {
                                case 128: GameScene.cameraRampY = -(dy >> 1); break;
                                case 192: GameScene.cameraRampY = dy >> 1; break;
                            }
                            GameScene.cameraRiseY += GameScene.cameraRampY;
                            GameScene.cameraRampY = 0;
                            GameScene.cameraSlope = 0;
                            break;
                        }
                    }
                    // The camera y is 150 plus the finished and in-progress camera heights.
                    GameScene.mapViewY = 150 + GameScene.cameraRiseY + GameScene.cameraRampY;
                }
                // Lane-0 slope: a start flag sets the in-progress offset to half the distance
                // travelled since the slope column, e.g. 30 px gives 15 (negated for direction 2).
                // Direction 1 ends the slope, folds the final offset into lane0RiseY and clears
                // the in-progress part.
                int dx = frontX - lane0SlopeX;
                switch (lane0Slope) {
                    default: break;
                    case 2: lane0RampY = -(dx >> 1); break;
                    case 4: lane0RampY = dx >> 1; break;
                    case 1: {
                        // dy runs from the slope's start column to this end column, so the full
                        // climb is folded in; e.g. 320 to 384 adds 32.
                        int dy = columnX - prevLane0SlopeX;
                        switch (prevLane0Slope) {
                            case 2: lane0RampY = -(dy >> 1); break;
                            case 4: lane0RampY = dy >> 1; break;
                        }
                        lane0RiseY += lane0RampY;
                        lane0RampY = 0;
                        lane0Slope = 0;
                        break;
                    }
                }
                // Same slope logic for lane 1, using flag bits 0x38 and
                // lane1RiseY and lane1RampY.
                dx = frontX - lane1SlopeX;
                switch (lane1Slope) {
                    default: break;
                    case 16: lane1RampY = -(dx >> 1); break;
                    case 32: lane1RampY = dx >> 1; break;
                    case 8: {
                        int dy = columnX - prevLane1SlopeX;
                        switch (prevLane1Slope) {
                            case 16: lane1RampY = -(dy >> 1); break;
                            case 32: lane1RampY = dy >> 1; break;
                        }
                        lane1RiseY += lane1RampY;
                        lane1RampY = 0;
                        lane1Slope = 0;
                        break;
                    }
                }
            }
            // Lane changes tween 13 px per update: from 58, pose 3 gives 45, 32, then 19 clamped
            // to 28 and pose 0, taking three updates. Sinking freezes the tween.
            if (state != 10) {
                if (pose == 3) {
                    groundOffset -= 13;
                    if (groundOffset <= 28) { groundOffset = 28; pose = 0; }
                } else if (pose == 2) {
                    groundOffset += 13;
                    if (groundOffset >= 58) { groundOffset = 58; pose = 1; }
                }
            }
            // Poses 2 and 3 already use the heights of the lane being entered.
            switch (pose) {
                default: break;
                case 1: case 2: riseY = lane1RiseY; rampY = lane1RampY; break;
                case 0: case 3: riseY = lane0RiseY; rampY = lane0RampY; break;
            }
            // Same formula as in init, so y and groundY always match the current lane and camera.
            y = GameScene.mapViewY + groundOffset - (riseY + rampY);
            groundY = y - GameScene.mapViewY + GameScene.mapTop;
            // Item checks cover the columns from the runner's left edge to its first-frame width,
            // in the row of groundY; only while not in recovery.
            if (GameScene.state != 5 && !idle) {
                int fx1 = (x + screenX) / 16;
                int fx2 = (x + screenX + frameWidths[0]) / 16;
                int row = groundY / 16;
                for (int i2 = 0; i2 < GameScene.itemCount; i2++) {
                    if (GameScene.itemActive[i2]) {
                        short itemCol = GameScene.itemColumn[i2];
                        if (itemCol >= fx1 && itemCol <= fx2 && row == GameScene.itemLane[i2]) {
                            // A placed item is skipped when the local runner is in the rival's
                            // lane and 0 to 4 px ahead of the rival's x.
                            if (GameScene.itemFlipped[i2] && isLocal && pose == GameScene.opponentPlayer.pose) {
                                int gap = x + screenX - GameScene.opponentPlayer.x;
                                if (gap >= 0 && gap < 5) continue;
                            }
                            byte tileType;
                            // The reaction depends on the sprite type of the item's type index.
                            switch (tileType = GameScene.spriteTypes[GameScene.itemType[i2]]) {
                                default: break;
                                case 13:
                                    // Pickups that start a timed state need the runner to be
                                    // running, free of any timed effect and not stunned.
                                    if (state == 0 && effectEnd == 0L && !stunned) {
                                        if (isLocal) GameCanvas.playSfx(6, false);
                                        carriedItem = i2;
                                        GameScene.itemActive[i2] = false;
                                        startKick();
                                    }
                                    break;
                                case 12:
                                    if (!stunned) {
                                        if (state == 0 || state == 7 || state == 8) {
                                            // Subtraction binds before the shift, so column 10
                                            // gives (10 - 1) << 4 = 144, one column behind the
                                            // item.
                                            x = GameScene.itemColumn[i2] - 1 << 4;
                                            startSink();
                                        } else if (state == 1 & isLocal && lastScoredItem != i2) {
                                            GameScene.score += 50;
                                            lastScoredItem = i2;
                                        }
                                    }
                                    break;
                                case 17:
                                    // Collectable only while fewer than five are held; the fifth
                                    // starts a hold.
                                    if (state == 0 && effectEnd == 0L && !stunned && pickupCount < 5) {
                                        if (isLocal) GameCanvas.playSfx(5, false);
                                        GameScene.itemActive[i2] = false;
                                        pickupCount++;
                                        if (pickupCount == 5) startHold();
                                    }
                                    break;
                                case 14:
                                    if (state == 0 && effectEnd == 0L && !stunned) {
                                        if (isLocal) GameCanvas.playSfx(6, false);
                                        GameScene.itemActive[i2] = false;
                                        if (state != 5 && state != 8 && state != 7) {
                                            // A 4000 ms top-speed boost that uses the same expiry
                                            // phases as the other effects.
                                            targetMode = 4;
                                            effectEnd = System.currentTimeMillis() + 4000L;
                                        }
                                    }
                                    break;
                                case 15:
                                    if (state == 0 && effectEnd == 0L && !stunned) {
                                        if (isLocal) GameCanvas.playSfx(6, false);
                                        carriedItem = i2;
                                        GameScene.itemActive[i2] = false;
                                        startDuck();
                                    }
                                    break;
                                case 16:
                                    if (state == 0 && effectEnd == 0L && !stunned) {
                                        if (isLocal) GameCanvas.playSfx(6, false);
                                        carriedItem = i2;
                                        GameScene.itemActive[i2] = false;
                                        startHang();
                                    }
                                    break;
                                case 0:
                                    // Types 0 and 1 can be taken in running or timed states and
                                    // give the local runner 500 points.
                                    if (state == 0 || state == 5 || state == 7 || state == 8) {
                                        if (isLocal) { GameCanvas.playSfx(5, false); GameScene.score += 500; }
                                        GameScene.itemActive[i2] = false;
                                    }
                                    break;
                                case 1:
                                    if (state == 0 || state == 5 || state == 7 || state == 8) {
                                        if (isLocal) { GameCanvas.playSfx(5, false); GameScene.score += 500; }
                                        GameScene.itemActive[i2] = false;
                                    }
                                    break;
                                case 3: case 9:
                                    // Hazards: a hanging runner falls, others get the hit
                                    // reaction; jumping over pays the local runner 50 once.
                                    if (!stunned && (state == 0 || state == 5 || state == 7 || state == 8)) {
                                        if (state == 5) startFall();
                                        else { startHit(); if (isLocal) GameCanvas.playSfx(8, false); }
                                    } else if (state == 1 & isLocal && lastScoredItem != i2) {
                                        GameScene.score += 50;
                                        lastScoredItem = i2;
                                    }
                                    break;
                                case 25: case 26: case 27: case 29: case 18: case 19: case 20: case 21: case 22: case 23: case 24: case 30:
                                    // A placed item (flipped) triggers a reaction; an unplaced one
                                    // is picked up only when nothing is held. The score for a
                                    // placed item rises only when a non-local runner trips it.
                                    if (state == 0 || state == 5 || state == 7 || state == 8) {
                                        if (!GameScene.itemFlipped[i2]) {
                                            if (grabTarget == -1) {
                                                grabTarget = GameScene.itemType[i2];
                                                // Hints are shown only while hints are enabled and
                                                // some remain.
                                                if (GameCanvas.hintsOn && grabHintsLeft > 0) { grabHintsLeft--; grabHintEnd = System.currentTimeMillis() + 1000L; }
                                                GameScene.itemActive[i2] = false;
                                                if (isLocal) GameCanvas.playSfx(5, false);
                                            }
                                        } else if (!stunned) {
                                            GameScene.itemActive[i2] = false;
                                            switch (tileType) {
                                                case 30: startBlock(); if (isLocal) GameCanvas.playSfx(8, false); else GameScene.score += 200; break;
                                                case 26: if (state != 5) { startSlip(); if (isLocal) GameCanvas.playSfx(8, false); else GameScene.score += 200; } break;
                                                case 27: startFall(); if (isAi) GameScene.score += 200; break;
                                                case 25: if (state != 5) { startBlock(); if (isLocal) GameCanvas.playSfx(8, false); else GameScene.score += 100; } break;
                                                case 29: if (state != 5) { startBlock(); if (isLocal) GameCanvas.playSfx(8, false); else GameScene.score += 200; } break;
                                            }
                                        }
                                    } else if (GameScene.itemFlipped[i2] && isLocal && lastScoredItem != i2) {
                                        GameScene.score += 50;
                                        lastScoredItem = i2;
                                    }
                                    break;
                            }
                            // only the first overlapping item is handled per update
                            break;
                        }
                    }
                }
                // Ground effects apply once per new front column, looking at the tile at that
                // column and the feet row.
                if (GameScene.state != 5 && !stunned) {
                    if (frontColumn != lastCheckedColumn) {
                        byte groundTile = GameScene.tileAt(columnX, groundY);
                        // After leaving a slowing tile at speed 7, the runner asks to return to
                        // its normal mode: 3 for AI, 2 for a human.
                        if ((lastTileFlags & 32) != 0 && speed == 7) {
                            if (isAi) targetMode = 3; else targetMode = 2;
                        }
                        // Bits are checked in the order 64, 32, 16, 8, and only the first one set
                        // takes effect; a jumping local runner earns 50 for clearing it.
                        if ((groundTile & 64) != 0) {
                            if (state == 5) { effectEnding = false; startFall(); }
                            else if (state == 0 || state == 8 || state == 7) startHit();
                            else if (state == 1 & isLocal) GameScene.score += 50;
                        } else if ((groundTile & 32) != 0) {
                            if (state == 0) targetMode = 1;
                            else if (state == 1 & isLocal) GameScene.score += 50;
                        } else if ((groundTile & 16) != 0) {
                            // Sinking snaps x to the tile's column before the sink starts.
                            if (state == 0 || state == 8 || state == 7) { x = columnX; startSink(); }
                            else if (state == 1 & isLocal) GameScene.score += 50;
                        } else if ((groundTile & 8) != 0) {
                            if (state == 0 || state == 8 || state == 7) startHit();
                            else if (state == 1 & isLocal) GameScene.score += 50;
                        }
                        lastTileFlags = groundTile;
                        lastCheckedColumn = frontColumn;
                    }
                }
            }
        }

        // AI decisions run every update while the scene is in state 0 and the AI is running or in
        // a timed state.
        if (isAi && GameScene.state == 0 && (state == 0 || state == 5 || state == 8 || state == 7)) {
            checkNearby();
        }

        // && binds first, so this runs when stunned outside scene state 5, or whenever
        // effectEnding is set.
        if (GameScene.state != 5 && stunned || effectEnding) {
            if (nextBlinkToggle < System.currentTimeMillis()) {
                if (blinkEnd < System.currentTimeMillis()) {
                    // When blinking ends it clears stunned first; effectEnding is cleared on a
                    // later check if both were set.
                    if (stunned) stunned = false;
                    else if (effectEnding) effectEnding = false;
                } else {
                    nextBlinkToggle = System.currentTimeMillis() + 100L;
                    blink = !blink;
                    // During the warning phase a hanging local runner plays a sound each time it
                    // blinks off.
                    if (effectEnding && !blink && isLocal && state == 5) GameCanvas.playSfx(10, false);
                }
            }
        }
        // Every path but the end of the finish run returns false.
        return false;
    }

    // ===== paint =====
    public final void paint(Graphics g) {
        int heroScreenX;
        int heroScreenY;

        // Nothing is drawn in scene state 5.
        if (GameScene.state != 5) {
            offScreen = false;
            // The local runner is drawn at screenX. Other runners are placed relative
            // to the current player.
            heroScreenX = screenX;
            heroScreenY = y;
            // Starts from a full-screen clip; later steps narrow it to the sprite.
            g.setClip(0, 0, 176, 220);

            // An AI runner left or right of the current player's view gets a small triangle at
            // that edge, at its own lane height relative to the current player.
            if (isAi) {
                if (x + frameWidths[animId] < GameScene.currentPlayer.x) {
                    offScreen = true;
                    int color = -1;
                    if (isPlayerTwo) color = -1007408;
                    // The marker colour is changed while the runner's projectile is in flight, and
                    // for player two.
                    if (pickTarget != -1) color = 16711680;
                    heroScreenY = GameScene.currentPlayer.y - GameScene.currentPlayer.groundOffset + groundOffset;
                    g.setColor(color);
                    g.fillTriangle(1, heroScreenY, 6, heroScreenY - 3, 6, heroScreenY + 3);
                } else if (x > 176 + GameScene.currentPlayer.x) {
                    offScreen = true;
                    int color = -1;
                    if (isPlayerTwo) color = -1007408;
                    if (pickTarget != -1) color = 16711680;
                    heroScreenY = GameScene.currentPlayer.y - GameScene.currentPlayer.groundOffset + groundOffset;
                    g.setColor(color);
                    g.fillTriangle(126, heroScreenY, 121, heroScreenY - 3, 121, heroScreenY + 3);
                } else heroScreenX = x - GameScene.currentPlayer.x;
                // An off-screen runner that is running or jumping shows only the marker; other
                // states are drawn in a fixed bubble so the effect stays visible.
                if (offScreen && (state == 0 || state == 1)) return;
            }
            // During the stun the runner is drawn only on blink-on ticks.
            if (!stunned || blink) {
                if (state == 13) {
                    if (offScreen) {
                        drawShadow(g);
                        // The offsets cancel: an off-screen falling runner is drawn at 72, 40, and
                        // one on screen 32 px right of and 32 px above its usual point.
                        heroScreenX = 72;
                        heroScreenY = 40;
                        heroScreenX -= 32;
                        heroScreenY += 32;
                    }
                    heroScreenX += 32;
                    heroScreenY -= 32;
                    GameScene.paintBlock(g, heroScreenX, heroScreenY, fallCount);
                } else {
                    if (offScreen) {
                        drawShadow(g);
                        // The off-screen bubble centres the sprite at x 88, with its feet at y 59.
                        heroScreenX = 88 - halfWidths[animId];
                        heroScreenY = 64;
                        heroScreenY -= 5;
                    }
                    heroScreenY += stepY;
                    // States 5, 8 and 7 draw the carried item first and then move the anchor to
                    // where the runner sits on it. In the warning phase the item is drawn only on
                    // blink-off ticks, so it flashes.
                    if (state == 5) {
                        heroScreenY -= 7;
                        // Hands the hang counter to GameScene before the item is drawn; states 8
                        // and 7 below do the same with their own counters.
                        GameScene.kickFlag = hangFrame;
                        if (!effectEnding || effectEnding && !blink) GameScene.paintSprite(g, heroScreenX, heroScreenY, GameScene.itemType[carriedItem], false);
                        if (isPlayerTwo) {
                            heroScreenX -= 11;
                            heroScreenY -= 20;
                        } else {
                            heroScreenX += 4;
                            heroScreenY -= 24;
                        }
                    } else if (state == 8) {
                        heroScreenY -= 19;
                        if (kickFrame == 1) heroScreenY--;
                        GameScene.bumpFlag = kickFrame;
                        if (!effectEnding || effectEnding && !blink) GameScene.paintSprite(g, heroScreenX, heroScreenY, GameScene.itemType[carriedItem], false);
                        if (isPlayerTwo) {
                            heroScreenX -= 9;
                            heroScreenY -= 21;
                        } else {
                            heroScreenX += 7;
                            heroScreenY -= 21;
                        }
                    } else if (state == 7) {
                        heroScreenY -= 5;
                        heroScreenX += 17;
                        GameScene.jumpFlag = duckFrame;
                        if (!effectEnding || effectEnding && !blink) GameScene.paintSprite(g, heroScreenX, heroScreenY, GameScene.itemType[carriedItem], false);
                        heroScreenX -= 17;
                        heroScreenY -= 5;
                        if (isPlayerTwo) {
                            heroScreenX -= 10;
                            heroScreenY -= 32;
                        } else {
                            heroScreenX -= 2;
                            heroScreenY -= 23;
                        }
                    } else if (state == 12) {
                        // State 12 draws a sprite at the runner's middle, then moves the anchor up
                        // and left by player-specific amounts.
                        heroScreenX += frameWidths[animId] >> 1;
                        heroScreenY -= 7;
                        GameScene.paintSprite(g, heroScreenX, heroScreenY, GameScene.flagIndex, false);
                        heroScreenX -= 6;
                        heroScreenY -= 7;
                        if (isPlayerTwo) {
                            heroScreenX -= 23;
                            heroScreenY -= 33;
                        } else {
                            heroScreenX -= 9;
                            heroScreenY -= 25;
                        }
                    } else heroScreenY -= frameHeights[animId];

                    // The finish image holds two cells: 43 px wide, then 33 px starting 43 px in.
                    // Anchor 20 is TOP | LEFT.
                    if (state == 9) {
                        if (isPlayerTwo) {
                            // Frames 0 and 1 use the first cell and later frames the second;
                            // shifting the image 43 px left puts the second cell under the clip.
                            if (frame < 2) {
                                g.setClip(heroScreenX - 12, heroScreenY + 3, 43, 32);
                                g.drawImage(finishImage, heroScreenX - 12, heroScreenY + 3, 20);
                            } else {
                                g.setClip(heroScreenX + 37, heroScreenY + 40, 33, 32);
                                g.drawImage(finishImage, heroScreenX + 37 - 43, heroScreenY + 40, 20);
                            }
                        } else if (frame < 2) {
                            g.setClip(heroScreenX - 31, heroScreenY + 4, 43, 32);
                            g.drawImage(finishImage, heroScreenX - 31, heroScreenY + 4, 20);
                        } else {
                            g.setClip(heroScreenX + 12, heroScreenY + 18, 33, 32);
                            g.drawImage(finishImage, heroScreenX + 12 - 43, heroScreenY + 18, 20);
                        }
                    }
                    if (state == 4) {
                        // The flame sits above the runner's middle; flameFrame 2 shifts the image
                        // 18 px left to show its third 9 px cell.
                        heroScreenX += halfWidths[animId];
                        g.setClip(heroScreenX + 2, heroScreenY - 44, 9, 44);
                        g.drawImage(flameImage, heroScreenX + 2 - 9 * flameFrame, heroScreenY - 44, 20);
                    }
                    // While sinking, the clip's top moves down by sinkDepth and the image moves
                    // down by the same amount, so the runner appears to sink. During the pause
                    // nothing is clipped or drawn.
                    if (state == 10) {
                        if (sinkDelayEnd == 0L) {
                            if (!isPlayerTwo || offScreen) heroScreenX += 4;
                            // Player two's clip leaves out the first 13 px of the frame.
                            if (isPlayerTwo) g.setClip(heroScreenX + 13, heroScreenY + sinkDepth, frameWidths[animId] - 13, frameHeights[animId] - sinkDepth);
                            else g.setClip(heroScreenX, heroScreenY + sinkDepth, frameWidths[animId], frameHeights[animId] - sinkDepth);
                        }
                    } else g.setClip(heroScreenX, heroScreenY, frameWidths[animId], frameHeights[animId]);
                    // The cell is picked by moving the strip up by height times currentImage; e.g.
                    // cell 2 of a 40 px strip is drawn 80 px higher.
                    if (sinkDelayEnd == 0L) {
                        g.drawImage(frameImages[animId], heroScreenX, heroScreenY - frameHeights[animId] * currentImage + sinkDepth, 20);
                    }
                    // State 6 draws an extra sprite over the runner, 2 px lower.
                    if (state == 6) {
                        heroScreenY += 2;
                        GameScene.paintSprite(g, heroScreenX, heroScreenY, GameScene.bumpIndex, true);
                    }
                }
            }
        }
    }

    /**
     * Draws a filled ellipse with an outline at a fixed place, as the backdrop for an off-screen
     * runner.
     */
    private static final void drawShadow(Graphics g) {
        g.setColor(15453605);
        g.fillArc(63, 35, 50, 42, 0, 360);
        g.setColor(-16777216);
        g.drawArc(63, 35, 50, 42, 0, 360);
    }

    // ===== Methods =====
    public final void moveUp() {
        // Only from lane 1 or while entering it; pose 3 makes update tween toward lane 0's offset
        // of 28.
        if (canChangeLane && (state == 0 || state == 5 || state == 8 || state == 7)
                && (pose == 1 || pose == 2)) pose = 3;
    }
    public final void moveDown() {
        // Mirror of moveUp: pose 2 tweens toward lane 1's offset of 58.
        if (canChangeLane && (state == 0 || state == 5 || state == 8 || state == 7)
                && (pose == 0 || pose == 3)) pose = 2;
    }
    public final void speedUp() {
        // speedUp and slowDown only switch between modes 2 and 3, so they cannot override a boost,
        // slowdown or stop.
        if (state == 0 && moveMode == 2) targetMode = 3;
    }
    public final void slowDown() {
        if (state == 0 && moveMode == 3) targetMode = 2;
    }
    public final void jump() {
        // A jump is allowed while running or in a timed state; starting one from a timed state
        // cancels its timer and returns to mode 3.
        if (state != 0 && state != 5 && state != 8 && state != 7) return;
        // A runner slowed to mode 1 is put back to mode 2 when it jumps from running.
        if (state != 5 && state != 8 && state != 7) { if (moveMode == 1) targetMode = 2; }
        else cancelTimer();
        state = 1;
        animId = animIds[1];
        currentImage = animFrames[1][0];
        frame = 0;
        frameTimer = animDurations[1];
        // No jump sound while a hold is running.
        if (isLocal && !busy) GameCanvas.playSfx(2, false);
    }
    public final void startHang() {
        // Each timed state runs at mode 4 for 5000 ms, then goes through the expiry phases in
        // update; an AI gets the higher chance penalty meanwhile.
        state = 5;
        animId = animIds[5];
        frame = 0;
        frameTimer = animDurations[5];
        hangFrame = 0;
        currentImage = animFrames[5][0];
        targetMode = 4;
        effectEnd = System.currentTimeMillis() + 5000L;
        if (isAi) chancePenalty = 20;
    }
    public final void startKick() {
        state = 8;
        animId = animIds[8];
        frame = 0;
        frameTimer = animDurations[8];
        kickFrame = 0;
        currentImage = animFrames[8][0];
        targetMode = 4;
        effectEnd = System.currentTimeMillis() + 5000L;
        if (isAi) chancePenalty = 20;
    }
    public final void startDuck() {
        state = 7;
        animId = animIds[7];
        frame = 0;
        frameTimer = animDurations[7];
        currentImage = animFrames[7][0];
        duckFrame = 0;
        targetMode = 4;
        effectEnd = System.currentTimeMillis() + 5000L;
        if (isAi) chancePenalty = 20;
    }
    public final void startHold() {
        // A hold keeps state unchanged and sets busy, which adds score for the local runner and
        // makes the first expiry release it.
        if (isLocal) {
            if (isPlayerTwo) GameCanvas.playSfx(9, false);
            else GameCanvas.playSfx(1, false);
        } else chancePenalty = 20;
        busy = true;
        targetMode = 4;
        effectEnd = System.currentTimeMillis() + 5000L;
    }
    public final void releaseHold() {
        // Ends the hold: clears the pickup count, stops the sound and resets the timer to mode 3.
        busy = false;
        pickupCount = 0;
        GameCanvas.stopSound();
        cancelTimer();
    }
    public final void cancelTimer() {
        // After any effect the runner returns to mode 3, and an AI loses its chance penalty.
        targetMode = 3;
        effectEnd = 0L;
        if (isAi) chancePenalty = 0;
    }
    public final void startSlip() {
        // Knockdowns first end any hold and timed effect, so effectEnd and busy cannot outlast
        // them.
        if (busy) releaseHold();
        if (effectEnd != 0L) cancelTimer();
        state = 12;
        animId = animIds[12];
        frame = 0;
        frameTimer = animDurations[12];
        currentImage = animFrames[12][0];
        targetMode = 0;
    }
    public final void startFlip() {
        if (busy) releaseHold();
        if (effectEnd != 0L) cancelTimer();
        state = 6;
        flipUp = true;
        animId = animIds[6];
        frame = 0;
        frameTimer = animDurations[6];
        currentImage = animFrames[6][0];
        // Unlike the other knockdowns, the flip slows the runner to mode 1 instead of stopping it.
        targetMode = 1;
        flipFrame = 0;
    }
    private final void startHit() {
        if (busy) releaseHold();
        if (effectEnd != 0L) cancelTimer();
        state = 2;
        animId = animIds[2];
        frame = 0;
        currentImage = animFrames[2][0];
        frameTimer = animDurations[2];
    }
    private final void startBlock() {
        if (busy) releaseHold();
        if (effectEnd != 0L) cancelTimer();
        state = 3;
        animId = animIds[3];
        frame = 0;
        currentImage = animFrames[3][0];
        frameTimer = animDurations[3];
    }
    private final void startFall() {
        // Unlike the others, it leaves effectEnd alone; the runner stops and goes through five
        // block steps.
        if (busy) releaseHold();
        state = 13;
        targetMode = 0;
        fallCount = 0;
        fallTimer = 2;
        if (isLocal) { GameCanvas.playSfx(7, false); GameCanvas.emptyHook(); }
    }
    private final void startSink() {
        if (busy) releaseHold();
        if (effectEnd != 0L) cancelTimer();
        sinkDepth = 0;
        state = 10;
        animId = animIds[10];
        frame = 0;
        currentImage = animFrames[10][0];
        frameTimer = animDurations[10];
        // Mode 0 stops the runner while it sinks; case 10 in update later restores it.
        targetMode = 0;
    }

    public final void useItem() {
        // Does nothing when nothing is held.
        if (grabTarget == -1) return;
        switch (GameScene.spriteTypes[grabTarget]) {
            case 18: case 19: case 20: case 21: case 22: case 23: case 24:
                // Projectiles are only thrown from a settled lane; they start at the runner's
                // middle, half a frame above its feet, in the current lane.
                if (pose == 0 || pose == 1) {
                    pickTarget = grabTarget;
                    grabTarget = -1;
                    dodgeRolled = false;
                    pickX = x + screenX + halfWidths[animId];
                    pickY = (short) (y - (frameHeights[animId] >> 1));
                    pickLane = pose;
                    pickRampY = 0;
                    pickColumn = pickX / 16;
                    if (isLocal) GameCanvas.playSfx(4, false);
                }
                break;
            case 25: case 26: case 27: case 29: case 30:
                // Placed items are appended at itemCount in the item tables and marked flipped, so
                // runners react to them instead of picking them up.
                GameScene.itemType[GameScene.itemCount] = grabTarget;
                GameScene.itemActive[GameScene.itemCount] = true;
                GameScene.itemFlipped[GameScene.itemCount] = true;
                int tileX = (x + screenX) / 16;
                // Dropped one column behind the runner's left edge; a left edge of 200 is column
                // 12, so the item goes in column 11.
                GameScene.itemColumn[GameScene.itemCount] = (short) (tileX - 1);
                GameScene.itemLane[GameScene.itemCount] = (byte) (groundY / 16);
                GameScene.itemCount++;
                grabTarget = -1;
                if (isLocal) GameCanvas.playSfx(3, false);
                break;
        }
    }

    public final void checkNearby() {
        // The AI speeds up when more than 80 px behind the current player and slows when more than
        // 70 px ahead; between those it keeps its mode.
        if (GameScene.currentPlayer.x > x) {
            if (GameScene.currentPlayer.x - x > 80) speedUp();
        } else if (x - GameScene.currentPlayer.x > 70) slowDown();

        // Near the end of a hang the AI jumps off with 40 percent chance per update.
        if (state == 5 && effectEnding && GameScene.randomBelow(100) < 40) jump();
        // dodgeRolled on the thrower limits the dodge roll to once per projectile.
        if (GameScene.currentPlayer.pickTarget != -1 && !GameScene.currentPlayer.dodgeRolled
                && GameScene.currentPlayer.pose == pose && x - GameScene.currentPlayer.pickX < 32) {
            GameScene.currentPlayer.dodgeRolled = true;
            if (GameScene.randomBelow(100) < 45) {
                // A 45 percent roll moves the AI to the other lane.
                if (pose == 1) moveUp(); else moveDown();
            }
        }

        if (grabTarget == -1) return;
        switch (GameScene.spriteTypes[grabTarget]) {
            case 18: case 19: case 20: case 21: case 22: case 23: case 24:
                // Projectiles are thrown with 80 percent chance per update when the player is in
                // the same lane and less than 128 px ahead of the AI.
                if (GameScene.currentPlayer.pose == pose && GameScene.currentPlayer.x - x < 128
                        && GameScene.randomBelow(100) < 80) {
                    useItem();
                }
                break;
            case 25: case 26: case 27: case 29: case 30:
                // Placed items are dropped when the player is in the same lane and the AI is less
                // than 64 px ahead of it.
                if (GameScene.currentPlayer.pose == pose && x - GameScene.currentPlayer.x < 64
                        && GameScene.randomBelow(100) < 80) {
                    useItem();
                }
                break;
        }
    }

    public final void startFinish() {
        // Resets stun, recovery and animation so the finish run starts from a plain run frame; x
        // and the lane stay as they are.
        stunned = false;
        idle = false;
        blink = true;
        state = 0;
        animId = animIds[0];
        frame = 0;
        frameTimer = animDurations[0];
        currentImage = animFrames[0][0];
        // The finish run starts at mode 1, speed 7, and reloads the shared finish image each call.
        targetMode = 1;
        finishImage = Resources.loadImage("/I");
    }
}
