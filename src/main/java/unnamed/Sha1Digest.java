package unnamed;

public final class Sha1Digest {

	/*
	 * h0, h1, h2, h3, h4
	 * are the SHA1 buffers to store
	 * intermediate results and the final digest.
	 */

	/** hash state h0..h4 */
	private int[] hashState = new int[5];

	/** number of message bits processed so far */
	private long bitCount;

	/*
	 * This implementation of SHA1 processes input in 512-bit pieces.
	 * 512 is 64 bytes. That's 16 words. That's what the block buffer is.
	 */
	private int[] block = new int[16];

	/**
	 * This holds the final 20-byte SHA-1 digest.
	 */
	public byte[] digest;

	/**
	 * Creates the SHA-1 digest buffers. The digest size of SHA-1 is 20 bytes.
	 * {@link #reset()} sets the initial hash state.
	 */
	public Sha1Digest() {
		// Until reset() is called the state holds no SHA-1 initial values, so reset() must come
		// before the first update().
		hashState = new int[5];
		bitCount = 0L;
		if (block == null) {
			block = new int[16];
			// 64 bytes = 16 32bit words here.
		}

		digest = new byte[20];
		// SHA1 output is 160 bits, 20 bytes.
	}

	/** Update the message digest state with given block len of bytes. */
	public final synchronized void update(byte[] aByte, int aOff, int aLen) {
		// aOff + aLen must lie within aByte; reading past the end throws.
		for (int i = 0; i < aLen; i++) {
			addByte(aByte[i + aOff]);
		}
	}

	/** Update the message digest state with the byte array. */
	private synchronized void updateBytes(byte[] aBytes) {
		update(aBytes, 0, aBytes.length);
	}

	/** Returns x rotated left n bits */
	private static int rotateLeft(int aX, int aN) {
		// aN must be in 1..31; the callers here pass 1, 5, 8, 24 and 30.
		return (aX << aN) | (aX >>> (32 - aN));
	}

	private int swapBytes(int aPos) {
		// addByte packs the first byte into the low bits, so this reverses the word to big-endian
		// order: bytes 61 62 63 64 are held as 0x64636261 and come out as 0x61626364. The swapped
		// word is written back because expandWord later reads these slots.
		block[aPos] = (rotateLeft(block[aPos], 24) & 0xff00ff00)
				| (rotateLeft(block[aPos], 8) & 0x00ff00ff);
		return block[aPos];
	}

	private int expandWord(int aT) {
		// The block is used as a circular buffer of the last 16 words;
		// the mask keeps the indices inside it.
		block[(aT & 0x0F)] = rotateLeft(block[((aT + 13) & 0x0F)]
				^ block[((aT + 8) & 0x0F)] ^ block[((aT + 2) & 0x0F)]
				^ block[(aT & 0x0F)], 1);
		// For aT = 16 it reads slots 13, 8, 2 and 0, the words t-3, t-8, t-14 and t-16, and
		// overwrites slot 0.
		return block[(aT & 0x0F)];
	}

	private void stepCh(int[] aA, int aV, int aW, int aX, int aY, int aZ,
			int aAux) {
		// The working variables never move; the caller rotates the indices instead, so aV plays a,
		// aZ plays e, and aW is rotated by 30 after use.
		aA[aZ] += ((aA[aW] & (aA[aX] ^ aA[aY])) ^ aA[aY]) + swapBytes(aAux)
				+ 0x5A827999 + rotateLeft(aA[aV], 5);
		aA[aW] = rotateLeft(aA[aW], 30);
	}

	private void stepChExpanded(int[] aA, int aV, int aW, int aX, int aY,
			int aZ, int aAux) {
		aA[aZ] += ((aA[aW] & (aA[aX] ^ aA[aY])) ^ aA[aY]) + expandWord(aAux)
				+ 0x5A827999 + rotateLeft(aA[aV], 5);
		aA[aW] = rotateLeft(aA[aW], 30);
	}

	private void stepParity(int[] aA, int aV, int aW, int aX, int aY, int aZ,
			int aAux) {
		aA[aZ] += (aA[aW] ^ aA[aX] ^ aA[aY]) + expandWord(aAux) + 0x6ED9EBA1
				+ rotateLeft(aA[aV], 5);
		aA[aW] = rotateLeft(aA[aW], 30);
	}

	private void stepMajority(int[] aA, int aV, int aW, int aX, int aY, int aZ,
			int aAux) {
		aA[aZ] += ((aA[aW] | aA[aX]) & aA[aY] | aA[aW] & aA[aX])
				+ expandWord(aAux) + 0x8F1BBCDC + rotateLeft(aA[aV], 5);
		aA[aW] = rotateLeft(aA[aW], 30);
	}

	private void stepParityFinal(int[] aA, int aV, int aW, int aX, int aY,
			int aZ, int aAux) {
		aA[aZ] += (aA[aW] ^ aA[aX] ^ aA[aY]) + expandWord(aAux) + 0xCA62C1D6
				+ rotateLeft(aA[aV], 5);
		aA[aW] = rotateLeft(aA[aW], 30);
	}

	/**
	 * Transforms the 512-bit input block. The block buffer is
	 * filled in by the addByte function.
	 */
	private void processBlock() {
		int start_A = hashState[0];
		int start_B = hashState[1];
		int start_C = hashState[2];
		int start_D = hashState[3];
		int start_E = hashState[4];

		workState[0] = hashState[0];
		workState[1] = hashState[1];
		workState[2] = hashState[2];
		workState[3] = hashState[3];
		workState[4] = hashState[4];

		// Steps 0 to 15 use the message words directly; from step 16 on each word is derived by
		// expandWord.
		stepCh(workState, 0, 1, 2, 3, 4, 0);

		stepCh(workState, 4, 0, 1, 2, 3, 1);

		stepCh(workState, 3, 4, 0, 1, 2, 2);

		stepCh(workState, 2, 3, 4, 0, 1, 3);

		stepCh(workState, 1, 2, 3, 4, 0, 4);

		stepCh(workState, 0, 1, 2, 3, 4, 5);

		stepCh(workState, 4, 0, 1, 2, 3, 6);

		stepCh(workState, 3, 4, 0, 1, 2, 7);

		stepCh(workState, 2, 3, 4, 0, 1, 8);

		stepCh(workState, 1, 2, 3, 4, 0, 9);

		stepCh(workState, 0, 1, 2, 3, 4, 10);

		stepCh(workState, 4, 0, 1, 2, 3, 11);

		stepCh(workState, 3, 4, 0, 1, 2, 12);

		stepCh(workState, 2, 3, 4, 0, 1, 13);

		stepCh(workState, 1, 2, 3, 4, 0, 14);

		stepCh(workState, 0, 1, 2, 3, 4, 15);

		stepChExpanded(workState, 4, 0, 1, 2, 3, 16);

		stepChExpanded(workState, 3, 4, 0, 1, 2, 17);

		stepChExpanded(workState, 2, 3, 4, 0, 1, 18);

		stepChExpanded(workState, 1, 2, 3, 4, 0, 19);

		stepParity(workState, 0, 1, 2, 3, 4, 20);

		stepParity(workState, 4, 0, 1, 2, 3, 21);

		stepParity(workState, 3, 4, 0, 1, 2, 22);

		stepParity(workState, 2, 3, 4, 0, 1, 23);

		stepParity(workState, 1, 2, 3, 4, 0, 24);

		stepParity(workState, 0, 1, 2, 3, 4, 25);

		stepParity(workState, 4, 0, 1, 2, 3, 26);

		stepParity(workState, 3, 4, 0, 1, 2, 27);

		stepParity(workState, 2, 3, 4, 0, 1, 28);

		stepParity(workState, 1, 2, 3, 4, 0, 29);

		stepParity(workState, 0, 1, 2, 3, 4, 30);

		stepParity(workState, 4, 0, 1, 2, 3, 31);

		stepParity(workState, 3, 4, 0, 1, 2, 32);

		stepParity(workState, 2, 3, 4, 0, 1, 33);

		stepParity(workState, 1, 2, 3, 4, 0, 34);

		stepParity(workState, 0, 1, 2, 3, 4, 35);

		stepParity(workState, 4, 0, 1, 2, 3, 36);

		stepParity(workState, 3, 4, 0, 1, 2, 37);

		stepParity(workState, 2, 3, 4, 0, 1, 38);

		stepParity(workState, 1, 2, 3, 4, 0, 39);

		stepMajority(workState, 0, 1, 2, 3, 4, 40);

		stepMajority(workState, 4, 0, 1, 2, 3, 41);

		stepMajority(workState, 3, 4, 0, 1, 2, 42);

		stepMajority(workState, 2, 3, 4, 0, 1, 43);

		stepMajority(workState, 1, 2, 3, 4, 0, 44);

		stepMajority(workState, 0, 1, 2, 3, 4, 45);

		stepMajority(workState, 4, 0, 1, 2, 3, 46);

		stepMajority(workState, 3, 4, 0, 1, 2, 47);

		stepMajority(workState, 2, 3, 4, 0, 1, 48);

		stepMajority(workState, 1, 2, 3, 4, 0, 49);

		stepMajority(workState, 0, 1, 2, 3, 4, 50);

		stepMajority(workState, 4, 0, 1, 2, 3, 51);

		stepMajority(workState, 3, 4, 0, 1, 2, 52);

		stepMajority(workState, 2, 3, 4, 0, 1, 53);

		stepMajority(workState, 1, 2, 3, 4, 0, 54);

		stepMajority(workState, 0, 1, 2, 3, 4, 55);

		stepMajority(workState, 4, 0, 1, 2, 3, 56);

		stepMajority(workState, 3, 4, 0, 1, 2, 57);

		stepMajority(workState, 2, 3, 4, 0, 1, 58);

		stepMajority(workState, 1, 2, 3, 4, 0, 59);

		stepParityFinal(workState, 0, 1, 2, 3, 4, 60);

		stepParityFinal(workState, 4, 0, 1, 2, 3, 61);

		stepParityFinal(workState, 3, 4, 0, 1, 2, 62);

		stepParityFinal(workState, 2, 3, 4, 0, 1, 63);

		stepParityFinal(workState, 1, 2, 3, 4, 0, 64);

		stepParityFinal(workState, 0, 1, 2, 3, 4, 65);

		stepParityFinal(workState, 4, 0, 1, 2, 3, 66);

		stepParityFinal(workState, 3, 4, 0, 1, 2, 67);

		stepParityFinal(workState, 2, 3, 4, 0, 1, 68);

		stepParityFinal(workState, 1, 2, 3, 4, 0, 69);

		stepParityFinal(workState, 0, 1, 2, 3, 4, 70);

		stepParityFinal(workState, 4, 0, 1, 2, 3, 71);

		stepParityFinal(workState, 3, 4, 0, 1, 2, 72);

		stepParityFinal(workState, 2, 3, 4, 0, 1, 73);

		stepParityFinal(workState, 1, 2, 3, 4, 0, 74);

		stepParityFinal(workState, 0, 1, 2, 3, 4, 75);

		stepParityFinal(workState, 4, 0, 1, 2, 3, 76);

		stepParityFinal(workState, 3, 4, 0, 1, 2, 77);

		stepParityFinal(workState, 2, 3, 4, 0, 1, 78);

		stepParityFinal(workState, 1, 2, 3, 4, 0, 79);

		// The block result is added to the state it started from, wrapping at 32 bits.
		hashState[0] = start_A + workState[0];
		hashState[1] = start_B + workState[1];
		hashState[2] = start_C + workState[2];
		hashState[3] = start_D + workState[3];
		hashState[4] = start_E + workState[4];
	}

	/** Reset the state of the object. */
	public final void reset() {
		// SHA-1 initial hash values.
		hashState[0] = 0x67452301;
		hashState[1] = 0xefcdab89;
		hashState[2] = 0x98badcfe;
		hashState[3] = 0x10325476;
		hashState[4] = 0xc3d2e1f0;

		bitCount = 0L;
		digest = new byte[20];

		blockIndex = 0;
	}

	private int blockIndex;

	/*
	 * Method addByte adds a byte to the 512-bit block
	 * buffer. The block is processed once when it is full.
	 */
	private synchronized void addByte(byte aIn) {
		// n is the bit offset of this byte within its word: blockIndex 6 goes to word 1 at bits 16
		// to 23.
		int n = (8 * (blockIndex & 3));
		bitCount += 8;

		// The old byte is cleared first because the buffer is reused for every block.
		block[blockIndex >> 2] = (block[blockIndex >> 2] & ~(0xff << n));
		block[blockIndex >> 2] = (block[blockIndex >> 2] | (aIn & 0xff) << n);
		blockIndex++;
		if (blockIndex == 64) {
			processBlock();
			blockIndex = 0;
		}
	}

	/**
	 * This processes the final input block. Input is padded out to a 512 bit
	 * block and processed, and then the hash state is copied to the digest.
	 */

	public final void finish() {
		byte[] parts = new byte[8];
		for (int i = 0; i < 8; i++) {
			// The length is read before padding, since addByte also counts padding bytes into
			// bitCount; it is stored big-endian, so 3 input bytes give 24 in the last byte.
			parts[i] = (byte) ((bitCount >>> (8 * (7 - i))) & 0xFF);
		}

		// Pad with 0x80 and zeros until 56 bytes are in the block, leaving 8 for the length; if
		// the 0x80 lands past 56, the loop runs through one extra full block.
		addByte((byte) 128);
		while (blockIndex != 56) {
			addByte((byte) 0);
		}
		// These 8 bytes bring the block to 64, so the final processBlock runs inside addByte.
		updateBytes(parts);

		int j;
		for (j = 0; j < 20; j++) {
			// Each state word is written big-endian: j = 5 takes hashState[1] shifted right by 16.
			digest[j] = (byte) ((hashState[j >> 2] >> ((3 - (j & 3)) * 8)) & 0xff);
		}
	}

	/** working variables a..e of the compression function. */
	public int[] workState = new int[5];

}
