import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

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
      int grey = (0x28 * 38 + 0x50 * 75 + 0x9C * 14) >> 7;
      assertEquals(grey * 0x010101, pixel(new SpriteSheet(0x140, "/k10.hex"), 5, 5));
      int r = (0x28 * 160 + 96 * 255) >> 8, g = (0x50 * 160 + 96 * 255) >> 8, b = (0x9C * 160 + 96 * 255) >> 8;
      assertEquals((r << 16) | (g << 8) | b, pixel(new SpriteSheet(0x50, "/k10.hex"), 5, 5));

      SpriteSheet.setExternalPalette(new byte[] {0, 0, 0, 10, 20, 30});
      assertEquals(0x0A141E, pixel(new SpriteSheet(0x4000, "/k37.hex"), 45, 65));

      // Level pictures: every pixel on index 128, greyed or on the green ramp.
      assertEquals(0x808080, pixel(new SpriteSheet(0x2040, 1), 5, 5));
      int ramp = (((17715 + 128 * 0x99) >> 8) << 16) | (((25702 + 128 * 0x99) >> 8) << 8) | ((9113 + 128 * 0x99) >> 8);
      assertEquals(ramp, pixel(new SpriteSheet(0x2840, 1), 5, 5));
      // The ramp on a two-colour sheet: its frames still start after its own palette.
      ramp = (((17715 + 0x99) >> 8) << 16) | (((25702 + 0x99) >> 8) << 8) | ((9113 + 0x99) >> 8);
      assertEquals(ramp, pixel(new SpriteSheet(0x800, "/k10.hex"), 5, 5));

      assertEquals(0, new SpriteSheet(0, "/missing.hex").getFrameCount());
   }

   private static void writeInt(ByteArrayOutputStream out, long v) {
      for (int shift = 24; shift >= 0; shift -= 8) {
         out.write((int) (v >> shift));
      }
   }

   /** Puts a resource beside the test classes, where the game's resource loader finds it. */
   private static File resource(String name, byte[] data) throws Exception {
      File f = new File(new File(RulesTest.class.getResource("/").toURI()), name);
      Files.write(f.toPath(), data);
      return f;
   }

   /**
    * A shaded sheet of two one-row frames, 1 and 2 pixels wide, all on index 1. File flags 17 store
    * a base, a grey and a shaded trailer per frame; the shade map /k83.hex of 0xFF lightens every
    * pixel to index 255, and only the shaded trailer is read, so it alone holds real checksums.
    */
   @Test
   public void shadedSheetFramesKeepTheirOwnPixels() throws Exception {
      byte[] map = new byte[92];
      map[0] = 90;
      Arrays.fill(map, 2, map.length, (byte) 0xFF);
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      // Flags, a 2x1 box, 2 colours (black and 1, 1, 1), a blank palette checksum, 2 frames.
      body.write(new byte[] {17, 2, 1, 2, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 2});
      for (int w = 1; w <= 2; w++) {
         byte[] row = new byte[w + 1];
         Arrays.fill(row, 1, row.length, (byte) 1);
         body.write(new byte[] {0, (byte) w, 0, 1});
         body.write(row);
         body.write(new byte[16]);
         // The shaded trailer: the final row's Adler-32, then the checksum of its IDAT chunk.
         Arrays.fill(row, 1, row.length, (byte) 0xFF);
         Adler32 adler = new Adler32();
         adler.update(row);
         ByteArrayOutputStream idat = new ByteArrayOutputStream();
         idat.write(new byte[] {'I', 'D', 'A', 'T', 0x78, (byte) 0xDA, 1, (byte) row.length, 0, (byte) ~row.length, -1});
         idat.write(row);
         writeInt(idat, adler.getValue());
         CRC32 crc = new CRC32();
         crc.update(idat.toByteArray());
         writeInt(body, adler.getValue());
         writeInt(body, crc.getValue());
      }
      byte[] sheet = new byte[body.size() + 2];
      sheet[0] = (byte) body.size();
      System.arraycopy(body.toByteArray(), 0, sheet, 2, body.size());
      File mapFile = resource("k83.hex", map), sheetFile = resource("shaded.hex", sheet);
      try {
         SpriteSheet.shadeCache = null;
         SpriteSheet shaded = new SpriteSheet(0x8040, "/shaded.hex");
         assertEquals(2, shaded.getFrameWidth(1));
         Image image = Image.createImage(2, 1);
         shaded.drawFrame(image.getGraphics(), 1, 0, 0);
         int[] rgb = new int[2];
         image.getRGB(rgb, 0, 2, 0, 0, 2, 1);
         assertEquals(0xFFFFFF, rgb[1] & 0xFFFFFF);
      } finally {
         SpriteSheet.shadeCache = null;
         mapFile.delete();
         sheetFile.delete();
      }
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
