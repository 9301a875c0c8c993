/*
 * Opens help as screen state 7 and checks that every credit line fits 176 pixels less 8, that
 * holding down scrolls the text, and that fire returns to the menu.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest extends GameHost {
   @Test
   public void helpIsWrappedScrollsAndSlidesOut() throws Exception {
      toMenu();
      open(4);
      waitForScreen(7);
      GameScreen help = screen();
      for (String line : (String[]) get(help, "creditLines")) {
         assertTrue(line, GameApp.drawText(null, line, 0, 0) <= 176 - 8);
      }

      waitFor(() -> getInt(help, "phase") == 2, 5000);
      assertTrue(getInt(help, "scrollLimit") > 0);
      // Holding down moves the target first, and scrollY only follows it on later frames.
      hold(DOWN, 300);
      assertTrue(getInt(help, "scrollTargetY") < 0);
      waitFor(() -> getInt(help, "scrollY") < 0, 2000);

      press(FIRE);
      waitForScreen(3);
   }
}
