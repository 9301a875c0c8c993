/*
 * Turning the screen to 320 by 240 shows text entry 3 of /k49.hex wrapped to 176 pixels, pauses
 * the game and ignores keys until portrait returns.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LandscapeTest extends GameHost {
   @Test
   public void landscapeShowsTheMessagePausesAndDropsKeys() throws Exception {
      toLanguages();
      pickLanguage(1);

      // Cleared first, so the assertion shows that the size change alone sets paused.
      GameApp.paused = false;
      GameApp.gameCanvas.sizeChanged(320, 240);
      assertArrayEquals(GameApp.wrapText(GameApp.readTextEntry(3, "/k49.hex"), 176),
            (String[]) getStatic(GameCanvas.class, "messageLines"));
      assertTrue(GameApp.paused);
      press(DOWN);
      // Down was ignored, so the highlight stays on item 0.
      assertEquals(0, getInt(screen(), "selectedIndex"));

      GameApp.gameCanvas.sizeChanged(240, 320);
      press(DOWN);
      assertEquals(1, getInt(screen(), "selectedIndex"));
   }
}
