package unnamed;

import java.io.IOException;

/**
 * The core of the JPEG decoder behind ImageDecoder: reads the markers, decodes baseline
 * (sequential Huffman, 8-bit) scans of grey or YCbCr images with any sampling factors and restart
 * markers, and hands out one output row at a time, scaled by 1/1, 1/2, 1/4 or 1/8.
 *
 * The state record carries the calls' inputs and outputs: after readHeader, bitBuffer and
 * bitCount hold the image's width and height. Before startScan the caller sets scaleDenominator,
 * width to 1 for grey output, and, with cropping set, the crop window (cropLeft, cropTop,
 * cropWidth, cropHeight). startScan sets outputWidth and outputHeight to the output size and
 * outputComponents to the bytes per pixel; each readScanLines call fills one row and counts it in
 * outputScanline. Every error throws FatalError.
 */
final class HuffmanUtil {

    private static final int SOI = 0xD8, EOI = 0xD9, SOS = 0xDA, DQT = 0xDB, DHT = 0xC4,
        DRI = 0xDD, SOF0 = 0xC0, SOF1 = 0xC1, RST0 = 0xD0;

    /** Natural order of the zigzag positions. */
    private static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63 };

    /** cos((2x + 1) u pi / 16) * c(u) / 2, scaled by 2^12, at [x * 8 + u]. */
    private static final int[] IDCT = new int[64];

    static {
        for (int x = 0; x < 8; x++) {
            for (int u = 0; u < 8; u++) {
                double c = (u == 0) ? Math.sqrt(0.5) : 1.0;
                IDCT[x * 8 + u] = (int) Math.floor(c / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16) * 4096 + 0.5);
            }
        }
    }

    /** The working state of one decode, kept in the state record. */
    static final class Scan {
        int hMax = 1, vMax = 1;
        int mcusPerLine, mcuRows;
        int scale = 1, block = 8;
        int outWidth, outHeight;
        boolean grey;
        JpegComponent[] order;
        int mcuRow = 0;
        int rowInMcu = 0;
        int mcuRowHeight;
        int mcusLeft;
        int nextRestart;
        int left = 0, right = Integer.MAX_VALUE, top = 0;
        final int[] coeffs = new int[64];
        final int[] pixels = new int[64];
        final int[] temp = new int[64];
        /** lookup[table][code length] arrays built from the Huffman tables. */
        int[][] minCode = new int[8][], maxCode = new int[8][], valPtr = new int[8][];
    }

    static void init(ImageDecoderState s) {
        if (s.input == null) {
            throw new FatalError();
        }
        s.buffer = new byte[4096];
        s.bufferLength = 0;
        s.bufferPos = 0;
        s.atEnd = false;
        s.bitBuffer = 0;
        s.bitCount = 0;
        s.outputScanline = 0;
        s.restartInterval = 0;
        s.scan = new Scan();
    }

    /** Reads the markers up to the first scan; bitBuffer and bitCount then hold the size. */
    static void readHeader(ImageDecoderState s, boolean requireImage) {
        if (readByte(s) != 0xFF || readByte(s) != SOI) {
            throw new FatalError();
        }
        while (true) {
            int marker = nextMarker(s);
            if (marker == SOS) {
                readScanHeader(s);
                break;
            } else if (marker == SOF0 || marker == SOF1) {
                readFrame(s);
            } else if (marker == DQT) {
                readQuantTables(s);
            } else if (marker == DHT) {
                readHuffmanTables(s);
            } else if (marker == DRI) {
                readWord(s);
                s.restartInterval = readWord(s);
            } else if (marker == EOI || (marker >= 0xC2 && marker <= 0xCF)) {
                // An image without a scan, or a progressive, lossless or arithmetic one.
                throw new FatalError();
            } else {
                skip(s, readWord(s) - 2);
            }
        }
        if (!s.hasFrame) {
            throw new FatalError();
        }
        s.bitBuffer = s.width;
        s.bitCount = s.height;
    }

    private static void readFrame(ImageDecoderState s) {
        readWord(s);
        s.precision = readByte(s);
        s.height = readWord(s);
        s.width = readWord(s);
        int n = readByte(s);
        if (s.precision != 8 || s.width == 0 || s.height == 0 || (n != 1 && n != 3)) {
            throw new FatalError();
        }
        Scan scan = s.scan;
        s.huffmanTables = new JpegComponent[n];
        for (int i = 0; i < n; i++) {
            JpegComponent c = new JpegComponent();
            c.id = readByte(s);
            int hv = readByte(s);
            c.h = n == 1 ? 1 : hv >> 4;
            c.v = n == 1 ? 1 : hv & 15;
            c.quantTable = readByte(s) & 3;
            if (c.h < 1 || c.h > 4 || c.v < 1 || c.v > 4) {
                throw new FatalError();
            }
            scan.hMax = Math.max(scan.hMax, c.h);
            scan.vMax = Math.max(scan.vMax, c.v);
            s.huffmanTables[i] = c;
        }
        s.mcuCount = n;
        s.hasFrame = true;
    }

    private static void readQuantTables(ImageDecoderState s) {
        int length = readWord(s) - 2;
        while (length > 0) {
            int pq = readByte(s);
            ShortBuffer table = new ShortBuffer();
            for (int i = 0; i < 64; i++) {
                table.data[i] = (short) ((pq >> 4) == 0 ? readByte(s) : readWord(s));
            }
            s.dcTables[pq & 3] = table;
            length -= 1 + ((pq >> 4) == 0 ? 64 : 128);
        }
        s.hasQuantTables = true;
    }

    private static void readHuffmanTables(ImageDecoderState s) {
        int length = readWord(s) - 2;
        while (length > 0) {
            int tc = readByte(s);
            ByteBuffers table = new ByteBuffers();
            int count = 0;
            for (int i = 1; i <= 16; i++) {
                table.header[i] = (byte) readByte(s);
                count += table.header[i] & 0xFF;
            }
            if (count > 256) {
                throw new FatalError();
            }
            for (int i = 0; i < count; i++) {
                table.lookupTable[i] = (byte) readByte(s);
            }
            // DC tables (class 0) go to acTables, AC tables (class 1) to quantTables.
            if ((tc >> 4) == 0) {
                s.acTables[tc & 3] = table;
            } else {
                s.quantTables[tc & 3] = table;
            }
            buildLookup(s.scan, ((tc >> 4) & 1) * 4 + (tc & 3), table);
            length -= 17 + count;
        }
        s.hasHuffman = true;
    }

    /** The smallest and largest code of each length and where its values start (ITU T.81 C). */
    private static void buildLookup(Scan scan, int slot, ByteBuffers table) {
        int[] min = new int[17], max = new int[18], ptr = new int[17];
        int code = 0, k = 0;
        for (int len = 1; len <= 16; len++) {
            int n = table.header[len] & 0xFF;
            ptr[len] = k;
            min[len] = code;
            code += n;
            k += n;
            max[len] = n == 0 ? -1 : code - 1;
            code <<= 1;
        }
        max[17] = Integer.MAX_VALUE;
        scan.minCode[slot] = min;
        scan.maxCode[slot] = max;
        scan.valPtr[slot] = ptr;
    }

    private static void readScanHeader(ImageDecoderState s) {
        readWord(s);
        int n = readByte(s);
        if (!s.hasFrame || n != s.huffmanTables.length) {
            // Only images whose first scan holds every component are decoded.
            throw new FatalError();
        }
        s.scan.order = new JpegComponent[n];
        for (int i = 0; i < n; i++) {
            int id = readByte(s);
            int tables = readByte(s);
            JpegComponent c = null;
            for (int j = 0; j < n; j++) {
                if (s.huffmanTables[j].id == id) {
                    c = s.huffmanTables[j];
                }
            }
            if (c == null) {
                throw new FatalError();
            }
            c.dcTable = tables >> 4 & 3;
            c.acTable = tables & 3;
            s.scan.order[i] = c;
        }
        s.scanStart = readByte(s);
        s.scanEnd = readByte(s);
        readByte(s);
        s.inScan = true;
    }

    /** Sets the output size and the row buffers for the scale chosen in scaleDenominator. */
    static void startScan(ImageDecoderState s) {
        Scan scan = s.scan;
        if (!s.inScan) {
            throw new FatalError();
        }
        int scale = s.scaleDenominator;
        if (scale != 2 && scale != 4 && scale != 8) {
            scale = 1;
        }
        scan.scale = scale;
        scan.block = 8 / scale;
        scan.grey = s.width == 1;
        // The state record's width and height were inputs; the image size stays in bitBuffer and
        // bitCount.
        int imageWidth = s.bitBuffer, imageHeight = s.bitCount;
        scan.outWidth = (imageWidth + scale - 1) / scale;
        scan.outHeight = (imageHeight + scale - 1) / scale;
        scan.mcusPerLine = (imageWidth + 8 * scan.hMax - 1) / (8 * scan.hMax);
        scan.mcuRows = (imageHeight + 8 * scan.vMax - 1) / (8 * scan.vMax);
        scan.mcuRowHeight = scan.vMax * scan.block;
        for (int i = 0; i < s.huffmanTables.length; i++) {
            JpegComponent c = s.huffmanTables[i];
            c.sampleStride = scan.mcusPerLine * c.h * scan.block;
            c.samples = new byte[c.sampleStride * c.v * scan.block];
            c.dcPred = 0;
            if (s.dcTables[c.quantTable] == null) {
                throw new FatalError();
            }
        }
        if (s.cropping) {
            scan.left = Math.max(0, s.cropLeft);
            scan.right = s.cropLeft + s.cropWidth;
            scan.top = Math.max(0, s.cropTop);
        }
        scan.mcuRow = 0;
        scan.rowInMcu = scan.mcuRowHeight;
        scan.mcusLeft = s.restartInterval;
        scan.nextRestart = 0;
        s.bitBuffer = 0;
        s.bitCount = 0;
        s.outputWidth = scan.outWidth;
        s.outputHeight = scan.outHeight;
        s.outputComponents = scan.grey ? 1 : 3;
        s.outputScanline = 0;
    }

    /** Fills rows[0] with the next output row: RGB triples, or grey bytes. */
    static void readScanLines(ImageDecoderState s, byte[][] rows, int count) {
        Scan scan = s.scan;
        if (s.outputScanline >= scan.outHeight) {
            throw new FatalError();
        }
        if (scan.rowInMcu >= scan.mcuRowHeight) {
            decodeMcuRow(s);
            scan.rowInMcu = 0;
        }
        byte[] out = rows[0];
        int y = scan.rowInMcu;
        JpegComponent[] comps = s.huffmanTables;
        JpegComponent c0 = comps[0];
        int row0 = (y * c0.v / scan.vMax) * c0.sampleStride;
        if (comps.length == 1) {
            for (int x = 0, o = 0; x < scan.outWidth; x++) {
                byte l = c0.samples[row0 + x];
                out[o++] = l;
                if (!scan.grey) {
                    out[o++] = l;
                    out[o++] = l;
                }
            }
        } else {
            JpegComponent c1 = comps[1], c2 = comps[2];
            int row1 = (y * c1.v / scan.vMax) * c1.sampleStride;
            int row2 = (y * c2.v / scan.vMax) * c2.sampleStride;
            for (int x = 0, o = 0; x < scan.outWidth; x++) {
                int l = c0.samples[row0 + x * c0.h / scan.hMax] & 0xFF;
                if (scan.grey) {
                    out[o++] = (byte) l;
                    continue;
                }
                int cb = (c1.samples[row1 + x * c1.h / scan.hMax] & 0xFF) - 128;
                int cr = (c2.samples[row2 + x * c2.h / scan.hMax] & 0xFF) - 128;
                // YCbCr to RGB (JFIF), with 16 fractional bits.
                out[o++] = clamp(l + ((91881 * cr + 32768) >> 16));
                out[o++] = clamp(l - ((22554 * cb + 46802 * cr - 32768) >> 16));
                out[o++] = clamp(l + ((116130 * cb + 32768) >> 16));
            }
        }
        scan.rowInMcu++;
        s.outputScanline++;
    }

    private static byte clamp(int v) {
        return (byte) (v < 0 ? 0 : (v > 255 ? 255 : v));
    }

    /** Decodes one row of MCUs into the components' sample buffers. */
    private static void decodeMcuRow(ImageDecoderState s) {
        Scan scan = s.scan;
        if (scan.mcuRow >= scan.mcuRows) {
            throw new FatalError();
        }
        // Rows above the crop window are entropy-decoded only.
        boolean skipRow = (scan.mcuRow + 1) * scan.mcuRowHeight <= scan.top;
        for (int m = 0; m < scan.mcusPerLine; m++) {
            if (s.restartInterval > 0) {
                if (scan.mcusLeft == 0) {
                    readRestart(s);
                    scan.mcusLeft = s.restartInterval;
                }
                scan.mcusLeft--;
            }
            for (int i = 0; i < scan.order.length; i++) {
                JpegComponent c = scan.order[i];
                for (int by = 0; by < c.v; by++) {
                    for (int bx = 0; bx < c.h; bx++) {
                        decodeBlock(s, c);
                        int blockX = (m * c.h + bx) * scan.block;
                        // The block's place in the output, to skip those outside the crop window.
                        int outLeft = blockX * scan.hMax / c.h;
                        int outRight = (blockX + scan.block) * scan.hMax / c.h;
                        if (!skipRow && outRight > scan.left && outLeft < scan.right) {
                            storeBlock(s, c, blockX, by * scan.block);
                        }
                    }
                }
            }
        }
        scan.mcuRow++;
    }

    private static void readRestart(ImageDecoderState s) {
        s.bitBuffer = 0;
        s.bitCount = 0;
        int marker = nextMarker(s);
        if (marker != RST0 + (s.scan.nextRestart & 7)) {
            throw new FatalError();
        }
        s.scan.nextRestart++;
        for (int i = 0; i < s.huffmanTables.length; i++) {
            s.huffmanTables[i].dcPred = 0;
        }
    }

    /** Huffman-decodes one block's coefficients, dequantized, into scan.coeffs. */
    private static void decodeBlock(ImageDecoderState s, JpegComponent c) {
        Scan scan = s.scan;
        int[] coeffs = scan.coeffs;
        for (int i = 0; i < 64; i++) {
            coeffs[i] = 0;
        }
        short[] q = s.dcTables[c.quantTable].data;
        int t = decodeHuffman(s, c.dcTable, s.acTables[c.dcTable]);
        int diff = t == 0 ? 0 : extend(readBits(s, t), t);
        c.dcPred += diff;
        coeffs[0] = c.dcPred * q[0];
        for (int k = 1; k < 64;) {
            int rs = decodeHuffman(s, 4 + c.acTable, s.quantTables[c.acTable]);
            int r = rs >> 4, size = rs & 15;
            if (size == 0) {
                if (r != 15) {
                    break;
                }
                k += 16;
                continue;
            }
            k += r;
            if (k > 63) {
                throw new FatalError();
            }
            coeffs[ZIGZAG[k]] = extend(readBits(s, size), size) * q[k];
            k++;
        }
    }

    /** Inverse DCT of scan.coeffs, averaged down to the scale, into the component's samples. */
    private static void storeBlock(ImageDecoderState s, JpegComponent c, int x0, int y0) {
        Scan scan = s.scan;
        int[] px = scan.pixels;
        if (scan.scale == 8) {
            // Only the DC coefficient is needed for one pixel per block.
            c.samples[y0 * c.sampleStride + x0] = clamp(((scan.coeffs[0] + 4) >> 3) + 128);
            return;
        }
        int[] in = scan.coeffs, tmp = scan.temp;
        for (int u = 0; u < 8; u++) {
            for (int y = 0; y < 8; y++) {
                int sum = 0;
                for (int v = 0; v < 8; v++) {
                    sum += IDCT[y * 8 + v] * in[v * 8 + u];
                }
                tmp[y * 8 + u] = sum;
            }
        }
        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 8; x++) {
                long sum = 0;
                for (int u = 0; u < 8; u++) {
                    sum += (long) IDCT[x * 8 + u] * tmp[y * 8 + u];
                }
                px[y * 8 + x] = (int) ((sum + (1L << 23)) >> 24) + 128;
            }
        }
        int n = scan.scale, area = n * n;
        for (int y = 0; y < scan.block; y++) {
            int row = (y0 + y) * c.sampleStride + x0;
            for (int x = 0; x < scan.block; x++) {
                int sum = 0;
                for (int dy = 0; dy < n; dy++) {
                    for (int dx = 0; dx < n; dx++) {
                        sum += px[(y * n + dy) * 8 + x * n + dx];
                    }
                }
                c.samples[row + x] = clamp((sum + area / 2) / area);
            }
        }
    }

    private static int decodeHuffman(ImageDecoderState s, int slot, ByteBuffers table) {
        Scan scan = s.scan;
        int[] max = scan.maxCode[slot];
        if (table == null || max == null) {
            throw new FatalError();
        }
        int code = readBits(s, 1);
        int len = 1;
        while (code > max[len]) {
            code = (code << 1) | readBits(s, 1);
            if (++len > 16) {
                throw new FatalError();
            }
        }
        return table.lookupTable[scan.valPtr[slot][len] + code - scan.minCode[slot][len]] & 0xFF;
    }

    private static int extend(int v, int t) {
        return v < (1 << (t - 1)) ? v - (1 << t) + 1 : v;
    }

    /** Reads n bits of entropy-coded data, dropping the zero byte stuffed after 0xFF. */
    private static int readBits(ImageDecoderState s, int n) {
        while (s.bitCount < n) {
            // After a marker the data has ended: the rest reads as zero bits.
            int b = s.markerCode != 0 ? 0 : readByte(s);
            if (b == 0xFF) {
                int next = readByte(s);
                if (next != 0) {
                    s.markerCode = next;
                    b = 0;
                }
            }
            s.bitBuffer = (s.bitBuffer << 8) | b;
            s.bitCount += 8;
        }
        s.bitCount -= n;
        return (s.bitBuffer >> s.bitCount) & ((1 << n) - 1);
    }

    /** The next marker code, skipping fill bytes; a marker met by readBits is returned first. */
    private static int nextMarker(ImageDecoderState s) {
        if (s.markerCode != 0) {
            int m = s.markerCode;
            s.markerCode = 0;
            return m;
        }
        int b;
        do {
            b = readByte(s);
        } while (b != 0xFF);
        do {
            b = readByte(s);
        } while (b == 0xFF);
        return b;
    }

    private static int readWord(ImageDecoderState s) {
        return (readByte(s) << 8) | readByte(s);
    }

    private static void skip(ImageDecoderState s, int n) {
        for (int i = 0; i < n; i++) {
            readByte(s);
        }
    }

    private static int readByte(ImageDecoderState s) {
        if (s.bufferPos >= s.bufferLength) {
            if (s.atEnd) {
                throw new FatalError();
            }
            try {
                s.bufferLength = s.input.read(s.buffer, 0, s.buffer.length);
            } catch (IOException e) {
                throw new FatalError();
            }
            s.bufferPos = 0;
            if (s.bufferLength <= 0) {
                s.atEnd = true;
                s.bufferLength = 0;
                throw new FatalError();
            }
        }
        return s.buffer[s.bufferPos++] & 0xFF;
    }

    /** Ends the scan; rows not read are dropped. */
    static void endScan(ImageDecoderState s) {
        s.inScan = false;
    }

    /** Releases the buffers; the caller closes the stream. */
    static void finish(ImageDecoderState s) {
        s.scan = null;
        s.buffer = null;
        s.done = true;
    }

    /** Back to the state after init, for a restart of the decoding. */
    static void reset(ImageDecoderState s) {
        s.bitBuffer = 0;
        s.bitCount = 0;
        s.markerCode = 0;
        if (s.huffmanTables != null) {
            for (int i = 0; i < s.huffmanTables.length; i++) {
                s.huffmanTables[i].dcPred = 0;
            }
        }
    }
}
