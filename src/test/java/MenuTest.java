/*
 * Fire on item 0 cycles the mode 1, 2, 0, with item 0's label taken from text 23 plus the mode;
 * disabled item 2 stays put, and item 4 opens help.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest extends GameHost {
   @Test
   public void menuCyclesModesSkipsDisabledItemsAndOpensScreens() throws Exception {
      toMenu();
      String[] labels = (String[]) get(screen(), "itemLabels");
      for (int mode : new int[] {1, 2, 0}) {
         press(FIRE);
         assertEquals(mode, CannonGame.gameMode);
         assertEquals(GameApp.readText(23 + mode), labels[0]);
      }

      // Restart from level 1 is disabled while the mode's progress is 1.
      open(2);
      // After half a second the menu must still be idle, in state 3 and phase 2.
      Thread.sleep(500);
      assertEquals(3, screenState());
      assertEquals(2, getInt(screen(), "phase"));

      open(4);
      waitForScreen(7);
   }
}
