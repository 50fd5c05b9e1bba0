/*
 * Loads the game's graphics from resources: sprite packs of ready-made images, per-character pose
 * images read from headered records, and tile grid data. Records without ready-made image data
 * become images through encodePng, which writes an indexed-colour PNG with a stored deflate block
 * into the shared pngBuffer and passes it to Image.createImage. Outfit palettes are kept in
 * topPalettes and botPalettes. loadTopImages must run before loadBotImages, and applyPalette sets
 * the static palette that loadPlayerSprites uses for actors with usesCustomPalette. getSprite only
 * finds names from the pack that loadPack loaded last.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class SpriteLoader
{
  public static boolean ready = false;
  public static byte[] headerBuffer = new byte[4];
  public static byte[] emptyBytes = new byte[0];
  public static Image[] images;
  public static int tileWidth = 16;
  public static int tileHeight = 16;

  public static byte[] palette;

  public static byte[][][] topPalettes = new byte[4][5][];
  public static byte[][][] botPalettes = new byte[4][5][];

  public static int loadProgress = 0;

  /**
   * Each row lists one pack's sprite names in the order they appear in that pack's file. The row
   * index matches the paths array in loadPack.
   */
  public static String[][] spriteFileNames = { { "arrow.kspr", "bobble.kspr", "crowd.kspr", "locked.kspr", "menuBar.kspr", "menueffect.kspr", "mood.kspr", "particleAnnoyed.kspr", "particleBored.kspr", "particleFlirting.kspr", "particleMad.kspr", "solidFurnitures.kspr", "unlocked.kspr" }, { "roseDefault.kspr", "roseEyes.kspr", "roseMouth.kspr" }, { "millaDefault.kspr", "millaEyes.kspr", "millaMouth.kspr" }, { "annaDefault.kspr", "annaEyes.kspr", "annaMouth.kspr" }, { "kittyDefault.kspr", "kittyEyes.kspr", "kittyMouth.kspr" }, { "joeDefault.kspr", "joeEyes.kspr", "joeMouth.kspr" }, { "peterDefault.kspr", "peterEyes.kspr", "peterMouth.kspr" }, { "robertDefault.kspr", "robertEyes.kspr", "robertMouth.kspr" }, { "tbearDefault.kspr", "tbearEyes.kspr", "tbearMouth.kspr" }, { "tiles.kspr" } };
  public static String[] characterNames = { "rose", "milla", "anna", "kitty", "joe", "peter", "robert", "tbear" };
  /**
   * Maps the character at index i of characterNames to its slot in the game's body, eye and mouth
   * arrays; for example, rose (index 0) goes to slot 3.
   */
  public static int[] characterSlots = { 3, 0, 1, 2, 4, 5, 6, 7 };
  /**
   * currentNames, loadedFlags and cachedSprites are parallel arrays for the pack that loadPack
   * loaded last.
   */
  public static String[] currentNames;
  public static boolean[] loadedFlags;
  public static Sprite[] cachedSprites;

  /**
   * Reads rows and cols as big-endian shorts, then rows*cols tile bytes into the scene. Returns
   * false when the product is zero or negative, or on any exception.
   */
  public static boolean loadGridData(String filename)
  {
    try
    {
      DataInputStream stream = openResource(filename);
      if (stream != null)
      {
        PowerBabe.game.scene.rows = stream.readShort();
        PowerBabe.game.scene.cols = stream.readShort();
        if (PowerBabe.game.scene.rows * PowerBabe.game.scene.cols > 0) {
          PowerBabe.game.scene.tiles = new byte[PowerBabe.game.scene.rows * PowerBabe.game.scene.cols];
          readFully(stream, PowerBabe.game.scene.tiles);
          closeStream(stream);
          return true;
        }
      }
      closeStream(stream);
      return false;
    } catch (Exception ex) {
    }return false;
  }

  /**
   * Searches the current pack linearly. The first request for a name gets the cached Sprite
   * itself; later requests get copies that share its frames. Returns null for unknown names.
   */
  public static Sprite getSprite(String name)
  {
    int index = 0;
    while ((index < currentNames.length) && (!name.equals(currentNames[index])))
      index++;
    if (index < currentNames.length) {
      if (!loadedFlags[index]) {
        loadedFlags[index] = true;
        return cachedSprites[index];
      }
      return new Sprite(cachedSprites[index]);
    }
    return null;
  }

  /**
   * Releases the previous pack's arrays before allocating new ones so the old images can be
   * collected. Each record is an 8-byte header and then, for each frame, a 4-byte big-endian
   * length followed by that many bytes of encoded image. In the header, byte 2 is the frame count,
   * byte 3 a tag that must be 17, and bytes 4-5 and 6-7 the big-endian width and height.
   */
  public static void loadPack(int packIndex)
  {
    loadedFlags = null;
    cachedSprites = null;
    System.gc();
    System.gc();

    currentNames = spriteFileNames[packIndex];
    loadedFlags = new boolean[currentNames.length];
    cachedSprites = new Sprite[loadedFlags.length];

    String[] paths = { "/res/pack1.dat", "/res/roseHead.dat", "/res/millaHead.dat", "/res/annaHead.dat", "/res/kittyHead.dat", "/res/joeHead.dat", "/res/peterHead.dat", "/res/robertHead.dat", "/res/tbearHead.dat", "/res/tiles.dat" };
    try
    {
      InputStream is = "".getClass().getResourceAsStream(paths[packIndex]);

      byte[] spriteHeader = new byte[8];
      Sprite sprite = null;

      for (int s = 0; s < currentNames.length; s++)
      {
        int pos = 0;
        int count;
        do {
          // Keeps reading until the header is full or the stream ends.
          count = is.read(spriteHeader, pos, spriteHeader.length - pos);
          pos += count;
        }
        while ((count != -1) && (pos < spriteHeader.length));
        // When the tag differs, sprite keeps the previous record's object (null for the first
        // record), and that object is cached under this name.
        if (toUnsigned(spriteHeader[3]) == 17)
        {
          int frameCount = toUnsigned(spriteHeader[2]);
          int width = (toUnsigned(spriteHeader[4]) << 8) + toUnsigned(spriteHeader[5]);
          int height = (toUnsigned(spriteHeader[6]) << 8) + toUnsigned(spriteHeader[7]);

          sprite = new Sprite();
          sprite.frames = new Image[frameCount];
          sprite.width = width;
          sprite.height = height;
          sprite.frameCount = frameCount;

          for (int f = 0; f < frameCount; f++)
          {
            // Each read is cast to byte and masked, so bytes 0x00, 0x00, 0x01, 0x2C give a length
            // of 300.
            int imageLength = (toUnsigned((byte)is.read()) << 24) + (toUnsigned((byte)is.read()) << 16) + (toUnsigned((byte)is.read()) << 8) + toUnsigned((byte)is.read());

            byte[] imageData = new byte[imageLength];
            pos = 0;
            do
            {
              count = is.read(imageData, pos, imageData.length - pos);
              pos += count;
            }
            while ((count != -1) && (pos < imageData.length));
            sprite.frames[f] = Image.createImage(imageData, 0, imageData.length);
          }
        }

        loadedFlags[s] = false;
        cachedSprites[s] = sprite;
        // Only packs 0 to 8 advance the loading screen and pause 10 ms so the repaint can run. The
        // tile pack (9) does neither.
        if ((packIndex >= 0) && (packIndex <= 8))
        {
          if (PowerBabe.loadingScreen != null) {
            PowerBabe.loadingScreen.progress += 1;
          }
          PowerBabe.gameScreen.repaint();
          Thread.sleep(10L);
        }
        System.gc();
      }
      is.close();
      System.gc();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public static void vibrate(int millis)
  {
    Display.getDisplay(PowerBabe.instance).vibrate(millis);
  }

  /**
   * Masks off sign extension, so byte -1 becomes 255.
   */
  public static final int toUnsigned(byte b)
  {
    return b & 0xFF;
  }

  public static final int PNG_SIGNATURE_HEAD = -1991225785;
  public static final int PNG_SIGNATURE_TAIL = 218765834;
  public static final int CHUNK_IHDR = 1229472850;
  public static final int CHUNK_PLTE = 1347179589;
  public static final int CHUNK_TRNS = 1951551059;
  public static final int CHUNK_IDAT = 1229209940;
  public static final int CHUNK_IEND = 1229278788;
  /**
   * The CRC table, buffer and positions are shared static state, so only one encodePng call may
   * run at a time. chunkStart marks where the current chunk's type field begins, and dataStart
   * where the stored block's row bytes begin.
   */
  public static int[] crcTable = null;
  public static byte[] pngBuffer;
  public static int pngPos;
  public static int chunkStart;
  public static int dataStart;

  /**
   * Writes big-endian, as PNG lengths, chunk types and CRCs require.
   */
  private static void writeInt(int value)
  {
    pngBuffer[pngPos] = (byte)(value >>> 24);
    pngBuffer[pngPos + 1] = (byte)(value >> 16 & 0xFF);
    pngBuffer[pngPos + 2] = (byte)(value >> 8 & 0xFF);
    pngBuffer[pngPos + 3] = (byte)(value & 0xFF);
    pngPos += 4;
  }

  private static void writeByte(int value)
  {
    pngBuffer[pngPos++] = (byte)(value & 0xFF);
  }

  private static void writeBytes(byte[] value, int offset, int length)
  {
    System.arraycopy(value, offset, pngBuffer, pngPos, length);
    pngPos += length;
  }

  /**
   * Writes little-endian, unlike writeInt, because the deflate stored-block length fields are
   * little-endian.
   */
  private static void writeShort(int value)
  {
    pngBuffer[pngPos + 0] = (byte)(value & 0xFF);
    pngBuffer[pngPos + 1] = (byte)(value >> 8 & 0xFF);
    pngPos += 2;
  }

  /**
   * Builds the 256-entry lookup table for the CRC-32 that PNG chunks use. It is built once and
   * kept until clearCrcTable.
   */
  public static void initCrcTable()
  {
    if (crcTable == null)
    {
      crcTable = new int[256];
      for (int n = 0; n < 256; n++)
      {
        int c = n;
        for (int k = 0; k < 8; k++)
        {
          if ((c & 0x1) == 1)
            c = -306674912 ^ c >>> 1;
          else
            c >>>= 1;
        }
        crcTable[n] = c;
      }
    }
  }

  public static void clearCrcTable()
  {
    crcTable = null;
  }

  /**
   * Computes a table-driven CRC over pngBuffer from offset for length bytes, starting from all
   * ones and inverting the result.
   */
  private static int computeCrc(int offset, int length)
  {
    int c = -1;
    while (length-- > 0)
    {
      int i = pngBuffer[offset++] & 0xFF;
      c = crcTable[((c ^ i) & 0xFF)] ^ c >>> 8;
    }
    return c ^ 0xFFFFFFFF;
  }

  private static void writeChunkCrc()
  {
    // The CRC covers the chunk type and data from chunkStart, not the length field, as PNG
    // requires.
    int crc = computeCrc(chunkStart, pngPos - chunkStart);
    writeInt(crc);
  }

  private static void writeAdler()
  {
    // The checksum covers only the filter and pixel bytes, and it closes the zlib stream before
    // the IDAT CRC.
    int adler = (int)(adler32(dataStart, pngPos - dataStart) & 0xFFFFFFFF);
    writeInt(adler);
  }

  // Builds an indexed-colour PNG with uncompressed (stored) deflate data in memory and decodes it.
  public static Image encodePng(int w, int h, byte[] original, byte[] colors, boolean transparent, int srcWidth, int srcHeight)
  {
    int size;
    initCrcTable();
    // A w or h of -1 means the source size is used.
    if (w == -1)
      w = srcWidth;
    if (h == -1)
      h = srcHeight;

    int imgdatalen = w * h;

    // size is the IDAT payload: 7 bytes of zlib and stored-block headers, 4 of Adler-32, one
    // filter byte per row, and the pixels. length adds the signature and IHDR (33), PLTE overhead
    // (12), IDAT and IEND overhead (12 each) and 13 for tRNS. For example, 12x24 with a 48-byte
    // palette and tRNS gives size 323 and length 453.
    size = 11 + h + imgdatalen;
    int length = 45 + colors.length + 12 + size + 12;
    if (transparent)
    {
      length += 13;
    }
    pngBuffer = new byte[length];
    pngPos = 0;

    writeInt(PNG_SIGNATURE_HEAD);
    writeInt(PNG_SIGNATURE_TAIL);

    writeInt(13);

    chunkStart = pngPos;
    writeInt(CHUNK_IHDR);
    writeInt(w);
    writeInt(h);
    // Bit depth 8 and colour type 3 (palette), then default compression, filter and interlace.
    writeByte(8);
    writeByte(3);
    writeByte(0);
    writeByte(0);
    writeByte(0);

    writeChunkCrc();

    // colors holds RGB triples, so its length is the PLTE data length.
    writeInt(colors.length);
    chunkStart = pngPos;
    writeInt(CHUNK_PLTE);
    for (int i = 0; i < colors.length; i++) {
      writeByte(colors[i]);
    }
    writeChunkCrc();

    if (transparent)
    {
      // A one-byte tRNS makes palette entry 0 fully transparent.
      writeInt(1);
      chunkStart = pngPos;
      writeInt(CHUNK_TRNS);
      writeByte(0);
      writeChunkCrc();
    }

    writeInt(size);
    chunkStart = pngPos;
    writeInt(CHUNK_IDAT);
    // A two-byte zlib header, then one final stored deflate block, whose 16-bit length and its
    // complement follow. h + w*h must therefore fit in 65535.
    writeByte(120);
    writeByte(218);
    writeByte(1);
    writeShort(h + imgdatalen);
    writeShort(h + imgdatalen ^ 0xFFFFFFFF);

    dataStart = pngPos;
    // Each row starts with filter byte 0 (none) and then copies w source bytes.
    if ((srcHeight == h) && (srcWidth == w))
    {
      int imageIndex = 0;
      for (int y = 0; y < h; y++)
      {
        writeByte(0);
        writeBytes(original, imageIndex, w);
        imageIndex += w;
      }
    }
    else
    {
      // Nearest-neighbour scaling in 8.8 fixed point: scaling a width of 24 to 12 gives xStep 512,
      // so columns 0, 2, 4 and so on are taken.
      int xIndex = 0;
      int yIndex = 0;
      int xStep = (srcWidth << 8) / w;
      int yStep = (srcHeight << 8) / h;
      for (int y2 = 0; y2 < h; y2++)
      {
        int y2Index = (yIndex >> 8) * srcWidth;
        writeByte(0);
        xIndex = 0;
        for (int x = 0; x < w; x++)
        {
          writeByte(original[(y2Index + (xIndex >> 8))]);
          xIndex += xStep;
        }
        yIndex += yStep;
      }
    }
    // The order matters: the Adler-32 must sit inside the IDAT data before the chunk CRC is
    // computed over it.
    writeAdler();
    writeChunkCrc();

    writeInt(0);
    chunkStart = pngPos;
    writeInt(CHUNK_IEND);
    // IEND has no data, so its CRC slot is written as a constant instead of through writeChunkCrc.
    writeInt(-1371381630);

    // A decode failure is swallowed and null is returned. pngBuffer is released either way.
    Image i = null;
    try
    {
      i = Image.createImage(pngBuffer, 0, pngBuffer.length);
    }
    catch (Exception e)
    {
    }
    pngBuffer = null;
    return i;
  }

  public static final int ADLER_MOD = 65521;

  /**
   * Sums are reduced modulo 65521 after at most 3800 bytes, so b cannot overflow int between
   * reductions.
   */
  private static long adler32(int offset, int length) {
    int adler = 1;

    int a = adler & 0xFFFF;
    int b = adler >>> 16;
    while (length > 0)
    {
      int i = 3800;
      if (i > length) {
        i = length;
      }
      length -= i;
      while (--i >= 0)
      {
        a += (pngBuffer[(offset++)] & 0xFF);
        b += a;
      }
      a %= ADLER_MOD;
      b %= ADLER_MOD;
    }
    return (b << 16 | a) & 0xFFFFFFFFL;
  }

  /**
   * Resources are looked up under /res/.
   */
  public static DataInputStream openResource(String name)
  {
    try {
      InputStream is = "".getClass().getResourceAsStream("/res/" + name);
      return new DataInputStream(is);
    }
    catch (Exception ex) {
      ex.printStackTrace(); }
    return null;
  }

  /**
   * Returns false whenever close throws, which includes a null stream.
   */
  public static boolean closeStream(DataInputStream stream)
  {
    try
    {
      stream.close();
      stream = null;
      return true;
    } catch (Exception ex) {
    }
    return false;
  }

  /**
   * Keeps reading until buffer is full or the stream ends. Returns true even when the stream ends
   * early, and false only when a read throws.
   */
  private static boolean readFully(DataInputStream stream, byte[] buffer)
  {
    int pos = 0;
    try {
      int count;
      do {
        count = stream.read(buffer, pos, buffer.length - pos);
        pos += count;
      }
      while ((count != -1) && (pos < buffer.length));
      return true;
    } catch (Exception ex) {
    }
    return false;
  }

  // When skip is true the image data is only skipped and null is returned.
  public static Image readImage(DataInputStream stream, boolean skip)
  {
    Image img = null;
    byte[] header = new byte[12];

    // The header holds little-endian shorts: width at offset 2, height at 4, palette length at 6
    // and image data length at 8.
    readFully(stream, header);

    int imgWidth = readShortLE(header, 2);
    int imgHeight = readShortLE(header, 4);
    int imgLength = readShortLE(header, 8);
    int palLength = readShortLE(header, 6);

    // Both blocks are read even when skipping, so the stream is left at the next record.
    byte[] imageData = new byte[imgLength];
    readFully(stream, imageData);
    byte[] palData = new byte[palLength];
    readFully(stream, palData);

    if (!skip)
    {
      img = encodePng(imgWidth, imgHeight, imageData, palData, true, imgWidth, imgHeight);
      header = null;
      imageData = null;
      palData = null;
    }
    else
    {
      header = null;
      imageData = null;
      palData = null;
    }
    return img;
  }

  /**
   * Uses the same record layout as readImage but returns only the raw index bytes and discards the
   * record's palette. The loaders pair these bytes with palettes stored separately.
   */
  public static byte[] readBytes(DataInputStream stream)
  {
    byte[] imageData = null;
    byte[] header = new byte[12];

    readFully(stream, header);

    int imgWidth = readShortLE(header, 2);
    int imgHeight = readShortLE(header, 4);
    int imgLength = readShortLE(header, 8);
    int palLength = readShortLE(header, 6);

    imageData = new byte[imgLength];
    readFully(stream, imageData);
    byte[] palData = new byte[palLength];
    readFully(stream, palData);
    header = null;
    palData = null;
    return imageData;
  }

  /**
   * Colours the record with pal and ignores the record's own palette. That palette is still read
   * so the stream stays aligned.
   */
  public static Image readImageWithPalette(DataInputStream stream, byte[] pal)
  {
    Image img = null;
    byte[] header = new byte[12];

    readFully(stream, header);

    int imgWidth = readShortLE(header, 2);
    int imgHeight = readShortLE(header, 4);
    int imgLength = readShortLE(header, 8);
    int palLength = readShortLE(header, 6);

    byte[] imageData = new byte[imgLength];
    readFully(stream, imageData);
    byte[] palData = new byte[palLength];
    readFully(stream, palData);

    header = null;
    palData = null;
    img = encodePng(imgWidth, imgHeight, imageData, pal, true, imgWidth, imgHeight);
    header = null;
    imageData = null;
    pal = null;
    return img;
  }

  /**
   * Overlays basePal, then customPal, onto result. It copies only RGB entries that differ from
   * that palette's first entry, so the later palette wins wherever it differs. result's first
   * entry is never written. Both palettes must be at least as long as result.
   */
  public static void mergePalettes(byte[] result, byte[] basePal, byte[] customPal)
  {
    for (int s = 0; s < 2; s++)
    {
      byte[] pal = s == 0 ? basePal : customPal;
      for (int i = 0; i < result.length; i += 3)
      {
        if ((pal[i] != pal[0]) || (pal[(i + 1)] != pal[1]) || (pal[(i + 2)] != pal[2]))
        {
          result[i] = pal[i];
          result[(i + 1)] = pal[(i + 1)];
          result[(i + 2)] = pal[(i + 2)];
        }
      }
    }
  }

  /**
   * Must run after loadTopImages, since each bottom palette is merged with the topPalettes entry
   * for the same type and variant, and top colours override bottom ones. Each of the 4 types has
   * one index image shared by 5 palette variants, sized from botSizes.
   */
  public static Image[][] loadBotImages()
  {
    Image[][] images = new Image[4][5];
    DataInputStream palStream = openResource("BotPal.dat");
    DataInputStream imgStream = openResource("Bot.dat");

    for (int type = 0; type < 4; type++)
    {
      byte[] imgData = readBytes(imgStream);
      for (int variant = 0; variant < 5; variant++)
      {
        byte[] palData = readRawBytes(palStream);

        byte[] mergedPal = new byte[palData.length];
        botPalettes[type][variant] = palData;
        mergePalettes(mergedPal, palData, topPalettes[type][variant]);

        images[type][variant] = encodePng(botSizes[(type * 2)], botSizes[(type * 2 + 1)], imgData, mergedPal, true, botSizes[(type * 2)], botSizes[(type * 2 + 1)]);
      }
    }
    closeStream(imgStream);
    closeStream(palStream);
    imgStream = null;

    return images;
  }

  /**
   * Width and height pairs per type: type t uses entries 2t and 2t+1, so type 1 tops are 14x24.
   */
  public static int[] topSizes = { 12, 24, 14, 24, 13, 24, 13, 24 };
  public static int[] botSizes = { 13, 29, 14, 28, 13, 29, 13, 29 };

  public static Image[][] loadTopImages()
  {
    Image[][] images = new Image[4][5];
    DataInputStream palStream = openResource("TopPal.dat");
    DataInputStream imgStream = openResource("Top.dat");
    for (int type = 0; type < 4; type++)
    {
      byte[] imgData = readBytes(imgStream);
      for (int variant = 0; variant < 5; variant++)
      {
        // Palettes are read in type-major order, five per index image, matching the file layout.
        byte[] palData = readRawBytes(palStream);

        topPalettes[type][variant] = palData;
        images[type][variant] = encodePng(topSizes[(type * 2)], topSizes[(type * 2 + 1)], imgData, palData, true, topSizes[(type * 2)], topSizes[(type * 2 + 1)]);
      }
    }
    closeStream(imgStream);
    closeStream(palStream);
    imgStream = null;

    return images;
  }

  /**
   * Uses the opposite override order to loadBotImages, so the bottom variant's colours win over
   * the top's. The result becomes the palette that readImageWithPalette uses in loadPlayerSprites.
   */
  public static void applyPalette(int type, int topVariant, int bottomVariant)
  {
    byte[] mergedPal = new byte[botPalettes[type][bottomVariant].length];
    mergePalettes(mergedPal, topPalettes[type][topVariant], botPalettes[type][bottomVariant]);
    palette = mergedPal;
  }

  /**
   * Reads an actor's pose images from body + "PSP.dat" in a fixed sequence. Each read consumes the
   * next record, so this call order must match the file, and slots marked absent for the character
   * type consume nothing. With usesCustomPalette, applyPalette must already have set palette.
   */
  public static void loadPlayerSprites(ActorState actor, String body)
  {
    try
    {
      DataInputStream stream = openResource(body + "PSP.dat");
      loadSpriteSlot(actor, stream, 11, actor.characterType <= 3, true);
      for (int i = 0; i < actor.firstPoseSprite.frames.length; i++)
      {
        if (actor.usesCustomPalette)
          actor.firstPoseSprite.frames[i] = SpriteLoader.readImageWithPalette(stream, palette);
        else
          actor.firstPoseSprite.frames[i] = SpriteLoader.readImage(stream, false);
      }
      loadSpriteSlot(actor, stream, 9, actor.characterType <= 3, true);
      loadSpriteSlot(actor, stream, 5, actor.characterType <= 3, true);
      // Slot 2 is always present. Without a custom palette, its frames are decoded only for types
      // above 3 that don't load the extra pose; otherwise they are skipped and left null.
      loadSpriteSlot(actor, stream, 2, true, (actor.characterType > 3) && (!actor.loadsExtraPose));
      for (int i = 0; i < actor.secondPoseSprite.frames.length; i++)
      {
        if (actor.usesCustomPalette)
          actor.secondPoseSprite.frames[i] = SpriteLoader.readImageWithPalette(stream, palette);
        else
          actor.secondPoseSprite.frames[i] = SpriteLoader.readImage(stream, false);
      }
      if (actor.characterType <= 3)
        loadSpriteSlot(actor, stream, 4, actor.characterType <= 3, true);
      else
        loadSpriteSlot(actor, stream, 14, true, false);
      loadSpriteSlot(actor, stream, 3, actor.characterType <= 3, false);
      loadSpriteSlot(actor, stream, 13, actor.characterType <= 3, true);
      for (int i = 0; i < actor.idleSprite.frames.length; i++)
      {
        if (actor.usesCustomPalette)
          actor.idleSprite.frames[i] = SpriteLoader.readImageWithPalette(stream, palette);
        else
          actor.idleSprite.frames[i] = SpriteLoader.readImage(stream, false);
      }
      loadSpriteSlot(actor, stream, 12, actor.characterType <= 3, true);
      loadSpriteSlot(actor, stream, 8, actor.characterType <= 3, true);

      if (actor.usesCustomPalette)
        actor.firstStillSprite.frames[0] = SpriteLoader.readImageWithPalette(stream, palette);
      else {
        actor.firstStillSprite.frames[0] = SpriteLoader.readImage(stream, false);
      }
      if (actor.usesCustomPalette)
        actor.secondStillSprite.frames[0] = SpriteLoader.readImageWithPalette(stream, palette);
      else {
        actor.secondStillSprite.frames[0] = SpriteLoader.readImage(stream, false);
      }
      if (actor.usesCustomPalette)
        actor.thirdStillSprite.frames[0] = SpriteLoader.readImageWithPalette(stream, palette);
      else {
        actor.thirdStillSprite.frames[0] = SpriteLoader.readImage(stream, false);
      }
      loadSpriteSlot(actor, stream, 10, actor.characterType <= 3, true);

      // Slots 6 and 7 share slot 3's sprite. The loop below replaces any slot whose first frame
      // stayed null: types up to 3 fall back to slot 6, and the others to slot 14.
      actor.slotSprites[6] = actor.slotSprites[3];
      actor.slotSprites[7] = actor.slotSprites[3];

      for (int i = 0; i < actor.slotSprites.length; i++)
      {
        if (actor.slotSprites[i] != null)
        {
          if (actor.slotSprites[i].frames[0] == null)
          {
            if (actor.characterType <= 3)
              actor.slotSprites[i] = actor.slotSprites[6];
            else {
              actor.slotSprites[i] = actor.slotSprites[14];
            }
          }
        }
      }

      // Sizes come from the decoded first frames, so each of these six sprites needs a non-null
      // first frame.
      actor.firstPoseSprite.width = actor.firstPoseSprite.frames[0].getWidth();
      actor.firstPoseSprite.height = actor.firstPoseSprite.frames[0].getHeight();
      actor.secondPoseSprite.width = actor.secondPoseSprite.frames[0].getWidth();
      actor.secondPoseSprite.height = actor.secondPoseSprite.frames[0].getHeight();
      actor.idleSprite.width = actor.idleSprite.frames[0].getWidth();
      actor.idleSprite.height = actor.idleSprite.frames[0].getHeight();
      actor.secondStillSprite.width = actor.secondStillSprite.frames[0].getWidth();
      actor.secondStillSprite.height = actor.secondStillSprite.frames[0].getHeight();
      actor.thirdStillSprite.width = actor.thirdStillSprite.frames[0].getWidth();
      actor.thirdStillSprite.height = actor.thirdStillSprite.frames[0].getHeight();
      actor.firstStillSprite.width = actor.firstStillSprite.frames[0].getWidth();
      actor.firstStillSprite.height = actor.firstStillSprite.frames[0].getHeight();

      closeStream(stream);
      stream = null;
      System.gc();

      actor.currentSprite = actor.idleSprite;

      // Without a custom palette, the actor's centre is lifted by half the idle height. The bounds
      // are then centred on cx, shifted right by 20, and sized to the idle sprite.
      if (!actor.usesCustomPalette) {
        actor.cy -= actor.currentSprite.height / 2;
      }
      actor.bounds.x = (actor.cx - actor.currentSprite.width / 2 + 20);
      actor.bounds.y = (actor.cy - actor.currentSprite.height / 2);
      actor.bounds.width = actor.currentSprite.width;
      actor.bounds.height = actor.currentSprite.height;

      // Counts this actor toward the game's load progress, then busy-waits until the game clears
      // its rendering flag.
      if (PowerBabe.game != null) {
        PowerBabe.game.progress += 1;
        PowerBabe.gameScreen.repaint();
        while (PowerBabe.game.rendering);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Loads packs 1 to 8, one per character, and skips characters whose body sprite is already set.
   * loadPack replaces the current pack each time, so each character's sprites are fetched right
   * after its pack loads. Eyes are split into 4 bands and mouths into 6.
   */
  public static void loadCharacterSprites()
  {
    for (int i = 1; i <= 8; i++)
    {
      if (PowerBabe.game.bodySprites[characterSlots[i - 1]] != null)
        continue;
      loadPack(i);
      PowerBabe.game.bodySprites[characterSlots[i - 1]] = getSprite(characterNames[i - 1] + "Default.kspr");
      PowerBabe.game.eyeSprites[characterSlots[i - 1]] = getSprite(characterNames[i - 1] + "Eyes.kspr");
      PowerBabe.game.eyeSprites[characterSlots[i - 1]].stripCount = 4;
      PowerBabe.game.eyeSprites[characterSlots[i - 1]].striped = true;
      PowerBabe.game.mouthSprites[characterSlots[i - 1]] = getSprite(characterNames[i - 1] + "Mouth.kspr");
      PowerBabe.game.mouthSprites[characterSlots[i - 1]].stripCount = 6;
      PowerBabe.game.mouthSprites[characterSlots[i - 1]].striped = true;
    }
  }

  /**
   * Does nothing when present is false. Otherwise it decodes or skips every frame of the slot, and
   * sets width and height only when a first frame was decoded.
   */
  private static void loadSpriteSlot(ActorState actor, DataInputStream stream, int slot, boolean present, boolean skip) {
    if (!present)
      return;
    for (int i = 0; i < actor.slotSprites[slot].frames.length; i++)
    {
      if (actor.usesCustomPalette)
        actor.slotSprites[slot].frames[i] = SpriteLoader.readImageWithPalette(stream, palette);
      else if (skip)
        actor.slotSprites[slot].frames[i] = SpriteLoader.readImage(stream, true);
      else {
        actor.slotSprites[slot].frames[i] = SpriteLoader.readImage(stream, false);
      }
    }
    if (actor.slotSprites[slot].frames[0] != null)
    {
      actor.slotSprites[slot].width = actor.slotSprites[slot].frames[0].getWidth();
      actor.slotSprites[slot].height = actor.slotSprites[slot].frames[0].getHeight();
    }
    System.gc();
  }

  /**
   * Reads a 4-byte header whose little-endian short at offset 2 gives the data length. The loaders
   * use it for the palette files.
   */
  public static byte[] readRawBytes(DataInputStream stream)
  {
    byte[] imageData = null;
    byte[] header = new byte[4];

    readFully(stream, header);

    int imgWidth = readShortLE(header, 2);
    imageData = new byte[imgWidth];
    readFully(stream, imageData);
    return imageData;
  }

  /**
   * Values above 32767 come back negative because the result is a short.
   */
  private static short readShortLE(byte[] data, int offset) {
    return (short)(data[offset] & 0xFF | (data[(offset + 1)] & 0xFF) << 8);
  }
}
