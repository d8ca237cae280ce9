/*
 * Runs a concert show: in state 0 each show() call performs one loading step while paint draws
 * progress, then startShow enters state 1, where paint draws the stage, cue-triggered spotlight,
 * ray and fire effects, three dancers and typed text, and show watches the music to leave.
 * loadStage shares one cue array with PlayerData and both side animators, all driven by the
 * elapsed time since startTime. Step 1 must come before step 4, since loadStage hands cues to the
 * animators created in step 1. In state 2 paint shows a prompt and update maps number keys to
 * stages.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Concert screen: stage lights, spotlight, fire and light-ray effects driven by
 * a cue timeline, with scrolling text shown during the song.
 */
public final class ConcertScreen implements Screen {

    private GameApp screenManager;
    private Image upLight1;
    private Image upLight2;
    private Image background;
    private Image[] lights;
    private Image lift;
    private Image fire;
    /**
     * Loading step, advanced once per show() call in state 0 and passed to the progress view;
     * startShow and hide reset it to 0.
     */
    private int step = 0;
    /**
     * 0 loads resources, 1 plays the show, 2 shows the stage prompt; paint, update and show each
     * branch on it.
     */
    private int state = 0;
    private Graphics graphics;
    private SpriteAnimator leftDancer;
    private SpriteAnimator rightDancer;
    /**
     * Index of the next cue row to fire; paint consumes at most one row per frame, so cues due at
     * the same time fire on successive frames.
     */
    private int cueIndex;
    /**
     * Rows of {time in milliseconds, cue type}; row 0 is {0, 0} both from the file and from the
     * fallback, so it fires on the first frame with no effect.
     */
    private int[][] cues;
    /**
     * Selects which /data/star cue file and /song/star MIDI the loading steps use.
     */
    int songId = 0;
    /**
     * 1, 2 or 3: selects the text built in step 10, its colour, the soft key label, and where
     * skip, back and song end lead.
     */
    int choice = 1;
    /**
     * Clock reading cast to int when the show started; 0 means not started, which keeps elapsed at
     * 0 in paint and blocks the end checks in show.
     */
    private int startTime = 0;
    private boolean fireRunning;
    /**
     * Counts paints since the fire cue: values 1 to 7 draw a frame, 8 ends the effect.
     */
    private int fireFrame;
    private boolean spotActive;
    /**
     * Counts paints since the spotlight cue; the spotlight ends once it reaches 60.
     */
    private int spotFrame;
    private int spotX = 0;
    private int spotY = 0;
    /**
     * Spotlight drift per paint: x falls and y rises by these amounts until y reaches 64.
     */
    private int spotSpeedX = 2;
    private int spotSpeedY = 2;
    /**
     * Created on the first spotlight cue and reused for later ones.
     */
    private Background spotlight;
    private boolean lineActive;
    private int lineFrame;
    /**
     * Cycles 0 to 6, one step per paint, selecting the upper-light pattern.
     */
    private int poseFrame;
    /**
     * Index of the first line of the pair being shown; advances by 2.
     */
    private int lyricLine;
    /**
     * Paint count for the current pair; halved to give the number of characters revealed.
     */
    private int charCount;
    private String[] lyrics;
    /**
     * Screen shown when choices 1 and 3 end, skip or go back.
     */
    int nextScreen = 2;
    /**
     * Becomes 1 on the first PREFETCHED state seen in state 1; startShow clears it.
     */
    private int songEnded = 0;

    public ConcertScreen(GameApp manager) {
        this.screenManager = manager;
        // songId comes from GraphicsUtil.randomInRange(4, 6) and names the cue and song files
        // loaded in steps 4 and 8.
        this.songId = GraphicsUtil.randomInRange(4, 6);
    }

    public final void paint(Graphics g) {
        this.graphics = g;
        switch (state) {
            case 1:
                //设置画布颜色
                this.graphics.setColor(0);
                // Black fill of the whole 240x320 canvas, then the background is drawn at x 120
                // and a 120x194 region of it, with transform code 2, at x 0, so both halves of the
                // stage come from one image.
                this.graphics.fillRect(0, 0, 240, 320);
                this.graphics.drawImage(this.background, 120, 41, 0);
                GraphicsUtil.drawRegion(this.graphics, this.background, 0, 0, 120, 194, 2, 0, 41, 0);
                // One position per stage light; lights holds seven images made in steps 4 and 5,
                // so the index ranges match.
                int[][] lightPositions = new int[][]{{22, 54}, {57, 53}, {89, 56}, {115, 56}, {139, 56}, {164, 53}, {199, 54}};

                for (int i = 0; i < this.lights.length; ++i) {
                    this.graphics.drawImage(this.lights[i], lightPositions[i][0], lightPositions[i][1], 0);
                }

                //已播放的时间,取整到100毫秒
                int elapsed = 0;
                if (this.startTime != 0) {
                    // Elapsed time in ms, truncated to 100 ms steps: 1234 becomes 1200. Both clock
                    // readings are cast to int the same way, so the difference stays right when
                    // the cast value wraps.
                    elapsed = (int) System.currentTimeMillis() - this.startTime;

                    elapsed = elapsed / 100;
                    elapsed *= 100;
                    // The dancer and both side dancers take their pending frames before advancing,
                    // so all three are driven by the same elapsed value this frame.
                    PlayerData.getInstance().resumePending();
                    this.leftDancer.resumePending();
                    this.rightDancer.resumePending();

                    PlayerData.getInstance().applyKeyframeAction(elapsed);
                    this.leftDancer.applyKeyframeAction(elapsed);
                    this.rightDancer.applyKeyframeAction(elapsed);
                }

                this.graphics.drawImage(this.lift, 90, 179, 0);

                int[][] posePositions = new int[][]{{35, 73}, {69, 73}, {87, 75}, {14, 73}, {50, 73}};
                // poseFrame wraps at 7, so the remainder equals poseFrame; values 3 and 6 draw no
                // upper lights, giving a seven-paint flicker pattern.
                if (poseFrame % 7 == 0) {
                    this.graphics.drawImage(this.upLight1, posePositions[1][0], posePositions[1][1], 0);
                    this.graphics.drawImage(this.upLight2, posePositions[2][0], posePositions[2][1], 0);
                } else if (this.poseFrame % 7 == 1) {
                    this.graphics.drawImage(this.upLight1, posePositions[0][0], posePositions[0][1], 0);
                    GraphicsUtil.drawRegion(this.graphics, this.upLight1, 0, 0, this.upLight1.getWidth(), this.upLight1.getHeight(), 2, posePositions[4][0], posePositions[4][1], 0);
                } else if (this.poseFrame % 7 == 2) {
                    this.graphics.drawImage(this.upLight2, posePositions[2][0], posePositions[2][1], 0);
                } else if (this.poseFrame % 7 == 4) {
                    GraphicsUtil.drawRegion(this.graphics, this.upLight1, 0, 0, this.upLight1.getWidth(), this.upLight1.getHeight(), 2, posePositions[3][0], posePositions[3][1], 0);
                } else if (this.poseFrame % 7 == 5) {
                    this.graphics.drawImage(this.upLight1, posePositions[0][0], posePositions[0][1], 0);
                    this.graphics.drawImage(this.upLight2, posePositions[2][0], posePositions[2][1], 0);
                }


                ++this.poseFrame;
                if (this.poseFrame >= 7) {
                    this.poseFrame = 0;
                }


                this.graphics.setColor(65280);
                // A cue fires once elapsed reaches its time. Before startTime is set elapsed is 0,
                // so only rows timed 0 can fire. Type 4 starts the rays and type 6 the fire, both
                // ignored while a spotlight runs but still consumed; type 5 starts the spotlight
                // and stops fire and rays; any other type only advances the index.
                if (this.cueIndex < this.cues.length && elapsed >= this.cues[this.cueIndex][0]) {
                    int cueType = this.cues[this.cueIndex][1];
                    if (cueType == 4) {
                        if (!this.spotActive) {
                            this.lineActive = true;
                            this.lineFrame = 0;
                        }

                        ++this.cueIndex;
                    } else if (cueType == 5) {
                        this.spotActive = true;
                        this.fireRunning = false;
                        this.lineActive = false;
                        this.spotFrame = 0;
                        this.spotX = 0;
                        this.spotY = 0;
                        ++this.cueIndex;
                    } else if (cueType == 6) {
                        if (!this.spotActive) {
                            this.fireRunning = true;
                            this.fireFrame = 0;
                        }

                        ++this.cueIndex;
                    } else {
                        ++this.cueIndex;
                    }
                }

                if (this.spotActive) {
                    // The spotlight is drawn for 60 paints. Each paint moves x by -2 and y by +2;
                    // after 32 paints y hits 64 and both reset, so the sweep repeats. The clip
                    // keeps it within y 37 to 235 and is restored to the full screen afterwards.
                    if (this.spotFrame < 60) {
                        this.graphics.setClip(0, 37, 240, 198);
                        this.spotX -= this.spotSpeedX;
                        this.spotY += this.spotSpeedY;
                        if (this.spotY >= 64) {
                            this.spotX = 0;
                            this.spotY = 0;
                        }

                        if (this.spotlight == null) {
                            this.spotlight = new Background();
                        }

                        // The area grows as the spot drifts: at x -10, y 10 the last four
                        // arguments become -10, 27, 250 and 208.
                        this.spotlight.paintBackground(this.graphics, this.spotX, 37 - this.spotY, 240 - this.spotX, 198 + this.spotY);
                        this.graphics.setClip(0, 0, 240, 320);
                    } else {
                        // Reached on paint 61, once spotFrame is 60; it ends the spotlight so
                        // later type 4 and 6 cues take effect again.
                        this.spotActive = false;
                    }

                    ++this.spotFrame;
                }

                // Rays are drawn after the spotlight and before fire and dancers, so those are
                // drawn over them.
                this.drawLines();
                if (this.fireRunning) {
                    int[][] fireOffsets = new int[][]{{25, 177}, {14, 117}, {16, 119}, {13, 108}, {15, 113}, {20, 109}, {21, 114}};
                    int[][] fireFrames = new int[][]{{132, 41, 12, 35}, {0, 0, 34, 94}, {35, 0, 30, 88}, {66, 0, 36, 86}, {103, 0, 39, 41}, {143, 0, 31, 57}, {103, 42, 28, 49}};
                    // fireFrame is incremented before use, so rows 0 to 6 are read on paints 1 to
                    // 7 and the eighth paint stops the fire. Each frame draws four copies 63 px
                    // apart, pairing the same row of both tables: row 0 puts them at x 25, 88, 151
                    // and 214.
                    ++this.fireFrame;
                    if (this.fireFrame <= fireFrames.length) {
                        for (int i = 0; i < 4; ++i) {
                            GraphicsUtil.drawRegion(this.graphics, this.fire, fireOffsets[this.fireFrame - 1][0] + i * 63, fireOffsets[this.fireFrame - 1][1], fireFrames[this.fireFrame - 1][0], fireFrames[this.fireFrame - 1][1], fireFrames[this.fireFrame - 1][2], fireFrames[this.fireFrame - 1][3]);
                        }
                    } else {
                        this.fireRunning = false;
                    }
                }


                // Dancers, text and the soft key label are drawn last so they sit above the stage
                // effects.
                PlayerData.getInstance().draw(this.graphics, 120, 210);
                this.leftDancer.draw(this.graphics, 48, 207);
                this.rightDancer.draw(this.graphics, 192, 207);
                this.drawLyrics();
                // Choices 1 and 3 label the soft key skip, choice 2 return, matching the key -7
                // handling in update; any other choice draws no label.
                if (this.choice != 1 && this.choice != 3) {
                    if (this.choice == 2) {
                        this.graphics.setColor(16777215);
                        this.graphics.drawString("返回", 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
                    }
                } else {
                    this.graphics.setColor(16777215);
                    this.graphics.drawString("跳过", 237, 317, Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;
            // Stage prompt: black screen with a centred key hint; update reads the keys.
            case 2:
                this.graphics.setColor(0);
                this.graphics.fillRect(0, 0, 240, 320);
                this.graphics.setColor(16777215);
                this.graphics.drawString("5、6、7", 120, 160, Graphics.TOP | Graphics.HCENTER);
                break;
            case 0:
                // Progress drawn from the current step, which counts up to 24 before startShow.
                ProgressView.getInstance().draw(g, this.step);
        }
    }

    /**
     * Handles input once per tick: in state 1 only soft key -7 acts, in state 2 number keys start
     * a stage, and state 0 ignores input.
     */
    public final void update() {

        switch (state) {
            case 0:
                break;
            case 1:
                // Key -7 is the skip/return soft key: choices 1 and 3 leave to nextScreen, choice 2
                // to the home screen.
                if (choice == 1&& GameApp.currentKey == -7) {
                    SoundPlayer.getInstance().stop();
                    screenManager.showScreen(nextScreen);
                } else if (choice == 3&& GameApp.currentKey == -7) {
                    SoundPlayer.getInstance().stop();
                    screenManager.showScreen(nextScreen);
                    // Choice 3 also sets the title screen's after-load state from the difficulty.
                    screenManager.titleScene.returnState = 5 + PlayerData.getInstance().difficulty;
                } else if (choice == 2&& GameApp.currentKey == -7) {
                    SoundPlayer.getInstance().stop();
                    screenManager.showScreen(3);
                    screenManager.homeScene.defaultState = 12;
                }
                break;
            case 2:
                // Keys 1 to 8 map to stages 0 to 7 in order; 9 leaves to screen 2.
                if (GameApp.currentKey == Canvas.KEY_NUM5) {
                    this.loadStage("/data/star/4.jt");
                    SoundPlayer.getInstance().playMidi("/song/star/4.mid", 1);
                    // Each stage key reloads cues into the existing animators, starts the matching
                    // MIDI, and enters state 1 with a fresh start time.
                    this.startShow(1);
                } else if (GameApp.currentKey == Canvas.KEY_NUM6) {
                    this.loadStage("/data/star/5.jt");
                    SoundPlayer.getInstance().playMidi("/song/star/5.mid", 1);
                    this.startShow(1);
                } else if (GameApp.currentKey == Canvas.KEY_NUM7) {
                    this.loadStage("/data/star/6.jt");
                    SoundPlayer.getInstance().playMidi("/song/star/6.mid", 1);
                    this.startShow(1);
                } else if (GameApp.currentKey == Canvas.KEY_NUM8) {
                    this.loadStage("/data/star/7.jt");
                    SoundPlayer.getInstance().playMidi("/song/star/7.mid", 1);
                    this.startShow(1);
                } else if (GameApp.currentKey == Canvas.KEY_NUM4) {
                    this.loadStage("/data/star/3.jt");
                    SoundPlayer.getInstance().playMidi("/song/star/3.mid", 1);
                    this.startShow(1);
                } else if (GameApp.currentKey == Canvas.KEY_NUM3) {
                    this.loadStage("/data/star/2.jt");
                    SoundPlayer.getInstance().playMidi("/song/star/2.mid", 1);
                    this.startShow(1);
                } else if (GameApp.currentKey == Canvas.KEY_NUM2) {
                    this.loadStage("/data/star/1.jt");
                    SoundPlayer.getInstance().playMidi("/song/star/1.mid", 1);
                    this.startShow(1);
                } else if (GameApp.currentKey == Canvas.KEY_NUM1) {
                    this.loadStage("/data/star/0.jt");
                    SoundPlayer.getInstance().playMidi("/song/star/0.mid", 1);
                    this.startShow(1);
                } else if (GameApp.currentKey == Canvas.KEY_NUM9) {
                    this.screenManager.showScreen(2);
                }
                // The key is cleared in state 2 so one press starts one stage; state 1 leaves it
                // as it is.
                GameApp.currentKey = 0;
        }
    }

/**
	 * Reads the stage cue data from the {@code .jt} file and primes the cue
	 * timeline along with the companion animators. If parsing fails, the screen
	 * falls back to a pre-defined script so the show can still play.
	 *
	 * @param stagePath resource path of the `.jt` file
	 */
	private void loadStage(String stagePath) {
        try {
            // getResourceAsStream returns null for a missing resource; the following read then
            // throws and the catch installs the fallback cues.
            InputStream in = this.getClass().getResourceAsStream(stagePath);
            // Two-byte little-endian length that counts itself, so bytes 0x20 0x00 give 32 and 30
            // more bytes are read.
            int length = in.read() & 255 | (in.read() & 255) << 8;
            byte[] data = new byte[length - 2];
            new DataInputStream(in).readFully(data);
            ByteReader reader = new ByteReader(data);
            // One header byte is skipped; the next two give the cue count.
            reader.readUnsigned(1);
            int cueCount = reader.readUnsigned(2);
            // One extra row: row 0 keeps {0, 0} and the file's cues fill rows 1 to cueCount.
            this.cues = new int[cueCount + 1][2];
            int row = 1;

            // Each cue takes three 4-byte values and only the middle one is kept: its top 24 bits
            // are the time and its low 8 bits the type, so 0x00138805 yields time 5000 and type 5.
            for (int i = 1; i <= cueCount * 3; ++i) {
                int value = reader.readUnsigned(4);
                if (i % 3 == 2) {
                    this.cues[row][0] = value >> 8 & 16777215;
                    this.cues[row][1] = value & 255;
                    ++row;
                }
            }

            // The same array is shared with PlayerData and both side dancers, so all three follow
            // one timeline.
            PlayerData.getInstance().setKeyframes(this.cues);
            this.leftDancer.setKeyframes(this.cues);
            this.rightDancer.setKeyframes(this.cues);
            in.close();
        } catch (Exception e) {
            // Fallback timeline with types 0, 1, 3 and 1 at 0, 5, 10 and 18 seconds; none is 4, 5
            // or 6, so no stage effect fires, but all three animators still get a table.
            this.cues = new int[4][2];
            this.cues[0][1] = 0;
            this.cues[0][0] = 0;
            this.cues[1][0] = 5000;
            this.cues[1][1] = 1;
            this.cues[2][0] = 10000;
            this.cues[2][1] = 3;
            this.cues[3][0] = 18000;
            this.cues[3][1] = 1;
            this.leftDancer.setKeyframes(this.cues);
            this.rightDancer.setKeyframes(this.cues);
            PlayerData.getInstance().setKeyframes(this.cues);
        }
    }

	public final void hide() {
		// Drops the images and shared dance resources and returns to loading at step 0; the next
		// show() call then loads nothing, and the one after runs step 1, which reinitialises the
		// session.
		this.background = null;
		this.upLight1 = null;
		this.upLight2 = null;
		this.fire = null;
		this.lift = null;
		DanceResources.getInstance().release();
		this.state = 0;
		this.step = 0;
		// lights is still null if the screen is hidden before step 4 creates it.
		if (this.lights == null) {
			return;
		}
		for (int i = 0; i < this.lights.length; ++i) {
			this.lights[i] = null;
		}
		this.lights = null;
	}

	/**
	 * Draws the sweeping light ray animation started by the cue timeline.
	 */
	private void drawLines() {
		// lineFrame is incremented first, so remainders 1 to 6 draw six patterns in turn;
		// remainder 0 draws nothing and ends the effect once lineFrame is past 35, which first
		// happens at 42, after six cycles.
		if (!this.lineActive) {
			return;
		}
		++this.lineFrame;
		// Remainders 1, 3 and 5 fan green rays from (121, 190) to five edge points each; 2, 4 and
		// 6 draw separate violet lines.
		if (this.lineFrame % 7 == 1) {
			int[][] ends = new int[][]{{0, 50}, {0, 234}, {178, 37}, {240, 122}, {238, 235}};
			this.graphics.setColor(65280);
			for (int i = 0; i < ends.length; ++i) {
				this.graphics.drawLine(121, 190, ends[i][0], ends[i][1]);
			}
		} else if (this.lineFrame % 7 == 2) {
			this.graphics.setColor(239, 125, 255);
			int[][] rays = new int[][]{{78, 27, 239, 165}, {29, 27, 0, 162}};
			for (int i = 0; i < rays.length; ++i) {
				this.graphics.drawLine(rays[i][0], rays[i][1], rays[i][2], rays[i][3]);
			}
		} else if (this.lineFrame % 7 == 3) {
			int[][] ends = new int[][]{{24, 27}, {211, 27}, {239, 153}, {133, 225}, {0, 174}};
			this.graphics.setColor(65280);
			for (int i = 0; i < ends.length; ++i) {
				this.graphics.drawLine(121, 190, ends[i][0], ends[i][1]);
			}
		} else if (this.lineFrame % 7 == 4) {
			this.graphics.setColor(239, 125, 255);
			int[][] rays = new int[][]{{139, 28, 0, 194}, {187, 27, 240, 135}};
			for (int i = 0; i < rays.length; ++i) {
				this.graphics.drawLine(rays[i][0], rays[i][1], rays[i][2], rays[i][3]);
			}
		} else if (this.lineFrame % 7 == 5) {
			int[][] ends = new int[][]{{96, 27}, {240, 90}, {240, 200}, {65, 225}, {0, 104}};
			this.graphics.setColor(65280);
			for (int i = 0; i < ends.length; ++i) {
				this.graphics.drawLine(121, 190, ends[i][0], ends[i][1]);
			}
		} else if (this.lineFrame % 7 == 6) {
			this.graphics.setColor(239, 125, 255);
			this.graphics.drawLine(112, 27, 80, 224);
		} else if (this.lineFrame > 35) {
			this.lineActive = false;
		}
	}

	/**
	 * Draws the scrolling text for the current choice, two lines at a time,
	 * typing them out and then fading them before moving on.
	 */
	private void drawLyrics() {
		// Choice 2 gets no text in step 10, so nothing is drawn for it.
		if (this.lyrics == null) {
			return;
		}
		if (this.choice == 3) {
			this.graphics.setColor(15970135);
		} else {
			this.graphics.setColor(16777215);
		}
		// One character is revealed every two paints; i counts across both lines of the pair.
		int i = ++this.charCount / 2;
		// Phase 1 types the first line: with a 20-character line, i from 0 to 19 shows that many
		// characters.
		if (this.lyricLine >= 0 && this.lyricLine < this.lyrics.length && i < this.lyrics[this.lyricLine].length()) {
			this.graphics.drawString(this.lyrics[this.lyricLine].substring(0, i), 20, 250, 0);
		} else if (this.lyricLine + 1 < this.lyrics.length
				&& i < this.lyrics[this.lyricLine + 1].length() + this.lyrics[this.lyricLine].length()) {
			this.graphics.drawString(this.lyrics[this.lyricLine], 20, 250, 0);
			this.graphics.drawString(
					this.lyrics[this.lyricLine + 1].substring(0, i - this.lyrics[this.lyricLine].length()),
					20, 250 + GameData.lineHeight, 0);
		} else if (this.lyricLine + 1 < this.lyrics.length && i < this.lyrics[this.lyricLine + 1].length()
				+ this.lyrics[this.lyricLine].length() + 10) {
			i = i - (this.lyrics[this.lyricLine + 1].length() + this.lyrics[this.lyricLine].length()) + 1;
			this.graphics.setColor(255 / i, 255 / i, 255 / i);
			this.graphics.drawString(this.lyrics[this.lyricLine], 20, 250, 0);
			this.graphics.drawString(this.lyrics[this.lyricLine + 1], 20, 250 + GameData.lineHeight, 0);
		} else {
			// After the fade the next pair starts; with an odd line count the last line is typed
			// in phase 1, then faded alone below over the same ten steps.
			if (this.lyricLine + 1 < this.lyrics.length) {
				this.lyricLine += 2;
				this.charCount = 0;
				return;
			}
			if (this.lyricLine + 1 == this.lyrics.length && i < this.lyrics[this.lyricLine].length() + 10) {
				i = i - this.lyrics[this.lyricLine].length() + 1;
				this.graphics.setColor(255 / i, 255 / i, 255 / i);
				this.graphics.drawString(this.lyrics[this.lyricLine], 20, 250, 0);
			} else if (this.lyricLine + 1 == this.lyrics.length && i >= this.lyrics[this.lyricLine].length() + 10) {
				// Moving past the end makes every branch fail, so no more text is drawn.
				this.lyricLine += 2;
				this.charCount = 0;
				return;
			}
		}
	}

	/**
	 * Loads the screen's resources one step per call while loading, then
	 * leaves the screen once the sound player reports PREFETCHED.
	 */
	public final void show() {
		switch (this.state) {
		case 0:
			if (this.step == 1) {
				// Clearing startTime keeps elapsed at 0 in paint until startShow sets it.
				this.startTime = 0;
				this.cues = null;
				this.cueIndex = 0;
				this.lyricLine = 0;
				this.charCount = 0;
				this.lyrics = null;
				// The dancer is reset and the side dancers are recreated here so the cue data loaded
				// in step 4 attaches to fresh animators.
				PlayerData.getInstance().clearSession();
				PlayerData.getInstance().setType(2);
				this.leftDancer = new SpriteAnimator(3);
				this.rightDancer = new SpriteAnimator(3);
				this.background = GraphicsUtil.loadImage("/image/concert/back.png");
			} else if (this.step == 2) {
				DanceResources.getInstance().loadImages(2);
				DanceResources.getInstance().loadImages(3);
			} else if (this.step == 3) {
				DanceResources.getInstance().loadData(2, 1);
				DanceResources.getInstance().loadData(2, 0);
				DanceResources.getInstance().loadData(2, 2);
				DanceResources.getInstance().loadData(3, 1);
				DanceResources.getInstance().loadData(3, 0);
				DanceResources.getInstance().loadData(3, 2);
			} else if (this.step == 4) {
				this.upLight1 = GraphicsUtil.loadImage("/image/concert/uplight1.png");
				this.upLight2 = GraphicsUtil.loadImage("/image/concert/uplight2.png");
				this.fire = GraphicsUtil.loadImage("/image/concert/fire.png");
				this.lift = GraphicsUtil.loadImage("/image/concert/lift.png");
				// Cue loading must follow the side dancers' creation in step 1, since it hands the cues
				// to both of them.
				this.loadStage(new StringBuffer().append("/data/star/").append(this.songId).append(".jt").toString());
				// Only the array is made here; step 5 fills its seven slots.
				this.lights = new Image[7];
			} else if (this.step == 5) {
				for (int i = 0; i < this.lights.length; ++i) {
					this.lights[i] = GraphicsUtil.loadImage(
							new StringBuffer().append("/image/concert/light").append(i + 1).append(".png").toString());
				}
			} else if (this.step != 6 && this.step != 7) {
				if (this.step == 8) {
					// Step 8 loads the song named by songId; step 9 queries SaveStore and ignores
					// the result.
					SoundPlayer.getInstance().playMidi(
							new StringBuffer().append("/song/star/").append(this.songId).append(".mid").toString(), 1);
				} else if (this.step == 9) {
					SaveStore.getInstance().isFreshInstall();
				} else if (this.step == 10)
					
					if (this.choice == 1) {
						this.lyrics = GraphicsUtil.wrapText("这是您的一场精彩绝伦的演唱会,现在您已经是世界公认的超级舞神,您的名字家喻户晓.您发明的舞步已经成了现今最流行的舞蹈.|我们在赞誉的同时,也要说明,您是靠个人拼搏一步一个脚印的走过来的,让我们看看您这位超级明星的舞神传说吧.",200);
					} else if (this.choice == 2) {
						this.lyrics = null;
					} else if (this.choice == 3) {
						this.lyrics = GraphicsUtil.wrapText(new StringBuffer().append("这是您的一场精彩绝伦的演唱会,现在您已经是世界公认的超级舞神,您的名字家喻户晓.您发明的舞步已经成了现今最流行的舞蹈. |根据您的表现，您获得了").append(GraphicsUtil.getTierLabel()).toString(),200);
					}
			}



			this.step++;
			// After the 25th call startShow sets step back to 0 and enters state 1, so the
			// progress view sees steps 0 to 24.
			if (this.step >= 25) {
				this.startShow(1);
			}
			break;
		case 1:
			// Once music reports PREFETCHED, some paths only mark songEnded; the last branch
			// replays the song with reset timers and side dancers instead.
			if (this.choice != 1 && this.startTime != 0 && SoundPlayer.getInstance().getState() == Player.PREFETCHED && this.songEnded == 0 && (songId == 4 || songId == 7)) {
				songEnded++;
			} else if (choice ==1 && this.startTime != 0 && SoundPlayer.getInstance().getState() == Player.PREFETCHED&&songEnded==0) {
				songEnded++;
			}else if (this.startTime != 0 && SoundPlayer.getInstance().getState() == Player.PREFETCHED&&songEnded==0) {
				songEnded++;
				// The replay restarts the dancer session, both side animators and startTime, so
				// elapsed is measured from the restarted song.
				PlayerData.getInstance().clearSession();
				this.leftDancer.reset();
				this.rightDancer.reset();
				SoundPlayer.getInstance().replay();
				this.startTime = (int) System.currentTimeMillis();
			}
			// songEnded reaches 1 on the first PREFETCHED state, so with no replay the screen is
			// left in that same call.
			if (songEnded == 1 && this.startTime != 0 && SoundPlayer.getInstance().getState() == Player.PREFETCHED) {
				SoundPlayer.getInstance().stop();
				screenManager.showScreen(nextScreen);
				if (choice == 3) {
					screenManager.titleScene.returnState = 5 + PlayerData.getInstance().difficulty;
				}
			}
			break;
		}
	}
	/**
	 * Marks the show start: stores the clock for elapsed, starts playback, clears songEnded and
	 * step, and enters state 1.
	 */
	private void startShow(int state) {
		startTime = (int)System.currentTimeMillis();
		SoundPlayer.getInstance().play();
		songEnded=0;
		step = 0;
		this.state = 1;
	}
	public final void back() {
		// Stops the music and leaves like key -7 in update: choices 1 and 3 go to nextScreen,
		// choice 3 also setting the title return state, and choice 2 goes to screen 3 with home
		// state 12; any other choice only stops the music.
		SoundPlayer.getInstance().stop();
		if (choice ==1) {
			screenManager.showScreen(nextScreen);
		}else if (choice == 3) {
			screenManager.showScreen(nextScreen);
			screenManager.titleScene.returnState = 5 + PlayerData.getInstance().difficulty;
		}
		else if (choice == 2) {
			screenManager.showScreen(3);
			screenManager.homeScene.defaultState = 12;
		}
	}
}
