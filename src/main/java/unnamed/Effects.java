package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Short-lived effects in the level, each placed by its top-left corner and drawn from the
 * effects strip, four frames per type.
 */
public final class Effects {
   // The width and height of each type's frames.
   public static int[][] sizes = new int[][]{{16, 16}, {34, 34}, {16, 16}, {16, 16}, {24, 24}, {32, 32}};
   /**
    * At most eight effects exist at once; when all are busy, add takes over the oldest.
    */
   private static final int SLOTS = 8;
   private static final int LIFE_MS = 800;
   public Sprite strip;
   public boolean[] active = new boolean[SLOTS];
   private final int[] xs = new int[SLOTS];
   private final int[] ys = new int[SLOTS];
   private final int[] types = new int[SLOTS];
   private final int[] ages = new int[SLOTS];

   // Ages the effects by the frame's milliseconds; each lasts LIFE_MS.
   public final void update(final int ms) {
      for(int i = 0; i < SLOTS; ++i) {
         this.ages[i] += ms;
         if(this.ages[i] >= LIFE_MS) {
            this.active[i] = false;
         }
      }
   }

   public final void draw(final Graphics g) {
      for(int i = 0; i < SLOTS; ++i) {
         if(this.active[i] && this.strip != null) {
            int type = this.types[i];
            // Drawn centred on the box. The frame is type*4 + age*4/LIFE_MS, so type 2 at age 600
            // gives 8 + 3 = frame 11.
            this.strip.drawFrame(g, this.xs[i] + (sizes[type][0] >> 1), this.ys[i] + (sizes[type][1] >> 1), type * 4 + this.ages[i] * 4 / LIFE_MS);
         }
      }
   }

   // Starts an effect in a free slot, or in place of the oldest, and returns its slot.
   public final int add(final int x, final int y, final int type) {
      int slot = 0;
      for(int i = 0; i < SLOTS; ++i) {
         if(!this.active[i]) {
            slot = i;
            break;
         }

         // Only reached while every slot checked so far is busy. Ties keep the lower index.
         if(this.ages[i] > this.ages[slot]) {
            slot = i;
         }
      }

      this.active[slot] = true;
      this.types[slot] = type;
      this.ages[slot] = 0;
      this.move(slot, x, y);
      return slot;
   }

   /**
    * slot must be 0 to 7, as add returns it.
    */
   public final void move(final int slot, final int x, final int y) {
      this.xs[slot] = x;
      this.ys[slot] = y;
   }
}
