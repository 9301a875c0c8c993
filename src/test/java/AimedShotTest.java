import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AimedShotTest extends GameHost {
   /** Fires once the ball rests, with the spot put at dx units beside the ball's start. */
   private static void shoot(CannonGame game, long dx) throws Exception {
      waitForPhase(1);
      set(game, "anchorX", (Long) get(game, "flightX") + (dx << 16));
      set(game, "anchorY", (long) getInt(game, "groundZ"));
      press(FIRE);
      waitFor(() -> getInt(game, "phase") != 3 && getInt(game, "phase") != 2, 10000);
   }

   @Test
   public void hitsCountMissesBounceAndTheClockEndsTheGame() throws Exception {
      toMenu();
      CannonGame game = play();

      shoot(game, 0);
      assertEquals(1, getInt(game, "landCount"));

      shoot(game, 200);
      assertEquals(1, getInt(game, "landCount"));

      waitForPhase(1);
      set(game, "score", 7);
      set(game, "timeLeft", 1 << 14);
      waitForMatch(8);
      assertEquals(7, GameApp.bestTimes[0]);
   }
}
