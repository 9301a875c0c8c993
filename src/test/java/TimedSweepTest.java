/*
 * In mode 1, the first fire stops one sweep, moving phase 11 to 12, and the second stops the
 * other, moving it to 13.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimedSweepTest extends GameHost {
   @Test
   public void threeFiresStopBothSweepsAndShoot() throws Exception {
      toMenu();
      chooseMode(1);
      CannonGame game = play();

      waitForPhase(11);
      press(FIRE);
      assertEquals(12, getInt(game, "phase"));
      press(FIRE);
      assertEquals(13, getInt(game, "phase"));

      // A straight shot in calm air, with the target out of its way.
      set(game, "pulseX", 0);
      set(game, "aimX", 0);
      set(game, "aimY", 0);
      set(game, "windForce", 0L);
      set(game, "windAccel", 0L);
      // The third fire shoots, and the calm, straight shot must land once.
      press(FIRE);
      waitFor(() -> getInt(game, "landCount") == 1, 10000);
   }
}
