import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Adler32;
import java.util.zip.CRC32;

/**
 * Writes the game's binary resources into src/main/resources: the settings /k45.hex, the palette
 * /k42.hex and blank placeholder art, each sheet one plain filled rectangle per frame in one colour,
 * in the sheet format that SpriteSheet.load reads (file flags 0: palette stored, one trailer per
 * frame). Run from the project folder: java tools/MakeResources.java
 */
public final class MakeResources
{
  private static final String DIR = "src/main/resources/";

  private static final int BLACK = 0x000000;

  public static void main (String[] args) throws IOException
  {
    settings();
    write ("k42.hex", new byte[] {2, 0, 0, 0, 110, 110, 110});

    // The font: a frame per character of text entry 19, glyphs a pixel apart, lower case shorter.
    String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.,!?:'-()/+*%";
    int[][] glyphs = new int[chars.length()][];
    for (int i=0; i < glyphs.length; i++)
      glyphs[i] = Character.isLowerCase (chars.charAt (i))
                  ? new int[] {1, 3, 5, 7}
                  : new int[] {1, 0, 5, 10};
    sheet ("k13.hex", 6, 10, 0xFFFFFF, glyphs);

    sheet ("k50.hex", 120, 60, 0xE0A020, rect (0, 0, 120, 60));
    sheet ("k51.hex", 100, 40, 0x20A0E0, rect (0, 0, 100, 40));
    sheet ("k14.hex", 140, 28, 0xF0C040, rect (0, 0, 140, 28));
    sheet ("k16.hex", 120, 56, 0xC04020, rect (0, 0, 120, 56));
    sheet ("k12.hex", 176, 208, 0x204060, rect (0, 92, 176, 24));
    sheet ("k10.hex", 176, 208, 0x28509C, rect (0, 0, 176, 208));
    sheet ("k15.hex", 12, 6, 0xFFFFFF, new int[][] {{0, 0, 12, 6}, {0, 0, 12, 6}});
    sheet ("k81.hex", 120, 160, 0x303030, new int[][] {{0, 0, 120, 160}, {0, 0, 120, 4}});

    // Level pictures: 256 colours, every pixel on the middle index, which the game recolours.
    int[] levelColors = {0x3C8C3C, 0x3C6CA0, 0xA06C3C, 0x8C3C8C};
    for (int i=0; i < levelColors.length; i++)
      level ("k0" + (i+1) + ".hex", levelColors[i]);

    // Mode 2: the ball and the paddle.
    sheet ("k20.hex", 30, 30, 0xF0F0F0, rect (0, 0, 30, 30));
    sheet ("k21.hex", 52, 22, 0xC08030, rect (4, 0, 44, 22));

    // The ball shrinks with depth, frame i for depth i*1024/60, centred in its 24x24 box.
    int[][] ball = new int[61][], shine = new int[61][];
    for (int i=0; i < ball.length; i++)
    {
      int s = 4 + Math.round (16f * 150 / (150 + i * 1024f / 60));
      ball[i]  = new int[] {(24 - s) / 2, (24 - s) / 2, s, s};
      shine[i] = new int[] {(24 - s) / 2, (24 - s) / 2, s / 2, s / 2};
    }
    sheet ("k30.hex", 24, 24, 0xF0F0F0, ball);
    sheet ("k39.hex", 24, 24, 0xFFFFC0, shine);

    // The goal's crossbar, then the two spot pieces where spot column and row 0 put the spot.
    sheet ("k31.hex", 176, 208, 0xFFFFFF, new int[][] {{29, 51, 118, 4}, {40, 61, 12, 12}, {40, 70, 12, 3}});
    sheet ("k32.hex", 16, 16, 0x183018, rect (0, 0, 16, 16));
    sheet ("k33.hex", 11, 11, 0xFF2020, new int[][] {{3, 3, 5, 5}, {2, 2, 7, 7}, {1, 1, 9, 9}});
    int[][] digits = new int[11][];
    // The clock steps a digit's width less one, so the last two columns are left transparent.
    for (int i=0; i < 10; i++)
      digits[i] = new int[] {0, 0, 8, 10, 6};
    digits[10] = new int[] {0, 3, 5, 4, 3};
    sheet ("k34.hex", 7, 10, 0xFFE040, digits);
    sheet ("k35.hex", 22, 20, 0x40E040, new int[][] {{0, 0, 20, 18}, {0, 0, 4, 18}, {0, 0, 8, 18}, {0, 0, 12, 18}, {0, 0, 16, 18}});
    sheet ("k36.hex", 8, 8, 0xFF4040, rect (0, 0, 8, 8));
    sheet ("k37.hex", 176, 208, 0xFFFFFF, rect (40, 61, 12, 12));
    sheet ("k38.hex", 36, 41, 0xD04040, new int[][] {{0, 0, 24, 41}, {0, 0, 36, 41}, {0, 4, 24, 37}, {0, 4, 36, 37}});
  }


  private static int[][] rect (int x, int y, int w, int h)
  {
    return new int[][] {{x, y, w, h}};
  }


  /** The settings: one length byte, then the bytes read by index (see GameScreen, GameCanvas). */
  private static void settings() throws IOException
  {
    int[] s = {
      40,              //  0 intro logo's resting y
      4, 12, 8, 0,     //  1 top padding, line height, item spacing, unused
      16, 2, 8, 3,     //  5 highlight insets x and y, list slide offset, list margin
      12, 2, 16, 8,    //  9 help line height and extra, help band margin, slide distance
      4, 4,            // 13 bottom and middle padding
      0x10, 0x20, 0x40,// 15 splash clear colour
      15, 5, 0, 0,     // 18 splash and intro delays in tenths of a second, unused
      160, 160, 160,   // 22 gamma of the highlighted menu backdrop
      255, 255, 255,   // 25 and the colour it is mixed towards
      0,               // 28 logo distance above the title (0: rest at byte 0)
      10, 4,           // 29 menu backdrop /k10.hex, level pictures /k01.hex to /k04.hex
      0, 0, 0,         // 31 unused
      0, 0             // 34 border offsets: 0 uses /k81.hex
    };
    byte[] b = new byte[s.length + 1];
    b[0] = (byte) s.length;
    for (int i=0; i < s.length; i++)
      b[i+1] = (byte) s[i];
    write ("k45.hex", b);
  }


  private static void level (String name, int color) throws IOException
  {
    int[] palette = new int[256];
    for (int i=0; i < 256; i++)
      palette[i] = i == 128 ? color : (i << 16) | (i << 8) | i;
    sheet (name, 176, 208, palette, 128, rect (0, 0, 176, 208));
  }


  private static void sheet (String name, int w, int h, int color, int[][] frames) throws IOException
  {
    sheet (name, w, h, new int[] {BLACK, color}, 1, frames);
  }


  /**
   * frames: {x offset, y offset, width, height[, filled width]}, filled with palette index pix
   * from the left. Palette index 0 is the one the game draws transparent.
   */
  private static void sheet (String name, int w, int h, int[] palette, int pix, int[][] frames)
    throws IOException
  {
    ByteArrayOutputStream body = new ByteArrayOutputStream();

    body.write (0);
    body.write (w);
    body.write (h);
    body.write (palette.length & 0xFF);

    byte[] plte = new byte[4 + palette.length * 3];
    System.arraycopy ("PLTE".getBytes ("US-ASCII"), 0, plte, 0, 4);
    for (int i=0; i < palette.length; i++)
    {
      plte[4 + i*3]   = (byte) (palette[i] >> 16);
      plte[4 + i*3+1] = (byte) (palette[i] >> 8);
      plte[4 + i*3+2] = (byte) palette[i];
    }
    body.write (plte, 4, plte.length - 4);
    writeInt (body, crc (plte));

    body.write (frames.length);
    for (int[] f : frames)
    {
      int fw = f[2], fh = f[3], fill = f.length > 4 ? f[4] : fw;
      body.write (f[0]);
      body.write (fw);
      body.write (f[1]);
      body.write (fh);

      // Each row: filter byte 0, then the pixels.
      byte[] rows = new byte[(fw + 1) * fh];
      for (int r=0; r < fh; r++)
        for (int c=1; c <= fill; c++)
          rows[r * (fw + 1) + c] = (byte) pix;
      body.write (rows);

      // The trailer: the stored deflate data's Adler-32, then the IDAT chunk's CRC.
      Adler32 adler = new Adler32();
      adler.update (rows);
      ByteArrayOutputStream idat = new ByteArrayOutputStream();
      idat.write ("IDAT".getBytes ("US-ASCII"));
      idat.write (new byte[] {0x78, (byte) 0xDA, 1, (byte) rows.length, (byte) (rows.length >> 8),
                              (byte) ~rows.length, (byte) (~rows.length >> 8)});
      idat.write (rows);
      writeInt (idat, (int) adler.getValue());
      writeInt (body, (int) adler.getValue());
      writeInt (body, crc (idat.toByteArray()));
    }

    byte[] data = body.toByteArray();
    byte[] file = new byte[data.length + 2];
    file[0] = (byte) data.length;
    file[1] = (byte) (data.length >> 8);
    System.arraycopy (data, 0, file, 2, data.length);
    write (name, file);
  }


  private static int crc (byte[] data)
  {
    CRC32 crc = new CRC32();
    crc.update (data);
    return (int) crc.getValue();
  }


  private static void writeInt (ByteArrayOutputStream out, int v)
  {
    out.write (v >> 24);
    out.write (v >> 16);
    out.write (v >> 8);
    out.write (v);
  }


  private static void write (String name, byte[] data) throws IOException
  {
    try (FileOutputStream out = new FileOutputStream (DIR + name))
    {
      out.write (data);
    }
  }
}
