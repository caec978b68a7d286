/*
 * AnimationData reads a packed animation file into tables and uses them to step and draw
 * animations. load() must be called first, because every other method indexes the arrays it fills.
 * frameRects holds source rectangles inside images. Each anchor set (partLists) places rectangles
 * as parts. frameTimes gives each animation its ordered list of frame values and durations.
 * advanceFrame moves a caller-owned state array through those lists, and drawFrame draws one part
 * list with mirroring and rotation applied.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimationData {
   public int version;
   public int[] frameIndexes;
   private short[] frameRects;
   private short[][] partLists;
   private short[][] frameTimes;
   public short[][] offsets;
   private short[][] anchors;
   private short[] frameCounts;
   public byte[] motionValues;

   /**
    * The header gives a width code for each later group (0 means byte, 1 means short, otherwise
    * int) and the counts, in the fixed order read here, so the file must match this order exactly.
    */
   public final void load(DataInputStream dis) throws Exception {
      this.version = dis.readInt();
      int rectType = readValue(dis, 0, true);
      int numFrameRects = readValue(dis, 1, true);
      int offsetType = readValue(dis, 0, true);
      int numAnchorSets = readValue(dis, 1, true);
      int partType = readValue(dis, 0, true);
      int frameType = readValue(dis, 0, true);
      int numFrameDefs = readValue(dis, 1, true);
      int motionType = readValue(dis, 0, true);
      int numFrameIndexes = readValue(dis, 0, true);
      this.frameIndexes = new int[numFrameIndexes];

      int i;
      for(i = 0; i < numFrameIndexes; ++i) {
         this.frameIndexes[i] = dis.readUnsignedShort();
      }

      // Each rectangle takes five values: an image index, then source x, y, width and height, as
      // drawFrame reads them.
      this.frameRects = new short[numFrameRects * 5];

      for(i = 0; i < numFrameRects * 5; ++i) {
         this.frameRects[i] = (short)readValue(dis, rectType, true);
      }

      this.partLists = new short[numAnchorSets][];
      this.offsets = new short[numAnchorSets][];
      this.anchors = new short[numAnchorSets][];

      int entry;
      int k;
      for(entry = 0; entry < numAnchorSets; ++entry) {
         k = readValue(dis, 0, false);
         this.offsets[entry] = new short[4];
         this.anchors[entry] = new short[4];
         // The high four bits of the per-set flag byte select four offsets and the low four bits
         // select four anchors. Whichever is absent stays at zeros.
         if((k >> 4 & 255) > 0) {
            for(int j = 0; j < 4; ++j) {
               this.offsets[entry][j] = (short)readValue(dis, offsetType, false);
            }
         }

         if((k & 15) > 0) {
            for(i = 0; i < 4; ++i) {
               this.anchors[entry][i] = (short)readValue(dis, offsetType, false);
            }
         }

         int partCount = readValue(dis, 1, true);
         this.partLists[entry] = new short[partCount * 4];

         // Each part takes four values. The first is an unsigned byte of transform bits (1 flips
         // x, 2 flips y, 4 swaps the axes), followed by the rectangle index and the x and y
         // position.
         for(i = 0; i < partCount * 4; ++i) {
            if(i % 4 == 0) {
               this.partLists[entry][i] = (short)readValue(dis, 0, true);
            } else {
               this.partLists[entry][i] = (short)readValue(dis, partType, false);
            }
         }
      }

      this.frameTimes = new short[numFrameDefs][];
      this.frameCounts = new short[numFrameDefs];
      this.motionValues = new byte[numFrameDefs * 5];

      for(entry = 0; entry < numFrameDefs; ++entry) {
         // The frame count is read as a signed short and kept as one.
         k = readValue(dis, 1, false);
         this.frameCounts[entry] = (short)k;
         this.frameTimes[entry] = new short[k * 2];

         for(int j = 0; j < k; ++j) {
            this.frameTimes[entry][j * 2] = (short)readValue(dis, frameType, false);
            this.frameTimes[entry][j * 2 + 1] = (short)readValue(dis, 0, false);
         }

         // The high four bits are stored directly as the first of five flags. Only a nonzero low
         // four bits brings in the other four values.
         i = readValue(dis, 0, false);
         this.motionValues[entry * 5] = (byte)((i & 240) >> 4);
         if((i & 15) != 0) {
            for(int j = 1; j < 5; ++j) {
               this.motionValues[entry * 5 + j] = (byte)readValue(dis, motionType, false);
            }
         }
      }

   }

   // flag 0 reads a byte, 1 a short, anything else an int
   private static int readValue(DataInputStream dis, int flag, boolean unsigned) throws IOException {
      if(flag == 0) {
         return unsigned?dis.readUnsignedByte():dis.readByte();
      } else {
         return flag == 1?(unsigned?dis.readUnsignedShort():dis.readShort()):dis.readInt();
      }
   }

   public final int getFrameIndex(int anim, int frame) {
      // Frame values are kept as shorts, and only their low eight bits are returned.
      return this.frameTimes[anim][frame << 1] & 255;
   }

   /**
    * The current array holds the frame value (0), the animation index (1), the position in that
    * animation (2) and the tick count (3). For example, with a duration of 3, the first two calls
    * return false and the third advances. On passing the last frame, loop set goes back to 0
    * and loop clear holds the last frame, and both cases return true.
    */
   public final boolean advanceFrame(int[] current, boolean loop) {
      ++current[3];
      if(current[3] < this.frameTimes[current[1]][(current[2] << 1) + 1]) {
         return false;
      } else {
         ++current[2];
         boolean finished = false;
         if(current[2] > this.frameCounts[current[1]] - 1) {
            if(loop) {
               current[2] = 0;
            } else {
               --current[2];
            }

            finished = true;
         }

         // The frame value is refreshed only when the position changes, so current[0] must be set
         // by the caller before the first frame's duration runs out.
         current[0] = this.getFrameIndex(current[1], current[2]);
         current[3] = 0;
         return finished;
      }
   }

   public final void drawFrame(Graphics g, Image[] images, int baseX, int baseY, int partIdx, boolean flipH, boolean flipV, boolean toBuffer) {
      short[] parts = this.partLists[partIdx];
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();

      for(int i = 0; i < parts.length; i += 4) {
         int base = parts[i + 1] * 5;
         int transform = parts[i] & 255;
         short imgIdx = this.frameRects[base];
         short srcX = this.frameRects[base + 1];
         short srcY = this.frameRects[base + 2];
         short srcW = this.frameRects[base + 3];
         short srcH = this.frameRects[base + 4];
         boolean flipXv = flipH ^ (transform & 1) != 0;
         boolean flipYv = flipV ^ (transform & 2) != 0;
         boolean flipDiag = (transform & 4) != 0;
         int drawX;
         // A mirrored call reflects the part's offset around the base point. For example, baseX
         // 100 with an offset of 12 gives 88.
         if(flipH) {
            drawX = baseX - parts[i + 2];
         } else {
            drawX = baseX + parts[i + 2];
         }

         int drawY;
         if(flipV) {
            drawY = baseY - parts[i + 3];
         } else {
            drawY = baseY + parts[i + 3];
         }

         short actualW = flipDiag?srcH:srcW;
         short actualH = flipDiag?srcW:srcH;
         // After the reflection the rectangle's left or top edge would be on the wrong side, so
         // the position is moved back by the size on that axis. With an axis swap, width and
         // height trade places first.
         drawX -= flipXv ^ flipDiag?actualW:0;
         drawY -= flipYv?actualH:0;
         if(AnimatedSprite.rectsOverlap(drawX, drawY, actualW, actualH, 0, 0, clipWidth, clipHeight)) {
            int mode;
            int flipFlag;
            // The mode is 0 to 3 without an axis swap (x flip adds 2, y flip adds 1) and 4 to 7
            // with one. For example, an x flip alone gives 2.
            if(flipDiag) {
               flipFlag = flipXv?0:1;
               int flipYInt = flipYv?2:0;
               mode = flipFlag + flipYInt + 4;
            } else {
               flipFlag = flipXv?2:0;
               int flipYInt = flipYv?1:0;
               mode = flipFlag + flipYInt;
            }

            GameCanvas.drawRegionSprite(g, images[imgIdx], srcX, srcY, srcW, srcH, mode, drawX, drawY, 0, toBuffer, baseX, baseY);
         }
      }

   }

   /**
    * With flip set, sides 0 and 2 trade places and change sign, while sides 1 and 3 are returned
    * as stored. For example, offsets {-5, 0, 10, 20} give -10 for side 0 and 5 for side 2.
    */
   public final short getOffset(int slot, int side, boolean flip) {
      if(flip) {
         if(side == 0) {
            return (short)(-this.offsets[slot][2]);
         } else {
            return side == 2?(short)(-this.offsets[slot][0]):this.offsets[slot][side];
         }
      } else {
         return this.offsets[slot][side];
      }
   }

   /**
    * Anchors are mirrored the same way as getOffset mirrors offsets.
    */
   public final short getAnchor(int slot, int side, boolean flip) {
      if(flip) {
         if(side == 0) {
            return (short)(-this.anchors[slot][2]);
         } else {
            return side == 2?(short)(-this.anchors[slot][0]):this.anchors[slot][side];
         }
      } else {
         return this.anchors[slot][side];
      }
   }
}
