import java.lang.reflect.Field;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, as ../shared/HOST.md describes, and drives
 * the canvas with the device's key codes.
 */
public abstract class GameHost {
   static final int DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

   static GameCanvas start() throws Exception {
      org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "240", "320", "GameApp"});
      waitFor(() -> GameApp.gameCanvas != null, 5000);
      return GameApp.gameCanvas;
   }

   interface Condition {
      boolean met() throws Exception;
   }

   static void waitFor(Condition c, long millis) throws Exception {
      long end = System.currentTimeMillis() + millis;
      while (!c.met()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out");
         }
         Thread.sleep(10);
      }
   }

   static Object get(Object o, String name) throws Exception {
      return field(o.getClass(), name).get(o);
   }

   static Object getStatic(Class<?> c, String name) throws Exception {
      return field(c, name).get(null);
   }

   static void setStatic(Class<?> c, String name, Object value) throws Exception {
      field(c, name).set(null, value);
   }

   static GameApp midlet() throws Exception {
      return (GameApp) getStatic(GameApp.class, "midlet");
   }

   static int getInt(Object o, String name) throws Exception {
      return ((Number) get(o, name)).intValue();
   }

   static void set(Object o, String name, Object value) throws Exception {
      field(o.getClass(), name).set(o, value);
   }

   private static Field field(Class<?> c, String name) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f;
   }

   /** The GameScreen shown now, or null while a match runs. */
   static GameScreen screen() throws Exception {
      return (GameScreen) get(GameApp.gameCanvas, "gameScreen");
   }

   static CannonGame match() throws Exception {
      return (CannonGame) get(GameApp.gameCanvas, "cannonGame");
   }

   static int matchState() throws Exception {
      CannonGame m = match();
      return m == null ? -1 : getInt(m, "state");
   }

   static void waitForMatch(int state) throws Exception {
      waitFor(() -> matchState() == state, 10000);
   }

   static void waitForPhase(int phase) throws Exception {
      waitFor(() -> getInt(match(), "phase") == phase, 10000);
   }

   /** Opens menu item 1 and starts the level from its intro. */
   static CannonGame play() throws Exception {
      open(1);
      waitForMatch(0);
      press(FIRE);
      waitForMatch(2);
      return match();
   }

   /** Fire on menu item 0 until the mode is chosen. */
   static void chooseMode(int mode) throws Exception {
      while (CannonGame.gameMode != mode) {
         press(FIRE);
      }
   }

   static int screenState() throws Exception {
      GameScreen s = screen();
      return s == null ? -1 : getInt(s, "state");
   }

   static void waitForScreen(int state) throws Exception {
      waitFor(() -> screenState() == state, 10000);
   }

   static void press(int key) throws Exception {
      GameApp.gameCanvas.keyPressed(key);
      GameApp.gameCanvas.keyReleased(key);
      Thread.sleep(60);
   }

   static void hold(int key, long millis) throws Exception {
      GameApp.gameCanvas.keyPressed(key);
      Thread.sleep(millis);
      GameApp.gameCanvas.keyReleased(key);
   }

   /** From the start to the main menu in the first language. */
   static void toMenu() throws Exception {
      toLanguages();
      pickLanguage(0);
   }

   /** Picks an entry of the language list and waits for the main menu to take keys. */
   static void pickLanguage(int entry) throws Exception {
      for (int i = 0; i < entry; i++) {
         press(DOWN);
      }
      press(FIRE);
      waitForScreen(3);
      waitForIdle();
   }

   static void toLanguages() throws Exception {
      start();
      waitForScreen(12);
      waitForIdle();
   }

   /** Waits until the list has slid in and takes keys. */
   static void waitForIdle() throws Exception {
      waitFor(() -> getInt(screen(), "phase") == 2, 5000);
   }

   /** Moves the menu highlight to an item and opens it. */
   static void open(int item) throws Exception {
      while (getInt(screen(), "selectedIndex") < item) {
         press(DOWN);
      }
      press(FIRE);
   }
}
