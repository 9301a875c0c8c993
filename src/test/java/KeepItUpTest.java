import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class KeepItUpTest extends GameHost {
   @Test
   public void paddleBouncesCountAndTheTargetEndsTheLevel() throws Exception {
      toMenu();
      chooseMode(2);
      CannonGame game = play();

      long x = (Long) get(game, "paddleX");
      hold(RIGHT, 200);
      assertTrue((Long) get(game, "paddleX") > x);
      hold(LEFT, 400);
      assertTrue((Long) get(game, "paddleX") < x);

      // Short of the target: the paddle is out of the way and the bounces are banked.
      set(game, "paddleX", 0L);
      press(FIRE);
      set(game, "bounceCount", 3);
      // The game thread sets phase 14 first and resets the count last, after saving.
      waitFor(() -> getInt(game, "phase") == 14 && getInt(game, "bounceCount") == 0, 10000);
      assertEquals(3, GameApp.bestScores[2]);
      assertEquals(0, getInt(game, "bounceCount"));
      assertEquals(2, matchState());

      // Under the ball, the paddle bounces it; the target then ends the level.
      set(game, "paddleX", (Long) get(game, "posX") + (4 << 16));
      press(FIRE);
      waitFor(() -> getInt(game, "bounceCount") > 0, 10000);
      set(game, "bounceCount", getInt(game, "targetLandings"));
      waitForMatch(4);
      assertEquals(2, GameApp.progress[2]);

      // A side wall keeps the speed along it: at (60, 80) units/s, 0.5 + 0.5 * 0.8 * 0.8 of it.
      set(game, "velX", 60L << 16);
      set(game, "velY", 80L << 16);
      Method damp = CannonGame.class.getDeclaredMethod("dampVelocity", boolean.class);
      damp.setAccessible(true);
      damp.invoke(game, true);
      assertEquals(0.82 * 60, (Long) get(game, "velX") / 65536.0, 0.01);
      assertEquals(0.82 * 80, (Long) get(game, "velY") / 65536.0, 0.01);
   }
}
