/*
 * Loads cue tables from size-prefixed resources and drives a player and two NPC animators through
 * them. The load methods decode packed records into keyframe rows of {time, lane}, leaving row 0
 * as zeros, and hand them to PlayerData or an animator. They also fill an entries list that
 * buildMessageBytes walks to emit label text and codes as each cue nears. update takes a frame id
 * and a mode, syncs shared state into PlayerData, starts queued actions, advances keyframes and
 * resyncs actors whose steps drift apart. npc1 and npc2 must be assigned before loading, resetting
 * or updating.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

public final class TrackSet {
   public SpriteAnimator npc1;
   public SpriteAnimator npc2;
   /**
    * Ids that mark lanes as active. resetIds replaces this array, and update hands the same
    * reference to PlayerData and both NPCs, so a new set reaches them only at the next update.
    */
   private int[] activeIds = new int[]{0};
   public int lineCount;
   /**
    * Text length from the previous buildMessageBytes call; a longer text restarts lineCount.
    */
   private int lastLength = 0;
   /**
    * Lead times before a cue's time, largest first; each one that has passed adds one more label
    * and code for that cue.
    */
   private int[] frameDelays = new int[]{1800, 1400, 1000, 600, 200};
   /**
    * Rows of {time, lane}, walked in order by entryIndex in buildMessageBytes.
    */
   private int[][] entries;
   private int entryIndex = 0;
   /**
    * Linear scan; duplicate ids are harmless and an empty array matches nothing.
    */
   private boolean containsId(int id) {
      boolean found = false;

      for(int i = 0; i < this.activeIds.length; ++i) {
         if(id == this.activeIds[i]) {
            found = true;
            break;
         }
      }

      return found;
   }

   /**
    * Makes ids 0..count-1, so count 3 gives {0,1,2} and count 0 makes containsId false for every
    * id.
    */
   private void resetIds(int count) {
      this.activeIds = new int[count];

      for(int i = 0; i < this.activeIds.length; ++i) {
         this.activeIds[i] = i;
      }

   }

   public final void loadEntries(String path) {
      // The lane table is installed before the resource is read, so it stays set even if the load
      // below fails.
      int[] lanes = new int[]{0, 0, 0, 0, 31, 0, 30, 28, 0, 29, 0};
      PlayerData player = PlayerData.getInstance();
      player.keyActions = lanes;

      try {
         InputStream in = this.getClass().getResourceAsStream(path);
         // the first two bytes hold the little-endian size of the resource, header included
         byte[] data = new byte[(in.read() & 255 | (in.read() & 255) << 8) - 2];
         new DataInputStream(in).readFully(data);
         ByteReader reader = new ByteReader(data);
         // Header: id count, then record count N; cues gets N+1 rows so row 0 stays {0,0} ahead of
         // the first cue.
         int value = reader.readUnsigned(1);
         this.resetIds(value);
         value = reader.readUnsigned(2);
         int[][] cues = new int[value + 1][2];
         this.entries = new int[cues.length - 1][2];
         value = 0;

         for(int row = 1; row < cues.length; ++row) {
            // Each record takes two reads: the low byte of the first gives the lane, and bits 8 to
            // 31 of the second give the time, so 76805 (300*256+5) yields time 300.
            int lane = reader.readUnsigned(4) & 255;
            int time = reader.readUnsigned(4);
            cues[row][0] = time >> 8 & 16777215;
            cues[row][1] = lane;
            this.entries[value][0] = cues[row][0];
            this.entries[value][1] = cues[row][1];
            ++value;
         }

         this.entryIndex = 0;
         // PlayerData and both NPCs share one cues array; a null npc1 throws here after PlayerData
         // is already set, and the catch leaves it that way.
         PlayerData.getInstance().setKeyframes(cues);
         this.npc1.setKeyframes(cues);
         this.npc2.setKeyframes(cues);
         in.close();
      } catch (Exception e) {
      }

   }

   public final void loadPaths(String path) {
      int[] lanes = new int[9];

      try {
         InputStream in = this.getClass().getResourceAsStream(path);
         // the first two bytes hold the little-endian size of the resource, header included
         byte[] data = new byte[(in.read() & 255 | (in.read() & 255) << 8) - 2];
         new DataInputStream(in).readFully(data);
         ByteReader reader = new ByteReader(data);
         int value = reader.readUnsigned(1);
         this.resetIds(value);
         value = reader.readUnsigned(2);
         // Records come in triples. Rows 1, 4, ... and 3, 6, ... carry their own lane, while each
         // middle row takes the previous lane plus 2 and stores the previous lane plus 1 in lanes
         // at its low byte. Lane 10 gives 12 in the row and lanes[x] = 11, and an index of 9 or
         // more throws and drops the load.
         int[][] cues = new int[value * 3 + 1][2];
         int[] stageOffsets = new int[]{200, 100};

         for(int row = 1; row < cues.length; ++row) {
            int packed = reader.readUnsigned(4);
            if(row % 3 != 1 && row % 3 != 0) {
               // difficulty must be 0 or 1, which adds 200 or 100 to every time. Any other value
               // throws, and the catch below drops the load before setKeyframes is reached.
               cues[row][0] = (packed >> 8 & 16777215) + stageOffsets[PlayerData.getInstance().difficulty];
               cues[row][1] = cues[row - 1][1] + 2;
               lanes[packed & 255] = cues[row - 1][1] + 1;
            } else {
               cues[row][0] = (packed >> 8 & 16777215) + stageOffsets[PlayerData.getInstance().difficulty];
               cues[row][1] = packed & 255;
            }
         }

         // Only PlayerData receives these cues; entries and entryIndex are left as they were.
         PlayerData.getInstance().setKeyframes(cues);
         PlayerData.getInstance().keyActions = lanes;
         in.close();
      } catch (Exception e) {
      }

   }

   /**
    * Rewinds the message cursor and the actors but keeps the loaded entries.
    */
   public final void reset() {
      PlayerData.getInstance().clearSession();
      this.npc1.reset();
      this.npc2.reset();
      this.entryIndex = 0;
   }

   public final byte[] buildMessageBytes(int position) {
      // For each lead time i already reached by the cue at entryIndex, label and code i are added.
      // A cue at 5000 with position 4500 passes delays 1800 to 600, so i = 0..3 are emitted. A
      // null label for a reached stage returns null without advancing, and an exception stops the
      // loop but keeps what was written.
      StringBuffer text = new StringBuffer();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         for(int i = 0; i < this.frameDelays.length; ++i) {
            if(this.entryIndex < this.entries.length && position >= this.entries[this.entryIndex][0] - this.frameDelays[i]) {
               if(GameData.labels[this.entries[this.entryIndex][1]][i] == null) {
                  return null;
               }

               // When npc1 is on frame 0, the last stage of lanes 28 and 29 is replaced with a
               // fixed character and code 9.
               if(this.npc1.frame == 0 && (this.entries[this.entryIndex][1] == 28 || this.entries[this.entryIndex][1] == 29) && i == 4) {
                  text.append("走");
                  out.writeByte(9);
               } else {
                  out.writeByte(GameData.codes[this.entries[this.entryIndex][1]][i]);
                  text.append(GameData.labels[this.entries[this.entryIndex][1]][i]);
               }
            }
         }
      } catch (Exception e) {
      }

      // lineCount counts successive calls whose text is nonempty and no longer than the last one;
      // it restarts at 1 when the text grows.
      if(this.lastLength < text.length()) {
         this.lineCount = 0;
      }

      if(text.length() > 0) {
         ++this.lineCount;
      }

      this.lastLength = text.length();
      // Once position reaches the cue's own time, the cursor moves on and the counters clear, but
      // this call still returns that cue's bytes.
      if(this.entryIndex < this.entries.length && position >= this.entries[this.entryIndex][0]) {
         ++this.entryIndex;
         this.lineCount = 0;
         this.lastLength = 0;
      }

      return bytes.toByteArray();
   }

   public final void loadEntriesInto(String path, SpriteAnimator track) {
      try {
         InputStream in = this.getClass().getResourceAsStream(path);
         // the first two bytes hold the little-endian size of the resource, header included
         byte[] data = new byte[(in.read() & 255 | (in.read() & 255) << 8) - 2];
         new DataInputStream(in).readFully(data);
         ByteReader reader = new ByteReader(data);
         int value = reader.readUnsigned(1);
         this.resetIds(value);
         value = reader.readUnsigned(2);
         // Records come in pairs: odd rows carry their own lane, and even rows take the previous
         // lane plus 1 and are also copied to entries. N pairs give 2N+1 cue rows and N entries.
         int[][] cues = new int[(value << 1) + 1][2];
         this.entries = new int[cues.length - 1 >> 1][2];
         value = 0;

         for(int row = 1; row < cues.length; ++row) {
            int packed = reader.readUnsigned(4);
            if(row % 2 == 1) {
               cues[row][0] = packed >> 8 & 16777215;
               cues[row][1] = packed & 255;
            } else {
               cues[row][0] = packed >> 8 & 16777215;
               cues[row][1] = cues[row - 1][1] + 1;
               this.entries[value][0] = cues[row][0];
               this.entries[value][1] = cues[row][1];
               ++value;
            }
         }

         this.entryIndex = 0;
         // Only the given track receives the cues; PlayerData and the NPCs keep theirs.
         track.setKeyframes(cues);
         in.close();
      } catch (Exception e) {
      }

   }

   public final void update(int frameId, int mode) {
      // PlayerData mirrors the NPCs' frame and step before any check below reads them.
      PlayerData.getInstance().npc1Frame = this.npc1.frame;
      PlayerData.getInstance().npc2Frame = this.npc2.frame;
      PlayerData.getInstance().npc1Step = this.npc1.step;
      PlayerData.getInstance().npc2Step = this.npc2.step;
      PlayerData.getInstance().excludedFrames = this.activeIds;
      this.npc1.excludedFrames = this.activeIds;
      this.npc2.excludedFrames = this.activeIds;
      PlayerData.getInstance().setState(mode);
      // Mode 3 moves the player with advanceTurn and the optional-sound advance. Other modes first
      // try to start a queued action.
      if(mode == 3) {
         PlayerData.getInstance().resumePending();
         this.npc1.resumePending();
         this.npc2.resumePending();
         PlayerData.getInstance().advanceTurn(frameId);
         this.npc1.advanceKeyframeOptionalSound(frameId, true);
         this.npc2.advanceKeyframeOptionalSound(frameId, false);
         this.clearStaleActors();
      } else {
         // The queued cue at sequenceIndex - 1 becomes the actor only once its time has passed, the
         // current frame is not an active id and the cue's lane is one.
         if(!PlayerData.getInstance().isLooping() && PlayerData.getInstance().sequenceIndex > 0 && PlayerData.getInstance().sequenceIndex - 1 < PlayerData.getInstance().getKeyframes().length && frameId >= PlayerData.getInstance().getKeyframes()[PlayerData.getInstance().sequenceIndex - 1][0] && !this.containsId(PlayerData.getInstance().frame) && this.containsId(PlayerData.getInstance().getKeyframes()[PlayerData.getInstance().sequenceIndex - 1][1]) && PlayerData.getInstance().ended) {
            PlayerData.getInstance().setFrame(PlayerData.getInstance().getKeyframes()[PlayerData.getInstance().sequenceIndex - 1][1]);
         }

         // An action starts only while both NPCs share a frame and step that is not an active id,
         // and lastMoveKind is then cleared so it fires once.
         if(this.npc1.frame == this.npc2.frame && this.npc1.step == this.npc2.step && !this.containsId(this.npc1.frame) && this.containsId(PlayerData.getInstance().frame) && PlayerData.getInstance().lastMoveKind > 0) {
            System.out.println("actor.actIndex=" + PlayerData.getInstance().frame);
            if(PlayerData.getInstance().lastMoveKind == 1) {
               this.npc1.start(3, PlayerData.getInstance().frame);
               this.npc2.start(3, PlayerData.getInstance().frame);
               PlayerData.getInstance().start(3, PlayerData.getInstance().frame);
            } else if(PlayerData.getInstance().lastMoveKind == 2) {
               this.npc1.start(1, PlayerData.getInstance().frame);
               this.npc2.start(1, PlayerData.getInstance().frame);
               PlayerData.getInstance().start(2, PlayerData.getInstance().frame);
            }

            PlayerData.getInstance().lastMoveKind = 0;
            System.out.println("NPC1=" + this.npc1.frame);
         }

         PlayerData.getInstance().resumePending();
         this.npc1.resumePending();
         this.npc2.resumePending();
         PlayerData.getInstance().advanceKeyframe(frameId);
         this.npc1.advanceKeyframe(frameId);
         this.npc2.advanceKeyframe(frameId);
         this.clearStaleActors();
      }

   }

   /**
    * When all three actors sit on the same active frame but their steps differ, looping stops and
    * step and frameTime go to zero for all three, so they restart that frame together.
    */
   private void clearStaleActors() {
      if(PlayerData.getInstance() != null && this.npc1 != null && this.npc2 != null) {
         if(PlayerData.getInstance().frame == this.npc1.frame && this.npc1.frame == this.npc2.frame && this.containsId(PlayerData.getInstance().frame) && (PlayerData.getInstance().step != this.npc1.step || this.npc1.step != this.npc2.step)) {
            PlayerData.getInstance().setLooping(false);
            this.npc1.setLooping(false);
            this.npc2.setLooping(false);

            PlayerData.getInstance().step = 0;
            this.npc1.step = 0;
            this.npc2.step = 0;
            PlayerData.getInstance().frameTime = 0;
            this.npc1.frameTime = 0;
            this.npc2.frameTime = 0;
         }

      }
   }

   /**
    * Keeps the given array by reference and rewinds to its first row; lineCount and lastLength are
    * left unchanged.
    */
   public final void setEntries(int[][] entries) {
      this.entries = entries;
      this.entryIndex = 0;
   }

   /**
    * The scene argument is not used, and npc1 and npc2 stay null until assigned.
    */
   public TrackSet(GameScene scene) {
   }
}
