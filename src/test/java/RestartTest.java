/*
 * With level 3 reached, item 2 opens restart screen 9, where the right soft key backs out and
 * keeps progress, and fire restarts.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RestartTest extends GameHost {
   @Test
   public void fireRestartsFromLevelOneAndBackKeepsProgress() throws Exception {
      toLanguages();
      // Set before the language pick, since restart is disabled while progress is 1.
      GameApp.progress[0] = 3;
      pickLanguage(0);

      open(2);
      waitForScreen(9);
      press(SOFT_RIGHT);
      waitForScreen(3);
      assertEquals(3, GameApp.progress[0]);

      waitForIdle();
      open(2);
      waitForScreen(9);
      press(FIRE);
      waitForMatch(0);
      assertEquals(1, GameApp.progress[0]);
      assertEquals(1, getInt(match(), "levelNumber"));
      RecordStore store = RecordStore.openRecordStore("rms_data", false);
      // The stored record must show the reset too: its byte 3 reads 1.
      assertEquals(1, store.getRecord(1)[3]);
   }
}
