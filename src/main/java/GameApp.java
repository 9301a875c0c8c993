/*
 * Runs the game as a MIDlet and offers static helpers: resource loading, semicolon-separated text
 * entries, a bitmap font that measures, draws and wraps text, a sprite-sheet cache kept in three
 * parallel arrays, and progress saved to a record store. The constructor must run before any
 * helper opens a resource, because initCharMap stores the MIDlet that openResource goes through.
 * The first startApp restores the record written by saveProgress and starts the GameCanvas; later
 * calls only pause.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameApp extends MIDlet
{
  /**
   * Maps a character's byte value to its fontSheet frame; characters absent from the font's text
   * entry map to frame 0.
   */
  private static byte[] charMap = new byte[128];

  /**
   * Set by trimToWidth when its piece ended at a newline, so that fillWrappedLines also steps over
   * that newline.
   */
  private static boolean wrapNewline;


  public GameApp()
  {
    initCharMap(this);
  }

  /*
    Split a string into width-limited lines (wrap text),
    and return an array containing the individual lines.
  */
  public final static String[] wrapText (String s, int width)
  {
    Vector     vect = fillWrappedLines (new Vector(), s, width);
    String[]   sArr = new String[vect.size()];

    for (int i=0; i<sArr.length; i++)
      sArr[i] = (String) vect.elementAt (i);

    return sArr;
  }

  
  /**
   * Each pass skips leading spaces, takes up to 30 characters, lets trimToWidth fit them to the
   * width and advances by the untrimmed piece. Example with ample width: "ab\ncd" gives "ab"
   * (advance 3, newline included), then "cd". An empty string yields one empty line.
   */
  private static Vector fillWrappedLines (Vector vect, String s, int width)
  {
    int    spPos;

    for (int i=0; ; )
    {
      while ((i < s.length()) && (s.charAt (i) == ' '))
        i++;

      spPos = Math.min (s.length(), i+30);

      // Cleared on each pass because trimToWidth only ever sets it to true.
      wrapNewline = false;

      String str = trimToWidth (new String (s.substring (i, spPos)), width);

      spPos = str.length() + (wrapNewline
                              ? 1
                              : 0);

      vect.addElement (str.trim());

      i += spPos;

      if (i >= s.length())
        break;
    }

    return vect;
  }


  /**
   * Cuts at the first newline. Then, while the text is too wide, it drops characters from the end
   * until the text ends in a space, is one character long or has no space after its first
   * character. Example: "ab cd" loses 'd' and 'c' to give "ab ". A width cut clears wrapNewline,
   * because the newline then lies past the result.
   */
  private static String trimToWidth (String s, int maxWidth)
  {
    int    pos;

    if ((pos = s.indexOf ("\n")) >= 0)
    {
      wrapNewline = true;
      s           = s.substring (0, pos);
    }

    while (drawText (null, s, 0, 0) > maxWidth)
    {
        do
          wrapNewline = false;

        while (   !(s = s.substring (0, s.length()-1)).endsWith (" ")
                && s.length() > 1
                && s.indexOf(" ") > 0);
    }

    return s;
  }


  public final static void exitGame()
  {
    if (gameCanvas != null)
      gameCanvas.stopGameLoop();

    gameCanvas = null;

    Display.getDisplay (midlet).setCurrent (gameCanvas);

    midlet.notifyDestroyed();
  }


  /**
   * An entry matches only when key and option flags both agree, so one path loaded with different
   * flags has separate entries; getSheet stores keys lower-cased. Returns null when nothing
   * matches.
   */
  public static final SpriteSheet findSheet (String key, int type)
  {
    for (int i=0; i<cacheKeys.length; i++)
      if (   type   == cacheIds[i]
          && 0 == key.compareTo (cacheKeys[i]))
        return sheetCache[i];

    return null;
  }


  private static int getIntProperty (String name, int def)
  {
    int iVal;
    try
    {
      String strVal;

      if (   (strVal = midlet.getAppProperty (name)) != null
          && strVal.length() > 0)
        iVal = Integer.parseInt (strVal);
      else
        iVal = def;
    }
    catch (Exception e) { iVal = def; }

    return iVal;
  }

  
  /**
   * Gives 0 to max-1 for a positive max, and 0 for max 0.
   */
  public final static int randomBelow (int max)
  {
    int val = 0;
    if (max != 0)
      val = Math.abs (random.nextInt()) % max;
    return val;
  }

  
  public final static InputStream openResource (String str)
  {
    return midlet.getClass().getResourceAsStream (str);
  }


  /**
   * Zero means not read yet, so a property of 0 is read again on every call.
   */
  public final static int getDisplayHeight()
  {
    if (displayHeight == 0)
      displayHeight = getIntProperty ("Device-Display-Height", 208);

    return displayHeight;
  }


  public final static int getDisplayWidth()
  {
    if (displayWidth == 0)
      displayWidth = getIntProperty ("Device-Display-Width", 176);

    return displayWidth;
  }


  /**
   * Lengthens all three parallel cache arrays by one slot; num must be their current length, and
   * the new slot stays empty until the caller fills it.
   */
  public final static void growCache (int num)
  {
    SpriteSheet[] sheetBuf = new SpriteSheet[num+1];
    String[]      keyBuf   = new String[num+1];

    System.arraycopy (cacheKeys, 0, keyBuf, 0, num);
    System.arraycopy (sheetCache, 0, sheetBuf, 0, num);

    int[]         idBuf    = new int[num+1];

    System.arraycopy (cacheIds, 0, idBuf, 0, num);

    cacheKeys  = keyBuf;
    sheetCache = sheetBuf;
    cacheIds   = idBuf;
  }

  
  /**
   * The i-th character of text entry 19 maps to font frame i, so an entry "AB" gives charMap['A']
   * = 0 and charMap['B'] = 1. midlet is set first because both loads open resources through it.
   */
  private static void initCharMap (MIDlet app)
  {
    midlet      = app;
    GameApp.fontSheet = SpriteSheet.getSheet ("/k13.hex");

    String chrs = readText (19);
    byte   byt;

    for (int i=0; i<chrs.length(); i++)
    {
      byt             = (byte) chrs.charAt (i);
      charMap[byt] = (byte) i;
    }
  }


  /**
   * Each non-space byte draws its frame and moves x by the frame's offset plus width; a space
   * moves 6. The total advance is returned as the width, so two characters of offset 1 and width 5
   * measure 12. On a display 176 wide, a text 40 wide centres at x 68.
   */
  public final static int drawText (Graphics g, String s, int x, int y)
  {
    byte[] bLine = s.getBytes();
    int    br    = 0,
           xOld;

    // x == 10000 centers the text horizontally
    if (x == 10000)
    {
      int w = getDisplayWidth() - drawText (null, s, 0, 0);
      x = w >> 1;
    }

    xOld = x;

    for (int i=0; i<bLine.length; i++)
      if (bLine[i] != ' ')
      {
        br          = charMap[bLine[i]];

        if (g != null)
            fontSheet.drawFrame (g, br, x, y);

        x += fontSheet.frameX[br];
        x += fontSheet.getFrameWidth (br);
      }
      else
        x += 6; // count spaces as char width

    return (x - xOld);
  }


  public final static void pauseGame()
  {
    paused = true;

    if (gameCanvas != null)
      gameCanvas.tickCount = 3;
  }

  
  public final static byte[] loadPalette (String name)
  {
    return loadBytes (name, true);
  }


  /**
   * With type true, the first byte is a colour count at 3 bytes each, 0 meaning 256 colours (0x300
   * bytes). With type false, the first two bytes are a 16-bit little-endian length, so 0x10, 0x02
   * give 528. Any exception, such as a missing resource, returns null.
   */
  public final static byte[] loadBytes (String name, boolean type)
  {
    try
    {
      InputStream is     = openResource (name);
      int         size   = type
                         ? is.read() * 3
                         : is.read() & 0xff | (is.read() << 8);
      if (type && size == 0)
        size = 0x300;

      byte[] data = new byte[size];

      SpriteSheet.readFully (is, data);
      is.close();

      return data;
    }
    catch (Exception e) { return null; }
  }


  public final static byte[] loadBlob()
  {
    try
    {
      InputStream is     = openResource ("/k45.hex");
      byte[]      data   = new byte[is.read()];

      SpriteSheet.readFully (is, data);
      is.close();

      return data;
    }
    catch (Exception e) { return null; }
  }


  public final static String readTextEntry (int line, String path)
  {
    try
    {
      int          count = line;
      InputStream  input = openResource (path);
      StringBuffer buf   = new StringBuffer();
      int          cByte;

      buf.append ("");

      while ((cByte = input.read()) >= 0)
      {
        if ((char) cByte != ';')
        {
          if (count != 0)
            continue;

          if ((char) cByte != '\r')
            buf.append ((char) cByte);
        }
        else
          if (--count < 0)
            break;
      }

      input.close();

      String result = buf.toString();

      buf = null;
      System.gc();

      return result;
    } 
    catch (Exception e) { return null; }
  }


  public final static String readText (int idx)
  {
    String bundle = (textBundle == null
                     ? "/k44.hex"
                     : textBundle);

    return readTextEntry (idx, bundle);
  }

  
  /**
   * Record layout: progress and best score as ints per slot, then maxLevel, which is 28 bytes for
   * three slots. The store is recreated so it holds only this record, which startApp reads back.
   */
  public final static void saveProgress()
  {
    // Example: progress {3, 5, 2} lifts maxLevel to at least 5 before the GameCanvas.maxLevel+1
    // cap.
    for (int i=0; i < progress.length; i++)
      maxLevel = Math.max (maxLevel, progress[i]);

    maxLevel = Math.min (maxLevel, GameCanvas.maxLevel+1);

    try
    {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      DataOutputStream      out = new DataOutputStream (buf);

      for (int i=0; i < progress.length; i++)
      {
        out.writeInt (progress[i]);
        out.writeInt (bestScores[i]);
      }

      out.writeInt (maxLevel);

      byte[] data = buf.toByteArray();
      String name = "rms_data";

      // Deleting first leaves only the new record; the error when no store exists yet is ignored.
      try { RecordStore.deleteRecordStore (name); }
      catch (Exception e) {}

      // A failure to open or write is dropped, and the progress then stays only in memory.
      try
      {
        RecordStore db = RecordStore.openRecordStore (name, true);

        try { db.addRecord (data, 0, data.length); }
        finally { db.closeRecordStore(); }
      }
      catch (Exception e2) {}
    }
    catch (Exception e) {}
  }


  /**
   * Returns the store's first record, or an empty array when the store is missing or empty; an
   * empty array makes startApp's first readInt throw, so the defaults apply.
   */
  private static byte[] readRecord (String name)
  {
    byte[] data = new byte[0];

    try
    {
      RecordStore db  = RecordStore.openRecordStore (name, false);
      RecordEnumeration enu = db.enumerateRecords (null, null, false);

      if (enu.hasNextElement())
        data = db.getRecord (enu.nextRecordId());

      db.closeRecordStore();
    }
    catch (Exception e1) {}

    return data;
  }
  

//Method inherited from MIDlet.
  protected void destroyApp (boolean conditional)
  {
    exitGame();
  }
  

//Method inherited from MIDlet.
  protected void pauseApp()
  {
    pauseGame();
  }


//Method inherited from MIDlet.
  protected void startApp()
  {
    // Only the first call builds the canvas and loads progress; later calls follow a pause.
    if (firstStart)
    {
      firstStart = false;

      gameCanvas = new GameCanvas (1);

      try
      {
        DataInputStream in = new DataInputStream (new ByteArrayInputStream (readRecord ("rms_data")));

        for (int i=0; i < progress.length; i++)
        {
          progress[i]   = in.readInt();
          bestScores[i] = in.readInt();
        }

        maxLevel = in.readInt();
      }
      catch (Exception e)
      {
        for (int i=0; i < progress.length; i++)
        {
          progress[i]   = 1;
          bestScores[i] = 0;
        }
        maxLevel = 1;
      }

      gameCanvas.startGameLoop();
      Display.getDisplay (midlet).setCurrent (gameCanvas);
    }
    else
      pauseGame();
  }


  private static Random random = new Random();

  private static MIDlet midlet;

  public  static int     pendingAction = 0,
                         languageCount = 1;

  public  static String  textBundle  = null;

  /**
   * Three slots, whose count sets both the save and the load loops and so the record size.
   */
  public  static int[]   progress    = new int[3],
                         bestScores  = new int[3];

  public  static int     maxLevel    = 1;

  public  static String[]      cacheKeys  = new String[0];
  public  static SpriteSheet[] sheetCache = new SpriteSheet[0];
  public  static int[]         cacheIds   = new int[0];

  public  static SpriteSheet   fontSheet;
  public  static GameCanvas    gameCanvas;

  public  static boolean paused = false;

  private static int     displayWidth  = 0,
                         displayHeight = 0;

  private static boolean firstStart    = true;
}
