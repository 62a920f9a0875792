/*
 * Computes SHA-1 digests incrementally. Bytes are gathered four at a time into big-endian words,
 * and every 16 words are compressed into the five running state words h0 to h4. finish pads the
 * message with 0x80, zeros and the 64-bit bit length before the last compression. doFinal writes
 * the state out as 20 bytes and then resets, so one instance can hash several messages in turn but
 * not two at once.
 */
package com.selvetra.bignum;

public class KSSha1 {
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    /**
     * Message schedule: slots 0 to 15 take the block's words, and processBlock fills 16 to 79.
     */
    private int[] words;
    private int wordIndex;
    private long byteCount;
    private byte[] buffer;
    private int bufferOffset;

    /**
     * Both arrays are allocated before reset, which reads their lengths to clear them.
     */
    public KSSha1() {
        this.words = new int[80];
        this.buffer = new byte[4];
        this.bufferOffset = 0;
        this.reset();
    }

    /**
     * Consumes 4 bytes from data at dataOffset, so the caller must make sure they exist.
     */
    private void putWord(byte[] data, int dataOffset) {
        this.words[this.wordIndex++] = (data[dataOffset] & 0xFF) << 24 | (data[dataOffset + 1] & 0xFF) << 16 | (data[dataOffset + 2] & 0xFF) << 8 | data[dataOffset + 3] & 0xFF;
        if (this.wordIndex == 16) {
            this.processBlock();
        }
    }

    private void writeInt(int i, byte[] intBytes, int off) {
        intBytes[off] = (byte)(i >>> 24);
        intBytes[off + 1] = (byte)(i >>> 16);
        intBytes[off + 2] = (byte)(i >>> 8);
        intBytes[off + 3] = (byte)i;
    }

    /**
     * With 15 words already filled there is no room for the two length words, so the block is
     * compressed first and the length goes into a fresh, zeroed block. wordIndex is never 16 here
     * because putWord compresses as soon as it reaches 16.
     */
    private void writeBitLength(long n) {
        if (this.wordIndex > 14) {
            this.processBlock();
        }
        this.words[14] = (int)(n >>> 32);
        this.words[15] = (int)(n & -1L);
    }

    public int doFinal(byte[] out, int outOff) {
        this.finish();
        this.writeInt(this.h0, out, outOff);
        this.writeInt(this.h1, out, outOff + 4);
        this.writeInt(this.h2, out, outOff + 8);
        this.writeInt(this.h3, out, outOff + 12);
        this.writeInt(this.h4, out, outOff + 16);
        this.reset();
        return 20;
    }

    public void reset() {
        this.byteCount = 0L;
        this.bufferOffset = 0;
        int n = this.buffer.length;
        for (int i = 0; i < n; ++i) {
            this.buffer[i] = 0;
        }
        this.h0 = 1732584193;
        this.h1 = -271733879;
        this.h2 = -1732584194;
        this.h3 = 271733878;
        this.h4 = -1009589776;
        this.wordIndex = 0;
        n = this.words.length;
        for (int i = 0; i != n; ++i) {
            this.words[i] = 0;
        }
    }

    private int ch(int x, int y, int z) {
        return x & y | ~x & z;
    }

    private int parity(int x, int y, int z) {
        return x ^ y ^ z;
    }

    private int majority(int x, int y, int z) {
        return x & y | x & z | y & z;
    }

    private int rotateLeft(int x, int n) {
        return x << n | x >>> 32 - n;
    }

    /**
     * Expands the 16 input words to 80, then runs four groups of 20 steps, each with its own
     * mixing function and additive constant. It then adds the result into the state and clears the
     * words for the next block.
     */
    private void processBlock() {
        for (int i = 16; i <= 79; ++i) {
            this.words[i] = this.rotateLeft(this.words[i - 3] ^ this.words[i - 8] ^ this.words[i - 14] ^ this.words[i - 16], 1);
        }
        int _h0 = this.h0;
        int _h1 = this.h1;
        int _h2 = this.h2;
        int _h3 = this.h3;
        int _h4 = this.h4;
        for (int r = 0; r <= 19; ++r) {
            int t = this.rotateLeft(_h0, 5) + this.ch(_h1, _h2, _h3) + _h4 + this.words[r] + 1518500249;
            _h4 = _h3;
            _h3 = _h2;
            _h2 = this.rotateLeft(_h1, 30);
            _h1 = _h0;
            _h0 = t;
        }
        for (int r = 20; r <= 39; ++r) {
            int t = this.rotateLeft(_h0, 5) + this.parity(_h1, _h2, _h3) + _h4 + this.words[r] + 1859775393;
            _h4 = _h3;
            _h3 = _h2;
            _h2 = this.rotateLeft(_h1, 30);
            _h1 = _h0;
            _h0 = t;
        }
        for (int r = 40; r <= 59; ++r) {
            int t = this.rotateLeft(_h0, 5) + this.majority(_h1, _h2, _h3) + _h4 + this.words[r] - 1894007588;
            _h4 = _h3;
            _h3 = _h2;
            _h2 = this.rotateLeft(_h1, 30);
            _h1 = _h0;
            _h0 = t;
        }
        for (int r = 60; r <= 79; ++r) {
            int t = this.rotateLeft(_h0, 5) + this.parity(_h1, _h2, _h3) + _h4 + this.words[r] - 899497514;
            _h4 = _h3;
            _h3 = _h2;
            _h2 = this.rotateLeft(_h1, 30);
            _h1 = _h0;
            _h0 = t;
        }
        this.h0 += _h0;
        this.h1 += _h1;
        this.h2 += _h2;
        this.h3 += _h3;
        this.h4 += _h4;
        this.wordIndex = 0;
        int n = this.words.length;
        for (int i = 0; i != n; ++i) {
            this.words[i] = 0;
        }
    }

    public void update(byte b) {
        this.buffer[this.bufferOffset++] = b;
        if (this.bufferOffset == this.buffer.length) {
            this.putWord(this.buffer, 0);
            this.bufferOffset = 0;
        }
        ++this.byteCount;
    }

    /**
     * Drains any partial word byte by byte first, then feeds whole 4-byte words straight from the
     * input, then buffers the tail. The middle loop runs only while more than 4 bytes remain, so
     * an exact final word goes through the single-byte path, which gives the same result.
     */
    public void update(byte[] in, int off, int len) {
        while (this.bufferOffset != 0 && len > 0) {
            this.update(in[off]);
            ++off;
            --len;
        }
        while (len > this.buffer.length) {
            this.putWord(in, off);
            off += this.buffer.length;
            len -= this.buffer.length;
            this.byteCount += this.buffer.length;
        }
        while (len > 0) {
            this.update(in[off]);
            ++off;
            --len;
        }
    }

    /**
     * Trace for a 3-byte message: the bit length is 24, and the 0x80 byte completes the first
     * word, so no zero bytes are needed. words[15] then becomes 24, and the single block is
     * compressed.
     */
    public void finish() {
        // The bit length is taken before the padding bytes are counted into byteCount.
        long lowBitLength = this.byteCount << 3;
        this.update((byte)-128);
        while (this.bufferOffset != 0) {
            this.update((byte)0);
        }
        this.writeBitLength(lowBitLength);
        this.processBlock();
    }

    public byte[] digest(byte[] input) {
        byte[] digest = new byte[20];
        this.update(input, 0, input.length);
        this.doFinal(digest, 0);
        return digest;
    }

    /**
     * result must hold at least 20 bytes; the instance is reset afterwards, as in digest.
     */
    public void digestOut(byte[] result, byte[] input) {
        this.update(input, 0, input.length);
        this.doFinal(result, 0);
    }
}
