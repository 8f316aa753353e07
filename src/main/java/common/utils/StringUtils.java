package common.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import loginserver.UserService;

public class StringUtils extends org.apache.commons.lang.StringUtils {

	/** A 2-byte length, then that many bytes of UTF-8. */
	public static String readUTF(DataInputStream dis) throws IOException {
		byte[] b = new byte[dis.readUnsignedShort()];
		dis.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}

	/** A 2-byte length, then the UTF-8 bytes; null is written as "". */
	public static void writeUTF(DataOutputStream dos, String s) throws IOException {
		byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
		dos.writeShort(b.length);
		dos.write(b);
	}

	private static byte[] xor(byte[] data, String key) {
		byte[] k = key.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < data.length; i++) {
			data[i] ^= k[i % k.length];
		}
		return data;
	}

	/** The text's bytes XOR the key's bytes, in Base64. */
	public static String encrypt(String text, String key) {
		return new String(Base64Code.encode(xor(text.getBytes(StandardCharsets.UTF_8), key)), StandardCharsets.US_ASCII);
	}

	public static String decrypt(String text, String key) {
		return new String(xor(Base64Code.decode(text.getBytes(StandardCharsets.US_ASCII)), key), StandardCharsets.UTF_8);
	}

	public static boolean validateLength(String s, int max, int min) {
		return s != null && s.length() >= min && s.length() <= max;
	}

	/** An 11-digit 13x, 15x or 18x number that starts with prefix, when prefix is not null. */
	public static boolean startCheck(String prefix, String phone) {
		return UserService.isMobileNoumber(phone) && (prefix == null || phone.startsWith(prefix));
	}

	public static String filter_86(String phone) {
		return phone.startsWith("86") ? phone.substring(2) : phone;
	}

	/** HMAC-SHA1 of data under key, in lower-case hex. */
	public static String HmacSHA1Encrypt(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			StringBuilder sb = new StringBuilder();
			for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
