/*
 * Turns a password into a 32-character lowercase hex MD5 digest of its Base64 encoding.
 */
package com.wellario.modules.loginregister;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

public class LoginRegisterUtil {

	public static String computeHash(String passwordString) {
		MessageDigest messageDigest;
		String hash = "";
		try {
			messageDigest = MessageDigest.getInstance("MD5");
			// MD5 over the Base64-encoded password bytes
			messageDigest.update(Base64.encodeBase64(passwordString.getBytes()));
			StringBuilder hashBuilder = new StringBuilder();
			// Each of the 16 digest bytes becomes two hex digits, so byte -1 gives "ff" and byte
			// 10 gives "0a".
			for (byte b : messageDigest.digest())
				hashBuilder.append(String.format("%02x", b));
			hash = hashBuilder.toString();
		} catch (NoSuchAlgorithmException e) {
		}

		// If MD5 is not available, the empty catch leaves this as the empty string.
		return hash;
	}
}
