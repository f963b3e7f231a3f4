/*
 * Prints a fixed colour-quantizer error message, then hands off to JpegDecoder's error routine.
 */
package unnamed;

public final class QuantizerError {

    public static void printError() {
        System.out.println("jpeg_color_quantizer -error");
        JpegDecoder.error();
    }
}
