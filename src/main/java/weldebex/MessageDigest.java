/*
 * Wraps a java.security.MessageDigest chosen by algorithm name; getDigest hashes the UTF-8 bytes
 * of a string and writes each byte as two hex digits.
 */
package weldebex;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

/**
 * A digest in lower-case hex; one instance is shared, so getDigest is synchronized.
 */
public class MessageDigest {

	private java.security.MessageDigest digest;

	private MessageDigest(java.security.MessageDigest digest) {
		this.digest = digest;
	}

	public static MessageDigest getInstance(String algorithm) throws NoSuchAlgorithmException {
		return new MessageDigest(java.security.MessageDigest.getInstance(algorithm));
	}

	public synchronized String getDigest(String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest.digest(s.getBytes(StandardCharsets.UTF_8))) {
			// %02x pads and treats the byte as unsigned: 0x0a gives "0a" and -1 gives "ff".
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
