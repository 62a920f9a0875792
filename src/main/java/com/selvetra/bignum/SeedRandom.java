/*
 * Produces byte strings by hashing a 10-byte buffer of counter and clock fields together with 16
 * bytes from a shared SecureRandom. Each hash gives 20 bytes of SHA-1 state. generateBytes fills
 * the output block by block and calls mixState before each copy, so every block comes from a fresh
 * hash. When useZeroes is set, the output is all 0x30 bytes instead.
 */
package com.selvetra.bignum;

import java.security.SecureRandom;
import java.util.Calendar;

public class SeedRandom {
    private static final SecureRandom RANDOM = new SecureRandom();
    private boolean useZeroes;
    private int blockSize;
    /**
     * Only its low 16 bits reach mixState, as four hex-digit characters.
     */
    private short counter;
    private byte[] state;
    private byte[] seedBytes;

    public SeedRandom() {
        this.blockSize = 20;
        this.seedBytes = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};

        this.state = new byte[this.blockSize];
        this.counter = 0;
    }

    /**
     * Sets the counter from seed. The output still mixes in SecureRandom bytes, so equal seeds do
     * not give equal output.
     */
    public SeedRandom(short seed) {
        this.blockSize = 20;
        this.seedBytes = new byte[]{(byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0};
        this.state = new byte[this.blockSize];
        this.counter = seed;
    }

    public byte[] generateBytes(int length) {
        if (this.useZeroes) {
            byte[] zeroBytes = new byte[length];

            for (int i = 0; i < length; ++i) {
                zeroBytes[i] = 48;
            }

            return zeroBytes;
        } else {
            int i = 0;
            byte[] returnBytes = new byte[length];
            // Full 20-byte blocks are copied while more than 20 bytes remain, then one final
            // block. For example, 45 bytes take 20, 20, then 5, while exactly 20 takes a single
            // final copy.
            while (length - i > this.blockSize) {
                this.mixState();
                System.arraycopy(this.state, 0, returnBytes, i, this.blockSize);
                i += this.blockSize;
            }

            if (length - i > 0) {
                this.mixState();
                System.arraycopy(this.state, 0, returnBytes, i, length - i);
            }

            return returnBytes;
        }
    }

    // Hashes the counter as hex digits and the current time fields together with freshly generated random seed bytes.
    private void mixState() {
        byte[] dateBuff = new byte[10];
        Calendar calendar = Calendar.getInstance();

        dateBuff[0] = (byte) (this.counter >> 12 & 15);
        dateBuff[1] = (byte) (this.counter >> 8 & 15);
        dateBuff[2] = (byte) (this.counter >> 4 & 15);
        dateBuff[3] = (byte) (this.counter & 15);

        // Each nibble becomes an uppercase hex character: values 0 to 9 add 48 and values 10 to 15
        // add 55, so 11 becomes 'B'.
        dateBuff[0] = (byte) (dateBuff[0] + (dateBuff[0] < 10 ? 48 : 55));
        dateBuff[1] = (byte) (dateBuff[1] + (dateBuff[1] < 10 ? 48 : 55));
        dateBuff[2] = (byte) (dateBuff[2] + (dateBuff[2] < 10 ? 48 : 55));
        dateBuff[3] = (byte) (dateBuff[3] + (dateBuff[3] < 10 ? 48 : 55));

        int calIndex = 4;
        // The casts keep only the low 8 bits, so a millisecond value such as 300 wraps.
        dateBuff[calIndex++] = (byte) calendar.get(Calendar.MILLISECOND);
        dateBuff[calIndex++] = (byte) calendar.get(Calendar.MONTH);
        dateBuff[calIndex++] = (byte) calendar.get(Calendar.DAY_OF_MONTH);
        dateBuff[calIndex++] = (byte) calendar.get(Calendar.HOUR);
        dateBuff[calIndex++] = (byte) calendar.get(Calendar.MINUTE);
        dateBuff[calIndex++] = (byte) calendar.get(Calendar.SECOND);

        RANDOM.nextBytes(this.seedBytes);

        KSSha1 mISha1 = new KSSha1();
        mISha1.update(dateBuff, 0, dateBuff.length);
        mISha1.update(this.seedBytes, 0, this.seedBytes.length);
        // The 20-byte digest is written straight into state, which generateBytes then copies out.
        mISha1.doFinal(this.state, 0);
    }
}
