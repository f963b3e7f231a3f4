/*
 * Prints a colour quantizer error tag, then delegates to JpegDecoder.raiseError.
 */
package unnamed;

public final class QuantizerErrorHandler {
        public static void reportError() {
                System.out.println("jpeg_color_quantizer -error");
                JpegDecoder.raiseError();
        }
}
