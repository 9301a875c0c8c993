import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on, with the MIDlet started so that resources load. */
public class RulesTest extends GameHost {
   @BeforeClass
   public static void startGame() throws Exception {
      start();
   }

   /** Placeholder glyphs advance 6 pixels, like a space. */
   @Test
   public void wrapText() {
      assertArrayEquals(new String[] {"ab", "", "cd"}, GameApp.wrapText("ab\n\ncd", 176));
      assertArrayEquals(new String[] {"aa bb", "cc"}, GameApp.wrapText("aa bb cc", 36));
      assertArrayEquals(new String[] {"abcde", "fghij"}, GameApp.wrapText("abcdefghij", 30));
      String forty = "aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa";
      assertArrayEquals(new String[] {forty.substring(10), forty.substring(30)}, GameApp.wrapText(forty, 1000));
      assertArrayEquals(new String[] {""}, GameApp.wrapText("  ", 176));
   }

   @Test
   public void readTextEntry() {
      assertEquals("Continue", GameApp.readTextEntry(26, "/k44.hex"));
      assertEquals("", GameApp.readTextEntry(27, "/k44.hex"));
      assertNull(GameApp.readTextEntry(0, "/missing.hex"));
   }

   private static int pixel(SpriteSheet sheet, int x, int y) {
      Image image = Image.createImage(sheet.frameWidth, sheet.frameHeight);
      Graphics g = image.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, sheet.frameWidth, sheet.frameHeight);
      sheet.drawFrame(g, 0, 0, 0);
      int[] rgb = new int[1];
      image.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }

   @Test
   public void spriteSheetPalettes() {
      assertEquals(0xFFFFFF, pixel(new SpriteSheet(0, "/k13.hex"), 1, 0));
      // Index 0 is transparent, and the frame sits at its x offset.
      assertEquals(0, pixel(new SpriteSheet(0, "/k13.hex"), 0, 0));
      assertEquals(0x6E6E6E, pixel(new SpriteSheet(0x200, "/k13.hex"), 1, 0));

      // The menu backdrop 0x28509C: greyscale, and mixed towards white with gamma 160.
      int grey = (0x28 * 38 + 0x50 * 75 + 0x9C * 14) >> 8;
      assertEquals(grey * 0x010101, pixel(new SpriteSheet(0x140, "/k10.hex"), 5, 5));
      int r = (0x28 * 160 + 96 * 255) >> 8, g = (0x50 * 160 + 96 * 255) >> 8, b = (0x9C * 160 + 96 * 255) >> 8;
      assertEquals((r << 16) | (g << 8) | b, pixel(new SpriteSheet(0x50, "/k10.hex"), 5, 5));

      SpriteSheet.setExternalBitmap(new byte[] {0, 0, 0, 10, 20, 30});
      assertEquals(0x0A141E, pixel(new SpriteSheet(0x4000, "/k37.hex"), 45, 65));

      // Level pictures: every pixel on index 128, greyed or on the green ramp.
      assertEquals(0x808080, pixel(new SpriteSheet(0x2040, 1), 5, 5));
      int ramp = (((17715 + 128 * 0x99) >> 8) << 16) | (((25702 + 128 * 0x99) >> 8) << 8) | ((9113 + 128 * 0x99) >> 8);
      assertEquals(ramp, pixel(new SpriteSheet(0x2840, 1), 5, 5));

      assertEquals(0, new SpriteSheet(0, "/missing.hex").getFrameCount());
   }

   private static long fixed(String name, long... args) throws Exception {
      Class<?>[] types = new Class<?>[args.length];
      Object[] values = new Object[args.length];
      for (int i = 0; i < args.length; i++) {
         types[i] = long.class;
         values[i] = args[i];
      }
      Method m = CannonGame.class.getDeclaredMethod(name, types);
      m.setAccessible(true);
      return (Long) m.invoke(null, values);
   }

   @Test
   public void fixedPointHelpers() throws Exception {
      assertEquals(131072L, fixed("sqrtFixed", 262144L));
      assertEquals(65536L, fixed("sqrtFixed", 65536L));
      assertEquals(3L << 15, fixed("multiplyFixed", 3L << 16, 1L << 15));
      assertEquals(1L << 14, fixed("divideFixed", 1L << 16, 4L << 16));
   }

   @Test
   public void saveProgressCapsMaxLevel() {
      GameApp.maxLevel = 1;
      GameApp.progress = new int[] {1, 3, 1};
      GameApp.saveProgress();
      assertEquals(3, GameApp.maxLevel);

      GameApp.progress = new int[] {9, 1, 1};
      GameApp.saveProgress();
      assertEquals(GameCanvas.maxLevel + 1, GameApp.maxLevel);
   }
}
