/*
 * Builds a string of the requested length by picking each character uniformly from the mode's
 * alphabet with one shared SecureRandom. A length of zero gives an empty string, and a negative
 * length throws from the StringBuilder constructor.
 */
package com.talrazo.cassandra.util;

import java.security.SecureRandom;

public class RandomGenerator {

	public enum Mode {
		ALPHANUMERIC("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789");

		private final String characters;

		Mode(String characters) {
			this.characters = characters;
		}
	}

	private static final SecureRandom random = new SecureRandom();

	public static String generateRandomString(int length, Mode mode) {
		StringBuilder randomString = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			randomString.append(mode.characters.charAt(random.nextInt(mode.characters.length())));
		}
		return randomString.toString();
	}
}
