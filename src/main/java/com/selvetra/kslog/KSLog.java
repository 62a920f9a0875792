/*
 * Wraps android.util.Log so that every call, hex dumps included, does nothing while the static
 * FLAG is false. printHex logs the subject and byte count, then dumpHex prints 16 bytes per line
 * as uppercase hex pairs followed by an ASCII column, with toDigitChar making each nibble's
 * character and isNonPrintable choosing where a dot goes.
 */
package com.selvetra.kslog;

import android.util.Log;

public class KSLog {
	
	/**
	 * Read on every call, so changing it at runtime takes effect immediately for all later
	 * logging.
	 */
	public static boolean FLAG = true;

	private static KSLog instance = new KSLog();
	
	private KSLog(){}
	public static void d(String tag, String contents){
		if(FLAG)
			Log.d(tag, contents);
	}
	
	public static void e(String tag, String contents){
		if(FLAG)
			Log.e(tag, contents);

	}
	
	public static void i(String tag, String contents){
		if(FLAG)
			Log.i(tag, contents);

	}
	
	public static void v(String tag, String contents){
		if(FLAG)
			Log.v(tag, contents);

	}
	
	public static void w(String tag, String contents){
		if(FLAG)
			Log.w(tag, contents);
	}
	
	public static void printHex(String subject, byte[] a){
		if((FLAG & (subject != null) & (a != null))){
			Log.v("raon", "> " + "[" + subject + "] " + a.length + "byte");
			dumpHex(a);
		}
	}
	
	private static void dumpHex(byte a[]){
		if(FLAG){
			final int columns = 16;
			int size = a.length;
			int line = size / columns;
			char hi, lo;
			StringBuffer buff;
			
			Log.v("raon", "> " + "00 01 02 03 04 05 06 07 08 09 10 11 12 13 14 15    0123456789abcdef");
			Log.v("raon", "> " + "===============================================    ================");

			// Runs line+1 passes; when size is a multiple of 16, e.g. 32, line is 2 and the third
			// pass has bunch 0, so it logs a line of padding only.
			for (int i = 0; i <= line; ++ i) {
				buff = new StringBuffer(83);
				int bunch = Math.min(columns, size - i * columns);

				for (int k = 0; k < bunch; ++ k) {
					hi = toDigitChar((a[i*columns+k] >> 4) & 0xF, 16);
					lo = toDigitChar(a[i*columns+k] & 0xF, 16);
					buff.append(Character.toUpperCase(hi))
							.append(Character.toUpperCase(lo))
							.append(':');
				}

				// Appends columns-bunch+1 pads, one for a full row and seven for a 10-byte row, so
				// the ASCII column lines up.
				for (int k = columns; k >= bunch; -- k) {
					buff.append("   ");
				}

				for (int k = 0; k < bunch; ++ k) {
					if (isNonPrintable((char) a[i*columns+k])) {
						buff.append('.');
					} else {
						buff.append((char)a[i*columns+k]);
					}
				}
				Log.v("raon", "> " + buff);
			}
		}
	}
	private static char toDigitChar(int a, int radix) {
		char result = Character.MIN_VALUE;

		if (a < radix
			&& (a >= 0)
			&& (radix >= Character.MIN_RADIX)
			&& (radix <= Character.MAX_RADIX)) {
			if (a < 10) {
				// '0' < '9'
				result = (char)('0' + a);
			} else {
				// 'a' < 'z'
				result = (char)('a' + (a - 10));
			}
		}
		return result;
	}
	private static boolean isNonPrintable(char ch) {
		// Bytes 0x00-0x1F and 0x7F-0x9F print as dots.
		return ch <= 0x9F && (ch < 0x20 || ch >= 0x7F);
	}
	
}
