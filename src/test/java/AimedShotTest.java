import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

      // The last hit the level needs ends it; the next level keeps the score.
      set(game, "landCount", getInt(game, "targetLandings") - 1);
      shoot(game, 0);
      waitForMatch(4);
      int score = getInt(game, "score");
      assertTrue(score > 0);
      assertEquals(2, GameApp.progress[0]);
      press(FIRE);
      assertEquals(5, matchState());
      press(FIRE);
      waitForMatch(0);
      assertEquals(2, getInt(game, "levelNumber"));
      assertEquals(score, getInt(game, "score"));
      press(FIRE);

      shoot(game, 200);
      assertEquals(0, getInt(game, "landCount"));
      shoot(game, 0);
      assertEquals(1, getInt(game, "landCount"));

      // Time running out while aiming ends the game; the higher score becomes the best.
      waitForPhase(1);
      set(game, "score", score + 5);
      set(game, "timeLeft", 1 << 14);
      waitForMatch(8);
      assertEquals(score + 5, GameApp.bestScores[0]);
      press(FIRE);
      assertEquals(10, matchState());
      press(FIRE);
      waitForMatch(0);
      assertEquals(0, getInt(game, "score"));
   }
}
