/*
 * Runs a pseudo-3D race between the player and eight computer cars on a looping track. update is
 * called repeatedly: it requests a repaint, then runs at most one logic step per 40 ms of capped
 * game clock, advancing the race state machine, speed, steering and distance. paint reads that
 * shared state to do several things: interpolate the track curve from curveTable, feed scenery
 * from checkpointTable into a 32-slot ring in sceneSegments, and project road bands, scenery and
 * opponents through the precomputed roadModelA and roadModelB rows. The pointer handlers only set
 * the held-key flags that update reads. paint ends the race by passing the time and score to
 * GMIDlet.gameCanvas and switching the display back to it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceCanvas extends Canvas {
    /**
     * update does its work only while this is 1, which the constructor sets.
     */
    private int state;
    /**
     * Toggled by touch key 2 and set by key 0. While true, update returns right after repaint, and
     * paint stops fuel drain, clock text and opponent movement.
     */
    public boolean paused;
    /**
     * Counts paints from 0 up to 2000 and then restarts at 0; fuel drain, the sky timer and the
     * damage blink test its remainders.
     */
    private int frameCount;
    /**
     * Game clock in ms, built by update from real time with each gap capped at 500 ms.
     */
    private int elapsedMs;
    private long lastTickMs;
    private Image[] digitImages;
    private Image lapImage;
    private Image posImage;
    private Image colonImage;
    private Image slashImage;
    private Image[] speedImages;
    private Image bgImage;
    private Image arrowImage;
    private Image goImage;
    /**
     * Number of 20-frame blink cycles since the last hit; goImage is drawn only while this is
     * below 4.
     */
    private int goBlinkCount;
    /**
     * Progress arrow x, turned into FixedMath fixed point by the constructor and read back with
     * fromFixed.
     */
    private int posArrow = -3;
    private Image fuelBarImage;
    private Image tyreMask;
    private Image[] gearImages;
    /**
     * hitCount / 4, recomputed only while below 4; when it reaches 4, paint ends the race.
     */
    private int damage;
    private int hitCount;
    /**
     * Width in px of the clip window that shows fuelBarImage; paint lowers it by one at intervals
     * while the car moves.
     */
    private int fuelBarWidth = 110;
    /**
     * Race place 1..9, recounted in update and used directly as a digit image index.
     */
    private int placeRank;
    private Image[] treeImages;
    private Image[] smokeImages;
    private int smokeIndex = 0;
    /**
     * Sky darkening amount; paint swings it between 0 and 450, with sSign giving the direction.
     */
    private int sCut = 0;
    private int sSign = +1;
    /**
     * Advances on even frames and restarts after 2800; sCut moves only while this value mod 1800
     * is above 900.
     */
    private int skyTimer;
    private String scoreText;
    private int elapsedTime;
    private Image[] roadsideTreeImages;
    private int lightX;
    private Image barLeft;
    private Image barRight;
    private Image barMid;
    private Image[] startLightImages;
    private long startTime = 0;
    /**
     * Shown race time as MM:SS; drawTimer parses each non-colon character as one digit.
     */
    private String timeText = "00:00";
    /**
     * Number of full passes through checkpointTable; each pass shifts the checkpoint segment
     * numbers up by 500.
     */
    private int segmentCount = 0;	// Segment count
    /**
     * Start banner flag; once paint clears it, nothing here sets it again.
     */
    private boolean showBanner = true;
    /**
     * Written by unpackColor and read by buildRoad right after the call.
     */
    private int colorR, colorG, colorB;	/* Use to store color value */
    private Random random = new Random();
    private Image[] roadImages;
    /**
     * Car bounce timer driven by drawOpponents; values 5..10 lower the car 1 px once racing.
     */
    private int bounceTimer = 0;
    /**
     * Set when paint ends the race; afterwards touches are ignored and the score, time and speed
     * text stop updating.
     */
    private boolean finished = false;
    private int bonusPerLap;
    /**
     * Projection numerator, 500 << 8 = 128000. Dividing it by a row's z gives that row's height
     * below the 250 px horizon.
     */
    private int projScale;
    private int stateStart;
    /**
     * Fixed-point shift for projection: a world x shifted left by 8 and divided by z gives the
     * screen offset from centre.
     */
    private static int shift = 8;
    private int score;
    /**
     * Game clock value of the last 40 ms logic step.
     */
    private int lastStepMs;
    /**
     * Distance since the current curveTable pair began; this value >> 2 is compared with the
     * 200-unit gap to the next pair.
     */
    private int distanceRemainder;
    /**
     * Opponent base pace 0..8, raised in drawOpponents after the go signal.
     */
    private int opponentPace;
    /**
     * True after a logic step has run, and false again once finished; gates sceneTex and the
     * damage warning in paint.
     */
    private boolean tickReady;

    /**** keys Events ****/
    private boolean throttleLeftHeld
            , throttleHeld
            , throttleRightHeld
            , leftHeld
            , rightHeld
            , brakeLeftHeld
            , brakeHeld
            , brakeRightHeld
            ;
    /**** keys Events states ****/

    private int lapCount;
    /**
     * Start light count 0..5 during the countdown. Value 6 means go, which enables opponent
     * pacing, sideways drift, the race clock and the car bounce.
     */
    private int phase;
    /**
     * Kept within 0..35 so that gripCurve[speed] stays in range.
     */
    private int speed;
    /**
     * Car sprite index 0..6, derived from steerAngle.
     */
    private int carFrame;
    /**
     * update reads 1 (place opponents), 0 (rank), 2 (countdown), 3 (driving), 4 and 5 (slow to a
     * stop), 6 (wait then score the place), 7 (wait) and 8. paint draws the race only for 2..6.
     */
    private int raceState;
    /**
     * Always the negation of playerX; shifts road, scenery and opponents sideways against the car.
     */
    private int roadSideX;
    /**
     * Car's sideways position in world units, clamped by update to plus or minus screenWidth << 3.
     */
    private int playerX;
    /**
     * Steering in -6..6, moved one unit per logic step.
     */
    private int steerAngle;
    /**
     * Even index of the current curveTable pair; restarts at 0 when it reaches curveTable.length -
     * 24.
     */
    private int trackIndex;
    /**
     * Total distance covered. distance >> 2 is the player's position in opponentPos units;
     * dividing that by 10 gives the scenery segment.
     */
    private int distance;
    /**
     * Curve value interpolated in paint each frame and used by update for drift.
     */
    private int curve;
    /**
     * Accumulates curve * speed / 25 per step and sets the hill parallax offsets.
     */
    private int scrollPos;
    /**
     * Last scenery segment for which a ring slot was filled; paint fills a slot only when the
     * segment changes.
     */
    private int lastSegment;
    private int bonusTimer;
    private int accelCount;
    private int coast;		// steps spent coasting
    /**
     * Counts drawOpponents calls so opponentPace rises once every four calls.
     */
    private int paceFrames;
    /**
     * Game clock value at which the intro ended; later race times are measured from it.
     */
    private int startTicks;
    /**
     * Steps by 3 through checkpointTable and wraps to 0 at its length, incrementing segmentCount.
     */
    private int nextPanelIndex;	// Index for next panel segment
    /**
     * Counts three idle logic steps (0..2) before the race logic runs; stays 3 afterwards.
     */
    private int introPhase;
    /**
     * Ring of 32 four-int slots (type, offset, a 0/666 flag, curve) indexed by segment & 31; only
     * the first 128 entries are used.
     */
    private int[] sceneSegments;
    private int[] curveTable;
    private int[] checkpointTable;
    private int[] gripCurve;
    /**
     * 200 rows of z, curve factor, stripe band and tree size, ordered far to near.
     */
    private int[] roadModelA;
    /**
     * 200 rows of z, curve factor and sprite frame offset, ordered near to far.
     */
    private int[] roadModelB;
    /**
     * Opponent track positions in distance >> 2 units.
     */
    private int[] opponentPos;
    private int[] opponentDx;
    private int[] opponentX;
    private int[] opponentSprite;
    /**
     * Static, so every instance shares it, and releaseImages clears it for all of them.
     */
    private static Image sprites[];
    private Image backHill1;
    private Image backHill2;
    /**
     * Screen-sized mutable image, drawn at the top left in paint once tickReady is true.
     */
    private Image sceneTex;
    /**
     * Number of opponents, equal to opponentPos.length (8).
     */
    private int opponents;

    /**
     * loadImages reads GMIDlet.gameCanvas.optionIndex, so gameCanvas must exist before this runs.
     * Tables and arrays are built before loadImages and resetRace because resetRace writes into
     * opponentX, opponentDx, opponentSprite and sceneSegments.
     */
    public RaceCanvas(){
        // pairs of track position and curve value
        curveTable=new int[]{
            0,		0,
            200,	0,
            400,	0,
            600,	0,
            800,	0,
            1000,	0,
            1200,	60,
            1400,	-60,
            1600,	0,
            1800,	0,
            2000,	70,
            2200,	70,
            2400,	0,
            2600,	0,
            2800,	0,
            3000,	90,
            3200,	90,
            3400,	40,
            3600,	0,
            3800,	0,
            4000,	110,
            4200,	110,
            4400,	0,
            4600,	0,
            4800,	70,
            5000,	70,
            5200,	0,
            5400,	0,
            5600,	-40,
            5800,	-40,
            6000,	0,
            6200,	0,
            6400,	0,
            6600,	0,
            6800,	0,
            7000,	0,
            7200,	-60,
            7400,	60,
            7600,	0,
            7800,	0,
            8000,	0,
            8200,	0,
            8400,	0,
            8600,	0,
            8800,	0,
            9000,	90,
            9200,	80,
            9400,	70,
            9600,	60,
            9800,	0,
            10000,	0
        };

        // triples of segment, scenery type and scenery offset
        checkpointTable=new int[]{1, 1, 1500, 1, 2, 2000, 1, 2, -2000, 2, 6, -1500, 4, 1, 1500, 4, 2, 2000, 4, 6, -1500, 5, 2,
                -2000, 10, 2, 2000, 9, 6, -1500, 11, 2, -2000, 14, 1, 1500, 15, 2, 2000, 15, 2, -2000, 16, 3, -1500, 25,
                1, 1500, 26, 2, 2000, 26, 4, -1500, 28, 2, -2000, 35, 2, 2000, 36, 3, -1500, 38, 2, -2000, 45, 2, 2000,
                46, 1, 1500, 50, 2, -2000, 51, 2, 2000, 54, 2, -2000, 54, 2, 2000, 60, 3, -1500, 63, 4, -1500, 64, 2,
                2000, 67, 3, -1500, 70, 2, -2000, 75, 2, 2000, 77, 2, -2000, 80, 2, -2000, 80, 2, 2000, 84, 2, -2000,
                88, 2, 2000, 88, 2, -2000, 95, 2, -2000, 95, 2, 2000, 99, 2, -2000, 100, 2, 2000, 110, 2, 2000, 110, 3,
                -1500, 115, 3, -1500, 120, 3, -1500, 125, 3, -1500, 130, 3, -1500, 135, 4, -1500, 135, 2, 2000, 136, 2,
                -2000, 140, 2, -2000, 140, 2, 2000, 150, 2, 2000, 152, 2, 2000, 155, 3, -1500, 157, 3, -1500, 160, 4,
                1500, 162, 4, -1500, 165, 2, 2000, 167, 2, -2000, 170, 3, -1500, 175, 1, 1500, 178, 2, 2000, 185, 2,
                -2000, 190, 2, 2000, 193, 4, -1500, 193, 1, 1500, 196, 6, -1500, 197, 2, 2000, 200, 2, 2000, 200, 2,
                -2000, 206, 6, -1500, 210, 2, -2000, 210, 2, 2000, 215, 2, -2000, 215, 2, 2000, 220, 2, -2000, 220, 2,
                2000, 225, 3, -1500, 225, 1, 1500, 230, 2, -2000, 230, 2, 2000, 236, 3, -1500, 240, 2, -2000, 240, 2,
                2000, 245, 2, -2000, 250, 2, 2000, 250, 2, -2000, 255, 2, 2000, 255, 2, 2000, 260, 2, -2000, 270, 2,
                -2000, 270, 2, 2000, 275, 2, -2000, 275, 2, 2000, 280, 2, -2000, 285, 2, -2000, 285, 2, 2000, 290, 2,
                -2000, 290, 2, 2000, 295, 2, 2000, 295, 2, -2000, 300, 2, -2000, 300, 2, 2000, 305, 2, -2000, 305, 2,
                2000, 310, 2, -2000, 310, 2, 2000, 315, 2, -2000, 315, 2, 2000, 320, 3, -1500, 320, 1, 1500, 325, 2,
                -2000, 325, 2, 2000, 330, 4, -1500, 330, 1, 1500, 335, 2, -2000, 335, 2, 2000, 340, 3, -1500, 340, 1,
                1500, 345, 2, -2000, 345, 2, 2000, 350, 3, -1500, 350, 1, 1500, 355, 2, -2000, 355, 2, 2000, 360, 4,
                -1500, 360, 1, 1500, 365, 2, -2000, 365, 2, 2000, 380, 3, -1500, 380, 1, 1500, 385, 2, -2000, 385, 2,
                2000, 390, 3, -1500, 390, 1, 1500, 395, 2, -2000, 395, 2, 2000, 400, 4, -1500, 400, 1, 1500, 405, 2,
                -2000, 405, 2, 2000, 410, 3, -1500, 410, 1, 1500, 415, 6, -1500, 415, 2, 2000, 420, 6, -1500, 420, 1,
                1500, 425, 6, -1500, 425, 2, 2000, 430, 4, -1500, 430, 1, 1500, 435, 4, -1500, 435, 2, 2000, 440, 3,
                -1500, 440, 1, 1500, 445, 4, -1500, 445, 2, 2000, 450, 3, -1500, 450, 1, 1500, 455, 4, -1500, 455, 2,
                2000, 460, 4, -1500, 460, 1, 1500, 465, 4, -1500, 465, 2, 2000, 470, 3, -1500, 470, 1, 1500, 475, 2,
                -2000, 475, 2, 2000, 480, 2, -2000, 480, 2, 2000, 485, 2, 2000, 485, 2, -2000, 490, 2, -2000, 490, 2,
                2000, 495, 2, -2000, 495, 2, 2000, 500, 2, -2000, 500, 2, 2000};

        // lateral grip indexed by speed
        gripCurve=new int[]{
                0,
                4,
                8,
                12,
                16,
                20,
                24,
                28,
                32,
                32,
                34,
                36,
                38,
                38,
                40,
                40,
                42,
                42,
                44,
                44,
                46,
                46,
                44,
                44,
                42,
                40,
                40,
                40,
                38,
                36,
                34,
                32,
                30,
                28,
                26,
                24
        };
        setFullScreenMode(true);

        // Builds the projection rows before anything that draws.
        buildTables();

        // posArrow starts at -3 px, stored in fixed point.
        posArrow = FixedMath.toFixed(posArrow);

        //constants
        bonusPerLap=230;
        // 500 << 8 = 128000.
        projScale= 500<<shift;
        // These arrays are created only here, so the null checks run once per instance.
        if(sceneSegments==null)
            sceneSegments=new int[200];

        if(opponentPos==null)
            opponentPos=new int[8];
        if(opponentDx==null)
            opponentDx=new int[8];
        if(opponentX==null)
            opponentX=new int[8];
        if(opponentSprite==null)
            opponentSprite=new int[8];

        // Eight opponents, matching the eight starting positions set in update.
        opponents= opponentPos.length;
        // resetRace below clears every held flag, this one included.
        brakeHeld=true;
        loadImages();

        // Seeds the real-time base for update's elapsed-time measurement.
        lastTickMs = System.currentTimeMillis();

        // Only state 1 is handled in update.
        state=1;
        resetRace();
    }

    /**
     * Precomputes projection rows spaced 70 world units apart. Example: seg 10 gives dist 700, z
     * 1700, curve factor 490000 / 10000 = 49, band 1 (stored 11) and frame 0 (stored 4).
     */
    private void buildTables() {
        roadModelA = new int[800];	// 200 * 4
        int pos = 0;

        // Row 0 holds seg 199 (dist 13930, z 14930), the farthest point. This lets paint draw far
        // to near so that nearer bands overdraw farther ones.
        for (int i = 0; i < 200; i++) {
            int seg     = 199 - i;
            int dist    = (seg * 70);
            int z       = dist + 1000;

            // The factor grows with the square of distance, so a curve bends the far road more:
            // dist 1400 gives 196 and dist 13930 gives 19404.
            int curveFactor  = (dist * dist) / 10000;

            // Clamped to 0..4 and stored as 4 - frame, so rows nearer than 2000 pick tree image 4
            // and rows from 8000 on pick image 0.
            int frame = dist / 2000;
            if (frame > 4) frame = 4;
            if (frame < 0) frame = 0;

            // Clamped to 0..12; paint uses the parity of 12 - band to alternate the two road
            // textures.
            int band = dist / 600;
            if (band > 12) band = 12;
            if (band < 0) band = 0;

            roadModelA[pos++] = z;
            roadModelA[pos++] = curveFactor;
            roadModelA[pos++] = 12 - band;
            roadModelA[pos++] = 4 - frame;
        }

        roadModelB = new int[(600)];	// 200 * 3
        pos = 0;

        // Ascending order: row i lies i * 70 ahead, so drawOpponents can index it directly by an
        // opponent's distance ahead.
        for (int i = 0; i < 200; i++) {
            int dist    = (i * 70);
            int z       = dist + 1000;

            int curveFactor  = (dist * dist) / 10000;

            int frame = dist / 2000;
            if(frame<0){
                frame=0;
            }
            if (frame > 4) frame = 4;

            roadModelB[pos++] = z;
            roadModelB[pos++] = curveFactor;
            roadModelB[pos++] = 4 - frame;
        }
    }

    /**
     * Tests the touch keys in a fixed order and stops at the first rectangle that contains the
     * point, recording that key in gameCanvas.pressedKey for the keypad highlight. Keys 4, 5, 2,
     * 0, 3 and 6 use 90 by 70 boxes and the rest use 72 by 70. Keys 9, 11 and 13 set the same
     * flags as keys 4, 3 and 6.
     */
    public final void pointerPressed(int x, int y) {
        // Touches do nothing once the race has ended.
        if (finished) {
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[4], GMIDlet.gameCanvas.keyYs[4], 90, 70)) {
            GMIDlet.gameCanvas.pressedKey = 4;
            GMIDlet.gameCanvas.keyHeld = true;
            throttleHeld = true;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[5], GMIDlet.gameCanvas.keyYs[5], 90, 70)) {
            GMIDlet.gameCanvas.pressedKey = 5;
            GMIDlet.gameCanvas.keyHeld = true;
            brakeHeld = true;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[2], GMIDlet.gameCanvas.keyYs[2], 90, 70)) {
            GMIDlet.gameCanvas.pressedKey = 2;
            GMIDlet.gameCanvas.keyHeld = true;
            // Key 2 is a toggle on press only, so pointerReleased has nothing to undo for it.
            paused = !paused;
            return;
        }
        // Key 0 leaves the race: gameCanvas switches to state 1009 and takes the display, with the
        // race held paused.
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[0], GMIDlet.gameCanvas.keyYs[0], 90, 70)) {
            GMIDlet.gameCanvas.pressedKey = 0;
            GMIDlet.gameCanvas.keyHeld = true;
            GMIDlet.gameCanvas.state = 1009;
            GMIDlet.raceCanvas.paused = true;
            GMIDlet.display.setCurrent(GMIDlet.gameCanvas);
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[3], GMIDlet.gameCanvas.keyYs[3], 90, 70)) {
            GMIDlet.gameCanvas.pressedKey = 3;
            GMIDlet.gameCanvas.keyHeld = true;
            leftHeld = true;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[6], GMIDlet.gameCanvas.keyYs[6], 90, 70)) {
            GMIDlet.gameCanvas.pressedKey = 6;
            GMIDlet.gameCanvas.keyHeld = true;
            rightHeld = true;
            return;
        }
        // Keys 8, 10, 14 and 16 each set a combined flag that update reads both as throttle or
        // brake and as steering.
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[8], GMIDlet.gameCanvas.keyYs[8], 72, 70)) {
            GMIDlet.gameCanvas.pressedKey = 8;
            GMIDlet.gameCanvas.keyHeld = true;
            throttleLeftHeld = true;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[10], GMIDlet.gameCanvas.keyYs[10], 72, 70)) {
            GMIDlet.gameCanvas.pressedKey = 10;
            GMIDlet.gameCanvas.keyHeld = true;
            throttleRightHeld = true;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[14], GMIDlet.gameCanvas.keyYs[14], 72, 70)) {
            GMIDlet.gameCanvas.pressedKey = 14;
            GMIDlet.gameCanvas.keyHeld = true;
            brakeLeftHeld = true;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[16], GMIDlet.gameCanvas.keyYs[16], 72, 70)) {
            GMIDlet.gameCanvas.pressedKey = 16;
            GMIDlet.gameCanvas.keyHeld = true;
            brakeRightHeld = true;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[9], GMIDlet.gameCanvas.keyYs[9], 72, 70)) {
            GMIDlet.gameCanvas.pressedKey = 9;
            GMIDlet.gameCanvas.keyHeld = true;
            throttleHeld = true;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[11], GMIDlet.gameCanvas.keyYs[11], 72, 70)) {
            GMIDlet.gameCanvas.pressedKey = 11;
            GMIDlet.gameCanvas.keyHeld = true;
            leftHeld = true;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[13], GMIDlet.gameCanvas.keyYs[13], 72, 70)) {
            GMIDlet.gameCanvas.pressedKey = 13;
            GMIDlet.gameCanvas.keyHeld = true;
            rightHeld = true;
        }
    }

    /**
     * Always drops the keypad highlight. A held flag is cleared only when the release point lies
     * inside that same key's box, so a touch released elsewhere leaves its flag set.
     */
    public final void pointerReleased(int x, int y) {
        GMIDlet.gameCanvas.keyHeld = false;
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[4], GMIDlet.gameCanvas.keyYs[4], 90, 70)) {
            throttleHeld = false;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[5], GMIDlet.gameCanvas.keyYs[5], 90, 70)) {
            brakeHeld = false;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[3], GMIDlet.gameCanvas.keyYs[3], 90, 70)) {
            leftHeld = false;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[6], GMIDlet.gameCanvas.keyYs[6], 90, 70)) {
            rightHeld = false;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[8], GMIDlet.gameCanvas.keyYs[8], 72, 70)) {
            throttleLeftHeld = false;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[10], GMIDlet.gameCanvas.keyYs[10], 72, 70)) {
            throttleRightHeld = false;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[14], GMIDlet.gameCanvas.keyYs[14], 72, 70)) {
            brakeLeftHeld = false;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[16], GMIDlet.gameCanvas.keyYs[16], 72, 70)) {
            brakeRightHeld = false;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[9], GMIDlet.gameCanvas.keyYs[9], 72, 70)) {
            throttleHeld = false;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[11], GMIDlet.gameCanvas.keyYs[11], 72, 70)) {
            leftHeld = false;
            return;
        }
        if (GameCanvas.isPointInRect(x, y, GMIDlet.gameCanvas.keyXs[13], GMIDlet.gameCanvas.keyYs[13], 72, 70)) {
            rightHeld = false;
        }
    }

    /**
     * This does not reset damage, hitCount, fuelBarWidth, segmentCount, finished or opponentPos.
     * opponentPos is set when update sees raceState 1.
     */
    public final void resetRace() {
        introPhase = 0;
        distance = 0;
        distanceRemainder = 0;
        trackIndex = 0;
        speed = 0;
        throttleLeftHeld = false;
        throttleHeld = false;
        throttleRightHeld = false;
        leftHeld = false;
        rightHeld = false;
        brakeLeftHeld = false;
        brakeHeld = false;
        brakeRightHeld = false;
        opponentPace = 0;
        lastSegment = 0;
        paceFrames = 0;
        nextPanelIndex = 0;
        coast = 0;
        score = 0;
        // Frame 3 is the straight-ahead car sprite, the one steerAngle 0 maps to.
        carFrame = 3;
        steerAngle = 0;
        // Sideways positions are kept within ±900; opponentDx is the drift per frame and
        // opponentSprite the sprite base.
        opponentX[0] = -700;
        opponentX[1] = 500;
        opponentX[2] = 300;
        opponentX[3] = -200;
        opponentX[4] = -900;
        opponentX[5] = -700;
        opponentX[6] = 500;
        opponentX[7] = 300;
        opponentDx[0] = -20;
        opponentDx[1] = -24;
        opponentDx[2] = 25;
        opponentDx[3] = -23;
        opponentDx[4] = -26;
        opponentDx[5] = 24;
        opponentDx[6] = -20;
        opponentDx[7] = 25;
        opponentSprite[0] = 7;
        opponentSprite[1] = 77;
        opponentSprite[2] = 72;
        opponentSprite[3] = 72;
        opponentSprite[4] = 77;
        opponentSprite[5] = 72;
        opponentSprite[6] = 7;
        opponentSprite[7] = 72;
        // The next logic step after the intro sees raceState 1 and places the opponents.
        raceState = 1;
        lastStepMs = 0;
        stateStart = 0;
        lapCount = 0;
        playerX = 0;
        roadSideX = 0;
        accelCount = 0;
        // Presets slot 14 (entries 56 and 57) with type 5 and offset 500.
        sceneSegments[56] = 5;
        sceneSegments[57] = 500;
        // Restarts the game clock so the intro's three idle steps count from now.
        elapsedMs = 0;
        lastTickMs = System.currentTimeMillis();
    }

    /**
     * Car frames 0..6 come from one of three sets chosen by optionIndex; any other value leaves
     * them null. Opponent sprite bases 7, 72 and 77 plus frame offsets 0..4 need slots 7..11 and
     * 72..81, which are exactly the ones loaded.
     */
    private void loadImages() {
        int i;
        digitImages = new Image[10];
        for (i = 0; i < digitImages.length; i++)
            digitImages[ i ] =   GameResources.loadImage("/panel/t" + i + ".png");

        colonImage   =   GameResources.loadImage("/panel/tdot.png");
        lapImage	  = GameResources.loadImage("/panel/txt_lap.png");
        posImage 	  = GameResources.loadImage("/panel/txt_pos.png");
        slashImage   = GameResources.loadImage("/panel/slash.png");
        speedImages = new Image[2];
        for (i = 0; i < speedImages.length; i++)
            speedImages[i] =    GameResources.loadImage("/panel/speed" + i + ".png");
        
        goImage=GameResources.loadImage("/go.png");
        bgImage		= GameResources.loadImage("/panel/bg.png");
        arrowImage	= GameResources.loadImage("/panel/arr.png");
        tyreMask	= GameResources.loadImage("/panel/tyre_mask.png");
        fuelBarImage = GameResources.loadImage("/panel/fuelbar.png");

        gearImages = new Image[2];
        for (i = 0; i < gearImages.length; i++) gearImages[i] = GameResources.loadImage("/g" + (i + 1) + ".png");

        startLightImages = new Image[2];
        startLightImages[0] = GameResources.loadImage("/fft40.png");
        startLightImages[1] = GameResources.loadImage("/fft41.png");

        barLeft    = GameResources.loadImage("/bar_l.png");
        barMid     = GameResources.loadImage("/bar_mid.png");
        barRight   = GameResources.loadImage("/bar_r.png");

        smokeImages = new Image[4];
        for (i = 0; i < smokeImages.length; i++){smokeImages[i] = GameResources.loadImage("/L_1/smoke_" + i + ".png");}

        // Sized to the screen.
        sceneTex  = Image.createImage(GameResources.screenWidth, GameResources.screenHeight);

        sprites = new Image[82];

        for (i = 0; i < 7; i++) {
            switch(GMIDlet.gameCanvas.optionIndex){
                case 0:
                    sprites[i] = GameResources.loadImage("/fft" + i + ".png");
                    break;
                case 1:
                    sprites[i] = GameResources.loadImage("/fftt" + i + ".png");
                    break;
                case 2:
                    sprites[i] = GameResources.loadImage("/ffttt" + i + ".png");
                    break;
                default:
                    break;
            } 
        }

        for (i = 7; i < 12; i++) {
            sprites[i] = GameResources.loadImage("/fft" + i + ".png");
        }

        for (i = 72; i < 82; i++) {
            sprites[i] = GameResources.loadImage("/fft" + i + ".png");
        }

        treeImages = new Image[5];
        for (i = 0; i < treeImages.length; i++)
            treeImages[ i ] = GameResources.loadImage("/L_1/tree" + (i + 1) + ".png");

        roadsideTreeImages = new Image[5];
        for ( i = 0; i < roadsideTreeImages.length; i++)
            roadsideTreeImages[ i ] = GameResources.loadImage("/L_1/atree" + (i + 1) + ".png");

        backHill1 = GameResources.loadImage("/ff1.png");
        backHill2 = GameResources.loadImage("/ff2.png");

        // The array must exist before buildRoad, which fills its two entries.
        roadImages = new Image[2];

        // Two textures in different colours; paint alternates them band by band to stripe the
        // road.
        buildRoad(0, 152, 121, 77, 105, 77, 45, 111, 83, 50);

        buildRoad(1, 110, 121, 93, 107, 89, 56, 111, 83, 50);

    }

    /**
     * Drops every image reference so the images can be collected, resets lapCount and requests a
     * garbage collection. paint needs these images and only the constructor loads them, so call
     * this only when this canvas will not be painted again.
     */
    public final void releaseImages() {
        if (digitImages != null) {
            for (int i = 0; i < digitImages.length; i++) {digitImages[ i ] = null;}
            digitImages = null;
        }

        if (colonImage != null) 			{colonImage = null;}
        if (lapImage != null) 				{lapImage = null;}
        if (posImage != null) 				{posImage = null;}
        if (slashImage != null) 			{slashImage = null;}

        if (speedImages != null) {
            for (int i = 0; i < speedImages.length; i++){
                speedImages[ i ] = null;}
            speedImages = null;
        }
        if (goImage != null) {					
        	goImage = null;
        }

        if (bgImage != null) 				{bgImage = null;}
        if (arrowImage != null) 			{arrowImage = null;}
        if (tyreMask != null) 				{tyreMask = null;}
        if (fuelBarImage != null) 			{fuelBarImage = null;}

        if (gearImages != null) {
            for (int i = 0; i < gearImages.length; i++)
                gearImages[ i ] = null;
            gearImages = null;
        }	

        if (startLightImages != null) {
            startLightImages[0] = null;
            startLightImages[1] = null;
            startLightImages = null;
        }

        if (barLeft != null) 	{barLeft = null;}
        if (barMid != null) 	{barMid = null;}
        if (barRight != null) 	{barRight = null;}

        if (smokeImages != null) {
            for (int i = 0; i < smokeImages.length; i++)
                smokeImages[ i ] = null;
            smokeImages = null;
        }

        if (sceneTex != null) {
            sceneTex = null;
        }

        // sprites is static, so this clears it for every instance.
        if (sprites != null) {
            for (int i = 0; i < sprites.length; i++)
                sprites[ i ] = null;
            sprites = null;
        }

        if (treeImages != null) {
            for (int i = 0; i < treeImages.length; i++)
                treeImages[ i ] = null;

            treeImages = null;
        }

        if (roadsideTreeImages != null) {
            for (int i = 0; i < roadsideTreeImages.length; i++)
                roadsideTreeImages[ i ] = null;
            roadsideTreeImages = null;
        }

        if (backHill1 != null) {
            backHill1 = null;
        }

        if (backHill2 != null) {
            backHill2 = null;
        }
        if(roadImages!=null){
            roadImages=null;
        }
        lapCount=0;
        System.gc();
    }

    /**
     * Formats the time since startTime using 90000 ms per displayed minute and 1500 ms per
     * displayed second. Example: 100000 ms gives minute 1 and remainder 10000, and 10000 / 1500 =
     * 6, so the text is 01:06.
     */
    private void drawTimer(Graphics g) {
        // paint resets startTime every frame until phase 6, so the count starts at the go signal.
        // update moves startTime forward after long stalls.
        elapsedTime = (int)(System.currentTimeMillis()-startTime);
        String time = "";
        // Wrapping at 5400000 keeps minutes in 0..59, so the text is always exactly five
        // characters.
        int minTemp  = elapsedTime % 5400000;
        int minute = minTemp/90000;
        int sec  = minTemp%90000;

        if (minute < 10)
        	time = time + "0" + minute + ":";
        else
        	time = time + minute + ":";
        if ((sec / 1500) < 10)
        	time = time + "0" + (sec / 1500);
        else
        	time = time + (sec / 1500);
        // After the finish, and while paused, the shown text stays frozen.
        if(!finished && !paused)
        	timeText = time;
        // Layout is measured from the screen centre.
        int xpos = GameResources.centerX;

        // Each digit is placed (2 - i) digit widths from the centre, shifted by half a colon
        // width. Drawing the colon moves the centre 4 px right for the seconds digits.
        for (int i = 0; i < timeText.length(); i++) {

            if (timeText.charAt(i) == ':') {
                g.drawImage(colonImage, xpos + 2, 72, Graphics.HCENTER | Graphics.TOP);
                xpos += 4;    
            }else{
                // Requires timeText to hold only digits and colons.
                int num = Integer.parseInt(timeText.substring(i, i + 1));

                if (i % 3 == 0)
                    g.drawImage(digitImages[ num ], xpos - (colonImage.getWidth() / 2) - ((2 - i) * (digitImages[ 0 ].getWidth())), 70, Graphics.HCENTER | Graphics.TOP );
                else
                    g.drawImage(digitImages[ num ], xpos + (colonImage.getWidth() / 2) - ((2 - i) * (digitImages[ 0 ].getWidth())), 70, Graphics.HCENTER | Graphics.TOP );
            }
        }
    }

    private void drawHud(Graphics g) {

        // The panel background is anchored to the bottom edge.
        g.drawImage(bgImage, 0, GameResources.screenHeight - bgImage.getHeight(), Graphics.LEFT | Graphics.TOP );

        // One tyre icon per damage point, placed leftward from x 320, each step one tyre width
        // plus 18 px.
        for (int i = 0; i < damage; i++) {
            g.drawImage(tyreMask, 320 - (tyreMask.getWidth() * i) - (i * 18), 334, Graphics.LEFT | Graphics.TOP);
        }

        // Draw fuel.
        g.setClip(42, 339, fuelBarWidth, fuelBarImage.getHeight());
        // Only fuelBarWidth px of the bar show, starting at x 42.
        g.drawImage(fuelBarImage, 42, 339, Graphics.LEFT | Graphics.TOP );
        // The full-screen clip must be restored because later drawing assumes it.
        g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);

        if (FixedMath.fromFixed(posArrow) < (42 + 302)) {
            g.drawImage(arrowImage, FixedMath.fromFixed(posArrow), 317, Graphics.LEFT | Graphics.TOP );
        } else {
            g.drawImage(arrowImage, 344, 317, Graphics.LEFT | Graphics.TOP );
        }
    }

    /**
     * Moves and draws the eight opponents, resolves contact with the player, then draws the
     * player's car and smoke. Opponent motion happens here, once per paint, rather than in
     * update's 40 ms steps.
     */
    private void drawOpponents(Graphics g) {
        // playerPos is the player's position in the same units as opponentPos.
        int playerPos = distance >> 2;
        // Speed an opponent adopts when boxed in behind the player. Example: speed 30 gives 10.
        // After go, a value of 0 becomes 1 so a blocked opponent still creeps forward.
        int vv = (speed / 6) << 1;

        if (vv == 0 && phase == 6) {
            vv++;
        }

        // Opponents are moved and drawn only in the countdown and driving states.
        if (raceState == 3 || raceState == 4 || raceState == 2) {

            // The opponent pace ramps from 0 to 8, one step every four frames, and only after the
            // go signal. While paused, opponents are drawn where they are and nothing moves.
            if (!paused && paceFrames++ > 2) {
                paceFrames = 0;

                if (opponentPace < 8 && phase == 6) {
                    opponentPace++;
                }

            }

            int sp = opponentPace;

            // Curves override the pace. With optionIndex 1 or 2, a curve of 70 gives 7 and a curve
            // of 110 gives 6. With the other values these become 9 and 8. A curve of 30 keeps
            // opponentPace.
            if(GMIDlet.gameCanvas.optionIndex==1||GMIDlet.gameCanvas.optionIndex==2){
                if (curve <= 90 && curve >= -90) {
                    if (curve > 50 || curve < -50) {
                        sp = 7;
                    }
                } else {
                    sp = 6;
                }
            }else{
                if (curve <= 90 && curve >= -90) {
                    if (curve > 50 || curve < -50) {
                        sp = 9;
                    }
                } else {
                    sp = 8;
                }
            }

            for (int i = 0; i < opponents; i++) {
                // Opponents 0..199 units ahead are drawn, which is exactly the range of roadModelB
                // rows.
                int cPos = opponentPos[ i ] - playerPos;
                int adv = sp;

                if (cPos >= 0 && cPos < 200) {
                    int sideX = opponentX[ i ];
                    int px = sideX - playerX;

                    // Less than 20 ahead and within 200 sideways, the opponent is held to vv. At
                    // 200..400 to either side it also steps 70 further away.
                    if (cPos < 20 && !paused) {
                        if (px > -200 && px < 200) {
                            adv = vv;
                        } else if (px > -400 && px <= -200) {
                            sideX -= 70;
                            adv = vv;
                        } else if (px >= 200 && px < 400) {
                            sideX += 70;
                            adv = vv;
                        }
                    } else if (cPos >= 20 && cPos < 30 && !paused) {
                    	
                        if (px > -200 && px < 200) { // collision
                        	
                            // Contact 20..29 ahead costs 4 speed above 32 or 2 above 24, each
                            // counted as a hit. At 24 or below there is no loss and no hit.
                            if (speed > 32) {
                                speed -= 4;
                                addHit();
                                
                            } else if (speed > 24) {
                                speed -= 2;
                                addHit();
                                
                            }
                        } else if (px > -400 && px <= -200) {
                        	// Side contact also pushes the player 70 units away from the opponent.
                        	playerX += 70;
                            if (speed > 32) {
                                speed -= 4;
                                addHit();
                            } else if (speed > 24) {
                                speed -= 2;
                                addHit();
                            }
                        } else if (px >= 200 && px < 400) {
                        	playerX -= 70;
                            if (speed > 32) {
                                speed -= 4;
                                addHit();
                            } else if (speed > 24) {
                                speed -= 2;
                                addHit();
                            }
                        }
                    }

                    // At the ±900 limits the drift is turned to point back inward and stored, so
                    // the opponent bounces between the road sides.
                    int delx = opponentDx[ i ];

                    if (sideX < -900) {
                        sideX = -900;
                        if (delx < 0) {
                            delx = -delx;
                        }

                        opponentDx[ i ] = delx;
                    }

                    if (sideX > 900) {
                        sideX = 900;
                        if (delx > 0) {
                            delx = -delx;
                        }

                        opponentDx[ i ] = delx;
                    }

                    // Sideways drift happens only after go and never while paused.
                    if (phase == 6 && !paused) {
                        sideX += delx;
                    }

                    opponentX[ i ] = sideX;
                    // A roadModelB row holds z, the curve factor and a frame offset. Example: cPos 0
                    // gives z 1000 and row 250 + 128000/1000 = 378, while cPos 199 gives z 14930
                    // and row 258.
                    int ti = cPos * 3;
                    // Column 0 is z, used as the divisor for projection.
                    int scale = roadModelB[ ti++ ];
                    // Curve factor times the curve, shifted right by 8, bends the position with
                    // the road. Example: cPos 100 has factor 4900, and with curve 60 this adds
                    // 4900 * 60 >> 8 = 1148.
                    int x = (roadModelB[ ti++ ] * curve >> 8) + roadSideX + sideX - 20;

                    int sNo = roadModelB[ ti ];
                    int screenY = 250 + ((projScale / scale));
                    int screenX = ((x << shift) / scale) + GameResources.centerX;
                    int yc = opponentSprite[ i ];
                    // The y offsets add up to zero, so the sprite is centred on screenY. yc + sNo
                    // picks the size frame for that distance.
                    g.drawImage(sprites[yc + sNo], screenX, screenY - 65 + 25 + 40, Graphics.HCENTER | Graphics.VCENTER);
                }
                
                // Every opponent advances, whether visible or not.
                if (!paused)
                    opponentPos[ i ] += adv;
            }
        }

        // Once racing, the car sits 1 px lower for timer values 5..10 of an 11-step cycle. Before
        // phase 6 the timer holds at 5, so there is no bounce. Smoke cycles only during the
        // lowered part and only while a key that steers with or without throttle is held.
        if (bounceTimer>= 5 && bounceTimer <= 10 && phase>=6) {

            if(bounceTimer== 10){
                bounceTimer = 0;
            }else{
                bounceTimer++;
            }
            // Drawn 1 px lower than in the other branches.
            g.drawImage(sprites[carFrame], GameResources.centerX, GameResources.screenHeight+1 - 65 + 35, Graphics.BOTTOM | Graphics.HCENTER);

            // smokeIndex cycles through the four smoke frames.
            if (smokeIndex < smokeImages.length - 1) {
                smokeIndex++;
            } else {
                smokeIndex = 0;
            }
            if(rightHeld || leftHeld || throttleLeftHeld || throttleRightHeld)
                g.drawImage(smokeImages[smokeIndex], GameResources.centerX, GameResources.screenHeight - 5 - 20, Graphics.BOTTOM | Graphics.HCENTER);
        } else if (bounceTimer>=0 && bounceTimer <= 5) {
            // Climbs to 5 and holds there until phase 6 allows the first branch.
            if(bounceTimer<5)
                bounceTimer++;
            else 
                bounceTimer = 5;
            g.drawImage(sprites[carFrame], GameResources.centerX, GameResources.screenHeight - 65 + 35, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            bounceTimer++;
            g.drawImage(sprites[carFrame], GameResources.centerX, GameResources.screenHeight - 65 + 35, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    /**
     * Splits a 0xRRGGBB value by subtraction; this works only when each component is 0..255.
     * Example: 660510 gives R 10, G (660510 - 655360) >> 8 = 20 and B 30.
     */
    private void unpackColor(int color) {
    	colorR = color >> 8 >> 8; // Red
        colorG = (color - (colorR << 8 << 8)) >> 8; // Green
        colorB = color - (colorR << 8 << 8) - (colorG << 8); // Blue

    }

    /**
     * Returns a value in 0..bound, reaching bound only when the absolute value of nextInt is at
     * least Integer.MAX_VALUE. Example: bound 16 and nextInt -1073741824 give 16 * 1073741824 /
     * 2147483647 = 8.
     */
    private int randomInt(int bound) {
        try {
            long rand = 0;
            // The negation happens in a long, so Integer.MIN_VALUE becomes 2^31 rather than
            // staying negative.
            if ((rand = random.nextInt()) < 0) {
                rand = -rand;
            }

            rand = (bound * rand) / Integer.MAX_VALUE;
            return (int) rand;

        }catch(Exception e) {
         
        	System.out.println("~~~~~~~~~Rand(int Bound)~~~~~~~~~"+e);
            return 0;
        }
    }

    /**
     * Example: (10, 20, 30) gives 10 * 65536 + 20 * 256 + 30 = 660510.
     */
    private static int packColor(int r, int g, int b) {// Return integer r with g h b
        return (r << 8 << 8) + (g << 8) + b;
    }

    /**
     * Paints a 500 by 80 road texture: a dirt background with lighter lines at random spacing,
     * then a trapezoid of noisy surface columns that is brightest in the middle, then thick edge
     * lines. For a 500 px wide image, roadW is 125 + 31 + 15 = 171.
     */
    private void buildRoad(int id, int cR,int cG, int cB, int sR, int sG,int sB, int oR, int oG, int oB) {
        Graphics tg;
        int startX;
        int endX;
        int stride;

        // An existing texture is repainted in place rather than recreated.
        if (roadImages[id] == null) {	
            roadImages[id] = Image.createImage(500,80);
        }

        tg = roadImages[ id ].getGraphics();
        System.out.println("~~~~~~~~ MakeRoad ~~~~~~~~~~~~1");
        				
        final int roadW = (roadImages[ id ].getWidth()>>2)+(roadImages[ id ].getWidth()>>4)+(roadImages[ id ].getWidth()>>5);

        int groundColor=packColor(cR+10,cG + 10,cB + 10);
        int surfaceColor=packColor(sR,sG,  sB);
        int edgeColor=packColor(oR, oG, oB);	//road

        int h2 = roadImages[ id ].getHeight();
        int w2 = roadImages[ id ].getWidth();
        tg.setColor(86,  58,  28);
        tg.fillRect(0, 0, w2, h2);
        unpackColor(groundColor);

        // Line spacing is 2..5 rows, since randomInt(3) gives 0..3.
        for (int y = 0; y <= h2; y += (2 + randomInt(3))) {
            randomInt(32 );
            randomInt(32 );
            randomInt(32 );

            tg.setColor(111, 85, 50);
            tg.fillRect(0, y, w2, 1);
        }
        startX = -roadW;
        endX = roadW;
        unpackColor(surfaceColor);
        int tgr = colorR;
        int tgg = colorG;
        int tgb = colorB;
        int xx = 0;

        // Each column runs from x / 16 at the top to x at the bottom around the middle, so the
        // surface narrows from ±171 at the bottom row to about ±10 at the top, like a road
        // receding in perspective.
        for (int x = startX; x <= endX; x++) {
        	// Brightness bonus: +50 at the centre, 0 at ±100 and -35 at ±171.
        	xx = 50 - (Math.abs(x) >> 1);	// Randomize the roadside
            int rx = tgr + (randomInt(16) - 8) + xx;
            int gx = tgg + (randomInt(16) - 8) + xx;
            int bx = tgb + (randomInt(16) - 8) + xx;

            // Each channel is clamped to 0..255 after noise and brightness are added.
            if (rx > 255){rx = 255;}
            if (gx > 255){gx = 255;}
            if (bx > 255){bx = 255;}
            if (rx < 0){rx = 0;}
            if (gx < 0){gx = 0;}
            if (bx < 0){bx = 0;}

            tg.setColor(rx, gx, bx);	//surface colour
            // Draw the road
            tg.drawLine((x >> 4) + (roadImages[ id ].getWidth() >> 1), 0,x + (roadImages[ id ].getWidth() >> 1), h2);
        }
        tg.setColor(edgeColor);

        // Nine lines per side from the top edge at ±10 out to ±(171 + stride) at the bottom, so
        // each edge thickens toward the viewer.
        for (stride = 0; stride < 9; stride++) {
            tg.drawLine((w2 >> 1) - (roadW >> 4), 0, (w2 >> 1) - roadW - stride, h2);
            tg.drawLine((w2 >> 1) + (roadW >> 4), 0, (w2 >> 1) + roadW + stride, h2);
        }
    }

    /**
     * Centres five lights by starting 2.5 light widths left of the screen middle. Lights with an
     * index below phase use image 0: phase 3 draws the first three with image 0 and the other two
     * with image 1. The gear image switches from 1 to 0, shifted 4 px left and 5 px up, once phase
     * is above 0.
     */
    private void drawStartLights(Graphics g){
        int xorg 	= GameResources.screenWidth / 2 - ((startLightImages[ 1 ].getWidth() * 2) + (startLightImages[ 1 ].getWidth() / 2));
        int yorg 	= GameResources.screenHeight / 2 - 10;

        lightX=xorg;

        if (0 >= phase) {
            g.drawImage(gearImages[ 1 ], 280, 245, Graphics.LEFT | Graphics.TOP);
        } else {
            g.drawImage(gearImages[ 0 ], 280 - 4, 245 - 5, Graphics.LEFT | Graphics.TOP);
        }

        for (int i = 0; i < 5; i++) {

            if (i >= phase) {
                g.drawImage(startLightImages[ 1 ], lightX, yorg, Graphics.LEFT | Graphics.TOP);
            } else {
                g.drawImage(startLightImages[ 0 ], lightX, yorg, Graphics.LEFT | Graphics.TOP);
            }

            lightX += startLightImages[ 1 ].getWidth();
        }
    }

    /**
     * Draws one frame and also advances per-frame state: fuel, sky, curve interpolation and track
     * index, the scenery ring, opponent positions and the race end. Drawing goes back to front:
     * sky, ground, hills, road bands with scenery, start lights, opponents and car, HUD, warnings,
     * the pause bar and finally the keypad.
     */
    public final void paint(Graphics g) {
        int xc;
        int yc;

        // Called on every frame.
        GMIDlet.playMusic();

        if (frameCount < 2000) {frameCount++;} else {frameCount = 0;}

        // skyTimer advances on even frames only.
        if (skyTimer > 2800) {skyTimer = 0;} else {if (frameCount % 2 == 0) {skyTimer++;} }

        // speed*31/35 ≥ 10 means speed ≥ 12. Only at that speed, and not while paused, does fuel
        // drain one pixel every 70 frames, or every 60 for optionIndex 1 or 2.
        if (!paused && speed * 31 / 35 >= 10) {
            switch(GMIDlet.gameCanvas.optionIndex){
                case 0:
                    if (frameCount % 70 == 0) {
                    	fuelBarWidth--;
                    }
                    break;
                case 1:
                    if (frameCount % 60 == 0) {
                    	fuelBarWidth--;
                    }
                    break;
                case 2:
                    if (frameCount % 60 == 0) {
                    	fuelBarWidth--;
                    }
                    break;
                default:
                    break;
            }
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, GameResources.screenWidth, GameResources.screenHeight); //full screen black color.
        // The loading text is visible only when the race block below does not cover it, that is
        // outside raceState 2..6.
        GMIDlet.textRenderer.drawString(g,GameResources.loadingText,GameResources.centerX,GameResources.centerY,Graphics.VCENTER|Graphics.HCENTER);
			
        	if(tickReady){
        		g.drawImage(sceneTex, 0, 0, Graphics.TOP | Graphics.LEFT);
        	}
        	
            // The track is drawn only for raceState 2..6.
            if (raceState > 1 && raceState < 7) {
            		
                // sCut steps only on even skyTimer values in the second half of each 1800-tick
                // cycle, swinging between 0 and 450.
                if (skyTimer % 2 == 0 && skyTimer % 1800 > 900) {
                    sCut += sSign;

                    if (sCut >= 1800 / 4) {sSign = -1;} else if (sCut <= 0) {sSign = +1;}
                }

                // Sky gradient rows 0..259. Example: with sCut 0, row 0 is (100, 170, 225). With
                // sCut 450 the blue value is 0, which fails the range test, so that row keeps the
                // previously set colour.
                for (int yP = 0; yP < 260; yP++) {
                    int r = (yP + 100 - sCut / 6);
                    int gt = (170 + yP / 3) - sCut / 3;
                    int bt = (225 + yP / 5) - sCut / 2;

                    if (r > 0 && r < 255 && gt > 0 && gt < 255 && bt > 0 && bt < 255) {
                        g.setColor(r, gt, bt);
                    }

                    g.drawLine(0, yP, GameResources.screenWidth, yP);
                }

                g.setColor(86,58,28);
                // Ground below the 260 px horizon, with lighter 1 px lines every 4 rows.
                g.fillRect(0, 260, GameResources.screenWidth, 100);
                g.setColor(111, 85, 50);
                for(yc=260;yc<GameResources.screenWidth;yc+=4)
                	g.fillRect(0,yc, GameResources.screenWidth, 1);
                
                yc = 234;
                // Parallax offset of 0..255 px. Example: scrollPos 15000 gives 300 & 255 = 44, so
                // the hills start at x -44. The second copy fills the gap to the right.
                xc = -(scrollPos / 50 & 0x000000FF);
                g.drawImage(backHill1, xc, yc, Graphics.LEFT | Graphics.TOP );
                g.drawImage(backHill1, xc + backHill1.getWidth(), yc, Graphics.LEFT | Graphics.TOP );
                yc = 233;
                // The second hill layer divides by 30 instead of 50, so it scrolls faster than the
                // first.
                xc = -(scrollPos / 30 & 0x000000FF);
                g.drawImage(backHill2, xc, yc, Graphics.LEFT | Graphics.TOP );
                g.drawImage(backHill2, xc + backHill1.getWidth(), yc, Graphics.LEFT | Graphics.TOP );
                //###################################
                //	Track drawing
                //###################################

                int pz = (distance >> 2) % 10;
                // Example: distance 1000 gives 250 units, so pz 0 and poff 25. pz selects the
                // starting row within a segment and poff is the segment number.
                int poff = (distance >> 2) / 10;
                int idx = trackIndex;
                // Reads the current pair (position, curve) and the next pair.
                int t0 = curveTable[ idx++ ];
                int t1i = curveTable[ idx++ ];
                int t2i = curveTable[ idx++ ];
                int t3i = curveTable[ idx ];
                int dt = t2i - t0;
                int d = t3i - t1i;
                int v = distanceRemainder >> 2;
                // Linear interpolation between the two curves. Example: the pair at 1000 (curve 0)
                // followed by 1200 (curve 60), with distanceRemainder 400, gives v 100 and curve 0
                // + 60 * 100 / 200 = 30.
                curve = t1i + (d * v / dt);

                // Past the next pair, so the index steps forward. Subtracting dt << 2 (800) keeps
                // the overshoot.
                if (v >= dt) {
                    trackIndex += 2;
                    
                    // The arrow moves right by 344 / 290 * 2 (about 2.4) px per track step until
                    // its screen x reaches 344 (42 + 302), about when the race ends. drawHud pins
                    // it there.
                    if (FixedMath.fromFixed(posArrow) < (42 + 302)) {	
                        posArrow += FixedMath.fixedMul(FixedMath.fixedDiv(FixedMath.toFixed(302 + 42), FixedMath.toFixed(290)), FixedMath.toFixed(2));
                    }
                    distanceRemainder -= dt << 2;

                    // 102 - 24 = 78, the pair at 7800, so a lap is 39 steps of 200. The last step
                    // interpolates toward 7800's curve before wrapping to 0.
                    if (trackIndex == curveTable.length - 24) {
                        trackIndex = 0;
                    }

                    // Among positions 0..7600 in steps of 200, only 0 is a multiple of 1560. So
                    // this fires once per wrap: it adds the bonus and counts a lap.
                    if ((t0 = curveTable[ trackIndex ]) % (10 * 156) == 0 && (raceState == 3 || raceState == 4)) {
                        bonusTimer += bonusPerLap;
                        raceState = 3;

                        if (t0 == 0) {
                            lapCount++;
                        }
                    }
                }

                int lXx = 0, rXx = 0, lYy = 0;
                // Matches a loop index only while (poff + 17) % 200 is 0..19, i.e. poff 0..2 or
                // 183..199 mod 200. At the start poff 0 puts the banner at index 17.
                int goff = (poff + 17) % 200;
                // The loop reads rows pz, pz + 10, ..., pz + 190 of roadModelA, because three
                // increments plus 37 step 40 ints, or 10 rows. The rows thus slide one per unit of
                // distance >> 2 and repeat every 10.
                int rz = (pz << 2);
                int boff = poff;

                int t2 = 0;

                // Fills one slot per new segment, one segment ahead. A slot for segment k is read
                // at loop index poff - k, so it appears at the far end one segment later and
                // reaches the nearest row 19 segments after that. With 32 slots it is not
                // overwritten while it is on screen.
                if (boff != lastSegment) {
                    int slot = (boff + 1) & 31;
                    slot = slot << 2;

                    // The wrap is done before the read below, which keeps the index inside the
                    // table.
                    if(nextPanelIndex>0){
                        if(nextPanelIndex % checkpointTable.length==0){
                            segmentCount++;		// Overflow so increment segment count
                            nextPanelIndex=0;			// reset index
                        }
                    }

                    // A checkpoint is due once the segment passes its number plus 500 per finished
                    // pass. At most one is taken per new segment, so several due checkpoints are
                    // spread over consecutive segments. Example: (1, 1, 1500) fires at segment 2
                    // on the first pass.
                    if (boff > (checkpointTable[ nextPanelIndex ] + (segmentCount * 500))) {
                        sceneSegments[ slot + 1 ] = checkpointTable[ nextPanelIndex + 2 ];
                        t2 = checkpointTable[ (nextPanelIndex + 1) ];
                        nextPanelIndex += 3;
                    }
                    // When no checkpoint is due, t2 is 0; the drawing branches handle only types
                    // 1, 2, 3, 4 and 6, so nothing is drawn for that slot.
                    sceneSegments[ slot ] = t2;

                    if (curve <= 20 && curve >= -20) {
                        sceneSegments[ slot + 2 ] = 0;
                    } else {
                        sceneSegments[ slot + 2 ] = 666;
                    }
                    // The slot keeps the curve in force when it was filled, so its scenery bends
                    // with that earlier curve as it approaches.
                    sceneSegments[ slot + 3 ] = curve;
                    lastSegment = boff;
                }

                for (int i = 0; i < 20; i++) {
                    // Walks back one segment per row, oldest slot at the nearest row.
                    int ti = (boff-- & 31) << 2;

                    int segType = sceneSegments[ti++ ];
                    int segOffset = sceneSegments[ti++ ];
                    ti++;
                    int oldCurve = sceneSegments[ti ];
                    int zx = roadModelA[ rz++ ];

                    // Row curve factor times the slot's curve, shifted right by 8, plus the
                    // sideways shift of the car.
                    int xx = ((roadModelA[ rz++ ]) * (oldCurve) >> 8) + roadSideX;
                    // Parity of the band picks the road texture; px 0..4 picks the tree image by
                    // distance.
                    int py = roadModelA[ rz++ ];
                    int px = roadModelA[ rz ];	//Tree
                    rz += 37;

                    // left and right are the road edges, with the road half-width at 1300 world
                    // units. Example: z 1000 gives row 250 + 128 = 378,
                    // and xx 0 puts the edges 332 px either side of centre.
                    int screenY = projScale / zx + 250;
                    int left = (xx - 1300 << shift) / zx + GameResources.centerX;
                    int right = (xx + 1300 << shift) / zx + GameResources.centerX;

                    // Fills the band between the previous row and this one. The texture's top
                    // always lands at y 248 (lYy - roadY) and only the clip moves, so each band
                    // shows the texture rows at that screen height, centred on the previous row's
                    // road midpoint.
                    if (i > 0 && screenY > lYy) {
                        g.setColor(50,50,50);

                        Image road = roadImages[ py % 2 ];
                        int qx = lXx + ((rXx - lXx) / 2);
                        int w = roadImages[ 0 ].getWidth();
                        int roadY = lYy - 248;
                        g.setClip(0, lYy, w, screenY - lYy);
                        g.drawImage(road, qx, lYy - roadY, Graphics.HCENTER | Graphics.TOP );
                        g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);

                        // Start scenery on the banner row: two trees inside each road edge while
                        // the banner shows or during the first 10 segments.
                        if (i == goff) {
                            if (showBanner || lastSegment < 10) {
                                int bannerY = lYy - 30;
                                int ty = bannerY + barLeft.getWidth();
                                int leftX = lXx + (barLeft.getWidth() - 5);
                                int rightX = rXx - (barLeft.getWidth() + 10);

                                g.drawImage(treeImages[ 1 ], leftX + 10, ty - 12 - treeImages[ 1 ].getHeight() + 15, Graphics.LEFT | Graphics.TOP );	// left
                                g.drawImage(treeImages[ 3 ], leftX - (treeImages[ 3 ].getWidth() / 2) - 3, ty - treeImages[ 3 ].getHeight() + 15, Graphics.LEFT | Graphics.TOP );	// left
                                g.drawImage(treeImages[ 0 ], rightX - 10, ty - 13 - treeImages[ 0 ].getHeight() + 15, Graphics.LEFT | Graphics.TOP );	// Right
                                g.drawImage(treeImages[ 1 ], rightX + 15, ty - 5 - treeImages[ 1 ].getHeight() + 15, Graphics.LEFT | Graphics.TOP );	//Right
                            }

                            // Drawn only while the previous right edge is left of x 270; otherwise
                            // the banner is switched off for good.
                            if (showBanner && rXx < 270) {
                                int bannerY = lYy - 30;

                                int ht2 = barLeft.getHeight();
                                int leftX = lXx + (barLeft.getWidth() - (6));
                                int rightX = rXx - (barLeft.getWidth() + (6));
                                int leftEdge = leftX;
                                int rightEdge = rightX;
                                int topY = bannerY - (ht2 * 7);

                                // Middle pieces are laid from both ends toward the centre, one
                                // piece height per step.
                                for (; leftX <= rightX; leftX += ht2, rightX -= ht2) {
                                    g.drawImage(barMid, rightX, topY + 15, Graphics.LEFT | Graphics.TOP);
                                    g.drawImage(barMid, leftX, topY + 15, Graphics.LEFT | Graphics.TOP);	//Middle
                                }

                                // Seven post pieces per side, stacked upward from the banner row.
                                for (int ofs = 0; ofs < 7; ofs++) {
                                    g.drawImage(barLeft, leftEdge, bannerY + 15, Graphics.LEFT | Graphics.TOP);	// left	
                                    g.drawImage(barRight, rightEdge, bannerY + 15, Graphics.LEFT | Graphics.TOP );//Right

                                    bannerY -= ht2;
                                }
                            } else {
                                showBanner = false;
                            }
                        }
                    }

                    // The banner also stops once the progress arrow moves past x 0.
                    if (FixedMath.fromFixed(posArrow) > 0) {
                        showBanner = false;
                    }

                    // This row becomes the far edge of the next band.
                    lYy = screenY;
                    lXx = left;
                    rXx = right;	
                    //### TREE ###
                    if (segType == 1) {
                        // Example: offset 2000 at z 1000 with xx 0 puts the tree 2000 * 256 / 1000
                        // = 512 px right of centre. Trees stand at lYy + 15 and type 3 images at
                        // lYy + 5.
                        xx += segOffset;
                        int tx = (xx << shift) / zx + GameResources.centerX;
                        g.drawImage(treeImages[ px ], tx, lYy - 45 + 20 + 40, Graphics.HCENTER | Graphics.BOTTOM);

                    }           
                    if (segType == 2) {
                    	xx += segOffset;
                    	int tx = (xx << shift) / zx + GameResources.centerX;
                    	g.drawImage(treeImages[px], tx, lYy - 45 + 20 + 40, Graphics.HCENTER|Graphics.BOTTOM );
                    }
                    
                    if (segType == 3) {
                    	xx += segOffset;
                    	int tx = (xx << shift) / zx + GameResources.centerX;
                        g.drawImage(roadsideTreeImages[px], tx, lYy - 45 + 10 + 40, Graphics.HCENTER|Graphics.BOTTOM );
                    }           

                    // ### TREE ###
                    if (segType == 4) {
                    	xx += segOffset;
                    	int tx = (xx << shift) / zx + GameResources.centerX;
                        g.drawImage(treeImages[px], tx, lYy - 45 + 20 + 40, Graphics.HCENTER|Graphics.BOTTOM );
                    }           
                    // Same position as the other types, computed without changing xx.
                    if (segType == 6) {
                    	int tx = ((xx + segOffset) << shift) / zx + GameResources.centerX;
                        g.drawImage(treeImages[px], tx, lYy - 45 + 20 + 40, Graphics.HCENTER|Graphics.BOTTOM );
                   }

                }	// draw road segments
                
                // && binds first: the race ends after three laps with more than five checkpoint
                // passes, or at damage 4 regardless.
                if (lapCount == 3 && segmentCount > 5 || damage >= 4) {
                    raceState = 5;

                    bonusTimer = 0;
                    finished = true;
                    // scoreText still holds the previous frame's value here, because the HUD block
                    // below refreshes it later in paint.
                    GMIDlet.gameCanvas.raceTimeText=timeText.substring(timeText.length() - 5);
                    GMIDlet.gameCanvas.scoreText=scoreText;
                    GMIDlet.gameCanvas.score=Integer.parseInt(GMIDlet.gameCanvas.scoreText);
                    GMIDlet.gameCanvas.state=1013;
                    GMIDlet.gameCanvas.progress=0;
            		GMIDlet.display.setCurrent(GMIDlet.gameCanvas);
                    GameCanvas.stopGame();
                }

                // Until go, the race clock start is pushed to now. After go, the light and gear
                // images are released, and drawStartLights, which reads them, is no longer
                // reached.
                if (phase < 6) {
                    drawStartLights(g);
                    startTime = System.currentTimeMillis();
                }else{
                    if (startLightImages != null) {
                        startLightImages[0] = null;
                        startLightImages[1] = null;
                        startLightImages = null;
                    }
                    if (gearImages != null) {
                        gearImages[0] = null;
                        gearImages[1] = null;
                        gearImages = null;
                    }
                }

                // Also moves the opponents and applies contact effects, so it runs once per frame.
                drawOpponents(g);

                {
                    // Place display: placeRank, a slash and 9, right-aligned at the top.
                    int PosX = GameResources.screenWidth - 3,PosY = 0;    //Starting points of text positions
                    g.drawImage(posImage, PosX, PosY, Graphics.RIGHT | Graphics.TOP );
                    g.drawImage(slashImage, PosX - (posImage.getWidth() / 2) + (slashImage.getWidth() / 2), PosY + posImage.getHeight() + 4, Graphics.RIGHT | Graphics.TOP );
                    g.drawImage(digitImages[ 9 ], PosX - (posImage.getWidth() / 2) + (slashImage.getWidth() / 2) + digitImages[ placeRank ].getWidth(), PosY + posImage.getHeight() + 4, Graphics.RIGHT | Graphics.TOP );
                    g.drawImage(digitImages[ placeRank ], PosX - (posImage.getWidth() / 2) - (slashImage.getWidth() / 2), PosY + posImage.getHeight() + 4, Graphics.RIGHT | Graphics.TOP );
                    if(!finished)
                    	scoreText=score+"";
                }

                {
                    // Shows lapCount + 1 of 3, with lapCount 3 shown as 3 of 3.
                    int lp = lapCount;
                    int PosX = 3,PosY = 0;    
                    //Starting points of text positions
                    if (lp == 3) {
                        lp = 2;
                    }

                    g.drawImage(lapImage, PosX, PosY, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(slashImage, PosX + (lapImage.getWidth() / 2) - (slashImage.getWidth() / 2), PosY + lapImage.getHeight() + 4, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(digitImages[ lp + 1 ], PosX + (lapImage.getWidth() / 2) - (slashImage.getWidth() / 2) - digitImages[ lp + 1 ].getWidth(), PosY + lapImage.getHeight() + 4, Graphics.LEFT | Graphics.TOP);
                    g.drawImage(digitImages[ 3 ], PosX + (lapImage.getWidth() / 2) + (slashImage.getWidth() / 2), PosY + lapImage.getHeight() + 4, Graphics.LEFT | Graphics.TOP);
                }

                {
                    int digit;
                    // Example: speed 20 gives 17, shown as 170; the top speed 35 gives 31, shown
                    // as 310.
                    int shownSpeed = ((speed * 31) / 35);    // Find speed value

                    if (!finished) {
                        if ((shownSpeed * 10) < 1000) {
                            digit = (shownSpeed * 10);    // Set speed display to speed value
                        } else {
                            digit = 999;
                        }
                        int digit100 = digit / 100;	// Obtain 3 digits number
                        int lastTwoDigits = digit % 100;

                        g.drawImage(speedImages[ 0 ], GameResources.centerX, 40, Graphics.HCENTER | Graphics.TOP);

                        // The overlay's visible part starts digit / (width / 32) px right of the
                        // gauge's left edge. Example: a 256 px gauge at 170 starts 21 px in.
                        g.setClip(GameResources.centerX - (speedImages[0].getWidth() / 2) + (digit / (speedImages[0].getWidth() / 32)), 40, speedImages[0].getWidth(), speedImages[0].getHeight());
                        g.drawImage(speedImages[ 1 ], GameResources.centerX, 40, Graphics.HCENTER | Graphics.TOP  );
                        g.setClip(0, 0, GameResources.screenWidth, GameResources.screenHeight);
                        g.drawImage(digitImages[ digit100 ], GameResources.centerX - (digitImages[ digit100 ].getWidth() / 2) - digitImages[ digit100 ].getWidth() - 4, 40 + 50, Graphics.HCENTER | Graphics.TOP );

                        int digit10 = lastTwoDigits / 10;
                        int digit1 = lastTwoDigits % 10;

                        g.drawImage(digitImages[ digit10 ],    GameResources.centerX - (digitImages[ digit10 ].getWidth() / 2), 40 + 50, Graphics.HCENTER | Graphics.TOP );
                        g.drawImage(digitImages[ digit1 ], GameResources.centerX + (digitImages[ digit1 ].getWidth() / 2) + 4, 40 + 50, Graphics.HCENTER | Graphics.TOP );

                        // The unit text is placed just right of the last digit.
                        int mphX=GameResources.centerX+digitImages[digit1].getWidth()/2+8+digitImages[digit1].getWidth()+7;//Starting points of text positions
                  		GMIDlet.textRenderer.drawString(g,GameResources.mphUnit,mphX,40+50+2,Graphics.HCENTER | Graphics.TOP);
                    }
                }

                {
                    drawTimer(g);
                }

                drawHud(g);

              }


          if(tickReady){
        	  // At damage 2 or more, goImage blinks off on every 20th frame. Each off frame raises
        	  // goBlinkCount, so it shows for four cycles after each hit resets the count.
        	  if(damage>=2){
              	if(frameCount%20!=0){
              		if(goBlinkCount<4)
              			g.drawImage(goImage, GameResources.centerX,GameResources.centerY-10,Graphics.HCENTER|Graphics.VCENTER);
              	}else{goBlinkCount++;}
              }
          }
  		// A black bar behind the pause prompt.
  		if(paused){
  			g.setColor(0x000000);
  			g.fillRect(0, GameResources.centerY-8,GameResources.screenWidth, 20);
	  		GMIDlet.textRenderer.drawString(g,GameResources.pauseKey,GameResources.centerX,GameResources.centerY,Graphics.VCENTER|Graphics.HCENTER);
  		}
      	// A key image is drawn pressed only while it is held and was the last key pressed. The
      	// keypad lies below the 360 px clip the race uses, so the clip is opened first.
      	g.setClip(0, 0, getWidth(), getHeight());
      	// Every key image is drawn each frame, the pressed one swapped for its highlighted image.
      	for(int ofs=0;ofs<GMIDlet.gameCanvas.pressedKeyImages.length;ofs++){
      		if((GMIDlet.gameCanvas.keyHeld)&&GMIDlet.gameCanvas.pressedKey==ofs)
      			g.drawImage(GMIDlet.gameCanvas.pressedKeyImages[ofs],GMIDlet.gameCanvas.keyXs[ofs],GMIDlet.gameCanvas.keyYs[ofs],Graphics.LEFT|Graphics.TOP );
      		else
      			g.drawImage(GMIDlet.gameCanvas.keyImages[ofs],GMIDlet.gameCanvas.keyXs[ofs],GMIDlet.gameCanvas.keyYs[ofs],Graphics.LEFT|Graphics.TOP );
      	}
    }

    /**
     * Example: hits 4..7 give damage 1 and hit 8 gives 2. Damage rises by at most one per hit and
     * stops at 4.
     */
    private void addHit(){
        goBlinkCount=0;
        hitCount++;				
         	
        if (damage < 4) {
            damage = hitCount / 4;
        }
    }

    /**
     * Counts only when the shown speed is at least 20, that is speed 23 or more at the time of the
     * call. Callers subtract 2 first.
     */
    private void addHitSmall() {
        goBlinkCount=0;
        if (((speed * 31) / 35) >= 20) {
            hitCount++;					
        }
        
        if (damage < 4) {
            damage = hitCount / 4;
        }
    }

    /**
     * Requests a repaint on every call, then runs at most one logic step per 40 ms of capped game
     * clock; paint reads the results.
     */
    public final void update() {
    	
    	repaint();
        if (paused)
            return;

        switch (state) {
            case 1:

                int elapsed;

                long currentTime = System.currentTimeMillis();
                elapsed = (int) (currentTime - lastTickMs);

                // A stall longer than 500 ms, for example while paused or hidden, advances the game
                // clock by only 500 ms, and the race clock by the same.
                if (elapsed > 500) {
                    startTime += elapsed - 500;
                    elapsed = 500;
                }

                // Game clock = sum of capped gaps.
                elapsedMs += elapsed;
                lastTickMs = currentTime;

                elapsed = elapsedMs;
                
                // After the finish, paint stops drawing sceneTex and the warning.
                if (finished) {
                    tickReady = false;
                }
                
                // lastStepMs jumps to the current clock rather than adding 40, so missed steps are
                // not replayed. Example: from 0, calls at 30 and 70 ms give one step at 70 ms, and
                // the next step comes at 110 ms or later.
                if (elapsed - lastStepMs >= 40){
                    lastStepMs = elapsed;

                } else{
                    return;
                }

                // The first three steps only advance introPhase; the third records the race time
                // origin.
                if (introPhase == 0) {
                    introPhase = 1;
                    return;
                }

                if (introPhase == 1) {
                    introPhase = 2;
                    return;
                }

                if (introPhase == 2) {
                    startTicks = elapsed;
                    introPhase = 3;
                    return;
                }

                // Race times below are relative to the end of the intro.
                elapsed = elapsed - startTicks;

                // Runs once after resetRace. Opponents 5 and 6 start 80 and 50 ahead, within
                // drawing range; the rest start hundreds or thousands of units further up the
                // track.
                if (raceState == 1) {
                    raceState = 0;

                    opponentPos[ 0 ] = 2800;
                    opponentPos[ 1 ] = 2300;
                    opponentPos[ 2 ] = 2250;
                    opponentPos[ 3 ] = 1760;
                    opponentPos[ 4 ] = 1650;

                    opponentPos[ 7 ] = 850;
                    opponentPos[ 5 ] = 80;
                    opponentPos[ 6 ] = 50;
                    // Values for the lap bonus added in paint at each lap wrap.
                    bonusPerLap = 235;
                    bonusTimer = 365;
                }               

                if (raceState == 0) {

                    // Place counts down from 9 (eight opponents plus the player) for each opponent
                    // whose opponentPos entry is at or below the player's position plus 20. Example:
                    // passing three opponents gives place 6.
                    int place = 9;

                    // An opponent counts as passed when it is at most 20 units ahead. At the start
                    // all eight are above 20, so the place is 9.
                    int v = (distance >> 2) + 20;

                    for (int i = 0; i < opponents; i++) {

                        if (v >= opponentPos[ i ]) {
                            place--;
                        }
                    }

                    placeRank = place;
                    // Enters the countdown in the same step; stateStart marks its start.
                    phase = 0;
                    raceState = 2;
                    stateStart = elapsed;
                }

                // One more light every 500 ms. Example: 1700 ms gives phase 3. At 3500 ms driving
                // begins with phase reset to 0, and phase 6 follows 500 ms later.
                if (raceState == 2) {
                        if (elapsed - stateStart > 3500) {
                            phase = 0;
                            raceState = 3;
                            stateStart = elapsed;
                        } else if (elapsed - stateStart > 2500) {
                            phase = 5;
                        } else if (elapsed - stateStart > 2000) {
                        	phase = 4;
                        } else if (elapsed - stateStart > 1500) {
                            phase = 3;
                        } else if (elapsed - stateStart > 1000) {
                            phase = 2;
                        } else if (elapsed - stateStart > 500) {
                            phase = 1;
                        }
                } else if (raceState != 3 && raceState != 4 && raceState != 5) {
                    // 2000 ms after stopping, (9 - place) * 100 is added: place 1 earns 800, then
                    // waits 5000 ms in state 7 before state 8. Other places go straight to 8.
                    if (raceState == 6) {
                        if (elapsed - stateStart > 2000) {
                            stateStart = elapsed;
                            score += (9 - placeRank) * 100;
                            if (placeRank == 1) {
                                raceState = 7;
                            } else {
                                raceState = 8;
                            }
                        }
                    } else if (raceState == 7 && elapsed - stateStart > 5000) {
                        raceState = 8;
                    }
                } else {
                        // Score grows every step in states 3..5. Example: speed 35 adds 7 with
                        // optionIndex 1 or 2 and 8 otherwise.
                        if (GMIDlet.gameCanvas.optionIndex == 1 || GMIDlet.gameCanvas.optionIndex == 2) {
                            score += (speed / 5);
                        } else {
                            score += (speed / 4); // Increase Score
                        }

                        if (raceState == 3) {

                            // Go comes 500 ms after the countdown ends.
                            if (elapsed - stateStart > 500) {
                                phase = 6;
                            }
                            
                            // Counts bonusTimer down once per step.
                            if (bonusTimer-- < 0) {
                                bonusTimer = 0;
                            }

                            // The place is recounted every driving step.
                            int place = 9;
                            int v = (distance >> 2) + 20;

                            for (int i = 0; i < opponents; i++) {              
                                if (v >= opponentPos[ i ]) {
                                    place--;
                                }
                            }

                            placeRank = place;

                            // Speed must stay in 0..35 because gripCurve, indexed by speed
                            // below, has 36 entries. Acceleration stops at 35, and every
                            // subtraction is guarded by a larger threshold.
                            if (speed > 35) {
                                speed--;
                            } 
                            
                            boolean accelerating = throttleLeftHeld | throttleHeld |throttleRightHeld;
                            boolean braking = brakeLeftHeld | brakeHeld |	brakeRightHeld;

                            // Throttle wins over brake. Below 10, speed rises one per step; above,
                            // one every fourth step. Example: 0 to 10 takes 10 steps (400 ms) and
                            // 10 to 35 takes 100 steps (4 s).
                            if (accelerating) {
                            	
                                if (speed < 10) {
                                    speed++;
                                } else if(speed < 35){
                                	if(accelCount++>2){
                                 		accelCount=0;
                                 		speed++;		
                                 	}
                                }
                                
                            } else if (braking) {
                               // Braking removes one per step.
                               if(speed>0)
                            		speed--;

                            } else {
                               	// With no pedal held, speed drops one every eighth step.
                               	if(coast++>6){
                               		coast=0;
                               		if(speed>0)
                               			speed--;		
                               	}
                            }
                        } else { // Stopping
                            // States 4 and 5 slow by one per step and enter state 6 when stopped.
                            if (speed > 0) {speed--;} else {stateStart = elapsed;raceState = 6;}
                        }

                        // The combined keys steer as well as drive.
                        boolean steeringLeft = throttleLeftHeld | leftHeld | brakeLeftHeld;
                        boolean steeringRight = throttleRightHeld | rightHeld | brakeRightHeld;

                        // Steering moves one unit per step toward ±6 and returns toward 0 when
                        // released.
                        if (steeringLeft) {
                            if (steerAngle > -6) {
                                steerAngle--;
                            }
                        } else if (steeringRight) {
                            if (steerAngle < 6) {
                                steerAngle++;
                            }
                        } else if (steerAngle > 0) {
                            steerAngle--;
                        } else if (steerAngle < 0) {
                            steerAngle++;
                        }

                        // steerAngle -6..6 maps to carFrame 0..6, picking sprites 0..6. Division
                        // truncates toward zero, so -1 and 1 both give 3.
                        carFrame = (steerAngle / 2) + 3;
                        int drift = (curve * speed) / 60;
                        // Example: curve 60 at speed 30 gives a drift of 30. gripCurve[30] is 34,
                        // so full steer 6 gives 51 and playerX moves 21 to the right.
                        int grip = (gripCurve[ speed ] * steerAngle) / 4;
                        playerX += grip - drift;
                        // Example: a 240 px wide screen limits playerX to ±1920. Hitting the limit
                        // above speed 5 costs 2 speed and may count a hit.
                        final int sideLimit = GameResources.screenWidth << 3;
                        if (playerX < -sideLimit) {
                            if (speed > 5) {
                                speed -= 2;
                                addHitSmall();
                            }
                            playerX = -sideLimit;
                        } else if (playerX > sideLimit) {
                            if (speed > 5) {
                                speed -= 2;
                                addHitSmall();
                            }
                            playerX = sideLimit;
                        }
                        // Road and scenery are shifted opposite to the car.
                        roadSideX = -playerX;
                }

                {
                    // Runs in every state after the intro, with speed 0 during the countdown.
                    // distanceRemainder drives curveTable stepping in paint.
                    distance += speed;
                    distanceRemainder += speed;
                    // Example: curve 60 at speed 30 adds 1800 / 25 = 72.
                    scrollPos += (curve * speed) / (500 / 20);
                }

                // Marks that at least one logic step has run, enabling sceneTex and the warning in
                // paint.
                tickReady = true;
                break;
        }
    }

    /**
     * Music follows canvas visibility.
     */
    protected final void showNotify() {GMIDlet.playMusic();}
    protected final void hideNotify() {GMIDlet.stopMusic();}
   }
