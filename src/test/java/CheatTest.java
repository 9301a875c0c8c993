/*
 * Checks that the menu arms the cheat only after the full sequence star, 6, 9, 6, 9, star, using
 * MIDP's key codes 42, 54 and 57, and that star then finishes a running level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest extends GameHost {
   @Test
   public void starSixNineSixNineStarUnlocksTheLevelEnd() throws Exception {
      toMenu();
      for (int key : new int[] {42, 54, 57, 54, 54}) {
         press(key);
      }
      // The fifth key, 6 where 9 belongs, breaks the sequence and sends the match index back to 0.
      assertEquals(0, getInt(screen(), "cheatIndex"));
      assertFalse(GameScreen.cheatActivated);

      for (int key : new int[] {42, 54, 57, 54, 57, 42}) {
         press(key);
      }
      assertTrue(GameScreen.cheatActivated);

      play();
      press(42);
      waitForMatch(4);
      assertEquals(2, GameApp.progress[0]);
   }
}
