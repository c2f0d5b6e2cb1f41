package com.garbenor.web.encrypter;

import java.security.MessageDigest;

/**
 * Derives a key of the asked size from a password seed, the same bytes for the same seed
 * (what AesUtil.getRawKey needs): SHA-1 of the seed followed by a block counter, block after block.
 */
public class InsecureSHA1PRNGKeyDerivator {

	public static byte[] deriveInsecureKey(byte[] seed, int keySizeInBytes) throws Exception {
		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		byte[] key = new byte[keySizeInBytes];
		int pos = 0;
		for (int counter = 0; pos < keySizeInBytes; counter++) {
			sha1.update(seed);
			sha1.update(new byte[]{(byte) (counter >>> 24), (byte) (counter >>> 16), (byte) (counter >>> 8), (byte) counter});
			byte[] block = sha1.digest();
			int n = Math.min(block.length, keySizeInBytes - pos);
			System.arraycopy(block, 0, key, pos, n);
			pos += n;
		}
		return key;
	}
}
