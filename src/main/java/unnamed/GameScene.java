/*
 * Runs one rhythm-game round as a three-phase screen held in `phase`: 0 loads resources one group
 * per show() call, 2 plays a scripted teaching sequence, and 1 plays the song and then settles
 * money, days, creativity and gift flags. paint() dispatches by phase to the progress view, the
 * script interpreter or updateGame, and every drawing helper uses the Graphics that paint()
 * stored. changePhase resets the shared counters, clock, key and score when switching phases.
 * hide() drops images, stops sound and sets phase and counter back to 0, so the next show()
 * reloads everything. Phase 0 picks teaching only when this stage's bit is clear in the stored
 * "teach" flags; finishing the script sets that bit.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class GameScene implements Screen {

   /**
    * Good feedback animation. setState turns it on and resets goodTimer only if it was off;
    * updateGame adds one to goodTimer per call and turns it off on the ninth.
    */
   private boolean goodShowing ;
   private int goodTimer ;
   /**
    * Bad feedback animation, driven like the good one: badTimer counts calls, and the ninth turns
    * it off.
    */
   private boolean badShowing ;
   private int badTimer ;
   /**
    * Bit position in the stored teach flags, and the row of GameData.unlockRequirements that is
    * charged when the round is settled.
    */
   int stageIndex;
   /**
    * 0 loads, 1 plays the song, 2 runs the teaching script. Only changePhase and hide change it.
    */
   private int phase = 0;
   /**
    * Shared frame counter: the load step in phase 0, the song-start countdown in updateGame, and
    * the grow animation in openDialogBox. changePhase sets it back to 0 on each phase switch.
    */
   private int counter = 0;
   /**
    * Song start in milliseconds, truncated to int. 0 means the song has not started, and elapsed
    * time is then neither computed nor drawn.
    */
   private int startTime = 0;
   private TrackSet tracks = null;
   /**
    * 0 while the song plays for the first time. updateGame sets it to 1 after restarting a stopped
    * song, and show() in phase 1 settles the round only at 1.
    */
   private int loadStatus;
   private Image headBackImage;
   private Image backImage;
   private Image iconImage;
   /**
    * Nine badge images; index i is drawn when bit i of PlayerData.flags is set.
    */
   private Image[] badgeImages;
   /**
    * Sheet with three ring crops (29, 43x44 and 50x55 pixels) used for the flash and for the beat
    * ring.
    */
   private Image ringImage;
   private Image headImage;
   private Image wordBigImage;
   private Image wordSmallImage;
   /**
    * The word, digit and army-word sheets come in normal, big and small variants, and drawSymbol
    * picks one by printType.
    */
   private Image wordImage;
   private Image actionWordWhite;
   private Image actionWordRed;
   private Image numBigImage;
   private Image numSmallImage;
   private Image numImage;
   private Image wordArmyBigImage;
   private Image wordArmySmallImage;
   private Image wordArmyImage;
   private GameApp host;
   /**
    * Consecutive updateGame calls that found the player PREFETCHED while loadStatus is 0. At 10
    * the song is restarted.
    */
   private int tickCount = 0;
   /**
    * Mode 3 scores 3 per hit instead of 5, loads only player entries, shows dialog text 10 during
    * play and forces character state 3.
    */
   private int mode;
   /**
    * Set at the start of each paint(); helpers called outside paint would draw with the previous
    * frame's Graphics.
    */
   private Graphics graphics;
   /**
    * Character animation state, used as a row index into patterns, so it must stay 0 to 3.
    * setState also triggers good or bad feedback.
    */
   private int state = 0;
   /**
    * Counts kind-1 moves during a type 3 script step until the count in column 1 of the step is
    * reached.
    */
   private int hitCount;
   /**
    * Each row is one or more groups of six: source x, source y, width, height, then x and y
    * offsets from (25, 240), in the order drawCharacter passes them. Rows of 12 or 18 values draw
    * two or three regions layered in order.
    */
   private int[][] headFrames = { { 0, 0, 27, 35, 0, 0}, 
                                  { 54, 0, 28, 35, 0, 0, 97, 18, 3, 9, 23, -2},
                                  { 54, 0, 28, 35, 0, 0, 85, 16, 11, 12, 18, -4}, 
                                  { 54, 0, 28, 35, 0, 0, 97, 18, 3, 9, 25, -4},
                                  { 54, 0, 28, 35, 0, 0, 85, 16, 11, 12, 21, -6}, 
                                  { 54, 0, 28, 35, 0, 0, 97, 18, 3, 9, 30, -7},
                                  { 0, 0, 27, 35, 0, 0, 85, 8, 8, 8, 10, 24},
                                  { 27, 0, 27, 35, 0, 0, 95, 0, 4, 4, 21, 10}, 
                                  { 27, 0, 27, 35, 0, 0, 85, 0, 9, 8, 23, -5}, 
                                  { 27, 0, 27, 35, 0, 0, 93, 8, 9, 8, 24, -7}, 
                                  { 0, 0, 27, 35, 0, 0, 85, 28, 15, 7, 7, 12},
                                  { 0, 0, 27, 35, 0, 0, 85, 8, 8, 8, 10, 24, 85, 28, 15, 7, 7, 12}};

   /**
    * One animation cycle per state 0 to 3. Each entry indexes a row of headFrames and advances one
    * per frame.
    */
   private int[][] patterns = { { 0}, 
                                { 1, 2, 3, 4, 5}, 
                                { 7, 8, 9},
                                { 0, 6, 0, 6, 0, 6, 0, 10, 6, 0, 6, 0, 0, 0, 0, 0, 11, 0, 6, 0, 6, 0, 6, 0, 6, 0, 10, 0}};
   /**
    * Current position in patterns[state]. setState resets it to 0.
    */
   private int patternPos;
   private Image moneyImage;
   private Image numPImage;
   private Image signImage;
   /**
    * Longest symbol sequence seen since the track last returned nothing. A longer one sets
    * flashing and starts the three-frame ring flash in drawTrack.
    */
   private int longestSequence = 0;
   private boolean flashing;
   private Image goodImage;
   private Image badImage;
   /**
    * Calls waited after the restarted song stops, up to 25, before the round is settled.
    */
   private int resultTimer;
   /**
    * Its first character is skipped and the rest is parsed as an index into GameData.scripts and
    * GameData.effectFiles. The whole id also forms the song data directory path.
    */
   String songId;
   /**
    * Teaching script rows. Column 0 is the step type from 0 to 5, and the other columns are that
    * type's arguments: text index, song step indexes, or jump targets.
    */
   private int[][] script;
   private int stepIndex;
   /**
    * Score when good feedback last started. setState shows good again only after the score differs
    * from it.
    */
   private int lastScore;
   /**
    * Typewriter state for typeMessage: wrapped text, the first of the two visible lines, and the
    * characters revealed across those two lines.
    */
   private String[] messageLines;
   private int lineIndex;
   private int charCount;
   private int score;
   /**
    * Its parity picks the "0" or "1" set of song data files. The full value names the MIDI file
    * and the slot passed to occupySlot.
    */
   public int songNumber;
   private int scoreGain;
   /**
    * Step to resume at once the current step ends, 0 meaning none. advanceScript prefers it over
    * the next row.
    */
   private int pendingStep;
   /**
    * Wrapped dialog text 10, wrapped once and kept for the mode 3 play box until hide().
    */
   private String[] dialogLines;
   /**
    * Beat steps reveal symbols as this rises from 0 to 14.
    */
   private int beatCount;
   private int flashFrames;

   /**
    * Only the host is stored here; tracks, images and sound are created during the phase 0 loading
    * steps of show().
    */
   public GameScene(GameApp host) {
      this.host = host;
   }

   /**
    * The score is three times the hit count in mode 3 and five times it in the other modes.
    * For example, 20 hits give a score of 60 or 100.
    */
   private void computeScore() {
      // Uses the hit count kept in PlayerData, which is a different counter from this class's
      // hitCount used by script steps.
      if(this.mode == 3) {
         this.score = PlayerData.getInstance().hitCount * 3;
      } else {
         this.score = PlayerData.getInstance().hitCount * 5;
      }

   }

   /**
    * Draws beatCount / 3 + 1 symbols from a fixed list 28 pixels apart. The last one is emphasised
    * by beatCount % 3: a remainder of 1 uses the big or white style and 2 the small style, with
    * printTypes 3 and 4 when it is the fifth symbol. For example, beatCount 7 draws three symbols
    * and the third one big.
    */
   private void drawBeats(int x, int y) {
      byte[] actions = new byte[]{17, 18, 11, 19, 1};
      // beatCount stops at 14, so the length is at most 14 / 3 + 1 = 5 and never exceeds the five
      // actions.
      byte[] symbols = new byte[this.beatCount / 3 + 1];

      int i;
      for(i = 0; i < symbols.length; ++i) {
         symbols[i] = actions[i];
      }

      for(i = 0; i < symbols.length; ++i) {
         if(i < symbols.length - 1) {
            this.drawSymbol(symbols[i], x + i * 28, y, 0);
         } else if(i == symbols.length - 1) {
            if(this.beatCount % 3 == 1 && i != 4) {
               this.drawSymbol(symbols[i], x + i * 28, y, 1);
            } else if(this.beatCount % 3 == 2 && i != 4) {
               this.drawSymbol(symbols[i], x + i * 28, y, 2);
            } else if(this.beatCount % 3 == 1 && i == 4) {
               this.drawSymbol(symbols[i], x + i * 28, y, 3);
            } else if(this.beatCount % 3 == 2 && i == 4) {
               this.drawSymbol(symbols[i], x + i * 28, y, 4);
            } else {
               this.drawSymbol(symbols[i], x + i * 28, y, 0);
            }
         }
      }

      // After 14 calls the sequence is complete. A type 4 step then ends at once, while a type 5
      // step keeps drawing the ring until typeMessage advances the script on a key press.
      if(this.beatCount < 14) {
         ++this.beatCount;
      } else if(this.script[this.stepIndex][0] == 4) {
         this.advanceScript();
      } else {
         if(this.script[this.stepIndex][0] == 5) {
            // With five symbols, the ring sits at x + 140 - 34 = x + 106, around the last symbol.
            GraphicsUtil.drawRegion(this.graphics, this.ringImage, x + 28 * symbols.length - 34, y - 11, 50, 0, 43, 44);
         }

      }
   }

   /**
    * Chooses the next step in a fixed order: a pending jump target first, then the next row, and
    * after the last row it ends teaching.
    */
   private void advanceScript() {
      if(this.pendingStep != 0) {
         this.stepIndex = this.pendingStep;
         this.pendingStep = 0;
         this.setState(0);
      } else if(this.stepIndex < this.script.length - 1) {
         ++this.stepIndex;
         this.setState(0);
      } else {
         if(this.mode == 3) {
            // Type 1 steps replace the track entries with script data, so the song's own player
            // and NPC data are loaded again before play starts.
            this.tracks.loadEntries("/data/song" + this.songId + "/" + this.songNumber % 2 + "player");
         } else {
            this.tracks.loadPaths("/data/song" + this.songId + "/" + this.songNumber % 2 + "player");
            this.tracks.loadEntriesInto("/data/song" + this.songId + "/" + this.songNumber % 2 + "npc1", this.tracks.npc1);
            this.tracks.loadEntriesInto("/data/song" + this.songId + "/" + this.songNumber % 2 + "npc2", this.tracks.npc2);
         }

         // Marks this stage as taught; for example, stageIndex 2 ORs in 4.
         int flags = SaveStore.loadTeachFlag();
         flags |= 1 << this.stageIndex;
         byte[] data = GraphicsUtil.toLittleEndianBytes(flags);
         // Any record store exception is swallowed. The bit then stays unsaved, and the next load
         // of this stage chooses teaching again.
         try {
            RecordStore rs = RecordStore.openRecordStore("teach", true);
            rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
         } catch (Exception e) {
         }

         this.changePhase(1);
      }

      this.messageLines = null;
      // Clearing the wrapped lines makes the next typeMessage call wrap the text of the new step
      // from its first character; a beat step counts its beats from the first again.
      this.charCount = 0;
      this.beatCount = 0;
   }

   /**
    * Types the current step's text two lines at a time at (65, 240), revealing one more character
    * per call. The confirm key first completes the visible pair, then moves to the next pair, and
    * after the last pair it advances the script.
    */
   private void typeMessage() {
      this.graphics.setColor(16777215);
      if(this.messageLines == null) {
         this.charCount = 0;
         this.lineIndex = 0;
         // Text index comes from column 1 of the step, wrapped to a width of 150.
         this.messageLines = GraphicsUtil.wrapText(GameData.dialogTexts[this.script[this.stepIndex][1]], 150);
      }

      ++this.charCount;
      // charCount runs across both visible lines. With lines "abcde" and "fgh", count 3 shows
      // "abc", count 6 shows "abcde" plus "f", and count 8 shows both lines in full with the
      // blinking marker.
      if(this.charCount < this.messageLines[this.lineIndex].length()) {
         this.graphics.drawString(this.messageLines[this.lineIndex].substring(0, this.charCount), 65, 240, 0);
      } else if(this.lineIndex + 1 < this.messageLines.length && this.charCount < this.messageLines[this.lineIndex].length() + this.messageLines[this.lineIndex + 1].length()) {
         this.graphics.drawString(this.messageLines[this.lineIndex], 65, 240, 0);
         this.graphics.drawString(this.messageLines[this.lineIndex + 1].substring(0, this.charCount - this.messageLines[this.lineIndex].length()), 65, 240 + GameData.lineHeight, 0);
      } else if(this.lineIndex + 1 < this.messageLines.length) {
         this.graphics.drawString(this.messageLines[this.lineIndex], 65, 240, 0);
         this.graphics.drawString(this.messageLines[this.lineIndex + 1], 65, 240 + GameData.lineHeight, 0);
         // The end marker is drawn only on even counts, so it blinks once the text is complete.
         if(this.charCount % 2 == 0) {
            this.graphics.drawString("\u25bc", 65 + GameData.textFont.stringWidth(this.messageLines[this.lineIndex + 1]), 240 + GameData.lineHeight, Graphics.TOP | Graphics.LEFT);
         }
      } else {
         this.graphics.drawString(this.messageLines[this.lineIndex], 65, 240, 0);
         if(this.charCount % 2 == 0) {
            this.graphics.drawString("\u25bc", 65 + GameData.textFont.stringWidth(this.messageLines[this.lineIndex]), 240, Graphics.TOP | Graphics.LEFT);
         }
      }

      // Both codes are accepted because update() rewrites -5 to KEY_NUM5 in place during phases 1
      // and 2.
      if(GameApp.currentKey == -5 || GameApp.currentKey == Canvas.KEY_NUM5) {
         // The first press completes the pair, a later press turns to the next pair or, if none is
         // left, ends the step.
         if(this.lineIndex + 1 < this.messageLines.length && this.charCount < this.messageLines[this.lineIndex].length() + this.messageLines[this.lineIndex + 1].length()) {
            this.charCount = this.messageLines[this.lineIndex].length() + this.messageLines[this.lineIndex + 1].length();
         } else if(this.charCount < this.messageLines[this.lineIndex].length()) {
            this.charCount = this.messageLines[this.lineIndex].length();
         } else if(this.lineIndex + 2 < this.messageLines.length) {
            this.lineIndex += 2;
            this.charCount = 0;
         } else {
            this.advanceScript();
         }

         // Consuming the key makes one press act only once, not on every following frame.
         GameApp.currentKey = 0;
      }

   }

   /**
    * Resets the character state as well, so the new mode starts from pattern 0.
    */
   public final void setMode(int mode) {
      this.mode = mode;
      this.state = 0;
   }

   /**
    * Also restarts the animation pattern. drawCharacter increments before reading, so a
    * multi-entry pattern shows its entry 1 first.
    */
   private void setState(int state) {
      this.state = state;
      this.patternPos = 0;
      // Mode 3 changes the animation state but never starts good or bad feedback.
      if(this.mode != 3) {
         System.out.println("last:" + this.lastScore + " now:" + this.score);
         // Good starts only while playing, for state 1, and when the score is 0 or has changed
         // since the last good. The current score is then recorded in lastScore.
         if(this.phase == 1 && this.state == 1 && (this.score == 0 || this.lastScore != this.score)) {
            System.out.println("good");
            // Its timer restarts only when good was not already showing, so a repeat while it
            // plays keeps the running animation.
            if(!this.goodShowing) {
               this.goodTimer = 0;
            }

            this.goodShowing = true;
            this.badShowing = false;
            this.lastScore = this.score;
         } else if(this.state == 2) {
            if(!this.badShowing) {
               this.badTimer = 0;
            }

            this.badShowing = true;
            this.goodShowing = false;
         }
      }
   }

   /**
    * Draws the head background and then the current frame of patterns[state], advancing one entry
    * per call.
    */
   private void drawCharacter(int x, int y) {
      // Outside teaching, mode 3 overrides whatever setState chose, so the character always loops
      // the long pattern 3 there.
      if(this.phase != 2 && this.mode == 3) {
         this.state = 3;
      }
      this.graphics.drawImage(this.headBackImage, 20, 237, 0);
      // Wraps around; for example, pattern 1 has five entries and plays 1, 2, 3, 4, 0, 1 and so
      // on.
      if(this.patternPos < this.patterns[this.state].length - 1) {
         ++this.patternPos;
      } else {
         this.patternPos = 0;
      }

      int patternIndex = this.patterns[this.state][this.patternPos];

      // Steps through the row six values at a time, one region per group.
      for(int s = 0; s < this.headFrames[patternIndex].length; s += 6) {
         GraphicsUtil.drawRegion(this.graphics, this.headImage, 25 + this.headFrames[patternIndex][s + 4], 240 + this.headFrames[patternIndex][s + 5], this.headFrames[patternIndex][s], this.headFrames[patternIndex][s + 1], this.headFrames[patternIndex][s + 2], this.headFrames[patternIndex][s + 3]);
      }

   }

   /**
    * Draws the symbols that tracks returns for the elapsed time, 28 pixels apart from (x, y), and
    * does nothing in mode 1.
    */
   private void drawTrack(int elapsed, int x, int y, int mode) {
      if(mode != 1) {
         this.graphics.setColor(16777215);
         byte[] actions;
         // An empty or null result resets the flash state in the else branch, so the next sequence
         // that appears can flash again.
         if((actions = this.tracks.buildMessageBytes(elapsed)) != null && actions.length > 0) {
            // A single symbol switches the character to state 3.
            if(actions.length == 1) {
               this.setState(3);
            }

            // The flash fires once for each new longest length, not on every frame that shows the
            // sequence.
            if(actions.length > this.longestSequence) {
               this.longestSequence = actions.length;
               this.flashing = true;
               this.flashFrames = 0;
            }

            int count = actions.length;

            int i;
            for(i = 0; i < count; ++i) {
               if(i < count - 1) {
                  this.drawSymbol(actions[i], x + i * 28, y, 0);
               } else if(i == count - 1) {
                  // The last symbol's style follows tracks.lineCount, with printTypes 3 and 4 used
                  // when it is the fifth symbol.
                  if(this.tracks.lineCount == 1 && i != 4) {
                     this.drawSymbol(actions[i], x + i * 28, y, 1);
                  } else if(this.tracks.lineCount == 2 && i != 4) {
                     this.drawSymbol(actions[i], x + i * 28, y, 2);
                  } else if(this.tracks.lineCount == 1 && i == 4) {
                     this.drawSymbol(actions[i], x + i * 28, y, 3);
                  } else if(this.tracks.lineCount == 2 && i == 4) {
                     this.drawSymbol(actions[i], x + i * 28, y, 4);
                  } else {
                     this.drawSymbol(actions[i], x + i * 28, y, 0);
                  }
               }
            }

            if(actions.length >= 5) {
               // centre of the ring drawn around the fifth symbol
               int centerY = y + 12;
               // x + 112 is where the fifth symbol starts (4 * 28).
               int centerX = x + 112 + 13;
               if(!this.flashing) {
                  return;
               }

               // Frames 1 to 3 draw growing ring crops centred on that point, and the fourth call
               // ends the flash.
               ++this.flashFrames;
               if(this.flashFrames == 1) {
                  GraphicsUtil.drawRegion(this.graphics, this.ringImage, centerX - 14, centerY - 14, 173, 0, 29, 29);
                  return;
               }

               if(this.flashFrames == 2) {
                  GraphicsUtil.drawRegion(this.graphics, this.ringImage, centerX - 21, centerY - 22, 50, 0, 43, 44);
                  return;
               }

               if(this.flashFrames == 3) {
                  GraphicsUtil.drawRegion(this.graphics, this.ringImage, centerX - 25, centerY - 27, 0, 0, 50, 55);
                  return;
               }

               this.flashing = false;
            }

         } else {
            this.flashing = true;
            this.longestSequence = 0;
            this.flashFrames = 0;
         }
      }
   }

   /**
    * Symbol ids span four sheets: 0 to 10 action words in 11 cells, 11 to 16 digits in 6 cells, 17
    * to 19 words in 3 cells and 20 to 26 army words in 7 cells. The id is rebased to a cell index
    * and each cell height is the sheet height divided by its cell count. For example, id 13 with
    * printType 2 draws cell 2 of numSmallImage 7 pixels lower.
    */
   private void drawSymbol(int id, int x, int y, int printType) {
      // Vertical offset for each printType from 0 to 4.
      int[] yOffsets = new int[]{0, -24, 7, -3, -1};
      Image sourceImage = null;
       int cellWidth = 0;
       int cellHeight = 0;
       if(id <= 10) {
         sourceImage = this.actionWordRed;
         // Action words change only colour: white for printTypes 1 and 3, red otherwise.
         if(printType == 1 || printType == 3) {
            sourceImage = this.actionWordWhite;
         }

         cellWidth = sourceImage.getWidth();
         cellHeight = sourceImage.getHeight() / 11;
      } else if(id <= 16) {
         sourceImage = this.numImage;
         if(printType == 1) {
            sourceImage = this.numBigImage;
         } else if(printType == 2) {
            sourceImage = this.numSmallImage;
         }

         cellWidth = sourceImage.getWidth();
         cellHeight = sourceImage.getHeight() / 6;
         id -= 11;
      } else if(id <= 19) {
         sourceImage = this.wordImage;
         if(printType == 1) {
            sourceImage = this.wordBigImage;
         } else if(printType == 2) {
            sourceImage = this.wordSmallImage;
         }

         cellWidth = sourceImage.getWidth();
         cellHeight = sourceImage.getHeight() / 3;
         id -= 17;
      } else if(id <= 26) {
         sourceImage = this.wordArmyImage;
         if(printType == 1) {
            sourceImage = this.wordArmyBigImage;
         } else if(printType == 2) {
            sourceImage = this.wordArmySmallImage;
         }

         cellWidth = sourceImage.getWidth();
         cellHeight = sourceImage.getHeight() / 7;
         id -= 20;
      }

      GraphicsUtil.drawRegion(this.graphics, sourceImage, x, y + yOffsets[printType], 0, id * cellHeight, cellWidth, cellHeight);
   }

   /**
    * Grows a white-bordered black box over successive calls and returns true only once it is fully
    * open. Callers draw their content only then. With show false nothing is drawn and false is
    * returned.
    */
   private boolean openDialogBox(boolean show) {
      boolean done = false;
      if(show) {
         // Rows are x, y, width and height. Row 0 is empty, so the first call draws nothing
         // visible.
         int[][] bounds = new int[][]{{0, 0, 0, 0}, {97, 255, 63, 2}, {57, 255, 143, 2}, {10, 255, 223, 2}, {10, 237, 223, 38}, {10, 223, 223, 66}};
         // Shares counter with the load and countdown logic; changePhase resets it, so the box
         // grows again after each phase switch.
         ++this.counter;
         if(this.counter >= 1 && this.counter <= 4) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(bounds[this.counter - 1][0], bounds[this.counter - 1][1], bounds[this.counter - 1][2], bounds[this.counter - 1][3]);
            this.graphics.setColor(0);
            // The black fill is inset one pixel inside the white one, which leaves a one-pixel
            // border.
            this.graphics.fillRect(bounds[this.counter - 1][0] + 1, bounds[this.counter - 1][1] + 1, bounds[this.counter - 1][2] - 2, bounds[this.counter - 1][3] - 2);
         } else if(this.counter == 5) {
            this.graphics.setColor(16777215);
            this.graphics.fillRect(bounds[this.counter - 1][0], bounds[this.counter - 1][1], bounds[this.counter - 1][2], bounds[this.counter - 1][3]);
            this.graphics.setColor(0);
            this.graphics.fillRect(bounds[this.counter - 1][0] + 1, bounds[this.counter - 1][1] + 1, bounds[this.counter - 1][2] - 2, bounds[this.counter - 1][3] - 2);
         } else if(this.counter >= 6) {
            // From the sixth call on, the final box is redrawn every frame and true is returned.
            done = true;
            this.graphics.setColor(16777215);
            this.graphics.fillRect(bounds[bounds.length - 1][0], bounds[bounds.length - 1][1], bounds[bounds.length - 1][2], bounds[bounds.length - 1][3]);
            this.graphics.setColor(0);
            this.graphics.fillRect(bounds[bounds.length - 1][0] + 1, bounds[bounds.length - 1][1] + 1, bounds[bounds.length - 1][2] - 2, bounds[bounds.length - 1][3] - 2);
         }
      }

      return done;
   }

   /**
    * Clears the 240x320 screen with a dark blue fill, draws the stage background and top bar, then
    * the three icons with money, fame and days left from PlayerData.
    */
   private void drawHud() {
      this.graphics.setColor(5, 31, 105);
      this.graphics.fillRect(0, 0, 240, 320);
      this.graphics.drawImage(this.backImage, 0, 31, 0);
      GraphicsUtil.drawRegion(this.graphics, this.backImage, 0, 0, 120, 265, 2, 120, 31, 0);
      int[] iconX = new int[]{2, 99, 184};
      int[] iconY = new int[]{1, 4, 1};
      GraphicsUtil.drawRegion(this.graphics, this.iconImage, iconX[0], iconY[0], 0, 0, 22, 20);
      GraphicsUtil.drawRegion(this.graphics, this.iconImage, iconX[1], iconY[1], 0, 20, 22, 18);
      GraphicsUtil.drawRegion(this.graphics, this.iconImage, iconX[2], iconY[2], 0, 38, 22, 23);
      GraphicsUtil.drawNumber(this.graphics, this.moneyImage, 29, 8, PlayerData.getInstance().money);
      GraphicsUtil.drawScoreDisplay(this.graphics, this.moneyImage, this.numPImage, this.signImage, 125, 8, PlayerData.getInstance().fame);
      int width = GraphicsUtil.drawNumber(this.graphics, this.moneyImage, 207, 8, PlayerData.getInstance().daysLeft);
      // Cell 10 of the 11-cell money digit sheet is placed right after the days number, using the
      // width returned by drawNumber.
      GraphicsUtil.drawRegion(this.graphics, this.moneyImage, width + 207, 8, 0, this.moneyImage.getHeight() / 11 * 10, this.moneyImage.getWidth(), this.moneyImage.getHeight() / 11);
   }

   /**
    * Draws one play-phase frame and drives the song clock, feedback animations and score display.
    */
   private void updateGame() {
      // The cap at 26 keeps counter from growing without end during play, and the song starts when
      // it reaches 25.
      if(this.counter < 26) {
         ++this.counter;
      }

      if(this.counter == 25) {
         // startTime and later readings are both truncated to int, so their int difference still
         // gives the elapsed milliseconds.
         this.startTime = (int)System.currentTimeMillis();
         SoundPlayer.getInstance().play();
      }

      // A PREFETCHED player means the song is no longer playing. After 10 such frames the song is
      // restarted, the track is reset, and loadStatus 1 lets show() finish the round.
      if(this.startTime != 0 && SoundPlayer.getInstance().getState() == Player.PREFETCHED && this.loadStatus == 0) {
         // The count must reach 10 before the song is treated as finished.
         ++this.tickCount;
         if(this.tickCount >= 10) {
            this.tickCount = 0;
            SoundPlayer.getInstance().replay();
            GameApp.currentKey = 0;
            this.startTime = (int)System.currentTimeMillis();
            this.loadStatus = 1;
            this.tracks.reset();
         }
      }

      this.drawHud();
      this.drawFlags();
      if(this.startTime != 0) {
         int position;
         // The player's last move kind is turned into a character state: 1 starts good and 2
         // starts bad through setState. finished is cleared so the move is handled once.
         if((this.phase == 2 || PlayerData.getInstance().finished) && PlayerData.getInstance().lastMoveKind != 0) {
            this.setState(PlayerData.getInstance().lastMoveKind);
            PlayerData.getInstance().finished = false;
         }

         position = (int)System.currentTimeMillis() - this.startTime;
         // Rounded down to 100 ms steps; for example, 1234 becomes 1200.
         position = position / 100 * 100;
         this.tracks.update(position, this.mode);
         this.drawTrack(position, 50, 104, this.mode);
      } else {
         PlayerData.getInstance().lastMoveKind = 0;
      }

      PlayerData.getInstance().draw(this.graphics, 180, 202);
      this.tracks.npc1.draw(this.graphics, 60, 202);
      this.tracks.npc2.draw(this.graphics, 120, 202);
      Hud.getInstance().drawKeyBar(this.graphics, -1, -1, 1);
      // In mode 3 the dialog box shows text 10 and the character only once the box is open. Other
      // modes draw the character with no box.
      if(this.mode == 3) {
         if(this.dialogLines == null) {
            this.dialogLines = GraphicsUtil.wrapText(GameData.dialogTexts[10], 150);
         }

         if(this.openDialogBox(true)) {
            this.graphics.setColor(16777215);

            for(int i = 0; i < this.dialogLines.length; ++i) {
               this.graphics.drawString(this.dialogLines[i], 65, 240 + i * GameData.lineHeight, 0);
            }

            this.drawCharacter(25, 240);
         }
      } else {
         this.openDialogBox(false);
         this.drawCharacter(25, 240);
      }

      // Bad runs for 8 frames with fixed crops and positions; frames 2 and 4 share one crop, and
      // the ninth call turns it off.
      if(this.badShowing) {
         ++this.badTimer;
         if(this.badTimer == 1) {
            GraphicsUtil.drawRegion(this.graphics, this.badImage, 162, 236, 0, 0, this.badImage.getWidth(), 13);
         } else if(this.badTimer != 2 && this.badTimer != 4) {
            if(this.badTimer == 3) {
               GraphicsUtil.drawRegion(this.graphics, this.badImage, 151, 219, 0, 35, this.badImage.getWidth(), 25);
            } else if(this.badTimer == 5) {
               GraphicsUtil.drawRegion(this.graphics, this.badImage, 180, 220, 0, 13, this.badImage.getWidth(), 22);
            } else if(this.badTimer == 6) {
               GraphicsUtil.drawRegion(this.graphics, this.badImage, 220, 218, 0, 13, this.badImage.getWidth(), 22);
            } else if(this.badTimer == 7) {
               GraphicsUtil.drawRegion(this.graphics, this.badImage, 240, 219, 0, 13, this.badImage.getWidth(), 22);
            } else if(this.badTimer == 8) {
               GraphicsUtil.drawRegion(this.graphics, this.badImage, 250, 220, 0, 13, this.badImage.getWidth(), 22);
            } else {
               this.badShowing = false;
            }
         } else {
            GraphicsUtil.drawRegion(this.graphics, this.badImage, 154, 225, 0, 13, this.badImage.getWidth(), 22);
         }
      }

      // Good runs for 8 frames. On the ninth call the score is recomputed, and if it did not
      // change, lastScore is lowered by one so a later state 1 still passes the changed-score test
      // in setState.
      if(this.goodShowing) {
         ++this.goodTimer;
         if(this.goodTimer == 1) {
            GraphicsUtil.drawRegion(this.graphics, this.goodImage, 162, 236, 0, 0, this.goodImage.getWidth(), 14);
         } else if(this.goodTimer == 2) {
            GraphicsUtil.drawRegion(this.graphics, this.goodImage, 154, 225, 0, 14, this.goodImage.getWidth(), 24);
         } else if(this.goodTimer == 3) {
            GraphicsUtil.drawRegion(this.graphics, this.goodImage, 151, 219, 0, 38, this.goodImage.getWidth(), 27);
         } else if(this.goodTimer == 4) {
            GraphicsUtil.drawRegion(this.graphics, this.goodImage, 152, 215, 0, 38, this.goodImage.getWidth(), 27);
         } else if(this.goodTimer == 5) {
            GraphicsUtil.drawRegion(this.graphics, this.goodImage, 149, 215, 0, 38, this.goodImage.getWidth(), 27);
         } else if(this.goodTimer == 6) {
            GraphicsUtil.drawRegion(this.graphics, this.goodImage, 150, 218, 0, 38, this.goodImage.getWidth(), 27);
         } else if(this.goodTimer == 7) {
            GraphicsUtil.drawRegion(this.graphics, this.goodImage, 174, 242, 0, 14, this.goodImage.getWidth(), 24);
         } else if(this.goodTimer == 8) {
            GraphicsUtil.drawRegion(this.graphics, this.goodImage, 203, 259, 0, 0, this.goodImage.getWidth(), 14);
         } else {
            this.computeScore();
            if(this.lastScore == this.score) {
               --this.lastScore;
            }

            this.goodShowing = false;
         }
      } else if(this.badShowing) {
         this.computeScore();
      }

      if(this.mode == 3) {
         this.computeScore();
      }

      // The score is drawn at (210, 281), with its label right-aligned just left of it.
      GraphicsUtil.drawNumber(this.graphics, this.moneyImage, 210, 281, this.score);
      GraphicsUtil.drawText(this.graphics, "\u521b\u4f5c\u5ea6:", 208, 277, Graphics.TOP | Graphics.RIGHT, 15982433, 0);
   }

   /**
    * Draws a badge for each set bit of PlayerData.flags at the matching GameData.iconPositions
    * entry; for example, flags 8 draws badge 3.
    */
   private void drawFlags() {
      for(int i = 0; i < GameData.iconPositions.length; ++i) {
         if((PlayerData.getInstance().flags >> i & 1) == 1) {
            this.graphics.drawImage(this.badgeImages[i], GameData.iconPositions[i][0], GameData.iconPositions[i][1], 0);
         }
      }

   }

   // Remaps navigation key codes to numeric key codes.
   public final void update() {
      switch(this.phase) {
      case 1:
         // In both play and teaching the key -7 saves the game and returns to screen 3.
         if(GameApp.currentKey == -7) {
            GameApp.currentKey = 0;
            SaveStore.getInstance().saveState();
            this.host.showScreen(3);
         }

         // Codes are rewritten in place, so typeMessage and any later reader of currentKey see the
         // numeric form.
         switch(GameApp.currentKey) {
         case -5:
            GameApp.currentKey = Canvas.KEY_NUM5;
            return;
         case -4:
            GameApp.currentKey = Canvas.KEY_NUM6;
            break;
         case -3:
            GameApp.currentKey = Canvas.KEY_NUM4;
            return;
         case -2:
            GameApp.currentKey = Canvas.KEY_NUM8;
            return;
         case -1:
            GameApp.currentKey = Canvas.KEY_NUM7;
            return;
         default:
            break;
         }
         break;
      case 2:
          if(GameApp.currentKey == -7) {
              GameApp.currentKey = 0;
              SaveStore.getInstance().saveState();
              this.host.showScreen(3);
          }
          switch (GameApp.currentKey) {
          case -5:
              GameApp.currentKey = Canvas.KEY_NUM5;
              return;
          case -4:
              GameApp.currentKey = Canvas.KEY_NUM6;
              break;
          case -3:
              GameApp.currentKey = Canvas.KEY_NUM4;
              return;
          case -2:
              GameApp.currentKey = Canvas.KEY_NUM8;
              return;
          case -1:
              GameApp.currentKey = Canvas.KEY_NUM7;
              return;
          default:
              break;
          }
          return;
      default:
          break;
      }

   }

   public final void paint(Graphics g) {
      // Stored first because every helper called below draws through this field.
      this.graphics = g;
      switch(this.phase) {
      case 0:
         // Loading only shows progress; show() does the actual loading steps.
         ProgressView.getInstance().draw(g, this.counter);
         return;
      case 1:
         this.updateGame();
         return;
      case 2:
         this.drawHud();
         this.drawFlags();
         int elapsed;
         // During teaching the track clock keeps running, but symbols are drawn only during type 2
         // and 3 steps.
         if(this.startTime != 0) {
            elapsed = (int)System.currentTimeMillis() - this.startTime;
            elapsed = elapsed / 100 * 100;
            this.tracks.update(elapsed, this.mode);
            if(this.script[this.stepIndex][0] == 2 || this.script[this.stepIndex][0] == 3) {
               this.drawTrack(elapsed, 50, 104, this.mode);
            }
         }

         // Script steps run only once the box is open, and the current step runs again on every
         // such frame until it advances or jumps.
         if(this.openDialogBox(true)) {
            // Text steps switch the character to state 3 once.
            if(this.script[this.stepIndex][0] == 0 && this.state != 3) {
               this.setState(3);
            }
            int songLength;
            switch(this.script[this.stepIndex][0]) {
            case 0:
               this.typeMessage();
               break;
            case 1:
                // Type 1 sets up a demonstration: it clears the player session, gives npc1, npc2
                // and the player the keyframes at columns 1, 2 and 3, restarts the clock and ends
                // the step at once.
                PlayerData.getInstance().lastMoveKind = 0;
                PlayerData.getInstance().clearSession();
                this.tracks.npc1.reset();
                this.tracks.npc2.reset();
                this.startTime = 0;
                songLength = GameData.songSteps[this.script[this.stepIndex][1]].length;
                this.tracks.npc1.setKeyframes(GameData.songSteps[this.script[this.stepIndex][1]]);
                this.tracks.npc2.setKeyframes(GameData.songSteps[this.script[this.stepIndex][2]]);
                PlayerData.getInstance().setKeyframes(GameData.songSteps[this.script[this.stepIndex][3]]);
                this.startTime = (int)System.currentTimeMillis();
               int[][] entries;
               int row;
               int entryCount;
                // Entries come from the column 1 song rows after row 0. Mode 3 takes every row and
                // other modes only the even rows; for example, 7 rows give 6 entries or rows 2, 4
                // and 6, which is (7 - 1) >> 1 = 3.
                if(this.mode == 3) {
                    entries = new int[songLength - 1][2];
                    entryCount = 0;

                    for(row = 1; row < songLength; ++row) {
                        entries[entryCount][0] = GameData.songSteps[this.script[this.stepIndex][1]][row][0];
                        entries[entryCount][1] = GameData.songSteps[this.script[this.stepIndex][1]][row][1];
                        ++entryCount;
                     }

                     this.tracks.setEntries(entries);
                  } else {
                      entries = new int[songLength - 1 >> 1][2];
                      entryCount = 0;

                     for(row = 1; row < songLength; ++row) {
                        if(row % 2 == 0) {
                            entries[entryCount][0] = GameData.songSteps[this.script[this.stepIndex][1]][row][0];
                            entries[entryCount][1] = GameData.songSteps[this.script[this.stepIndex][1]][row][1];
                            ++entryCount;
                        }
                     }

                     this.tracks.setEntries(entries);
                  }

                  this.advanceScript();
                  break;
            case 2:
                // Type 2 branches on the player's move: kind 1 jumps to column 1 with column 2
                // pending, and kind 2 jumps to column 3 with column 4 pending. advanceScript later
                // resumes at the pending step.
                if(PlayerData.getInstance().lastMoveKind == 1) {
                    int target = this.script[this.stepIndex][1];
                    int newPending = this.script[this.stepIndex][2];
                    this.stepIndex = target;
                    this.pendingStep = newPending;
                   if(this.phase != 2 && this.mode != 3) {
                      PlayerData.getInstance().lastMoveKind = 0;
                  }
               } else if(PlayerData.getInstance().lastMoveKind == 2) {
                   int target = this.script[this.stepIndex][3];
                   int newPending = this.script[this.stepIndex][4];
                   this.stepIndex = target;
                   this.pendingStep = newPending;
                   PlayerData.getInstance().lastMoveKind = 0;
               }
               break;
            case 3:
                // Type 3 counts kind 1 moves; when the count equals column 1, for example on the
                // third move for a value of 3, it jumps to column 2 with column 3 pending. Kind 2
                // jumps to column 4 with column 5 pending and resets the count.
                if(PlayerData.getInstance().lastMoveKind == 1) {
                    ++this.hitCount;
                   if(this.hitCount == this.script[this.stepIndex][1]) {
                       int target = this.script[this.stepIndex][2];
                       int newPending = this.script[this.stepIndex][3];
                       this.stepIndex = target;
                       this.pendingStep = newPending;
                       PlayerData.getInstance().lastMoveKind = 0;
                       this.hitCount = 0;
                  }

                  PlayerData.getInstance().lastMoveKind = 0;
               } else if(PlayerData.getInstance().lastMoveKind == 2) {
                   int target = this.script[this.stepIndex][4];
                   int newPending = this.script[this.stepIndex][5];
                   this.stepIndex = target;
                   this.pendingStep = newPending;
                   this.hitCount = 0;
                   PlayerData.getInstance().lastMoveKind = 0;
               }
               break;
            case 4:
                // Type 4 only reveals the beat symbols and ends itself after the fifth.
                this.drawBeats(50, 104);
                break;
            case 5:
                // Type 5 shows the beats with text, and the text's key press ends the step.
                this.drawBeats(50, 104);
                this.typeMessage();
            }

            this.drawCharacter(25, 240);
         }

         // The characters and key bar are drawn on every teaching frame, whether or not the box is
         // open.
         PlayerData.getInstance().draw(this.graphics, 180, 202);
         this.tracks.npc1.draw(this.graphics, 60, 202);
         this.tracks.npc2.draw(this.graphics, 120, 202);
         Hud.getInstance().drawKeyBar(this.graphics, -1, -1, 1);
         return;
      default:
      }
   }

   /**
    * In phase 0 each call performs the load step for the current counter and then increments it.
    * Values with no step, such as 8, 15 and 16, act as pauses. In phase 1 it settles the round
    * once the restarted song has stopped.
    */
   public final void show() {
      StringBuffer giftStr;
      switch(this.phase) {
      case 0:
         // Nothing loads when counter is 0, so the first call after hide() only increments it.
         if(this.counter == 1) {
            this.state = 0;
            this.host.homeScene.giftListString = null;
            this.startTime = 0;
            PlayerData.getInstance().hitCount = 0;
            this.scoreGain = 0;
            // The track set must exist before counter 9, which fills it.
            this.tracks = new TrackSet(this);
         
            PlayerData.getInstance().reset();
            DanceResources.getInstance().loadImages(1);
         } else if(this.counter == 2) {
            DanceResources.getInstance().loadData(1, 0);
            DanceResources.getInstance().loadData(1, 2);
         } else if(this.counter == 3) {
            DanceResources.getInstance().loadData(1, 1);
         } else if(this.counter == 4) {
            this.actionWordRed = GraphicsUtil.loadImage("/image/game/actionWordR.png");
            this.actionWordWhite = GraphicsUtil.loadImage("/image/game/actionWordW.png");
         } else if(this.counter == 5) {
            this.numImage = GraphicsUtil.loadImage("/image/game/num.png");
            this.numBigImage = GraphicsUtil.loadImage("/image/game/numbig.png");
            this.numSmallImage = GraphicsUtil.loadImage("/image/game/numsmall.png");
            GraphicsUtil.loadImage("/image/game/botton.png");
         } else if(this.counter == 6) {
            this.wordImage = GraphicsUtil.loadImage("/image/game/word.png");
            this.wordBigImage = GraphicsUtil.loadImage("/image/game/wordbig.png");
            this.wordSmallImage = GraphicsUtil.loadImage("/image/game/wordsmall.png");
            this.badImage = GraphicsUtil.loadImage("/image/concert/bad.png");
         } else if(this.counter == 7) {
            this.wordArmyImage = GraphicsUtil.loadImage("/image/game/wordArmy.png");
            this.wordArmyBigImage = GraphicsUtil.loadImage("/image/game/wordArmyBig.png");
            this.wordArmySmallImage = GraphicsUtil.loadImage("/image/game/wordArmySmall.png");
            this.goodImage = GraphicsUtil.loadImage("/image/concert/good.png");
            GraphicsUtil.loadImage("/image/concert/line.png");
         } else if(this.counter == 9) {
            PlayerData.getInstance().setType(0);
            // The NPC animators are replaced before loadEntriesInto fills them for the non-3
            // modes.
            this.tracks.npc1 = new SpriteAnimator(1);
            this.tracks.npc2 = new SpriteAnimator(1);
            if(this.mode == 3) {
               this.tracks.loadEntries("/data/song" + this.songId + "/" + this.songNumber % 2 + "player");
            } else {
               this.tracks.loadPaths("/data/song" + this.songId + "/" + this.songNumber % 2 + "player");
               this.tracks.loadEntriesInto("/data/song" + this.songId + "/" + this.songNumber % 2 + "npc1", this.tracks.npc1);
               this.tracks.loadEntriesInto("/data/song" + this.songId + "/" + this.songNumber % 2 + "npc2", this.tracks.npc2);
            }
         } else if(this.counter == 10) {
            this.moneyImage = GraphicsUtil.loadImage("/image/home/money.png");
            this.numPImage = GraphicsUtil.loadImage("/image/home/numP.png");
            this.signImage = GraphicsUtil.loadImage("/image/home/sign.png");
            this.backImage = GraphicsUtil.loadImage("/image/game/back.png");
            this.iconImage = GraphicsUtil.loadImage("/image/icon.png");
            // Allocated here and filled across the next three steps from /image/game/1.png to
            // 9.png.
            this.badgeImages = new Image[9];
         } else if(this.counter == 11) {
            for(int i = 0; i < 3; ++i) {
               this.badgeImages[i] = GraphicsUtil.loadImage("/image/game/" + (i + 1) + ".png");
            }
         } else if(this.counter == 12) {
            for(int i = 3; i < 7; ++i) {
               this.badgeImages[i] = GraphicsUtil.loadImage("/image/game/" + (i + 1) + ".png");
            }
         } else if(this.counter == 13) {
            for(int i = 7; i < 9; ++i) {
               this.badgeImages[i] = GraphicsUtil.loadImage("/image/game/" + (i + 1) + ".png");
            }
         } else if(this.counter == 14) {
            this.headBackImage = GraphicsUtil.loadImage("/image/game/headback.png");
            this.ringImage = GraphicsUtil.loadImage("/image/concert/ring.png");
            this.headImage = GraphicsUtil.loadImage("/image/game/head.png");
         } else if(this.counter == 17) {
            SoundPlayer.getInstance().playMidi("/song/game/" + this.songNumber + ".mid", 1);
         } else if(this.counter == 20) {
            try {
               // The song id's first character is skipped, and the remaining digits index the WAV
               // file table. A non-numeric id only prints the error.
               SoundPlayer.getInstance().loadWavs(GameData.effectFiles[Integer.parseInt(this.songId.substring(1))]);
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         ++this.counter;
         // The stage's teach bit decides the next phase; for example, flags 5 with stageIndex 2
         // has bit 2 set, so play starts without teaching.
         if(this.counter >= 25) {
            int flags = SaveStore.loadTeachFlag();
            boolean needsTeaching;
            if((flags >> this.stageIndex & 1) == 1) {
               needsTeaching = false;
            } else {
               needsTeaching = true;
            }

            if(!needsTeaching) {
               // Cleared so that no move left from a previous round triggers feedback when play
               // starts.
               PlayerData.getInstance().lastMoveKind = 0;
               this.changePhase(1);
            } else {
               this.changePhase(2);
            }
         }
         break;
      case 1:
         giftStr = new StringBuffer();
         // Settles only after the restarted song has stopped (loadStatus 1), then waits 25 more
         // calls first.
         if(this.startTime != 0 && SoundPlayer.getInstance().getState() == Player.PREFETCHED && this.loadStatus == 1) {
            if(this.resultTimer < 25) {
               ++this.resultTimer;
               return;
            }

            if(this.mode == 3) {
               this.scoreGain = PlayerData.getInstance().hitCount * 3;
            } else {
               this.scoreGain = PlayerData.getInstance().hitCount * 5;
            }

            // The gain is capped so creativity does not exceed the tier cap; for example, a cap of
            // 500 with creativity 480 and a gain of 60 adds only 20.
            if(PlayerData.getInstance().creativity + this.scoreGain > GameData.creativityCaps[PlayerData.getInstance().tier]) {
               this.scoreGain = GameData.creativityCaps[PlayerData.getInstance().tier] - PlayerData.getInstance().creativity;
            }

            PlayerData.getInstance().creativity += this.scoreGain;
            this.host.showScreen(3);
            this.host.homeScene.creditPoints = this.scoreGain;
            this.host.homeScene.defaultState = 6;
            // Money milestones at 80000, 150000 and 250000 set flag bits 3, 4 and 5 once each and
            // append the gift name with a "|" separator. They are checked before the stage cost is
            // charged.
            if(!PlayerData.getInstance().hasFlag(3) && PlayerData.getInstance().money >= 80000) {
               PlayerData.getInstance().flags |= 8;
               giftStr.append(GameData.giftTable[3][0]).append("|");
            }

            if(!PlayerData.getInstance().hasFlag(4) && PlayerData.getInstance().money >= 150000) {
               PlayerData.getInstance().flags |= 16;
               giftStr.append(GameData.giftTable[4][0]).append("|");
            }

            if(!PlayerData.getInstance().hasFlag(5) && PlayerData.getInstance().money >= 250000) {
               PlayerData.getInstance().flags |= 32;
               giftStr.append(GameData.giftTable[5][0]).append("|");
            }

            this.host.homeScene.giftListString = giftStr.toString();
            PlayerData.getInstance().occupySlot(this.songNumber);
            // The stage cost is charged less the finance discount of cost * table value / 10. For
            // example, a cost of 2500 with a table value of 2 charges 2000.
            PlayerData.getInstance().money = PlayerData.getInstance().money - GameData.unlockRequirements[this.stageIndex][1] + GameData.unlockRequirements[this.stageIndex][1] * GameData.discounts[2][PlayerData.getInstance().skillFinance] / 10;
            // Days left drop by column 0 of the stage's requirements, with the management table
            // value added back.
            PlayerData.getInstance().daysLeft = PlayerData.getInstance().daysLeft - GameData.unlockRequirements[this.stageIndex][0] + GameData.discounts[3][PlayerData.getInstance().skillManage];
            // Saved last, after every settlement change.
            SaveStore.getInstance().saveState();
         }

         return;
      default:
      }
   }

   /**
    * Releases images, stops the sound and resets phase and counter, so the next show() runs the
    * whole load sequence again.
    */
   public final void hide() {
      this.actionWordWhite = null;
      this.actionWordRed = null;
      this.numImage = null;
      this.wordBigImage = null;
      this.wordSmallImage = null;
      this.wordImage = null;
      this.numBigImage = null;
      this.numSmallImage = null;
      this.badImage = null;
      this.wordArmyBigImage = null;
      this.wordArmySmallImage = null;
      this.wordArmyImage = null;
      this.goodImage = null;
      this.moneyImage = null;
      this.numPImage = null;
      this.signImage = null;
      this.backImage = null;
      this.iconImage = null;
      this.ringImage = null;
      this.headImage = null;
      this.headBackImage = null;
      this.dialogLines = null;
      this.counter = 0;
      this.phase = 0;
      SoundPlayer.getInstance().stop();
      DanceResources.getInstance().release();
      // The check covers a hide before loading step 10 has allocated the array.
      if(this.badgeImages != null) {
         for(int i = 0; i < this.badgeImages.length; ++i) {
            this.badgeImages[i] = null;
         }

         this.badgeImages = null;
      }

   }

   /**
    * Phase 1 resets the play clock, feedback, load status, tracks and score. Phase 2 loads the
    * script selected by the song id digits, so an id of "s4" picks scripts[4], and rewinds the
    * script cursor and text. Both clear the key and counter, so the countdown and box animation
    * start over.
    */
   private void changePhase(int newPhase) {
      switch(newPhase) {
      case 1:
         PlayerData.getInstance().hitCount = 0;
         this.goodShowing = false;
         this.badShowing = false;
         this.resultTimer = 0;
         this.startTime = 0;
         this.loadStatus = 0;
         this.tracks.reset();
         GameApp.currentKey = 0;
         this.setState(0);
         this.score = 0;
         break;
      case 2:
         this.script = GameData.scripts[Integer.parseInt(this.songId.substring(1))];
         this.stepIndex = 0;
         this.pendingStep = 0;
         this.charCount = 0;
         this.lineIndex = 0;
         this.messageLines = null;
         this.score = 0;
      }

      PlayerData.getInstance().stopEffect(false);
      GameApp.currentKey = 0;
      this.counter = 0;
      this.phase = newPhase;
   }

   /**
    * Leaves for screen 3 and has MusicManager show the interruption message.
    */
   public final void back() {
      this.host.showScreen(3);
      MusicManager.getInstance().start(this.host, "游戏被中断!|返回排演室！");
   }

   /**
    * Must be set before show() reaches its data loading step, because the id forms the data paths
    * and is parsed there.
    */
   public final void setSongId(String songId) {
      this.songId = songId;
   }

   public final void setStageIndex(int stageIndex) {
      this.stageIndex = stageIndex;
   }
}
