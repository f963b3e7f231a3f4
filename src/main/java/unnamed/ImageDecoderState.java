package unnamed;

import java.io.InputStream;

/**
 * Working state for decoding a JPEG stream. Every field is package-visible and starts at the Java
 * default unless set here.
 */
final class ImageDecoderState
{

	boolean done;

	int state;

	InputStream input;

	byte[] buffer;

	int bufferLength;

	int bufferPos;

	boolean atEnd;

	int bitBuffer;

	int bitCount;

	int markerCode;

	int restartInterval;

	int width;

	int height;

	int scaleDenominator;

	boolean isProgressive;

	boolean hasAdobeMarker;

	int precision;

	boolean hasJfif;

	boolean hasThumbnail;

	boolean isInterleaved;

	boolean hasQuantTables;

	boolean hasHuffman;

	boolean hasFrame;

	int outputWidth;

	int outputHeight;

	int mcuCount;

	int outputComponents;

	int[] componentIds;

	int outputScanline;

	int mcusPerLine;

	int scanStart;

	int scanEnd;

	int spectralStart;

	int[][] coefficients;

	/**
	 * Four slots per table kind, one for each table id 0 to 3: the quantization tables (in
	 * zigzag order), then the DC and the AC Huffman tables (code counts and values).
	 */
	ShortBuffer[] dcTables = new ShortBuffer[4];

	ByteBuffers[] acTables = new ByteBuffers[4];

	ByteBuffers[] quantTables = new ByteBuffers[4];

	int restartCounter;

	/** The frame's components, in frame order. */
	JpegComponent[] huffmanTables;

	ImageDecoderState() {
	}

	boolean colorTransform;

	boolean isBlack;

	/**
	 * Sized for the 16 code lengths listed in a Huffman table header.
	 */
	byte[] dcLengths = new byte[16];

	byte[] acLengths = new byte[16];

	byte[] tableLengths = new byte[16];

	int scanIndex;

	boolean inScan;

	byte predictor;

	boolean hasRestart;

	byte successive;

	boolean isDnl;

	int bitsLeft;

	int bitsTotal;

	int markerPos;

	int markerLength;

	byte[] scanBuffer;

	int scanPos;

	int scanLimit;

	JpegComponent[] refTables = new JpegComponent[4];

	int decodedCount;

	int lineCount;

	int[] componentPred = new int[10];

	int mcuRow;

	int mcuCol;

	int blockRow;

	int blockCol;

	int blockIndex;

	/**
	 * One 8x8 block of 64 coefficients.
	 */
	int[] zigzagBlock = new int[64];

	boolean cropping = false;

	/**
	 * -1 until a crop window is set.
	 */
	int cropWidth = -1;

	int cropHeight = -1;

	int cropLeft = -1;

	int cropTop = -1;

	DecoderState scanHeader;

	DecodeState jfifHeader;

	Cursor dhtHeader;

	IntBuffer sofHeader;

	RecordBuffer sosHeader;

	/** The decoder's working state once the header has been read. */
	HuffmanUtil.Scan scan;

	IntTable dnlHeader;

	int[] singleInt = new int[1];
}
