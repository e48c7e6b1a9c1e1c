package unnamed;

/**
 * A level: the table of all levels, the loaded layout, and the state of one run of the ball
 * through it. Positions are in pixels, speeds in pixels per second.
 */
public final class Level {
   // {world, time limit in seconds, hint text or -1} for each of the 45 levels.
   public static int[][] levels;
   // The high-score table of the run, the run's score, the battle's state and the level's world.
   public static int gameMode;
   public static int score;
   public static int screen;
   public static int stage;
   public static GameCanvas current;
   /**
    * The level layouts are missing from the project, so this one plain layout serves every
    * level. Each row is {type, x, y, then the type's parameters}: 7 the bounds markers, 1 the
    * start, 16 a platform (its five strip widths), 4 a banana, 3 a bunch, 19 the goal.
    */
   private static final int[][] LAYOUT = new int[][]{{7, 0, 0}, {7, 760, 420}, {1, 40, 170}, {16, 0, 200, 16, 48, 128, 48, 16}, {16, 236, 250, 16, 32, 128, 32, 16}, {16, 440, 300, 16, 48, 160, 48, 16}, {4, 120, 190}, {4, 160, 190}, {4, 200, 190}, {3, 330, 238}, {4, 520, 290}, {4, 560, 290}, {19, 680, 292}};
   private static final int RADIUS = 8;
   private static final int GRAVITY = 700;
   private static final int TILT = 260;
   private static final int FRICTION = 120;
   private static final int MAX_SPEED = 180;
   private static int[] route;
   private static Point[] positions;
   private static int[][] params;
   private static boolean[] visible;
   public boolean halted;
   public boolean ready;
   public int time;
   public int player;
   public int character;
   public int focusX;
   public int focusY;
   public int mode;
   public int x;
   public int y;
   public short[] pathX;
   public short[] pathY;
   public int pathLength;
   public int pathPlayer = -1;
   public int clock;
   public int bananas;
   public int multiplier;
   public int bananaPoints;
   public int timePoints;
   public int secondsLeft = 1;
   public int allBananas;
   public int tally;
   public boolean bonusReady;
   public int runTime;
   public int bestTime;
   public int distance;
   public int[] menuOptions;
   public int menuCursor;
   public int menuSelection;
   public int menuCount;
   public int phase;
   public int level;
   public int levelInWorld;
   public int bananaTotal;
   public int weather;
   public boolean flagRaised;
   public int moveLock = -1;
   public int heading;
   public int attackTick;
   public int attackStart;
   public boolean burning;
   public int fuel;
   public boolean stunned;
   public int platform = -1;
   public int targetUnit = -1;
   public int[] hidden;
   public int activePath = -1;
   public int timeLeft;
   public int timeLimit = 1;
   public int stateStart;
   public int vx;
   public int vy;
   public boolean onGround;
   private int fx;
   private int fy;

   public static void initLevels() {
      // There are 45 levels in worlds of 15. Level 17 is in world 1 and, not being a world's first
      // level, has hint -1.
      levels = new int[45][];
      for(int i = 0; i < levels.length; ++i) {
         // Each world's first level carries a hint.
         levels[i] = new int[]{i / 15, 60, i % 15 == 0 ? i / 15 : -1};
      }
   }

   // Reads the layout into the object tables; place() shows the objects of a run.
   public static void loadLevel() {
      int n = LAYOUT.length;
      route = new int[n];
      positions = new Point[n];
      params = new int[n][];
      visible = new boolean[n];
      // Two points per object, filled below from the same layout rows.
      LevelObjects.points = new Point[n * 2];
      LevelObjects.unlockTimes = new int[n];
      for(int i = 0; i < n; ++i) {
         int[] row = LAYOUT[i];
         route[i] = row[0];
         // Pixels become 12-bit fixed point: x 40 is stored as 163840.
         positions[i] = new Point(row[1] << 12, row[2] << 12);
         params[i] = new int[row.length - 3];
         System.arraycopy(row, 3, params[i], 0, params[i].length);
         LevelObjects.points[i * 2] = positions[i];
         // The addition binds before the shift, so the end point is the platform's right edge.
         // Objects that are not platforms get width 0 and end where they start.
         LevelObjects.points[i * 2 + 1] = new Point(row[1] + width(i) << 12, row[2] << 12);
      }
   }

   // A platform's width is the sum of its strips; the middle strip is drawn in two halves.
   private static int width(final int i) {
      int[] p = params[i];
      // For {16, 48, 128, 48, 16} this is 16 + 48 + 64 * 2 + 48 + 16 = 256. An odd middle strip
      // loses a pixel, as its two drawn halves do.
      return route[i] != 16 ? 0 : p[0] + p[1] + (p[2] >> 1) * 2 + p[3] + p[4];
   }

   public static int[] pathRoute() {
      return route;
   }

   public static Point[] pathPoints() {
      return positions;
   }

   public static int[] pathParams(final int i) {
      return params[i];
   }

   public static boolean[] pathVisible() {
      return visible;
   }

   // A path runs straight from its start point to its end point: one segment.
   public static int spriteCount(final int i) {
      return 1;
   }

   // The length in pixels of segment j of path i.
   public static int spriteAt(final int i, final int j) {
      Point from = LevelObjects.points[LevelObjects.indexFor(i) + j];
      Point to = LevelObjects.points[LevelObjects.indexFor(i) + j + 1];
      int dx = to.x - from.x >> 12;
      int dy = to.y - from.y >> 12;
      // Truncated to whole pixels: dx 3 and dy 4 give 5. A flat platform gives its width.
      return (int)Math.sqrt(dx * dx + dy * dy);
   }

   // Puts the ball on the start point, with every banana back in place.
   public final void place() {
      this.hidden = new int[route.length];
      for(int i = 0; i < route.length; ++i) {
         // Bounds markers and the start point are never drawn.
         visible[i] = route[i] != 7 && route[i] != 1;
         if(route[i] == 1) {
            // The exact position is kept in thousandths of a pixel, so a speed in pixels per
            // second times milliseconds adds in directly.
            this.fx = (positions[i].x >> 12) * 1000;
            this.fy = (positions[i].y >> 12) * 1000;
         }

         if(route[i] == 4 || route[i] == 3) {
            this.bananaTotal += value(i);
         }
      }

      this.x = this.fx / 1000;
      this.y = this.fy / 1000;
      this.focusX = this.x;
      this.focusY = this.y;
   }

   // The bananas a banana (type 4) or a bunch (type 3) counts for.
   public static int value(final int i) {
      return route[i] == 3 ? 10 : 1;
   }

   // The next object of the same type after object i, or -1.
   public final int nextOnPath(final int i) {
      for(int j = i + 1; j < route.length; ++j) {
         if(route[j] == route[i]) {
            return j;
         }
      }

      return -1;
   }

   /**
    * One frame of rolling: the tilt keys (left and right, and the diagonals that hold them)
    * accelerate the ball, the ground slows it when untilted, and gravity pulls it onto the
    * platforms below. Returns true when it landed from a fall this frame.
    */
   public final boolean roll(final int ms, final int keys) {
      // Left is checked first, so holding both left and right tilts left.
      int tilt = KeyMask.contains(keys, 4) ? -1 : KeyMask.contains(keys, 8) ? 1 : 0;
      this.vx += tilt * TILT * ms / 1000;
      if(tilt == 0 && this.onGround) {
         // The cut never exceeds the speed, so the ball stops at zero instead of reversing. The +1
         // keeps it slowing on short frames, where 120 * ms / 1000 is 0 below 9 ms. At 20 ms the
         // cut is 3.
         int slow = Math.min(Math.abs(this.vx), FRICTION * ms / 1000 + 1);
         this.vx -= this.vx < 0 ? -slow : slow;
      }

      this.vx = Math.max(-MAX_SPEED, Math.min(MAX_SPEED, this.vx));
      this.vy += GRAVITY * ms / 1000;
      // This is taken before moving, so a landing needs the bottom to cross the platform top
      // during this frame.
      int oldBottom = this.y + RADIUS;
      // At 180 px/s over 20 ms this adds 3600, which is 3.6 pixels.
      this.fx += this.vx * ms;
      this.fy += this.vy * ms;
      this.x = this.fx / 1000;
      this.y = this.fy / 1000;
      // One turn per 50 pixels rolled: vx * ms is in thousandths of a pixel, so 50000 of them make
      // 360 degrees.
      this.heading += this.vx * ms * 360 / 50000;
      // Kept in ten-thousandths of a pixel: 100 px/s for 2000 ms adds 2,000,000, which the
      // statistics screen divides back to 200.
      this.distance += Math.abs(this.vx) * ms * 10;
      boolean wasOnGround = this.onGround;
      this.onGround = false;

      for(int i = 0; i < route.length; ++i) {
         int top = positions[i].y >> 12;
         int left = positions[i].x >> 12;
         // Only a falling ball inside the platform's span lands. When several platforms match, the
         // last in the table wins.
         if(route[i] == 16 && this.vy >= 0 && oldBottom <= top && this.y + RADIUS >= top && this.x >= left && this.x <= left + width(i)) {
            this.y = top - RADIUS;
            this.fy = this.y * 1000;
            this.vy = 0;
            this.onGround = true;
            this.platform = i;
         }
      }

      return this.onGround && !wasOnGround;
   }

   // The first object of type a or b the ball touches, within reach pixels of it, or -1.
   public final int touching(final int a, final int b, final int reach) {
      for(int i = 0; i < route.length; ++i) {
         // The reach is tested per axis, making a square rather than a circle, and hidden objects
         // never match.
         if((route[i] == a || route[i] == b) && this.hidden[i] == 0 && Math.abs((positions[i].x >> 12) - this.x) < reach && Math.abs((positions[i].y >> 12) - this.y) < reach) {
            return i;
         }
      }

      return -1;
   }

   public final void hide(final int i) {
      this.hidden[i] = 1;
      visible[i] = false;
   }

   public final int elapsedTicks() {
      return this.time - this.stateStart;
   }

   public final int speed() {
      return (int)Math.sqrt(this.vx * this.vx + this.vy * this.vy);
   }

   // The speed as the HUD shows it.
   public final int energy() {
      return this.speed() / 2;
   }

   public final int facing() {
      // A ball at rest counts as facing right.
      return this.vx < 0 ? -1 : 1;
   }

   // The level whose name the title screen shows.
   public final int portraitIndex() {
      return this.level;
   }
}
