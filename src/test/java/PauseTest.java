/*
 * The left soft key toggles the match between state 2 and paused state 3, pauseApp pauses it and
 * drops a held key, and the right soft key quits.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest extends GameHost {
   @Test
   public void softKeysAndTheHostPauseTheMatch() throws Exception {
      toMenu();
      CannonGame game = play();

      press(SOFT_LEFT);
      assertEquals(3, matchState());
      press(SOFT_LEFT);
      assertEquals(2, matchState());

      GameApp.gameCanvas.keyPressed(LEFT);
      midlet().pauseApp();
      waitForMatch(3);
      assertEquals(false, get(game, "leftHeld"));

      press(SOFT_RIGHT);
      waitForScreen(3);
   }
}
