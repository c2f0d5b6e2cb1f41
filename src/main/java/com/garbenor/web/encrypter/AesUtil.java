/*
 * Converts text to and from upper-case hex AES ciphertext under a key derived from a password. The
 * String encrypt and decrypt wrap the byte[] overloads: encrypt turns bytes into ciphertext and
 * then hex via parseByte2HexStr, and decrypt parses hex with parseHexStr2Byte before deciphering.
 * Both byte[] overloads get their key from getRawKey. generateKey and toHex form a separate path
 * that yields 40 hex characters from random bytes.
 */
package com.garbenor.web.encrypter;

import android.text.TextUtils;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtil {
	
	private static final String SHA1PRNG = "SHA1PRNG";
	
	public static final String KEY = "YOUR_AES_KEY";
	private static final String AES = "AES";
	private static final String IV = "ABCDEFGH01234567";

	/**
	 * aes加密
	 */
	public static String encrypt(String password, String plainStr) {

		String hex = null;
		// Null or empty input comes back unchanged; any later exception is printed and null is
		// returned.
		if (TextUtils.isEmpty(plainStr)) {
			return plainStr;
		}
		try {

			// getBytes() uses the platform default charset, which decrypt's new String(result)
			// must match for a round trip.
			byte[] cipher = AesUtil.encrypt(password, plainStr.getBytes());
			hex = parseByte2HexStr(cipher);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hex;
	}

	/**
	 * aes加密
	 */
	public static byte[] encrypt(String password, byte[] clear)
			throws Exception {

		// decrypt derives its key the same way, so both calls must receive the same password.
		byte[] raw = getRawKey(password.getBytes());
		SecretKeySpec skeySpec = new SecretKeySpec(raw, AES);
		Cipher cipher = Cipher.getInstance(AES);
		cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(
				new byte[cipher.getBlockSize()]));
		byte[] encrypted = cipher.doFinal(clear);
		return encrypted;
	}
	
	/**
	 * aes解密
	 */
	public static String decrypt(String password,String hexStr) {

		// Malformed hex or a wrong password ends in the catch, giving null.
		if (TextUtils.isEmpty(hexStr)) {
			return hexStr;
		}
		String str = null;
		try {

			byte[] buff = parseHexStr2Byte(hexStr);
			byte[] result = AesUtil.decrypt(password,buff);
			str = new String(result);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return str;
	}

	/**
	 * aes解密
	 */
	public static byte[] decrypt(String password, byte[] encrypted)
			throws Exception {

		byte[] raw = getRawKey(password.getBytes());
		SecretKeySpec skeySpec = new SecretKeySpec(raw, AES);
		Cipher cipher = Cipher.getInstance(AES);
		cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(
				new byte[cipher.getBlockSize()]));
		byte[] decrypted = cipher.doFinal(encrypted);
		return decrypted;
	}
	
	public static String generateKey() {
		try {
			SecureRandom random = SecureRandom.getInstance(SHA1PRNG);

			// toHex turns 20 bytes into 40 characters; for example, byte 0x3C appends "3C".
			byte[] bytes = new byte[20];

			random.nextBytes(bytes);

			return toHex(bytes);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] getRawKey(byte[] seed) throws Exception {

		// 32 bytes is a length SecretKeySpec accepts as an AES-256 key.
		byte[] raw = InsecureSHA1PRNGKeyDerivator.deriveInsecureKey(seed, 32);
		return raw;
	}

	public static String toHex(byte[] buf) {

		if (buf == null)
			return "";
		StringBuffer result = new StringBuffer(2 * buf.length);
		for (int i = 0; i < buf.length; i++) {
			appendHex(result, buf[i]);
		}
		return result.toString();
	}

	private static void appendHex(StringBuffer sb, byte b) {

		// Masking with 0x0f keeps nibbles in range for negative bytes, so -1 gives "FF".
		sb.append("0123456789ABCDEF".charAt((b >> 4) & 0x0f)).append("0123456789ABCDEF".charAt(b & 0x0f));
	}

	/**
	 * 字节转成16 进制字符串
	 * 
	 * @param buf
	 * @return String
	 */
	public static String parseByte2HexStr(byte buf[]) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < buf.length; i++) {
			// The 0xFF mask maps negative bytes into 0..255, so 10 gives "a", padded to "0A".
			String hex = Integer.toHexString(buf[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			sb.append(hex.toUpperCase());
		}
		return sb.toString();
	}

	/**
	 * 将16进制的字符转换为字节
	 * 
	 * @param hexStr
	 * @return byte[]
	 */
	public static byte[] parseHexStr2Byte(String hexStr) {
		// An odd length drops the last character, because the loop runs length/2 times.
		if (hexStr.length() < 1)
			return null;
		byte[] result = new byte[hexStr.length() / 2];
		for (int i = 0; i < hexStr.length() / 2; i++) {
			int high = Integer.parseInt(
					hexStr.substring(i * 2, i * 2 + 1), 16);
			int low = Integer.parseInt(
					hexStr.substring(i * 2 + 1, i * 2 + 2), 16);
			// For example, "A5" gives 10*16+5 = 165, which is stored as byte -91.
			result[i] = (byte) (high * 16 + low);
		}
		return result;
	}

}
