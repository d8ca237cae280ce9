/*
 * Drives a keyframed sprite built from several image parts. Keyframe rows of {time, id} are
 * consumed in order by one of the advance methods, which switch the current frame (an entry of the
 * DanceResources action data for this type) and may play a sound. Each draw call times the frame's
 * steps, composes the step's pattern from image slices, and may add a three-step overlay.
 * setKeyframes must be called before any advance method, and excludedFrames before
 * advanceKeyframe. Timing counts draw calls, so animation speed follows the draw rate.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimator {

  /**
   * Types 0 and 2 select the male/boy sprite data and all other types the female/girl data; types
   * 2 and 3 never show the overlay.
   */
  protected int     type;

  public int        frame = 0;

  public int        frameTime = 0;

  public int        step = 0;

  /**
   * Set only by draw, so it stays 0 after setFrame until the next draw, and resumePending cannot
   * fire before then.
   */
  private int       stepCount = 0;

  public boolean    ended;

  private int[][]   keyframes;

  protected int     sequenceIndex;

  /**
   * When true, draw holds the last step once a frame ends instead of returning to step 0.
   */
  private boolean   looping;

  /**
   * Marks that pendingFrame should replace startFrame once startFrame reaches its last step.
   */
  private boolean   pending;

  private int       startFrame;

  private int       pendingFrame;

  /**
   * playSoundForId reads this on the PlayerData instance to decide whether sounds play.
   */
  private int       state;

  public int[]      excludedFrames;

  private boolean   effectActive;

  private int       effectStep;

  // frames that start the effect overlay when entered
  private int[]     effectFrames = new int[] {8};

  public SpriteAnimator() {
  }

  public SpriteAnimator(int type) {
    this.type = type;
  }

  public final void reset() {
    this.frame = 0;
    this.frameTime = 0;
    this.step = 0;
    this.stepCount = 0;
    this.ended = false;
    this.sequenceIndex = 0;
    this.looping = false;
    this.pending = false;
    this.startFrame = 0;
    this.pendingFrame = 0;
  }

  /**
   * For example, start(8, 7) plays frame 8 and then, through resumePending, frame 7. startFrame is
   * stored even if setFrame rejects it as out of range.
   */
  public final void start(int start, int pending) {
    this.ended = false;
    this.pending = true;
    this.startFrame = start;
    this.pendingFrame = pending;
    this.setFrame(start);
  }

  public final void resumePending() {
    if (!this.pending) return;
    // Fires only while the start frame is on its last step, so it must be called between draws
    // during that step.
    if (this.frame == this.startFrame && this.step == this.stepCount - 1) {
      this.setFrame(this.pendingFrame);
      this.pending = false;
     
    }
  }

  /**
   * Maps a keyframe id to its key in PlayerData.keyActions; an id not found falls back to index 0.
   */
  private static void playSoundForId(int id) {
    // PlayerData is itself a SpriteAnimator; its state selects whether sounds play
    if (PlayerData.getInstance().getState() != 1 && PlayerData.getInstance().getState() != 3) return;
    // The search stops at the first key whose action id matches.
    int wav = 0;
    for (int i = 0; i < PlayerData.getInstance().keyActions.length; i++)
      if (PlayerData.getInstance().keyActions[i] == id) {
        wav = i;
        break;
      }
    SoundPlayer.getInstance().playSoundEffect(wav);
  }

  public void advanceKeyframe(int time) {
    
    // At most one keyframe is consumed per call: if time has passed two entries, the second
    // applies on the next call.
    if (this.sequenceIndex < this.keyframes.length) {
      if (time >= this.keyframes[this.sequenceIndex][0]) {
        this.setFrame(this.keyframes[this.sequenceIndex][1]);
        // Excluded frames turn looping off and play no sound; excludedFrames must be set or this
        // throws.
        if (this.isExcluded(this.keyframes[this.sequenceIndex][1])) this.looping = false;
        else {
          playSoundForId(this.keyframes[this.sequenceIndex][1]);
          this.looping = true;
        }
        this.sequenceIndex++;
        
      }
      
    }

  }

  public final void advanceKeyframeOptionalSound(int time, boolean allowSound) {
    
    if (this.sequenceIndex < this.keyframes.length && time >= this.keyframes[this.sequenceIndex][0]) {
      // A pending frame of 0 sends the animation back to frame 0 after this frame's last step,
      // once resumePending runs.
      this.start(this.keyframes[this.sequenceIndex][1], 0);
      if (allowSound) playSoundForId(this.keyframes[this.sequenceIndex][1]);
      this.sequenceIndex++;
      
    }

  }

  public final void applyKeyframeAction(int time) {
    if (this.sequenceIndex < this.keyframes.length) {
      if (time >= this.keyframes[this.sequenceIndex][0]) {
        int action = this.keyframes[this.sequenceIndex][1];
        // Maps action ids to frames: 1→2, 2→6, 3→8 then 7, any id ≥ 7 → id−4 (7→3, 10→6), and 0→0.
        // Ids 4 to 6 and negatives consume the keyframe without changing frames.
        if (action == 1) this.setFrame(2);
        else if (action == 2) this.setFrame(6);
        else if (action == 3) this.start(8, 7);
        else if (action >= 7) this.setFrame(action - 4);
        else if (action == 0) this.setFrame(0);
        this.sequenceIndex++;
        
      }
      
    }

  }

  protected final boolean isExcluded(int id) {
    boolean excluded = false;
    for (int i = 0; i < this.excludedFrames.length; i++) {
      if (id == this.excludedFrames[i]) {
        excluded = true;
        break;
      }
    }
    return excluded;
  }

  public final void setFrame(int frame) {
    short[][] actionData = DanceResources.getInstance().getActionData(this.type);
    // An out-of-range frame keeps the current frame, but the timing below still resets, so that
    // frame restarts at step 0.
    if (frame >= 0 && frame < actionData.length) {
      // Entering an effect frame while the overlay already runs does not restart it.
      if (!this.effectActive) {
        for (int i = 0; i < this.effectFrames.length; i++) {
          if (frame == this.effectFrames[i]) {
            this.effectActive = true;
            this.effectStep = 0;
            break;
          }
        }
      }
      this.frame = frame;
    }
    this.frameTime = 0;
    this.step = 0;
    this.stepCount = 0;
  }

  public final void draw(Graphics g, int x, int y) {
    Image actorSprite = this.type != 0 && this.type != 2 ? DanceResources.getInstance().femaleSprite : DanceResources.getInstance().maleSprite;
    short[][] actionData = DanceResources.getInstance().getActionData(this.type);
    short[][] partParams = this.type != 0 && this.type != 2 ? DanceResources.getInstance().girlPictureData : DanceResources.getInstance().boyPictureData;
    short[][] sliceRects = this.type != 0 && this.type != 2 ? DanceResources.getInstance().girlImageData : DanceResources.getInstance().boyImageData;
    // Each action row holds three shorts per step: [step*3] is the step's length in draw calls and
    // [step*3+2] its pattern index. With row {3,_,5,4,_,6}, pattern 5 shows on three draws and the
    // fourth switches to pattern 6.
    this.stepCount = actionData[this.frame].length / 3;
    if (this.frameTime >= actionData[this.frame][this.step * 3]) {
      // On the last step, ended becomes true; a non-looping frame wraps to step 0, while a looping
      // one keeps redrawing its last step.
      if (this.step == this.stepCount - 1) {
        this.ended = true;
        if (!this.looping) {
          this.step = 0;
        }
      }
      else {
        this.ended = false;
        this.step++;
      }
      this.frameTime = 0;
    }
    short patternIndex = actionData[this.frame][this.step * 3 + 2];
    // Each part uses seven shorts: a 2×2 matrix, a destination x and y, and a slice index. The
    // mirrored cases pass codes 2, 1 and 3, equal to MIDP's Sprite.TRANS_MIRROR,
    // TRANS_MIRROR_ROT180 and TRANS_ROT180. Right or bottom anchors make the part extend from its
    // origin as a reflection would. Any other matrix draws nothing.
    int partCount = partParams[patternIndex].length / 7;
    for (int i = 0; i < partCount; i++) {
      short dstX = partParams[patternIndex][i * 7 + 4];
      short dstY = partParams[patternIndex][i * 7 + 5];
      short w = sliceRects[partParams[patternIndex][i * 7 + 6]][2];
      short h = sliceRects[partParams[patternIndex][i * 7 + 6]][3];
      short srcY = sliceRects[partParams[patternIndex][i * 7 + 6]][1];
      short srcX = sliceRects[partParams[patternIndex][i * 7 + 6]][0];
      short m0 = partParams[patternIndex][i * 7];
      short m1 = partParams[patternIndex][i * 7 + 1];
      short m2 = partParams[patternIndex][i * 7 + 2];
      short m3 = partParams[patternIndex][i * 7 + 3];
      if (m0 == 1 && m1 == 0 && m2 == 0 && m3 == 1) GraphicsUtil.drawRegion(g, actorSprite, dstX + x, dstY + y, w, h, srcY, srcX);
      else if (m0 == -1 && m1 == 0 && m2 == 0 && m3 == 1) GraphicsUtil.drawRegion(g, actorSprite, w, h, srcY, srcX, 2, dstX + x, dstY + y, Graphics.TOP | Graphics.RIGHT);
      else if (m0 == 1 && m1 == 0 && m2 == 0 && m3 == -1) GraphicsUtil.drawRegion(g, actorSprite, w, h, srcY, srcX, 1, dstX + x, dstY + y, Graphics.BOTTOM | Graphics.LEFT);
      else if (m0 == -1 && m1 == 0 && m2 == 0 && m3 == -1) GraphicsUtil.drawRegion(g, actorSprite, w, h, srcY, srcX, 3, dstX + x, dstY + y, Graphics.BOTTOM | Graphics.RIGHT);
    }
    // The overlay sits 95 pixels above the sprite position and shows rows 0, 1 and 2 of effects on
    // three successive draws, then switches off.
    y -= 95;
    if (this.effectActive && this.type != 2 && this.type != 3) {
      int[][] effects = {{0, 0, 38, 19}
                        , {0, 19, 38, 28}
                        , {0, 47, 38, 27}};
      GraphicsUtil.drawRegion(g, DanceResources.getInstance().soundIcon, x, y, effects[this.effectStep][0], effects[this.effectStep][1], effects[this.effectStep][2], effects[this.effectStep][3]);
      this.effectStep++;
      if (this.effectStep >= 3) this.effectActive = false;
    }
    else this.effectStep = 0;
    // Incremented after drawing, so the duration check on the next call counts completed draws.
    this.frameTime++;
  }

  public final int[][] getKeyframes() {
    return this.keyframes;
  }

  public final void setKeyframes(int[][] keyframes) {
    this.keyframes = keyframes;
  }

  public final int getState() {
    return this.state;
  }

  public final void setState(int state) {
    this.state = state;
  }

  public final boolean isLooping() {
    return this.looping;
  }

  public final void setLooping(boolean looping) {
    // Also sets the shared PlayerData finished flag to the opposite value; advanceKeyframe changes
    // looping without touching that flag.
    PlayerData.getInstance().finished = !looping;
    this.looping = looping;
  }

  public final void stopEffect(boolean inactive) {
    // Ends the overlay at once; entering frame 8 later starts it again.
    this.effectActive = false;
  }
}
