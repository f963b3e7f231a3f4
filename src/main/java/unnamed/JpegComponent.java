package unnamed;

/**
 * One colour component of a JPEG frame: its id, sampling factors, tables and the samples of the
 * MCU row being decoded.
 */
final class JpegComponent {
    int id;
    int h;
    int v;
    int quantTable;
    int dcTable;
    int acTable;
    int dcPred;
    /** Samples of the current MCU row at the output scale, blocksPerLine * size wide. */
    byte[] samples;
    int sampleStride;
    int mode;
    int lastMode;
}
