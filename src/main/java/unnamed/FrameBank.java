package unnamed;

/**
 * The text bank. The game's texts are in the data pack, which is not part of the project, so
 * each frame is a placeholder that names its own id (frame 27 reads "#27").
 */
public final class FrameBank {
   // Enough for every id the screens read, the level signs at 251 and up among them.
   private static final int COUNT = 300;
   public static Frame[] frames;
   // The prompts' background red, green and blue, and the grey of their outline.
   public static int[] colors;

   public static void setColors(final int red, final int green, final int blue, final int outline) {
      colors = new int[]{red, green, blue, outline};
   }

   // root and locale name where the pack's texts would be read from.
   public static void setRoot(final String root, final String locale) {
      // Each call replaces the whole bank. root and locale are not read here.
      frames = new Frame[COUNT];
      for(int i = 0; i < COUNT; ++i) {
         // Valid ids are 0 to 299; higher ones are out of range.
         frames[i] = new Frame(("#" + i).getBytes());
      }
   }
}
