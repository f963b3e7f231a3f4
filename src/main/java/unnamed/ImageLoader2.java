/*
 * Decodes a JPEG-style compressed stream into packed RGB pixels and turns them into a scaled MIDP
 * Image. loadImage fills a DecompressInfo, which holds header data, coding tables, scan progress
 * and the decoder's pipeline stages. It then passes it through Decompressor in a fixed order:
 * create, readHeader, startDecompress, repeated readScanLines, finishDecompress, destroy. The
 * packed buffer goes to createScaledImage, which samples it to the requested size and rotates it
 * when the source is not wider than tall.
 */
package unnamed;

import com.dalritia.DebugLog;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader2
{
  /** Decoder state handed to the Decompressor routines. */
  public static final class DecompressInfo
  {
    public boolean decompressing;
    public int stage;
    public InputStream inputStream;
    public byte[] inputBuffer;
    public int bufferPosition;
    public int bufferLength;
    public boolean inputEnded;
    public int sourceWidth;
    public int sourceHeight;
    public int sourceComponents;
    public int sourceColorSpace;
    public int outputColorSpace;
    public int outputPixelFormat;
    public int outputBitDepth;
    public boolean bufferedImage;
    public boolean rawDataOut;
    public int dctMethod;
    public boolean fancyUpsampling;
    public boolean blockSmoothing;
    public boolean quantizeColors;
    public boolean twoPassQuantize;
    public boolean onePassQuantEnabled;
    public boolean twoPassQuantEnabled;
    public int imageWidth;
    public int imageHeight;
    public int outputColorComponents;
    public int numComponents;
    public int[] colorMap;
    public int scanLineCount;
    public int inputScanNumber;
    public int inputRow;
    public int outputScanNumber;
    public int outputRow;
    public int[][] coefficientBits;
    /**
     * The four-slot table arrays and the other sized arrays below are allocated with the object,
     * while componentInfo, colorMap, coefficientBits, rangeLimit and inputBuffer start null.
     */
    public Decompressor.QuantTable[] quantTables = new Decompressor.QuantTable[4];
    public Decompressor.HuffmanTable[] dcHuffmanTables = new Decompressor.HuffmanTable[4];
    public Decompressor.HuffmanTable[] acHuffmanTables = new Decompressor.HuffmanTable[4];
    public int dataPrecision;
    public Decompressor.ComponentInfo[] componentInfo;
    public boolean progressiveMode;
    public boolean arithmeticCoding;
    public byte[] arithDcLow = new byte[16];
    public byte[] arithDcHigh = new byte[16];
    public byte[] arithAcLimit = new byte[16];
    public int restartInterval;
    public boolean sawJfifMarker;
    public boolean sawAdobeMarker;
    public byte adobeTransform;
    public boolean cositedSampling;
    public int maxHorizontalSampling;
    public int maxVerticalSampling;
    public int minScaledBlockSize;
    public int totalMcuRows;
    public byte[] rangeLimit;
    public int rangeLimitOffset;
    public int componentsInScan;
    public Decompressor.ComponentInfo[] scanComponents = new Decompressor.ComponentInfo[4];
    public int mcusPerRow;
    public int mcuRowsInScan;
    public int[] mcuMembership = new int[10];
    public int spectralStart;
    public int spectralEnd;
    public int approxHigh;
    public int approxLow;
    public int unreadMarker;
    public int[] coefficientOrder = new int[64];
    public Decompressor.Master master;
    public Decompressor.MainController mainController;
    public Decompressor.CoefController coefController;
    public Decompressor.PostController postController;
    public Decompressor.InputController inputController;
    public Decompressor.MarkerReader markerReader;
    public Decompressor.EntropyDecoder entropyDecoder;
    public Decompressor.InverseDct inverseDct;
    public Decompressor.Upsampler upsampler;
    public Decompressor.ColorConverter colorConverter;
    public Decompressor.Quantizer quantizer;
    public int[] counter = new int[1];
  }

  /**
   * Returns the decoded image scaled to width by height, or null when Decompressor throws
   * ScanAbortError, whose stack trace is printed.
   */
  public static Image loadImage(InputStream ins, int width, int height)
  {
    Image image = null;
    DecompressInfo decomp = new DecompressInfo();
    try {
      decomp.inputStream = ins;
      System.out.println("Creating Decompress Ojbect");
      Decompressor.create(decomp);
      System.out.println("Reading Header");
      Decompressor.readHeader(decomp, true);
      // Assigned after readHeader returns, so any values the header pass stored in these two
      // fields are replaced.
      decomp.outputPixelFormat = 1;
      decomp.outputBitDepth = 8;
      System.out.println("Starting Decompress");
      Decompressor.startDecompress(decomp);
      int rowLength = decomp.imageWidth * decomp.numComponents;
      // A single-row buffer, reused for every readScanLines call, which asks for one line at a
      // time.
      byte[][] pixels = new byte[1][rowLength];
      int imageWidth = decomp.imageWidth;
      int imageHeight = decomp.imageHeight;
      int[] rgb = new int[imageWidth * imageHeight];
      int offset = 0;
      System.out.println("Reading ScanLines");
      // The loop ends only once readScanLines has advanced scanLineCount to the image height.
      while (decomp.scanLineCount < decomp.imageHeight) {
        Decompressor.readScanLines(decomp, pixels, 1);
        int ri = 0;
        // Each pixel takes three bytes, so l is the row's pixel count: a 100-pixel row with three
        // components gives 300 bytes and l = 100.
        int l = rowLength / 3;
        for (int k = offset; k < offset + l; k++)
        {
          int r = pixels[0][(ri++)] & 0xFF;
          int g = pixels[0][(ri++)] & 0xFF;
          int b = pixels[0][(ri++)] & 0xFF;
          // Packs as 0xRRGGBB with a zero top byte, so r 0x12, g 0x34 and b 0x56 give 0x123456;
          // the 0xFF masks stop bytes above 127 from turning negative.
          rgb[k] = ((r << 16) + (g << 8) + b);
        }
        offset += l; }
      Decompressor.finishDecompress(decomp);
      Decompressor.destroy(decomp);

      System.out.println("image length: " + rgb.length);
      image = createScaledImage(rgb, imageWidth, imageHeight, width, height);
      System.out.println("done making image");
      System.gc();
    } catch (ScanAbortError e) {
      e.printStackTrace();
    }
    return image;
  }
  
  /**
   * Nearest-neighbour resampling of a wWidth by wHeight buffer into a width by height opaque
   * Image; a null buffer yields null.
   */
  public static Image createScaledImage(int[] rgb, int wWidth, int wHeight, int width, int height) {
    DebugLog.log("in createFancyScaledImage()");
    if (rgb == null) {
      return null;
    }
    int[] hkl = new int[width * height];
    if (wHeight < wWidth) {
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          // Both source coordinates truncate: shrinking 320 by 240 to 160 by 120, destination (10,
          // 5) reads column 20 of row 10, index 20 + 10 * 320 = 3220.
          hkl[(x + y * width)] = rgb[(x * wWidth / width + y * wHeight / height * wWidth)];
        }
      }
    } else {
      System.out.println("Rotating CC");

      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          // The axes are swapped, so X scales x over the source height and Y scales y over the
          // source width; for a 240 by 320 source into 160 by 120, destination (0, 0) copies the
          // last source pixel to the top-right destination pixel.
          int X = x * wHeight / width;
          int Y = y * wWidth / height;
          // The destination is filled right to left while the source is read from its end, with
          // the destination x choosing the source row and y the column.
          hkl[(width - 1 - x + y * width)] = rgb[(rgb.length - 1 - (Y + X * wWidth))];
        }
      }
    }
    DebugLog.log("exiting createFancyScaledImage(Image)");
    // processAlpha is false, so the zero top byte of each packed pixel does not make it
    // transparent.
    return Image.createRGBImage(hkl, width, height, false);
  }
}
