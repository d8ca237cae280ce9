/*
 * Runs one concert round of a rhythm game on a 240x320 MIDP screen: show() advances a state
 * machine once per tick, update() handles keys, and paint() draws whatever the current state
 * needs. State 0 loads images, the star chart and the note times over 25 ticks, state 4 waits for
 * a tutorial message, state 5 raises the lift, and state 1 plays the song while key presses are
 * judged against noteTimes and the chart timeline drives the dancers and stage effects. When the
 * song ends, setState(2) computes pay, fame and reward bits, states 2 and 3 pay them into
 * PlayerData frame by frame, and state 6 sets up the next concert, records the final ranking after
 * concert 7, or ends the run. The PlayerData singleton holds the player state that all these steps
 * read and change.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Each Screen method branches on state: show advances it, update reads keys, paint draws it, hide
 * releases the loaded images and returns to state 0, and back leaves for screen 3.
 */
public final class GameState implements Screen {
    private Graphics graphics;
    /**
     * 0 loads resources, 1 plays, 2 pays out salary, 3 pays out fame, 4 waits for the tutorial
     * message, 5 runs the lift entrance, and 6 settles the result and leaves; only setState and
     * hide change it.
     */
    private int state;
    /**
     * Counts show() ticks in states 0 and 1 and finished result-panel frames in states 2 and 3;
     * setState and hide reset it to 0.
     */
    private int stateTicks;
    private Image numberImage;
    private Image backImage;
    private Image iconImage;
    private Image[] lightImages;
    private Image[] pointerImages;
    private Image goodImage;
    private Image lineImage;
    private Image badImage;
    private Image ringImage;
    private Image pointerImage;
    private Image fireImage;
    private Image upLightImage1;
    private Image upLightImage2;
    private Image liftImage;
    private Image moneyImage;
    private Image otherBackImage;
    private Image starBlueImage;
    private Image backImage2;
    private Image signImage;
    private Tutorial tutorial;
    private boolean finished;
    private GameApp app;
    /**
     * Both clocks stay 0 until show() starts the song, and both are set from the same int-cast
     * millisecond value; subtracting two int-cast times still gives the elapsed milliseconds
     * because int subtraction wraps.
     */
    private int startTime;
    private int musicStartTime;
    /**
     * Index of the next note to judge; a correct key, a wrong key or a note passing the lane all
     * move it forward by one.
     */
    private int noteIndex;
    /**
     * 0 during the first pass of the song, 1 during the second pass, or during the wind-down of a
     * single-pass concert.
     */
    private int playPhase;
    /**
     * Counts correct hits over the whole concert, both passes included; a miss does not reset it,
     * only load tick 1 does.
     */
    private int comboCount;
    private int timeScore;
    private int comboScore;
    private int penaltyScore;
    private int bonusScore;
    /**
     * Sum of the four pay parts set in setState(2); state 2 then drains it toward 0 while moving
     * it into money.
     */
    private int totalScore;
    private int spareCounter;
    private int creationFame;
    private int performanceFame;
    private int extraFame;
    private int fameTotal;
    private int lastStep;
    /**
     * Next timeline row to fire; drawPlaying fires at most one row per frame.
     */
    private int timelineIndex;
    /**
     * Rows of {time in ms since startTime, action}; row 0 is always {0, 0}, and the same array is
     * handed to PlayerData and both side dancers as keyframes.
     */
    private int[][] timeline;
    private int[] beatCodes;
    private byte[] secondPassTypes;
    /**
     * Each value indexes arrowKeys in checkNoteHit and pointerImages in drawNoteLane; a negative
     * value has no matching key and draws with the last pointer image.
     */
    private byte[] noteTypes;
    private int[] noteTimes;
    private boolean hitActive;
    private int hitEffectStep;
    /**
     * Pay shown under the stage during play; drawHitEffect sets it on the first frame of each hit,
     * and setState zeroes it.
     */
    private int payTotal;
    private boolean missEffectActive;
    private int missEffectStep;
    /**
     * Vertical lift offset in pixels, subtracted from the lift's y only in states 4 and 5;
     * setState(5) sets it to -94 and show() brings it up to 0.
     */
    private int liftOffset;
    private String[] payLabels;
    private String[] fameLabels;
    /**
     * fameStep and salaryStep are the amounts moved per frame in states 3 and 2; a key press
     * raises them so the rest is paid at once, and setState restores 5 and 10.
     */
    private int fameStep;
    private int salaryStep;
    private boolean lineActive;
    private int lineFrame;
    private boolean fireRunning;
    private int fireFrame;
    private boolean spotActive;
    private int spotFrame;
    private int spotX;
    private int spotY;
    private int spotSpeedX;
    private int spotSpeedY;
    private Background background;
    private int upLightFrame;
    private SpriteAnimator leftDancer;
    private SpriteAnimator rightDancer;
    /**
     * Built once by drawResultPanel from tiled otherBackImage plus backImage2, and kept until
     * hide() clears it.
     */
    private Image sceneBuffer;
    private BubbleField bubbles;
    /**
     * Frames since the last setState, driving the opening animation of drawResultPanel; callers
     * outside this class can read and write it.
     */
    public int drawCount;

    /**
     * Only the arrays and defaults are set here; images and per-concert data wait for state 0
     * loading. app.homeScene must already exist because the Tutorial is built with it.
     */
    public GameState(GameApp app) {
        this.startTime = 0;
        this.musicStartTime = 0;
        this.noteIndex = 0;
        this.playPhase = 0;
        this.comboCount = 0;
        // Five slots match the pUp, pDown, pLeft, pRight and p images; hide() drops the array, so
        // load tick 15 recreates it if needed.
        this.pointerImages = new Image[5];
        // One entry per concert 0..7, the range show() can advance concertIndex through.
        // initNoteTimes splits the value into a beat span and a start offset.
        this.beatCodes = new int[]{29, 26, 28, 29, 59, 40, 46, 94};
        this.noteTypes = null;
        this.noteTimes = null;
        this.liftOffset = 0;
        // Five pay rows, in the same order as payValues and zeros in paint's state 2, where the
        // last row is the total.
        this.payLabels = new String[]{"\u521b\u4f5c\u85aa\u91d1:", "\u8868\u6f14\u85aa\u91d1:", "\u4f34\u821e\u85aa\u91d1:", "\u989d\u5916\u85aa\u91d1:", "\u7ed3\u7b97\u85aa\u91d1:"};
        // Four fame rows, matched one to one with the payValues and zeros arrays in paint's state
        // 3.
        this.fameLabels = new String[]{"\u521b\u4f5c\u77e5\u540d\u5ea6:", "\u8868\u6f14\u77e5\u540d\u5ea6:", "\u989d\u5916\u77e5\u540d\u5ea6:", "\u7ed3\u7b97\u77e5\u540d\u5ea6:"};
        // Same values that setState restores on every state change.
        this.fameStep = 5;
        this.salaryStep = 10;
        this.spotX = 0;
        this.spotY = 0;
        // The spotlight offset moves by these many pixels per frame in each direction.
        this.spotSpeedX = 2;
        this.spotSpeedY = 2;
        this.app = app;
        this.tutorial = new Tutorial(app.homeScene, this);
    }

    /**
     * Parses a star chart into the timeline: a 2-byte little-endian size that counts its own two
     * bytes, one skipped byte, a 2-byte entry count, then three 4-byte values per entry. Any
     * exception, including a NullPointerException from a missing resource, switches to the
     * built-in timeline instead.
     */
    private void loadStarChart(String resourcePath) {
        try {
            InputStream is = this.getClass().getResourceAsStream(resourcePath);
            // Example: bytes 14 and 0 give fileSize 14, so the remaining 12 bytes are read into
            // data.
            int fileSize = is.read() & 0xFF | (is.read() & 0xFF) << 8;
            byte[] data = new byte[fileSize - 2];
            new DataInputStream(is).readFully(data);
            ByteReader reader = new ByteReader(data);
            reader.readUnsigned(1);
            int entryCount = reader.readUnsigned(2);
            // One extra row is allocated so row 0 can stay {0, 0} and chart entries start at index
            // 1.
            this.timeline = new int[entryCount + 1][2];
            int idx1 = 1;
            int i;
            int value;
            // Only the middle value of each three-value entry (i % 3 == 2) is used; the other two
            // are read just to keep the reader in step.
            for (i = 1; i <= entryCount * 3; ++i) {
                value = reader.readUnsigned(4);
                if (i % 3 == 2) {
                    // The high 24 bits are the time and the low byte the action; for example
                    // 0x00138801 gives time 5000 ms and action 1. The mask removes sign bits that
                    // >> copies in from a negative value.
                    this.timeline[idx1][0] = value >> 8 & 16777215;
                    this.timeline[idx1][1] = value & 255;
                    ++idx1;
                }
            }

            // PlayerData and both dancers all get the same array, so each of them reads the same
            // rows when applyKeyframeAction runs.
            PlayerData.getInstance().setKeyframes(this.timeline);
            // Both side dancers must already exist; they are created at load tick 1, before this
            // runs at tick 8.
            this.leftDancer.setKeyframes(this.timeline);
            this.rightDancer.setKeyframes(this.timeline);
            is.close();
        } catch (Exception e) {
            // fall back to a built-in timeline when the chart cannot be read
            this.timeline = new int[4][2];
            this.timeline[0][1] = 0;
            this.timeline[0][0] = 0;
            this.timeline[1][0] = 5000;
            this.timeline[1][1] = 1;
            this.timeline[2][0] = 10000;
            this.timeline[2][1] = 3;
            this.timeline[3][0] = 18000;
            this.timeline[3][1] = 1;
            this.leftDancer.setKeyframes(this.timeline);
            this.rightDancer.setKeyframes(this.timeline);
            PlayerData.getInstance().setKeyframes(this.timeline);
        }
    }

    /**
     * Clears the whole 240x320 frame, so it must run first in every paint. The three icons and
     * numbers show money, fame and days left.
     */
    private void drawBackground() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 240, 320);
        // backImage is drawn at x 120 and again at x 0 through drawRegion with transform 2
        // (TRANS_MIRROR in MIDP's Sprite), so one image fills both halves of the stage from y 31.
        this.graphics.drawImage(this.backImage, 120, 31, 0);
        GraphicsUtil.drawRegion(this.graphics, this.backImage, 0, 0, 120, 194, 2, 0, 31, 0);
        // Each icon sits just left of its number: money at x 29, fame at x 125 and days at x 219.
        int[] iconX = new int[]{2, 99, 184};
        int[] iconY = new int[]{1, 4, 1};
        GraphicsUtil.drawRegion(this.graphics, this.iconImage, iconX[0], iconY[0], 0, 0, 22, 20);
        GraphicsUtil.drawRegion(this.graphics, this.iconImage, iconX[1], iconY[1], 0, 20, 22, 18);
        GraphicsUtil.drawRegion(this.graphics, this.iconImage, iconX[2], iconY[2], 0, 38, 22, 23);
        GraphicsUtil.drawNumber(this.graphics, this.moneyImage, 29, 8,
                PlayerData.getInstance().money);
        GraphicsUtil.drawScoreDisplay(this.graphics, this.moneyImage, this.numberImage, this.signImage,
                125, 8, PlayerData.getInstance().fame);
        GraphicsUtil.drawNumber(this.graphics, this.moneyImage, 219, 8,
                PlayerData.getInstance().daysLeft);
    }

    /**
     * Draws the seven light images at fixed positions; lightImages must already be filled, which
     * happens at load tick 9.
     */
    private void drawLightBeams() {
        // Seven rows, one per light image loaded at tick 9; the loop runs over lightImages, so the
        // two counts must match.
        int[][] lightPositions = new int[][]{{22, 44}, {57, 43}, {89, 46}, {115, 46}, {139, 46}, {164, 43}, {199, 44}};
        for (int i = 0; i < this.lightImages.length; ++i) {
            this.graphics.drawImage(this.lightImages[i], lightPositions[i][0], lightPositions[i][1], 0);
        }
    }

    /**
     * arrows holds one byte per note type. For concerts 4 and 7 the whole array is a single
     * pass. For other concerts the first half is the first pass, and the second half
     * (secondPassTypes) replaces noteTypes when show() replays the song. Both passes share
     * noteTimes.
     */
    private void initNoteTimes() {
        // This full-length array is kept only for concerts 4 and 7; the two-pass branch replaces
        // it with a half-length one.
        this.noteTypes = new byte[PlayerData.getInstance().arrows.length];
        System.out.println("keyGame=" + this.noteTypes.length);
        int[] singlePassConcerts = new int[]{4, 7};
        int speedStep;

        // speedStep is 4 for the two-pass songs and 8 for the single-pass concerts 4 and 7.
        if (PlayerData.getInstance().concertIndex != singlePassConcerts[0] && PlayerData.getInstance().concertIndex != singlePassConcerts[1]) {
            speedStep = 4;
            // Half of arrows per pass; for an odd length the last byte is in neither pass.
            this.noteTimes = new int[PlayerData.getInstance().arrows.length >> 1];
            this.noteTypes = new byte[PlayerData.getInstance().arrows.length >> 1];
            this.secondPassTypes = new byte[this.noteTypes.length];
            System.arraycopy(PlayerData.getInstance().arrows, 0, this.noteTypes, 0, this.noteTypes.length);
            System.arraycopy(PlayerData.getInstance().arrows, this.noteTypes.length, this.secondPassTypes, 0, this.secondPassTypes.length);
        } else {
            speedStep = 8;
            this.noteTimes = new int[PlayerData.getInstance().arrows.length];
            // noteTypes already has the full length here, so all of arrows is copied into one
            // pass.
            System.arraycopy(PlayerData.getInstance().arrows, 0, this.noteTypes, 0, this.noteTypes.length);
        }

        int[] noteColumns = new int[]{3, 5, 7};
        // concertIndex must be 0..7 to index beatCodes.
        int numerator = this.beatCodes[PlayerData.getInstance().concertIndex];
        // Example: concert 0 gives 29, and with speedStep 4 that makes beatSpan = 7*10 = 70 and
        // beatOffset = 1*10 = 10. With 3 columns, note i=1, j=2 lands at (70 + 23*2 + 10)*100 =
        // 12600 ms.
        int beatSpan = numerator / speedStep * 10;
        int beatOffset = numerator % speedStep * 10;
        // tier (0..2) selects 3, 5 or 7 notes per beat span. Trailing notes that don't fill a
        // full row keep time 0.
        for (int i = 0; i < this.noteTypes.length / noteColumns[PlayerData.getInstance().tier]; ++i) {
            for (int j = 0; j < noteColumns[PlayerData.getInstance().tier]; ++j) {
                this.noteTimes[i * noteColumns[PlayerData.getInstance().tier] + j]
                        = (beatSpan * i + beatSpan / noteColumns[PlayerData.getInstance().tier] * j + beatOffset) * 100;
                // Concerts 2 and 5 start every note 1500 ms later.
                if (PlayerData.getInstance().concertIndex == 2 || PlayerData.getInstance().concertIndex == 5) {
                    this.noteTimes[i * noteColumns[PlayerData.getInstance().tier] + j] += 1500;
                }
            }
        }
    }

    /**
     * Judges at most one note per call: the current key counts as a hit only if it arrives within
     * 100 ms of the note's time and matches its type. Nothing happens once noteIndex has run past
     * the last note.
     */
    private void checkNoteHit() {
        if (this.noteIndex >= 0 && this.noteIndex < this.noteTimes.length) {
            // Number keys 2, 8, 4 and 6 (codes 50, 56, 52 and 54) are turned into the codes that
            // arrowKeys expects for types 0, 1, 2 and 3, so both key sets judge the same notes.
            switch (GameApp.currentKey) {
                case 50:
                    GameApp.currentKey = -1;
                    break;
                case 52:
                    GameApp.currentKey = -3;
                    break;
                case 54:
                    GameApp.currentKey = -4;
                    break;
                case 56:
                    GameApp.currentKey = -2;
                    break;
                default:
                    break;
            }
            // Index 4 (255) is never produced by the key mapping above.
            int[] arrowKeys = new int[]{-1, -2, -3, -4, 255};
            // Elapsed time is rounded down to whole 100 ms, the same way drawNoteLane rounds it,
            // so both methods see the same time in a given frame.
            int currentTimeHit = ((int) System.currentTimeMillis() - this.musicStartTime) / 100 * 100;
            // Example: a note at 12600 ms is judged while the rounded time is 12500 to 12700, that
            // is an elapsed time of 12500 to 12799 ms.
            if (currentTimeHit >= this.noteTimes[this.noteIndex] - 100 && currentTimeHit <= this.noteTimes[this.noteIndex] + 100) {
                // A hit starts the hit effect, cancels any miss effect, counts toward comboCount
                // and moves on to the next note.
                if (this.noteTypes[this.noteIndex] >= 0 && GameApp.currentKey == arrowKeys[this.noteTypes[this.noteIndex]] && GameApp.currentKey != 0) {
                    this.hitActive = true;
                    this.missEffectActive = false;
                    this.hitEffectStep = 0;
                    ++this.comboCount;
                    ++this.noteIndex;
                    System.out.println("this 663");
                } else {
                    // With no key pressed the note stays open; drawNoteLane ends it as a miss once
                    // it is 100 ms late.
                    if (GameApp.currentKey == 0) {
                        return;
                    }

                    // A wrong key inside the window uses up the note as a miss.
                    this.markNoteMissed();
                    ++this.noteIndex;
                }
            }

            // Reached only when a judgement was made or the press was outside the window; a press
            // outside the window is dropped without penalty.
            GameApp.currentKey = 0;
        }
    }

    /**
     * Draws the pointer strip, then up to 20 upcoming notes sliding toward x 12 as their time
     * nears. Before the song starts only the strip is drawn.
     */
    private void drawNoteLane() {
        this.graphics.drawImage(this.pointerImage, 0, 230, 0);
        if (this.musicStartTime != 0) {
            int laneWidth = 3;
            // Difficulty 1 spreads the notes 5 px per 100 ms instead of 3, so the same 20 notes
            // reach farther across the screen.
            if (PlayerData.getInstance().difficulty == 1) {
                laneWidth = 5;
            }

            if (this.noteIndex >= 0 && this.noteIndex < this.noteTimes.length) {
                int currentTime = ((int) System.currentTimeMillis() - this.musicStartTime) / 100 * 100;
                // Once the rounded time reaches the note time plus 100 ms the note is a miss.
                // checkNoteHit runs first in drawPlaying, so a press in that same frame is still
                // judged, and at most one note expires per frame.
                if (currentTime >= this.noteTimes[this.noteIndex] + 100) {
                    this.markNoteMissed();
                    System.out.println("this 711");
                    ++this.noteIndex;
                }

                for (int i = this.noteIndex; i < this.noteIndex + 20; ++i) {
                    if (i >= 0 && i < this.noteTimes.length) {
                        if (this.noteTypes[i] < 0) {
                            // x = 12 + ms ahead * laneWidth / 100; a note 1000 ms ahead is at x 42
                            // with width 3 or x 62 with width 5, and a due note sits at x 12 under
                            // the ring effect.
                            this.graphics.drawImage(this.pointerImages[this.pointerImages.length - 1], 12 + (this.noteTimes[i] - currentTime) * laneWidth / 100, 235, 0);
                        } else {
                            this.graphics.drawImage(this.pointerImages[this.noteTypes[i]], 12 + (this.noteTimes[i] - currentTime) * laneWidth / 100, 235, 0);
                        }
                    }
                }

            } else {
                System.out.println("越界");
            }
        }
    }

    /**
     * Plays a 14-frame hit animation, one step per paint: three growing ring frames, eight frames
     * from goodImage, then the three pieces of lineImage; the step after 14 turns it off.
     */
    private void drawHitEffect() {
        if (this.hitActive) {
            ++this.hitEffectStep;
            if (this.hitEffectStep == 1) {
                GraphicsUtil.drawRegion(this.graphics, this.ringImage, 9, 230, 173, 0, 29, 29);
                // Pay is the hit count times the tier rate; with 8 hits and a rate of 30 the
                // display shows 240.
                this.payTotal = this.comboCount * GameData.comboScoreRates[PlayerData.getInstance().tier];
            } else if (this.hitEffectStep == 2) {
                GraphicsUtil.drawRegion(this.graphics, this.ringImage, 2, 223, 50, 0, 43, 44);
            } else if (this.hitEffectStep == 3) {
                GraphicsUtil.drawRegion(this.graphics, this.ringImage, 0, 218, 0, 0, 50, 55);
            } else if (this.hitEffectStep == 4) {
                GraphicsUtil.drawRegion(this.graphics, this.goodImage, 26, 273, 0, 0, this.goodImage.getWidth(), 14);
            } else if (this.hitEffectStep == 5) {
                GraphicsUtil.drawRegion(this.graphics, this.goodImage, 17, 262, 0, 14, this.goodImage.getWidth(), 24);
            } else if (this.hitEffectStep == 6) {
                GraphicsUtil.drawRegion(this.graphics, this.goodImage, 15, 257, 0, 38, this.goodImage.getWidth(), 27);
            } else if (this.hitEffectStep == 7) {
                GraphicsUtil.drawRegion(this.graphics, this.goodImage, 14, 256, 0, 38, this.goodImage.getWidth(), 27);
            } else if (this.hitEffectStep == 8) {
                GraphicsUtil.drawRegion(this.graphics, this.goodImage, 13, 258, 0, 38, this.goodImage.getWidth(), 27);
            } else if (this.hitEffectStep == 9) {
                GraphicsUtil.drawRegion(this.graphics, this.goodImage, 14, 260, 0, 38, this.goodImage.getWidth(), 27);
            } else if (this.hitEffectStep == 10) {
                GraphicsUtil.drawRegion(this.graphics, this.goodImage, 17, 262, 0, 14, this.goodImage.getWidth(), 24);
            } else if (this.hitEffectStep == 11) {
                GraphicsUtil.drawRegion(this.graphics, this.goodImage, 13, 260, 0, 38, this.goodImage.getWidth(), 27);
            }

            // The three frames draw lineImage in three source pieces (x 0, 27 and 155), each at
            // its own position.
            if (this.hitEffectStep == 12) {
                GraphicsUtil.drawRegion(this.graphics, this.lineImage, 61, 263, 0, 0, 27, 13);
            } else if (this.hitEffectStep == 13) {
                GraphicsUtil.drawRegion(this.graphics, this.lineImage, 80, 262, 27, 0, 128, 13);
            } else if (this.hitEffectStep == 14) {
                GraphicsUtil.drawRegion(this.graphics, this.lineImage, 127, 262, 155, 0, 78, 13);
            }

            if (this.hitEffectStep > 14) {
                this.hitActive = false;
            }

        }
    }

    /**
     * Sets the miss effect going from its first frame and stops any hit effect, so the two never
     * play together.
     */
    private void markNoteMissed() {
        this.missEffectActive = true;
        this.hitActive = false;
        this.missEffectStep = 0;
    }

    /**
     * Plays the miss animation: three ring frames, with badImage joining on the third, then
     * badImage frames where steps 4 and 6 share one frame and steps 8 to 10 slide it left. The
     * animation stops at step 11.
     */
    private void drawMissEffect() {
        if (this.missEffectActive) {
            ++this.missEffectStep;
            if (this.missEffectStep == 1) {
                GraphicsUtil.drawRegion(this.graphics, this.ringImage, 14, 235, 173, 29, 19, 19);
            } else if (this.missEffectStep == 2) {
                GraphicsUtil.drawRegion(this.graphics, this.ringImage, 5, 226, 136, 0, 37, 37);
            } else if (this.missEffectStep == 3) {
                GraphicsUtil.drawRegion(this.graphics, this.ringImage, 2, 223, 93, 0, 43, 44);
                GraphicsUtil.drawRegion(this.graphics, this.badImage, 17, 270, 0, 0, this.badImage.getWidth(), 13);
            } else if (this.missEffectStep != 4 && this.missEffectStep != 6) {
                if (this.missEffectStep == 5) {
                    GraphicsUtil.drawRegion(this.graphics, this.badImage, 11, 262, 0, 35, this.badImage.getWidth(), 25);
                } else if (this.missEffectStep == 7) {
                    GraphicsUtil.drawRegion(this.graphics, this.badImage, 16, 263, 0, 13, this.badImage.getWidth(), 22);
                } else if (this.missEffectStep == 8) {
                    // Steps 8, 9 and 10 move the same frame left to x -3, -13 and -23, so it
                    // leaves the screen.
                    GraphicsUtil.drawRegion(this.graphics, this.badImage, -3, 263, 0, 13, this.badImage.getWidth(), 22);
                } else if (this.missEffectStep == 9) {
                    GraphicsUtil.drawRegion(this.graphics, this.badImage, -13, 263, 0, 13, this.badImage.getWidth(), 22);
                } else if (this.missEffectStep == 10) {
                    GraphicsUtil.drawRegion(this.graphics, this.badImage, -23, 263, 0, 13, this.badImage.getWidth(), 22);
                } else {
                    this.missEffectActive = false;
                }
            } else {
                GraphicsUtil.drawRegion(this.graphics, this.badImage, 13, 263, 0, 13, this.badImage.getWidth(), 22);
            }

        }
    }

    /**
     * Only states 4 and 5 apply liftOffset; setState keeps it 0 except when entering state 5, so
     * in practice only the entrance moves the lift.
     */
    private void drawLift() {
        if (this.state != 4 && this.state != 5) {
            this.graphics.drawImage(this.liftImage, 90, 169, 0);
        } else {
            // With liftOffset at -94 the lift starts at y 263, below the stage, and reaches y 169
            // as the offset goes to 0.
            this.graphics.drawImage(this.liftImage, 90, 169 - this.liftOffset, 0);
        }
    }

    /**
     * Shared by states 1 and 4. Stage effects go over the background, then the side dancers.
     * Judging runs before the note lane, with the miss and hit overlays drawn last.
     */
    private void drawPlaying() {
        this.drawBackground();
        this.drawLightBeams();
        int now = 0;
        // Before the song starts, now stays 0, so only timeline rows at time 0 can fire and the
        // keyframe calls are skipped.
        if (this.startTime != 0) {
            now = ((int) System.currentTimeMillis() - this.startTime) / 100 * 100;
            // Pending work is resumed on PlayerData and the two dancers before each applies the
            // keyframe for now, in the same order for all three.
            PlayerData.getInstance().resumePending();
            this.leftDancer.resumePending();
            this.rightDancer.resumePending();
            PlayerData.getInstance().applyKeyframeAction(now);
            this.leftDancer.applyKeyframeAction(now);
            this.rightDancer.applyKeyframeAction(now);
        }

        this.drawLift();
        this.drawUpLights();
        this.graphics.setColor(65280);
        // At most one row is used per frame; the timeline must already be loaded, which load tick
        // 8 ensures.
        if (this.timelineIndex < this.timeline.length && now >= this.timeline[this.timelineIndex][0]) {
            int action = this.timeline[this.timelineIndex][1];
            // Bits 11, 13 and 15 are rewards granted in setState(2), so the line, spotlight and
            // fire effects only play once the player has earned them. Without the bit, the row is
            // just skipped.
            if (action == 4 && PlayerData.getInstance().hasFlag(11)) {
                // While the spotlight runs, line and fire rows are consumed without starting
                // anything.
                if (!this.spotActive) {
                    this.lineActive = true;
                    this.lineFrame = 0;
                }

                ++this.timelineIndex;
            } else if (action == 5 && PlayerData.getInstance().hasFlag(13)) {
                // Starting the spotlight cancels any running line or fire effect.
                this.spotActive = true;
                this.fireRunning = false;
                this.lineActive = false;
                this.spotFrame = 0;
                this.spotX = 0;
                this.spotY = 0;
                ++this.timelineIndex;
            } else if (action == 6 && PlayerData.getInstance().hasFlag(15)) {
                if (!this.spotActive) {
                    this.fireRunning = true;
                    this.fireFrame = 0;
                }

                ++this.timelineIndex;
            } else {
                // Other actions, including the built-in chart's 1 and 3, are only used by the
                // dancers through their keyframes.
                ++this.timelineIndex;
            }
        }

        // The spotlight lasts 60 frames. The offset moves 2 px per frame and wraps at 64, so the
        // pattern repeats every 32 frames. The clip keeps it inside the stage band (y 27 to 225)
        // and is restored to the full screen afterwards.
        if (this.spotActive) {
            if (this.spotFrame < 60) {
                this.graphics.setClip(0, 27, 240, 198);
                this.spotX -= this.spotSpeedX;
                this.spotY += this.spotSpeedY;
                if (this.spotY >= 64) {
                    this.spotX = 0;
                    this.spotY = 0;
                }

                // The Background is made on the first spotlight and kept for later ones.
                if (this.background == null) {
                    this.background = new Background();
                }

                this.background.paintBackground(this.graphics, this.spotX, 27 - this.spotY, 240 - this.spotX, 198 + this.spotY);
                this.graphics.setClip(0, 0, 240, 320);
            } else {
                this.spotActive = false;
            }

            ++this.spotFrame;
        }

        int[][] lineRadiation;
        // The line effect repeats a seven-frame cycle: three fans of green lines from (121, 180),
        // three sets of pink diagonals in between, and a blank frame. The first blank frame after
        // 35, at frame 42, ends it.
        if (this.lineActive) {
            ++this.lineFrame;
            if (this.lineFrame % 7 == 1) {
                lineRadiation = new int[][]{{0, 40}, {0, 224}, {178, 27}, {240, 112}, {238, 225}};
                this.graphics.setColor(65280);

                for (int i = 0; i < lineRadiation.length; ++i) {
                    this.graphics.drawLine(121, 180, lineRadiation[i][0], lineRadiation[i][1]);
                }
            } else if (this.lineFrame % 7 == 2) {
                // This overload takes red, green and blue separately, unlike the packed RGB ints
                // used elsewhere.
                this.graphics.setColor(239, 125, 255);
                lineRadiation = new int[][]{{78, 27, 239, 165}, {29, 27, 0, 162}};

                for (int i = 0; i < lineRadiation.length; ++i) {
                    this.graphics.drawLine(lineRadiation[i][0], lineRadiation[i][1], lineRadiation[i][2], lineRadiation[i][3]);
                }
            } else if (this.lineFrame % 7 == 3) {
                lineRadiation = new int[][]{{24, 27}, {211, 27}, {239, 153}, {133, 225}, {0, 174}};
                this.graphics.setColor(65280);

                for (int i = 0; i < lineRadiation.length; ++i) {
                    this.graphics.drawLine(121, 180, lineRadiation[i][0], lineRadiation[i][1]);
                }
            } else if (this.lineFrame % 7 == 4) {
                this.graphics.setColor(239, 125, 255);
                lineRadiation = new int[][]{{139, 28, 0, 194}, {187, 27, 240, 135}};

                for (int i = 0; i < lineRadiation.length; ++i) {
                    this.graphics.drawLine(lineRadiation[i][0], lineRadiation[i][1], lineRadiation[i][2], lineRadiation[i][3]);
                }
            } else if (this.lineFrame % 7 == 5) {
                lineRadiation = new int[][]{{96, 27}, {240, 90}, {240, 200}, {65, 225}, {0, 104}};
                this.graphics.setColor(65280);

                for (int i = 0; i < lineRadiation.length; ++i) {
                    this.graphics.drawLine(121, 180, lineRadiation[i][0], lineRadiation[i][1]);
                }
            } else if (this.lineFrame % 7 == 6) {
                this.graphics.setColor(239, 125, 255);
                this.graphics.drawLine(112, 27, 80, 224);


            } else if (this.lineFrame > 35) {
                this.lineActive = false;
            }
        }

        if (this.fireRunning) {
            // Each row is a source rectangle {x, y, width, height} in fireImage, with a matching
            // draw position in positions.
            lineRadiation = new int[][]{{132, 41, 12, 35}, {0, 0, 34, 94}, {35, 0, 30, 88}, {66, 0, 36, 86}, {103, 0, 39, 41}, {143, 0, 31, 57}, {103, 42, 28, 49}};
            int[][] positions = new int[][]{{25, 167}, {14, 107}, {16, 109}, {13, 98}, {15, 103}, {20, 99}, {21, 104}};
            ++this.fireFrame;
            // Seven frames play, one per paint; the eighth call ends the effect.
            if (this.fireFrame <= lineRadiation.length) {
                // Each frame draws four flames 63 px apart, starting at that frame's x.
                for (int i = 0; i < 4; ++i) {
                    GraphicsUtil.drawRegion(this.graphics, this.fireImage,
                            positions[this.fireFrame - 1][0] + i * 63, positions[this.fireFrame - 1][1],
                            lineRadiation[this.fireFrame - 1][0], lineRadiation[this.fireFrame - 1][1],
                            lineRadiation[this.fireFrame - 1][2], lineRadiation[this.fireFrame - 1][3]);
                }
            } else {
                this.fireRunning = false;
            }
        }

        // When bit 10 is owned, state 5 draws the dancer itself and drawPlaying only draws it in
        // state 1. Without bit 10, states 1 and 4 both draw it.
        if (PlayerData.getInstance().hasFlag(10) && this.state == 1) {
            PlayerData.getInstance().draw(this.graphics, 120, 200);
        } else if (!PlayerData.getInstance().hasFlag(10)) {
            PlayerData.getInstance().draw(this.graphics, 120, 200);
        }

        this.leftDancer.draw(this.graphics, 48, 197);
        this.rightDancer.draw(this.graphics, 192, 197);
        // Judging runs before the lane so a press in this frame is seen before drawNoteLane can
        // expire the note.
        this.checkNoteHit();
        this.drawNoteLane();
        this.drawMissEffect();
        this.drawHitEffect();
        this.graphics.setColor(16777215);
        // The text is right-aligned at x 180 and the pay number starts there; payTotal changes
        // only on the first frame of each hit.
        GraphicsUtil.drawText(this.graphics, "表演薪金：", 180, 270, Graphics.TOP | Graphics.RIGHT, 15982433, 0);
        GraphicsUtil.drawNumber(this.graphics, this.moneyImage, 180, 270, this.payTotal);
        // Bottom-right label for the -7 key, which update() turns into the quit prompt in state 1.
        this.graphics.drawString("退出", 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Runs a seven-frame cycle of up-light sprites; frames 3 and 6 draw nothing. The counter moves
     * on each call, so the pattern speed follows the paint rate in both states 1 and 5.
     */
    private void drawUpLights() {
        int[][] positions = new int[][]{{35, 63}, {69, 63}, {87, 65}, {14, 63}, {50, 63}};
        if (this.upLightFrame % 7 == 0) {
            this.graphics.drawImage(this.upLightImage1, positions[1][0], positions[1][1], 0);
            this.graphics.drawImage(this.upLightImage2, positions[2][0], positions[2][1], 0);
        } else if (this.upLightFrame % 7 == 1) {
            this.graphics.drawImage(this.upLightImage1, positions[0][0], positions[0][1], 0);
            // Transform 2 mirrors the sprite, which is how the left-side positions 14 and 50 get
            // their lights.
            GraphicsUtil.drawRegion(this.graphics, this.upLightImage1, 0, 0,
                    this.upLightImage1.getWidth(), this.upLightImage1.getHeight(),
                    2, positions[4][0], positions[4][1], 0);
        } else if (this.upLightFrame % 7 == 2) {
            this.graphics.drawImage(this.upLightImage2, positions[2][0], positions[2][1], 0);
        } else if (this.upLightFrame % 7 == 4) {
            GraphicsUtil.drawRegion(this.graphics, this.upLightImage1, 0, 0,
                    this.upLightImage1.getWidth(), this.upLightImage1.getHeight(),
                    2, positions[3][0], positions[3][1], 0);
        } else if (this.upLightFrame % 7 == 5) {
            this.graphics.drawImage(this.upLightImage1, positions[0][0], positions[0][1], 0);
            this.graphics.drawImage(this.upLightImage2, positions[2][0], positions[2][1], 0);
        }

        ++this.upLightFrame;
        if (this.upLightFrame >= 7) {
            this.upLightFrame = 0;
        }

    }

    public final void paint(Graphics g) {
        System.out.println("状态：" + this.state);
        this.graphics = g;
        switch (this.state) {
            case 0:
                // During loading only the progress view is drawn, driven by the load tick count.
                ProgressView.getInstance().draw(g, this.stateTicks);
                break;
            case 1:
                this.drawPlaying();
                break;
            case 2:
                this.drawBackground();
                this.drawLightBeams();
                PlayerData.getInstance().draw(this.graphics, 120, 200);
                this.leftDancer.draw(this.graphics, 48, 197);
                this.rightDancer.draw(this.graphics, 192, 197);
                // The result panel opens over the stage for several frames; the payout only starts
                // once it returns true.
                if (this.drawResultPanel()) {
                    ++this.stateTicks;
                    // Penalty is shown as a negative amount; the last row is blank until the zeros
                    // array puts the total there.
                    int[] payValues = new int[]{this.timeScore, this.comboScore, -this.penaltyScore, this.bonusScore, 0};
                    int[] zeros = new int[]{0, 0, 0, 0, this.totalScore};
                    // Ticks 0-19 show the breakdown, and ticks 20-39 show zeros with the total in
                    // the last row. From tick 40, one salaryStep per frame moves into money until
                    // the total is 0, then state 3 begins. For example, a total of 35 with step 10
                    // pays 10, 10, 10 and 5 over four frames.
                    if (this.stateTicks < 20) {
                        for (int i = 0; i < this.payLabels.length; ++i) {
                            this.graphics.drawString(this.payLabels[i] + payValues[i], 120, 120 + i * GameData.lineHeight, Graphics.TOP | Graphics.HCENTER);
                        }
                        break;
                    } else if (this.stateTicks < 40) {
                        for (int i = 0; i < this.payLabels.length; ++i) {
                            this.graphics.drawString(this.payLabels[i] + zeros[i], 120, 120 + i * GameData.lineHeight, Graphics.TOP | Graphics.HCENTER);
                        }
                        break;
                    } else if (this.totalScore >= this.salaryStep) {
                        this.totalScore -= this.salaryStep;
                        PlayerData.getInstance().addMoney(this.salaryStep);
                    } else if (this.totalScore > 0) {
                        PlayerData.getInstance().addMoney(this.totalScore);
                        this.totalScore -= this.totalScore;
                    } else if (this.totalScore < 0 && this.totalScore <= -this.salaryStep) {
                        this.totalScore += this.salaryStep;
                        PlayerData.getInstance().addMoney(-this.salaryStep);
                    } else if (this.totalScore < 0) {
                        PlayerData.getInstance().addMoney(this.totalScore);
                        this.totalScore -= this.totalScore;
                    } else {
                        // Reached on the first frame after the total hits 0, so the rows show a 0
                        // total for one frame first.
                        this.setState(3);
                    }

                    // After tick 40 the rows show zeros except the remaining total, which shrinks
                    // as it is paid.
                    for (int i = 0; i < this.payLabels.length; ++i) {
                        this.graphics.drawString(this.payLabels[i] + zeros[i], 120, 120 + i * GameData.lineHeight, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                break;
            case 3:
                // Set just before state 6 is entered, so no further fame frames are drawn after
                // the payout ends.
                if (!this.finished) {
                    this.drawBackground();
                    this.drawLightBeams();
                    PlayerData.getInstance().draw(this.graphics, 120, 200);
                    this.leftDancer.draw(this.graphics, 48, 197);
                    this.rightDancer.draw(this.graphics, 192, 197);
                    if (this.drawResultPanel()) {
                        int[] payValues = new int[]{this.creationFame, this.performanceFame, this.extraFame, 0};
                        int[] zeros = new int[]{0, 0, 0, this.fameTotal};
                        ++this.stateTicks;
                        if (this.stateTicks < 20) {
                            for (int i = 0; i < this.fameLabels.length; ++i) {
                                this.graphics.drawString(this.fameLabels[i] + GraphicsUtil.formatPercent(payValues[i]), 120, 120 + i * GameData.lineHeight, Graphics.TOP | Graphics.HCENTER);
                            }
                            break;
                        } else if (this.stateTicks < 40) {
                            for (int i = 0; i < this.fameLabels.length; ++i) {
                                this.graphics.drawString(this.fameLabels[i] + GraphicsUtil.formatPercent(zeros[i]), 120, 120 + i * GameData.lineHeight, Graphics.TOP | Graphics.HCENTER);
                            }
                            break;
                        } else if (this.fameTotal >= this.fameStep) {
                            this.fameTotal -= this.fameStep;
                            PlayerData.getInstance().addFame(this.fameStep);
                        } else if (this.fameTotal > 0) {
                            PlayerData.getInstance().addFame(this.fameTotal);
                            this.fameTotal -= this.fameTotal;
                        } else {
                            this.lastStep = 0;
                            this.finished = true;
                            this.setState(6);
                        }

                        for (int i = 0; i < this.fameLabels.length; ++i) {
                            this.graphics.drawString(this.fameLabels[i] + GraphicsUtil.formatPercent(zeros[i]), 120, 120 + i * GameData.lineHeight, Graphics.TOP | Graphics.HCENTER);
                        }
                    }
                }
                break;
            case 4:
                this.drawPlaying();
                break;
            case 5:
                // Lift entrance: the stage, lights and dancers are drawn without the note lane or
                // timeline effects.
                this.drawBackground();
                this.drawLightBeams();
                this.drawUpLights();
                this.drawLift();
                PlayerData.getInstance().draw(this.graphics, 120, 200);
                this.leftDancer.draw(this.graphics, 48, 197);
                this.rightDancer.draw(this.graphics, 192, 197);
                this.graphics.setColor(16777215);
                GraphicsUtil.drawText(this.graphics, "表演薪金：", 180, 290, Graphics.TOP | Graphics.RIGHT, 15982433, 0);
                GraphicsUtil.drawNumber(this.graphics, this.moneyImage, 180, 290, this.payTotal);
                // These two floor pieces from backImage are drawn after the lift, so they sit over
                // the part of it still below floor level around x 120.
                GraphicsUtil.drawRegion(this.graphics, this.backImage, 0, 157, 32, 37, 2, 88, 188, 0);
                GraphicsUtil.drawRegion(this.graphics, this.backImage, 120, 188, 0, 157, 36, 37);
                this.graphics.setColor(0);
                // Clears the lane and pay area below the stage before the song begins.
                this.graphics.fillRect(0, 225, 240, 95);
        }

        // In state 4, where setState shows a tutorial message, this opens the result panel as its
        // backdrop before Tutorial.paintAll draws; each drawResultPanel call also moves drawCount
        // on.
        if (this.tutorial.messageShown && this.drawResultPanel()) {
            Tutorial.paintAll(g);
        }

    }

    /**
     * The tutorial sees each key first. A visible dialog that is not in confirm mode then takes -7
     * to close and -6 to quit, and last the current state reads what is left of the key.
     */
    public final void update() {
        this.tutorial.handleKey();
        if (DialogManager.getInstance().isVisible() && !DialogManager.getInstance().isConfirmMode()) {
            if (GameApp.currentKey == -7) {
                DialogManager.getInstance().hide(false);
                GameApp.currentKey = 0;
            }

            if (GameApp.currentKey == -6) {
                // -6 only quits when the dialog shows the same prompt that state 1 opens; other
                // dialogs keep their text and just lose the key.
                if (DialogManager.getInstance().getText().equals("是否返回主菜单?")) {
                    DialogManager.getInstance().hide(false);
                    SoundPlayer.getInstance().stop();
                    this.app.showScreen(2);
                }

                GameApp.currentKey = 0;
            }
        }

        switch (this.state) {
            case 1:
                // The dialog check above runs before this, and the key is cleared here, so one -7
                // press cannot both open and close the prompt.
                switch (GameApp.currentKey) {
                    case -7:
                        DialogManager.getInstance().show("是否返回主菜单?", false);
                        GameApp.currentKey = 0;
                    default:
                }
                break;
            case 2:
                // Any key in state 2 raises the step so the next payout frame moves the whole rest
                // at once.
                if (GameApp.currentKey != 0) {
                    this.salaryStep = 100000;
                }

                GameApp.currentKey = 0;
                break;
            case 3:
                // Same speed-up for fame: any key makes the next frame add up to 5000 at once.
                if (this.fameStep != 5000 && GameApp.currentKey != 0) {
                    this.fameStep = 5000;
                }

                GameApp.currentKey = 0;
        }

    }

    /**
     * Called once per show() in state 0. Loading is spread over ticks 1 to 24, and tick 25 enters
     * state 4. Order matters: the side dancers (tick 1) exist before the chart (8), and lightImages
     * is allocated at 8 before being filled at 9. otherBackImage and backImage2 (10) load before
     * drawResultPanel builds its buffer.
     */
    private void loadStateResources() {
        // Tick 0 does nothing, so loading starts one tick after entering state 0; tick 1 resets
        // the per-concert counters and creates the side dancers.
        if (this.stateTicks == 1) {
            this.finished = false;
            this.startTime = 0;
            this.musicStartTime = 0;
            this.noteIndex = 0;
            this.playPhase = 0;
            this.comboCount = 0;
            this.timeline = null;
            this.timelineIndex = 0;
            this.timeScore = 0;
            this.comboScore = 0;
            this.penaltyScore = 0;
            this.bonusScore = 0;
            this.totalScore = 0;
            this.spareCounter = 0;
            this.creationFame = 0;
            this.performanceFame = 0;
            this.fameTotal = 0;
            this.lastStep = 0;
            // Puts the player figure into its concert mode, type 2.
            PlayerData.getInstance().setType(2);
            this.leftDancer = new SpriteAnimator(3);
            this.rightDancer = new SpriteAnimator(3);
            this.backImage = GraphicsUtil.loadImage("/image/concert/back.png");
            this.iconImage = GraphicsUtil.loadImage("/image/icon.png");
        } else if (this.stateTicks == 2) {
            // Dance images for types 2 and 3 load before their data, which waits until tick 7.
            DanceResources.getInstance().loadImages(2);
            DanceResources.getInstance().loadImages(3);
        } else if (this.stateTicks == 3) {
            this.upLightImage1 = GraphicsUtil.loadImage("/image/concert/uplight1.png");
            this.upLightImage2 = GraphicsUtil.loadImage("/image/concert/uplight2.png");
            this.ringImage = GraphicsUtil.loadImage("/image/concert/ring.png");
            this.moneyImage = GraphicsUtil.loadImage("/image/home/money.png");
            this.badImage = GraphicsUtil.loadImage("/image/concert/bad.png");
        } else if (this.stateTicks == 4) {
            this.fireImage = GraphicsUtil.loadImage("/image/concert/fire.png");
            this.pointerImage = GraphicsUtil.loadImage("/image/concert/pointer.png");
            this.goodImage = GraphicsUtil.loadImage("/image/concert/good.png");
            this.lineImage = GraphicsUtil.loadImage("/image/concert/line.png");
            this.liftImage = GraphicsUtil.loadImage("/image/concert/lift.png");
            GraphicsUtil.loadImage("/image/concert/lift2.png");
            GraphicsUtil.loadImage("/image/home/menutitle.png");
        } else if (this.stateTicks != 5) {
            if (this.stateTicks == 7) {
                DanceResources.getInstance().loadData(2, 1);
                DanceResources.getInstance().loadData(2, 0);
                DanceResources.getInstance().loadData(2, 2);
                DanceResources.getInstance().loadData(3, 1);
                DanceResources.getInstance().loadData(3, 0);
                DanceResources.getInstance().loadData(3, 2);
            } else if (this.stateTicks == 8) {
                // The chart path comes from concertIndex, so PlayerData must already hold the
                // concert to play.
                this.loadStarChart("/data/star/" + PlayerData.getInstance().concertIndex + ".jt");
                this.lightImages = new Image[7];
            } else if (this.stateTicks == 9) {
                for (int i = 0; i < this.lightImages.length; ++i) {
                    this.lightImages[i] = GraphicsUtil.loadImage("/image/concert/light" + (i + 1) + ".png");
                }

                // Needs arrows, tier and concertIndex from PlayerData; noteTimes must exist before
                // state 1 draws the lane.
                this.initNoteTimes();
            } else if (this.stateTicks == 10) {
                this.otherBackImage = GraphicsUtil.loadImage("/image/home/otherBack.png");
                this.starBlueImage = GraphicsUtil.loadImage("/image/home/starBlue.png");
                this.backImage2 = GraphicsUtil.loadImage("/image/home/back.png");
            } else if (this.stateTicks == 15) {
                this.signImage = GraphicsUtil.loadImage("/image/home/sign.png");
                // hide() sets the array to null, so a second concert needs it rebuilt here.
                if (this.pointerImages == null) {
                    this.pointerImages = new Image[5];
                }

                this.pointerImages[0] = GraphicsUtil.loadImage("/image/home/pUp.png");
                this.pointerImages[1] = GraphicsUtil.loadImage("/image/home/pDown.png");
                this.pointerImages[2] = GraphicsUtil.loadImage("/image/home/pLeft.png");
                this.pointerImages[3] = GraphicsUtil.loadImage("/image/home/pRight.png");
                this.pointerImages[4] = GraphicsUtil.loadImage("/image/home/p.png");
                this.numberImage = GraphicsUtil.loadImage("/image/home/numP.png");
            } else if (this.stateTicks == 20) {
                // The concert's MIDI file is started here; show() in state 1 later calls play()
                // and starts both clocks.
                SoundPlayer.getInstance().playMidi("/song/star/" + PlayerData.getInstance().concertIndex + ".mid", 1);
            } else if (this.stateTicks == 21) {
                this.tutorial.loadProgress();
                this.tutorial.clearFlag();
            } else if (this.stateTicks == 24) {
                PlayerData.getInstance().clearSession();
            }
        }

        ++this.stateTicks;
        // After tick 24 the count reaches 25 and state 4 begins, so loading takes 25 show() ticks
        // from tick 0.
        if (this.stateTicks >= 25) {
            this.setState(4);
        }

    }

    /**
     * Drops the images and dance resources and returns to state 0 with tick 0, so the next show()
     * reloads everything. The Background and BubbleField objects are kept.
     */
    public final void hide() {
        this.backImage = null;
        this.iconImage = null;
        this.upLightImage1 = null;
        this.upLightImage2 = null;
        DanceResources.getInstance().release();
        this.ringImage = null;
        this.moneyImage = null;
        this.badImage = null;
        this.fireImage = null;
        this.pointerImage = null;
        this.goodImage = null;
        this.lineImage = null;
        this.liftImage = null;
        this.otherBackImage = null;
        this.starBlueImage = null;
        this.backImage2 = null;
        this.signImage = null;
        this.numberImage = null;
        this.sceneBuffer = null;
        this.stateTicks = 0;
        this.state = 0;
        int i;
        if (this.pointerImages != null) {
            for (i = 0; i < this.pointerImages.length; ++i) {
                this.pointerImages[i] = null;
            }

            this.pointerImages = null;
        }

        if (this.lightImages != null) {
            for (i = 0; i < this.lightImages.length; ++i) {
                this.lightImages[i] = null;
            }

            this.lightImages = null;
        }

    }

    /**
     * Advances the current state by one tick; state 0 loads, state 1 watches the song, state 4
     * waits for the tutorial, state 5 raises the lift, and state 6 settles the concert. States 2
     * and 3 advance in paint instead.
     */
    public final void show() {
        switch (this.state) {
            case 0:
                this.loadStateResources();
                break;
            case 1:
                // The tick count stops at 15, so it hits 14 only once and the song and clocks
                // start one time per entry into state 1.
                if (this.stateTicks < 15) {
                    ++this.stateTicks;
                }

                if (this.stateTicks == 14) {
                    this.startTime = this.musicStartTime = (int) System.currentTimeMillis();
                    SoundPlayer.getInstance().play();
                } else {
                    int[] singlePassConcerts = new int[]{4, 7};
                    // PREFETCHED after startTime is set is taken to mean the song has stopped. This
                    // phase-1 check runs before the phase change below, so a new phase 1 is acted
                    // on one tick later, not in the same call.
                    if (this.startTime != 0 && SoundPlayer.getInstance().getState() == Player.PREFETCHED && this.playPhase == 1) {
                        SoundPlayer.getInstance().stop();
                        this.setState(2);
                    }

                    // Concerts 4 and 7 have one pass, so the first stop only sets phase 1, and the
                    // next tick's check above ends the song.
                    if (this.startTime != 0 && SoundPlayer.getInstance().getState() == Player.PREFETCHED && this.playPhase == 0 && (PlayerData.getInstance().concertIndex == singlePassConcerts[0] || PlayerData.getInstance().concertIndex == singlePassConcerts[1])) {
                        this.playPhase = 1;
                    } else if (this.startTime != 0 && SoundPlayer.getInstance().getState() == Player.PREFETCHED && this.playPhase == 0) {
                        // Two-pass concerts replay the song from the start with the second half of
                        // arrows, reusing noteTimes; comboCount carries on across both passes.
                        this.noteIndex = 0;
                        this.timelineIndex = 0;
                        this.noteTypes = this.secondPassTypes;
                        PlayerData.getInstance().clearSession();
                        this.leftDancer.reset();
                        this.rightDancer.reset();
                        this.playPhase = 1;
                        SoundPlayer.getInstance().replay();
                        this.startTime = this.musicStartTime = (int) System.currentTimeMillis();
                    }
                }
            case 2:
            case 3:
            default:
                break;
            case 4:
                // Waits until the tutorial message from setState(4) is closed; bit 10, a pay
                // reward from setState(2), adds the lift entrance before play.
                if (!this.tutorial.messageShown) {
                    if (PlayerData.getInstance().hasFlag(10)) {
                        this.setState(5);
                    } else {
                        this.setState(1);
                    }
                }
                break;
            case 5:
                // From -94 the lift rises 5 px per tick to -14, then 4 px per tick to -2, then 2
                // px to 0, where it stays. State 1 starts when the dancer's entrance returns to
                // frame 0, not when the lift arrives.
                if (this.liftOffset < -15) {
                    this.liftOffset += 5;
                } else if (this.liftOffset < -2) {
                    this.liftOffset += 4;
                } else {
                    this.liftOffset += 2;
                }

                if (this.liftOffset > 1) {
                    this.liftOffset = 0;
                }

                PlayerData.getInstance().resumePending();
                if (PlayerData.getInstance().frame == 0) {
                    this.setState(1);
                }
                break;
            case 6:
                // Tier from fame: above 2000 gives 2, above 500 gives 1, else 0; exactly 500
                // stays tier 0. The tier selects the column count, starting days and rate tables
                // for the next concert.
                if (PlayerData.getInstance().fame > 2000) {
                    PlayerData.getInstance().tier = 2;
                } else if (PlayerData.getInstance().fame > 500) {
                    PlayerData.getInstance().tier = 1;
                } else {
                    PlayerData.getInstance().tier = 0;
                }

                // The next concert starts with zero creativity, fresh arrows, nothing occupied and
                // the tier's starting days.
                PlayerData.getInstance().creativity = 0;
                PlayerData.getInstance().arrows = SaveStore.getInstance().createEmptyState();
                PlayerData.getInstance().occupied = 0;
                PlayerData.getInstance().daysLeft = GameData.startDays[PlayerData.getInstance().tier];
                // While money remains, the next song follows until concert 7. After concert 7 the
                // final fame goes into the ranking record for the current level.
                if (PlayerData.getInstance().money > 0) {
                    // Concerts 0 to 6 move on to the next; only concert 7 reaches the ranking
                    // path.
                    if (PlayerData.getInstance().concertIndex < 7) {
                        PlayerData.getInstance().concertIndex++;
                    } else {
                        this.app.concertScreen.songId = 7;
                        this.app.concertScreen.choice = 3;
                        SaveStore store = SaveStore.getInstance();
                        int finalFame = PlayerData.getInstance().fame;
                        int[] scores;
                        int[] newScores;
                        // Stored scores keep their low 24 bits, which clears the sign bit; the new
                        // entry sets it with Integer.MIN_VALUE, so only this run's entry carries
                        // the mark.
                        if ((scores = store.loadKeepScores()) != null) {
                            for (int i = 0; i < scores.length; i++) {
                                scores[i] &= 16777215;
                            }
                            newScores = new int[scores.length + 1];
                            System.arraycopy(scores, 0, newScores, 0, scores.length);
                            newScores[newScores.length - 1] = Integer.MIN_VALUE | finalFame;
                        } else {
                            newScores = new int[1];
                            newScores[0] = Integer.MIN_VALUE | finalFame;
                        }
                        try {
                            // Each difficulty writes to its own record store, created if absent.
                            RecordStore recordStore = RecordStore.openRecordStore(store.keepStores[PlayerData.getInstance().difficulty], true);
                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            DataOutputStream dos = new DataOutputStream(bos);
                            newScores = GraphicsUtil.sortByValueDesc(newScores);
                            int[] top5 = new int[5];
                            // Only more than five entries are cut to the first five after sorting;
                            // shorter lists keep their length.
                            if (newScores.length > 5) {
                                System.arraycopy(newScores, 0, top5, 0, 5);
                                newScores = top5;
                            }
                            // The record is the entry count followed by that many ints; the first
                            // write adds record 1 and later ones overwrite it.
                            dos.writeInt(newScores.length);
                            for (int i = 0; i < newScores.length; i++) {
                                dos.writeInt(newScores[i]);
                            }
                            byte[] data = bos.toByteArray();
                            if (recordStore.getNumRecords() == 0) {
                                recordStore.addRecord(data, 0, data.length);
                            } else {
                                recordStore.setRecord(1, data, 0, data.length);
                            }
                            recordStore.closeRecordStore();
                        } catch (Exception e) {
                        }
                        // Goes to screen 6 and returns, so this path skips the home-screen setup
                        // and saveState below. A failed record write is ignored and still reaches
                        // here.
                        this.app.showScreen(6);
                        this.app.concertScreen.nextScreen = 2;
                        return;
                    }
                    // saveState runs after the concert index, tier, days and arrows above have
                    // been updated, so the save holds the next concert.
                    this.app.homeScene.defaultState = 10;
                    this.app.concertHeld = true;
                    this.app.showScreen(3);
                    this.app.homeScene.setState(0);
                    SaveStore.getInstance().saveState();
                } else {
                    // No money left ends the run.
                    this.app.showScreen(2);
                    DialogManager.getInstance().show("您破产了,请重新开始", true);
                }
        }

    }

    /**
     * Every transition resets the displayed pay, both payout steps, the lift offset, drawCount and
     * stateTicks; some target states also do their own setup first.
     */
    private void setState(int newState) {
        this.payTotal = 0;
        this.salaryStep = 10;
        this.fameStep = 5;
        this.liftOffset = 0;

        switch (newState) {
            case 2:
                GameApp.currentKey = 0;
                // Pay parts: creativity times the tier rate, hits times the combo rate, a bonus
                // from the promo skill, and a penalty of the tier rate scaled in tenths by the
                // finance skill; a rate of 300 with factor 7 gives 210.
                this.timeScore = PlayerData.getInstance().creativity * GameData.timeScoreRates[PlayerData.getInstance().tier];
                this.comboScore = this.comboCount * GameData.comboScoreRates[PlayerData.getInstance().tier];
                this.bonusScore = GameData.bonusRates[1][PlayerData.getInstance().skillPromo];
                this.penaltyScore = GameData.penaltyRates[PlayerData.getInstance().tier] * GameData.penaltyFactors[PlayerData.getInstance().skillFinance] / 10;
                this.totalScore = this.timeScore + this.comboScore + this.bonusScore - this.penaltyScore;
                // Fame parts: creativity times the tier fame rate in tenths, hits times the combo
                // fame rate, and a camera-skill bonus; creativity 12 and rate 25 give 30.
                this.creationFame = PlayerData.getInstance().creativity * GameData.fameRates[PlayerData.getInstance().tier] / 10;
                this.performanceFame = this.comboCount * GameData.comboFameRates[PlayerData.getInstance().tier];
                this.extraFame = GameData.bonusRates[0][PlayerData.getInstance().skillCamera];
                this.fameTotal = this.creationFame + this.performanceFame + this.extraFame;
                int[] concertFameThresholds = new int[]{500, 1500, 25000};
                int[] careerFameThresholds = new int[]{6500, 8000, 9000};
                int[] moneyThresholds = new int[]{80000, 150000, 250000};
                int[] payThresholds = new int[]{20000, 30000, 50000};
                StringBuffer sb = new StringBuffer();
                // Each reward is granted once: skipped when its bit is already set, otherwise it
                // sets bit 1 << n for its index n (12 gives 4096). Its name is appended to
                // giftListString followed by '|'. Indices 12-14 test fame alone, 6-8 fame plus
                // career fame, 3-5 money plus pay, 10, 11 and 9 pay alone, and 15 the combo pay.
                if (!PlayerData.getInstance().hasFlag(12) && this.fameTotal >= concertFameThresholds[0]) {
                    PlayerData.getInstance().flags |= 4096;
                    sb.append(GameData.giftTable[12][0]).append("|");
                }

                if (!PlayerData.getInstance().hasFlag(13) && this.fameTotal >= concertFameThresholds[1]) {
                    PlayerData.getInstance().flags |= 8192;
                    sb.append(GameData.giftTable[13][0]).append("|");
                }

                if (!PlayerData.getInstance().hasFlag(14) && this.fameTotal >= concertFameThresholds[2]) {
                    PlayerData.getInstance().flags |= 16384;
                    sb.append(GameData.giftTable[14][0]).append("|");
                }

                if (!PlayerData.getInstance().hasFlag(6) && this.fameTotal + PlayerData.getInstance().fame >= careerFameThresholds[0]) {
                    PlayerData.getInstance().flags |= 64;
                    sb.append(GameData.giftTable[6][0]).append("|");
                }

                if (!PlayerData.getInstance().hasFlag(7) && this.fameTotal + PlayerData.getInstance().fame >= careerFameThresholds[1]) {
                    PlayerData.getInstance().flags |= 128;
                    sb.append(GameData.giftTable[7][0]).append("|");
                }

                if (!PlayerData.getInstance().hasFlag(8) && this.fameTotal + PlayerData.getInstance().fame >= careerFameThresholds[2]) {
                    PlayerData.getInstance().flags |= 256;
                    sb.append(GameData.giftTable[8][0]).append("|");
                }

                if (!PlayerData.getInstance().hasFlag(3) && PlayerData.getInstance().money + this.totalScore >= moneyThresholds[0]) {
                    PlayerData.getInstance().flags |= 8;
                    sb.append(GameData.giftTable[3][0]).append("|");
                }

                if (!PlayerData.getInstance().hasFlag(4) && PlayerData.getInstance().money + this.totalScore >= moneyThresholds[1]) {
                    PlayerData.getInstance().flags |= 16;
                    sb.append(GameData.giftTable[4][0]).append("|");
                }

                if (!PlayerData.getInstance().hasFlag(5) && PlayerData.getInstance().money + this.totalScore >= moneyThresholds[2]) {
                    PlayerData.getInstance().flags |= 32;
                    sb.append(GameData.giftTable[5][0]).append("|");
                }

                if (!PlayerData.getInstance().hasFlag(10) && this.totalScore >= payThresholds[0]) {
                    PlayerData.getInstance().flags |= 1024;
                    sb.append(GameData.giftTable[10][0]).append("|");
                }

                if (!PlayerData.getInstance().hasFlag(11) && this.totalScore >= payThresholds[1]) {
                    PlayerData.getInstance().flags |= 2048;
                    sb.append(GameData.giftTable[11][0]).append("|");
                }

                if (!PlayerData.getInstance().hasFlag(9) && this.totalScore >= payThresholds[2]) {
                    PlayerData.getInstance().flags |= 512;
                    sb.append(GameData.giftTable[9][0]).append("|");
                }

                if (!PlayerData.getInstance().hasFlag(15) && this.comboScore >= 2000) {
                    PlayerData.getInstance().flags |= 32768;
                    sb.append(GameData.giftTable[15][0]).append("|");
                }

                // homeScene gets the new reward names as one '|'-terminated string, empty when
                // nothing new was earned.
                this.app.homeScene.giftListString = sb.toString();
                break;
            case 4:
                // Shows tutorial message 14, or message 15 when 14 is not shown; show() waits
                // while either is up.
                if (!this.tutorial.showMessage(14)) {
                    this.tutorial.showMessage(15);
                }
                break;
            case 5:
                // Starts the player's entrance animation; show() moves to state 1 when its frame
                // returns to 0.
                PlayerData.getInstance().start(1, 0);
                this.liftOffset = -94;
        }

        // drawCount restarts at 0 so the next result panel opens from its first frame.
        this.drawCount = 0;
        this.stateTicks = 0;
        this.state = newState;
    }

    /**
     * Opens the result panel over several frames and returns true once it is fully open. Frame 1
     * builds the cached buffer and draws nothing, frames 2 to 7 draw six growing rectangles, and
     * from frame 8 on the full panel and bubbles are drawn.
     */
    private boolean drawResultPanel() {
        boolean done = false;
        // Each white rectangle is a few pixels larger than the buffer piece drawn into it, so it
        // shows as a border; the first is a 3 px line with an empty source.
        int[][] rectangles = new int[][]{{5, 156, 222, 3}, {11, 147, 216, 21}, {11, 125, 216, 65}, {11, 103, 216, 114}, {11, 74, 216, 176}, {11, 43, 216, 244}};
        int[][] sourceRects = new int[][]{{0, 0, 0, 0}, {15, 150, 208, 15}, {15, 128, 208, 59}, {15, 106, 208, 108}, {15, 77, 208, 170}, {15, 47, 208, 236}};
        ++this.drawCount;
        if (this.drawCount == 1) {
            if (this.sceneBuffer == null) {
                this.sceneBuffer = Image.createImage(this.otherBackImage.getWidth() * 26, this.otherBackImage.getHeight());
                Graphics g = this.sceneBuffer.getGraphics();

                for (int i = 0; i < 26; ++i) {
                    g.drawImage(this.otherBackImage, i * this.otherBackImage.getWidth(), 0, 0);
                }

                g.drawImage(this.backImage2, 135, 190, 0);
            }

            if (this.bubbles == null) {
                // The bubble field is sized from the last, largest panel rectangle and made once,
                // then reused.
                this.bubbles = new BubbleField(sourceRects[sourceRects.length - 1][1], sourceRects[sourceRects.length - 1][2],
                        sourceRects[sourceRects.length - 1][3] + sourceRects[sourceRects.length - 1][1], sourceRects[sourceRects.length - 1][3], 4, 14, 5);
            }
        } else if (this.drawCount >= 2 && this.drawCount <= rectangles.length + 1) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(rectangles[this.drawCount - 2][0], rectangles[this.drawCount - 2][1],
                    rectangles[this.drawCount - 2][2], rectangles[this.drawCount - 2][3]);
            GraphicsUtil.drawRegion(this.graphics, this.sceneBuffer, sourceRects[this.drawCount - 2][0], sourceRects[this.drawCount - 2][1], 0, 0,
                    sourceRects[this.drawCount - 2][2], sourceRects[this.drawCount - 2][3]);
        } else if (this.drawCount > 0) {
            done = true;
            this.graphics.setColor(16777215);
            this.graphics.fillRect(rectangles[rectangles.length - 1][0], rectangles[rectangles.length - 1][1], rectangles[rectangles.length - 1][2], rectangles[rectangles.length - 1][3]);
            GraphicsUtil.drawRegion(this.graphics, this.sceneBuffer, sourceRects[sourceRects.length - 1][0], sourceRects[sourceRects.length - 1][1], 0, 0,
                    sourceRects[sourceRects.length - 1][2], sourceRects[sourceRects.length - 1][3]);
            this.bubbles.draw(this.graphics, this.starBlueImage, 0, 0);
        }

        return done;
    }

    /**
     * Leaves the concert for screen 3 and shows the interruption message through MusicManager.
     */
    public final void back() {
        this.app.showScreen(3);
        MusicManager.getInstance().start(this.app, "游戏被中断!|返回排演室！");
    }
}
