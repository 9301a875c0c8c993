/*
 * Turns a packed sprite resource into one PNG image per frame, built in memory and decoded by
 * Image.createImage. load reads the file and picks a palette, either the file's own or one chosen
 * by option flags, and wraps it in a CRC-checked chunk. For each frame it then writes a sized
 * header, the rows as one stored deflate block, an 8-byte trailer from the file and closing bytes
 * from pngTemplate. Option flags can also mirror frames or replace pixels with blended grey
 * values. getSheet caches sheets in GameApp's arrays by lower-cased path and flags, and drawFrame
 * draws frames at their stored offsets.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
  public final int getFrameCount()
  {
    return this.frames == null ? 0 : this.frames.length;
  }


  public final int getFrameHeight (int frame)
  {
    if (this.frames[0] == null)
      return 0;
    else
      return this.frames[0].getHeight();
  }


  public final int getFrameWidth (int frame)
  {
    if (this.frames[frame] == null)
      return 0;
    else
      return this.frames[frame].getWidth();
  }


  public final Image getImage (int index)
  {
    return this.frames[0];
  }


  public SpriteSheet (int optionFlags, String name)
  {
      load (optionFlags, name);
  }


  public SpriteSheet (int optionFlags, int sheetNr)
  {
    StringBuffer buf = new StringBuffer();

    buf.append ("/k");
    buf.append (sheetNr < 10 ? "0" : "");
    buf.append (sheetNr);
    buf.append (".hex");

    load (optionFlags, buf.toString());
  }

  private static long[] crcTable = null;

  // ------------------------------------------------------------------------------------------------


  private static int crc32 (int off, int off2, byte[] data)
  {
    // Standard reflected CRC-32 over data[off] to data[off2-1], as PNG chunks use; the table is
    // built once, on the first call, from eight shift-and-xor steps per byte value.
    long crc     = 0;
    long crcPoly = 0xEDB88320L;

    if (crcTable == null)
    {
      crcTable   = new long[256];

      for (int i=0; i < 256; i++)
      {
        int  j;
        long entry = i;

        for (j = 8; --j >= 0; )
        {
          boolean bit = (entry & 1) == 1;
          
          entry >>= 1;
          
          if (bit)
            entry ^= crcPoly;
        }

        crcTable[i] = entry;
      }
    }
    
    crc = 0xFFFFFFFFL;
      
    for (int i=off; i < off2; i++)
      crc = (crc >> 8) ^ crcTable[(int) ((crc ^ data[i]) & 0xFF)];

    return (int) (crc ^ 0xFFFFFFFFL);
  }

  
  /**
   * Reads the colour count from png[3] (0 meaning 256) and copies that many RGB triples from
   * offset 4, with each channel scaled by 256 before the mode runs. Brightness uses the weights
   * 38, 75 and 14, which sum to 127, so white gives 65280 * 127 >> 15 = 253.
   */
  private final byte[] remapColors (int optionFlags, byte[] png)
  {
    int numColors;
    if ((numColors = png[3] & 0xFF) == 0)
      numColors = 256;

    byte[] palette = new byte[numColors * 3];

    System.arraycopy (png, 4, palette, 0, palette.length);
    
    numColors = palette.length / 3;

    for (int i=0; i < numColors; i++)
    {
        int idx = i * 3;
        
        int r = (palette[idx]   & 0xFF) << 8;
        int g = (palette[idx+1] & 0xFF) << 8;
        int b = (palette[idx+2] & 0xFF) << 8;

        switch (optionFlags)
        {
        case 0x2000: // brightness index map

            this.indexMap[i] = (byte) ((r * 38 + g * 75 + b * 14) >> 15);
            break;

        case 0x10: // gamma and offset per channel

            // After >> 16 each channel is (c * gamma + (256 - gamma) * t) / 256, a blend toward
            // the channel's target byte t; gamma 128 takes c = 200 toward t = 0 to 100.
            r = r * redGamma   + redOffset;
            g = g * greenGamma + greenOffset;
            b = b * blueGamma  + blueOffset;

            palette[idx]   = (byte) (r >> 16);
            palette[idx+1] = (byte) (g >> 16);
            palette[idx+2] = (byte) (b >> 16);

            break;

        case 0x100: // greyscale

            int c = (r * 38 + g * 75 + b * 14) >> 15;

            palette[idx]   = (byte) c;
            palette[idx+1] = (byte) c;
            palette[idx+2] = (byte) c;

            break;
        }
    }

    return palette;
  }


  /**
   * Index i is grey level i for all 256 entries, so a pixel index draws as that brightness;
   * indexMap is allocated here for the brightness mode.
   */
  private byte[] createGreyPalette (int count)
  {
    byte[] palette = new byte[0x300];

    this.greyRamp = true;
    this.indexMap = new byte[256];

    for (int i=0; i < palette.length/3; i++)
    {
        palette[i*3]   = (byte) i;
        palette[i*3+1] = (byte) i;
        palette[i*3+2] = (byte) i;
    }

    return palette;
  }


  /**
   * Entry i is (start + i * 0x99) >> 8 per channel; for rStart 17715, entry 0 is 69 and entry 255
   * is (17715 + 39015) >> 8 = 221.
   */
  private static byte[] createRampPalette (int rStart, int gStart, int bStart)
  {
    byte[] palette = new byte[0x300];

    for (int i=0; i < palette.length/3; i++)
    {
        palette[i*3]   = (byte) ((rStart + i * 0x99) >> 8);
        palette[i*3+1] = (byte) ((gStart + i * 0x99) >> 8);
        palette[i*3+2] = (byte) ((bStart + i * 0x99) >> 8);
    }

    return palette;
  }


  // reads the sheet file and builds one PNG image per frame
  private void load (int optionFlags, String name)
  {
    try
    {
      int    numBytes,
             frameCount;

      byte[] palette  = null,
             png      = null,
             data;

      InputStream is;
      if ((is = GameApp.openResource (name)) == null)
        return;

      // A 16-bit little-endian length precedes the body. Body byte 0 holds flags, byte 1 the cell
      // width, byte 2 the cell height and byte 3 the colour count, with 0 meaning 256. Flag bits 5
      // and 6 enable the mirroring that options 0x20 and 0x400 request.
      byte[] fileData = new byte[(is.read() & 0xFF) | (is.read() << 8)];

      SpriteSheet.readFully (is, fileData);
      is.close();
      is = null;

      int    flags    = fileData[0];
      boolean flipX    = (flags & 32) == 32,
              flipY    = (flags & 64) == 64,
              noTransp = (flags & 4) == 0;

      this.frameWidth  = fileData[1] & 0xFF;
      this.frameHeight = fileData[2] & 0xFF;

      // The lines run in this order, so when several flags are set the last matching line wins.
      // Options 0x2000 and 0x8000 allocate indexMap through createGreyPalette before remapColors
      // fills it; their palette is the grey ramp, not the one remapColors returns.
      if ((optionFlags & 0x100)  > 0)  palette = remapColors (0x100, fileData);
      if ((optionFlags & 0x10)   > 0)  palette = remapColors (0x10,  fileData);
      if ((optionFlags & 0x4000) > 0)  palette = SpriteSheet.externalPalette;
      if ((optionFlags & 0x2000) > 0)  { palette = createGreyPalette (0); remapColors (0x2000, fileData); }
      if ((optionFlags & 0x8000) > 0)  { palette = createGreyPalette (0); remapColors (0x2000, fileData); this.shaded = true; }
      if ((optionFlags & 0x800)  > 0)  palette = createRampPalette  (17715, 25702, 9113);
      if ((optionFlags & 0x1000) > 0)  palette = createRampPalette  (0x2800,0x4800,0x0933);
      if ((optionFlags & 0x200)  > 0)  palette = GameApp.loadPalette("/k42.hex");

      numBytes = palette == null
        ? ((fileData[3] & 0xFF) * 3 != 0 ? (fileData[3] & 0xFF) * 3 : 0x300)
        : palette.length;

      // The block holds 8 template bytes, the palette and a 4-byte CRC. With the file's palette,
      // the 4 bytes that follow it in the file fill the CRC slot; a substitute palette gets a CRC
      // computed from byte 4 on.
      data = new byte[numBytes+ 0xC];
      
      System.arraycopy (pngTemplate, 61, data, 0, 8);

      data[2] = (byte) (numBytes >> 8);
      data[3] = (byte) numBytes;

      if (palette == null)
        System.arraycopy (fileData, 4, data, 8, numBytes+4);
      else
      {
        System.arraycopy (palette, 0, data, 8, numBytes);
        SpriteSheet.writeBigEndian (data, numBytes+8, SpriteSheet.crc32 (4, numBytes+8, data));
      }

      png  = data;
      data = null;

      // A swapped-in palette need not be as long as the file's, so the file's own palette size is
      // taken again to find where the frame data starts.
      if ((numBytes = (fileData[3] & 0xFF) * 3) == 0)
        numBytes = 0x300;

      // The frame table follows the palette and its 4 trailing bytes when flag bit 2 is clear, and
      // starts at offset 4 when it is set.
      int imgStart = 4 + (noTransp
          ? numBytes + 4
          : 0);

      this.frames = new Image[frameCount = fileData[imgStart++]];

      this.frameX = new byte[frames.length];
      this.frameY = new byte[frames.length];

      for (int i=0; i < this.frames.length; i++)
      {
        this.frameX[i] = fileData[imgStart++];

        // A width of 0 marks an empty frame: its remaining two bytes are skipped and its slot
        // stays null.
        if ((numBytes = fileData[imgStart++] & 0xFF) == 0)
          imgStart += 2;
        else
        {
          this.frameY[i] = fileData[imgStart++];
          frameCount = fileData[imgStart++] & 0xFF;
          // Each row holds a filter byte plus width pixel bytes. Width and height are each at most
          // 255, so len stays at most 256 * 255 = 65280 and fits a stored block's 16-bit length.
          int len    = (numBytes+1) * frameCount;

          if (frameCount != 0)
          {
            // The 68 fixed bytes are 33 for the template's first 29 bytes and their CRC, 4 + 6 + 5
            // before the rows, then 8 trailer and 12 closing bytes. 13 more are added when option
            // bit 64 is clear, and getNumberedSheet always sets that bit.
            data = new byte[68 + png.length + len + ((optionFlags & 64) == 0 ? 13 : 0)];
            int pos  = 0x21 + png.length;

            System.arraycopy (pngTemplate, 0, data, 0, 29);

            data[0x12] = (byte) (numBytes >> 8);
            data[0x13] = (byte) numBytes;
            data[0x16] = (byte) (frameCount >> 8);
            data[0x17] = (byte) frameCount;

            SpriteSheet.writeBigEndian (data, 29, SpriteSheet.crc32 (12, 29, data));
            System.arraycopy (png, 0, data, 33, png.length);

            if ((optionFlags & 64) == 0)
            {
              System.arraycopy (pngTemplate, 29, data, pos, 13);
              pos+=13;
            }

            // IDAT chunk: length, type and zlib header, then one stored deflate block
            SpriteSheet.writeBigEndian (data, pos, len + 11); pos+=4;

            System.arraycopy (pngTemplate, 42, data, pos, 6);
            pos+=6;

            // A byte of 1 marks a final uncompressed block, followed by len and its ones'
            // complement, each little-endian. Example: len 330 gives 0x4A, 0x01, then 0xB5, 0xFE.
            data[pos++] = 1;
            data[pos++] = (byte) len;
            data[pos++] = (byte) (len >> 8);

            int lenCompl = 0xFFFF - len;
            data[pos++] = (byte) lenCompl;
            data[pos++] = (byte) (lenCompl >> 8);

            int pixStart = pos;

            System.arraycopy (fileData, imgStart, data, pixStart, len);
            imgStart += len;

            byte b;

            // The file keeps several 8-byte trailers per frame. imgExtraH counts their bytes from
            // the file flags, and imgExtraV is the offset of the one that matches the changes made
            // to the rows here. Example: with flag bits 5 and 6 set and only vertical mirroring
            // applied, imgExtraH reaches 32 and imgExtraV 16.
            int  imgExtraV = 0,
                 imgExtraH = 8;

            if (flipX)
            {
                imgExtraH += 8;

                if ((optionFlags & 0x20) != 0)
                {
                    // Reverses each row's pixel bytes in place, skipping the filter byte that
                    // starts each numBytes + 1 row.
                    int rowStart = pixStart + 1;

                    for (int row = frameCount; --row >= 0; )
                    {
                        int right = rowStart - 1 + numBytes,
                            left  = rowStart;

                        for (int n = numBytes / 2; --n >= 0; )
                        {
                            b             = data[left];
                            data[left++]  = data[right];
                            data[right--] = b;
                        }

                        rowStart += numBytes + 1;
                    }

                    imgExtraV = 8;

                    // Mirrors the offset inside the cell: width 32, offset 4 and frame width 10
                    // give 18.
                    this.frameX[i] = (byte) (this.frameWidth - this.frameX[i] - numBytes);
                }
            }

            if (flipY)
            {
                imgExtraH += 8;

                if ((optionFlags & 0x400) != 0)
                {
                    // Swaps rows from the outside in and leaves the filter bytes alone; an odd
                    // middle row stays put.
                    int top    = pixStart + 1,
                        bottom = top + (numBytes + 1) * (frameCount - 1);

                    for (int row = frameCount / 2; --row >= 0; )
                    {
                        int p1 = top,
                            p2 = bottom;

                        for (int n = numBytes; --n >= 0; )
                        {
                            b          = data[p1];
                            data[p1++] = data[p2];
                            data[p2++] = b;
                        }

                        top    += numBytes + 1;
                        bottom -= numBytes + 1;
                    }

                    imgExtraV += 8 + (flipX ? 8 : 0);

                    this.frameY[i] = (byte) (this.frameHeight - this.frameY[i] - frameCount);
                }

                if (flipX)
                    imgExtraH += 8;
            }

            if ((flags & 1) == 1)
            {
                imgExtraH += 8;

                if ((flags & 16) == 16)
                    imgExtraH += 8;

                if (greyRamp)
                {
                    imgExtraV+=8;

                    int l3;

                    // Shaded sheets start the blend table 29 rows in, each row being numBytes + 1
                    // bytes like the pixel data.
                    if (shaded)
                    {
                        imgExtraV += 8;
                          l3 = 0x1D * (numBytes + 1);
                    }
                    else
                        l3 = 0;

                    int p4    = pixStart,
                        len2  = (numBytes+1) * frameCount;

                    byte[] blendData;

                    // Shared by the sheets loaded until the caller clears it: a frame's first
                    // computation fills its slot, and the same frame of a later sheet copies it.
                    if (SpriteSheet.shadeCache == null)
                        SpriteSheet.shadeCache = new byte[this.frames.length][];

                    if (SpriteSheet.shadeCache[i] == null)
                    {
                        blendData  = GameApp.loadBytes ("/k83.hex", false);

                        // l3 advances on every byte, filter bytes included, so the table lines up
                        // with the rows. Each pixel's brightness becomes color = brightness / 2 +
                        // 32 and is combined with the table value u. Below 0x80 the result darkens
                        // to 2 * color * u / 255, otherwise it lightens toward 255. Example: color
                        // 96 with u 64 gives 48, a grey index into the ramp palette.
                        for (int h=0; h < frameCount; h++)
                            for (int w=0; w < numBytes+1; w++)
                            {
                                  if (w > 0)
                                  {
                                      byte brightness = this.indexMap[data[p4] & 0xFF];
                                      int  unshaded   = blendData[l3] & 0xFF;
                                      int  color      = ((brightness & 0xFF) >> 1) + 0x20;

                                      data[p4] = unshaded < 0x80
                                        ? (byte) (((color << 1) * unshaded) / 0xFF)
                                        : (byte) (0xFF - ((0xFF - color) << 1) * (0xFF - unshaded) / 0xFF);
                                  }

                                  l3++;
                                  p4++;
                            }

                        SpriteSheet.shadeCache[i] = new byte[len2];

                        System.arraycopy (data, pixStart, SpriteSheet.shadeCache[i], 0, len2);
                    }
                    else
                        System.arraycopy (SpriteSheet.shadeCache[i], 0, data, pixStart, len2);
                }
            }

            // The chosen trailer goes right after the rows. imgStart then moves past all of this
            // frame's trailers, since trailerSrc + imgExtraH - imgExtraV equals the old imgStart +
            // imgExtraH.
            int trailerPos = pixStart + len,
                trailerSrc = imgStart + imgExtraV;

            System.arraycopy (fileData, trailerSrc, data, trailerPos, 8);
            imgStart   = trailerSrc + (imgExtraH - imgExtraV);
            trailerPos += 8;

            System.arraycopy (pngTemplate, 49, data, trailerPos, 12);
            this.frames[i] = Image.createImage (data, 0, data.length);
          } //else: empty frame; we just leave the slot with null
        }
      }
    }
    catch (Exception e) {}

    System.gc();
  }


  /**
   * Reads until the array is full or the stream ends; an exception or early end leaves the rest of
   * the array unchanged and reports nothing.
   */
  public static void readFully (InputStream is, byte data[])
  {
      {
          int bytesRead;
          int bytesLeft = data.length;
          int offset    = 0;
          
          try
          {
              do
              {
                  bytesRead  = is.read (data, offset, bytesLeft);
                  offset    += bytesRead;
                  bytesLeft -= bytesRead;
              }
              while ((bytesRead != -1) && (bytesLeft > 0));
          }
          catch (Exception e) { }
      }
  }


  /**
   * Option 0x4000 uses this as a ready palette of 3 bytes per colour, so it must be set before
   * such a sheet loads.
   */
  public static void setExternalPalette (byte[] data)
  {
      SpriteSheet.externalPalette = data;
  }

  
  private static void writeBigEndian (byte[] data, int off, int value)
  {
    data[off]   = (byte) (value >> 24);
    data[off+1] = (byte) (value >> 16);
    data[off+2] = (byte) (value >> 8);
    data[off+3] = (byte) value;
  }


  // -------------------------------------------------------------------------------------------------------------------


  public final void drawFrame (Graphics g, int frame, int x, int y)
  {
    // frameX is read unsigned, 0 to 255. An empty frame, a frame past the count or a sheet whose
    // load failed draws nothing.
    if (this.frames != null && frame < this.frames.length && this.frames[frame] != null)
        g.drawImage (this.frames[frame], x + (this.frameX[frame] & 0xFF), y + this.frameY[frame], Graphics.TOP|Graphics.LEFT);
  }


  // returns the cached sheet for this path and flags, loading it on first request
  public final static SpriteSheet getSheet (String name, int optionFlags)
  {
    SpriteSheet sheet = null;

    try
    {
      String key;

      if ((sheet = GameApp.findSheet (key = name.toLowerCase(), optionFlags)) == null)
      {
        int idx;

        // The slot is appended and keyed before the sheet is built, so a sheet whose resource is
        // missing is still cached, with no frames.
        GameApp.growCache (idx = GameApp.cacheKeys.length);

        GameApp.cacheKeys[idx]  = key.toLowerCase();
        sheet                   = new SpriteSheet (optionFlags, key);
        GameApp.sheetCache[idx] = sheet;
        GameApp.cacheIds[idx]   = optionFlags;
      }
    }
    catch (Exception e) {}

    return sheet;
  }


  public final static SpriteSheet getSheet (String name)
  {
    return getSheet (name, 0);
  }


  /**
   * Numbers below 10 are padded to two digits, so 7 gives "/k07.hex"; option 64 leaves out the
   * optional 13-byte block.
   */
  public final static SpriteSheet getNumberedSheet (int sheetNr, int ignored)
  {
    StringBuffer buf = new StringBuffer();

    buf.append ("/k");
    buf.append (sheetNr < 10 ? "0" : "");
    buf.append (sheetNr);
    buf.append (".hex");

    return getSheet (buf.toString(), 64);
  }

  
  private boolean greyRamp = false,
                  shaded   = false;
  
  private        byte[] indexMap;
  
  /**
   * Read once at class initialization through GameCanvas.readByte; each gamma weights the original
   * channel out of 256 in mode 0x10. The offsets below hold the target's share, (256 - gamma) *
   * target, scaled so that >> 16 lands in 0 to 255.
   */
  private static int redGamma    = GameCanvas.readByte (22) & 0xFF,
                     greenGamma  = GameCanvas.readByte (23) & 0xFF,
                     blueGamma   = GameCanvas.readByte (24) & 0xFF;
                 
  private static int redOffset   = (256 - redGamma)   * (GameCanvas.readByte (25) & 0xFF) << 8,
                     greenOffset = (256 - greenGamma) * (GameCanvas.readByte (26) & 0xFF) << 8,
                     blueOffset  = (256 - blueGamma)  * (GameCanvas.readByte (27) & 0xFF) << 8;

  public  int    frameHeight,
                 frameWidth;
                 
  private Image[]frames;
  public  byte[] frameX;
  private byte[] frameY;
  
  private static byte[] externalPalette;
  public  static byte[][] shadeCache;


  private static byte[] pngTemplate =
  {
    (byte) 0x89, 0x50, 0x4E, 0x47, 0xD, 0xA, 0x1A, 0xA, 0, 0, 0,
     0xD, 0x49, 0x48, 0x44, 0x52, 0, 0, 0, 0,
     0, 0, 0, 0, 8, 3, 0, 0, 0, 0, 0,
     0, 1, 0x74, 0x52, 0x4E, 0x53, 0, 0x40, (byte) 0xE6, (byte) 0xD8,
     0x66, 0x49, 0x44, 0x41, 0x54, 0x78, (byte) 0xDA,       1,
     0, 0, 0,  0, 0x49, 0x45, 0x4E, 0x44, (byte) 0xAE, 0x42, 0x60, (byte) 0x82, 0, 0, 0,
     0, 0x50, 0x4C, 0x54, 0x45
  };
}
