package unnamed;

import javax.microedition.lcdui.Display;

/**
 * The music queue and the sound channels. The sounds' data is in the missing data pack, so the
 * channels keep their state and stay silent; vibration goes through the display.
 */
public final class SoundPlayer {
   // The volume for each difficulty setting; 0 is sound off.
   public static int[] tones = new int[]{0, 30, 60, 100};
   public boolean loop;
   private Display display;
   private long[] queue = new long[0];
   private int[] sounds;
   private boolean[] playing;
   private boolean suspended;
   private boolean closed;

   public final void init(final ResourceLoader loader, final int channels, final int effects, final int music, final Display display) {
      this.display = display;
      this.sounds = new int[channels];
      this.playing = new boolean[channels];
      this.reset();
   }

   // Queues (sequence id, repeat count) pairs to play in turn.
   public final void queue(final long[] pairs) {
      this.queue = pairs;
   }

   public final void clearQueue() {
      this.queue = new long[0];
   }

   // Plays sound id on channel 0; a volume of 0 (sound off) plays nothing. The data is missing, so
   // the count of repeats has nothing to repeat.
   public final void play(final int id, final int volume, final int count) {
      if(this.closed || volume == 0) {
         return;
      }

      this.sounds[0] = id;
      this.playing[0] = !this.suspended;
   }

   // Halts every channel; restart picks a channel's sound up again.
   public final void stop() {
      for(int i = 0; i < this.playing.length; ++i) {
         this.playing[i] = false;
      }
   }

   public final boolean restart(final int channel) {
      if(this.closed) {
         return false;
      }

      this.suspended = false;
      this.playing[channel] = this.sounds[channel] != -1;
      return true;
   }

   public final void stopChannel(final int channel) {
      this.playing[channel] = false;
      this.sounds[channel] = -1;
   }

   public final void reset() {
      for(int i = 0; i < this.sounds.length; ++i) {
         this.stopChannel(i);
      }
   }

   // Holds playback while the game is hidden or loading.
   public final void suspend() {
      this.suspended = true;
   }

   public final void vibrate(final int ms) {
      if(this.display != null) {
         this.display.vibrate(ms);
      }
   }

   public final void close() {
      this.reset();
      this.clearQueue();
      this.closed = true;
   }
}
