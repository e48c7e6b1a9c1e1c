package unnamed;

/**
 * The resource id lists. The data pack is not part of the project, so each list holds placeholder
 * keys, with the lengths the callers need.
 */
public final class GameData {
   public static final long[] loadListA = keys(100, 2);
   public static final long[] loadListB = keys(200, 3);
   public static final long[] stageSetA = keys(300, 5);
   public static final long[] stageSetB = keys(400, 3);
   public static final long[] levelPackA = keys(500, 3);
   public static final long[] levelPackB = keys(600, 3);
   // The menu's and a level's music: one more count than entries in GameCanvas's count tables.
   public static final long[] stageSetC = keys(700, 5);
   public static final long[] excludedSetB = keys(800, 4);
   public static final long[] musicSeqs = keys(900, 4);
   public static final long[] menuSeq = keys(1000, 2);
   public static final long[] battleSeq = keys(1100, 3);
   public static final long[] levelSeqs = keys(1200, 4);
   public static final long[] unitSeqs = keys(1300, 45);
   /**
    * Indexed by a player number in LevelView, which caches one sprite per entry in an array of
    * four.
    */
   public static final long[] spriteIds = keys(1400, 4);
   public static final long[] faceIds = keys(1500, 4);

   /**
    * Returns count consecutive ids from first, so keys(100, 2) gives {100, 101}; lists stay apart
    * while each count is under 100.
    */
   private static long[] keys(final int first, final int count) {
      long[] ids = new long[count];
      for(int i = 0; i < count; ++i) {
         ids[i] = first + i;
      }

      return ids;
   }
}
