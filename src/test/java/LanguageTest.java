/*
 * The second language entry loads text bundle /k48.hex, sets pending action 1 and gives the menu
 * German labels.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LanguageTest extends GameHost {
   @Test
   public void secondEntrySwitchesTheTextBundle() throws Exception {
      toLanguages();
      pickLanguage(1);
      assertEquals("/k48.hex", GameApp.textBundle);
      assertEquals(1, GameApp.pendingAction);
      assertEquals("Spielen", ((String[]) get(screen(), "itemLabels"))[1]);
   }
}
