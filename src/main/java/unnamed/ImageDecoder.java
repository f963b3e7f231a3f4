package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.dalritia.DebugLog;

/**
 * Decodes JPEG streams into RGB images, scaled or cropped.
 */

public final class ImageDecoder {

  public ImageDecoder() {
  }

  /**
   * @param streamReader the JPEG stream
   * @return int[] holding the two dimensions read from the image header
   */
  public static int[] readDimensions(final java.io.InputStream streamReader) {
    ImageDecoderState cinfo = new ImageDecoderState();
    int[] size = new int[2];
    try {
      //instantiate objects
      cinfo.input = streamReader;
      DebugLog.debug("Creating Decompress Ojbect");

      HuffmanUtil.init(cinfo);

      //read the header
      DebugLog.debug("Reading Header");
      HuffmanUtil.readHeader(cinfo, true);

      // After readHeader, bitBuffer and bitCount carry the image's two dimensions. On FatalError,
      // size stays {0, 0}.
      int first = cinfo.bitBuffer;
      int second = cinfo.bitCount;
      HuffmanUtil.finish(cinfo);
      size[0] = first;
      size[1] = second;
    } catch (FatalError e) {
      DebugLog.debug("could not check dimensions");
      return size;
    }

    return size;
  }

  /**
   * Loads the image scaled to the given size, rotated by 270 degrees when its orientation differs.
   * @param streamReader InputStream :The original image as a stream to be loaded.
   *  @param width : the width of the image
   *  @param height : the height of the image
   *  @returns <code>Image</code> : the subsampled image.
   */
  public static Image loadThumbnail(final java.io.InputStream streamReader, final int width, final int height) {

    // The 270-degree turn applies only when the source and target orientations differ.
    return loadScaledImage(streamReader, width, height, Sprite.TRANS_ROT270);

  }

  /**
   * Decodes at the coarsest of 1/8, 1/4, 1/2 or full scale that still covers the longer target
   * side, then scales or rotates to width by height. A zero width or height keeps the decoded
   * size. Returns null if the stream cannot be decoded.
   */
  public static Image loadScaledImage(final java.io.InputStream streamReader,
                                      final int width, final int height,
                                      final int trans) {
    DebugLog.debug("loadSmartThumb");

    ImageDecoderState cinfo = new ImageDecoderState();
    Image answer = null;
    try {
        //instantiate objects
        cinfo.input = streamReader;
        DebugLog.debug("Creating Decompress Ojbect");

        HuffmanUtil.init(cinfo);

        //read the header
        DebugLog.debug("Reading Header");
        HuffmanUtil.readHeader(cinfo, true);
        // Compares the longer target side with the longer source side. For example, a 1600-pixel
        // source and a 240 target fail 1600 / 8 = 200 but pass 1600 / 4 = 400, so decoding runs at
        // 1/4.
        int tempWidth = width;
        if (height > width) {
          tempWidth = height;
        }
        int tempHeight = cinfo.bitBuffer;
        if (cinfo.bitCount > cinfo.bitBuffer) {
          tempHeight = cinfo.bitCount;
        }
        if (width == 0 || height == 0) {
          cinfo.scaleDenominator = 1;
          cinfo.precision = 1;
        } else if (tempWidth <= tempHeight / 8) {
          cinfo.scaleDenominator = 8;
        } else if (tempWidth <= tempHeight / 4) {
          cinfo.scaleDenominator = 4;
        } else if (tempWidth <= tempHeight / 2) {
          cinfo.scaleDenominator = 2;
        } else {
          cinfo.scaleDenominator = 1;
          cinfo.precision = 1;
        }

        cinfo.height = 1;

        DebugLog.log("Decompress at 1/" + cinfo.scaleDenominator);

        HuffmanUtil.startScan(cinfo);

        int row_stride = cinfo.outputWidth * (cinfo.outputComponents);
        // samples per row
        byte[][] scanLines = new byte[1][row_stride];

        //setup image data
        int canvasWidth = cinfo.outputWidth;
        int canvasHeight = cinfo.outputHeight;

        int[] imageData = new int[canvasWidth * canvasHeight];

        //stream in color data to the image one scan line at a time
        DebugLog.debug("Reading ScanLines");
        int pixelIndex = 0;
        // outputScanline counts rows read so far, so the loop stops after row outputHeight - 1.
        while (cinfo.outputScanline < cinfo.outputHeight) {
          HuffmanUtil.readScanLines(cinfo, scanLines, 1);

          int scanLineIndex = 0;
          // Each pixel takes three bytes of the scan line, so a row yields row_stride / 3 pixels.
          int pixelDelta = row_stride / 3;
          int rowEnd = pixelIndex + pixelDelta;
          for (int i = pixelIndex; i < rowEnd; i++) {
            int r = (scanLines[0][scanLineIndex++] & 0xFF) << 16;
            int g = (scanLines[0][scanLineIndex++] & 0xFF) << 8;
            int b = scanLines[0][scanLineIndex++] & 0xFF;

            imageData[i] = r + g + b;
          }
          pixelIndex += pixelDelta;
        }

        //finish decompression
        HuffmanUtil.endScan(cinfo);
        HuffmanUtil.finish(cinfo);

        // No scaling happens when a target side is zero or the decoded size already matches. With
        // the same orientation, the image is averaged straight to width by height. Otherwise it is
        // averaged to height by width and then turned by trans, which brings it back to width by
        // height.
        DebugLog.debug("image length: " + imageData.length);
        //create the image
        if (width == 0 || height == 0 || (width == canvasWidth && height == canvasHeight)) {
          DebugLog.log("No Rescale");
          answer = Image.createRGBImage(imageData, canvasWidth, canvasHeight, false);
        } else if ((canvasHeight <= canvasWidth && height <= width)
                   || (canvasHeight >= canvasWidth && height >= width)) {
          answer = scaleAverage(imageData, canvasWidth, canvasHeight, width, height);
        } else {
          DebugLog.debug("rotate");
          Image scaled = scaleAverage(imageData, canvasWidth, canvasHeight, height, width);
          answer = Image.createImage(scaled, 0, 0, height, width, trans);
        }

        DebugLog.debug("done making image");

        System.gc();

    } catch (FatalError e) {
      DebugLog.debug("could not open corrupt image");
      return null;
    }

    return answer;
  }

  /**
   * Decodes a region of the image into a pre-allocated image.
   * @param streamReader InputStream :The original image as a stream to be loaded.
   *  @param width : the target width, used to choose the decoding scale
   *  @param height : the target height, used to choose the decoding scale
   *  @param left the x coordinate of the subsample to generate.
   * @param top the y coordinate of the subsample to generate.
   * @param w the width of the subsample to generate.
   * @param h the height of the subsample to generate.
   * @param bg the pre-allocated image.
   *  @returns <code>Image</code> : the subsampled image.
   */
  public static Image loadCroppedImage(final java.io.InputStream streamReader, final int width, final int height, final int left, final int top,
                                       int w, final int h, final Image bg) {
    int targetWidth = width;
    int targetHeight = height;

    ImageDecoderState cinfo = new ImageDecoderState();

    cinfo.cropLeft = left;
    cinfo.cropTop = top;

    cinfo.cropWidth = w;
    cinfo.cropHeight = h;
    cinfo.cropping = true;
    try {
        //instantiate objects
        cinfo.input = streamReader;
        DebugLog.debug("Creating Decompress Ojbect");

        HuffmanUtil.init(cinfo);

        //read the header
        DebugLog.debug("Reading Header");
        HuffmanUtil.readHeader(cinfo, true);
        int tempWidth = targetWidth;
        if (targetHeight > targetWidth) {
          tempWidth = targetHeight;
        }

        int tempHeight = cinfo.bitBuffer;
        if (cinfo.bitCount > cinfo.bitBuffer) {
          tempHeight = cinfo.bitCount;
        }
        // Unlike loadScaledImage, a target longer than the source returns null rather than
        // upscaling.
        if (width == 0 || height == 0) {
          cinfo.scaleDenominator = 1;
        } else if (tempWidth <= tempHeight / 8) {
          cinfo.scaleDenominator = 8;
        } else if (tempWidth <= tempHeight / 4) {
          cinfo.scaleDenominator = 4;
        } else if (tempWidth <= tempHeight / 2) {
          cinfo.scaleDenominator = 2;
        } else if (tempWidth <= tempHeight) {
          cinfo.scaleDenominator = 1;
        } else { //size is larger than the original we can't be loading this!
          return null;
        }

        cinfo.height = 1;

        DebugLog.log("Decompress at 1/" + cinfo.scaleDenominator);

        HuffmanUtil.startScan(cinfo);

        int row_stride = cinfo.outputWidth * (cinfo.outputComponents); // samples per row
        byte[][] scanLines = new byte[1][row_stride];

        DebugLog.debug("Loading Partial...");
        DebugLog.debug("From " + left + "," + top);
        DebugLog.debug("Dims " + w + "x" + h);

        // cropping stays set only when the region is smaller than the whole decoded image.
        if (w == cinfo.outputWidth && h == cinfo.outputHeight) {
          DebugLog.debug("No Crop");
          cinfo.cropping = false;
        }

        // clip the region width to the decoded width
        if (left + w > cinfo.outputWidth) {
          // For example, a decoded width of 640 with left 600 and w 100 leaves w at 40.
          w = cinfo.outputWidth - left;
        }

        int scanLineIndex;

        int[] rgb = new int[w];

        //stream in color data to the image one scan line at a time
        DebugLog.debug("Reading ScanLines");
        while (cinfo.outputScanline < cinfo.outputHeight) {
          HuffmanUtil.readScanLines(cinfo, scanLines, 1);

          // The row just read is outputScanline - 1. Rows above top are skipped, and once a row at
          // or past top + h has been read, decoding stops early.
          if (cinfo.outputScanline - 1 < top || cinfo.outputScanline - 1 >= top + h) {
            if (cinfo.outputScanline > top + h) {
              DebugLog.debug("Ending Early.. read as much as necessary");
              break;
            }
            continue;
          }
          // Three bytes per pixel, so column left starts at byte left * 3.
          scanLineIndex = left * 3;
          for (int i = 0; i < w; i++) {
            int r = (scanLines[0][scanLineIndex++] & 0xFF) << 16;
            int g = (scanLines[0][scanLineIndex++] & 0xFF) << 8;
            int b = scanLines[0][scanLineIndex++] & 0xFF;

            rgb[i] = r + g + b;

          }
          // Row top lands at y 0 of bg, which must be at least w by h.
          bg.getGraphics().drawRGB(rgb, 0, w, 0, (cinfo.outputScanline - 1) - top, w, 1, false);

        }

        //finish decompression
        HuffmanUtil.endScan(cinfo);
        HuffmanUtil.finish(cinfo);

        DebugLog.debug("done making image");

        System.gc();
      } catch (FatalError e) {
      e.printStackTrace();
      return null;
      } catch (ArrayIndexOutOfBoundsException e) {

      // An index or null error still returns bg, possibly only partly drawn, whereas FatalError
      // returns null.
      e.printStackTrace();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }


    return bg;
  }

  /**
   * Two-pass box average with 13-bit fixed-point ratios: first across into newWidth by
   * oldImageHeight, then down. Old sizes must stay below 2^18 so the shift fits in an int.
   */
  private static Image scaleAverage(final int[] oldImageData, int oldImageWidth, int oldImageHeight, int newWidth, int newHeight) {
    DebugLog.log("in createFancyScaledImage()");

    int scaleFactor = 13;
    int inputSize = oldImageData.length;
    int[] rgb = new int[newWidth * newHeight];

    // Shrinking 640 to 160 gives (640 << 13) / 160 = 32768, a ratio of 4.0, so output column 1
    // averages source columns 4 through 8.
    int newXMap = (oldImageWidth << scaleFactor) / newWidth;
    int newYMap = (oldImageHeight << scaleFactor) / newHeight;
    int[] tPixel = new int[newWidth * oldImageHeight];

    int x1, x2, y1, y2;
    int xtotal = 0, ytotal = 0, count = 0, total = 0, divisor = 0, tempR = 0, tempG = 0, tempB = 0;

    // first pass: average horizontally into tPixel
    for (int y = 0; y < oldImageHeight; y++) {
      for (int x = 0; x < newWidth; x++) {
        tempR = tempG = tempB = count = 0;
        x1 = x * newXMap >> scaleFactor;
        x2 = (x + 1) * newXMap >> scaleFactor;
        // The do-while reads at least one pixel, so count is never zero at the division.
        do {
          total = oldImageData[x1 + y * oldImageWidth];
          tempR += (total >> 16) & 0xFF;
          tempG += (total >> 8) & 0xFF;
          tempB += (total & 0xFF);
          count++;
        } while (++x1 <= x2 && x1 + (y * oldImageWidth) < inputSize);

        tempR /= count;
        tempG /= count;
        tempB /= count;

        total = tempR << 16 | tempG << 8 | tempB;

        tPixel[x + y * newWidth] = total;
      }
    }
    // second pass: average vertically into rgb
    inputSize = tPixel.length;
    for (int x = 0; x < newWidth; x++) {
      for (int y = 0; y < newHeight; y++) {
        tempR = tempG = tempB = count = 0;
        y1 = y * newYMap >> scaleFactor;
        y2 = (y + 1) * newYMap >> scaleFactor;
        do {
          total = tPixel[x + y1 * newWidth];
          tempR += (total >> 16) & 0xFF;
          tempG += (total >> 8) & 0xFF;
          tempB += (total & 0xFF);
          count++;
        } while (++y1 <= y2 && (x + (y1 * newWidth)) < inputSize);

        tempR /= count;
        tempG /= count;
        tempB /= count;
        tempR = (tempR > 255) ? 255 : tempR;
        tempG = (tempG > 255) ? 255 : tempG;
        tempB = (tempB > 255) ? 255 : tempB;

        total = tempR << 16 | tempG << 8 | tempB;
        rgb[x + y * newWidth] = total;
      }
    }

    DebugLog.log("exiting createFancyScaledImage(Image)");

    //create the new image
    return Image.createRGBImage(rgb, newWidth, newHeight, false);
  }

  /**
   * Only gets the luminance for the image.
   * @param in InputStream
   * @param left int
   * @param top int
   * @param w int
   * @param h int
   * @param bg byte[][] receives the rows of the region
   */
  public static void loadLuminance(final java.io.InputStream in, final int left, final int top, int w, final int h, final byte[][] bg) {
    DebugLog.debug("loadBlurEstimateBitmapLuminance()");
    int targetWidth = 1;
    int targetHeight = 1;

    ImageDecoderState cinfo = new ImageDecoderState();
    cinfo.cropLeft = left;
    cinfo.cropTop = top;

    cinfo.cropWidth = w;
    cinfo.cropHeight = h;
    cinfo.cropping = true;
    try {

        //instantiate objects
        cinfo.input = in;
        DebugLog.debug("Creating Decompress Ojbect");

        HuffmanUtil.init(cinfo);

        //read the header
        DebugLog.debug("Reading Header");
        HuffmanUtil.readHeader(cinfo, true);

        // Yields after the header and every 16 rows so other threads run during a long decode.
        Thread.yield();

        cinfo.width = targetWidth;
        // Always decodes at full scale.
        cinfo.scaleDenominator = 1;
        cinfo.height = targetHeight;
        cinfo.precision = 1;

        DebugLog.log("Decompress at 1/" + cinfo.scaleDenominator);

        HuffmanUtil.startScan(cinfo);

        int row_stride = cinfo.outputWidth * (cinfo.outputComponents); // samples per row
        byte[][] scanLines = new byte[1][row_stride];

        int canvasWidth = cinfo.outputWidth, canvasHeight = cinfo.outputHeight;

        DebugLog.debug("Loading Partial...");
        DebugLog.debug("From " + left + "," + top);
        DebugLog.debug("Dims " + w + "x" + h);
        DebugLog.debug("Color components:" + cinfo.mcuCount);
        if (w == canvasWidth && h == canvasHeight) {
          DebugLog.debug("No Crop");
          cinfo.cropping = false;
        }

        // clip the region width to the decoded width
        if (left + w > cinfo.outputWidth) {
          w = cinfo.outputWidth - left;
        }

        //stream in the data one scan line at a time
        DebugLog.debug("Reading ScanLines");
        int m;

        while (cinfo.outputScanline < cinfo.outputHeight) {
          HuffmanUtil.readScanLines(cinfo, scanLines, 1);

          if ((cinfo.outputScanline & 0xF) == 0) {
            Thread.yield();
        }
          m = (cinfo.outputScanline - 1);
          if (m < top || m >= top + h) {
            if (cinfo.outputScanline > top + h) {
              DebugLog.debug("Ending Early.. read as much as necessary");
              break;
            }
            continue;
          }

          // Row m goes to bg[m - top], so bg needs h rows of at least w bytes. The copy starts at
          // byte left, not left * 3 as in loadCroppedImage.
          System.arraycopy(scanLines[0], left, bg[m - top], 0, w);
        }


        //finish decompression
        HuffmanUtil.endScan(cinfo);
        HuffmanUtil.finish(cinfo);

        DebugLog.debug("done making image");
      } catch (FatalError e) {
      e.printStackTrace();
      return;

    } catch (ArrayIndexOutOfBoundsException e) {
      // An index or null error is printed and bg is left partly filled.
      e.printStackTrace();

    } catch (NullPointerException e) {
      e.printStackTrace();

    }
    return;
  }

  /**
   * Nearest-neighbour scaling with integer ratios. For example, with the same orientation, output
   * (10, 5) of a 640 by 480 to 160 by 120 shrink samples source (40, 20).
   */
  public static Image scaleSpeed(final int[] oldImageData, int oldImageWidth, int oldImageHeight, int newWidth, int newHeight, 
                            int flag) {
    DebugLog.log("ssi w:" + newWidth + "x" + newHeight);
    int[] rgb = new int[newWidth * newHeight];

    int x, y;
    int xratio = 0, yratio = 0;
    int xratio1, yratio1, xratio2, yratio2;

    Image smallImage = null;

    if ((newHeight <= newWidth && oldImageHeight <= oldImageWidth) || (newHeight >= newWidth && oldImageHeight >= oldImageWidth)) {
      //build new pixel list
      for (y = 0; y < newHeight; y++) {

        yratio1 = (y * oldImageHeight) / newHeight;
        for (x = 0; x < newWidth; x++) {
          rgb[x + (y * newWidth)] = oldImageData[(x * oldImageWidth / newWidth) + (yratio1 * oldImageWidth)];
        }

      }
      //create the new image
      smallImage = Image.createRGBImage(rgb, newWidth, newHeight, false);
    } else {

      // When the orientation differs, the output is filled with swapped axes. An index outside the
      // source is logged and that pixel stays 0.
      DebugLog.debug("Rotate CW");
      int X = 0, Y = 0;
      for (y = 0; y < newHeight; y++) {

        for (x = 0; x < newWidth; x++) {
          Y = (x * oldImageWidth) / newHeight;
          X = (y * oldImageHeight) / newWidth;

          try {
            rgb[x + (y * newWidth)] = oldImageData[X + (Y * oldImageWidth)];
          } catch (ArrayIndexOutOfBoundsException ex) {
            DebugLog.debug("destIndex:" + (x + (y * newWidth)) + "/" + rgb.length);
            DebugLog.debug("srcIndex:" + (X + (Y * oldImageWidth)) + "/" + oldImageData.length);
          }


        }
      }
      smallImage = Image.createRGBImage(rgb, newWidth, newHeight, false);
    }

    return smallImage;
  }
}
