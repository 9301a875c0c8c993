/*
 * Checks the fresh defaults, then that finishing level 1 through the star cheat saves progress,
 * best score and maxLevel as a 28-byte record in rms_data, which startApp reads back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest extends GameHost {
   @Test
   public void finishedLevelIsSavedAndReadBack() throws Exception {
      toMenu();
      assertArrayEquals(new int[] {1, 1, 1}, GameApp.progress);
      assertArrayEquals(new int[] {0, 0, 0}, GameApp.bestScores);
      assertEquals(1, GameApp.maxLevel);

      CannonGame game = play();
      set(game, "score", 12);
      GameScreen.cheatActivated = true;
      press(42);
      assertEquals(2, GameApp.progress[0]);
      assertEquals(2, GameApp.maxLevel);
      RecordStore store = RecordStore.openRecordStore("rms_data", false);
      assertEquals(28, store.getRecord(1).length);

      // A new start reads the record back.
      GameApp.progress = new int[3];
      GameApp.bestScores = new int[3];
      GameApp.maxLevel = 0;
      setStatic(GameApp.class, "firstStart", true);
      midlet().startApp();
      assertArrayEquals(new int[] {2, 1, 1}, GameApp.progress);
      assertArrayEquals(new int[] {12, 0, 0}, GameApp.bestScores);
      assertEquals(2, GameApp.maxLevel);
   }
}
