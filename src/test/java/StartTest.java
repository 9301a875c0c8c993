/*
 * Launch shows screen states 1 and 2, then language list 12, whose second entry reads Deutsch.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameHost {
   @Test
   public void splashAndIntroLeadToTheLanguageList() throws Exception {
      start();
      waitForScreen(1);
      waitForScreen(2);
      waitForScreen(12);
      assertEquals("Deutsch", ((String[]) get(screen(), "itemLabels"))[1]);
   }
}
