/*
 * Unsigned multi-word integer arithmetic in which a number is an int array of 32-bit words, least
 * significant first, read unsigned through 0xFFFFFFFFL masks, with its word count passed beside
 * it. add, subtract, divide, multiplyInto and squareInto leave their results in the instance
 * arrays v_iBnAdd64, v_iBnSub64, v_iBnR and v_iBnBuf. A caller therefore copies a result out
 * before the next call that writes the same array. Modular exponentiation is built on these:
 * montgomeryInverse derives the Montgomery constant and, through divide, leaves R squared mod M in
 * v_iBnR, with R = 2^(32 × modulus words). modPow and modPowWindow use that value to move the base
 * into Montgomery form, square and multiply there, and finish with a montgomeryReduce that moves
 * the result back.
 */
package com.selvetra.bignum;

public class BigNumberArith {
	/**
	 * Shared 131-word buffer: multiplyInto and squareInto write their double-length products here,
	 * montgomeryInverse copies divide's quotient into it, and modPow hands it to montgomeryReduce.
	 */
	int[] v_iBnBuf;
	/**
	 * Remainder of the last divide, shifted back to its unnormalized value; after
	 * montgomeryInverse it holds R squared mod M.
	 */
	int[] v_iBnR;
	/**
	 * Result of the last subtract; only the word count subtract returns is meaningful.
	 */
	public int[] v_iBnSub64 = new int[131];
	/**
	 * Result of the last add; only the word count add returns is meaningful.
	 */
	public int[] v_iBnAdd64 = new int[131];


	public BigNumberArith() {
		v_iBnBuf	= new int[131];
		v_iBnR		= new int[66];
	}


	/**
	 * 대상큰수의 유효 바이트 수를 구한다.
	 * @param v_iBn0 [int[]] 대상큰수
	 * @param v_iBn0Length [int] 대상큰수의 워드 수
	 * @return 대상큰수의 바이트 수
	 */
	public static int byteLength(int[] v_iBn0, int v_iBn0Length) {
		int v_iReturn	= 0;
		int v_iSub		= 0;

		// Drops zero words from the top so the count starts at the highest nonzero word.
		while (true) {
			if ((v_iBn0[v_iBn0Length-1] != 0) || (v_iBn0Length < 0)) {
				break;
			}

			v_iBn0Length--;
		}

		// Counts four bytes per remaining word, less one for each zero byte at the top of the
		// highest word. For {0x12345678, 0x0000ABCD, 0} with length 3 the zero word goes, v_iSub
		// is 8, the top word has two zero high bytes, and the result is 6.
		v_iSub = v_iBn0Length << 2;
		v_iBn0Length = v_iBn0[v_iBn0Length-1];

		if ((v_iBn0Length & 0xFF000000) != 0) {
			v_iReturn = v_iSub;
		} else {
			if ((v_iBn0Length & 0x00FF0000) != 0) {
				v_iReturn = v_iSub-1;
			} else if ((v_iBn0Length & 0x0000FF00) != 0) {
				v_iReturn = v_iSub-2;
			} else {
				v_iReturn = v_iSub-3;
			}
		}

		return v_iReturn;
	}


	
	/**
	 * 대상큰수반환 &gt;<br>
	 * 1: 대상큰수1 - 대상큰수2 &gt; 0일 때<br>
	 * 0: 대상큰수1 - 대상큰수2 = 0일 때<br>
	 * -1: 대상큰수1 - 대상큰수2 &lt; 0일 때
	 */
	public int compare(int[] v_iBn1, int v_iBn1Length, int[] v_iBn2, int v_iBn2Length) {
		int v_iReturn = 0;

		// Word counts decide first, so both counts must exclude leading zero words, or a longer
		// array holding a smaller value compares greater.
		if (v_iBn1Length > v_iBn2Length) {
			v_iReturn = 1;
		} else if (v_iBn1Length < v_iBn2Length) {
			v_iReturn = -1;
		} else {
			for (int v_iLP=v_iBn1Length-1; v_iLP>=0; v_iLP--) {
				// Widening to unsigned makes words of 0x80000000 and above rank high instead of
				// negative.
				if ((v_iBn1[v_iLP] & 0xFFFFFFFFL) > (v_iBn2[v_iLP] & 0xFFFFFFFFL)) {
					v_iReturn = 1;
					break;
				} else if ((v_iBn1[v_iLP] & 0xFFFFFFFFL) < (v_iBn2[v_iLP] & 0xFFFFFFFFL)) {
					v_iReturn = -1;
					break;
				}
			}
		}

		return v_iReturn;
	}


	public int add(int[] v_iBn0, int v_iBn0Length, int[] v_iBn1, int v_iBn1Length) {
		long v_lLBuf = 0;
		int[] v_iBnAdd			= null;
		int v_iBnAddLength		= 0;
		int[] v_iBnSub			= null;
		int v_iBnSubLength		= 0;
		int v_iBn0BnReturnLength		= 0;

		// The longer operand becomes v_iBnAdd, so the second loop only carries through its extra
		// words.
		if (v_iBn0Length >= v_iBn1Length) {
			v_iBnAdd = v_iBn0;
			v_iBnAddLength = v_iBn0Length;
			v_iBnSub = v_iBn1;
			v_iBnSubLength = v_iBn1Length;
		} else {
			v_iBnAdd = v_iBn1;
			v_iBnAddLength = v_iBn1Length;
			v_iBnSub = v_iBn0;
			v_iBnSubLength = v_iBn0Length;
		}
		v_iBn0BnReturnLength = v_iBnAddLength+1;

		int v_iLP = 0;
		for (v_iLP=0; v_iLP<v_iBnSubLength; v_iLP++) {
			// Two words plus a carry of at most one fit in the long; the low half is stored and
			// the high half carries on.
			v_lLBuf += (v_iBnSub[v_iLP] & 0xFFFFFFFFL) + (v_iBnAdd[v_iLP] & 0xFFFFFFFFL);
			v_iBnAdd64[v_iLP] = (int) (v_lLBuf & 0xFFFFFFFFL);
			v_lLBuf >>>= 32;
		}

		for (; v_iLP<v_iBn0BnReturnLength-1; v_iLP++) {
			v_lLBuf += (v_iBnAdd[v_iLP] & 0xFFFFFFFFL);
			v_iBnAdd64[v_iLP] = (int) (v_lLBuf & 0xFFFFFFFFL);
			v_lLBuf >>>= 32;
		}

		// The last carry, zero or one, is always written, so no stale word from an earlier call
		// stays at the top.
		if (v_lLBuf != 0L) {
			v_iBnAdd64[v_iLP] = (int) v_lLBuf;
		} else {
			v_iBnAdd64[v_iLP] = 0;
		}

		// Trims zero top words but keeps at least one; {0xFFFFFFFF} plus {1} gives {0, 1} with
		// length 2.
		while (true) {
			if (v_iBnAdd64[v_iBn0BnReturnLength-1] != 0 || v_iBn0BnReturnLength <= 1) {
				break;
			}
			v_iBn0BnReturnLength--;
		}

		return v_iBn0BnReturnLength;
	}


	public int subtract(int[] v_iBn0, int v_iBn0Length, int[] v_iBn1, int v_iBn1Length) {
		long v_lLBuf = 0;
		int[] v_iBnSub			= null;
		int v_iBnSubLength		= 0;
		int[] v_iBnReturn64		= null;
		int v_iBnReturnLength	= 0;
		int v_iBn0Return64		= -1;
		int v_iBn0BnReturnLength		= 0;

		// The variable first holds compare's answer and is reused for the length once the first
		// operand is known to be larger.
		v_iBn0BnReturnLength = compare(v_iBn0, v_iBn0Length, v_iBn1, v_iBn1Length);

		if (v_iBn0BnReturnLength == 1) {
			v_iBnReturn64 = v_iBn0;
			v_iBnReturnLength = v_iBn0Length;
			v_iBnSub = v_iBn1;
			v_iBnSubLength = v_iBn1Length;
			v_iBn0BnReturnLength = v_iBnReturnLength;
			// The difference is a + ~b + 1, so the carry starts at one, and a carry of one after a
			// word means no borrow.
			v_lLBuf = 1;

			int v_iLP = 0;
			for (v_iLP=0; v_iLP<v_iBnSubLength; v_iLP++) {
				v_lLBuf += (v_iBnReturn64[v_iLP] & 0xFFFFFFFFL) + ((~v_iBnSub[v_iLP]) & 0xFFFFFFFFL);
				v_iBnSub64[v_iLP] = (int) (v_lLBuf & 0xFFFFFFFFL);
				v_lLBuf >>>= 32;
			}

			// Past the shorter operand, a pending borrow (carry zero) takes one from the word and
			// continues only while that word was zero and so wraps to 0xFFFFFFFF.
			for (; v_iLP<v_iBn0BnReturnLength; v_iLP++) {
				v_iBnSub64[v_iLP] = (v_lLBuf != 0L) ? v_iBnReturn64[v_iLP] : v_iBnReturn64[v_iLP]-1;
				v_lLBuf = (v_lLBuf != 0L || v_iBnReturn64[v_iLP] != 0) ? 1 : 0;
			}

			v_iBnSub64[v_iLP] = 0;

			// Trims to at least one word; {0, 1} minus {1} gives {0xFFFFFFFF} with length 1.
			while (true) {
				if (v_iBnSub64[v_iBn0BnReturnLength-1] != 0 || v_iBn0BnReturnLength <= 1) {
					break;
				}
				v_iBn0BnReturnLength--;
			}

			v_iBn0Return64 = v_iBn0BnReturnLength;
		} else if (v_iBn0BnReturnLength == 0) {
			v_iBnSub64[0] = 0;
			v_iBn0Return64 = 1;
		}

		return v_iBn0Return64;
	}


	public int[] multiply(int[] v_iBn0, int v_iBn0Length, int[] v_iBn1, int v_iBn1Length) {
		long v_lLBuf	= 0;
		long v_lLBuf2	= 0;
		// The local array shadows the field of the same name: the product comes back in a fresh,
		// untrimmed array of v_iBn0Length+v_iBn1Length words.
		int[] v_iBnBuf		= new int[v_iBn0Length+v_iBn1Length];

		for (int v_iLP=0; v_iLP<v_iBn0Length; v_iLP++) {
			v_lLBuf2 = 0;

			for (int v_iLP2=0; v_iLP2<v_iBn1Length; v_iLP2++) {
				// A word product plus a stored word plus a carry is at most (2^32-1)^2 + 2(2^32-1)
				// = 2^64-1, so the long cannot overflow.
				v_lLBuf = (v_iBn1[v_iLP2] & 0xFFFFFFFFL) * (v_iBn0[v_iLP] & 0xFFFFFFFFL);
				v_lLBuf += (v_iBnBuf[v_iLP+v_iLP2] & 0xFFFFFFFFL);
				v_lLBuf += v_lLBuf2;
				v_iBnBuf[v_iLP+v_iLP2] = (int) (v_lLBuf & 0xFFFFFFFFL);
				v_lLBuf2 = v_lLBuf >>> 32;
			}

			// Row v_iLP last wrote word v_iLP+v_iBn1Length-1, so this word is still zero and takes
			// the carry outright.
			v_iBnBuf[v_iLP+v_iBn1Length] = (int) (v_lLBuf2 & 0xFFFFFFFFL);
		}

		return v_iBnBuf;
	}


	/**
	 * Returns the quotient and leaves the remainder in v_iBnR. v_iBn0 is changed in place and,
	 * when the divisor needs shifting, word v_iBn0Length is written, so the array needs a spare
	 * word above its count.
	 */
	public int[] divide(int[] v_iBn0, int v_iBn0Length, int[] v_iBn1, int v_iBn1Length) {
		int v_iBit = 0;
		int[] v_iBnBuf1	= new int[66];
		int[] v_iBnBuf2	= new int[131];
		int[] v_iBn0N	= new int[v_iBn0Length<<2];
		int[] v_iBn0r	= new int[3];
		long v_lLBuf = 0;

		System.arraycopy(v_iBn1, 0, v_iBnBuf1, 0, v_iBn1Length);

		while (true) {
			if (v_iBnBuf1[v_iBn1Length-1] != 0) {
				break;
			}

			v_iBn1Length--;
		}

		// Shifts the divisor left one bit at a time until its top word's high bit is set, counting
		// the shifts in v_iBit; divideStep relies on this normalized top word.
		while (true) {
			if ((v_iBnBuf1[v_iBn1Length-1] & 0x80000000) != 0) {
				break;
			}

			for (int v_iLP=v_iBn1Length-1; v_iLP>=0; v_iLP--) {
				if ((v_iBnBuf1[v_iLP] & 0x80000000) != 0) {
					// Words are shifted from the top down, so word v_iLP+1 already has a zero low
					// bit and the XOR acts as an OR.
					v_iBnBuf1[v_iLP+1] ^= 0x00000001;
				}
				v_iBnBuf1[v_iLP] <<= 1;
			}

			v_iBit++;
		}

		if (v_iBit > 0) {
			// Clears the word above the dividend to receive the bits shifted out of its top.
			v_iBn0[v_iBn0Length] = 0;

			// Applies the same shift to the dividend. The unsigned >>> carries the top v_iBit bits of
			// each word into the next one, whose low bits are still zero from its own shift.
			for (int v_iLP=v_iBn0Length-1; v_iLP>=0; v_iLP--) {
				v_iBn0[v_iLP+1] ^= v_iBn0[v_iLP] >>> 32-v_iBit;
				v_iBn0[v_iLP] <<= v_iBit;
			}

			v_iBn0Length++;
		}

		while (true) {
			if (v_iBn0[v_iBn0Length-1] != 0) {
				break;
			}

			v_iBn0Length--;
		}

		if (v_iBn0Length >= v_iBn1Length) {
			for (int v_iLP=0; v_iLP<v_iBn1Length; v_iLP++) {
				v_iBnBuf2[v_iLP+v_iBn0Length-v_iBn1Length] = v_iBnBuf1[v_iLP];
			}
		}

		int[] v_iBn0Top = new int[3];

		// Each pass yields quotient word v_iLP-v_iBn1Length from the dividend's words at and below
		// v_iLP.
		for (int v_iLP=v_iBn0Length-1; v_iLP>=v_iBn1Length; v_iLP--) {
			// When the top dividend word equals the divisor's top word, the two-word estimate
			// would not fit in 32 bits, so 0xFFFFFFFF is taken instead.
			if (v_iBn0[v_iLP] == v_iBnBuf1[v_iBn1Length-1]) {
				v_iBn0N[v_iLP-v_iBn1Length] = 0xFFFFFFFF;
			} else {
				v_iBn0N[v_iLP-v_iBn1Length] = divideStep(v_iBn0N[v_iLP-v_iBn1Length], v_iBn0[v_iLP], v_iBn0[v_iLP-1], v_iBnBuf1[v_iBn1Length-1]);
			}

			// Forms the estimate times the divisor's top two words as three words and lowers the
			// estimate while that exceeds the dividend's top three words. It reads
			// v_iBnBuf1[v_iBn1Length-2] and v_iBn0[v_iLP-2], so the divisor needs at least two
			// significant words.
			v_lLBuf = (v_iBn0N[v_iLP-v_iBn1Length] & 0xFFFFFFFFL) * (v_iBnBuf1[v_iBn1Length-2] & 0xFFFFFFFFL);
			v_iBn0r[0] = (int) (v_lLBuf & 0xFFFFFFFFL);
			v_lLBuf >>>= 32;
			v_lLBuf += (v_iBn0N[v_iLP-v_iBn1Length] & 0xFFFFFFFFL) * (v_iBnBuf1[v_iBn1Length-1] & 0xFFFFFFFFL);
			v_iBn0r[1] = (int) (v_lLBuf & 0xFFFFFFFFL);
			v_iBn0r[2] = (int) (v_lLBuf >>> 32);
			System.arraycopy(v_iBn0, v_iLP-2, v_iBn0Top, 0, 3);

			while (true) {
				if (compare(v_iBn0r, 3, v_iBn0Top, 3) <= 0) {
					break;
				}

				v_iBn0N[v_iLP-v_iBn1Length]--;

				v_lLBuf = (v_iBn0N[v_iLP-v_iBn1Length] & 0xFFFFFFFFL) * (v_iBnBuf1[v_iBn1Length-2] & 0xFFFFFFFFL);
				v_iBn0r[0] = (int) (v_lLBuf & 0xFFFFFFFFL);
				v_lLBuf >>>= 32;
				v_lLBuf += (v_iBn0N[v_iLP-v_iBn1Length] & 0xFFFFFFFFL) * (v_iBnBuf1[v_iBn1Length-1] & 0xFFFFFFFFL);
				v_iBn0r[1] = (int) (v_lLBuf & 0xFFFFFFFFL);
				v_iBn0r[2] = (int) (v_lLBuf >>> 32);
			}

			// Builds estimate times divisor in v_iBnBuf2 from word v_iLP-v_iBn1Length; each step
			// stores its high half in the next word, which the following step reads as its carry.
			v_iBnBuf2[v_iLP-v_iBn1Length] = 0;

			for (int v_iLP2=0; v_iLP2<v_iBn1Length; v_iLP2++) {
				v_lLBuf = (v_iBn0N[v_iLP-v_iBn1Length] & 0xFFFFFFFFL) * (v_iBnBuf1[v_iLP2] & 0xFFFFFFFFL);
				v_lLBuf += (v_iBnBuf2[v_iLP2+v_iLP-v_iBn1Length] & 0xFFFFFFFFL);
				v_iBnBuf2[v_iLP2+v_iLP-v_iBn1Length] = (int) (v_lLBuf & 0xFFFFFFFFL);
				v_iBnBuf2[v_iLP2+v_iLP-v_iBn1Length+1] = (int) (v_lLBuf >>> 32);
			}

			// Subtracts that product from dividend words 0 to v_iLP as a + ~b + 1; a final carry
			// of one means no borrow, so the estimate stands.
			v_lLBuf = 1;

			for (int v_iLP2=0; v_iLP2<=v_iLP; v_iLP2++) {
				v_lLBuf += (v_iBn0[v_iLP2] & 0xFFFFFFFFL) + ((~v_iBnBuf2[v_iLP2]) & 0xFFFFFFFFL);
				v_iBn0[v_iLP2] = (int) (v_lLBuf & 0xFFFFFFFFL);
				v_lLBuf >>>= 32;
			}

			if (v_lLBuf != 0L) {
				continue;
			}

			// A borrow means the estimate was one too large, so the divisor is added back over the
			// same span and the quotient word is lowered by one.
			for (int v_iLP2=0; v_iLP2<v_iBn1Length; v_iLP2++) {
				v_iBnBuf2[v_iLP2+v_iLP-v_iBn1Length] = v_iBnBuf1[v_iLP2];
			}

			for (int v_iLP2=0; v_iLP2<=v_iLP; v_iLP2++) {
				v_lLBuf += (v_iBn0[v_iLP2] & 0xFFFFFFFFL) + (v_iBnBuf2[v_iLP2] & 0xFFFFFFFFL);
				v_iBn0[v_iLP2] = (int) (v_lLBuf & 0xFFFFFFFFL);
				v_lLBuf >>>= 32;
			}

			v_iBn0N[v_iLP-v_iBn1Length]--;
		}

		// The low v_iBn1Length dividend words now hold the remainder, still shifted left by
		// v_iBit.
		System.arraycopy(v_iBn0, 0, v_iBnR, 0, v_iBn1Length);

		if (v_iBit != 0) {
			v_iBnR[0] >>>= v_iBit;
			// Moves the low bits of each word into the top of the word below; that word's unsigned
			// shift already cleared those bits, so XOR acts as OR.
			for (int v_iLP=1; v_iLP<v_iBn1Length; v_iLP++) {
				v_iBnR[v_iLP-1] ^= v_iBnR[v_iLP] << 32-v_iBit;
				v_iBnR[v_iLP] >>>= v_iBit;
			}
		}

		// The quotient array has four times the dividend's original word count and is not trimmed.
		return v_iBn0N;
	}


	public int[] divide(int[] v_iBn0, int[] v_iBn1) {
		return divide(v_iBn0, v_iBn0.length, v_iBn1, v_iBn1.length);
	}


	/**
	 * Divides the 64-bit value v_iBn1:v_iBn2 by v_iBn3 one bit per pass into a 32-bit quotient.
	 * v_iBn1 must be below v_iBn3, and v_iBn3 must have its top bit set, as divide arranges. The
	 * seed v_iBn0Divide is shifted left 32 times, so none of its bits reach the result. For 1:0
	 * divided by 0x80000000 the remainder reaches 0x80000000 on pass 31, sets a quotient bit and
	 * drops to zero, and pass 32 doubles the quotient to 2.
	 */
	public int divideStep(int v_iBn0Divide, int v_iBn1, int v_iBn2, int v_iBn3) {
		int v_iLDivide	= -1;
		int v_iLR		= -1;
		// Holds the bit shifted out of the running remainder's top, acting as a 33rd bit.
		int v_iLBit		= v_iBn1 & 0x80000000;
		int v_iLP		= 1;
		int v_iReturn	= 0;

		v_iReturn = v_iBn0Divide;

		for (; v_iLP<=32; v_iLP++) {
			v_iLR = v_iBn1 << 1;
			// Shifts the remainder left and brings in the next bit of the low word, highest first.
			v_iBn1 = v_iLR | ((v_iBn2 >>> 32-v_iLP) & 0x00000001);
			v_iLDivide = v_iReturn;
			v_iLDivide <<= 1;
			v_iReturn = v_iLDivide;

			// With a 33rd bit the remainder is at least 2^32 and so above the divisor; 32-bit
			// wraparound subtraction still yields the right low word.
			if (v_iLBit != 0) {
				v_iLDivide |= 0x00000001; // carry
				v_iReturn = v_iLDivide;
				v_iLBit = 0;
				v_iBn1 -= v_iBn3;
			}

			// With the top bit clear the remainder is below the normalized divisor, so only
			// top-bit-set values are compared; one still below the divisor loses its top bit on
			// the next shift, which v_iLBit records.
			if ((v_iBn1 & 0x80000000) != 0) {
				if ((v_iBn1 & 0xFFFFFFFFL) >= (v_iBn3 & 0xFFFFFFFFL)) {
					v_iLDivide ^= 0x00000001;
					v_iReturn = v_iLDivide;
					v_iBn1 -= v_iBn3;
				} else {
					v_iLBit = 1;
				}
			}
		}

		return v_iReturn;
	}


	/**
	 * Sums each cross product once, doubles the sum, then adds the diagonal squares; the local
	 * array shadows the field of the same name, so the result is fresh.
	 */
	public int[] square(int[] v_iBn0, int v_iBn0Length) {
		long v_lLBuf = 0;
		long v_lLBuf2 = 0;
		int[] v_iBnBuf = new int[v_iBn0Length*2];

		for (int v_iLP=0; v_iLP<v_iBn0Length*2; v_iLP++) {
			v_iBnBuf[v_iLP] = 0;
		}

		for (int v_iLP=1; v_iLP<v_iBn0Length; v_iLP++) {
			v_lLBuf2 = 0;

			// Row v_iLP adds v_iBn0[v_iLP2]*v_iBn0[v_iLP] at word v_iLP+v_iLP2, and its carry
			// lands in the untouched word 2*v_iLP.
			for (int v_iLP2=0; v_iLP2<v_iLP; v_iLP2++) {
				v_lLBuf = (v_iBn0[v_iLP2] & 0xFFFFFFFFL) * (v_iBn0[v_iLP] & 0xFFFFFFFFL);
				v_lLBuf += (v_iBnBuf[v_iLP+v_iLP2] & 0xFFFFFFFFL);
				v_lLBuf += v_lLBuf2;
				v_iBnBuf[v_iLP+v_iLP2] = (int) (v_lLBuf & 0xFFFFFFFFL);
				v_lLBuf2 = v_lLBuf >>> 32;
			}

			v_iBnBuf[v_iLP<<1] = (int) v_lLBuf2;
		}

		// Doubles by a one-bit left shift from the top down; word 0 is always zero, since cross
		// products start at word 1, and the top word is never written before this, so both ends
		// are skipped.
		for (int v_iLP=(v_iBn0Length<<1)-2; v_iLP>0; v_iLP--) {
			if ((v_iBnBuf[v_iLP] & 0x80000000) != 0) {
				v_iBnBuf[v_iLP+1] ^= 0x00000001;
			}
			v_iBnBuf[v_iLP] <<= 1;
		}

		v_lLBuf2 = 0;

		// Adds each v_iBn0[v_iLP]^2 at words 2*v_iLP and 2*v_iLP+1, carrying into the next pair.
		for (int v_iLP=0; v_iLP<v_iBn0Length; v_iLP++) {
			v_lLBuf = (v_iBn0[v_iLP] & 0xFFFFFFFFL) * (v_iBn0[v_iLP] & 0xFFFFFFFFL);
			v_lLBuf += (v_iBnBuf[v_iLP<<1] & 0xFFFFFFFFL);
			v_lLBuf += v_lLBuf2;
			v_iBnBuf[v_iLP<<1] = (int) (v_lLBuf & 0xFFFFFFFFL);
			v_lLBuf >>>= 32;
			v_lLBuf += (v_iBnBuf[(v_iLP<<1)+1] & 0xFFFFFFFFL);
			v_iBnBuf[(v_iLP<<1)+1] = (int) (v_lLBuf & 0xFFFFFFFFL);
			v_lLBuf2 = v_lLBuf >>> 32;
		}

		return v_iBnBuf;
	}


	/**
	 * Returns a new array holding v_iBnA mod v_iBnB: v_iBnBLength words taken from divide's
	 * remainder when A is at least B, otherwise a copy of A.
	 */
	public int[] mod(int[] v_iBnA, int v_iBnALength, int[] v_iBnB, int v_iBnBLength) {
		int[] v_iReturn			= null;

		if (compare(v_iBnA, v_iBnALength, v_iBnB, v_iBnBLength) >= 0) {
			// divide shifts the dividend into one more word, so it gets a copy with room for it.
			int[] v_iBnA1 = new int[v_iBnALength+1];
			System.arraycopy(v_iBnA, 0, v_iBnA1, 0, v_iBnALength);
			divide(v_iBnA1, v_iBnALength, v_iBnB, v_iBnBLength);
			v_iReturn = new int[v_iBnBLength];
			System.arraycopy(v_iBnR, 0, v_iReturn, 0, v_iBnBLength);
		} else {
			v_iReturn = new int[v_iBnALength];
			System.arraycopy(v_iBnA, 0, v_iReturn, 0, v_iBnALength);
		}

		return v_iReturn;
	}


	/**
	 * Left-to-right binary exponentiation in Montgomery form; the modulus must be odd for
	 * montgomeryInverse, and multiplyInto splits the v_iBnMLength words into two halves.
	 */
	public int[] modPow(int[] v_iBnA, int v_iBnALength, int[] v_iBn1, int v_iBn1Length, int[] v_iBnM, int v_iBnMLength) {
		int[] v_iR2 = new int[66];
		int[] v_iR = new int[66];

		int v_iM0 = 0;
		int v_iBn1ValueLength = 31;

		v_iM0 = montgomeryInverse(v_iBnM, v_iBnMLength);
		// A times R squared, reduced once, gives A*R mod M, the base in Montgomery form; it stays
		// in v_iR for multiplications and also seeds the running value v_iR2.
		multiplyInto(v_iBnA, v_iBnR, v_iBnMLength);

		v_iR = montgomeryReduce(v_iBnBuf, v_iBnM, v_iM0, v_iBnMLength);
		System.arraycopy(v_iR, 0, v_iR2, 0, v_iBnMLength);

		while (true) {
			if (v_iBn1[v_iBn1Length-1] != 0) {
				break;
			}
			v_iBn1Length--;
		}

		// Finds the exponent's highest set bit; starting from the base itself accounts for it, so
		// the loop begins one bit lower.
		while (true) {
			if ((v_iBn1[v_iBn1Length-1] & (1L << v_iBn1ValueLength)) != 0) {
				break;
			}
			v_iBn1ValueLength--;
		}

		// Each lower bit squares the running value and multiplies in the base when set; exponent
		// 0b101 starts at A, squares to A^2, then to A^4, then multiplies to A^5.
		for (int v_iLP=v_iBn1Length-1; v_iLP>=0; v_iLP--) {
			for (int v_iLP2=v_iBn1ValueLength-1; v_iLP2>=0; v_iLP2--) {
				squareInto(v_iR2, v_iBnMLength);
				v_iR2 = montgomeryReduce(v_iBnBuf, v_iBnM, v_iM0, v_iBnMLength);

				if ((v_iBn1[v_iLP] & (1L << v_iLP2)) != 0) {
					multiplyInto(v_iR, v_iR2, v_iBnMLength);
					v_iR2 = montgomeryReduce(v_iBnBuf, v_iBnM, v_iM0, v_iBnMLength);
				}
			}

			// Words below the top one are scanned over all 32 bits.
			v_iBn1ValueLength = 32;
		}

		// Clearing the buffer leaves only the running value, so the final reduction multiplies it
		// by R^-1 alone and returns the plain result.
		for (int v_iLP=0; v_iLP<131; v_iLP++) {
			v_iBnBuf[v_iLP] = 0;
		}

		System.arraycopy(v_iR2, 0, v_iBnBuf, 0, v_iBnMLength);
		v_iR2 = montgomeryReduce(v_iBnBuf, v_iBnM, v_iM0, v_iBnMLength);

		return v_iR2;
	}


	public int[] modPow(int[] v_iBnA, int[] v_iBn1, int[] v_iBnM) {
		return modPow(v_iBnA, v_iBnA.length, v_iBn1, v_iBn1.length, v_iBnM, v_iBnM.length);
	}


	/**
	 * 몽고메리 연산용 -M^-1 mod 2^32 값을 구한다.
	 * 부수적으로 2^(64*모듈러워드수)를 모듈러로 나눈 나머지를 v_iBnR에 남긴다.
	 */
	public int montgomeryInverse(int[] v_iBnM, int v_iBnMLength) {
		// Builds the inverse of M's low word modulo 2^32 bit by bit; v_iV = 1 holds modulo 2
		// because M must be odd, and v_iX2 is 2^(v_iLP-1).
		int[] v_iReturn = new int[131];
		int v_iBn1 = 0;
		int v_iV = 1;
		int v_iX2 = 2;

		// If the low v_iLP bits of M[0]*v_iV are already 1, v_iV stays; otherwise adding
		// 2^(v_iLP-1) to v_iV clears that bit of the product because M[0] is odd. For M[0] = 3
		// this ends with v_iV = 0xAAAAAAAB, whose product with 3 is 1 mod 2^32.
		for (int v_iLP=2; v_iLP<=32; v_iLP++) {
			if ((((v_iBnM[0] * v_iV) & 0xFFFFFFFFL) & ((-1) >>> (32-v_iLP))) < (v_iX2 & 0xFFFFFFFFL)) {
				v_iBn1 = v_iV;
			} else {
				v_iBn1 = v_iV + v_iX2;
			}
			v_iX2 <<= 1;
			v_iV = v_iBn1;
		}

		for (int v_iLP=0; v_iLP<v_iBnMLength*2; v_iLP++) {
			v_iReturn[v_iLP] = 0;
		}

		// A single 1 at word 2*v_iBnMLength makes the dividend R squared; divide leaves R squared
		// mod M in v_iBnR.
		v_iReturn[v_iBnMLength<<1] = 1;
		System.arraycopy(divide(v_iReturn, (v_iBnMLength<<1)+1, v_iBnM, v_iBnMLength), 0, v_iBnBuf, 0, v_iBnBuf.length);

		// Two's complement negation; for M[0] = 3 this returns 0x55555555.
		return (~v_iBn1)+1;
	}


	/**
	 * 몽고메리 곱셈: v_iBn3 * v_iBn2 * R^-1 mod v_iBn1
	 */
	public int[] montgomeryMultiply(int[] v_iBn3, int[] v_iBn2, int[] v_iBn1, int v_iBn0, int v_iBnLength) {
		// For each word of v_iBn3 it adds that word times v_iBn2 plus a multiple of the modulus
		// v_iBn1 that zeroes the low word, then shifts down one word, keeping the running value in
		// v_iBnA64.
		long v_lI1 = 0;
		long v_lI2 = 0;
		long v_lI3 = 0;
		long v_lI4 = 0;
		int v_iLob64	= 0;
		int[] v_iBnA64	= new int[v_iBnLength+1];
		int v_iLP = 0;
		int v_iLP2 = 0;

		// Inputs may be shorter than v_iBnLength, as this method's trimmed results are, so each
		// loop runs to its own array's length.
		for (v_iLP=0; v_iLP<v_iBn3.length; v_iLP++) {
			v_lI1 = (v_iBn3[v_iLP] & 0xFFFFFFFFL) * (v_iBn2[0] & 0xFFFFFFFFL) + (v_iBnA64[0] & 0xFFFFFFFFL);
			// m = t0 * v_iBn0 mod 2^32 makes t0 + m*M[0] divisible by 2^32; the sign-extended int
			// still gives the right low 32 bits.
			v_lI2 = (v_lI1 * v_iBn0) & 0xFFFFFFFFL;
			// That low word is zero by construction, so only the high parts carry on; dropping it
			// is the one-word shift.
			v_lI3 = ((v_lI2 * (v_iBn1[0] & 0xFFFFFFFFL) + (v_lI1 & 0xFFFFFFFFL)) >>> 32) + (v_lI1 >>> 32);

			for (v_iLP2=1; v_iLP2<v_iBn2.length; v_iLP2++) {
				v_lI1 = (v_iBn3[v_iLP] & 0xFFFFFFFFL) * (v_iBn2[v_iLP2] & 0xFFFFFFFFL) + (v_iBnA64[v_iLP2] & 0xFFFFFFFFL);
				v_lI4 = v_lI3 + (v_lI2 * (v_iBn1[v_iLP2] & 0xFFFFFFFFL) + (v_lI1 & 0xFFFFFFFFL));
				v_iBnA64[v_iLP2-1] = (int) (v_lI4 & 0xFFFFFFFFL);
				v_lI3 = (v_lI4 >>> 32) + (v_lI1 >>> 32);
			}

			// Modulus words past v_iBn2's length add only the m multiple.
			for (; v_iLP2<v_iBnLength; v_iLP2++) {
				v_lI1 = v_lI3 + (v_lI2 * (v_iBn1[v_iLP2] & 0xFFFFFFFFL) + (v_iBnA64[v_iLP2] & 0xFFFFFFFFL));
				v_iBnA64[v_iLP2-1] = (int) (v_lI1 & 0xFFFFFFFFL);
				v_lI3 = v_lI1 >>> 32;
			}

			v_lI1 = v_lI3 + (v_iBnA64[v_iLP2] & 0xFFFFFFFFL);
			v_iBnA64[v_iLP2-1] = (int) (v_lI1 & 0xFFFFFFFFL);
			v_iBnA64[v_iLP2] = (int) (v_lI1 >>> 32 & 0xFFFFFFFFL);
		}

		// Passes for words past the end of v_iBn3 multiply by zero and only reduce. The words are
		// read unsigned, as in the passes above.
		for (; v_iLP<v_iBnLength; v_iLP++) {
			v_lI2 = ((v_iBnA64[0] & 0xFFFFFFFFL) * v_iBn0) & 0xFFFFFFFFL;
			v_lI3 = (v_lI2 * (v_iBn1[0] & 0xFFFFFFFFL) + (v_iBnA64[0] & 0xFFFFFFFFL)) >>> 32;

			for (v_iLP2=1; v_iLP2<v_iBnLength; v_iLP2++) {
				v_lI1 = v_lI3 + (v_lI2 * (v_iBn1[v_iLP2] & 0xFFFFFFFFL) + (v_iBnA64[v_iLP2] & 0xFFFFFFFFL));
				v_iBnA64[v_iLP2-1] = (int) v_lI1;
				v_lI3 = v_lI1 >>> 32;
			}

			v_lI1 = v_lI3 + (v_iBnA64[v_iLP2] & 0xFFFFFFFFL);
			v_iBnA64[v_iLP2-1] = (int) v_lI1;
			v_iBnA64[v_iLP2] = (int) (v_lI1 >>> 32);
		}

		// Trims the running value and subtracts the modulus once when it is not below it, so the
		// returned length can be less than v_iBnLength.
		int v_iBn0BnReturnLength = v_iBnLength+1;

		while (true) {
			if ((v_iBnA64[v_iBn0BnReturnLength-1] != 0) || (v_iBn0BnReturnLength <= 1)) {
				break;
			}

			v_iBn0BnReturnLength--;
		}

		int[] v_iReturn = null;

		if (compare(v_iBnA64, v_iBn0BnReturnLength, v_iBn1, v_iBnLength) >= 0) {
			v_iLob64 = subtract(v_iBnA64, v_iBn0BnReturnLength, v_iBn1, v_iBnLength);
			v_iReturn = new int[v_iLob64];
			System.arraycopy(v_iBnSub64, 0, v_iReturn, 0, v_iLob64);
		} else {
			v_iReturn = new int[v_iBn0BnReturnLength];
			System.arraycopy(v_iBnA64, 0, v_iReturn, 0, v_iBn0BnReturnLength);
		}

		return v_iReturn;
	}


	public int[] montgomerySquare(int[] v_iBn2, int[] v_iBn1, int v_iBn0, int v_iBnLength) {
		return montgomeryMultiply(v_iBn2, v_iBn2, v_iBn1, v_iBn0, v_iBnLength);
	}


	/**
	 * 슬라이딩 윈도우 방식의 모듈러 거듭제곱
	 */
	public int[] modPowWindow(int[] v_iBnA, int v_iBnALength, int[] v_iBn1, int v_iBn1Length, int[] v_iBnM, int v_iBnMLength) {
		// Exponent bits are scanned from the top, and runs of up to v_iWindow bits ending in a one
		// are matched against a table of odd powers.
		int v_iBitCount = 0;
		int[] v_iTableSize = {2, 4, 8, 16, 32, 64};
		int[][] v_iBnTable = new int[64][];
		byte[] v_bBits = new byte[v_iBn1Length*32];

		for (int v_iLP=v_iBn1Length-1; v_iLP>=0; v_iLP--) {
			for (int v_iLP2=31; v_iLP2>=0; v_iLP2--) {
				if ((v_iBn1[v_iLP] & 1 << v_iLP2) != 0) {
					v_bBits[v_iLP*32+v_iLP2] = 1;
					v_iBitCount++;
				}
			}
		}

		// Starts at the array's top bit position and walks down to the highest set bit, stopping
		// at bit 0.
		int v_iBitIndex = v_iBn1.length*32-1;

		while (true) {
			if (v_bBits[v_iBitIndex] != 0 || v_iBitIndex <= 0) {
				break;
			}
			v_iBitIndex--;
		}

		int v_iWindow = 0;

		if (v_iBitCount > 100) {
			v_iWindow = 5;
		} else {
			v_iWindow = 4;
		}

		// Also leaves R squared mod M in v_iBnR; its trimmed copy v_iBnR2 moves values into
		// Montgomery form.
		int v_iM0 = montgomeryInverse(v_iBnM, v_iBnMLength);
		int v_iRLength = v_iBnR.length;

		while (true) {
			if (v_iBnR[v_iRLength-1] != 0 || v_iRLength <= 1) {
				break;
			}
			v_iRLength--;
		}

		int[] v_iBnR2 = new int[v_iRLength];
		System.arraycopy(v_iBnR, 0, v_iBnR2, 0, v_iRLength);

		// Montgomery multiplying by R squared turns x into x*R. A base above M is first reduced to
		// A*R^-1 mod M, and two multiplications by R squared bring that to A*R mod M.
		if (compare(v_iBnA, v_iBnA.length, v_iBnM, v_iBnM.length) > 0) {
			v_iBnTable[0] = montgomeryMultiply(montgomeryMultiply(montgomeryReduce(v_iBnA, v_iBnM, v_iM0, v_iBnMLength), v_iBnR2, v_iBnM, v_iM0, v_iBnMLength), v_iBnR2, v_iBnM, v_iM0, v_iBnMLength);
		} else {
			v_iBnTable[0] = montgomeryMultiply(v_iBnA, v_iBnR2, v_iBnM, v_iM0, v_iBnMLength);
		}

		int[] v_iBnSquare = montgomerySquare(v_iBnTable[0], v_iBnM, v_iM0, v_iBnMLength);
		// Reducing R squared gives R mod M, the Montgomery form of 1, as the start value.
		int[] v_iBnResult = montgomeryReduce(v_iBnR, v_iBnM, v_iM0, v_iBnMLength);

		// 홀수 거듭제곱 테이블: a, a^3, a^5, ...
		for (int v_iLP=1; v_iLP<v_iTableSize[v_iWindow-2]; v_iLP++) {
			v_iBnTable[v_iLP] = montgomeryMultiply(v_iBnTable[v_iLP-1], v_iBnSquare, v_iBnM, v_iM0, v_iBnMLength);
		}

		// With a 4-bit window over bits 10110, the window reads 1011 = 11, squares four times and
		// multiplies by entry 5 (A^11); the trailing 0 squares once, giving A^22.
		while (v_iBitIndex >= 0) {
			if (v_bBits[v_iBitIndex] != 0) {
				byte v_bValue = 1;
				int v_iLength;

				for (v_iLength=1; v_iLength<v_iWindow && v_iBitIndex-v_iLength >= 0; v_iLength++) {
					v_bValue = (byte) ((byte) (v_bValue << 1) ^ v_bBits[v_iBitIndex-v_iLength]);
				}

				// Trailing zeros leave the window so its value is odd; they are squared later one
				// bit at a time.
				while ((v_bValue & 1) == 0) {
					v_bValue >>>= 1;
					v_iLength--;
				}

				for (int v_iLP=0; v_iLP<v_iLength; v_iLP++) {
					v_iBnResult = montgomerySquare(v_iBnResult, v_iBnM, v_iM0, v_iBnMLength);
				}

				// An odd value v sits at entry (v-1)/2, which v >>> 1 gives.
				v_iBnResult = montgomeryMultiply(v_iBnResult, v_iBnTable[v_bValue >>> 1], v_iBnM, v_iM0, v_iBnMLength);
				v_iBitIndex -= v_iLength;
				continue;
			}

			v_iBitIndex--;
			v_iBnResult = montgomerySquare(v_iBnResult, v_iBnM, v_iM0, v_iBnMLength);
		}

		return montgomeryReduce(v_iBnResult, v_iBnM, v_iM0, v_iBnMLength);
	}


	/**
	 * 몽고메리 축소: v_iBn0 * R^-1 mod v_iBnM
	 */
	public int[] montgomeryReduce(int[] v_iBn0, int[] v_iBnM, int v_iM0, int v_iBnMLength) {
		// Works on a copy of at most 2*v_iBnMLength words, plus one word for a final carry, so the
		// input is left unchanged.
		int[] v_iBnT = new int[v_iBnMLength*2+1];
		long v_lLBuf = 0;
		long v_lLBuf2 = 0;
		int v_iCopyLength = 0;

		if (v_iBn0.length >= v_iBnMLength*2) {
			v_iCopyLength = v_iBnMLength*2;
		} else {
			v_iCopyLength = v_iBn0.length;
		}

		System.arraycopy(v_iBn0, 0, v_iBnT, 0, v_iCopyLength);

		// With M = {3}, v_iM0 = 0x55555555 and input {5}: u = 0xAAAAAAA9, 5 + 3u = 0x200000000
		// gives words {0, 2}, the shift leaves 2, below 3, so {2} is returned, which is 5 mod 3,
		// as R = 2^32 is 1 mod 3.
		for (int v_iLP=0; v_iLP<v_iBnMLength; v_iLP++) {
			v_lLBuf2 = 0;
			// u makes adding u*M at word v_iLP zero that word; int multiplication wraps, which is
			// exactly mod 2^32.
			int v_iU = v_iBnT[v_iLP] * v_iM0;
			int v_iLP2 = 0;

			for (v_iLP2=0; v_iLP2<v_iBnMLength; v_iLP2++) {
				v_lLBuf = v_lLBuf2 + ((v_iBnM[v_iLP2] & 0xFFFFFFFFL) * (v_iU & 0xFFFFFFFFL) + (v_iBnT[v_iLP+v_iLP2] & 0xFFFFFFFFL));
				v_iBnT[v_iLP+v_iLP2] = (int) (v_lLBuf & 0xFFFFFFFFL);
				v_lLBuf2 = v_lLBuf >>> 32;
			}

			// The carry runs up through higher words until it dies out.
			while (v_lLBuf2 != 0L) {
				v_lLBuf = v_lLBuf2 + (v_iBnT[v_iLP+v_iLP2] & 0xFFFFFFFFL);
				v_iBnT[v_iLP+v_iLP2] = (int) (v_lLBuf & 0xFFFFFFFFL);
				v_lLBuf2 = v_lLBuf >>> 32;
				v_iLP2++;
			}
		}

		// After the passes the low words are zero; moving words from v_iBnMLength down to the
		// start divides by R.
		int[] v_iBnHigh = new int[v_iBnMLength+1];
		System.arraycopy(v_iBnT, v_iBnMLength, v_iBnHigh, 0, v_iBnMLength+1);
		System.arraycopy(v_iBnHigh, 0, v_iBnT, 0, v_iBnMLength+1);

		// A carry into the top word means the value is above the modulus even when the lower words
		// compare smaller.
		if (v_iBnT[v_iBnMLength] != 0 || compare(v_iBnT, v_iBnMLength, v_iBnM, v_iBnMLength) >= 0) {
			v_lLBuf2 = 1;

			// Subtracts the modulus as T + ~M + 1 over the low words only; the dropped carry
			// cancels the top word.
			for (int v_iLP=0; v_iLP<v_iBnMLength; v_iLP++) {
				v_lLBuf = v_lLBuf2 + (((~v_iBnM[v_iLP]) & 0xFFFFFFFFL) + (v_iBnT[v_iLP] & 0xFFFFFFFFL));
				v_iBnT[v_iLP] = (int) (v_lLBuf & 0xFFFFFFFFL);
				v_lLBuf2 = v_lLBuf >>> 32;
			}
		}

		int[] v_iReturn = new int[v_iBnMLength];
		System.arraycopy(v_iBnT, 0, v_iReturn, 0, v_iBnMLength);

		return v_iReturn;
	}


	/**
	 * 카라츠바 곱셈. 결과는 v_iBnBuf에 남는다.
	 */
	public int multiplyInto(int[] v_iBn0, int[] v_iBn1, int v_iBnLength) {
		// One Karatsuba level on inputs of v_iBnLength words split into halves of v_iHalf words,
		// using x*y = x1y1*B^2 + (x1y1 + x0y0 - (x0-x1)(y0-y1))*B + x0y0 with B = 2^(32*v_iHalf);
		// the result fills 2*v_iBnLength words of v_iBnBuf.
		int[] v_iBn0High = new int[33];
		int[] v_iBn1High = new int[33];
		int[] v_iBnSum = new int[131];
		int v_iHalf = v_iBnLength >>> 1;

		for (int v_iLP=0; v_iLP<v_iBnBuf.length; v_iLP++) {
			v_iBnBuf[v_iLP] = 0;
		}

		System.arraycopy(v_iBn0, v_iHalf, v_iBn0High, 0, v_iHalf);
		System.arraycopy(v_iBn1, v_iHalf, v_iBn1High, 0, v_iHalf);
		// High halves' product goes at word v_iBnLength, low halves' product at word 0.
		System.arraycopy(multiply(v_iBn0High, v_iHalf, v_iBn1High, v_iHalf), 0, v_iBnBuf, v_iBnLength, v_iHalf*2);
		System.arraycopy(multiply(v_iBn0, v_iHalf, v_iBn1, v_iHalf), 0, v_iBnBuf, 0, v_iHalf*2);

		int v_iDiff0Length = 0;
		int v_iNegative = 0;

		// The high-half buffers are reused for |x0-x1| and |y0-y1|; v_iNegative flips for each
		// input whose low half is smaller, so it marks a negative (x0-x1)(y0-y1).
		if (compare(v_iBn0, v_iHalf, v_iBn0High, v_iHalf) >= 0) {
			v_iDiff0Length = subtract(v_iBn0, v_iHalf, v_iBn0High, v_iHalf);
			System.arraycopy(v_iBnSub64, 0, v_iBn0High, 0, v_iDiff0Length);
			v_iNegative = 0;
		} else {
			v_iDiff0Length = subtract(v_iBn0High, v_iHalf, v_iBn0, v_iHalf);
			System.arraycopy(v_iBnSub64, 0, v_iBn0High, 0, v_iDiff0Length);
			v_iNegative = 1;
		}

		int v_iDiff1Length = 0;

		if (compare(v_iBn1, v_iHalf, v_iBn1High, v_iHalf) >= 0) {
			v_iDiff1Length = subtract(v_iBn1, v_iHalf, v_iBn1High, v_iHalf);
			System.arraycopy(v_iBnSub64, 0, v_iBn1High, 0, v_iDiff1Length);
		} else {
			v_iDiff1Length = subtract(v_iBn1High, v_iHalf, v_iBn1, v_iHalf);
			System.arraycopy(v_iBnSub64, 0, v_iBn1High, 0, v_iDiff1Length);
			v_iNegative ^= 1;
		}

		int[] v_iBnHigh = new int[v_iBnLength];
		int[] v_iBnMid = new int[v_iBnLength*2];
		System.arraycopy(v_iBnBuf, 0, v_iBnMid, 0, v_iBnLength);
		System.arraycopy(v_iBnBuf, v_iBnLength, v_iBnHigh, 0, v_iBnLength);

		// x1y1 + x0y0 is added into the window of v_iBnBuf that starts at word v_iHalf.
		int v_iSumLength = add(v_iBnHigh, v_iBnLength, v_iBnMid, v_iBnLength);
		System.arraycopy(v_iBnAdd64, 0, v_iBnSum, 0, v_iSumLength);
		System.arraycopy(v_iBnBuf, v_iHalf, v_iBnMid, 0, v_iBnLength+v_iHalf);

		int v_iMidLength = add(v_iBnMid, v_iBnLength+v_iHalf, v_iBnSum, v_iSumLength);
		System.arraycopy(v_iBnAdd64, 0, v_iBnBuf, v_iHalf, v_iMidLength);

		// Product of the two absolute differences, to be taken from or added to the same window.
		int[] v_iBnCross = multiply(v_iBn0High, v_iDiff0Length, v_iBn1High, v_iDiff1Length);
		System.arraycopy(v_iBnBuf, v_iHalf, v_iBnMid, 0, v_iBnLength+v_iHalf);

		// 두 차이의 곱이 음수이면 더하고, 아니면 뺀다
		if (v_iNegative != 0) {
			int v_iLength = add(v_iBnMid, v_iBnLength+v_iHalf, v_iBnCross, v_iDiff0Length+v_iDiff1Length);
			System.arraycopy(v_iBnAdd64, 0, v_iBnBuf, v_iHalf, v_iLength);
		} else {
			int v_iLength = subtract(v_iBnMid, v_iBnLength+v_iHalf, v_iBnCross, v_iDiff0Length+v_iDiff1Length);
			System.arraycopy(v_iBnSub64, 0, v_iBnBuf, v_iHalf, v_iLength);
		}

		return v_iBnLength*2;
	}


	/**
	 * 카라츠바 제곱. 결과는 v_iBnBuf에 남는다.
	 */
	public int squareInto(int[] v_iBn0, int v_iBnLength) {
		// Karatsuba squaring into v_iBnBuf: x^2 = x1^2*B^2 + (x1^2 + x0^2 - (x0-x1)^2)*B + x0^2;
		// the squared difference is never negative, so it is always subtracted.
		int[] v_iBnDiff = new int[33];
		int[] v_iBnSum = new int[131];
		int v_iHalf = v_iBnLength >>> 1;

		for (int v_iLP=0; v_iLP<131; v_iLP++) {
			v_iBnSum[v_iLP] = 0;
		}

		for (int v_iLP=0; v_iLP<v_iBnLength*2; v_iLP++) {
			v_iBnBuf[v_iLP] = 0;
		}

		System.arraycopy(square(v_iBn0, v_iHalf), 0, v_iBnBuf, 0, v_iHalf*2);

		int[] v_iBn0High = new int[v_iHalf];
		System.arraycopy(v_iBn0, v_iHalf, v_iBn0High, 0, v_iHalf);
		System.arraycopy(square(v_iBn0High, v_iHalf), 0, v_iBnBuf, v_iBnLength, v_iHalf*2);

		// Either subtraction order gives |x0-x1|, all a square needs.
		if (compare(v_iBn0, v_iHalf, v_iBn0High, v_iHalf) >= 0) {
			int v_iDiffLength = subtract(v_iBn0, v_iHalf, v_iBn0High, v_iHalf);
			System.arraycopy(v_iBnSub64, 0, v_iBnDiff, 0, v_iDiffLength);
		} else {
			int v_iDiffLength = subtract(v_iBn0High, v_iHalf, v_iBn0, v_iHalf);
			System.arraycopy(v_iBnSub64, 0, v_iBnDiff, 0, v_iDiffLength);
		}

		int[] v_iBnMid = new int[v_iBnLength+v_iHalf];
		System.arraycopy(v_iBnBuf, v_iBnLength, v_iBnMid, 0, v_iBnLength);

		// Adds x0^2, the first v_iBnLength words of v_iBnBuf, to the copy of x1^2.
		int v_iSumLength = add(v_iBnBuf, v_iBnLength, v_iBnMid, v_iBnLength);
		System.arraycopy(v_iBnAdd64, 0, v_iBnSum, 0, v_iSumLength);
		System.arraycopy(v_iBnBuf, v_iHalf, v_iBnMid, 0, v_iBnLength+v_iHalf);

		int v_iMidLength = add(v_iBnMid, v_iBnLength+v_iHalf, v_iBnSum, v_iSumLength);
		System.arraycopy(v_iBnAdd64, 0, v_iBnBuf, v_iHalf, v_iMidLength);
		// v_iBnSum is reused for the squared difference; only its first 2*v_iHalf words are read
		// afterwards.
		System.arraycopy(square(v_iBnDiff, v_iHalf), 0, v_iBnSum, 0, v_iHalf*2);
		System.arraycopy(v_iBnBuf, v_iHalf, v_iBnMid, 0, v_iBnLength+v_iHalf);

		int v_iLength = subtract(v_iBnMid, v_iBnLength+v_iHalf, v_iBnSum, v_iHalf*2);
		System.arraycopy(v_iBnSub64, 0, v_iBnBuf, v_iHalf, v_iLength);

		return v_iBnLength*2;
	}


	/**
	 * Adds one in place and returns a longer array when every word wraps, so callers must use the
	 * returned array.
	 */
	public int[] increment(int[] v_iBn0) {
		int v_iCarry = 1;
		int v_iLP = 0;

		// A word that wraps to zero passes the carry on; any other stops it.
		for (v_iLP=0; v_iCarry == 1 && v_iLP<v_iBn0.length; v_iLP++) {
			v_iBn0[v_iLP]++;
			if (v_iBn0[v_iLP] != 0) {
				v_iCarry = 0;
			}
		}

		// A leftover carry means every word was 0xFFFFFFFF: {0xFFFFFFFF, 0xFFFFFFFF} becomes the
		// new array {0, 0, 1}, and an empty array becomes {1}.
		if (v_iCarry > 0) {
			if (v_iLP >= v_iBn0.length) {
				int[] v_iBnOld = v_iBn0;
				v_iBn0 = new int[v_iBn0.length+1];
				System.arraycopy(v_iBnOld, 0, v_iBn0, 0, v_iBnOld.length);
			}
			v_iBn0[v_iLP] = 1;
		}

		return v_iBn0;
	}
}
