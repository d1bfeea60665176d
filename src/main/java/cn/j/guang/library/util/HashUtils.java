/*
 * Reduces strings or bytes to small bucket numbers with multiply-and-add rolling hashes, letting
 * int overflow wrap. The sign bit is masked off before the modulus, so results are never negative.
 */
package cn.j.guang.library.util;

import java.nio.charset.Charset;

public class HashUtils {

	public static int hashMod10(String input) {
		int hval = 0;
		for (char c : input.toCharArray()) {
			if (c != '-') {
				// Dashes are skipped, so "ab-12" and "ab12" hash alike; e.g. "a1" gives 11, then
				// 11 * 131 + 2 = 1443, and 1443 % 10 = 3.
				hval *= 131;
				hval += hexCharValue(c);
			}
		}

		return (hval & 0x7FFFFFFF) % 10;
	}

	public static int hashUtf8(String input) {
		int hval = 0;
		byte[] utf8 = input.getBytes(Charset.forName("UTF-8"));
		for (int i = 0; i < utf8.length; i++) {
			hval = hval * 1313 + toUnsigned(utf8[i]);
		}
		return (hval & 0x7FFFFFFF) % 10000;
	}

	public static int hashBytes(byte[] bytes) {
		int hval = 0;
		for (int i = 0; i < bytes.length; i++) {
			hval = hval * 1313 + toUnsigned(bytes[i]);
		}
		return (hval & 0x7FFFFFFF) % 10000;
	}

	public static int toUnsigned(byte b) {
		return b & 0xff;
	}

	/**
	 * Hex digits map to 1 through 16 regardless of case ('0' is 1, 'a' and 'A' are 11); any other
	 * character contributes its char code.
	 */
	private static int hexCharValue(char hexChar) {
		if (hexChar >= '0' && hexChar <= '9') {
			return (hexChar - '0') + 1;
		} else if (hexChar >= 'a' && hexChar <= 'f') {
			return (hexChar - 'a') + 11;
		} else if (hexChar >= 'A' && hexChar <= 'F') {
			return (hexChar - 'A') + 11;
		} else {
			return hexChar;
		}
	}
}
