package unnamed;

import javax.microedition.lcdui.Display;

/**
 * A plain silent stand-in for the sound player. The sounds' data is in the missing data pack, so
 * the members that GameCanvas calls do nothing; only vibration is real, through the display.
 */
public final class SoundPlayer {
   // The playing volume, in percent, of each volume setting; 0 is sound off.
   public static int[] volumes = new int[]{0, 30, 60, 100};
   public boolean loop;
   private Display display;

   public final void init(final ResourceLoader loader, final int channels, final int effects, final int music, final Display display) {
      // init must run before vibrate, which uses this display.
      this.display = display;
   }

   public final void queue(final long[] pairs) {
   }

   public final void clearQueue() {
   }

   public final void play(final int id, final int volume, final int count) {
   }

   public final void stop() {
   }

   // Nothing plays, so a restart cannot fail: the game is not left paused by it.
   public final boolean restart(final int channel) {
      // Always true, whatever the channel.
      return true;
   }

   public final void stopChannel(final int channel) {
   }

   public final void reset() {
   }

   public final void suspend() {
   }

   public final void vibrate(final int ms) {
      // Display.vibrate returns false when the device cannot vibrate; that result is dropped here.
      this.display.vibrate(ms);
   }

   public final void close() {
   }
}
