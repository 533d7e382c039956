package com.nortetix.supercontainer.web;

import java.nio.charset.StandardCharsets;
import java.util.BitSet;

/**
 * Percent-encodes text for use in a URL path: ASCII letters, digits and the characters added with
 * {@link #addSafeCharacter(char)} stay as they are, every other character becomes its UTF-8 bytes
 * as %XX (a space becomes %20, not +).
 */
public class SCURLEncoder {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();
	private final BitSet safeCharacters = new BitSet(128);

	public SCURLEncoder() {
		for (char c = 'a'; c <= 'z'; c++) safeCharacters.set(c);
		for (char c = 'A'; c <= 'Z'; c++) safeCharacters.set(c);
		for (char c = '0'; c <= '9'; c++) safeCharacters.set(c);
	}

	public void addSafeCharacter(char c) {
		safeCharacters.set(c);
	}

	public String encode(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if (c < 128 && safeCharacters.get(c)) {
				result.append((char) c);
			} else {
				result.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
			}
		}
		return result.toString();
	}
}
