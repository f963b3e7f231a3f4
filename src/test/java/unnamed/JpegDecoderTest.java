/*
 * Encodes a small gradient picture with ImageIO's JPEG writer under chosen sampling and restart
 * settings, then decodes it step by step through HuffmanUtil on an ImageDecoderState, at scales
 * 1/1 to 1/8 and through crop windows. Each decoded pixel is compared with the box average of the
 * source pixels it covers, and a mean error below 6 per channel passes. Further tests check grey
 * output from colour, ImageDecoder's luminance window and FatalError on bad input.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.Test;
import org.w3c.dom.Node;

/**
 * The JPEG decoder core, driven as ImageDecoder drives it, on pictures encoded here: colour (4:2:0
 * and 4:4:4) and grey, with and without restart markers, at every scale and with crop windows.
 */
public class JpegDecoderTest {
    /**
     * 100 by 70 is not a multiple of 8 or 16, so the last blocks and scaled rows are partial.
     */
    static final int W = 100, H = 70;

    /** A smooth picture: each colour channel a different gradient. */
    static int pixel(int x, int y, boolean grey) {
        // Integer gradients: at (50, 35) red is 50*255/100 = 127, green 35*255/70 = 127 and blue
        // 85*255/170 = 127, giving 0x7F7F7F.
        int r = x * 255 / W, g = y * 255 / H, b = (x + y) * 255 / (W + H);
        return grey ? r * 0x010101 : (r << 16) | (g << 8) | b;
    }

    static byte[] encode(boolean grey, boolean subsampled, int restartInterval) throws Exception {
        BufferedImage img = new BufferedImage(W, H, grey ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                if (grey) {
                    img.getRaster().setSample(x, y, 0, pixel(x, y, true) & 0xFF);
                } else {
                    img.setRGB(x, y, pixel(x, y, false));
                }
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // Near-top quality keeps compression loss small against the error limit of 6.
        param.setCompressionQuality(0.98f);
        IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), param);
        String format = "javax_imageio_jpeg_image_1.0";
        Node root = meta.getAsTree(format);
        IIOMetadataNode markers = (IIOMetadataNode) ((IIOMetadataNode) root).getElementsByTagName("markerSequence").item(0);
        IIOMetadataNode sof = (IIOMetadataNode) markers.getElementsByTagName("sof").item(0);
        for (int i = 0; i < sof.getChildNodes().getLength(); i++) {
            IIOMetadataNode c = (IIOMetadataNode) sof.getChildNodes().item(i);
            // A factor of 2 on the first component only, the luminance, halves chroma both ways
            // for 4:2:0; 1 everywhere gives 4:4:4.
            int f = (i == 0 && subsampled) ? 2 : 1;
            c.setAttribute("HsamplingFactor", String.valueOf(f));
            c.setAttribute("VsamplingFactor", String.valueOf(f));
        }
        if (restartInterval > 0) {
            IIOMetadataNode dri = new IIOMetadataNode("dri");
            dri.setAttribute("interval", String.valueOf(restartInterval));
            // The restart interval, counted in MCUs, is inserted ahead of the frame header in the
            // marker sequence.
            markers.insertBefore(dri, sof);
        }
        meta.setFromTree(format, root);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(ios);
            writer.write(null, new IIOImage(img, null, meta), param);
        }
        return out.toByteArray();
    }

    /** Decodes as ImageDecoder does; returns the rows of the window as packed RGB (or grey). */
    static int[][] decode(byte[] jpeg, int scale, boolean greyOut, int left, int top, int w, int h) {
        ImageDecoderState s = new ImageDecoderState();
        s.input = new ByteArrayInputStream(jpeg);
        // A positive width turns on cropping; 0 decodes the whole picture.
        if (w > 0) {
            s.cropLeft = left;
            s.cropTop = top;
            s.cropWidth = w;
            s.cropHeight = h;
            s.cropping = true;
        }
        HuffmanUtil.init(s);
        HuffmanUtil.readHeader(s, true);
        // After the header read, bitBuffer and bitCount are expected to hold the width and height.
        assertEquals(W, s.bitBuffer);
        assertEquals(H, s.bitCount);
        s.scaleDenominator = scale;
        // A width of 1 selects one output component, as the outputComponents assertion below
        // shows.
        if (greyOut) {
            s.width = 1;
        }
        s.height = 1;
        HuffmanUtil.startScan(s);
        // Output sizes round up: at scale 8, 100 becomes 13 and 70 becomes 9.
        assertEquals((W + scale - 1) / scale, s.outputWidth);
        assertEquals((H + scale - 1) / scale, s.outputHeight);
        assertEquals(greyOut ? 1 : 3, s.outputComponents);
        // One reused row buffer; readScanLines fills it and advances outputScanline, so the row
        // just read is outputScanline - 1.
        byte[][] row = new byte[1][s.outputWidth * s.outputComponents];
        int[][] out = new int[s.outputHeight][s.outputWidth];
        while (s.outputScanline < s.outputHeight) {
            HuffmanUtil.readScanLines(s, row, 1);
            int y = s.outputScanline - 1;
            for (int x = 0; x < s.outputWidth; x++) {
                out[y][x] = greyOut ? row[0][x] & 0xFF
                    : ((row[0][3 * x] & 0xFF) << 16) | ((row[0][3 * x + 1] & 0xFF) << 8) | (row[0][3 * x + 2] & 0xFF);
            }
        }
        HuffmanUtil.endScan(s);
        HuffmanUtil.finish(s);
        return out;
    }

    /** Mean difference per channel between the decoded window and the box-averaged picture. */
    static double error(int[][] decoded, int scale, boolean grey, int left, int top, int w, int h) {
        double sum = 0;
        int n = 0;
        // The loops also stop at the decoded array's edges, trimming a window that reaches past
        // them.
        for (int y = top; y < top + h && y < decoded.length; y++) {
            for (int x = left; x < left + w && x < decoded[0].length; x++) {
                // Shifts 0, 8 and 16 visit blue, green and red; grey needs only 0.
                for (int shift = 0; shift <= (grey ? 0 : 16); shift += 8) {
                    int expected = 0, count = 0;
                    // At the edges fewer source pixels remain: at scale 8 the corner pixel (12, 8)
                    // covers columns 96 to 99 and rows 64 to 69, so count is 24.
                    for (int dy = 0; dy < scale && y * scale + dy < H; dy++) {
                        for (int dx = 0; dx < scale && x * scale + dx < W; dx++) {
                            expected += (pixel(x * scale + dx, y * scale + dy, grey) >> shift) & 0xFF;
                            count++;
                        }
                    }
                    // The box sum divided by count, in integer arithmetic, is the expected value.
                    sum += Math.abs(expected / count - ((decoded[y][x] >> shift) & 0xFF));
                    n++;
                }
            }
        }
        return sum / n;
    }

    void check(boolean grey, boolean subsampled, int restart) throws Exception {
        byte[] jpeg = encode(grey, subsampled, restart);
        for (int scale = 1; scale <= 8; scale *= 2) {
            int ow = (W + scale - 1) / scale, oh = (H + scale - 1) / scale;
            double whole = error(decode(jpeg, scale, grey, 0, 0, 0, 0), scale, grey, 0, 0, ow, oh);
            assertTrue("scale 1/" + scale + ": mean error " + whole, whole < 6);
            // At scale 8 the window is left 4, top 3, 5 wide and 4 high; at scale 1 it is left 33,
            // top 23, 34 by 24.
            int left = ow / 3, top = oh / 3, w = ow / 3 + 1, h = oh / 3 + 1;
            double window = error(decode(jpeg, scale, grey, left, top, w, h), scale, grey, left, top, w, h);
            assertTrue("scale 1/" + scale + " window: mean error " + window, window < 6);
        }
    }

    @Test
    public void decodesColourWithSubsampledChromaAtEveryScaleAndWindow() throws Exception {
        check(false, true, 0);
    }

    @Test
    public void decodesColourWithoutSubsamplingAcrossRestartMarkers() throws Exception {
        check(false, false, 3);
    }

    @Test
    public void decodesGreyPictures() throws Exception {
        check(true, false, 0);
    }

    @Test
    public void greyOutputOfAColourPictureIsItsLuminance() throws Exception {
        int[][] y = decode(encode(false, true, 2), 1, true, 0, 0, 0, 0);
        int p = pixel(50, 35, false);
        // Standard luminance weights; at (50, 35) every channel is 127, so luma is 127.
        int luma = (299 * (p >> 16) + 587 * ((p >> 8) & 0xFF) + 114 * (p & 0xFF)) / 1000;
        assertTrue("luminance " + y[35][50] + " for " + luma, Math.abs(y[35][50] - luma) < 6);
    }

    @Test
    public void imageDecoderHandsOutTheLuminanceOfAWindow() throws Exception {
        byte[][] rows = new byte[10][20];
        // The window starts at column 30, row 20 and is 20 wide and 10 high, so rows[5][10] is
        // source pixel (40, 25), grey 40*255/100 = 102.
        ImageDecoder.loadLuminance(new ByteArrayInputStream(encode(true, false, 0)), 30, 20, 20, 10, rows);
        assertTrue("grey " + (rows[5][10] & 0xFF), Math.abs((rows[5][10] & 0xFF) - (pixel(40, 25, true) & 0xFF)) < 6);
    }

    @Test(expected = FatalError.class)
    public void aStreamThatIsNoJpegIsAFatalError() {
        // Six bytes of a GIF header, with no JPEG start marker, must fail in the header read.
        decode(new byte[] { 'G', 'I', 'F', '8', '9', 'a' }, 1, false, 0, 0, 0, 0);
    }

    @Test(expected = FatalError.class)
    public void aTruncatedStreamIsAFatalError() throws Exception {
        byte[] jpeg = encode(false, true, 0);
        // Only the first half of the bytes is kept, so the data ends mid-stream.
        byte[] cut = new byte[jpeg.length / 2];
        System.arraycopy(jpeg, 0, cut, 0, cut.length);
        decode(cut, 1, false, 0, 0, 0, 0);
    }
}
