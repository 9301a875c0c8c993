/*
 * Opens the gallery with four levels unlocked and checks how the arrow and soft keys step through
 * the pictures.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GalleryTest extends GameHost {
   @Test
   public void picturesStepWithWrapAround() throws Exception {
      toLanguages();
      // With maxLevel 4 the index runs over 1 to 3: right from 3 wraps to 1, and left from 1 wraps
      // to 3.
      GameApp.maxLevel = 4;
      pickLanguage(0);

      open(3);
      waitForScreen(6);
      GameScreen gallery = screen();
      int[] expected = {2, 3, 1};
      for (int level : expected) {
         press(RIGHT);
         assertEquals(level, getInt(gallery, "levelIndex"));
      }
      press(LEFT);
      assertEquals(3, getInt(gallery, "levelIndex"));
      // The right soft key also steps forward, from 3 to 1, and fire returns to the menu.
      press(SOFT_RIGHT);
      assertEquals(1, getInt(gallery, "levelIndex"));
      press(FIRE);
      waitForScreen(3);
   }
}
