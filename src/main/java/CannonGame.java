/*
 * Runs one level of a ball-throwing game in three modes chosen by the static gameMode, with all
 * per-frame work done in paint: it turns wall-clock time into a 16.16 fixed-point step (one second
 * is 65536), copies a prebuilt back-buffer image to the screen, then advances and draws play.
 * Modes 0 and 1 move a ball through x, height and depth in updateFlight, project it with projectX
 * and projectY, and step a phase number through dropping, aiming, flight, landing and the
 * time-bonus count. Mode 2 bounces a ball off a player-moved paddle inside paint itself. A
 * separate state number picks the intro, playing, paused, level-done, game-over and best-score
 * screens, and FIRE and the soft keys in onKeyPressed move between them. resetGame rebuilds the
 * back buffer and sets the level's target and time, while finishLevel and saveBestScore write
 * GameApp's progress and best-score arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CannonGame {

    /**
     * Screen size is read once, when the class is first initialised, and every layout value below
     * is derived from it.
     */
    private static int screenWidth = GameApp.getDisplayWidth();

    private static int screenHeight = GameApp.getDisplayHeight();

    /**
     * Number of background pictures. Level n uses picture 1 + (n - 1) % frameSlots, so the
     * backgrounds repeat; with 5 slots, level 7 uses picture 2.
     */
    private static int frameSlots = GameCanvas.maxLevel;

    /**
     * Screens under 160 pixels tall get the larger height limits, spot rows and throw factor
     * below.
     */
    private static boolean narrowScreen = screenHeight < 160;

    /**
     * A ball that crosses depth 1024 inside the x range counts as reaching the target plane only
     * while its height is below this: 392 units, or 468 on a narrow screen.
     */
    private static final long heightLimit = (narrowScreen ? 468 : 392) << 16;
    /**
     * A ball crossing depth 1044 outside that x range is bounced back only while its height is
     * below this value. Otherwise it carries on and is drawn behind the frame.
     */
    private static final long goalZ       = (narrowScreen ? 182 : 170) << 16;

    /**
     * Height of spot row 0. Row r sits at spotTopY - r * spotRowStep, so row 6 lies at about 302 -
     * 6 * 32.4 = 107.4 units.
     */
    private static final long spotTopY    = (narrowScreen ? 362 : 302) << 16;
    /**
     * The subtraction binds before the shift, so this is ((302 - 75) << 16) / 7, about 32.4 units
     * per spot row, or about 41.9 on a narrow screen.
     */
    private static final long spotRowStep = ((narrowScreen ? 362 : 302) - 75 << 16) / 7L;

    /**
     * Pairs of y offset and height for the strips that resetGame paints with the band picture,
     * counted from row 102 (131 in mode 2). The first pair covers rows 106 to 108.
     */
    private static final int[] bandOffsets = {
        4, 3,
        11, 6,
        26, 21,
        80, 106
    };

    /**
     * Resting y of the paddle centre, 44 pixels above the bottom edge, in 16.16. The subtraction
     * binds before the shift. A hit pushes the paddle 2 pixels lower for a moment.
     */
    private static final int paddleRestY = screenHeight - 44 << 16;

    /**
     * The mode-2 ball is reflected when it reaches this x while moving right, or x 15 while moving
     * left.
     */
    private static final int rightWallX   = screenWidth - 15;
    /**
     * Floor for the mode-2 ball, 80 pixels below the screen. The ball bounces here and settles
     * just above it.
     */
    private static final int fallLimitY   = screenHeight + 80;

    /**
     * Turns vertical aim into launch speed: aimY of 40 pixels gives 40 * 45 = 1800 height units
     * per second, or 40 * 50 on a narrow screen.
     */
    private static final long swingFactor = (narrowScreen ? 50 : 45) << 16;

    /**
     * Mode 0 picks landings per level from this table and time in seconds from levelTimes, both
     * through applyLevel. Level 3 needs 5 landings in 110 seconds, and levels past the end reuse
     * the last entry.
     */
    private static final int[] levelRates = {3, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11};

    private static final int[] levelTimes = {
        90, 100, 110, 100,
        110, 100, 110, 100,
        110, 100, 100, 90,
        90, 80, 90, 80
    };

    /**
     * Mode 0 uses levelRates and levelTimes. Mode 1 picks its landings per level from this table
     * and its seconds from levelLimits.
     */
    private static final int[] levelSpeeds = {
        4, 5, 5, 5, 5, 6, 6, 5, 5, 6, 7, 8, 9
    };

    private static final int[] levelLimits = {
        60, 70, 65, 60,
        60, 90, 80, 70,
        65, 60, 70, 80, 90
    };

    /**
     * Aim swing speed for mode 1 in 16.16 pixels per frame, from 1.0 at level 1 up to 2.0 at level
     * 11 and beyond, in steps of 0.1.
     */
    private static final int[] scaleTable = {
        65536,
        72089,
        78643,
        85196,
        91750,
        98304,
        104857,
        111411,
        117964,
        124518,
        131072
    };

    /**
     * Wind acceleration per level for mode 1, in 16.16 units per second squared. At level 1 (3000)
     * the wind goes from 0 to its 1500 cap in half a second.
     */
    private static final int[] speedTable = {
        3000 * 65536,
        3750 * 65536,
        4500 * 65536,
        5250 * 65536,
        6000 * 65536,
        6750 * 65536,
        7500 * 65536
    };

    /**
     * Paddle bounces a mode-2 attempt must reach to finish the level.
     */
    private static final int[] levelTargets = {
        10, 15, 20, 25, 30, 35, 40, 50, 60, 70, 80, 100, 125, 150, 175, 200, 225, 250, 300, 400, 500, 1000
    };

    /**
     * Vertical offset of the background picture: 0 above 196 rows, 12 above 176 rows, and 26
     * otherwise.
     */
    private static final int topMargin = (screenHeight > 196 ? 0 : (screenHeight > 176 ? 12 : 26));

    /**
     * Simulation steps between one trajectory marker and the next in updateColumnHeights. Marker 0
     * comes after 1 step and marker 7 after all 23, so later markers are spread further apart.
     */
    private static final int[] columnSizes = {1, 1, 2, 2, 3, 4, 5, 5};

    /**
     * Fill colour for each marker. drawColumns outlines each one 0x400000 darker in the red
     * channel.
     */
    private static final int[] columnColors = {
        0xFF0000, 0xF00000, 0xE00000, 0xD00000,
        0xC00000, 0xB00000, 0xA00000, 0x900000
    };

    /**
     * Shared by all instances and created only once, on the first resetGame. It holds the
     * background picture and the frame pieces that paint copies each frame.
     */
    private static Graphics backBuffer;
    private static Image backBufferImage;

    /**
     * Selects the game variant (0, 1 or 2). It is set from outside and read throughout, including
     * by resetGame when loading sprites.
     */
    public static int gameMode;

    /**
     * Screen positions of the trajectory markers, refilled by updateColumnHeights while phase 13
     * is drawn.
     */
    private int[] columnX = new int[columnSizes.length];
    private int[] columnY = new int[columnSizes.length];

    /**
     * Screen state: 0 intro, 1 starting, 2 playing, 3 paused, 4 level done, 5 and 7 overlay
     * picture, 6 next level, 8 game over, 9 restart, 10 best score.
     */
    private int state;

    /**
     * Step within a mode-0/1 shot, advanced by updateFlight and by FIRE. Mode 2 uses 14 (waiting)
     * and 15 (ball falling).
     */
    private int phase;

    private SpriteSheet frameSprite;
    private SpriteSheet ballSprite;
    private SpriteSheet paddleSprite;
    private SpriteSheet[] spotFrames;

    private SpriteSheet digitFont;

    private SpriteSheet overlaySprite;

    private SpriteSheet shotSprite;

    private SpriteSheet tileSprite;

    private SpriteSheet aimSprite;

    private SpriteSheet pulseSprite;

    private SpriteSheet ballHighlight;

    private SpriteSheet explosionSprite;

    /**
     * Set to 3 when the right soft key is pressed while paused. The owner reads it through
     * getExitCode.
     */
    private int exitCode = 0;

    private String levelDoneText;

    /**
     * Current level, 1-based, as every table lookup subtracts one. finishLevel increments it.
     */
    private int levelNumber = GameApp.progress[GameScreen.selectedMode];

    /**
     * Landings (modes 0 and 1) or bounces (mode 2) needed to clear the level.
     */
    private int targetLandings;

    /**
     * Time, in 16.16 seconds, that the paddle stays pushed down after a hit. paint counts it down
     * and puts the paddle back when it runs out.
     */
    private int bounceCooldown;

    /**
     * Ball position in 16.16 world units: sideways, height above ground, and depth from the launch
     * point. The three velocities below are in units per second.
     */
    private long flightX;
    private long flightY;
    private long flightDepth;
    private long flightVelX;
    private long flightVelY;
    private long flightVelZ;

    /**
     * Sideways acceleration added during flight in phase 3. Phase 13 swings it between -1500 and
     * 1500, and a ball hitting the ground past depth 1024 sets it to 1.0.
     */
    private long windForce;
    private long windAccel;

    /**
     * Score before the time bonus, used to animate the count-up from prevScore to score.
     */
    private int score;
    private int prevScore;
    private String scoreTag;
    private String scoreTitle;

    /**
     * Screen point where the ball crossed depth 1024 on levels 1 to 3 of mode 0, drawn with the
     * explosion sprite until a shot scores.
     */
    private boolean markVisible;
    private int markX;
    private int markY;

    /**
     * Remaining time in 16.16 seconds. drawScoreCounter subtracts each step from it.
     */
    private int timeLeft;

    /**
     * Depth at the end of the previous step. Crossing tests compare it with the new depth so that
     * they fire only on the step that crosses.
     */
    private long prevDepth;

    /**
     * Shots counted as landed in this level.
     */
    private int landCount;

    /**
     * Set when a shot has landed, and left set until resetBall places the next spot. While set,
     * the ball is kept between side walls and drawn clipped inside the frame. resetGame sets it so
     * the first resetBall draws the frame pieces.
     */
    private boolean needsReset;

    /**
     * Target sprite frame, 0 or 1. drawTarget adds 2 while pulseTimer is positive.
     */
    private int warnFrame;

    /**
     * Top-left screen corner of the mode-1 target. placeTarget picks the x, and the y is always
     * 74.
     */
    private int pulseX;

    private int pulseY;

    /**
     * targetWidth is the frame width of the chosen target. pulseTimer runs for 6553 (0.1 s) after
     * a hit.
     */
    private int targetWidth;
    private int pulseTimer;

    /**
     * Height of a ball resting on the ground: half the ball frame height, in 16.16.
     */
    private int groundZ;

    /**
     * A dropped ball counts as settled below this height, 2 units above groundZ.
     */
    private int settleZ;

    /**
     * Lets the mode-1 target test run only once per shot.
     */
    private boolean firstLanding;

    /**
     * Per-frame aim swing speed taken from scaleTable for mode 1.
     */
    private int strengthBase;

    private String menuHint;
    private String tapHint;

    private String pausedTitle;

    private String startHint;

    private String gameOverText;

    /**
     * Frame delay and state saved on entering pause, restored when the left soft key resumes.
     */
    private int pauseTime;

    private int previousState;

    private String levelTitle;

    private String titleText;

    /**
     * Flips on every menu frame, so the tap hint and paused text blink.
     */
    private boolean blinkToggle;

    /**
     * Time in milliseconds of the previous playing frame. Zero means there is none, and the next
     * step is then zero.
     */
    private long lastFrameTime;

    /**
     * True while the matching direction key is held. onKeyReleased clears them, and a pause caused
     * by GameApp.paused clears them as well.
     */
    private boolean upHeld;
    private boolean downHeld;
    private boolean leftHeld;
    private boolean rightHeld;

    /**
     * Speed at which a held key moves the aim, growing while the key stays held. In mode 2,
     * leftSpin and rightSpin are the paddle speeds.
     */
    private long leftSpin;
    private long rightSpin;
    private int upSpin;
    private int downSpin;

    /**
     * Aim offset in 16.16 pixels, kept within -40 to 40. In phase 12, aimY stays within 0 to 40.
     */
    private int aimX;
    private int aimY;

    /**
     * Flips on each mode-1 shot so the horizontal swing starts to the left and to the right in
     * turn.
     */
    private boolean swingToggle;

    /**
     * Mode-2 ball centre in 16.16 pixels, with y growing downwards.
     */
    private long posX;
    private long posY;

    /**
     * Mode-2 ball velocity in 16.16 pixels per second.
     */
    private long velX;
    private long velY;

    /**
     * World point of the current mode-0 spot. A ball crossing depth 1024 within 46 units of it
     * scores.
     */
    private long anchorX;
    private long anchorY;

    /**
     * Paddle centre in 16.16 pixels. paddleX stays within 0 to screenWidth.
     */
    private long paddleX;
    private long paddleY;
    private String startTitle;

    /**
     * resetBall first draws these as a grid column (0 to 20) and row (0 to 6), then turns them
     * into pixel offsets.
     */
    private int spotX;
    private int spotY;

    /**
     * Progress of the score count-up in 16.16 seconds. drawScoreCounter clamps it to animLength
     * once it is reached.
     */
    private long animPos;

    /**
     * Countdown in 16.16 seconds for the timed phases 4 to 9.
     */
    private long timer;

    /**
     * Seconds left when the level was won, added to the score as the bonus.
     */
    private int bonusSeconds;

    /**
     * Paddle hits in the current mode-2 attempt.
     */
    private int bounceCount;

    /**
     * Paddle collisions are checked only while this is true. It is cleared for the rest of a drop
     * by a slow bounce or by the ball coming too close to the paddle.
     */
    private boolean bouncing;

    /**
     * Length of the score count-up, always one second (65536) when it is set in phase 7.
     */
    private long animLength;


    /**
     * paddleSprite is cleared before resetGame, which loads it only in mode 2. Everything else is
     * set up by resetGame(true).
     */
    public CannonGame() {
        paddleSprite = null;
        resetGame(true);
    }

    // Scales the ball's speed after hitting a wall, keeping between half and full speed.
    private void dampVelocity(boolean sideWall) {
        // Speed comes from the fixed-point length of the velocity. A zero speed is replaced by 1
        // so the divisions below cannot divide by zero.
        long speed = sqrtFixed(multiplyFixed(velX, velX) + multiplyFixed(velY, velY));
        if (speed == 0L) {
            speed = 1L;
        }
        long dirX = (velX << 16) / speed;
        long dirY = (velY << 16) / speed;
        // For a side wall this is dirY squared, the part of the motion along the wall. For the
        // floor it is dirX squared.
        long along = dirX * (sideWall ? 0L : dirX) + dirY * (sideWall ? dirY : 0L) >> 16;
        // The factor is 0.5 plus half of that share. For a velocity of (3, 4) hitting a side wall,
        // dirY is 0.8, the share is 0.64 and the factor is 0.82. A head-on hit halves the speed.
        long factor = 32768L + (Math.min(Math.abs(along), 65536L) << 15 >> 16);
        velX = velX * factor >> 16;
        velY = velY * factor >> 16;
    }

    /**
     * Perspective around screen column 88 with a viewer distance of 150. At depth 0, x is
     * unchanged. At depth 150 the offset halves, so x 188 becomes 138.
     */
    private int projectX(int x, int z) {

        return 88 + ((x - 88) * 150) / (z + 150);
    }

    /**
     * Same perspective around row 118. The result is a height above the bottom edge, and callers
     * draw at 208 minus it.
     */
    private int projectY(int y, int z) {

        if (y < 118) {
            return 118 - scaleDistance(118 - y, z, 0);
        }
        else {
            return 118 + scaleDistance(y - 118, z, 0);
        }
    }

    /**
     * Shrinks an offset by 150 / (z + 150) and adds the horizon value. Callers always pass 0 as
     * the horizon.
     */
    private static int scaleDistance(int offset, int z, int horizon) {

        return horizon + ((offset * 150) / (z + 150));
    }

    public final int getExitCode() {
        return exitCode;
    }

    /**
     * Levels beyond a table reuse its last entry. The added 65535 keeps a 90-second limit showing
     * 90 for the first second, instead of dropping to 89 at once.
     */
    private void applyLevel(int[] rates, int[] limits) {

        targetLandings = rates[Math.min(levelNumber - 1, rates.length - 1)];

        timeLeft = limits[Math.min(levelNumber - 1, limits.length - 1)] << 16;
        timeLeft += 65535;
    }

    /**
     * Advances one step of the mode-0/1 shot and draws it. Physics and crossing tests run first,
     * then the phase logic, then drawing, whose order depends on whether the ball is in front of
     * or behind the target plane.
     */
    private void updateFlight(Graphics g, long delta, long time) {

        boolean showBall = false;

        int ballX = 0;
        int ballY = 0;
        int groundY = 0;
        int ballFrame = 0;
        int ballSize = 0;

        // Air drag keeps 1 - 0.98 * delta of each velocity. At the largest step of 6553 (0.1 s),
        // that is about 0.90.
        long friction = 65536L - ((64225L * delta) >> 16);
        flightVelX = (flightVelX * friction) >> 16;
        flightVelY = (flightVelY * friction) >> 16;
        flightVelZ = (flightVelZ * friction) >> 16;

        long gravity = 1500L * delta;
        // Gravity of 1500 units per second squared is capped at the vertical speed plus the height
        // above ground. A ball resting at groundZ with no vertical speed therefore gets no pull
        // and stays still.
        long clearance = Math.abs(flightVelY) + (flightY - groundZ);
        if (gravity > clearance) {
            flightVelY -= clearance;
        } else {
            flightVelY -= gravity;
        }

        // Wind acts only during flight while the ball still moves away from the viewer.
        if (phase == 3 && flightVelZ > 0) {
            flightVelX += windForce * delta >> 16;
        }

        flightX += (flightVelX * delta) >> 16;
        flightY += (flightVelY * delta) >> 16;
        flightDepth += (flightVelZ * delta) >> 16;

        // On the ground the ball bounces back with 0.72 (47185) of its vertical speed.
        if (flightY < groundZ) {
            flightY = groundZ;
            flightVelY = 0L - ((flightVelY * 47185L) >> 16);
            if (flightDepth >= 67108864L) {
                windForce = 65536L;
            }
        }

        // Remember where the ball crossed the goal line
        if ((gameMode == 0) && (levelNumber < 4) && (prevDepth < 67108864L) && (flightDepth >= 67108864L)) {
            markX = projectX((int) (flightX >> 16), (int) (flightDepth >> 16));
            markY = projectY((int) (flightY >> 16), (int) (flightDepth >> 16));
            markVisible = true;
        }

        // Once per shot, when depth first reaches 550. A ball whose screen x lies within 8 pixels
        // of the target span, and whose screen y is no more than 8 pixels above its top, is put
        // back to 550. It is sent back at 0.72 of its forward speed and lights the target for 0.1
        // s.
        if ((gameMode == 1) && firstLanding && flightDepth >= 36044800L) {
            firstLanding = false;
            int relDepth = (int) (flightDepth >> 16);
            ballX = projectX((int) (flightX >> 16), relDepth);
            ballY = 208 - projectY((int) (flightY >> 16), relDepth);
            if (ballX >= pulseX - 8
                    && ballY >= pulseY - 8
                    && ballX <= pulseX + targetWidth + 8) {

                flightDepth = 36044800L;
                flightVelZ = 0L - ((flightVelZ * 47185L) >> 16);
                pulseTimer = 6553;
            }
        }

        // Between x -355 and 531, a ball crossing depth 1024 below heightLimit is tested against
        // the spot. Anything else already past the plane is drawn behind the frame.
        if (flightDepth >= 67108864L) {
            if (flightX > -23265280L && flightX < 34799616L) {
                if (prevDepth < 67108864L && flightY < heightLimit) {
                    if (gameMode == 0) {

                        long dx = anchorX - flightX;
                        long dy = anchorY - flightY;
                        // The squared distance is compared with 2116, which is 46 squared, all in
                        // 16.16. A hit stops forward motion and marks the shot as landed. A miss
                        // bounces the ball back from just short of the plane.
                        if (((dx * dx + dy * dy) >> 16) < 138674176L) {
                            flightVelZ = 0L;
                            markVisible = false;
                            needsReset = true;
                        } else {

                            flightDepth = 67108863L;
                            flightVelZ = 0L - ((flightVelZ * 47185L) >> 16);
                        }
                    } else {

                        // In mode 1, any ball crossing the plane inside this window counts as
                        // landed.
                        flightVelZ = 0L;
                        needsReset = true;
                    }
                } else {
                    showBall = true;
                }
            } else if (flightDepth >= 68419584L) {
                if (prevDepth < 68419584L && flightY < goalZ) {

                    flightDepth = 68419583L;
                    flightVelZ = 0L - ((flightVelZ * 47185L) >> 16);
                } else {
                    showBall = true;
                }
            }
        }

        // After a landing the ball bounces between x -315 and 491, keeping 0.72 of its speed each
        // time.
        if (needsReset) {
            if (flightVelX < 0L && flightX < -20643840L) {
                flightX = -20643840L;
                flightVelX = 0L - ((flightVelX * 47185L) >> 16);
            }

            if (flightVelX > 0L && flightX > 32178176L) {
                flightX = 32178176L;
                flightVelX = 0L - ((flightVelX * 47185L) >> 16);
            }

        }

        // Stored only after every crossing test, so each test sees the depth before this step.
        prevDepth = flightDepth;

        switch (phase) {
            case 0:

                // The ball dropped by resetBall settles once its vertical speed is under 30 units
                // per second and it is within 2 units of the ground. Mode 0 then waits for manual
                // aiming. Mode 1 starts the automatic horizontal swing, in the direction
                // swingToggle picks.
                if (Math.abs(flightVelY) < 30 * 64 * 1024 && flightY < settleZ) {
                    if (gameMode == 0) {

                        phase = 1;
                        break;
                    }

                    phase = 11;
                    swingToggle = !swingToggle;
                    if (swingToggle) {
                        leftSpin = strengthBase;
                        rightSpin = 0L;
                    } else {
                        leftSpin = 0L;
                        rightSpin = strengthBase;
                    }
                    upSpin = strengthBase;
                    downSpin = 0;
                    flightVelY = 0L;
                    aimX = 0;
                    aimY = 0;
                }
                break;
            case 1: {

                // Holding a key raises its spin by 0.6 * delta, up to 6 pixels per step. At 0.1 s
                // steps that is about 0.06 pixels per step, so full speed takes about 100 steps.
                int aimDelta = (int) (39321L * delta >> 16);

                if (leftHeld) {
                    leftSpin = Math.min(leftSpin + aimDelta, 6 << 16);
                    aimX = Math.max(aimX - (int) leftSpin, -40 << 16);
                }
                if (rightHeld) {
                    rightSpin = Math.min(rightSpin + aimDelta, 6 << 16);
                    aimX = Math.min(aimX + (int) rightSpin, 40 << 16);
                }

                if (upHeld) {
                    upSpin = Math.min(upSpin + aimDelta, 6 << 16);
                    aimY = Math.max(aimY - upSpin, -40 << 16);
                }
                if (downHeld) {
                    downSpin = Math.min(downSpin + aimDelta, 6 << 16);
                    aimY = Math.min(aimY + downSpin, 40 << 16);
                }

                // With no horizontal key held, aimX is snapped to the middle of its pixel: 3.7
                // becomes 3.5, and -3.2 becomes -3.5.
                if (!leftHeld && !rightHeld) {
                    aimX = ((aimX >> 16) << 16) + (1 << 15);
                }

                if (!upHeld && !downHeld) {
                    aimY = ((aimY >> 16) << 16) + (1 << 15);
                }
                break;
            }
            case 2:

                // Launch: sideways speed is -40 times aimX, so 10 pixels gives -400 units per
                // second. Height speed comes from swingFactor, and forward speed is a fixed 1900
                // units per second.
                phase = 3;
                flightVelX = (-aimX * 2621440L) >> 16;
                flightVelY = (aimY * swingFactor) >> 16;
                flightVelZ = 124518400L;
                break;
            case 3:
                // The shot ends once all three speeds are under 30 units per second. A landing
                // waits 2 s in phase 5 if the target is reached and in phase 4 otherwise. A miss
                // drops a new ball at once.
                if (Math.abs(flightVelX) < 30 * 64 * 1024 && Math.abs(flightVelY) < 30 * 64 * 1024 && Math.abs(flightVelZ) < 30 * 64 * 1024) {
                    if (needsReset) {

                        timer = 131072L;
                        landCount++;
                        flightVelX = 0L;
                        flightVelY = 0L;
                        flightVelZ = 0L;
                        if (landCount == targetLandings) {

                            phase = 5;
                            break;
                        }

                        phase = 4;
                        break;
                    }

                    resetBall();
                }
                break;
            case 4:
            case 5:

                // After the 2 s wait, a finished level moves on to the 2 s blink of phase 6.
                // Otherwise a new ball is dropped, and in mode 1 the target moves.
                timer -= delta;
                if (timer < 0L) {
                    if (landCount == targetLandings) {

                        timer = 131072L;
                        phase = 6;
                        break;
                    }

                    resetBall();
                    if (gameMode == 1) {
                        placeTarget();
                    }
                }
                break;
            case 6:

                timer -= delta;
                if (timer < 0L) {

                    timer = 65536L;
                    phase = 7;
                }
                break;
            case 7:

                timer -= delta;
                if (timer < 0L) {

                    // Remaining seconds are counted into the score
                    timer = 65536L;
                    phase = 8;
                    // timeLeft is zeroed here, which is also what drawScoreCounter counts the
                    // clock down towards during the animation.
                    bonusSeconds = timeLeft >> 16;
                    timeLeft = 0;
                    prevScore = score;
                    score += bonusSeconds;
                    animPos = 0L;
                    animLength = 65536L;
                }
                break;
            case 8:
                // drawScoreCounter clamps animPos to exactly animLength when the count-up ends, so
                // this equality test is reached.
                if (animPos == animLength) {

                    phase = 9;
                    timer = 65536L;
                }
                break;
            case 9:

                timer -= delta;
                if (timer < 0L) {

                    phase = 10;
                    // After one more second, finishLevel records progress and switches to the
                    // level-done screen.
                    finishLevel();
                }
                break;
            case 11:
                // The aim sweeps between -40 and 40 by a fixed amount per frame, not scaled by
                // delta. Reaching an end swaps which spin is active.
                if (leftSpin > 0L) {
                    aimX -= leftSpin;
                    if (aimX < -40 << 16) {
                        aimX = -40 << 16;
                        leftSpin = 0L;
                        rightSpin = strengthBase;
                    }
                }
                if (rightSpin > 0L) {
                    aimX += rightSpin;
                    if (aimX > 40 << 16) {
                        aimX = 40 << 16;
                        leftSpin = strengthBase;
                        rightSpin = 0L;
                    }
                }
                break;
            case 12:
                // Vertical sweep between 0 and 40 at half the horizontal speed.
                if (upSpin > 0) {
                    aimY -= upSpin;
                    if (aimY < 0) {
                        aimY = 0;
                        upSpin = 0;
                        downSpin = strengthBase >> 1;
                    }
                }
                if (downSpin > 0) {
                    aimY += downSpin;
                    if (aimY > 40 << 16) {
                        aimY = 40 << 16;
                        upSpin = strengthBase >> 1;
                        downSpin = 0;
                    }
                }
                break;
            case 13: {

                // windAccel is zero only on first entry, so the wind starts growing to the right.
                // Hitting either 1500 cap reverses the acceleration.
                int windAdjust = speedTable[Math.min(levelNumber - 1, speedTable.length - 1)];
                if (windAccel == 0L) {
                    windAccel = windAdjust;
                }
                windForce += windAccel * delta >> 16;
                if (windForce > 1500 * 64 * 1024) {
                    windForce = 1500 * 64 * 1024;
                    windAccel = 0 - windAdjust;
                }
                if (windForce < -1500 * 64 * 1024) {
                    windForce = -1500 * 64 * 1024;
                    windAccel = windAdjust;
                }
                break;
            }
            default:
                break;
        }

        if (flightDepth >= 0L) {
            int relDepth = (int) (flightDepth >> 16);
            ballX = projectX((int) (flightX >> 16), relDepth);
            ballY = projectY((int) (flightY >> 16), relDepth);
            groundY = projectY(0, relDepth);
            // Skip empty frames in the ball's size sequence
            for (ballFrame = Math.min(relDepth * 60 / 1024, ballSprite.getFrameCount() - 1); ballSprite.getFrameWidth(ballFrame) == 0; ballFrame++) {
            }
            // ballSize sizes the ground shadow.
            ballSize = ballSprite.getFrameWidth(ballFrame) - 4;
        }

        int glowFrame = 0;

        if (phase < 6) {
            // glowFrame cycles 0 to 31, one step every 32 ms. The drawing folds it into 0..15..0
            // for the 16 spot brightness frames. From phase 6 on it stays 0.
            glowFrame = (int) ((time >> 5) & 0x1fL);
        }

        if (needsReset) {

            // After a landing the ball is drawn clipped to x 34 to 141 and y 57 to 103, with frame
            // piece 2 over it at the spot in mode 0.
            setClipRect(g, 34, 57, 108, 47);
            ballSprite.drawFrame(g, ballFrame, ballX - (ballSprite.frameWidth >> 1), 208 - (ballSprite.frameHeight >> 1) - ballY);
            if (gameMode == 0) {
                frameSprite.drawFrame(g, 2, spotX, spotY);
            }

            setClipRect(g, 0, 0, screenWidth, screenHeight);

            if (gameMode == 1) {

                drawTarget(g, delta);
            } else {

                spotFrames[glowFrame < 16 ? glowFrame : 31 - glowFrame].drawFrame(g, 0, spotX, spotY);
            }
        } else {

            if (flightDepth >= 0L) {

                g.setColor(0x2D4D0F);

                // Shadow: a filled ellipse at the projected ground height, about as wide as the
                // ball sprite and half as tall.
                drawDot(g, ballX - (ballSize >> 1), 208 - groundY - (ballSize >> 2) - (ballSize >> 5), ballSize - 1, (ballSize >> 1) - 1);
            }

            if (showBall) {

                // A ball past the plane is drawn before frame piece 0, so the frame covers it.
                ballSprite.drawFrame(g, ballFrame, ballX - (ballSprite.frameWidth >> 1), 208 - (ballSprite.frameHeight >> 1) - ballY);

                frameSprite.drawFrame(g, 0, 0, 0);
                if (gameMode == 1) {

                    drawTarget(g, delta);
                } else {

                    frameSprite.drawFrame(g, 1, spotX, spotY);
                    spotFrames[glowFrame < 16 ? glowFrame : 31 - glowFrame].drawFrame(g, 0, spotX, spotY);

                    if (markVisible) {

                        explosionSprite.drawFrame(g, 0, markX - (explosionSprite.frameWidth >> 1), 208 - markY - (explosionSprite.frameHeight >> 1));
                    }
                }
            } else {

                if (gameMode == 1) {
                    // Markers 4 to 7, the farther ones, are drawn before the target, and 0 to 3
                    // after it.
                    if (phase == 13) {

                        updateColumnHeights();
                        drawColumns(g, 4, 7);
                    }

                    // The target is drawn under the ball while the ball is nearer than depth 550,
                    // and over it once the ball is beyond.
                    if (flightDepth <= 36044800L) {
                        drawTarget(g, delta);
                    }

                    if (phase == 13) {
                        drawColumns(g, 0, 3);
                    }
                } else {

                    spotFrames[glowFrame < 16 ? glowFrame : 31 - glowFrame].drawFrame(g, 0, spotX, spotY);
                }

                if (markVisible) {

                    explosionSprite.drawFrame(g, 0, markX - (explosionSprite.frameWidth >> 1), 208 - markY - (explosionSprite.frameHeight >> 1));
                }

                if (flightDepth >= 0L) {

                    ballSprite.drawFrame(g, ballFrame, ballX - (ballSprite.frameWidth >> 1), 208 - (ballSprite.frameHeight >> 1) - ballY);

                    // The highlight is drawn only on rows 102 to 207.
                    setClipRect(g, 0, 102, screenWidth, 106);
                    ballHighlight.drawFrame(g, ballFrame, ballX - (ballSprite.frameWidth >> 1), 208 - (ballSprite.frameHeight >> 1) - ballY);

                    setClipRect(g, 0, 0, screenWidth, screenHeight);
                }

                if (gameMode == 1 && flightDepth > 36044800L) {
                    drawTarget(g, delta);
                }
            }
        }

        if (state == 2) {
            switch (phase) {
                case 1:
                case 11:
                case 12:
                case 13: {

                    // The aim cursor is shown only while playing, in the aiming phases, with
                    // frames 0, 1, 2, 2, 1, 0 at 64 ms each.
                    int aimFrame = (int) ((time >> 6) % 6L);
                    aimSprite.drawFrame(g, aimFrame < 3 ? aimFrame : 5 - aimFrame, ballX + (aimX >> 16) - (aimSprite.frameWidth >> 1), 208 - ballY + (aimY >> 16) - (aimSprite.frameHeight >> 1));
                    break;
                }
                default:
                    break;
            }
        }

        // Passing a zero step in phases 5 to 7 stops the clock after the final landing, until
        // phase 7 adds the bonus.
        drawScoreCounter(g, (phase != 5 && phase != 6 && phase != 7) ? delta : 0L, time);
    }

    private void loadSprites() {

        // Mode 0 and mode 1 sheets, loaded by resetGame only on first setup.
        ballSprite = SpriteSheet.getSheet("/k30.hex");
        ballHighlight = SpriteSheet.getSheet("/k39.hex");
        aimSprite = SpriteSheet.getSheet("/k33.hex");
        shotSprite = SpriteSheet.getSheet("/k35.hex");
    }

    /**
     * Draws the clock and either the landing icons or the score. Outside the count-up it is also
     * the clock: it subtracts each step from timeLeft and ends the game when time runs out during
     * aiming.
     */
    private void drawScoreCounter(Graphics g, long delta, long time) {

        int seconds = timeLeft >> 16;
        int shownScore;

        animPos += delta;
        if (animPos < animLength) {

            // During the count-up the clock runs from bonusSeconds down to 0 while the score rises
            // by the same amount. With a 30-second bonus, halfway shows 15 seconds and prevScore +
            // 15.
            seconds = (int) (bonusSeconds + (((seconds - bonusSeconds) * animPos) / animLength));
            shownScore = (int) (prevScore + (((score - prevScore) * animPos) / animLength));
        } else {

            animPos = animLength;
            timeLeft = (int) (timeLeft - delta);
            if (timeLeft < 0) {

                timeLeft = 0;

                // Time running out while the ball is in flight is handled later by resetBall, when
                // it sees timeLeft at zero.
                if (phase == 1 || phase == 11 || phase == 12 || phase == 13) {
                    saveBestScore();
                }
            }
            seconds = timeLeft >> 16;
            shownScore = score;
        }

        int minutes = 0;
        // Minutes by repeated subtraction. Frame 10 of digitFont is drawn between minutes and
        // seconds. Each glyph is followed one pixel narrower than its width, so neighbours overlap
        // by a pixel.
        while (seconds > 59) {
            seconds -= 60;
            minutes++;
        }
        digitFont.drawFrame(g, minutes, 2, 2);
        int digitX = 2 + digitFont.getFrameWidth(minutes) - 1;

        digitFont.drawFrame(g, 10, digitX, 2);
        digitX += digitFont.getFrameWidth(10) - 1;

        int tens = seconds / 10;
        digitFont.drawFrame(g, tens, digitX, 2);
        digitX += digitFont.getFrameWidth(tens) - 1;

        digitFont.drawFrame(g, seconds - (tens * 10), digitX, 2);

        if (phase != 7 && phase != 8 && phase != 9 && phase != 10) {

            // In phase 6 the icons blink, hidden on alternate 256 ms periods.
            if (phase == 6 && ((time >> 8) & 1L) != 1L) {
                return;
            }

            int iterations = landCount;
            int iconY = 21;

            // One icon per group of five landings, stacked 22 pixels apart from y 21. Full groups
            // use frame 0 and the remainder uses frames 1 to 4, so 7 landings draw frame 0 at y 21
            // and frame 2 at y 43.
            while (iterations > 0) {
                shotSprite.drawFrame(g, iterations > 4 ? 0 : iterations % 5, 1, iconY);
                iterations -= 5;

                iconY += 22;
            }
        } else {

            // The score is drawn as four digits with leading zeros, one line below the clock.
            int divisor = 1000;
            int digitY = 2 + digitFont.frameHeight + 2;
            digitX = 2;

            int value = shownScore;
            while (divisor > 0) {
                int digit = value / divisor;
                value -= digit * divisor;
                divisor /= 10;

                digitFont.drawFrame(g, digit, digitX, digitY);
                digitX += digitFont.getFrameWidth(digit) - 1;
            }
        }
    }

    private void drawTarget(Graphics g, long delta) {

        // pulseTimer counts down here, so the lit frame shows only while it is positive.
        pulseTimer -= delta;

        pulseSprite.drawFrame(g, pulseTimer <= 0 ? warnFrame : warnFrame + 2, pulseX, pulseY);
    }

    private void placeTarget() {

        int prevPulseX = pulseX;

        do {
            // Frame 0 is picked with a one-in-four chance. The target's x lies between 20 and
            // screenWidth - 20 - width, and draws repeat until it is at least 20 pixels from the
            // previous position.
            warnFrame = GameApp.randomBelow(4) == 0 ? 0 : 1;
            targetWidth = pulseSprite.getFrameWidth(warnFrame);
            pulseX = 20 + GameApp.randomBelow(screenWidth - 20 - 20 - targetWidth);
            pulseY = 74;
        } while (Math.abs(prevPulseX - pulseX) < 20);
    }

    private void drawColumns(Graphics g, int from, int to) {

        int h;
        // Drawn from the highest index down, so lower-index markers end on top. Each marker is a
        // 3x3 fill with a 5x5 outline.
        for (h = to; h >= from; h--) {

            g.setColor(columnColors[h]);
            g.fillRect(columnX[h] - 1, 208 - columnY[h] - 1, 3, 3);

            g.setColor(columnColors[h] - 0x400000);
            g.drawRect(columnX[h] - 2, 208 - columnY[h] - 2, 4, 4);
        }
    }

    // Simulates the current aim ahead of time to place the trajectory markers.
    private void updateColumnHeights() {

        long x = flightX;
        long y = flightY;
        long z = flightDepth;

        // Starts from the launch velocity of phase 2. Each step uses updateFlight's constants at a
        // step of 1966 (about 0.03 s): drag 63610 is 1 - 0.98 * 0.03, and 2949000 is 1500 * 1966.
        long dx = (-aimX * 2621440L) >> 16;
        long dy = (aimY * swingFactor) >> 16;
        long dz = 124518400L;

        for (int k = 0; k < columnSizes.length; k++) {
            for (int j = 0; j < columnSizes[k]; j++) {
                long nextDx = (dx * 63610L) >> 16;
                long nextDy = (dy * 63610L) >> 16;
                dz = (dz * 63610L) >> 16;

                long clearance = Math.abs(nextDy) + (y - groundZ);

                if (2949000L > clearance) {
                    dy = nextDy - clearance;
                } else {
                    dy = nextDy - 2949000L;
                }

                // Here wind is added on every step, using its current value.
                dx = nextDx + (windForce * 1966L >> 16);
                x += (dx * 1966L) >> 16;
                y += (dy * 1966L) >> 16;
                z += (dz * 1966L) >> 16;
                if (y < groundZ) {
                    y = groundZ;

                    dy = 0L - ((dy * 47185L) >> 16);
                }
            }
            // Each marker takes the position after that marker's cumulative step count.
            int relDepth = (int) (z >> 16);
            columnX[k] = projectX((int) (x >> 16), relDepth);

            columnY[k] = projectY((int) (y >> 16), relDepth);
        }
    }

    /**
     * Starts the next drop. It moves to the game-over screen instead when time is up.
     */
    private void resetBall() {

        phase = 0;
        firstLanding = true;

        if (timeLeft == 0) {

            saveBestScore();
        } else {

            // The drop starts from height 208 at a random x from 63 to 112.5, since the shift by
            // 15 halves the value.
            flightX = (176 + GameApp.randomBelow(100) - 50) << 15;
            flightY = 0xD00000;
            flightDepth = 0L;
            flightVelX = 0L;
            flightVelY = 0L;
            flightVelZ = 0L;

            // A new spot is picked only after a landing. anchorX runs from -245 in steps of about
            // 31.67, so column 20 sits near 388.
            if (needsReset) {
                spotX = GameApp.randomBelow(21);
                spotY = GameApp.randomBelow(7);
                anchorX = -16056320L + 2075306L * spotX;

                anchorY = spotTopY - spotRowStep * spotY;
                // Pixel offsets of 0 to 80 across and 0 to 24 down for the frame pieces and the
                // spot.
                spotX <<= 2;
                spotY <<= 2;

                // Frame pieces are redrawn into the shared back buffer, so the new spot stays in
                // the image that paint copies each frame.
                frameSprite.drawFrame(backBuffer, 0, 0, 0);
                if (gameMode == 0) {
                    frameSprite.drawFrame(backBuffer, 1, spotX, spotY);
                }
            }

            // Cleared only when a new ball is actually placed.
            needsReset = false;
        }
    }

    private void saveBestScore() {

        // Progress is saved only when the score improves. The game-over state is set either way.
        if (score > GameApp.bestScores[GameScreen.selectedMode]) {
            GameApp.bestScores[GameScreen.selectedMode] = score;
            GameApp.saveProgress();
        }

        state = 8;
    }

    /**
     * Rebuilds the level. The back buffer is layered first, sprites and texts are loaded only
     * once, per-mode level values are set, and groundZ is computed last, after ballSprite exists.
     */
    private void resetGame(boolean resetScore) {

        state = 0;

        landCount = 0;

        blinkToggle = true;

        leftHeld = rightHeld = upHeld = downHeld = false;
        leftSpin = rightSpin = 0;
        upSpin = downSpin = 0;
        aimX = aimY = 0;

        needsReset = true;
        lastFrameTime = 0;
        markVisible = false;

        if (resetScore) {
            score = 0;
        }

        posX = (long) screenWidth << 15;
        posY = 20 << 16;
        velX = 0;
        velY = 0;

        paddleX = (screenWidth - 20) << 15;
        paddleY = paddleRestY;

        leftSpin = rightSpin = 0;
        bounceCount = 0;
        bouncing = true;

        overlaySprite = null;
        // Drops the overlay picture and requests a collection before the large pictures are built.
        System.gc();

        if (backBufferImage == null) {
            backBufferImage = Image.createImage(screenWidth, screenHeight);
            backBuffer = backBufferImage.getGraphics();
        }

        int flags = 0x40 | ((gameMode == 2) ? 8192 : 32768);
        // Full background picture, then the ground picture clipped below row 102 (131 in mode 2),
        // then the band picture inside each bandOffsets strip.
        new SpriteSheet(flags, 1 + (levelNumber - 1) % frameSlots).drawFrame(backBuffer, 0, 0, topMargin);

        SpriteSheet groundPicture = new SpriteSheet(flags | 0x800, 1 + (levelNumber - 1) % frameSlots);
        setClipRect(backBuffer, 0, 102 + ((gameMode == 2) ? 29 : 0), screenWidth, screenHeight - 102);
        groundPicture.drawFrame(backBuffer, 0, 0, topMargin);

        SpriteSheet bandPicture = new SpriteSheet(flags | 0x1000, 1 + (levelNumber - 1) % frameSlots);

        SpriteSheet.shadeCache = null;

        for (int i = 0; i < bandOffsets.length; i += 2) {
            setClipRect(backBuffer, 0, bandOffsets[i] + 102 + ((gameMode == 2) ? 29 : 0), screenWidth, bandOffsets[i + 1]);
            bandPicture.drawFrame(backBuffer, 0, 0, topMargin);
        }

        setClipRect(backBuffer, 0, 0, screenWidth, screenHeight);

        System.gc();

        // frameSprite is set last in this block, so everything here loads once per instance.
        if (frameSprite == null) {

            digitFont = SpriteSheet.getSheet("/k34.hex");

            tileSprite = SpriteSheet.getSheet("/k32.hex");

            switch (gameMode) {
                case 0: {
                    byte[] palette = new byte[6];

                    spotFrames = new SpriteSheet[16];

                    explosionSprite = SpriteSheet.getSheet("/k36.hex", 64);

                    // The same array is mutated before each load, so each of the 16 sheets gets
                    // its own grey: 160 for k = 0, 207 for k = 8, and 249 for k = 15.
                    SpriteSheet.setExternalPalette(palette);

                    // Each frame is loaded with a progressively brighter grey palette
                    for (int k = 0; k < spotFrames.length; k++) {
                        palette[3] = (byte) (160 + ((k * 95) >> 4));
                        palette[4] = palette[3];
                        palette[5] = palette[4];

                        spotFrames[k] = new SpriteSheet(16384, "/k37.hex");
                    }
                    loadSprites();
                    break;
                }
                case 1:
                    pulseSprite = SpriteSheet.getSheet("/k38.hex");

                    loadSprites();
                    break;
                case 2:
                    ballSprite = SpriteSheet.getSheet("/k20.hex", 0);

                    paddleSprite = SpriteSheet.getSheet("/k21.hex", 0);
                    break;
                default:
                    break;
            }

            frameSprite = SpriteSheet.getSheet("/k31.hex");
        }

        // Frame piece 0 is drawn over the background. resetBall redraws it at the origin with the
        // spot pieces in modes 0 and 1.
        frameSprite.drawFrame(backBuffer, 0, 0, ((gameMode == 2) ? 29 : 0));

        switch (gameMode) {

            case 0:

                applyLevel(levelRates, levelTimes);

                resetBall();
                break;
            case 1:

                applyLevel(levelSpeeds, levelLimits);

                // Mode 1 also takes its aim swing speed from the level before the first drop.
                strengthBase = scaleTable[Math.min(levelNumber - 1, scaleTable.length - 1)];

                resetBall();

                placeTarget();
                break;
            case 2:

                // Mode 2 waits in phase 14 until FIRE drops the ball.
                phase = 14;
                aimX = (int) paddleX;

                targetLandings = levelTargets[Math.min(levelNumber - 1, levelTargets.length - 1)];
                break;
            default:
                break;
        }

        groundZ = ballSprite.frameHeight << 15;

        settleZ = groundZ + (1 << 17);

        // Texts are read only once, because these fields survive resetGame.
        if (tapHint == null) {

            levelTitle = GameApp.readText(10);
            pausedTitle = GameApp.readText(26);
            menuHint = GameApp.readText(15);
            tapHint = GameApp.readText(7);
        }

        if (scoreTitle == null) {

            titleText = GameApp.readText(6);
            levelDoneText = GameApp.readText(8);

            gameOverText = GameApp.readText(9);
            scoreTag = GameApp.readText(12);
            scoreTitle = GameApp.readText(11);
            startTitle = GameApp.readText(21);
            startHint = GameApp.readText(22);
        }

        GameCanvas.setFrameDelay(5);
    }

    /**
     * The left soft key resumes from pause or enters it. The right soft key sets exitCode 3 from
     * pause or enters pause. Both are ignored on the overlay states 4 and 5.
     */
    public final void onKeyPressed(int keyCode, int gameAction) {

        if (isLeftSoftKey(keyCode)) {
            if (state != 4 && state != 5) {
                if (state == 3) {

                    GameCanvas.setFrameDelay(pauseTime);
                    state = previousState;
                } else {

                    pauseGame();
                }
            }
            return;
        }

        if (isRightSoftKey(keyCode)) {
            if (state != 4 && state != 5) {
                if (state == 3) {

                    GameCanvas.setFrameDelay(pauseTime);

                    exitCode = 3;
                } else {

                    pauseGame();
                }
            }
        } else {
            switch (keyCode) {
                // The star key only completes the level when GameScreen.cheatActivated is set.
                case Canvas.KEY_STAR:

                    if (GameScreen.cheatActivated) {
                        finishLevel();
                    }

                    break;
                default:
                    // Mode 1 ignores the arrows, and only mode 0 uses up and down.
                    switch (gameAction) {
                        case Canvas.RIGHT:

                            // Each press moves the aim one pixel at once, so a short tap still
                            // counts, and sets the held flag for continued movement.
                            if (gameMode != 1) {
                                rightHeld = true;
                                aimX += 1 << 16;
                            }
                            break;
                        case Canvas.DOWN:

                            if (gameMode == 0) {
                                downHeld = true;
                                aimY += 1 << 16;
                            }
                            break;
                        case Canvas.UP:

                            if (gameMode == 0) {
                                upHeld = true;
                                aimY -= 1 << 16;
                            }
                            break;
                        case Canvas.LEFT:

                            if (gameMode != 1) {
                                leftHeld = true;
                                aimX -= 1 << 16;
                            }
                            break;
                        case Canvas.FIRE:
                            // FIRE moves state 0 to the start state. During play it fires or locks
                            // the current swing: phase 11 to 12 to 13 to 2. In mode 2 it drops the
                            // ball from rest.
                            switch (state) {
                                case 0:

                                    state = 1;
                                    break;
                                case 2:
                                    switch (phase) {
                                        case 13:
                                        case 1:

                                            phase = 2;
                                            break;
                                        case 11:

                                            phase = 12;
                                            break;
                                        case 12:

                                            phase = 13;
                                            break;
                                        case 14:

                                            phase = 15;
                                            velX = 0;
                                            velY = 0;
                                            break;
                                    }
                                    break;
                                case 4:
                                    overlaySprite = null;
                                    System.gc();

                                    // finishLevel has already incremented levelNumber, so the -2
                                    // picks the picture of the level just played. After level 3,
                                    // for example, it picks 1 + 2 % frameSlots.
                                    overlaySprite = SpriteSheet.getNumberedSheet(1 + (levelNumber - 2) % frameSlots, 64);

                                    state = 5;
                                    break;
                                case 5:

                                    // Moving to 7 makes the next paint draw the overlay with the
                                    // level title, then reset for the next level.
                                    state = 7;
                                    break;
                                case 8:

                                    // Game over moves to the best-score screen, and from there to
                                    // a full restart.
                                    state = 10;
                                    break;
                                case 10:

                                    state = 9;
                                    break;
                            }
                            break;
                    }
                    break;
            }
        }
    }

    private static boolean isLeftSoftKey(int keyCode) {
        return keyCode == -6;
    }

    private static boolean isRightSoftKey(int keyCode) {
        return keyCode == -7;
    }

    /**
     * State and frame delay are saved only when not already paused, so resume returns to the state
     * before the first pause. Pausing is ignored on state 5.
     */
    private void pauseGame() {

        if (state == 5) {
            return;
        }

        if (state != 3) {

            previousState = state;

            pauseTime = GameCanvas.getFrameDelay();
        }

        state = 3;
    }

    /**
     * Releasing a key stops that direction and resets its spin, so the next press starts slowly.
     * Mode 1 ignores keys entirely.
     */
    public final void onKeyReleased(int keyCode, int gameAction) {

        if (isLeftSoftKey(keyCode)
                || isRightSoftKey(keyCode)
                || gameMode == 1) {
            return;
        }

        switch (gameAction) {
            case Canvas.RIGHT:
                rightHeld = false;
                rightSpin = 0;
                break;
            case Canvas.DOWN:
                downHeld = false;
                downSpin = 0;
                break;
            case Canvas.UP:
                upHeld = false;
                upSpin = 0;
                break;
            case Canvas.LEFT:
                leftHeld = false;
                leftSpin = 0;
                break;
        }
    }

    public final void paint(Graphics g) {

        // State 7 draws the overlay and level title once, then switches to 6, whose next paint
        // runs resetGame(false) and keeps the score.
        if (state == 7) {

            overlaySprite.drawFrame(g, 0, 0, 0);

            GameApp.drawText(g, levelTitle, 10000, (screenHeight - GameApp.fontSheet.frameHeight >> 1) - (GameScreen.lineHeight >> 1));
            state = 6;
            return;
        }

        if (state != 6) {
            if (state == 5) {

                overlaySprite.drawFrame(g, 0, 0, 0);
            } else {

                // A step is measured only while playing, capped at 6553 (0.1 s), so a 50 ms frame
                // gives 3276. Other states zero lastFrameTime, so the first frame after a pause
                // gets a zero step.
                long currentTime = System.currentTimeMillis();
                long delta = 0;
                if (state != 2) {
                    currentTime = 0;
                    lastFrameTime = 0;
                } else {
                    if (lastFrameTime != 0) {

                        delta = Math.min(((currentTime - lastFrameTime) << 16) / 1000L, 6553L);
                    }
                    lastFrameTime = currentTime;
                }

                g.drawImage(backBufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);

                if (gameMode == 2) {

                    if (state == 2) {

                        // The paddle accelerates by 4 times the step per frame, up to 20 pixels
                        // per frame.
                        if (leftHeld) {
                            leftSpin = Math.min(leftSpin + (delta << 2), 20 << 16);
                            paddleX = Math.max(paddleX - (int) leftSpin, 0L);
                        }
                        if (rightHeld) {
                            rightSpin = Math.min(rightSpin + (delta << 2), 20 << 16);
                            paddleX = Math.min(paddleX + (int) rightSpin, screenWidth << 16);
                        }

                        switch (phase) {
                            case 15: {

                                // Paddle radius is 32 pixels and the minimum bounce speed 100
                                // pixels per second, both 16.16.
                                long paddleRadius = 2097152L;

                                long minBounceSpeed = 6553600L;

                                long remaining = delta;

                                boolean settled;
                                // Advance the ball in small steps until it settles or the frame time runs out
                                while (true) {
                                    if (remaining <= 0L) {
                                        settled = false;
                                        break;
                                    }

                                    long step = remaining;
                                    // Substeps of at most 1310 (0.02 s). Each one moves the ball,
                                    // applies drag of 0.05 per second and 300 pixels per second
                                    // squared of gravity, then checks collisions.
                                    if (remaining > 1310L) {
                                        step = 1310L;
                                    }
                                    remaining -= step;

                                    posX += (velX * step) >> 16;
                                    posY += (velY * step) >> 16;

                                    long drag = 65536L - ((3276L * step) >> 16);
                                    velX = (velX * drag) >> 16;
                                    velY = (velY * drag) >> 16;
                                    velY += 300L * step;

                                    long dx = posX - paddleX;

                                    long dy = posY - paddleY;

                                    // Squared reach of 1344 pixels squared, about 36.7 pixels.
                                    long reach = 88080384L;

                                    // Once the ball gets within 32 pixels, collisions stop for the
                                    // rest of the drop, so bounces happen only between 32 and
                                    // about 36.7 pixels.
                                    if (bouncing) {
                                        if ((dx * dx >> 16) + multiplyFixed(dy, dy) < multiplyFixed(paddleRadius, paddleRadius)) {
                                            bouncing = false;
                                        }
                                    }

                                    if (bouncing && (multiplyFixed(dx, dx) + multiplyFixed(dy, dy)) <= reach) {
                                        long offX = posX - paddleX;
                                        long offY = posY - paddleY;

                                        long dist = sqrtFixed(multiplyFixed(offX, offX) + multiplyFixed(offY, offY));

                                        long normX = divideFixed(offX, dist);
                                        long normY = divideFixed(offY, dist);

                                        // Reflects the velocity about the normal from paddle
                                        // centre to ball: v minus twice its component along that
                                        // normal.
                                        long along = multiplyFixed(velX, normX) + multiplyFixed(velY, normY);
                                        long pushX = multiplyFixed(normX, along);
                                        long pushY = multiplyFixed(normY, along);

                                        // Reflect only when the ball is moving towards the paddle
                                        if (multiplyFixed(0L - pushX, normX) >= 0L) {
                                            velX = velX - pushX - pushX;
                                            velY = velY - pushY - pushY;

                                            // Compared in raw squared units on both sides. A
                                            // bounce leaving less than 100 pixels per second ends
                                            // collisions.
                                            if (velX * velX + velY * velY < minBounceSpeed * minBounceSpeed) {
                                                bouncing = false;
                                            }

                                            bounceCount++;

                                            // Each hit lowers the paddle 2 pixels for 0.05 s.
                                            bounceCooldown = 3276;

                                            paddleY = paddleRestY + 131072;
                                        }
                                    }

                                    int ballX = (int) (posX >> 16);

                                    int ballY = (int) (posY >> 16);
                                    // Side walls halve the speed at most, through dampVelocity,
                                    // then reverse x.
                                    if ((ballX <= 15 && velX < 0L) || (ballX >= rightWallX && velX > 0L)) {
                                        dampVelocity(true);
                                        velX = 0L - velX;
                                    }

                                    if (ballY >= fallLimitY && velY > 0L) {
                                        dampVelocity(false);
                                        // The part that passed through the floor is mirrored back
                                        // above it, and y is reversed.
                                        int mirroredY = fallLimitY - (ballY - fallLimitY);
                                        velY = 0L - velY;
                                        posY = mirroredY << 16;
                                    }

                                    // The ball settles when both speeds are under 10 pixels per
                                    // second near the floor.
                                    if (Math.abs(velX) < 655360L && Math.abs(velY) < 655360L && (posY >> 16) > fallLimitY - 2) {
                                        velX = 0L;
                                        velY = 0L;
                                        settled = true;
                                        break;
                                    }
                                }
                                if (settled) {

                                    // Short of the target, the bounces are scored and offered to
                                    // saveBestScore, but the state goes straight back to play. The
                                    // ball restarts at y 20 with the score and count at zero.
                                    if (bounceCount < targetLandings) {

                                        phase = 14;

                                        score += bounceCount;
                                        saveBestScore();
                                        state = 2;
                                        score = 0;
                                        bounceCount = 0;
                                        bouncing = true;
                                        posY = 20 << 16;
                                        break;
                                    }
                                    score += bounceCount;

                                    finishLevel();
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }

                    // While playing, the counter blinks every 512 ms once the target is reached.
                    // Otherwise it is always drawn, as three digits.
                    if (bounceCount < targetLandings || ((currentTime >> 9) & 1L) == 1L || state != 2) {

                        int hundreds = 0;
                        int rest = bounceCount;
                        while (rest > 99) {
                            rest -= 100;
                            hundreds++;
                        }

                        digitFont.drawFrame(g, hundreds, 4, 1);
                        int digitX = 4 + (digitFont.getFrameWidth(hundreds) - 1);

                        int tens = rest / 10;
                        digitFont.drawFrame(g, tens, digitX, 1);
                        digitX += digitFont.getFrameWidth(tens) - 1;

                        digitFont.drawFrame(g, rest - (tens * 10), digitX, 1);
                    }

                    // When the cooldown runs out, the paddle returns to its rest height.
                    bounceCooldown = (int) (bounceCooldown - delta);
                    if (bounceCooldown < 0) {
                        bounceCooldown = 0;

                        paddleY = paddleRestY;
                    }

                    // Both sprites are drawn around their centres: the paddle offset by 26 and 22,
                    // the ball by 15.
                    paddleSprite.drawFrame(
                            g,
                            0,
                            (int) (paddleX >> 16) - 26,
                            (int) (paddleY >> 16) - 22);

                    ballSprite.drawFrame(
                            g,
                            0,
                            ((int) posX >> 16) - 15,
                            ((int) posY >> 16) - 15);
                } else {

                    updateFlight(g, delta, currentTime);
                }
            }
        }

        switch (state) {

            case 0:

                // Menu screens run at frame delay 200, and each paint toggles blinkToggle.
                GameCanvas.setFrameDelay(200);

                drawBackground(g);

                drawMenu(
                        g,
                        titleText + " " + levelNumber,
                        "" + targetLandings + (gameMode == 2 ? startHint : startTitle),
                        false);

                blinkToggle = !blinkToggle;
                break;
            case 1:

                GameCanvas.setFrameDelay(5);

                GameApp.paused = false;
                state = 2;
                break;
            case 2:
                // A pause requested through GameApp.paused saves state like pauseGame and releases
                // every direction, so no key stays held after resuming.
                if (GameApp.paused) {

                    GameApp.paused = false;
                    if (state != 3) {

                        previousState = state;

                        pauseTime = GameCanvas.getFrameDelay();
                    }

                    state = 3;

                    leftHeld = false;
                    leftSpin = 0;
                    rightHeld = false;
                    rightSpin = 0;
                    upHeld = false;
                    upSpin = 0;
                    downHeld = false;
                    downSpin = 0;
                }
                break;
            case 3:

                GameCanvas.setFrameDelay(200);
                if (GameApp.paused) {
                    GameApp.paused = false;
                }

                drawBackground(g);

                if (blinkToggle) {

                    GameApp.drawText(g, pausedTitle, 1, screenHeight - GameScreen.lineHeight - 1);
                    // The value drawText returns for a null Graphics is used as the text width,
                    // which right-aligns the hint.
                    GameApp.drawText(g, menuHint, screenWidth - GameApp.drawText(null, menuHint, 0, 0) - 1, screenHeight - GameScreen.lineHeight - 1);
                }

                blinkToggle = !blinkToggle;
                break;
            case 4:

                GameCanvas.setFrameDelay(200);

                drawBackground(g);

                drawMenu(g, levelDoneText, null, false);

                blinkToggle = !blinkToggle;
                break;
            case 5:
                drawMenu(g, "", null, true);
                blinkToggle = !blinkToggle;
                break;
            case 6:
                // Goes to the next level and keeps the score. State 9 restarts with a zero score.
                resetGame(false);
                break;
            case 8:

                GameCanvas.setFrameDelay(200);

                drawBackground(g);

                drawMenu(
                        g,
                        gameOverText,
                        scoreTag + " " + score,
                        false);

                blinkToggle = !blinkToggle;
                break;
            case 9:

                drawBackground(g);

                resetGame(true);
                break;
            case 10:

                GameCanvas.setFrameDelay(200);

                drawBackground(g);

                drawMenu(
                        g,
                        scoreTitle + " " + GameApp.bestScores[GameScreen.selectedMode],
                        null,
                        false);

                blinkToggle = !blinkToggle;
                break;
            default:
                break;
        }
    }

    private static void drawDot(Graphics g, int x, int y, int w, int h) {

        g.fillArc(x, y, w, h, 0, 360);
    }

    /**
     * Lines sit around the centre row (screenHeight - lineHeight) / 2. With lineHeight 12, spacing
     * 4 and height 160, that row is 74: the title goes at 58 and the hint at 90, or at 66 and 82
     * when there is no subtitle.
     */
    private void drawMenu(Graphics g, String title, String subtitle, boolean noTapHint) {

        int diff = (GameScreen.lineHeight + GameScreen.itemSpacing) / ((subtitle == null) ? 2 : 1);

        int startY = screenHeight - GameScreen.lineHeight >> 1;
        int y = startY - diff;

        GameApp.drawText(g, title, 10000, y);

        if (subtitle != null) {

            GameApp.drawText(g, subtitle, 10000, startY);
        }

        if (blinkToggle) {

            y = startY + diff;

            if (noTapHint) {
                // On overlay screens the tap hint moves to the bottom line.
                y = screenHeight - GameScreen.lineHeight - 1;
            }

            GameApp.drawText(g, tapHint, 10000, y);
        }
    }

    private void drawBackground(Graphics g) {

        // Tiles the whole screen with frame 0, starting at the top-left corner.
        for (int y = 0; y < screenHeight; y += tileSprite.frameHeight) {
            for (int x = 0; x < screenWidth; x += tileSprite.frameWidth) {
                tileSprite.drawFrame(g, 0, x, y);
            }
        }
    }

    private static void setClipRect(Graphics g, int x, int y, int w, int h) {

        g.setClip(x, y, w, h);
    }

    private void finishLevel() {

        // Progress and the best score are saved together, then state 4 shows the level-done text.
        GameApp.progress[GameScreen.selectedMode]++;

        if (score > GameApp.bestScores[GameScreen.selectedMode]) {
            GameApp.bestScores[GameScreen.selectedMode] = score;
        }

        // The next resetGame from state 6 builds this new level. The star key cheat also ends up
        // here.
        levelNumber++;

        GameApp.saveProgress();

        state = 4;
    }

    /**
     * Product of two 16.16 values: 1.5 (98304) times 2.0 (131072) gives 3.0 (196608).
     */
    private static final long multiplyFixed(long a, long b) {

        return (a * b) >> 16;
    }

    private static final long divideFixed(long a, long b) {

        // Quotient of two 16.16 values, for example 3.0 / 2.0 = 1.5. The divisor must not be zero.
        return (a << 16) / b;
    }

    /**
     * Bit-by-bit square root of a non-negative 16.16 value, returned as 16.16. For 4.0 (262144),
     * the only subtraction comes after six doublings, when n and bit both equal 2 to the 24th.
     * That sets root to 2 to the 25th, and the final shift gives 131072, which is 2.0.
     */
    private static final long sqrtFixed(long n) {

        long root = 0;
        long bit = 65536 << 14;

        while (bit >= 256) {

            long trial = root + bit;

            if (n >= trial) {

                n -= trial;

                root = trial + bit;
            }

            n <<= 1;

            bit >>= 1;
        }

        return root >> 8;
    }
}
