package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the reader of the game's data pack ("data.spg"), which is not part of the project.
 * The request queue, the phase (0 idle, 1 loading, 2 done), the progress and the loaded ids are
 * kept for real; every image it hands out is a blank placeholder: transparent, with a one-pixel
 * outline, of one size large enough for every region the screens draw from it.
 */
public final class ResourceLoader {
   private static final int WIDTH = 176;
   private static final int HEIGHT = 32;
   // Sprites cut from the placeholder get square frames of this size.
   private static final int SPRITE_FRAME = 32;
   public int phase;
   public long[] loaded = new long[0];
   private long[] queue = new long[0];
   private int next;
   private Image placeholder;

   public final void openStore(final int size, final int entries, final int bufferSize, final String name) {
      // The pack itself is missing, so there is nothing to open; the queue works without it.
   }

   public final void request(final long[] ids) {
      // The new queue keeps only the ids not yet taken, then the new ones. For example, 3 of 5
      // taken plus 4 new gives a queue of 6.
      long[] pending = new long[this.queue.length - this.next + ids.length];
      System.arraycopy(this.queue, this.next, pending, 0, this.queue.length - this.next);
      System.arraycopy(ids, 0, pending, this.queue.length - this.next, ids.length);
      this.queue = pending;
      // next restarts at 0, so progress counts over the combined queue.
      this.next = 0;
      // An empty request is finished at once, with phase 2 and progress 100.
      this.phase = pending.length == 0 ? 2 : 1;
   }

   // Loads the next requested id; the phase becomes 2 once the queue is done.
   public final void loadNext() {
      if(this.next < this.queue.length) {
         long id = this.queue[this.next++];
         // An id already loaded is skipped, so loaded holds each id once even when it is requested
         // twice.
         if(!this.isLoaded(id)) {
            long[] more = new long[this.loaded.length + 1];
            System.arraycopy(this.loaded, 0, more, 0, this.loaded.length);
            more[this.loaded.length] = id;
            this.loaded = more;
         }
      }

      // Checked after the load, so the call that takes the last id also sets phase 2. On an empty
      // queue the first call sets it.
      if(this.next >= this.queue.length) {
         this.phase = 2;
      }
   }

   private boolean isLoaded(final long id) {
      for(int i = 0; i < this.loaded.length; ++i) {
         if(this.loaded[i] == id) {
            return true;
         }
      }

      return false;
   }

   public final void unload(final long id) {
      for(int i = 0; i < this.loaded.length; ++i) {
         if(this.loaded[i] == id) {
            long[] fewer = new long[this.loaded.length - 1];
            System.arraycopy(this.loaded, 0, fewer, 0, i);
            // Only the first match is removed; an unknown id leaves loaded as it is.
            System.arraycopy(this.loaded, i + 1, fewer, i, fewer.length - i);
            this.loaded = fewer;
            return;
         }
      }
   }

   // The share of the current request already loaded, in percent.
   public final int progress() {
      // Integer division rounds down: 2 of 3 gives 66, and 100 appears only once the queue is
      // done.
      return this.queue.length == 0 ? 100 : this.next * 100 / this.queue.length;
   }

   public final Image loadImage(final long id) {
      // Built on the first call and kept, so every id gets the same Image object.
      if(this.placeholder == null) {
         int[] argb = new int[WIDTH * HEIGHT];
         for(int y = 0; y < HEIGHT; ++y) {
            for(int x = 0; x < WIDTH; ++x) {
               if(x == 0 || y == 0 || x == WIDTH - 1 || y == HEIGHT - 1) {
                  argb[y * WIDTH + x] = -8355712;
               }
            }
         }

         this.placeholder = Image.createRGBImage(argb, WIDTH, HEIGHT, true);
      }

      return this.placeholder;
   }

   public final Sprite loadSprite(final long id) {
      Sprite sprite = new Sprite();
      sprite.setImage(this.loadImage(id), SPRITE_FRAME, SPRITE_FRAME, SPRITE_FRAME >> 1, SPRITE_FRAME >> 1);
      return sprite;
   }

   public final void close() {
      this.queue = new long[0];
      this.next = 0;
      this.loaded = new long[0];
      this.phase = 0;
   }
}
