/*
 * Opening menu item 5 must end the game loop thread and stop the MIDlet being the emulator's
 * current one.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameHost {
   @Test
   public void lastMenuItemEndsTheMidlet() throws Exception {
      toMenu();
      // Read before exiting so that the joined thread is the running loop.
      Thread loop = (Thread) get(GameApp.gameCanvas, "gameThread");
      open(5);
      loop.join(5000);
      assertFalse(loop.isAlive());
      // notifyDestroyed hands the display back to the host's launcher.
      waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof GameApp), 5000);
   }
}
